/*
 * Reads and writes a six-byte header stream held in a POI compound file, made of three
 * little-endian shorts: a type code, a reserved value and flags. The extract methods locate the
 * stream named by messages[0] and pass its bytes to the constructor. serialize writes the three
 * fields back in the same order, so a parsed header round-trips. setEmbedded switches the type
 * code and flags between two fixed pairs before serialization.
 */
package com.seltario.ole.compound;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.docx4j.org.apache.poi.util.LittleEndian;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OlePackageHeader implements ByteSerializable {

	protected static Logger logger = LoggerFactory.getLogger(OlePackageHeader.class);

	/**
	 * Taken from messages[1] once the static block has run.
	 */
	public static final String streamName;

	private short typeCode;
	private short reserved;
	private short flags;

	public static OlePackageHeader extract(POIFSFileSystem poifs) throws FileNotFoundException, OLEException {

		try {
			return OlePackageHeader.extract(poifs.getRoot());
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	public static OlePackageHeader extract(DirectoryNode dir) throws OLEException, FileNotFoundException {
		try {
			DocumentEntry dEntry = ((DocumentEntry) dir.getEntry(messages[0]));
			byte[] bytes = new byte[dEntry.getSize()];
			try (InputStream in = dir.createDocumentInputStream(dEntry)) {
				in.read(bytes);
			}
			return new OlePackageHeader(bytes);
		} catch (FileNotFoundException e) {
			logger.warn(e.getMessage());
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	public OlePackageHeader(byte[] data) {

		int offset = 0;
		// A wrong length is only logged and parsing still goes on; any bytes after the sixth are
		// ignored.
		if (data.length != 6) {
			logger.error(messages[2] + data.length);
		}

		typeCode = LittleEndian.getShort(data, offset);
		offset += 2;

		reserved = LittleEndian.getShort(data, offset);
		offset += 2;

		flags = LittleEndian.getShort(data, offset);

	}

	@Override
	public ByteArrayOutputStream serialize() throws OLEException {

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// One two-byte buffer is reused for each field, because ByteArrayOutputStream.write
			// copies it at once, so overwriting it afterwards does not change what was written.
			byte[] n = new byte[2];

			LittleEndian.putShort(n, typeCode);
			baos.write(n);

			LittleEndian.putShort(n, reserved);
			baos.write(n);

			LittleEndian.putShort(n, flags);
			baos.write(n);

			return baos;
		} catch (IOException e) {
			throw new OLEException(e);
		}

	}

	/**
	 * Embedded sets type code 64 and flags 1, otherwise flags 13 and type code 0. The reserved
	 * field keeps the value that was read.
	 */
	public void setEmbedded(boolean embedded) {
		if (embedded) {
			typeCode = 64;
			flags = 1;
		} else {
			flags = 13;
			typeCode = 0;
		}
	}

    private static final String[] messages;
    
    // Decodes an encoded string made of chunks whose length is given by the char after the previous chunk
    static {
    	String[] results = new String[3];
    	int n = 0;
    	String encoded = "";
    	int encodedLength = "".length();
    	int chunkLength = 8;
    	int fromIndex = -1;

    	// Reading starts at index 0 with an 8-char chunk. Each decoded chunk is followed by one
    	// char whose value is the next chunk's length, until the text ends.
    	while (encodedLength > 0) {
    		fromIndex++;
    		char[] chars = encoded.substring(fromIndex, fromIndex + chunkLength).toCharArray();
    		int j = 0;
    		do {
    			int k;
    			switch (j % 7) {
    			case 0:   k = 44; break;
    			case 1:   k = 73; break;
    			case 2:   k = 4; break;
    			case 3:   k = 113; break;
    			case 4:   k = 120; break;
    			case 5:   k = 106; break;
    			default:  k = 69; break;
    			}
    			// Each char is XORed with a key picked by its position in the chunk, and the keys
    			// repeat every seven chars.
    			chars[j] = (char) (chars[j] ^ k);
    			j++;
    		} while (j < chars.length);

    		results[n++] = new String(chars).intern();
    		fromIndex += chunkLength;
    		if (fromIndex < encodedLength) {
    			chunkLength = encoded.charAt(fromIndex);
    			continue;
    		}
    		break;
    	}

    	messages = results;
    	streamName = messages[1];
    }
}
