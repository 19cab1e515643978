package com.seltario.merge;

import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

public class PartLookup {

	/**
	 * Returns the part which the relationships part targets under the given name,
	 * or null if it targets none.
	 */
	public static Part getPart(RelationshipsPart rp, PartName partName) {
		Relationship rel = rp.getRel(partName);
		return (rel == null ? null : rp.getPart(rel));
	}
}
