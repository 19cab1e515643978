package com.seltario.merge.pptx;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlideMasterRemover {

	protected static Logger log;

	public void removeUnusedSlideMasters(PresentationMLPackage pmlp) {

		log.info(strings[4]);
		Collection<Part> parts = pmlp.getParts().getParts().values();

		Iterator<Part> it = parts.iterator();
		while (it.hasNext()) {
			Part part = it.next();
			if (part instanceof SlideMasterPart) {
				SlideMasterPart smpart = (SlideMasterPart) part;
				slideMasters.put(part.getPartName(), smpart);
			}
		}
		it = parts.iterator();
		while (it.hasNext()) {
			Part part = it.next();
			if (!(part instanceof SlideLayoutPart))
				continue;
			SlideLayoutPart slide = (SlideLayoutPart) part;
			SlideMasterPart used = slide.getSlideMasterPart();
			if (used == null) {
				log.warn(strings[1]);
				continue;
			}
			SlideMasterPart slPart = slideMasters.remove(used.getPartName());
			if (slPart != null)
				log.info(strings[2] + used.getPartName());
		}

		// Get the content type manager
		ContentTypeManager ctm = pmlp.getContentTypeManager();

		MainPresentationPart pp = pmlp.getMainPresentationPart();
		Presentation.SldMasterIdLst masterIdList = pp.getJaxbElement()
				.getSldMasterIdLst();
		Iterator<PartName> nameIterator = slideMasters.keySet().iterator();
		while (nameIterator.hasNext()) {
			PartName ptName = nameIterator.next();
			Relationship rel = pp.getRelationshipsPart().getRel(ptName);
			if (rel == null) {
				log.warn(ptName + strings[3]);
				continue;
			}
			log.info(ptName + strings[0]);
			pp.getRelationshipsPart().removeRelationship(rel);
			removeSlideMasterId(masterIdList, rel.getId());
			ctm.getOverrideContentType().remove(ptName.getURI());
		}
	}

	private void removeSlideMasterId(Presentation.SldMasterIdLst masterIdList,
			String sldRId) {

		Presentation.SldMasterIdLst.SldMasterId smId = null;
		List<Presentation.SldMasterIdLst.SldMasterId> masterIds = masterIdList
				.getSldMasterId();
		Iterator<Presentation.SldMasterIdLst.SldMasterId> iterator = masterIds.iterator();
		while (iterator.hasNext()) {
			Presentation.SldMasterIdLst.SldMasterId candidate = iterator.next();
			if (candidate.getRid().equals(sldRId)) {
				smId = candidate;
				break;
			}
		}
		if (null == smId) {
			log.info(sldRId + strings[6]);
			return;
		}
		masterIdList.getSldMasterId().remove(smId);
		log.info(sldRId + strings[5]);
	}

	private Map<PartName, SlideMasterPart> slideMasters = new HashMap<PartName, SlideMasterPart>();
	private final static String[] strings;
	static {
		// Decodes the XOR-masked string table, block by block
		String[] ss = new String[7];
		int count = 0;
		String s = "";
		int length = "".length();
		char chunk = '\t';
		int offset = -1;
		boolean lastBlock = false;
		while (length > 0) {
			offset++;
			char[] chars = s.substring(offset, offset + chunk).toCharArray();
			int k = 0;
			do {
				int key;
				switch (k % 7) {
				case 0:
					key = 57;
					break;
				case 1:
					key = 97;
					break;
				case 2:
					key = 36;
					break;
				case 3:
					key = 24;
					break;
				case 4:
					key = 5;
					break;
				case 5:
					key = 35;
					break;
				default:
					key = 31;
					break;
				}
				chars[k] = (char) (chars[k] ^ key);
				k++;
			} while (k < chars.length);
			ss[count++] = new String(chars).intern();
			offset += chunk;
			if (offset < length) {
				chunk = s.charAt(offset);
				continue;
			}
			if (lastBlock)
				break;
			s = "";
			length = "".length();
			chunk = '\u000b';
			offset = -1;
			lastBlock = true;
		}
		strings = ss;
		log = LoggerFactory.getLogger(SlideMasterRemover.class);
	}
}
