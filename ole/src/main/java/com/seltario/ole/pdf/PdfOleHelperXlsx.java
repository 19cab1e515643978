package com.seltario.ole.pdf;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbedding;
import com.seltario.ole.SheetOleEmbedder;
import com.seltario.ole.codec.EmbeddingPreview;
import com.seltario.ole.markup.OleObjectBuilder;

import java.io.IOException;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;

/**
 * Adds an OLE object containing a PDF to a SpreadsheetML package.
 */
public class PdfOleHelperXlsx  extends SheetOleEmbedder {
	
	protected static Logger log = LoggerFactory.getLogger(PdfOleHelperXlsx.class);
	
	public PdfOleHelperXlsx(SpreadsheetMLPackage pkg) {
		
		super(pkg);
	}
	
	/** 
	 * Adds an OLE object containing a PDF to a SpreadsheetML package.
	 * An image of the first page of the PDF is used as its representation.
	 *   	  	 
	 * @param sheet
	 *            A sheet (page) in the Excel document
	 * @param anchorLocation
	 *            column and row position
	 * @param pdfBytes
	 *            The bytes of the file to be embedded
	 */
	public void embed(WorksheetPart sheet, 
			int[] anchorLocation, 
			byte[] pdfBytes) 
					throws OLEException {
		
		PdfPageRenderer renderer = new PdfPageRenderer(pdfBytes);

		embedUsingImage(sheet, anchorLocation, 
				pdfBytes, 
				renderer.renderPng(), renderer.getMimeType());
		
	}		

	/** 
	 * Adds an OLE object, with an icon, containing a PDF to a SpreadsheetML package. 
	 *   	  	 
	 * @param sheet
	 *            A sheet (page) in the Excel document
	 * @param anchorLocation
	 *            column and row position
	 * @param pdfBytes
	 *            The bytes of the file to be embedded
	 * @param caption
	 *            Caption to use for the icon
	 */
	public void embedUsingIcon(WorksheetPart sheet, 
			int[] anchorLocation, 
			byte[] pdfBytes,
			String caption) 
					throws OLEException {
		
		EmbeddingPreview iconGenerator = new EmbeddingPreview();				
		
		byte[] iconBytes;
		try {
			iconBytes = iconGenerator.createPreview(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException(messages[3], e);
		}

		addOleObject(sheet, 
				anchorLocation, 
				pdfBytes, 
				iconBytes, 
				true, //icon
				iconGenerator.getProgId());

	}
	
	
	/** 
	 * Adds an OLE object containing a PDF to a SpreadsheetML package.
	 * This variant allows you to supply the image.
	 *   	  	 
	 * @param sheet
	 *            A sheet (page) in the Excel document
	 * @param anchorLocation
	 *            column and row position
	 * @param pdfBytes
	 *            The bytes of the file to be embedded
	 * @param imageBytes
	 *            The bytes of the image to be displayed for the PDF
	 * @param mime
	 *            The MIME type of the image
	 */
	public void embedUsingImage(WorksheetPart sheet, 
			int[] anchorLocation, // column, row
			byte[] pdfBytes,
			byte[] imageBytes, String mime) 
					throws OLEException {
		
		addOleObject(sheet, 
				anchorLocation, 
				pdfBytes, 
				imageBytes, 
				false, // icon
				mime);
		
	}		
			
	private void addOleObject(WorksheetPart sheet, 
			int[] position, 
			byte[] pdfBytes,
			byte[] imageBytes, boolean icon, String mimeType) 
					throws OLEException {

		try {
			
			// 1 Create the OLE object part 
			OleObjectBinaryPart oleObjectPart = OleEmbedding.createPart();
			Relationship oleObjectRel = sheet.addTargetPart(oleObjectPart, 
					RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			// 2 Write the OLE storage
			OleEmbedding embedded = new OleEmbedding(oleObjectPart);
			// ..write the embedding type
			embedded.writeEmbedding(EmbeddingType.PDF);
			// ..add PDF to POIFS
			PdfOleStorage.writeEmbeddedPdf(oleObjectPart, pdfBytes, true);

			// 3 Prepare image
			if (imageBytes==null) {
				PdfPageRenderer renderer = new PdfPageRenderer(pdfBytes);
				imageBytes = renderer.renderPng();
				mimeType = renderer.getMimeType();
			}
			
			// 4 Prepare the builder for the <oleObject/>
			OleObjectBuilder oleObjectBuilder = new OleObjectBuilder(findSheetId(sheet));
			
			// 5 Add image to sheet
			attachLegacyImage(oleObjectBuilder, sheet, position, 
					imageBytes, mimeType );
			
			CTOleObjects oleObjects = sheet.getContents().getOleObjects();
			if (oleObjects == null) {
				oleObjects = smlObjectFactory.createCTOleObjects();
				sheet.getContents().setOleObjects(oleObjects);
			}
			CTOleObject ctoleObject = oleObjectBuilder.createEmbedded(EmbeddingType.PDF, oleObjectRel.getId(), true); 
			oleObjects.getOleObject().add(ctoleObject);
	
		} catch (OLEException e) {
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		} 			
		
	}

	private static final String[] messages;
	static {
		// Decodes the message table, which is stored in two parts
		String[] decoded = new String[6];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '+';
		int pos = -1;
		boolean secondPart = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
					case 0:
						key = 53;
						break;
					case 1:
						key = 17;
						break;
					case 2:
						key = 4;
						break;
					case 3:
						key = 5;
						break;
					case 4:
						key = 126;
						break;
					case 5:
						key = 16;
						break;
					default:
						key = 62;
						break;
				}
				chars[index] = (char)(chars[index] ^ key);
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = '\u001c';
			pos = -1;
			secondPart = true;
		}
		
		messages = decoded;
	}

