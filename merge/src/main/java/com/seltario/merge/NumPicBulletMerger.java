/*
 * Copies the images behind picture-bullet definitions from a source Word package into a target
 * package and points each definition at the copy. mergeBulletImages walks each definition's
 * picture content and stops at the first shape. It asks findImageData for that shape's image-data
 * element and resolves its relationship id against the source numbering part. It then passes the
 * image part to PartDeduplicator.findOrCopyPart and writes the returned relationship id back into
 * the definition. Log text comes from the lookupStrings table, which the static initializer fills
 * before it creates the logger.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.wml.Numbering;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumPicBulletMerger {
	
	/**
	 * Assigned only at the end of the static initializer, after lookupStrings has been filled.
	 */
	protected static Logger log; 
	
	protected static void mergeBulletImages(WordprocessingMLPackage sourcePackage,
			List<Numbering.NumPicBullet> pictureBulletDefs, 
			WordprocessingMLPackage targetPackage,
			Part containingPart) throws Docx4JException {

		for ( Numbering.NumPicBullet npb : pictureBulletDefs ) {
			
			// There's lots of screwy things you can do, 
			// but we will arbitrarily deal with it for the one
			// probable usecase
			
			if (npb.getPict()==null) continue;
			
			for( Object o : npb.getPict().getAnyAndAny() ) {
				
				// Content can arrive wrapped in a JAXBElement; unwrapping exposes the shape object
				// for the instanceof test.
				o = XmlUtils.unwrap(o);
				
				if (o instanceof CTShape) {			
					
					CTImageData imagedata = findImageData( (CTShape)o );
					if (imagedata==null) {
						log.debug(lookupStrings[6]);
						continue;
					}
					// Without a relationship id there is nothing in the source to resolve, so this
					// bullet's picture is left as it is.
					if (imagedata.getId()==null ) continue;
										
					String idSource = imagedata.getId();

					// Where does the image data reside in the source?
					Part part = sourcePackage.getMainDocumentPart().
							getNumberingDefinitionsPart().getRelationshipsPart().getPart(idSource);
					
					// Copy the part
					Part newPart = PartDeduplicator.findOrCopyPart((BinaryPartAbstractImage)part, targetPackage, containingPart);
										
					// Hook up the new image
					imagedata.setId( newPart.getSourceRelationship().getId() );
					
					// only the first image in this bullet's picture is handled
					break;
				} 
			}
		}
		
	}	
		
	/**
	 * Returns the first image-data child of the shape, or null when the shape's content list can't
	 * be fetched or contains no image data.
	 */
	private static CTImageData findImageData(CTShape pict) {
		
		// Fetch the shape's content list via reflection
		List ls = null;
		try {
			Method theMethod = pict.getClass().getMethod(lookupStrings[5]);
			try {
				ls = (List)theMethod.invoke(pict);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} catch (NoSuchMethodException e) {
			// The second accessor is tried only when the first method is missing; if the first
			// exists but its invocation throws, ls stays null and null is returned.
			log.warn(lookupStrings[3]);
			try {
				ls = (List)pict.getClass().getMethod(lookupStrings[1]).invoke(pict);
			} catch (Exception e2) {
				log.error(lookupStrings[4], e2);
			}			
		}
		
		if (ls==null) {
			// Marshalling the shape to XML is costly, so it is done only when debug output will
			// actually be written.
			if (log.isDebugEnabled()) {
				String xml = XmlUtils.marshaltoString(pict, true, true);
				log.debug(lookupStrings[7] + xml);
			}
			return null;
		}
			
		for (Object o : ls) {
			
			// List entries can be JAXBElement wrappers, so each is unwrapped before the type
			// check.
			o = XmlUtils.unwrap(o);

			if (o instanceof CTImageData) {
				log.debug(lookupStrings[8]);
				return (CTImageData)o;
			} else {
				log.debug(lookupStrings[0] + o.getClass().getName());
			}
		}			
		
		if (log.isDebugEnabled()) {
			String xml = XmlUtils.marshaltoString(pict, true, true);		
			log.debug(lookupStrings[2] + xml);
		}

		
		return null;
	}
	
	private static final String[] lookupStrings;

	// Decodes the packed string table: each chunk is XORed with a 7-value key
	static {
		// Nine slots, filled in order as each chunk is decoded.
		String[] strings = new String[9];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\f';
		int offset = -1;
		boolean lastPart = false;
		while (packedLength > 0) {
			offset++;
			// Each chunk starts one past the current offset, and the char right after a chunk
			// gives the next chunk's length.
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int pos = 0;
			do {
				int key;
				// The key repeats by position, so pos 8 gives 8 % 7 = 1 and uses the same key as
				// pos 1.
				switch (pos % 7) {
					case 0:
						key = 79;
						break;
					case 1:
						key = 82;
						break;
					case 2:
						key = 94;
						break;
					case 3:
						key = 67;
						break;
					case 4:
						key = 1;
						break;
					case 5:
						key = 91;
						break;
					default:
						key = 22;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			} while (pos < chars.length);
			strings[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			// When the first packed string runs out, the loop switches once to a second string
			// with its own starting length; lastPart ends the loop when that one runs out too.
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0012';
			offset = -1;
			lastPart = true;
		}
		lookupStrings = strings;
		log = LoggerFactory.getLogger(NumPicBulletMerger.class);
	}

}
