package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.PPr;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.junit.jupiter.api.Test;

class StyleDefinitionsMergerTest {

	private static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

	private static Object xml(String xml) throws Exception {
		return XmlUtils.unmarshalString(xml);
	}

	private static Style style(String spacingAfter, String rsid) throws Exception {
		return (Style) xml("<w:style " + W + " w:type=\"paragraph\" w:styleId=\"Body\"><w:name w:val=\"Body\"/>"
				+ "<w:rsid w:val=\"" + rsid + "\"/><w:pPr><w:spacing w:after=\"" + spacingAfter + "\"/></w:pPr></w:style>");
	}

	@Test
	void comparesStylesAndPropertiesByContent() throws Exception {
		// the rsid is not part of the content
		assertTrue(StyleDefinitionsMerger.isSameStyleContent(style("120", "00A1B2C3"), style("120", "00D4E5F6")));
		assertFalse(StyleDefinitionsMerger.isSameStyleContent(style("120", "00A1B2C3"), style("240", "00A1B2C3")));
		assertTrue(StyleDefinitionsMerger.isSameStyleContent(null, null));
		assertFalse(StyleDefinitionsMerger.isSameStyleContent(style("120", "00A1B2C3"), null));

		PPr centred = (PPr) xml("<w:pPr " + W + "><w:jc w:val=\"center\"/></w:pPr>");
		PPr centredToo = (PPr) xml("<w:pPr " + W + "><w:jc w:val=\"center\"/></w:pPr>");
		PPr right = (PPr) xml("<w:pPr " + W + "><w:jc w:val=\"right\"/></w:pPr>");
		assertTrue(StyleDefinitionsMerger.sameParagraphProps(centred, centredToo));
		assertFalse(StyleDefinitionsMerger.sameParagraphProps(centred, right));
		assertTrue(StyleDefinitionsMerger.sameParagraphProps(null, null));
		assertFalse(StyleDefinitionsMerger.sameParagraphProps(null, right));

		RPr bold = (RPr) xml("<w:rPr " + W + "><w:b/></w:rPr>");
		RPr boldToo = (RPr) xml("<w:rPr " + W + "><w:b/></w:rPr>");
		RPr italic = (RPr) xml("<w:rPr " + W + "><w:i/></w:rPr>");
		assertTrue(StyleDefinitionsMerger.sameRunProps(bold, boldToo));
		assertFalse(StyleDefinitionsMerger.sameRunProps(bold, italic));
		assertTrue(StyleDefinitionsMerger.sameRunProps(null, null));
		assertFalse(StyleDefinitionsMerger.sameRunProps(bold, null));
	}

	@Test
	void findsTheDefaultStyleOfAType() throws Exception {
		Styles styles = (Styles) xml("<w:styles " + W + ">"
				+ "<w:style w:type=\"paragraph\" w:styleId=\"Heading1\"><w:name w:val=\"heading 1\"/></w:style>"
				+ "<w:style w:type=\"paragraph\" w:default=\"1\" w:styleId=\"Normal\"><w:name w:val=\"Normal\"/></w:style>"
				+ "<w:style w:type=\"character\" w:default=\"1\" w:styleId=\"DefaultFont\"><w:name w:val=\"Default Font\"/></w:style>"
				+ "<w:style w:type=\"numbering\" w:default=\"1\" w:styleId=\"NoList\"/>"
				+ "</w:styles>");

		assertEquals("Normal", StyleDefinitionsMerger.findDefaultStyle(styles, "paragraph").getStyleId());
		assertEquals("DefaultFont", StyleDefinitionsMerger.findDefaultStyle(styles, "character").getStyleId());
		assertEquals("NoList", StyleDefinitionsMerger.findDefaultStyle(styles, "numbering").getStyleId());
		assertNull(StyleDefinitionsMerger.findDefaultStyle(styles, "table"));
	}

	@Test
	void mapsSourceStylesToTheEarlierStyleOfTheSameName() throws Exception {
		StyleDefinitionsMerger merger = new StyleDefinitionsMerger();
		Style earlier = (Style) xml("<w:style " + W + " w:type=\"paragraph\" w:styleId=\"Quote1\"><w:name w:val=\"Quote\"/></w:style>");
		merger.stylesByName.put("Quote", earlier);
		merger.stylesById.put("Quote1", earlier);
		Styles from = (Styles) xml("<w:styles " + W + "><w:style w:type=\"paragraph\" w:styleId=\"SrcQuote\">"
				+ "<w:name w:val=\"Quote\"/><w:pPr><w:ind w:left=\"720\"/></w:pPr></w:style></w:styles>");

		Map<String, String> idMap = merger.mergeStyles(BlockRange.StyleHandler.USE_EARLIER, from, new Styles(),
				WordprocessingMLPackage.createPackage(), 1);

		assertEquals("Quote1", idMap.get("SrcQuote"));
		assertEquals("Quote1", from.getStyle().get(0).getStyleId());
	}

	@Test
	void addsADefaultTableStyleBesideStylesWithoutNames() throws Exception {
		Styles styles = (Styles) xml("<w:styles " + W + "><w:style w:type=\"paragraph\" w:styleId=\"NoName\"/></w:styles>");

		new StyleDefinitionsMerger().addDefaultStyle(styles, 1);

		assertEquals(2, styles.getStyle().size());
		assertTrue(styles.getStyle().get(1).isDefault());
	}
}
