package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.util.Set;
import java.util.TreeSet;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.wml.CTFootnotes;
import org.docx4j.wml.Comments;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.Style;
import org.junit.jupiter.api.Test;

class NumberingPrunerTest {

	private static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

	private static String numbered(int numId) {
		return "<w:p " + W + "><w:pPr><w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"" + numId
				+ "\"/></w:numPr></w:pPr></w:p>";
	}

	private static Object xml(String xml) throws Exception {
		return XmlUtils.unwrap(XmlUtils.unmarshalString(xml));
	}

	@Test
	void keepsTheNumsInUseWithTheirAbstractNums() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		MainDocumentPart main = pkg.getMainDocumentPart();

		// num n uses abstractNum 10 + n; num 6 is used nowhere
		StringBuilder numbering = new StringBuilder("<w:numbering " + W + ">");
		for (int n = 1; n <= 6; n++) {
			numbering.append("<w:abstractNum w:abstractNumId=\"" + (10 + n) + "\"><w:lvl w:ilvl=\"0\"/></w:abstractNum>");
		}
		for (int n = 1; n <= 6; n++) {
			numbering.append("<w:num w:numId=\"" + n + "\"><w:abstractNumId w:val=\"" + (10 + n) + "\"/></w:num>");
		}
		NumberingDefinitionsPart ndp = new NumberingDefinitionsPart();
		main.addTargetPart(ndp);
		ndp.setJaxbElement((Numbering) xml(numbering.append("</w:numbering>").toString()));

		// body, header, footnote, comment, and a paragraph style in use
		main.getContent().add(xml(numbered(1)));
		HeaderPart header = new HeaderPart();
		main.addTargetPart(header);
		header.setJaxbElement((Hdr) xml("<w:hdr " + W + ">" + numbered(2) + "</w:hdr>"));
		FootnotesPart footnotes = new FootnotesPart();
		main.addTargetPart(footnotes);
		footnotes.setJaxbElement((CTFootnotes) xml("<w:footnotes " + W + "><w:footnote w:id=\"1\">"
				+ numbered(3) + "</w:footnote></w:footnotes>"));
		CommentsPart comments = new CommentsPart();
		main.addTargetPart(comments);
		comments.setJaxbElement((Comments) xml("<w:comments " + W + "><w:comment w:id=\"0\" w:author=\"A\">"
				+ numbered(4) + "</w:comment></w:comments>"));
		main.getStyleDefinitionsPart().getJaxbElement().getStyle().add((Style) xml("<w:style " + W
				+ " w:type=\"paragraph\" w:styleId=\"ListItem\"><w:name w:val=\"List Item\"/>"
				+ "<w:pPr><w:numPr><w:numId w:val=\"5\"/></w:numPr></w:pPr></w:style>"));
		main.getContent().add((P) xml("<w:p " + W + "><w:pPr><w:pStyle w:val=\"ListItem\"/></w:pPr></w:p>"));

		new NumberingPruner().prune(pkg);

		Numbering pruned = ndp.getJaxbElement();
		Set<BigInteger> nums = new TreeSet<BigInteger>();
		for (Numbering.Num num : pruned.getNum()) {
			nums.add(num.getNumId());
		}
		Set<BigInteger> abstractNums = new TreeSet<BigInteger>();
		for (Numbering.AbstractNum an : pruned.getAbstractNum()) {
			abstractNums.add(an.getAbstractNumId());
		}
		assertEquals("[1, 2, 3, 4, 5]", nums.toString());
		assertEquals("[11, 12, 13, 14, 15]", abstractNums.toString());
	}

	@Test
	void skipsNumPrWithoutNumIdAndKeepsPictureBullets() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		MainDocumentPart main = pkg.getMainDocumentPart();
		NumberingDefinitionsPart ndp = new NumberingDefinitionsPart();
		main.addTargetPart(ndp);
		ndp.setJaxbElement((Numbering) xml("<w:numbering " + W + "><w:numPicBullet w:numPicBulletId=\"0\"/>"
				+ "<w:abstractNum w:abstractNumId=\"7\"><w:lvl w:ilvl=\"0\"><w:lvlPicBulletId w:val=\"0\"/></w:lvl></w:abstractNum>"
				+ "<w:num w:numId=\"1\"><w:abstractNumId w:val=\"7\"/></w:num></w:numbering>"));

		// a level alone, in a paragraph and in a style, relies on the style for its list
		main.getStyleDefinitionsPart().getJaxbElement().getStyle().add((Style) xml("<w:style " + W
				+ " w:type=\"paragraph\" w:styleId=\"Sub\"><w:name w:val=\"Sub\"/>"
				+ "<w:pPr><w:numPr><w:ilvl w:val=\"1\"/></w:numPr></w:pPr></w:style>"));
		main.getContent().add(xml("<w:p " + W + "><w:pPr><w:pStyle w:val=\"Sub\"/><w:numPr><w:ilvl w:val=\"1\"/></w:numPr></w:pPr></w:p>"));
		main.getContent().add(xml(numbered(1)));

		new NumberingPruner().prune(pkg);

		assertEquals(1, ndp.getJaxbElement().getNum().size());
		assertEquals(1, ndp.getJaxbElement().getNumPicBullet().size());
	}
}
