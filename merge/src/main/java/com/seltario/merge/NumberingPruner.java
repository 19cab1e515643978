/*
 * Shrinks a Word package's numbering definitions to the ones that are referenced. prune gathers
 * every numId in use from the paragraph style tree, numbering-type styles, body content, headers,
 * footers, endnotes, footnotes and comments. It then passes the set to pruneNumbering, which
 * rebuilds the numbering part. The rebuilt part keeps only the referenced Num entries and the
 * AbstractNum entries they point to. NumIdCollector is the traversal callback that adds paragraph
 * numIds to a caller-supplied set. The static messages array and the shared logger supply the text
 * for console and debug output.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.Node;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.model.styles.Tree;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTEndnotes;
import org.docx4j.wml.CTFootnotes;
import org.docx4j.wml.Comments;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.Style;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberingPruner {

	/**
	 * Assigned at the end of the static block and also used by NumIdCollector for its debug
	 * output.
	 */
	protected static Logger log;

	/**
	 * Entries are used by position as prefixes for console and debug lines.
	 */
	private final static String[] messages;
	// Decode the message strings (two encoded batches)
	static {
		// Holds up to 15 strings, and count advances by one per decoded chunk.
		String[] decoded = new String[15];
		int count = 0;
		String encoded = "";
		int end = encoded.length();
		int chunkLength = 22;
		int pos = -1;
		int batch = 0;
		// Each pass takes one chunk starting at pos; after it, the character at the chunk's end
		// gives the next chunk's length.
		decode: while (end > 0) {
			pos = pos + 1;
			char[] chars = (encoded.substring(pos, pos + chunkLength)).toCharArray();
			int index = 0;
			do {
				// Each character is XORed with a key that cycles by index modulo 7, so characters
				// 0 and 7 share the same key.
				chars[index] = (char) (chars[index] ^ (index % 7 != 0 ? index % 7 != 1 ? index % 7 != 2 ? index % 7 != 3 ? index % 7 != 4 ? index % 7 != 5 ? 118 : 59 : 62 : 27 : 47 : 45 : 14));
				index++;
			} while (index < chars.length);
			String text = new String(chars).intern();
			// Batch 0 reads the first encoded string; when it runs out, the loop restarts on the
			// second string with an initial chunk length of 20, and the second batch ends the
			// whole loop.
			switch (batch) {
			case 0:
				decoded[count++] = text;
				pos += chunkLength;
				if (pos < end)
					chunkLength = encoded.charAt(pos);
				else {
					encoded = "";
					end = encoded.length();
					chunkLength = 20;
					pos = -1;
					batch = 1;
				}
				break;
			default:
				decoded[count++] = text;
				pos += chunkLength;
				if (pos < end)
					chunkLength = encoded.charAt(pos);
				else
					break decode;
			}
		}
		messages = decoded;
		// The logger is created only after messages is filled.
		log = LoggerFactory.getLogger(NumberingPruner.class);
	}

	/**
	 * Remove Num and AbstractNum parts which are not used
	 * 
	 * 
	 * @param wmlPackage
	 * @throws Docx4JException
	 */
	public void prune(WordprocessingMLPackage wmlPackage) throws Docx4JException {

		// Without a numbering part there is nothing to prune, so the style and content scans are
		// skipped entirely.
		if (wmlPackage.getMainDocumentPart().getNumberingDefinitionsPart() == null) {
			return;
		}
		// Styles
		Tree<StyleTree.AugmentedStyle> tree = wmlPackage.getMainDocumentPart()
				.getStyleTree().getParagraphStylesTree();
		Set<BigInteger> inuse = new HashSet<BigInteger>();
		collectStyleNumIds(tree.getRootElement(), inuse);
		// Numbering styles, which abstract nums link to
		for (Style s : wmlPackage.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle()) {
			// Numbering-type styles are counted as users, so a Num that is reached only through
			// such a style survives.
			if ("numbering".equals(s.getType()) && s.getPPr() != null && s.getPPr().getNumPr() != null
					&& s.getPPr().getNumPr().getNumId() != null) {
				inuse.add(s.getPPr().getNumPr().getNumId().getVal());
			}
		}

		// Content (including headers & footers)
		collectNumIds(wmlPackage.getMainDocumentPart(),
				inuse);

		// Runs only after every source has been scanned, because any numId missing from inuse
		// loses its Num definition.
		pruneNumbering(wmlPackage, inuse);

	}

	private static void pruneNumbering(WordprocessingMLPackage wmlPackage,
			Set<BigInteger> inuse) throws Docx4JException {

		Numbering input = wmlPackage.getMainDocumentPart()
				.getNumberingDefinitionsPart().getContents();
		
		System.out.println(messages[11]);
		System.out.println(messages[3] + input.getAbstractNum().size());
		System.out.println(messages[14] + input.getNum().size());
		System.out.println(messages[8] + inuse.size());

		// Starts from an empty Numbering; only the Num, AbstractNum and NumPicBullet lists are
		// copied into it before it replaces the old contents.
		Numbering output = Context.getWmlObjectFactory().createNumbering();

		// Indexes abstract numbers by id; if two entries share an id, the later one overwrites the
		// earlier.
		HashMap<BigInteger, Numbering.AbstractNum> ans = new HashMap<BigInteger, Numbering.AbstractNum>();
		for (Numbering.AbstractNum an : input.getAbstractNum()) {
			ans.put(an.getAbstractNumId(), an);
		}

		// A set, so an AbstractNum shared by several Nums is emitted once; for example, Nums 1 and
		// 2 both pointing at abstract 0 yield a single AbstractNum 0.
		Set<BigInteger> usedAN = new HashSet<BigInteger>();

		for (Numbering.Num num : input.getNum()) {
			if (inuse.contains(num.getNumId())) {
				log.debug(messages[10] + num.getNumId());
				output.getNum().add(num);

				usedAN.add(num.getAbstractNumId().getVal());
			}
		}

		// Iterates a HashSet, so the output order of abstract numbers does not follow the input
		// order.
		for (BigInteger abstractNumId : usedAN) {
			log.debug(messages[13] + abstractNumId);
			output.getAbstractNum().add(ans.get(abstractNumId));
		}
		// Picture bullets are copied unfiltered, whether or not any kept level uses them.
		output.getNumPicBullet().addAll(input.getNumPicBullet());

		System.out.println(messages[4]);
		System.out.println(messages[1] + output.getNum().size());
		System.out.println(messages[2] + output.getAbstractNum().size());
		
		wmlPackage.getMainDocumentPart().getNumberingDefinitionsPart()
				.setContents(output);

	}

	/*
	 * Find the numIds used in paragraph styles, recursing through the style tree
	 */
	private <T> void collectStyleNumIds(Node<T> node, Set<BigInteger> ids) {

		// Stops recursion below leaves and tolerates an absent root.
		if (node == null) {
			return;
		}

		// Nodes without data, such as a root placeholder, are skipped, but their children are
		// still visited.
		if (node.getData() != null) {
			StyleTree.AugmentedStyle as = (StyleTree.AugmentedStyle) node.getData();

			Style s = as.getStyle();

			PPr ppr = s.getPPr();
			PPrBase.NumPr numPr = null;
			if (ppr != null) {
				numPr = s.getPPr().getNumPr();
				if (numPr != null && numPr.getNumId() != null) {
					ids.add(numPr.getNumId().getVal());
					log.debug(messages[7]
							+ numPr.getNumId().getVal());
				}
			}

			// Logs each style that has no paragraph properties or no numbering properties.
			if (ppr == null || numPr == null) {
				log.debug(messages[0] + s.getName() + messages[6]
						+ s.getStyleId());
			}
		}

		// Recurse
		for (Node<T> element : node.getChildren()) {
			// Walks the tree depth-first so that every descendant style is checked.
			collectStyleNumIds(element, ids);
		}

	}

	
	/**
	 * Utility method to find any w:numId elements in the document
	 * and add them to the set tracker.
	 * @param part
	 * @param tracked
	 */
	public Set<BigInteger> collectNumIds(MainDocumentPart part,
			Set<BigInteger> tracked) {

		// The body is scanned first; headers, footers, notes and comments are walked afterwards
		// with the same collector.
		Object contentObj = part.getJaxbElement().getBody().getContent();

		// A fresh set, so the return value holds only this call's finds; it is merged into tracked
		// at the end.
		Set<BigInteger> ids = new HashSet<BigInteger>();
		
		TraversalUtil.Callback collector = new NumIdCollector(
				ids);
		// The TraversalUtil constructor performs the walk itself, filling ids through the
		// collector.
		new TraversalUtil(contentObj, collector);
		
		// do footers & headers
		RelationshipsPart rp = part.getRelationshipsPart();

		if (rp != null) {
			// Headers and footers are reached through the main part's relationships, and related
			// parts of any other type are ignored.
			for (Relationship r : rp.getRelationships().getRelationship()) {

				Part relatedPart = rp.getPart(r);

				if (relatedPart instanceof FooterPart) {

					Ftr o = ((FooterPart) relatedPart).getJaxbElement();
					collector.walkJAXBElements(o);

				} else if (relatedPart instanceof HeaderPart) {

					Hdr o = ((HeaderPart) relatedPart).getJaxbElement();
					collector.walkJAXBElements(o);

				}
			}
		}

		 
		 if (part.getEndNotesPart()!=null ) {
	        	log.debug(messages[9]);
	        	CTEndnotes o = part.getEndNotesPart().getJaxbElement();
	        	collector.walkJAXBElements(o);				
			}

		 if (part.getFootnotesPart()!=null ) {
	        	log.debug(messages[5]);
	        	CTFootnotes o = part.getFootnotesPart().getJaxbElement();
	        	collector.walkJAXBElements(o);				
			}	
		 

			// Comments start/end elements are in document part
			// Their content is in comments part
		 if (part.getCommentsPart()!=null ) {
	        	log.debug(messages[12]);
	        	Comments o = part.getCommentsPart().getJaxbElement();
	        	collector.walkJAXBElements(o);		 
		 }
		 
		
		// Merging happens here, so the caller's set is updated only once all parts have been
		// walked.
		tracked.addAll(ids);
		return ids;
		
	}

	
	/**
	 * Collect w:numId elements 
	 *
	 */
	private static class NumIdCollector extends TraversalUtil.CallbackImpl {

		/**
		 * This is the set passed in by the caller, and it is filled in place.
		 */
		Set<BigInteger> numIds;

		private static final String[] messages;
		// Decode the message strings
		static {
			// Sized for two messages, the same way as the outer class's decoder.
			String[] decoded = new String[2];
			int count = 0;
			String encoded = "";
			int end = encoded.length();
			int chunkLength = 20;
			int pos = -1;
			while (end > 0) {
				pos = pos + 1;
				char[] chars = (encoded.substring(pos, pos + chunkLength)).toCharArray();
				int index = 0;
				do {
					chars[index] = (char) (chars[index] ^ (index % 7 != 0 ? index % 7 != 1 ? index % 7 != 2 ? index % 7 != 3 ? index % 7 != 4 ? index % 7 != 5 ? 18 : 95 : 115 : 127 : 31 : 51 : 98));
					index++;
				} while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos < end)
					chunkLength = encoded.charAt(pos);
				else
					break;
			}
			messages = decoded;
		}

		// Constructor
		NumIdCollector(Set<BigInteger> ids) {
			numIds = ids;
		}

		@Override
		public List<Object> apply(Object o) {

			// Only paragraph properties are inspected, so a numId set anywhere other than a
			// paragraph's pPr is not collected.
			if (o instanceof P) {

				PPrBase.NumPr numPr = null;
				PPr ppr = ((P) o).getPPr();
				if (ppr != null) {
					numPr = ppr.getNumPr();
					if (numPr != null && numPr.getNumId() != null) {
						numIds.add(ppr.getNumPr().getNumId().getVal());
						log.debug(messages[1]
								+ ppr.getNumPr().getNumId().getVal());

					}
				} 
				
				// Logs each paragraph that carries no numbering.
				if (ppr == null || numPr == null) {
					log.debug(messages[0]);
				}

			}

			return null;
		}

		@Override
		public boolean shouldTraverse(Object o) {

			// Breaks, tabs and last-rendered page breaks are not descended into; the empty branch
			// falls through to return false, and every other object is traversed.
			if (o instanceof Br
					|| o instanceof R.Tab
					|| (o instanceof R.LastRenderedPageBreak)) { 

			} else {
				return true;
			}
			return false;
		}
	}

}
