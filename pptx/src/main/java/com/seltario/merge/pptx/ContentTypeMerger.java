package com.seltario.merge.pptx;

import java.net.URI;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.CTDefault;
import org.docx4j.openpackaging.contenttype.CTOverride;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;

public class ContentTypeMerger {

	/**
	 * Gives the target the default and override content types of the source
	 * which it lacks.
	 */
	public static void merge(ContentTypeManager source, ContentTypeManager target) {

		for (Map.Entry<String, CTDefault> entry : source.getDefaultContentType().entrySet()) {
			if (!target.getDefaultContentType().containsKey(entry.getKey())) {
				target.addDefaultContentType(entry.getKey(), entry.getValue());
			}
		}
		for (Map.Entry<URI, CTOverride> entry : source.getOverrideContentType().entrySet()) {
			if (!target.getOverrideContentType().containsKey(entry.getKey())) {
				target.addOverrideContentType(entry.getKey(), entry.getValue());
			}
		}
	}
}
