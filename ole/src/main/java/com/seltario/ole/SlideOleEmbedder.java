/*
 * Attaches OLE preview images to a presentation slide and finds a slide's position in the
 * presentation. findSlideIndex checks the slide's relationship from the main presentation part and
 * counts its place in the slide id list. attachImageSized and attachImage each reuse or create a
 * VML part on the slide, add an image part under it, have OleShapeBuilder write the shape, and
 * then relate the image to the slide as well. Both attach methods store the resulting relationship
 * ids in imageRelId and targetRelId, so those fields reflect the latest call. attachImageSized
 * derives and returns the transform, while attachImage takes one from the caller.
 */
package com.seltario.ole;

import com.seltario.ole.markup.OleShapeBuilder;

import java.util.List;

import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.ObjectFactory;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlideOleEmbedder {
	
	final static org.pptx4j.pml.ObjectFactory pmlObjectFactory = Context.getpmlObjectFactory();
	final static ObjectFactory dmlObjectFactory = new ObjectFactory();
	
    protected static Logger logger = LoggerFactory.getLogger(SlideOleEmbedder.class);
	
	/**
	 * Relationship id from the VML part to the newest image part; overwritten by each attach call.
	 */
	protected String imageRelId = null;
	/**
	 * Relationship id from the slide to the newest image part; overwritten by each attach call.
	 */
	protected String targetRelId = null;   	
	protected PresentationMLPackage presentationPackage;
	protected CTTransform2D transform;
	
	/**
	 * Filled once by the static initializer from two packed inputs, the second starting at the
	 * count the first returned.
	 */
	private static final String[] strings;

	static {
		String[] decoded = new String[9];
		int count = decodeInto(decoded, 0, "", 41);
		decodeInto(decoded, count, "", 29);
		strings = decoded;
	}

	/**
	 * Unpacks length-prefixed, XOR-masked strings into the target array,
	 * starting at the given count; returns the new count.
	 */
	private static int decodeInto(String[] target, int count, String packed, int firstLength) {
		// The key repeats every seven characters, so character i of each segment is XORed with
		// mask[i % 7].
		final int[] mask = {104, 9, 114, 67, 45, 56, 83};
		int length = firstLength;
		int pos = 0;
		if (packed.isEmpty()) {
			return count;
		}
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ mask[i % mask.length]);
			}
			target[count++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			// This character's code is the next segment's length, and pos then moves past it.
			length = packed.charAt(pos);
			pos++;
		}
	}
	
	public SlideOleEmbedder(PresentationMLPackage presentationPackage) {
		this.presentationPackage = presentationPackage;
	}	

		
	protected int findSlideIndex(SlidePart slidePart) throws OLEException {
		
		// Find the slide's index
		
		// Get the slide's rId
		MainPresentationPart mpp;
		try {
			mpp = presentationPackage.getMainPresentationPart();
		} catch ( Exception e) {
			// The exception is rethrown as is, with no wrapping in OLEException.
			throw e;
		}
		if (mpp==null) {
			throw new OLEException(strings[1]);
		}
		// Only the first relationship that targets this slide is used as its id.
		String slideRelId = slidePart.getSourceRelationships().get(0).getId();
		
		// Get its index
		Relationship rel = mpp.getRelationshipsPart().getRelationshipByID(slideRelId);
		try {
			// The id must resolve from the main presentation part back to this same part object;
			// otherwise the slide is not one of its slides.
			if (mpp.getRelationshipsPart().getPart(rel)!=slidePart) {
				throw new OLEException(strings[6]+slidePart.getPartName().getName()
							+strings[3] + slideRelId);				
			}
		} catch (Exception e) {
			throw e;
		}
		
		// Now find that relId's position
		int position = -1;
		// position starts at -1 so the first entry counts as 0; for example, a match on the third
		// slide id gives 2.
		int slideIndex= -1;
		try {
			// The following works since the order of the sldId list 
			// is the order of the slides.
			List<Presentation.SldIdLst.SldId> sldIdList = mpp.getContents().getSldIdLst().getSldId();
			for (Presentation.SldIdLst.SldId sldId : sldIdList ) {
				position++;
				if (sldId.getRid().equals(slideRelId) ) {
					slideIndex = position;
					break;
				}
			}
			
		} catch (Exception e) {
			throw new OLEException(e);
		}
		
		// -1 means the relationship id is absent from the slide id list.
		if (slideIndex==-1) { throw new OLEException(strings[0] + slidePart.getPartName().getName() 
				+ strings[2] + slideRelId);  }
		
		return slideIndex;		
		
	}

	/**
	 * Sizes the image to widthPt by heightPt points and returns the transform that was written
	 * into the shape.
	 */
	protected CTTransform2D attachImageSized(OleShapeBuilder oleShapeBuilder, SlidePart slidePart,
		int widthPt, int heightPt, byte[] imageBytes ) throws InvalidFormatException, Exception, OLEException {
		
		// Does a VMLPart exist?
		RelationshipsPart rp = slidePart.getRelationshipsPart(true);
		// One relationship of this type decides whether the slide already has a VML part.
		Relationship rel = rp.getRelationshipByType(
				strings[8]);

		VMLPart vmlPart = null;
		
		BinaryPartAbstractImage imagePart = null;
		if (rel==null) {
			
			// We need to create a vmlPart and an image part
			vmlPart = new VMLPart( new PartName(strings[5]) );
			slidePart.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		
			imagePart = BinaryPartAbstractImage.createImagePart(presentationPackage, vmlPart, imageBytes);
		
			imageRelId = imagePart.getSourceRelationship().getId();
		
			// Now insert the shape into the vmlPart
			CTTransform2D xfrm = OleShapeBuilder.createTransformForImage(
					imagePart, widthPt, heightPt);
			oleShapeBuilder.addToVmlPart(vmlPart, imageRelId, xfrm);
		
			// Relating the image to the slide too gives the id stored in targetRelId.
			targetRelId = slidePart.addTargetPart(imagePart).getId();
			
			return xfrm;
			
		}
		
				
		// Yes; get it
		vmlPart = (VMLPart)slidePart.getRelationshipsPart(false).getPart(rel);
		
		// OK, we have the vmlPart; get the BinaryPart
		imagePart = BinaryPartAbstractImage.createImagePart(presentationPackage, vmlPart, imageBytes);		
		imageRelId = imagePart.getSourceRelationship().getId();
	
			// Transform
			CTTransform2D xfrm = OleShapeBuilder.createTransformForImage(
					imagePart, widthPt, heightPt);
	
			// Need to insert the shape (which references the imagePart)
			oleShapeBuilder.insertIntoVmlPart(vmlPart, imageRelId, xfrm);
	
			targetRelId = slidePart.addTargetPart(imagePart).getId();
			
			return xfrm;

	}

	/**
	 * Like attachImageSized, but it uses the caller's transform unchanged and passes contentType
	 * through to createImagePart.
	 */
	protected void attachImage(OleShapeBuilder oleShapeBuilder, SlidePart slidePart,
			CTTransform2D xfrm, byte[] imageBytes, String contentType ) 
					throws InvalidFormatException, Exception, OLEException {
		
		// Does a VMLPart exist?
		RelationshipsPart rp = slidePart.getRelationshipsPart(true);
		Relationship rel = rp.getRelationshipByType(
				strings[4]);

		VMLPart vmlPart = null;
		
		BinaryPartAbstractImage imagePart = null;
		if (rel==null) {
			
			// We need to create a vmlPart and an image part
			vmlPart = new VMLPart( new PartName(strings[7]) );
			slidePart.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		
			imagePart = BinaryPartAbstractImage.createImagePart(presentationPackage, vmlPart, imageBytes, contentType);
		
			imageRelId = imagePart.getSourceRelationship().getId();
		
			oleShapeBuilder.addToVmlPart(vmlPart, imageRelId, xfrm);
		
			targetRelId = slidePart.addTargetPart(imagePart).getId();
			
			return;
			
		}
		
				
		// Yes; get it
		vmlPart = (VMLPart)slidePart.getRelationshipsPart(false).getPart(rel);
		
		// OK, we have the vmlPart; get the BinaryPart
		imagePart = BinaryPartAbstractImage.createImagePart(presentationPackage, vmlPart, imageBytes, contentType);		
		imageRelId = imagePart.getSourceRelationship().getId();
	
			// Need to insert the shape (which references the imagePart)
			oleShapeBuilder.insertIntoVmlPart(vmlPart, imageRelId, xfrm);
	
			// The slide-to-image relationship id replaces any value left in targetRelId by an
			// earlier call.
			targetRelId = slidePart.addTargetPart(imagePart).getId();
			
			return;

	}
	
}
