/*
 * Stores a PDF as a named stream inside the OLE (POIFS) file system of an OleObjectBinaryPart, and
 * copies it back out. writeEmbeddedPdf replaces the stream, updates stream data through
 * OleEmbedding, then serializes the file system into the part; readEmbeddedPdf copies a named
 * stream to an output stream. Both reach the file system through getFileSystem, which initialises
 * it on the part if absent.
 */
package com.seltario.ole.pdf;

import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbedding;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Read/write an embedded PDF in an OLE storage.
 */
public class PdfOleStorage {
	
	private static final String[] strings;
	static {
		// Decodes the entry names
		String[] lookupStrings = new String[2];
		int stringIdx = 0;
		String readString = "";
		int length = "".length();
		char c = '\b';
		int i = -1;
		while (length > 0)
		{
			i++;
			char ac[] = readString.substring (i, i + c).toCharArray();
			int k = 0;
			do
			{
				int j1;
				switch (k % 7)
				{
				case 0:
					j1 = 35;
					break;
		
				case 1:
					j1 = 125;
					break;
		
				case 2:
					j1 = 88;
					break;
		
				case 3:
					j1 = 74;
					break;
		
				case 4:
					j1 = 84;
					break;
		
				case 5:
					j1 = 80;
					break;
		
				default:
					j1 = 86;
					break;
				}
				ac[k] = (char)(ac[k] ^ j1);
				k++;
			} while (k < ac.length);
			lookupStrings[stringIdx++] = (new String(ac)).intern();
			i += c;
			if (i >= length)
			{
				break;
			}
			c = readString.charAt (i);
		}
		strings = lookupStrings;
	}

	public static void writeEmbeddedPdf(OleObjectBinaryPart oleObjectPart, byte[] pdfBytes, boolean embedded) throws OLEException {
				
		try {
		
			// The existing entry is deleted, then recreated
			
			POIFSFileSystem fs = getFileSystem(oleObjectPart);
			
			// The old entry is deleted first so that the document created below can reuse the
			// name; when no entry exists yet, the FileNotFoundException is ignored, so a fresh
			// part also works.
			try {
				
				fs.getRoot().getEntry(
						strings[0])
							.delete(); // our contents
			} catch (FileNotFoundException fnf) {
				// nothing to delete
			}
				
			
			// Once the part has a file system, getFileSystem returns that same one, so this writes
			// into the fs that is updated and serialized below.
			getFileSystem(oleObjectPart).getRoot().createDocument(
						strings[0], new ByteArrayInputStream(pdfBytes));				

		
			OleEmbedding.updateStreamIn(fs, embedded);

			
			// Write the file system back to the part.
			oleObjectPart.writePOIFSFileSystem();
			
		} catch (Exception e) {
			// Any failure, whether an I/O error or a POIFS error, is rethrown as an OLEException
			// that keeps the cause's message.
			throw new OLEException(e.getMessage(), e);
		}
		
	}

	public static void readEmbeddedPdf(OleObjectBinaryPart oleObjectPart, OutputStream os) throws IOException {
				
		POIFSFileSystem fs = getFileSystem(oleObjectPart);
		
		DocumentInputStream is = fs.createDocumentInputStream(
				strings[1]);
		
		try {
			byte[] buf = new byte[1024];
			int n = 0;
			// Copies in chunks of 1024 bytes until read returns zero or -1 at end of stream.
			while ((n = is.read(buf)) > 0)
			{
				os.write (buf, 0, n);
			}
			// This method closes the caller's stream, so the caller cannot write to it afterwards.
			os.close();		
		} finally {
			// The input stream is closed even if a write throws.
			is.close();
		}
		
	}
	
	private static POIFSFileSystem getFileSystem(OleObjectBinaryPart oleObjectPart) throws IOException {

		// The part is initialised only when it has no file system yet, and the result is then read
		// back from the part.
		POIFSFileSystem fs = oleObjectPart.getFs();
		if (fs != null) {
			return fs;
		}
		// If fs is null, initialise it
		oleObjectPart.initPOIFSFileSystem();
		return oleObjectPart.getFs();
	}
	
}
