/*
 * Moves the part graph reachable from a slide into pkg. copySlideRelationships walks the slide's
 * relationships, and copyRelationship binds each target part to pkg and adds it if no part of that
 * name is there yet. It then recurses through copyPart into that part's own relationships.
 * visitedParts is shared across calls and keeps a part from being walked twice, so cycles and
 * parts shared by several slides are followed once. A newly added notes master is also linked from
 * the main presentation part. Log text comes from STRINGS, which is filled once from
 * length-prefixed XOR-masked tables.
 */
package com.seltario.merge.pptx;

import java.util.HashSet;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PresentationML.NotesMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.CTNotesMasterIdList;
import org.pptx4j.pml.CTNotesMasterIdListEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartGraphCopier {
	
	protected static Logger log = LoggerFactory.getLogger(PartGraphCopier.class);
	
	private PresentationMLPackage pkg;
	
	public PartGraphCopier(PresentationMLPackage pkg) {
		this.pkg = pkg;		
	}
	
	protected void copySlideRelationships(SlidePart sp){
		
		log.info(STRINGS[0]+sp.getPartName() );
		
		RelationshipsPart rp = sp.getRelationshipsPart();
		
		for (Relationship r : rp.getRelationships().getRelationship() ) {
			
			log.info(STRINGS[8] + r.getTarget());
			copyRelationship(rp, r);
		}
		
		// The relationships part itself is moved to pkg only after all its targets have been
		// handled.
		rp.setPackage(pkg);

	}
	
	private void copyRelationship(RelationshipsPart rp, Relationship rel) {
		// Relationships whose target mode equals STRINGS[1] are skipped, and no part is copied for
		// them.
		if (STRINGS[1].equals(rel.getTargetMode() ) ) {
			return;
		}

		Part part = rp.getPart(rel);
		if (part==null) {
			
			log.warn(STRINGS[4] + rp.getPartName() + STRINGS[7] + XmlUtils.marshaltoString(rel, Context.jcRelationships) );
			log.warn(STRINGS[3] + rp.getXML() );
			return;
			
		}					
		
		part.setPackage(pkg);
		part.setOwningRelationshipPart(null);
		
		// Parts are keyed by name. If pkg already holds one, that part is kept and the source part
		// is not added, but the source part's relationships are still walked below.
		Part existing = pkg.getParts().get(part.getPartName() );
		
		if (existing==null) {

			log.info(STRINGS[2] + rel.getTarget() );
			
			pkg.getParts().put(part);
			if (part instanceof NotesMasterPart ) {
				// a newly added notes master must also be registered with the presentation
		        try {
					Relationship relationship = pkg.getMainPresentationPart().addTargetPart(part);
					
					CTNotesMasterIdList nml = 
						pkg.getMainPresentationPart().getJaxbElement().getNotesMasterIdLst();
					if (nml==null) {
						nml = new CTNotesMasterIdList();
						pkg.getMainPresentationPart().getJaxbElement().setNotesMasterIdLst(nml);
					}
					CTNotesMasterIdListEntry entry = new CTNotesMasterIdListEntry();
					entry.setId(relationship.getId());
					
					// The notes-master list holds a single entry, which this sets to the new
					// relationship's ID.
					nml.setNotesMasterId(entry);  
					
				} catch (InvalidFormatException e) {
					log.error(e.getMessage(), e);
				}
			}

		} else {
			if (log.isDebugEnabled() ) {
				log.debug(STRINGS[5] + rel.getTarget() );					
			}
		}		
		
		copyPart(part);
		
	}
	
	
	protected void copyPart(Part part) {
		
				
		if (part==null) {
			return;
		}
		// Checked before recursing, so a part reached again through a cycle returns here at once.
		if (visitedParts.contains(part)) {
			return;
		}
		visitedParts.add(part);

		
		log.info(STRINGS[9] + part.getPartName() );
		
		RelationshipsPart rp = part.getRelationshipsPart();
		
		for (Relationship r : rp.getRelationships().getRelationship() ) {
			
			log.info(STRINGS[6] + r.getTarget());
			copyRelationship(rp, r);
		}				
		
		rp.setPackage(pkg);
		
	}
	
	
	protected Set<Part> visitedParts = new HashSet<Part>();

	private static final String[] STRINGS = decodeStrings();

	/**
	 * Decodes both masked string tables into one array.
	 */
	private static String[] decodeStrings() {
		String[] strings = new String[10];
		// The second table continues filling at the index where the first stopped; an empty table
		// adds nothing and returns the count unchanged.
		int count = decodeTable(strings, 0, "", 20);
		decodeTable(strings, count, "", 7);
		return strings;
	}

	/**
	 * Each entry of a table is prefixed by its length (the first length is
	 * passed in) and each character is XOR-masked by its position.
	 */
	private static int decodeTable(String[] strings, int count, String table, int firstLength) {
		int length = firstLength;
		int pos = 0;
		if (table.isEmpty()) {
			return count;
		}
		while (true) {
			char[] chars = table.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// The mask repeats every seven positions; for example, index 9 uses maskAt case 2,
				// which is 67.
				chars[i] = (char) (chars[i] ^ maskAt(i));
			}
			strings[count++] = new String(chars).intern();
			pos += length;
			if (pos >= table.length()) {
				return count;
			}
			// The next entry's length is the single char stored right after the current entry, and
			// reading skips past it.
			length = table.charAt(pos);
			pos++;
		}
	}

	private static int maskAt(int index) {
		switch (index % 7) {
			case 0:
				return 86;
			case 1:
				return 17;
			case 2:
				return 67;
			case 3:
				return 111;
			case 4:
				return 92;
			case 5:
				return 65;
			default:
				return 112;
		}
	}
}
