package com.seltario.merge.sdt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.model.sdt.QueryString;
import org.docx4j.wml.Body;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces block-level content controls by the content of the content
 * controls they are bound to via their tags.
 */
public class SdtMerger {

	// strings are stored encoded
	private static final String[] STRINGS = decodeStrings(38,
			new int[] { 68, 80, 71, 32, 93, 90, 14 }, "", '\u0006', "", '\u0016');

	protected static Logger log = LoggerFactory.getLogger(SdtMerger.class);

	/**
	 * Splits each packed string into chunks (each chunk length is given by
	 * the character preceding it) and decodes every chunk with the key.
	 */
	private static String[] decodeStrings(int count, int[] key, String first,
			char firstLength, String second, char secondLength) {
		String[] result = new String[count];
		int n = 0;
		String[] packed = { first, second };
		char[] lengths = { firstLength, secondLength };
		for (int part = 0; part < packed.length; part++) {
			String s = packed[part];
			char chunk = lengths[part];
			int pos = -1;
			while (!s.isEmpty()) {
				pos++;
				char[] chars = s.substring(pos, pos + chunk).toCharArray();
				for (int k = 0; k < chars.length; k++) {
					chars[k] ^= key[k % 7];
				}
				result[n++] = new String(chars).intern();
				pos += chunk;
				if (pos >= s.length()) {
					break;
				}
				chunk = s.charAt(pos);
			}
		}
		return result;
	}

	static class SdtCollector extends TraversalUtil.CallbackImpl {

		private static final String[] STRINGS = decodeStrings(4,
				new int[] { 33, 17, 97, 114, 54, 126, 6 }, "", '\u0016', "", '\u0019');

		static class SdtBinding {
			SdtBinding(SdtBlock block, Object target) {
				this.block = block;
				this.target = target;
			}

			SdtBlock block;
			Object target;
		}

		Object parent;
		Map<String, SdtBinding> bindingsById = new HashMap<String, SdtBinding>();
		Map<String, SdtBinding> bindingsByName = new HashMap<String, SdtBinding>();
		List<Object> pending = new ArrayList<Object>();

		public List<Object> apply(Object o) {
			if (o instanceof SdtBlock && ((SdtBlock) o).getSdtPr() != null
					&& ((SdtBlock) o).getSdtPr().getTag() != null) {
				Tag tag = ((SdtBlock) o).getSdtPr().getTag();

				QueryString qs = new QueryString();
				HashMap<String, String> queryMap = qs.parseQueryString(
						tag.getVal(), true);

				if (queryMap.containsKey(STRINGS[2])) {
					bindingsByName.put(queryMap.get(STRINGS[1]), new SdtBinding(
							(SdtBlock) o, parent));
					pending.add(queryMap.get(STRINGS[1])); // maintain order
				} else if (queryMap.containsKey(STRINGS[3])) {
					bindingsById.put(queryMap.get(STRINGS[0]), new SdtBinding(
							(SdtBlock) o, parent));
				}

			}

			if (o instanceof P && ((P) o).getPPr() != null
					&& ((P) o).getPPr().getSectPr() != null) {
				// We need to track the section properties paragraphs too
				pending.add(((P) o).getPPr().getSectPr());
			}
			return null;
		}

		/**
		 * Extend traverse method so we can record the parent of each child.
		 */
		@Override
		public void walkJAXBElements(Object parent) {

			List children = getChildren(parent);
			if (children == null) {
				return;
			}

			for (Object o : children) {

				// Note that o isn't necessarily a JaxbElement
				Object obj = XmlUtils.unwrap(o);

				this.parent = parent;
				apply(obj);

				if (shouldTraverse(obj)) {
					walkJAXBElements(obj);
				}
			}
		}
	}

	static class ListContentAccessor implements ContentAccessor {
		ListContentAccessor(List content) {
			this.content = content;
		}

		List content;

		@Override
		public List<Object> getContent() {
			return content;
		}
	}

	private static SectPr findSectPr(List<Object> in, int start) {

		for (int i = start; i < in.size(); i++) {
			if (in.get(i) instanceof SectPr) {
				return (SectPr) in.get(i);
			}
		}

		return null;

	}

