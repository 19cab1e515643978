/*
 * Picks slides from a PresentationML package into an ordered list of slide parts. The selection
 * can be every slide, a list of slide positions, a tail from a start position, or a run of a given
 * length. Every constructor first walks the package's parts with validateParts, then passes the
 * package and a number from the class-wide counter to PptxPartMerger and calls renameSlideParts,
 * and only then resolves slides. A slide is found by its position in the presentation's sldIdLst,
 * and its relationship id is looked up in the main presentation part's relationships. Subclasses
 * read the package and the slide list through the protected getters.
 */
package com.seltario.merge.pptx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.docx4j.events.PackageIdentifier;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSection;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * name() is the PackageIdentifier method; it returns whatever setName last stored, or null before
 * any call.
 */
public class SlideRange implements PackageIdentifier {

	protected static Logger log = LoggerFactory.getLogger(SlideRange.class);
	private PresentationMLPackage pmlPackage;
	private String name;
	
	
    public String name() {
    	return name;
    }

    public void setName(String name) {		
		this.name = name;
	}
	
	protected PresentationMLPackage getPmlPackage() {
		return pmlPackage;
	}
    
	/**
	 * Slide parts in sldIdLst order, filled once by a constructor.
	 */
	private List<SlidePart> slideParts;	
	
	protected List<SlidePart> getSlideParts() {
		return slideParts;
	}
	
	/**
	 * Zero-based sldIdLst position of the first selected slide; the int-array constructor leaves
	 * it at 0.
	 */
	private int startIndex;
	
	/**
	 * In the int-array constructor this counts only the slides that were found; the other
	 * constructors derive it from positions.
	 */
	private int slideCount;
	
	/**
	 * Shared by all instances and never reset, so the first constructor call gets 1, the next 2,
	 * and so on.
	 */
	static int instanceCounter = 0;
	private int nextId() {
		return ++instanceCounter;
	}
    
    /**
     * Construct a slide range containing all the slides in the PML file.
     * @param pmlIn
     * @throws MergePptxException
     */
    public SlideRange(PresentationMLPackage pmlIn) throws MergePptxException {
    	
    	// Parts are walked before renameSlideParts runs, so they are read under the names they had
    	// on input.
    	validateParts(pmlIn);
    	
    	PptxPartMerger mgr = new PptxPartMerger(pmlIn, nextId());
	
		mgr.renameSlideParts();
    	
		this.pmlPackage = pmlIn;
    	this.slideParts = new ArrayList<SlidePart>();
		
		MainPresentationPart pp = pmlPackage.getMainPresentationPart();
        RelationshipsPart rp = pp.getRelationshipsPart();
		
		Presentation presentation = pp.getJaxbElement();
		Presentation.SldIdLst sldIdLst = presentation.getSldIdLst();
		List<Presentation.SldIdLst.SldId> slideIds = sldIdLst.getSldId();
		
		// Each sldId's relationship id resolves through the main presentation part's relationships
		// to its slide part.
		for (Presentation.SldIdLst.SldId sldid : slideIds ) {
	        // Get the slide part
        	SlidePart sp = (SlidePart)rp.getPart(sldid.getRid());

        	this.slideParts.add(sp);			
		}
		
		startIndex = 0;
		slideCount = this.slideParts.size();
		
	}
        
	/**
	 * Construct a slide range based on an array of integers corresponding to the desired slides.
	 * @param pmlIn
	 * @param desiredSlides
	 * @throws MergePptxException
	 */
	public SlideRange(PresentationMLPackage pmlIn, int[] desiredSlides) throws MergePptxException {
		
		validateParts(pmlIn);
		
    	PptxPartMerger mgr = new PptxPartMerger(pmlIn, nextId());
	
		mgr.renameSlideParts();
			    	
    	// Must be set before the loop, because getSlidePart reads pmlPackage.
    	this.pmlPackage = pmlIn;
    	this.slideParts = new ArrayList<SlidePart>();
		
    	slideCount = 0;		
    	for (int i = 0; i < desiredSlides.length; i++) {
    		// Get the slide part
    		SlidePart sp = getSlidePart(desiredSlides[i]);
			// Positions outside the list yield null and are dropped, so {0, 5} on a three-slide
			// deck keeps one slide and slideCount is 1.
			if (sp!=null) {
				this.slideParts.add(sp);
				slideCount++;
			}

    	}

		
	}
	
	/**
	 * Constructs a slide range starting from startIndex and continuing to the end of the document.
	 * @param pmlIn
	 * @param startIndex
	 * @throws MergePptxException
	 */
	public SlideRange(PresentationMLPackage pmlIn, int startIndex) throws MergePptxException {

		validateParts(pmlIn);
		
		PptxPartMerger mgr = new PptxPartMerger(pmlIn, nextId());
	
		mgr.renameSlideParts();
				
    	this.pmlPackage = pmlIn;
    	this.slideParts = new ArrayList<SlidePart>();

		this.startIndex = startIndex;

		MainPresentationPart pp = pmlPackage.getMainPresentationPart();
        RelationshipsPart rp = pp.getRelationshipsPart();
		
		Presentation presentation = pp.getJaxbElement();
		Presentation.SldIdLst sldIdLst = presentation.getSldIdLst();
		List<Presentation.SldIdLst.SldId> slideIds = sldIdLst.getSldId();
		
		int index = 0;
		for (Presentation.SldIdLst.SldId sldid : slideIds ) {
			// index counts every entry, so it ends equal to the list size; startIndex 2 on five
			// slides adds positions 2 to 4 and slideCount becomes 5 - 2 = 3.
			if (index++ < this.startIndex ) {
				continue;
			} else {
		        // Get the slide part
	        	SlidePart sp = (SlidePart)rp.getPart(sldid.getRid());
	        	
	        	this.slideParts.add(sp);						
			}
			
		}
		
		slideCount = index - startIndex;
		
	}
	