	/** 
	 * Adds an OLE object containing a link to an external URL to a SpreadsheetML package.
	 * An image of the first page of the PDF is used as its representation.
	 *   	  	 
	 * @param sheet
	 *            A sheet (page) in the Excel document
	 * @param anchorLocation
	 *            column and row position
	 * @param targetURL
	 *            The URL of the linked file
	 * @param pdfBytes
	 *            The bytes of the file (used to generate an image for display)
	 */
	public void link(WorksheetPart sheet, 
			int[] anchorLocation, // column, row
			String targetURL, byte[] pdfBytes) throws OLEException {
		
		PdfPageRenderer renderer = new PdfPageRenderer(pdfBytes);

		linkUsingImage(sheet, anchorLocation, targetURL,
				renderer.renderPng(), renderer.getMimeType());
		
	}		

	/** 
	 * Adds an OLE object, with an icon, containing a link to an external file.
	 *   	  	 
	 * @param sheet
	 *            A sheet (page) in the Excel document
	 * @param anchorLocation
	 *            column and row position
	 * @param targetURL
	 *            The URL of the linked file
	 * @param caption
	 *            A caption to display for the icon
	 */
	public void linkUsingIcon(WorksheetPart sheet, 
			int[] anchorLocation, // column, row
			String targetURL, 
			String caption) throws OLEException {
		
		EmbeddingPreview iconGenerator = new EmbeddingPreview();				
		
		byte[] iconBytes;
		try {
			iconBytes = iconGenerator.createPreview(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException( messages[1], e);
		}

		addOleLink(sheet, 
				anchorLocation, 
				targetURL, 
				iconBytes, 
				true, // icon 
				iconGenerator.getProgId());

	}
	

	/** 
	 * Adds an OLE object containing a link to a PDF to a SpreadsheetML package
	 * using the supplied image.
	 *   	  	 
	 * @param sheet
	 *            A sheet (page) in the Excel document
	 * @param anchorLocation
	 *            column and row position
	 * @param targetURL
	 *            The URL of the linked file
	 * @param imageBytes
	 *            The bytes of the image to be displayed for the linked file
	 */
	public void linkUsingImage(WorksheetPart sheet, 
			int[] anchorLocation, // column, row
			String targetURL,
			byte[] imageBytes) 
					throws OLEException {
		
		linkUsingImage(sheet, anchorLocation, targetURL, imageBytes, null);
		
	}

	public void linkUsingImage(WorksheetPart sheet, 
			int[] anchorLocation, // column, row
			String targetURL,
			byte[] imageBytes, String mime) 
					throws OLEException {
		
		
		addOleLink(sheet, 
				anchorLocation, 
				targetURL, 
				imageBytes, 
				false, // icon 
				mime);
		
	}
		
	private void addOleLink(WorksheetPart sheet, 
			int[] position, 
			String externalURL,
			byte[] imageBytes, boolean icon, String mimeType) 
					throws OLEException {

		try {
			
			// 0 Check that there is a workbook part and an image
			
			WorkbookPart wb = spreadsheetPackage.getWorkbookPart();
			
			if (wb==null) {
				throw new OLEException(messages[4]);
			}
			if (imageBytes==null) {
				throw new OLEException(messages[0]);
			}
			
			// 1 Add external URL 
			OleObjectBuilder.addExternalLink( wb, externalURL, messages[5]);
			
			// 2 Prepare the builder for the <oleObject/>
			OleObjectBuilder oleObjectBuilder = new OleObjectBuilder(findSheetId(sheet));
			
			// 3 Add image to sheet
			attachLegacyImage(oleObjectBuilder, sheet, position, 
					imageBytes, mimeType );
			
			CTOleObjects oleObjects = sheet.getContents().getOleObjects();
			if (oleObjects == null) {
				oleObjects = smlObjectFactory.createCTOleObjects();
				sheet.getContents().setOleObjects(oleObjects);
			}
			CTOleObject ctoleObject = oleObjectBuilder.createLinked(messages[2], 1); 
			oleObjects.getOleObject().add(ctoleObject);
	
		} catch (OLEException e) {
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		} 			
		
	}

}