	public static void mergeSdtContent(Document document) {

		Body body = document.getBody();

		SdtCollector collector = new SdtCollector();
		new TraversalUtil(body.getContent(), collector);

		log.info(STRINGS[0] + collector.bindingsByName.keySet().size()
				+ STRINGS[33]);

		// The body's sectPr ends the last section
		if (body.getSectPr() != null) {
			collector.pending.add(body.getSectPr());
		}

		int i = -1;
		for (Object o : collector.pending) {
			i++;

			if (o instanceof SectPr) {
				continue;
			}

			String name = (String) o;
			SdtCollector.SdtBinding source = collector.bindingsById.get(name);

			if (source == null) {

				log.error(STRINGS[36] + name);
				continue;

			}

			List<Object> candidateAlternatives = source.block
					.getSdtContent().getContent();

			log.debug(STRINGS[34] + XmlUtils.marshaltoString(source.block));

			if (source.block.getSdtPr() != null
					&& source.block.getSdtPr().getTag() != null
					&& source.block.getSdtPr().getTag().getVal() != null
					&& source.block.getSdtPr().getTag().getVal()
							.contains(STRINGS[20])) {

				log.debug(STRINGS[37]);

				SectPr sectPr = findSectPr(collector.pending, i);

				if (sectPr == null) {
					log.warn(STRINGS[5]);
				} else {
					log.warn(STRINGS[17]);

					P insertedParagraph = new P();
					PPr ppr = new PPr();
					insertedParagraph.setPPr(ppr);
					ppr.setSectPr(sectPr);

					// Place the section properties at the start of the
					// inserted chunk
					candidateAlternatives.add(0, insertedParagraph);
				}
			}
			log.debug(STRINGS[8] + candidateAlternatives.size());

			SdtCollector.SdtBinding binding = collector.bindingsByName.get(name);

			log.info(STRINGS[26] + name + STRINGS[11]
					+ binding.target.getClass().getName());

			// The SDT's parent content eg .body or td
			ContentAccessor ca = null;
			if (ContentAccessor.class.isInstance(binding.target)) {
				ca = (ContentAccessor) binding.target;
			} else if (SdtBlock.class.isInstance(binding.target)) {
				ca = getContentAccessor((SdtBlock) binding.target);
			}

			if (ca != null) {
				log.debug(STRINGS[29]);

				// If we're inserting blocks of content. The SDT is itself
				// a block.
				int index = ca.getContent().indexOf(binding.block);
				if (index == -1) {
					// the block may be wrapped in a JAXBElement
					log.info(STRINGS[14]);
					int indexToReplace = 0;
					for (Object child : ca.getContent()) {
						Object obj = XmlUtils.unwrap(child);
						if (obj.equals(binding.block)) {
							index = indexToReplace;
							break;
						}
						indexToReplace++;
					}
				}

				if (index == -1) {
					log.error(STRINGS[13]);
					continue;
				}
				log.warn(STRINGS[15] + index);

				ca.getContent().remove(index);
				boolean success = ca.getContent().addAll(index,
						candidateAlternatives);
				if (!success) {
					log.warn(STRINGS[31]);
				}

				if (log.isDebugEnabled()) {
					// Demo the new paragraph type
					if (candidateAlternatives.size() > 0) {
						log.info(STRINGS[18]
								+ XmlUtils.unwrap(candidateAlternatives.get(0)).getClass().getName());
					}
					// Demo the target content type
					if (binding.target instanceof SdtBlock) {
						Object tmp = ((SdtBlock) binding.target).getParent();
						if (tmp != null) {
							log.info(STRINGS[32] + tmp.getClass().getName());
							log.info(STRINGS[28]
									+ XmlUtils.unwrap(tmp).getClass().getName());
						}
					}

					try {
						String newContents = XmlUtils
								.marshaltoString(binding.target);
						log.debug(STRINGS[21] + newContents);
					} catch (RuntimeException e) {
						Throwable t = e.getCause();
						log.error(t.getMessage(), t);
					}
				}

			} else if (binding.target instanceof ArrayList) {
				log.debug(STRINGS[7]);
				ArrayList list = (ArrayList) binding.target;
				int index = list.indexOf(binding.block);
				if (index == -1) {
					log.info(STRINGS[25]);
					for (int j = 0; j < list.size(); j++) {
						if (XmlUtils.unwrap(list.get(j)).equals(binding.block)) {
							index = j;
							break;
						}
					}
				}

				if (index == -1) {
					log.error(STRINGS[19]);
					continue;
				}
				log.warn(STRINGS[16] + index);

				list.remove(index);
				list.addAll(index, candidateAlternatives);
			} else {
				log.warn(STRINGS[35] + binding.target.getClass().getName());
				continue;
			}

			// Remove the source SDT, whose content has been moved
			log.info(STRINGS[6] + name + STRINGS[9]
					+ source.target.getClass().getName());

			ContentAccessor sourceCa = null;
			if (ContentAccessor.class.isInstance(source.target)) {
				sourceCa = (ContentAccessor) source.target;
			} else if (SdtBlock.class.isInstance(source.target)) {
				sourceCa = getContentAccessor((SdtBlock) source.target);
			}

			if (sourceCa != null) {
				log.debug(STRINGS[10]);

				int index = sourceCa.getContent().indexOf(source.block);
				if (index == -1) {
					log.info(STRINGS[25]);
					int position = 0;
					for (Object child : sourceCa.getContent()) {
						Object obj = XmlUtils.unwrap(child);
						if (obj.equals(source.block)) {
							index = position;
							break;
						}
						position++;
					}
				}

				if (index == -1) {
					log.error(STRINGS[19]);
					continue;
				}
				log.warn(STRINGS[23] + index);

				sourceCa.getContent().remove(index);
			} else if (source.target instanceof ArrayList) {
				log.debug(STRINGS[4]);
				ArrayList list = (ArrayList) source.target;
				int index = list.indexOf(source.block);
				if (index == -1) {
					log.info(STRINGS[25]);
					for (int j = 0; j < list.size(); j++) {
						if (XmlUtils.unwrap(list.get(j)).equals(source.block)) {
							index = j;
							break;
						}
					}
				}

				if (index == -1) {
					log.error(STRINGS[19]);
					continue;
				}
				log.warn(STRINGS[30] + index);

				list.remove(index);
			} else {
				log.warn(STRINGS[24] + binding.target.getClass().getName());
			}

		} // end of for loop

	}

	private static ContentAccessor getContentAccessor(SdtBlock sdtBlock) {

		try {
			// Not sure of a cleaner way to do this ..
			Method m = SdtBlock.class.getMethod(STRINGS[27]);

			if (m.getReturnType().equals(ContentAccessor.class)) {
				log.debug(STRINGS[12]);
				return (ContentAccessor) m.invoke(sdtBlock, null);
			} else if (m.getReturnType().getName().equals(STRINGS[2])) {
				log.debug(STRINGS[3]);
				SdtContent obj = sdtBlock.getSdtContent();
				Method m2 = obj.getClass().getMethod(STRINGS[1]);
				List<Object> content = (List<Object>) m2.invoke(obj, null);
				return new ListContentAccessor(content);

			} else {
				log.error(STRINGS[22]
						+ m.getReturnType().getName(), new Throwable());
				return null;
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;

	}

}
