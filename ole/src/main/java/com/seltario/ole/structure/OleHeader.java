/*
 * Parses the first 28 bytes of an OLE object stream into little-endian header fields, read at
 * fixed offsets in declaration order. Only the byte order and sector size are exposed.
 */
package com.seltario.ole.structure;

import com.seltario.ole.OLEException;

import org.docx4j.org.apache.poi.util.LittleEndian;

public class OleHeader {
	
	private short byteOrder;	
	private int revision;
	private short sectorShift;
	private int sectorSize;
	private int fatSectorCount;
	private int directoryStart;
	private int miniStreamCutoff;
	private int miniFatStart;
	
	private static final String headerTooShortMessage;

	static {
		char[] chars = "".toCharArray();
		int j = 0;
		while (j < chars.length) {
			int k;
			switch (j % 7) {
			case 0:   k = 97; break;
			case 1:   k = 69; break;
			case 2:   k = 100; break;
			case 3:   k = 38; break;
			case 4:   k = 49; break;
			case 5:   k = 67; break;
			default:  k = 65; break;
			}
			// Each char is XORed with a seven-value key cycle selected by its index.
			chars[j] = (char) (chars[j] ^ k);
			j++;
		}
		headerTooShortMessage = new String(chars).intern();
	}

	public OleHeader(byte[] data) throws OLEException {
		int offset = 0;

		// 28 is the sum of the field widths read below: two shorts and six ints.
		if (data.length < 28) {
			throw new OLEException(headerTooShortMessage); 			
		}
		
		byteOrder = LittleEndian.getShort(data, offset);
		offset += 2;

		revision = LittleEndian.getInt(data, offset);
		offset += 4;
		
		sectorShift = LittleEndian.getShort(data, offset);
		offset += 2;
		
		// Offsets so far are byte order at 0, revision at 2 and sector shift at 6, so the sector
		// size is read at offset 8.
		sectorSize = LittleEndian.getInt(data, offset);
		offset += 4;
				
		fatSectorCount = LittleEndian.getInt(data, offset);
		offset += 4;
		
		directoryStart = LittleEndian.getInt(data, offset) ;
		offset += 4;

		miniStreamCutoff = LittleEndian.getInt(data, offset) ;
		offset += 4;
		
		miniFatStart = LittleEndian.getInt(data, offset) ;
		offset += 4;


	}
	
	/**
	 * The stored short is widened to int with sign extension.
	 */
	public int getByteOrder() {
		return byteOrder;
	}

	public int getSectorSize() {
		return sectorSize;
	}

}
