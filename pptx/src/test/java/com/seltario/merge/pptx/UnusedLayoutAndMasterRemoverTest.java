package com.seltario.merge.pptx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.pptx4j.model.SlideSizesWellKnown;

class UnusedLayoutAndMasterRemoverTest {

	private PresentationMLPackage pml;
	private MainPresentationPart presentation;
	private SlideMasterPart usedMaster;
	private SlideLayoutPart unusedLayout;
	private SlideMasterPart unusedMaster;

	/**
	 * One slide on slideLayout1; slideLayout2 (of the same master)
	 * and slideMaster2 (with no layouts) are used by nothing.
	 */
	@BeforeEach
	void buildPresentation() throws Exception {
		pml = PresentationMLPackage.createPackage(SlideSizesWellKnown.A4, true);
		presentation = pml.getMainPresentationPart();
		SlideLayoutPart usedLayout = (SlideLayoutPart) pml.getParts().get(
				new PartName("/ppt/slideLayouts/slideLayout1.xml"));
		usedMaster = usedLayout.getSlideMasterPart();

		unusedLayout = new SlideLayoutPart(new PartName("/ppt/slideLayouts/slideLayout2.xml"));
		unusedLayout.setJaxbElement(SlideLayoutPart.createSldLayout());
		usedMaster.addSlideLayoutIdListEntry(unusedLayout);
		unusedLayout.addTargetPart(usedMaster);

		unusedMaster = new SlideMasterPart(new PartName("/ppt/slideMasters/slideMaster2.xml"));
		unusedMaster.setJaxbElement(SlideMasterPart.createSldMaster());
		presentation.addSlideMasterIdListEntry(unusedMaster);

		PresentationMLPackage.createSlidePart(presentation, usedLayout, new PartName("/ppt/slides/slide1.xml"));
	}

	private boolean hasOverride(PartName name) {
		return pml.getContentTypeManager().getOverrideContentType().containsKey(name.getURI());
	}

	@Test
	void removesTheUnusedSlideLayout() throws Exception {
		PartName unusedName = unusedLayout.getPartName();
		assertNotNull(usedMaster.getRelationshipsPart().getRel(unusedName));

		new SlideLayoutRemover().removeUnusedSlideLayouts(pml);

		assertNull(pml.getParts().get(unusedName));
		assertNull(usedMaster.getRelationshipsPart().getRel(unusedName));
		assertFalse(hasOverride(unusedName));
		assertEquals(1, usedMaster.getJaxbElement().getSldLayoutIdLst().getSldLayoutId().size());
		PartName usedName = new PartName("/ppt/slideLayouts/slideLayout1.xml");
		assertNotNull(pml.getParts().get(usedName));
		assertNotNull(usedMaster.getRelationshipsPart().getRel(usedName));
		assertTrue(hasOverride(usedName));
	}

	@Test
	void removesTheUnusedSlideMaster() throws Exception {
		PartName unusedName = unusedMaster.getPartName();

		new SlideMasterRemover().removeUnusedSlideMasters(pml);

		assertNull(presentation.getRelationshipsPart().getRel(unusedName));
		assertFalse(hasOverride(unusedName));
		assertEquals(1, presentation.getJaxbElement().getSldMasterIdLst().getSldMasterId().size());
		assertNotNull(presentation.getRelationshipsPart().getRel(usedMaster.getPartName()));
		assertTrue(hasOverride(usedMaster.getPartName()));

		// nothing refers to the master any more, so it is not saved
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		pml.save(saved);
		PresentationMLPackage reloaded = PresentationMLPackage.load(new ByteArrayInputStream(saved.toByteArray()));
		assertNull(reloaded.getParts().get(unusedName));
		assertNotNull(reloaded.getParts().get(usedMaster.getPartName()));
	}
}
