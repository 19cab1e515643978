package com.seltario.ole.compound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class OlePackageHeaderTest {

	@Test
	void readsSetsAndWritesTypeCodeAndFlags() throws Exception {
		byte[] stored = { 2, 0, 7, 0, 5, 0 };
		OlePackageHeader header = new OlePackageHeader(stored);
		assertArrayEquals(stored, header.serialize().toByteArray());

		header.setEmbedded(true);
		assertArrayEquals(new byte[] { 64, 0, 7, 0, 1, 0 }, header.serialize().toByteArray());

		header.setEmbedded(false);
		assertArrayEquals(new byte[] { 0, 0, 7, 0, 13, 0 }, header.serialize().toByteArray());
	}
}
