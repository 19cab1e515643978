package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;

import org.docx4j.XmlUtils;
import org.docx4j.wml.Body;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.junit.jupiter.api.Test;

class StyleMergerTest {

	private static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

	@Test
	void leavesARunInATableToTheTableStyleFontSize() throws Exception {
		Styles styles = (Styles) XmlUtils.unmarshalString("<w:styles " + W + ">"
				+ "<w:style w:type=\"paragraph\" w:default=\"1\" w:styleId=\"Normal\"><w:name w:val=\"Normal\"/><w:rPr><w:sz w:val=\"24\"/></w:rPr></w:style>"
				+ "<w:style w:type=\"table\" w:styleId=\"Grid\"><w:name w:val=\"Grid\"/><w:rPr><w:sz w:val=\"18\"/></w:rPr></w:style>"
				+ "</w:styles>");
		Tbl tbl = (Tbl) XmlUtils.unwrap(XmlUtils.unmarshalString("<w:tbl " + W + "><w:tblPr><w:tblStyle w:val=\"Grid\"/></w:tblPr>"
				+ "<w:tr><w:tc><w:p><w:r><w:t>cell</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"));
		Body body = new Body();
		body.getContent().add(tbl);

		StyleMerger.StyleIdRemapper remapper = new StyleMerger.StyleIdRemapper();
		remapper.indexStyles(styles);
		remapper.setStyles(styles);
		remapper.setNewStyles(new HashSet<Style>());
		remapper.defaultStyleId = "Normal";
		remapper.walkJAXBElements(body);

		Tc tc = (Tc) XmlUtils.unwrap(((Tr) tbl.getContent().get(0)).getContent().get(0));
		R run = (R) ((P) tc.getContent().get(0)).getContent().get(0);
		assertNull(run.getRPr().getSz());
	}
}
