package com.seltario.merge;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;

/**
 * Copies a part, and registers the copy in a target package.
 */
public class PartMerger {

	/**
	 * Returns a copy of the part, made by PartCopier's copy method for its kind.
	 */
	Part prepare(Part part) throws InvalidFormatException {

		if (part instanceof BinaryPart) {
			return PartCopier.copyBinaryPart((BinaryPart) part);
		} else if (part instanceof JaxbDmlPart) {
			return PartCopier.copyDmlPart((JaxbDmlPart) part);
		} else if (part instanceof JaxbXmlPart) {
			return PartCopier.copyJaxbXmlPart((JaxbXmlPart) part);
		} else if (part instanceof CustomXmlDataStoragePart) {
			return PartCopier.copyCustomXmlDataStoragePart((CustomXmlDataStoragePart) part);
		} else if (part instanceof XmlPart) {
			return PartCopier.copyXmlPart((XmlPart) part);
		}
		throw new InvalidFormatException(part.getClass().getName());
	}

	/**
	 * Registers the prepared part in the target package, under the name
	 * the map gives it, if any.
	 */
	void merge(WordprocessingMLPackage target, Part part, Map<PartName, PartName> partNameMap) {

		PartName newName = (partNameMap == null ? null : partNameMap.get(part.getPartName()));
		if (newName != null) {
			RelationshipCopier.assignPartName(part, newName);
		}
		part.setPackage(target);
		target.getParts().put(part);
	}

	/**
	 * Returns the first of baseName + extension, baseName + 2 + extension, baseName + 3 + extension, ...
	 * which is not a name in the parts.
	 */
	static PartName uniquePartName(String baseName, String extension, HashMap<PartName, Part> parts)
			throws InvalidFormatException {

		PartName newPartName = new PartName(baseName + extension);
		for (int i = 2; parts.get(newPartName) != null; i++) {
			newPartName = new PartName(baseName + i + extension);
		}
		return newPartName;
	}
}
