/*
 * Embeds OLE preview images into a spreadsheet package and looks up a worksheet's numeric sheet id
 * in the workbook's sheet list. The package is given once to the constructor and shared by both
 * protected methods. attachLegacyImage links the image to the worksheet through a VML drawing part
 * that the sheet's legacyDrawing element points at, and leaves the shape markup to the
 * OleObjectBuilder passed in. Exception message fragments come from a string table unpacked once
 * when the class loads.
 */
package com.seltario.ole;

import com.seltario.ole.markup.OleObjectBuilder;
import com.seltario.ole.pdf.PdfOleHelperXlsx;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTLegacyDrawing;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.Sheet;
import org.xlsx4j.sml.Workbook;
import org.xlsx4j.sml.Worksheet;

public class SheetOleEmbedder {
	
	protected static Logger logger = LoggerFactory.getLogger(PdfOleHelperXlsx.class);

	protected static final ObjectFactory smlObjectFactory = Context.getsmlObjectFactory();
		
	/**
	 * The package whose workbook part findSheetId searches; set only by the constructor.
	 */
	protected SpreadsheetMLPackage spreadsheetPackage;
	
	/**
	 * Filled once by the static initializer through decodeInto; its entries are joined into
	 * exception messages.
	 */
	private static final String[] strings;

	static {
		String[] decoded = new String[3];
		decodeInto(decoded, 0, "", 38);
		strings = decoded;
	}

	/**
	 * Unpacks length-prefixed, XOR-masked strings into the target array,
	 * starting at the given count; returns the new count.
	 */
	private static int decodeInto(String[] target, int count, String packed, int firstLength) {
		// The key repeats every seven characters, so character i of each segment is XORed with
		// mask[i % 7].
		final int[] mask = {35, 64, 54, 106, 89, 75, 28};
		int length = firstLength;
		int pos = 0;
		if (packed.isEmpty()) {
			return count;
		}
		while (true) {
			// The first segment's length is firstLength; each later segment's length is read from
			// the single character just before it.
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ mask[i % mask.length]);
			}
			target[count++] = new String(chars).intern();
			pos += length;
			// Ends when the cursor reaches the end of the packed text, so the last segment must
			// end exactly there, or substring throws StringIndexOutOfBoundsException.
			if (pos >= packed.length()) {
				return count;
			}
			// This character's code is the next segment's length, and pos then moves past it.
			length = packed.charAt(pos);
			pos++;
		}
	}
	
	/**
	 * Create OLE object embedder for spreadsheet.
	 */
	public SheetOleEmbedder(SpreadsheetMLPackage spreadsheetPackage) {
		this.spreadsheetPackage = spreadsheetPackage;
	}	

		
	/**
	 * Returns the sheet id of the given worksheet.
	 */
	protected long findSheetId(WorksheetPart worksheetPart) throws OLEException {
		// Find the worksheet's sheet id
		
		// Get the worksheet's rId
		WorkbookPart wbp = spreadsheetPackage.getWorkbookPart();
		// Without a workbook part there is no sheet list to search, so the method fails at once.
		if (wbp==null) {
			throw new OLEException(strings[1]);
		}
		// Only the first relationship that targets this worksheet is used; its id is matched
		// against each Sheet entry's relationship id.
		String sheetRelId = worksheetPart.getSourceRelationships().get(0).getId();
		
		// Get its index
		long sheetId = -1;
		// Any failure while reading the workbook or its sheet list is wrapped in an OLEException.
		try {
			Workbook workbook = wbp.getContents();
			for ( Sheet sheet : workbook.getSheets().getSheet() ) {
				
				// Sheet.getId is the relationship id used for matching, while getSheetId is the
				// separate numeric attribute that is returned.
				if (sheet.getId().equals(sheetRelId) ) {
					sheetId = sheet.getSheetId();
					break;
				}
			}
		} catch (Exception e) {
			throw new OLEException(e);
		}
		
		// -1 stays in place when no Sheet entry carries the worksheet's relationship id.
		if (sheetId==-1) { throw new OLEException(strings[0] + worksheetPart.getPartName().getName() 
				+ strings[2] + sheetRelId);  }
		
		return sheetId;		
		
	}
	

	
	
	/**
	 * Adds the image to the worksheet's VML part, creating the VML part
	 * and legacyDrawing element if needed.
	 */
	protected void attachLegacyImage(OleObjectBuilder oleObjectBuilder, WorksheetPart worksheetPart,
			int[] position, byte[] imageBytes, String contentType ) 
					throws InvalidFormatException, Exception, OLEException {
				
		// Does a VMLPart & legacyDrawing element exist?
		Worksheet ws = worksheetPart.getContents();
		CTLegacyDrawing legacyDrawing = null;
		
		String legacyDrawingRelId;
		VMLPart vmlPart = null;		
				
		try {
			legacyDrawing = ws.getLegacyDrawing();
			// Without a legacyDrawing the method creates the VML part and the element. Otherwise
			// it reuses the VML part the element's id resolves to and appends a shape to it.
			if (legacyDrawing==null) {
			
				// We need to create a vmlPart and an image part
				vmlPart = new VMLPart();
				worksheetPart.addTargetPart(vmlPart,
						RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
				// The relationship id is available only after addTargetPart has attached the VML
				// part, and it later becomes the legacyDrawing's id.
				legacyDrawingRelId = vmlPart.getSourceRelationship().getId();
			
				BinaryPartAbstractImage imagePart;
				// When contentType is null, the createImagePart overload without a content type
				// argument is used.
				if (contentType==null) {
					imagePart = BinaryPartAbstractImage.createImagePart(
							worksheetPart.getPackage(), vmlPart, imageBytes);
				} else {
					imagePart = BinaryPartAbstractImage.createImagePart(
							worksheetPart.getPackage(), vmlPart, imageBytes, contentType);
				}
				
				String imageRelId = imagePart.getSourceRelationship().getId();
								
				// writeShape is used on a fresh VML part, while the existing-part branch calls
				// appendShape so earlier shapes are kept.
				oleObjectBuilder.writeShape(vmlPart, 
						imageRelId,
						position, null);
	
				// The image is also related to the worksheet itself, besides the VML part that
				// already references it.
				worksheetPart.addTargetPart(imagePart);
				
				// create the legacyDrawing element
				CTLegacyDrawing newLegacyDrawing = smlObjectFactory.createCTLegacyDrawing();
				newLegacyDrawing.setId(legacyDrawingRelId);
				// The new element carries the VML relationship id, which ties the sheet to the
				// drawing part.
				ws.setLegacyDrawing(newLegacyDrawing);
				
	
			} else {
				
				legacyDrawingRelId = ws.getLegacyDrawing().getId();
		
				// Yes; get it
				vmlPart = (VMLPart)worksheetPart.getRelationshipsPart(false).getPart(legacyDrawingRelId);
		
				// OK, we have the vmlPart; get the BinaryPart
				BinaryPartAbstractImage imagePart;
				if (contentType==null) {
					imagePart = BinaryPartAbstractImage.createImagePart(
							worksheetPart.getPackage(), vmlPart, imageBytes);
					
				} else {
					imagePart = BinaryPartAbstractImage.createImagePart(
							worksheetPart.getPackage(), vmlPart, imageBytes, contentType);
				}
				
				String imageRelId = imagePart.getSourceRelationship().getId();
				
				// Need to insert the shape (which references the imagePart)
				oleObjectBuilder.appendShape(vmlPart, 
						imageRelId,
						position, null);
		
				worksheetPart.addTargetPart(imagePart);
					
			}
		} catch (InvalidFormatException e) {
			throw e;
		}
			
			
	}

}
