package com.seltario.ole.pdf;

import com.seltario.ole.OLEException;
import com.seltario.ole.codec.ImageSizeStyle;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.jpedal.PdfDecoder;
import org.jpedal.fonts.FontMappings;

/**
 * Make an image of the first page of a PDF, and record height/width
 * information.  The image can then be used as a preview of the PDF.
 * 
 * Supply the PDF bytes to the constructor.
 */
public class PdfPageRenderer {
	
	private byte[] pdfBytes;
	private int height;
	private int width;
	
	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	private final String entryName = lookupStrings[1];

	private static final String[] lookupStrings;
	public static int count;
	static {
		// Decodes the lookup strings
		String[] lookup = new String[3];
		int index = 0;
		String readString = "";
		int length = "".length();
		char c = '\t';
		int pos = -1;
		while (length > 0) {
			pos++;
			char ac[] = readString.substring (pos, pos + c).toCharArray();
			int k = 0;
			do {
				int keyChar;
				switch (k % 7)
				{
				case 0:
					keyChar = 42;
					break;
		
				case 1:
					keyChar = 97;
					break;
		
				case 2:
					keyChar = 90;
					break;
		
				case 3:
					keyChar = 63;
					break;
		
				case 4:
					keyChar = 102;
					break;
		
				case 5:
					keyChar = 38;
					break;
		
				default:
					keyChar = 95;
					break;
				}
				ac[k] = (char)(ac[k] ^ keyChar);
				k++;
			} while (k < ac.length);
			lookup[index++] = (new String(ac)).intern();
			pos += c;
			if (pos >= length) {
				break;
			}
			c = readString.charAt (pos);
		}
		
		lookupStrings = lookup;
	}	

	public PdfPageRenderer(byte[] pdfBytes) {		
		this.pdfBytes = pdfBytes;		
	}
	
	/**
	 * Generate an image of the first PDF page
	 * @return the image bytes
	 * @throws OLEException
	 */
	public byte[] renderPng() throws OLEException {
		
		byte[] byteArray;
		PdfDecoder pdfDecoder = null;
		try {

			// Create the PDF renderer
			pdfDecoder = new PdfDecoder(true);
			FontMappings.setFontReplacements();		

			// open file
			pdfDecoder.openPdfArray(pdfBytes);
		    
		    // sets up rendering
		    pdfDecoder.setExtractionMode(0, 1.0f);
		    
		    BufferedImage image=pdfDecoder.getPageAsImage(1);
	
		    // Retrieve image dimensions
		    height = image.getHeight();
		    width = image.getWidth();
		    
		    // Write to ByteArrayOutputStream
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    ImageIO.write(image, lookupStrings[2], baos);
		    
		    baos.flush();
		    byteArray = baos.toByteArray();
		    baos.close();
			
	    } catch( Exception e ) {
	    	throw new OLEException(e);
	    } finally {
	    	// Finished, close file
	    	try {
	    		pdfDecoder.closePdfFile();
	    	} catch (Exception e) {
	    		// nothing more to release
	    	}
	    }
		
		return byteArray;
		
	}
	
	public String getMimeType() {
		return lookupStrings[0];
	}
	
	public String getDimensions() {
		return ImageSizeStyle.toDisplaySize(width, height, 96d);
	}
	
}