	public SlideRange(PresentationMLPackage pmlIn, int startIndex, int slideCount) throws MergePptxException {
		
		validateParts(pmlIn);
		
		PptxPartMerger mgr = new PptxPartMerger(pmlIn, nextId());
	
		mgr.renameSlideParts();
	    	
    	this.pmlPackage = pmlIn;
    	this.slideParts = new ArrayList<SlidePart>();
		
		this.startIndex = startIndex;
		this.slideCount = slideCount;
		
		MainPresentationPart pp = pmlPackage.getMainPresentationPart();
        RelationshipsPart rp = pp.getRelationshipsPart();
		
		Presentation presentation = pp.getJaxbElement();
		Presentation.SldIdLst sldIdLst = presentation.getSldIdLst();
		List<Presentation.SldIdLst.SldId> slideIds = sldIdLst.getSldId();

		int index = 0;
		for (Presentation.SldIdLst.SldId sldid : slideIds ) {

			// Stops past the window: startIndex 1 and slideCount 2 add positions 1 and 2, then
			// break at 3.
			if (index >= this.startIndex + this.slideCount) {
				break;
			}
			if (index >= this.startIndex) { 
				
		        // Get the slide part
	        	SlidePart sp = (SlidePart)rp.getPart(sldid.getRid());
	        		        	        		        	
	    		this.slideParts.add(sp);								
			}			
			index++;
		}
		
	}

	
	// utility method to retrieve a slide part based on slide index 
	private SlidePart getSlidePart(int slideIndex) {
				
		MainPresentationPart pp = pmlPackage.getMainPresentationPart();
	    RelationshipsPart rp = pp.getRelationshipsPart();
	    
		Presentation presentation = pp.getJaxbElement();
		Presentation.SldIdLst sldIdLst = presentation.getSldIdLst();
		Presentation.SldIdLst.SldId sldid;
		
		try {
			// slideIndex is a zero-based position in sldIdLst.
			sldid = sldIdLst.getSldId().get(slideIndex);
		} catch (IndexOutOfBoundsException e) {
			// An out-of-range position is logged and reported as null instead of thrown; the
			// int-array constructor skips nulls.
			log.error(messages[1] + slideIndex);
			return null;
		}
		
        // Get the slide part
    	return (SlidePart)rp.getPart(sldid.getRid());
    	
	}

	private void validateParts(PresentationMLPackage 	pmlPackage) throws MergePptxException {
		
		// Reads each part's content, its JAXB element or its binary buffer, and logs every part
		// name at info level; other part types only log an error with their class name.
		for (Map.Entry<PartName, Part> entry : pmlPackage.getParts().getParts().entrySet()) {
			
			Part p = entry.getValue();
			
			log.info(p.getPartName().getName());
			
			if (p instanceof JaxbXmlPart) {
				((JaxbXmlPart)p).getJaxbElement();
					
			} else if (p instanceof BinaryPart) {
				
				((BinaryPart)p).getBuffer();
				
			} else {
				
				log.error(messages[0] + p.getClass().getName());
			}
		}
	}
	
	/**
	 * Delegates to the main presentation part, which maps the slide to its section.
	 */
	protected CTSection getSection(SlidePart slidePart) {
		
		MainPresentationPart pp = pmlPackage.getMainPresentationPart();
		
		return pp.getSection(slidePart);
		
	}

	/**
	 * Set by the static block; entries 0 and 1 prefix the error logs in validateParts and
	 * getSlidePart.
	 */
	private static final String[] messages;
	static {
		// Decode the packed message strings; the first segment is 15 chars long,
		// every later segment is preceded by a char holding its length
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 15;
		// Starts at -1 because the loop increments pos before reading, which lands on 0 for the
		// first segment.
		int pos = -1;
		while (packedLength > 0) {
			pos++;
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			int j = 0;
			do {
				int key;
				// The key depends only on the char's position within its segment, cycling through
				// seven values.
				switch (j % 7) {
				case 0:
					key = 96;
					break;
				case 1:
					key = 36;
					break;
				case 2:
					key = 28;
					break;
				case 3:
					key = 117;
					break;
				case 4:
					key = 102;
					break;
				case 5:
					key = 38;
					break;
				default:
					key = 75;
					break;
				}
				chars[j] = (char) (chars[j] ^ key);
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			// After a segment, pos points at the char holding the next segment's length; the pos++
			// at the top of the loop then skips that char.
			if ((pos += segmentLength) < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			break;
		}
		messages = decoded;
	}


}
