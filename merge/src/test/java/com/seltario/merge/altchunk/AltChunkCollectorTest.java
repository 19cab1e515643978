package com.seltario.merge.altchunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.Body;
import org.docx4j.wml.Tc;
import org.junit.jupiter.api.Test;

class AltChunkCollectorTest {

	@Test
	void findsEachAltChunkNestedOnesIncluded() throws Exception {
		Body body = (Body) XmlUtils.unwrap(XmlUtils.unmarshalString(
				"<w:body xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
				+ " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
				+ "<w:p/><w:altChunk r:id=\"rId10\"/>"
				+ "<w:tbl><w:tr><w:tc><w:altChunk r:id=\"rId11\"/><w:p/></w:tc></w:tr></w:tbl>"
				+ "</w:body>"));

		AltChunkCollector collector = new AltChunkCollector();
		new TraversalUtil(body.getContent(), collector);

		List<AltChunkCollector.AltChunkEntry> entries = collector.getEntries();
		assertEquals(2, entries.size());
		assertEquals("rId10", entries.get(0).getChunk().getId());
		assertEquals("rId11", entries.get(1).getChunk().getId());
		assertTrue(entries.get(1).parent instanceof Tc);
	}
}
