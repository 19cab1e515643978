package com.seltario.merge;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

public class PartPackageLinker {

	/**
	 * Registers in the package the parts reachable through the internal
	 * relationships of the given part, with their package set.
	 */
	public static void link(WordprocessingMLPackage wmlp, Part part) {

		RelationshipsPart rp = part.getRelationshipsPart(false);
		if (rp == null) {
			return;
		}
		for (Relationship r : rp.getRelationships().getRelationship()) {

			// resolved in the package the relationships part is still in;
			// an external target has no part
			Part target = rp.getPart(r);
			if (target == null || wmlp.getParts().get(target.getPartName()) == target) {
				continue;
			}
			wmlp.getParts().put(target);
			link(wmlp, target);
			target.setPackage(wmlp);
		}
		rp.setPackage(wmlp);
	}
}
