package com.seltario.merge;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.wml.P;

public class DocumentBuilder {

	/**
	 * Collects the hyperlinks met in a walk of a part's content.
	 */
	static class HyperlinkCollector extends TraversalUtil.CallbackImpl {

		JaxbXmlPart part;

		List<P.Hyperlink> hyperlinks = new ArrayList<P.Hyperlink>();

		HyperlinkCollector(JaxbXmlPart part) {
			this.part = part;
		}

		@Override
		public List<Object> apply(Object o) {
			if (o instanceof P.Hyperlink) {
				hyperlinks.add((P.Hyperlink) o);
			}
			return null;
		}
	}
}
