package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.wml.P;
import org.junit.jupiter.api.Test;

class ParaIdRenamerTest {

	private static P paragraph(String paraId) {
		P p = new P();
		p.setParaId(paraId);
		return p;
	}

	@Test
	void repeatedParaIdsGetFreshIds() {
		P first = paragraph("1A2B3C4D");
		P repeat = paragraph("1A2B3C4D");
		P other = paragraph("0000ABCD");
		List<Object> body = new ArrayList<Object>(List.of(first, repeat, other));

		ParaIdRenamer renamer = new ParaIdRenamer();
		renamer.renumberParaIds(body);

		assertEquals("1A2B3C4D", first.getParaId());
		assertNotNull(repeat.getParaId());
		assertNotEquals("1A2B3C4D", repeat.getParaId());
		assertEquals(repeat.getParaId(), renamer.getMappedId("1A2B3C4D"));
		assertEquals("0000ABCD", other.getParaId());
		assertEquals("0000ABCD", renamer.getMappedId("0000ABCD"));
	}
}
