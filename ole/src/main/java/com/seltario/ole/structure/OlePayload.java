/*
 * Holds a copy of the bytes that follow a header, dropping the first ignore bytes of the input.
 */
package com.seltario.ole.structure;

import com.seltario.ole.OLEException;

public class OlePayload {
	
	byte[] data;

	public OlePayload(byte[] binaryWithOleHeader, int ignore) throws OLEException {
		
		data = new byte[binaryWithOleHeader.length-ignore];			
		System.arraycopy(binaryWithOleHeader, ignore, data, 0, data.length);
		
		
}

	public byte[] getData() {
		return data;
	}

}
