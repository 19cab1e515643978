package com.seltario.ole.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.seltario.ole.OLEException;

import org.junit.jupiter.api.Test;

class OleHeaderTest {

	@Test
	void readsByteOrderAndSectorSize() throws Exception {
		byte[] data = new byte[28];
		data[0] = (byte) 0xFE;
		data[1] = (byte) 0xFF;
		data[9] = 2; // sector size 512, little-endian, at offset 8

		OleHeader header = new OleHeader(data);

		assertEquals((short) 0xFFFE, header.getByteOrder());
		assertEquals(512, header.getSectorSize());
	}

	@Test
	void fewerThan28BytesIsAnOleException() {
		assertThrows(OLEException.class, () -> new OleHeader(new byte[27]));
	}
}
