/*
 * Returns a part that containingPart links to and whose content equals the given part, reusing an
 * existing link if one exists. Otherwise it copies the part with PartCopier and links the copy
 * through mergeRelationship. The relationship type, the external-mode value and the message text
 * come from the lookupStrings table built in the static initializer.
 */
package com.seltario.merge;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.relationships.Relationships;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartDeduplicator {
	
	protected static Logger log; 
	
	protected static Part findOrCopyPart(Part part, 
			WordprocessingMLPackage targetPackage, Part containingPart) throws Docx4JException {
		
		RelationshipsPart rp = containingPart.getRelationshipsPart();
		if (rp==null) {
			// A new relationships part is created when absent, so the scan always has a list,
			// which is empty for a part with no links yet.
			rp = RelationshipsPart.createRelationshipsPartForPart(containingPart);
		}
		Relationships rels = rp.getJaxbElement();
		for (Relationship r : rels.getRelationship() ) {
			
			// Only relationships whose type equals one fixed table entry are candidates.
			if (r.getType().equals(lookupStrings[3])) {
				
				// The target mode is lower-cased before comparing, so its case in the XML doesn't
				// matter.
				if (r.getTargetMode()!=null && r.getTargetMode().toLowerCase().equals(lookupStrings[1])) {
					// external target, so not a part
					continue;
				}
				
				Part partCandidate = rp.getPart(r);
				// Parts are matched by content rather than by name, so identical images stored
				// under different names are shared.
				if (partCandidate.isContentEqual(part) ) {
					
					// Already exists, 
					log.info(lookupStrings[2] + r.getTarget() );
					return partCandidate;
				}				
			}
		}
		
		// Since the part wasn't found in the relationships of containingPart, make a copy.
		
		Part copy;
		// Only XML parts and binary image parts can be copied; any other part type raises
		// Docx4JException naming its class.
		if (part instanceof DefaultXmlPart) {
			
			copy = PartCopier.copyXmlPart((DefaultXmlPart)part);
						
		} else if (part instanceof BinaryPartAbstractImage) {
			
			copy = PartCopier.copyBinaryPart((BinaryPartAbstractImage)part);
			
		} else {
			throw new Docx4JException(lookupStrings[0] + part.getClass().getName());
		}
		

		// Now that we have a new part, we'll need a new relationship for it.
		new PartCopier().mergeRelationship( copy, targetPackage, containingPart);

		// mergeRelationship has linked the copy from containingPart; NumPicBulletMerger reads the
		// id of its source relationship.
		return copy;
		
	}
	
	private static final String[] lookupStrings;

	// Decodes the packed string table: each chunk is XORed with a 7-value key
	static {
		// Four slots, filled in order as each chunk is decoded.
		String[] strings = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0017';
		int offset = -1;
		boolean lastPart = false;
		while (packedLength > 0) {
			offset++;
			// Each chunk starts one past the current offset, and the char right after it gives the
			// next chunk's length.
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int pos = 0;
			do {
				int key;
				switch (pos % 7) {
					case 0:
						key = 61;
						break;
					case 1:
						key = 89;
						break;
					case 2:
						key = 77;
						break;
					case 3:
						key = 88;
						break;
					case 4:
						key = 81;
						break;
					case 5:
						key = 36;
						break;
					default:
						key = 30;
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
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u001d';
			offset = -1;
			lastPart = true;
		}
		lookupStrings = strings;
		log = LoggerFactory.getLogger(PartDeduplicator.class);
	}

}
