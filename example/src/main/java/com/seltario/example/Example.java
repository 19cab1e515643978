/*
 * Builds three small outputs in memory and runs one step on each before writing it. A Word package
 * gets two list definitions and two numbered paragraphs that share one paraId, then goes through
 * ParaIdRenamer and NumberingPruner. A presentation gets a second slide layout that no slide uses,
 * then goes through SlideLayoutRemover. A drawn 32x32 image goes through
 * EmbeddingPreview.renderImage.
 */
package com.seltario.example;

import com.seltario.merge.NumberingPruner;
import com.seltario.merge.ParaIdRenamer;
import com.seltario.merge.pptx.SlideLayoutRemover;
import com.seltario.ole.codec.EmbeddingPreview;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.wml.Numbering;
import org.pptx4j.model.SlideSizesWellKnown;

/**
 * Writes into the folder named on the command line: document.docx, whose repeated
 * paraIds are renumbered and whose unused list is pruned; presentation.pptx, whose
 * unused slide layout is removed; and icon.png, a drawn icon with a caption.
 */
public class Example {

	/**
	 * Each XML fragment below is parsed on its own, so every root element needs these declarations
	 * for its w: and w14: prefixes to resolve.
	 */
	private static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
			+ " xmlns:w14=\"http://schemas.microsoft.com/office/word/2010/wordml\"";

	public static void main(String[] args) throws Exception {
		// args[0] must be given, or this throws ArrayIndexOutOfBoundsException; the result of
		// mkdirs is ignored, so a folder that can't be made only fails later, at save.
		File folder = new File(args[0]);
		folder.mkdirs();

		WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
		MainDocumentPart main = docx.getMainDocumentPart();
		NumberingDefinitionsPart numbering = new NumberingDefinitionsPart();
		// The numbering part is linked from the main document part, so it is saved with the
		// package and reached through it.
		main.addTargetPart(numbering);
		// The one level shared by both abstract lists is decimal and starts at 1, so the items
		// read "1." and "2.".
		String level = "<w:lvl w:ilvl=\"0\"><w:start w:val=\"1\"/><w:numFmt w:val=\"decimal\"/><w:lvlText w:val=\"%1.\"/></w:lvl>";
		// numId 1 points to abstract list 0 and numId 2 to abstract list 1; the paragraphs below
		// use only numId 1, so numId 2 and abstract list 1 are the ones left unused.
		numbering.setJaxbElement((Numbering) XmlUtils.unmarshalString("<w:numbering " + W + ">"
				+ "<w:abstractNum w:abstractNumId=\"0\">" + level + "</w:abstractNum>"
				+ "<w:abstractNum w:abstractNumId=\"1\">" + level + "</w:abstractNum>"
				+ "<w:num w:numId=\"1\"><w:abstractNumId w:val=\"0\"/></w:num>"
				+ "<w:num w:numId=\"2\"><w:abstractNumId w:val=\"1\"/></w:num></w:numbering>"));
		for (String text : new String[] { "First item", "Second item" }) {
			// Every paragraph gets the same w14:paraId 1A2B3C4D, so the renamer is given a
			// repeated id.
			main.getContent().add(XmlUtils.unmarshalString("<w:p " + W + " w14:paraId=\"1A2B3C4D\">"
					+ "<w:pPr><w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"1\"/></w:numPr></w:pPr>"
					+ "<w:r><w:t>" + text + "</w:t></w:r></w:p>"));
		}
		// The renamer is kept in a variable so that getMappedId can be asked about the old id
		// after renumbering.
		ParaIdRenamer renamer = new ParaIdRenamer();
		renamer.renumberParaIds(main.getContent());
		new NumberingPruner().prune(docx);
		docx.save(new File(folder, "document.docx"));
		// The count is read from the numbering part after pruning and compared with the two num
		// entries written above.
		System.out.println("document.docx: paraId 1A2B3C4D repeated, now " + renamer.getMappedId("1A2B3C4D")
				+ "; lists kept: " + numbering.getJaxbElement().getNum().size() + " of 2");

		// The second argument asks for landscape; the new package already holds slideLayout1,
		// which is fetched below by its part name.
		PresentationMLPackage pptx = PresentationMLPackage.createPackage(SlideSizesWellKnown.A4, true);
		SlideLayoutPart layout = (SlideLayoutPart) pptx.getParts().get(new PartName("/ppt/slideLayouts/slideLayout1.xml"));
		// Like slideLayout1, the new layout is listed in the master's layout list and points back
		// to the master, but no slide will use it.
		SlideLayoutPart unused = new SlideLayoutPart(new PartName("/ppt/slideLayouts/slideLayout2.xml"));
		unused.setJaxbElement(SlideLayoutPart.createSldLayout());
		layout.getSlideMasterPart().addSlideLayoutIdListEntry(unused);
		unused.addTargetPart(layout.getSlideMasterPart());
		// The only slide is built on slideLayout1, which leaves slideLayout2 unused.
		PresentationMLPackage.createSlidePart(pptx.getMainPresentationPart(), layout, new PartName("/ppt/slides/slide1.xml"));
		new SlideLayoutRemover().removeUnusedSlideLayouts(pptx);
		pptx.save(new File(folder, "presentation.pptx"));
		// Prints true when the layout's part name is no longer found among the package's parts.
		System.out.println("presentation.pptx: slideLayout2 removed: " + (pptx.getParts().get(unused.getPartName()) == null));

		// The image starts fully transparent; the page is drawn from x 6 to 26 and from y 2 to 30.
		BufferedImage icon = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = icon.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(6, 2, 20, 28);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(6, 2, 20, 28);
		// y takes 9, 13, 17, 21 and 25, so five lines are drawn across the page.
		for (int y = 9; y < 27; y += 4) {
			g.drawLine(10, y, 22, y);
		}
		g.dispose();
		// The icon is encoded as PNG in memory because renderImage reads an InputStream.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(icon, "png", png);
		byte[] preview = new EmbeddingPreview().renderImage(new ByteArrayInputStream(png.toByteArray()), "Report.odt");
		Files.write(new File(folder, "icon.png").toPath(), preview);
		System.out.println("icon.png: " + preview.length + " bytes");
	}
}
