/*
 * Turns an OLE object stream stored in a POI compound file into a parsed header plus the raw bytes
 * that follow it. The static extract methods find the stream in a directory, read it whole and
 * pass it to the constructor, which splits it at byte 28 into an OleHeader and an OlePayload. Only
 * reading is supported, since serialize always throws. The messages table filled by the static
 * block supplies the stream name, the console labels and the paths used by main.
 */
package com.seltario.ole.compound;

import com.seltario.ole.OLEException;
import com.seltario.ole.structure.OleHeader;
import com.seltario.ole.structure.OlePayload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OleObjectExtractor implements ByteSerializable {
	
	protected static Logger logger = LoggerFactory.getLogger(OleObjectExtractor.class);	
	
	/**
	 * Set from messages[6] when the static block runs.
	 */
	public static final String entryName;

	private OleHeader header;
	private OlePayload payload;
	
	@Override
	public ByteArrayOutputStream serialize()
			throws OLEException {
		throw new UnsupportedOperationException(messages[7]);
	}
	
	public static OleObjectExtractor extract(POIFSFileSystem fs) throws FileNotFoundException, OLEException {

		try {
			// Delegates to the root directory. A missing stream surfaces as FileNotFoundException,
			// and anything else is wrapped in OLEException.
			return extract(fs.getRoot());
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
		
	}
	
	public static OleObjectExtractor extract(DirectoryNode node) throws OLEException, FileNotFoundException {
		try {			
			DocumentEntry dEntry = ((DocumentEntry) node.getEntry(messages[3]));
			// The buffer is sized to the entry's full length so the whole stream lands in one
			// array.
			byte[] bytes = new byte[dEntry.getSize()];				
			try (InputStream in = node.createDocumentInputStream(dEntry)) {
				in.read(bytes);
			}
			return new OleObjectExtractor( bytes );
		} catch (FileNotFoundException e) {
			// Logged before rethrowing, so a missing entry is recorded even if the caller catches
			// the exception.
			logger.warn(e.getMessage() );
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}
	
	
	public OleObjectExtractor(byte[] binaryWithOleHeader) throws OLEException {
		// OleHeader rejects input under 28 bytes, so the 28-byte skip below never gives a negative
		// length; for example, a 100-byte stream yields a 72-byte payload.
		header = new OleHeader(binaryWithOleHeader);
		System.out.println(messages[2] + header.getByteOrder());
		System.out.println(messages[4] + header.getSectorSize());
		payload = new OlePayload(binaryWithOleHeader, 28);
		
	}
	
    public static void main( String[] args ) throws Exception
    {
    	// Loads a package from a file under the directory named by a system property, takes one
    	// part by its name, and writes that part's payload to another file under a system-property
    	// directory.
    	OpcPackage wordMLPackage = OpcPackage.load( new File(System.getProperty(messages[0]) + messages[8] ));
    	OleObjectBinaryPart oePart = (OleObjectBinaryPart)wordMLPackage.getParts().get(new PartName(messages[1]));
		OleObjectExtractor oe = OleObjectExtractor.extract(oePart.getFs());
		
		try {
			FileUtils.writeByteArrayToFile(new File( System.getProperty(messages[9]) + messages[5]), oe.payload.getData());
		} catch (IOException e) {
			e.printStackTrace();
		}	    	
    }
    	
    private static final String[] messages;
    
    // Decodes two encoded strings, each made of chunks whose length is given by the char after the previous chunk
    static {
    	String[] results = new String[10];
    	int n = 0;
    	String encoded = "";
    	int encodedLength = "".length();
    	int chunkLength = 8;
    	int fromIndex = -1;
    	boolean secondPart = false;

    	while (encodedLength > 0) {
    		fromIndex++;
    		char[] chars = encoded.substring(fromIndex, fromIndex + chunkLength).toCharArray();
    		int j = 0;
    		do {
    			int k;
    			switch (j % 7) {
    			case 0:   k = 102; break;
    			case 1:   k = 43; break;
    			case 2:   k = 111; break;
    			case 3:   k = 5; break;
    			case 4:   k = 21; break;
    			case 5:   k = 44; break;
    			default:  k = 88; break;
    			}
    			chars[j] = (char) (chars[j] ^ k);
    			j++;
    		} while (j < chars.length);

    		results[n++] = new String(chars).intern();
    		fromIndex += chunkLength;
    		if (fromIndex < encodedLength) {
    			chunkLength = encoded.charAt(fromIndex);
    			continue;
    		}
    		// Once the first string's chunks run out, the state is reset for the second string,
    		// whose first chunk is 13 chars long; the flag ends the loop when that one is done
    		// too.
    		if (secondPart) {
    			break;
    		}
    		encoded = "";
    		encodedLength = "".length();
    		chunkLength = 13;
    		fromIndex = -1;
    		secondPart = true;
    	}

    	messages = results;
    	entryName = messages[6];
    }
}
