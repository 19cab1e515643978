package com.seltario.merge.pptx;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.SlideLayoutIdList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlideLayoutRemover {

	protected static Logger log;
	private final static String[] strings;

	static {
		// Decodes the XOR-masked string table, block by block
		String[] ss = new String[8];
		int count = 0;
		String s = "";
		int length = "".length();
		char chunk = '\u000b';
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
					key = 85;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 105;
					break;
				case 3:
					key = 1;
					break;
				case 4:
					key = 105;
					break;
				case 5:
					key = 40;
					break;
				default:
					key = 75;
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
			chunk = '\u0006';
			offset = -1;
			lastBlock = true;
		}
		strings = ss;
		log = LoggerFactory.getLogger(SlideLayoutRemover.class);
	}

	public void removeUnusedSlideLayouts(PresentationMLPackage pmlp) {

		SlideLayoutRemover.log.info(strings[1]);

		Map<PartName, SlideLayoutPart> slideLayouts = new HashMap<PartName, SlideLayoutPart>();
		HashMap<PartName, Part> partMap = pmlp.getParts().getParts();

		Collection<Part> parts = partMap.values();
		Iterator<Part> it = parts.iterator();
		while (it.hasNext()) {
			Part part = it.next();
			if (part instanceof SlideLayoutPart) {
				SlideLayoutPart slpart = (SlideLayoutPart) part;
				slideLayouts.put(part.getPartName(), slpart);
			}
		}

		it = parts.iterator();
		while (it.hasNext()) {
			Part part = it.next();
			if (!(part instanceof SlidePart))
				continue;
			SlidePart slide = (SlidePart) part;
			SlideLayoutPart used = slide.getSlideLayoutPart();
			SlideLayoutRemover.log.debug(part.getPartName() + strings[6] + used.getPartName());
			slideLayouts.remove(used.getPartName());
		}
		SlideLayoutRemover.log.debug(strings[3] + slideLayouts.size());

		// Get the content type manager
		ContentTypeManager ctm = pmlp.getContentTypeManager();

		it = parts.iterator();
		while (it.hasNext()) {
			Part part = it.next();
			if (!(part instanceof SlideMasterPart))
				continue;
			SlideMasterPart smpart = (SlideMasterPart) part;
			SlideLayoutIdList layoutIdList = smpart.getJaxbElement().getSldLayoutIdLst();

			Set<PartName> partNames = slideLayouts.keySet();
			Iterator<PartName> iterator = partNames.iterator();

			while (iterator.hasNext()) {
				PartName layoutPtName = iterator.next();
				SlideLayoutRemover.log.debug(strings[4] + layoutPtName.getName());
				Relationship rel = smpart.getRelationshipsPart().getRel(layoutPtName);

				if (rel == null) {
					SlideLayoutRemover.log.debug(layoutPtName + strings[7]);
					continue;
				}
				SlideLayoutRemover.log.debug(layoutPtName + strings[2]);

				smpart.getRelationshipsPart().removeRelationship(rel);

				removeSlideLayoutId(layoutIdList, rel);

				ctm.getOverrideContentType().remove(layoutPtName.getURI());
			}
		}

		Iterator<PartName> iterator = slideLayouts.keySet().iterator();
		while (iterator.hasNext()) {
			PartName ptName = iterator.next();
			pmlp.getParts().getParts().remove(ptName);
		}
	}

	private void removeSlideLayoutId(SlideLayoutIdList layoutIdList, Relationship rel) {

		String id = rel.getId();

		List<SlideLayoutIdList.SldLayoutId> layoutIds = layoutIdList.getSldLayoutId();
		SlideLayoutIdList.SldLayoutId toBeRemoved = null;

		Iterator<SlideLayoutIdList.SldLayoutId> iterator = layoutIds.iterator();
		while (iterator.hasNext()) {
			SlideLayoutIdList.SldLayoutId layoutId = iterator.next();
			if (layoutId.getRid().equals(id)) {
				toBeRemoved = layoutId;
				break;
			}
		}

		if (toBeRemoved == null) {
			log.info(id + strings[5]);
			return;
		}
		layoutIdList.getSldLayoutId().remove(toBeRemoved);
		log.info(id + strings[0]);
	}
}
