package com.seltario.ole.markup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.seltario.ole.EmbeddingType;

import org.junit.jupiter.api.Test;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.STDvAspect;

class OleObjectBuilderTest {

	@Test
	void createsAnEmbeddedOleObjectShownAsIconOrContent() {
		OleObjectBuilder builder = new OleObjectBuilder(1);

		CTOleObject icon = builder.createEmbedded(EmbeddingType.ODS, "rId7", true);
		assertEquals(EmbeddingType.ODS.getProgId(), icon.getProgId());
		assertEquals("rId7", icon.getId());
		assertEquals(STDvAspect.DVASPECT_ICON, icon.getDvAspect());

		CTOleObject content = builder.createEmbedded(EmbeddingType.PDF, "rId8", false);
		assertEquals(EmbeddingType.PDF.getProgId(), content.getProgId());
		assertEquals(STDvAspect.DVASPECT_CONTENT, content.getDvAspect());
	}
}
