/*
 * Renumbers the range markers of a block range being merged, in three passes that each pair a
 * start element name with an end element name and, for one pass, a reference name. Each pass walks
 * the blocks with a RangeCollector and groups the collected starts, ends and comment references by
 * id into RangeMarker entries. It gives each entry a position and writes that position back as the
 * marker's id, inserting a start at the front of the blocks or an end at the back when one of a
 * pair is missing. The cached reflective getters idMethod and endIdMethod are shared within a pass
 * and cleared between passes. For CTBookmark starts, a pass can also rename each bookmark and
 * rewrite field text, hyperlink anchors and relationship targets that used the old name.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBElement;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.docx4j.Docx4jProperties;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renumbers the range markers (starts, ends and comment references) of a
 * block range, synthesizing any start or end marker which is missing.
 */
public class BookmarkMerger {

	/**
	 * Assigned at the end of the outer static initializer, after the string table has been
	 * decoded.
	 */
	protected static Logger logger;

	/**
	 * Id getter found from the first start of a pass and reused for every later start, so all
	 * starts in one pass are expected to share a class.
	 */
	Method idMethod = null;
	/**
	 * Id getter for end elements, cached in the same way; removeMarkers also fills and reuses it.
	 */
	Method endIdMethod = null;

	/**
	 * Only the first pass gets a reference name, and only the second gets the header and footer
	 * maps.
	 */
	protected void merge(
			BlockRange blockRange,
			Map<String, HeaderPart> headerParts,
			Map<String, FooterPart> footerParts
			) throws Exception {	
		
		mergeRange(blockRange, strings[44], strings[11],
				strings[28], null, null);
		
		// Reset
		idMethod = null;
		endIdMethod = null;

		mergeRange(blockRange, strings[3], strings[34],
				null, headerParts, footerParts);

		// Reset
		idMethod = null;
		endIdMethod = null;

		mergeRange(blockRange, strings[21],
				strings[22], null, null, null);	
	}
	
    /**
     * For each bookmark the collector set aside, deletes its start and the first end with the same
     * id, so that pair is dropped instead of being renumbered. A parent that is neither a List, an
     * SdtElement nor a ContentAccessor raises ClassCastException, which is logged, and that
     * element is left in place.
     */
    private void removeMarkers(RangeCollector rc, List<Object> target, 
    		Map<String, HeaderPart> headerParts, 
    		Map<String, FooterPart> footerParts) throws Exception {
    	

		for (CTBookmark bm : rc.bookmarks ) {

			BigInteger id = bm.getId();

			// remove the bookmarkStart
			try {
				List<Object> container;
				if (bm.getParent() instanceof List) {
					container = (List<Object>) bm.getParent();
				} else if (bm.getParent() instanceof SdtElement) {
					container = ((SdtElement) bm.getParent()).getSdtContent().getContent();
					
				} else {
					container = ((ContentAccessor) bm.getParent()).getContent();
				}
				
				Object theActual = null;
				// Content lists may hold the marker wrapped in a JAXBElement, so the unwrapped
				// value is compared and the wrapper itself is removed.
				for (Object o : container) {
					Object unwrapped = XmlUtils.unwrap(o);
					if (unwrapped.equals(bm)) {
						theActual = o;
						break;
					}
				}
				if (theActual != null) {
					container.remove(theActual);
				}
			} catch (ClassCastException cce) {
				logger.error(cce.getMessage(), cce);
			}
			
			// Deleting the matched end from rc.ends keeps the renumbering loop from treating it as
			// an end without a start, which would make that loop synthesize a new start for it.
			for (Object o : rc.ends) {

				// Use reflection, so we don't need
				// to differentiate this type from that!
				if (endIdMethod == null) {
					endIdMethod = findIdMethod(o);
				}		
				
				// invokeForId throws ClassCastException when this end's id is not a BigInteger;
				// the catch then matches against the bookmark id's decimal string instead.
				try {
					BigInteger x = invokeForId(endIdMethod, o);
					if (id.compareTo(x)==0) {					
						
						try {
							CTMarkupRange mr = (CTMarkupRange)o;

							boolean isContainer = (mr.getParent() instanceof List);							
							List<Object> cont = null;
							if (isContainer) {
								cont = (List<Object>) mr.getParent();
							} else if (mr.getParent() instanceof SdtElement) {
								cont = ((SdtElement)mr.getParent()).getSdtContent().getContent();
								
							} else {
								cont = ((ContentAccessor)mr.getParent()).getContent();
							}
							
							Object theActual = null;
							for (Object obj : cont) {
								
								Object unwrapped = XmlUtils.unwrap(obj);
								if (unwrapped.equals(mr)) {
									theActual = obj;
									break;
								}
							}
							if (theActual != null) {
								cont.remove(theActual);
							}
						} catch (ClassCastException cce) {
							logger.error(cce.getMessage(), cce);
						}
						rc.ends.remove(o);
						// stop here, since the list has been modified
						break;
					} 

				} catch (ClassCastException e) {
					
					String x = invokeForName(endIdMethod, o);
					
					if (id.toString().equals(x)) {
						
						try {
							CTMarkupRange mr = (CTMarkupRange)o;

							boolean isContainer = (mr.getParent() instanceof List);							
							List<Object> cont = null;
							if (isContainer) {
								cont = (List<Object>) mr.getParent();
							} else if (mr.getParent() instanceof SdtElement) {
								cont = ((SdtElement)mr.getParent()).getSdtContent().getContent();
								
							} else {
								cont = ((ContentAccessor)mr.getParent()).getContent();
							}
							
							Object theActual = null;
							for (Object obj : cont) {
								
								Object unwrapped = XmlUtils.unwrap(obj);
								if (unwrapped.equals(mr)) {
									theActual = obj;
									break;
								}
							}
							if (theActual != null) {
								cont.remove(theActual);
							}
						} catch (ClassCastException cce) {
							logger.error(cce.getMessage(), cce);
						}
						rc.ends.remove(o);
						// stop here, since the list has been modified
						break;
					} 
				}				
				
			}
		}

    }
	
	/**
	 * Collects one kind of range from the blocks, builds a RangeMarker per id, then fixes each
	 * marker's ids and synthesizes whatever part is missing. Synthesized starts go to index 0 of
	 * the blocks and synthesized ends go to the end.
	 */
	private void mergeRange(BlockRange blockRange, String startName, 
			String endName, String referenceName, 
			Map<String, HeaderPart> headerParts, 
			Map<String, FooterPart> footerParts) throws Exception {
		

		List<Object> target = blockRange.getBlocks();
		
		// go through body, and collect the relevant bits we need
		RangeCollector rc = new RangeCollector(blockRange.getUnderlyingPkg().getMainDocumentPart(), 
				startName, endName, referenceName);
	
		List<RangeCollector> rcHeadersFooters = null;
		// Hyperlinks in the body, headers and footers
		List<DocumentBuilder.HyperlinkCollector> hyperlinkCollectors = new ArrayList<DocumentBuilder.HyperlinkCollector>();
		
		// The traversal fills rc.starts, rc.ends, rc.markers and rc.bookmarks through
		// RangeCollector.apply.
		new TraversalUtil(target, rc);
		
		// Header and footer collection, hyperlink collection and marker removal run only for this
		// one start name; for every other name rcHeadersFooters stays null.
		if (startName.equals(strings[29])) {
			
			rcHeadersFooters = collectHeaderAndFooterRanges(headerParts, footerParts);
			
			// getProperty with a default of true means hyperlinks are collected unless the
			// property is set to false.
			if (Docx4jProperties.getProperty(strings[13], true)) {

				// Collect the hyperlinks, so their targets can be renamed
				// along with the bookmarks
				DocumentBuilder.HyperlinkCollector hc = new DocumentBuilder.HyperlinkCollector(blockRange.getUnderlyingPkg().getMainDocumentPart());
				hyperlinkCollectors.add(hc);
				new TraversalUtil(target,
						hc);
				
				for(HeaderPart part : headerParts.values()) {
					
					 hc = new DocumentBuilder.HyperlinkCollector(part);
					 hyperlinkCollectors.add(hc);
					new TraversalUtil(part.getContent(),
							hc);
				}
				
				for(FooterPart part : footerParts.values()) {
					
					 hc = new DocumentBuilder.HyperlinkCollector(part);
					 hyperlinkCollectors.add(hc);
					new TraversalUtil(part.getContent(),
							hc);
				}				
			}
			
			// Runs before the renumbering so that deleted ends are already gone from rc.ends.
			removeMarkers(rc, target, headerParts, footerParts);			
		}
		
		// Now do the rejigging

		int base = 0;
		
		// Keyed by the id exactly as the getter returned it, a BigInteger or a String; BigInteger
		// keys match by value.
		Map<Object, RangeMarker> markers = new HashMap<Object, RangeMarker>();

		for(Object o : rc.starts) {
								
			// base counts every entry created in this pass so that positions within one block
			// range stay distinct.
			base++;
			
			// use reflection to get id
			if (idMethod == null) {
				idMethod = findIdMethod(o);
			}
			Object id;
			try {
				id = invokeForId(idMethod, o);			
				
				logger.debug(strings[32] + describe(id));
			} catch (ClassCastException e) {
				
				// the id is not a BigInteger
				logger.debug(strings[1]);
				id = invokeForName(idMethod, o);
			}
			
			
			// Example: with blockRange.index 2, the third start has base 3 and gets position
			// 2*100000+3 = 200003.
			RangeMarker rm = new RangeMarker();
			rm.startNode = o;
			rm.id = id;
			
			if (o instanceof CommentRangeStart) {
				// comments keep their own id as position
				rm.position = ((BigInteger)id).longValue(); 
			} else {
				// each part starts at a multiple of 100,000
				rm.position = blockRange.index*100000 + base; 
			}
			
			// On a duplicate id the later start replaces the earlier one in the map, so the
			// earlier start is never renumbered.
			if (markers.containsKey(id)) {
				logger.warn(strings[17] + describe(id));
			}
			markers.put(id, rm);				
		}
		
		// Each end is paired with the start of the same id. An end with no start gets its own
		// entry, and base still advances so its position does not collide with a start's.
		for(Object o : rc.ends) {

			if (endIdMethod == null) {
				endIdMethod = findIdMethod(o);
			}
			Object id;
			try {
				id = invokeForId(endIdMethod, o);				
			} catch (ClassCastException e) {
				id = invokeForName(endIdMethod, o);
			}
			RangeMarker rm = markers.get(id);
			
			if (rm==null) {
				base++;
				logger.debug(strings[35]);
				rm = new RangeMarker();
				rm.startNode = null;
				rm.endNode = o;  // the start is synthesized later
				rm.id = id;
				if (o instanceof CommentRangeEnd) {
					// comments keep their own id as position
					rm.position = ((BigInteger)id).longValue(); 
				} else {
					// each part starts at a multiple of 100,000
					rm.position = blockRange.index*100000 + base; 
				}
				
				markers.put(id, rm);						
			} else {
				// A second end for the same id is warned about, and the last one seen is the one
				// kept.
				if (rm.endNode != null) {
					logger.warn(strings[41] + describe(id));
				}
				rm.endNode = o;
			}
		}
		
		// Comment references
		if (referenceName != null) {
			
			// Each collected reference is cast to R.CommentReference. A reference with no matching
			// range gets an entry whose position is its own id, so both its start and its end will
			// be synthesized.
			for (Object o : rc.markers) {

				R.CommentReference reference = (R.CommentReference) o;
				BigInteger id = reference.getId();
				
				RangeMarker rm = markers.get(id);
				
				if (rm == null) {
					base++;
					logger.debug(strings[20]);
					
					rm = new RangeMarker();
					rm.startNode = null;
					rm.endNode = null;
					if (rm.reference != null) {
						logger.warn(strings[2] + describe(id));
					}
					rm.reference = reference;
					rm.id = id;
					rm.position = id.longValue();
					markers.put(id, rm);
				} else {
					if (rm.reference != null) {
						logger.warn(strings[36] + describe(id));
					}
					rm.reference = reference;
				}
			}
			
		}
		
		// HashMap iteration order is unspecified, so several synthesized starts, each inserted at
		// index 0, end up in no fixed relative order.
		for(RangeMarker m : markers.values()) {
						
			// Now fix them
			
			if (m.startNode == null) {
				logger.debug(strings[27] + startName);
				
				if (startName.equals(strings[23])) {
					RangePermissionStart permStart = Context.getWmlObjectFactory().createRangePermissionStart();
					permStart.setId("" + m.position);
					JAXBElement jaxbStart = Context.getWmlObjectFactory().createBodyPermStart(
							permStart);
					target.add(0, jaxbStart);
				} else if (startName.equals(strings[3])) {
					Object start = createWmlObject(startName,
							m.position );
					target.add(0, start);
					if (start instanceof CTBookmark) {
						// The synthesized name is built from the block index, a string-table
						// separator and the position.
						String startMarkerName = blockRange.index + strings[4] + m.position;
						((CTBookmark)start).setName(startMarkerName);
						logger.info(strings[6] + startMarkerName);
					}
				} else {
					target.add(0, createWmlObject(startName,
							m.position ));
				}
				
			} else if (startName.equals(strings[21])) {
				
				((RangePermissionStart)m.startNode).setId("" + m.position);
				
			} else if (startName.equals(strings[3])) {
				
				// The setter takes the position converted from long to BigInteger.
				Method m2 = findIdSetter(m.startNode);
				m2.invoke(m.startNode, BigInteger.valueOf(m.position)); // Long -> BigInteger
				
				// Example: a bookmark named intro in block range 3 becomes intro3. The text in the
				// body and in every header and footer collector, and every collected hyperlink, is
				// then updated from the old name to the new one.
				if (Docx4jProperties.getProperty(strings[33], true)) {
					// Rename, and update anything referring to the old name
					String markerName = ((CTBookmark)m.startNode).getName();
					String insertedMarkerName = markerName + "" + blockRange.index;
					((CTBookmark)m.startNode).setName(insertedMarkerName);
					replaceText(rc, markerName, insertedMarkerName );
					
					for(RangeCollector rc2 : rcHeadersFooters) {
						replaceText(rc2, markerName, insertedMarkerName );
					}							
					
				    for (Iterator el = hyperlinkCollectors.iterator(); el.hasNext();) {
				    	DocumentBuilder.HyperlinkCollector hc = (DocumentBuilder.HyperlinkCollector) el.next();
					    
					    if (logger.isDebugEnabled() ) {
						    logger.debug(strings[42] + markerName + strings[19] + 
						    		hc.part.getPartName() );
					    }
						
						updateHyperlinks(hc, markerName, insertedMarkerName);
					}							
				}

			} else {
				
				findIdSetter(m.startNode).invoke(m.startNode, BigInteger.valueOf(m.position)); // Long -> BigInteger
			}

			// Only the comment branch below stores the new end in m.endNode. The reference step
			// further down relies on that, because it reads the end's parent.
			if (m.endNode == null) {

				logger.debug(strings[14] + endName);
				
				if (endName.equals(strings[15])) {
					CTMarkupRange range = Context.getWmlObjectFactory().createCTMarkupRange();
					range.setId(BigInteger.valueOf(m.position));
					JAXBElement jaxbEnd = Context.getWmlObjectFactory().createBodyBookmarkEnd(
							range);
					target.add(jaxbEnd);
				} else if (endName.equals(strings[24])) {
					CTPerm range = Context.getWmlObjectFactory().createCTPerm();
					range.setId("" + m.position); // string -> int				
					JAXBElement jcre = Context.getWmlObjectFactory().createBodyPermEnd(
							range);
					target.add(jcre);
				} else {
					CommentRangeEnd cre = (CommentRangeEnd)createWmlObject(endName,
							m.position );	
					
					m.endNode = cre;
					target.add(cre);
				}
				
			} else if (endName.equals(strings[34])) {
				((CTMarkupRange)m.endNode).setId(BigInteger.valueOf(m.position));	
			} else if (endName.equals(strings[22])) {
				((CTPerm)m.endNode).setId("" + m.position); // string -> int
			} else {
				((CommentRangeEnd)m.endNode).setId(BigInteger.valueOf(m.position));
			}
			
			// A range with no reference gets a new run whose comment reference carries the
			// position. The run goes into the paragraph holding the range end, or into a new
			// paragraph appended to the blocks when that end reports no parent.
			if (referenceName != null && m.reference == null) {
				
				// the comment reference run has to be added manually
				R run = Context.getWmlObjectFactory().createR();
				R.CommentReference cr = Context.getWmlObjectFactory().createRCommentReference();
				cr.setId(BigInteger.valueOf(m.position));
				run.getContent().add(cr);
				
				if (logger.isDebugEnabled()) {
					logger.debug(strings[25] + XmlUtils.marshaltoString(run));
				}
				
				
				Object container =  ((CommentRangeEnd)m.endNode).getParent();
				if (container == null) {
					// Create a paragraph
					P p = new P();
					p.getContent().add(run);
					target.add(p);
				} else {
					((P)((CommentRangeEnd)m.endNode).getParent())
						.getContent().add(run);					
				}
				
			}
			
		}		
		
	}

	/**
	 * Rewrites a hyperlink anchor that equals the old name exactly, and a relationship target that
	 * equals the old name exactly, to the new name.
	 */
	private void updateHyperlinks(DocumentBuilder.HyperlinkCollector hc, String markerName, String insertedMarkerName) {

				
		for(P.Hyperlink hl : hc.hyperlinks) {
		    if (hl.getAnchor() != null
		    		&& hl.getAnchor().equals(markerName)) {
		    	hl.setAnchor(insertedMarkerName);
		        if (logger.isDebugEnabled() ) {
			    	logger.debug(strings[10] + insertedMarkerName);		        	
		        }
		    }
		    if (hl.getId() != null) {
		    	Relationship r = hc.part.getRelationshipsPart().getRelationshipByID(hl.getId());
		    	if (r.getTarget().equals("" + markerName)) {
		    		
		    		if (logger.isDebugEnabled()) {
		    			logger.debug(strings[38] + r.getTarget() + strings[26] + insertedMarkerName);
		    		}
		    		r.setTarget("" + insertedMarkerName);
		    	}
		    }
		    
		}
	    
	}

	/**
	 * Turns an id into a string for log messages; a type other than String or BigInteger is logged
	 * as an error and falls back to its toString.
	 */
	private String describe(Object object) {
			
		if (object instanceof String) {
			return (String)object;
		} else if (object instanceof BigInteger) {
				// Using toString here helps with the map lookup
			return ((BigInteger)object).toString();
		} else {
			logger.error(strings[30] + object.getClass().getName() );
			return object.toString();
		}
	}
	
	/**
	 * Rewrites Text entries in rc.markers that contain a string-table keyword and the old name
	 * with a space on each side. String.replace then changes every occurrence, so with str intro
	 * and newStr intro3, the value " intro x " becomes " intro3 x ".
	 */
	protected static void replaceText(RangeCollector rc, String str, String newStr) {
		
		for(Object o : rc.markers ) {
			
			Text t = (Text) o;
			String v = t.getValue();
			
			if (v.contains(strings[7]) && 
					v.contains(" " + str + " ") ) {
				// OK, avoid a false positive
				
				t.setValue(v.replace(str, newStr));
			}
		}		
		
	}
	
	/**
	 * One entry per id. A null startNode or endNode marks the part that must be synthesized, and
	 * position becomes the new id.
	 */
	private static class RangeMarker {
		
		Object id;
		Object startNode;
		Object endNode;
		long position;
		R.CommentReference reference;
	}
	

	/**
	 * Collects range starts, range ends, comment references and
	 * bookmarks whose starts are to be removed, from a part's content.
	 */
	static class RangeCollector extends TraversalUtil.CallbackImpl {
		
		/**
		 * Compared against o.getClass().getName(), so the constructor stores each name with a
		 * string-table prefix in front.
		 */
		String startName;
		String endName;
		String referenceName;
		
		JaxbXmlPart part;
		
		RangeCollector(JaxbXmlPart part, String startName, String endName, String referenceName) {

			this.part = part;
			
			this.startName = strings[5] + startName;
			this.endName = strings[4] + endName;
			this.referenceName = strings[4] + referenceName;
		}
		
		List<Object> starts = new ArrayList<Object>();
		
		List<Object> ends = new ArrayList<Object>();
		
		/**
		 * Holds comment references when the reference name matches, and the unwrapped elements
		 * gathered by the local-name check in apply.
		 */
		List<Object> markers = new ArrayList<Object>();		
		/**
		 * CTBookmarks whose name equals a string-table entry; removeMarkers deletes these instead
		 * of renumbering them.
		 */
		List<CTBookmark> bookmarks = new ArrayList<CTBookmark>();
		
		/**
		 * Sorts each visited object into starts, ends or markers by its class name. The start and
		 * end checks are independent; a reference match returns at once, skipping the local-name
		 * check. Returns null in every case.
		 */
		public List<Object> apply(Object o) {
				
			if (o.getClass().getName().equals(startName) ) {
				if (o instanceof CTBookmark) {
					CTBookmark bmk = (CTBookmark)o;
					if (bmk.getName().equals(strings[1])){
						bookmarks.add(bmk);
					} else {
						starts.add(o);
					}
				} else {
					starts.add(o);
				}				
			}
			if (o.getClass().getName().equals(endName)) {
				ends.add(o);
			}		
			if (o.getClass().getName().equals(referenceName)) {
				markers.add(o);
				return null;
			} 
			// This check reads the JAXBElement's own name, which is why walkJAXBElements leaves
			// elements with one local name wrapped.
			if (startName.equals(strings[2])) {
				
				if (o instanceof JAXBElement) {
					if (((JAXBElement)o).getName().getLocalPart().equals(strings[3])) {
						markers.add(XmlUtils.unwrap(o));								
					}
				}
				
			}
				
			return null;
		}
		
		/**
		 * Unwraps each child before calling apply, except JAXBElements with one local name, which
		 * stay wrapped so that apply can still read their element name.
		 */
		@Override
        public void walkJAXBElements(Object parent) {
            List children = getChildren(parent);
            if (children != null) {
                for (Object o : children) {
                	// elements with this local name stay wrapped
                	if (!(
                    		(o instanceof JAXBElement) &&                	
                    		((JAXBElement)o).getName().getLocalPart().equals(strings[0]))) {
                		o = XmlUtils.unwrap(o);
                	}
                	apply(o);
                	if (this.shouldTraverse(o) ) {
                	    walkJAXBElements(o);
                	}
                }
            }
        }

		/**
		 * RangeCollector's own string table, separate from the outer class's table.
		 */
		private static final String[] strings;

		// Decodes the class's string table
		static {
			// Each source is read as a series of chunks. The first chunk's length comes from
			// firstChunkLengths, and each later length is the character right after the previous
			// chunk. Every character is XORed with a key chosen by its index mod 7, and the
			// results are interned into decoded in order.
			String[] decoded = new String[6];
			int count = 0;
			String[] sources = { "", "" };
			int[] firstChunkLengths = { 9, 15 };
			for (int source = 0; source < sources.length; source++) {
				String encoded = sources[source];
				int length = encoded.length();
				int chunkLength = firstChunkLengths[source];
				int pos = -1;
				while (length > 0) {
					pos++;
					char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
					for (int j = 0; j < chars.length; j++) {
						int key;
						switch (j % 7) {
						case 0:
							key = 94;
							break;
						case 1:
							key = 3;
							break;
						case 2:
							key = 92;
							break;
						case 3:
							key = 62;
							break;
						case 4:
							key = 83;
							break;
						case 5:
							key = 119;
							break;
						default:
							key = 19;
							break;
						}
						chars[j] = (char) (chars[j] ^ key);
					}
					decoded[count++] = new String(chars).intern();
					pos += chunkLength;
					if (pos >= length) {
						break;
					}
					chunkLength = encoded.charAt(pos);
				}
			}
			strings = decoded;
		}
	}
	
	/**
	 * Finds the public method of the object's class with the id lookup name.
	 * @param o
	 * @return the method, or null if there is none
	 * @throws Exception 
	 */
	private static Method findIdMethod(Object o) throws Exception {
		
		Method[] methods = o.getClass().getMethods();
		for (int x=0; x<methods.length; x++) {
			if (methods[x].getName().equals(strings[9])) {
				return methods[x];
			}
		}
		logger.error(strings[43] + o.getClass().getName() );
		return null;
		
	}
	
	/**
	 * Same lookup as findIdMethod for the id setter; callers invoke the result directly.
	 */
	private static Method findIdSetter(Object o) throws Exception {
		
		Method[] methods = o.getClass().getMethods();
		for (int x=0; x<methods.length; x++) {
			if (methods[x].getName().equals(strings[0])) {
				return methods[x];
			}
		}
		logger.error(strings[5] + o.getClass().getName() );
		return null;
		
	}	
	
	/**
	 * Returns null for a null method. A getter that returns a non-BigInteger makes the cast throw
	 * ClassCastException, which callers use to switch to invokeForName.
	 */
	private static BigInteger invokeForId(Method m, Object o)
			throws Exception {

		BigInteger result = null;
		if (m != null) {
			result = (BigInteger) m.invoke(o);
		}
		return result;
	}
	
	private static String invokeForName(Method m, Object o)
			throws Exception {

		String result = null;
		if (m != null) {
			result = (String) m.invoke(o);
		}
		return result;
	}	

	/**
	 * Builds the element through an ObjectFactory method whose name is a string-table prefix plus
	 * startName. The id is then converted to the setter's declared parameter type, so a long
	 * position becomes a BigInteger where the setter expects one.
	 */
	private static Object createWmlObject(String startName, Object id) throws Exception {
				
		ObjectFactory wmlObjectFactory = Context.getWmlObjectFactory();
		
		// Work out what we want to create
		Class wmlClass = null;
		logger.debug(strings[12] + startName  );
		Method factory = wmlObjectFactory.getClass().getDeclaredMethod(strings[8] + startName);
		Object wmlObject = factory.invoke(wmlObjectFactory);
		

		// setter
		Method mn = findIdSetter(wmlObject);
		if (mn == null) {
			logger.error(strings[37] + wmlObject.getClass().getName() );
		} else {
			logger.debug(strings[18] + wmlObject.getClass().getName() );
		}
			
		wmlClass = mn.getParameterTypes()[0];

		mn.invoke(wmlObject, convertValue(id, wmlClass)  );
		
		return wmlObject;

	}
	
	/**
	 * Returns the value unchanged when it already fits destType; a Long such as 200003 becomes
	 * BigInteger 200003 for a BigInteger target; any other pair throws Docx4JException.
	 */
	private static Object convertValue(Object value, Class destType) throws Docx4JException {
		
		if (destType.isAssignableFrom( value.getClass() )) {
			return value;
		} else if (destType==BigInteger.class
				&& value instanceof Long) {
			return BigInteger.valueOf((Long)value);
		} else {			
			throw new Docx4JException(strings[16] + value.getClass().getName() 
					+ strings[40] + destType.getName());
		}
		
	}
	
	/**
	 * Builds and runs one collector per header and footer part, with no reference name. They are
	 * kept so that mergeRange can later rewrite renamed bookmark names in these parts' text.
	 */
	private static List<RangeCollector> collectHeaderAndFooterRanges(
			Map<String, HeaderPart> headerParts,
			Map<String, FooterPart> footerParts) throws InvalidFormatException {
		
		List<RangeCollector> rangesList = new ArrayList<RangeCollector>();
		
		// collect the header parts
		for(HeaderPart part : headerParts.values() ) {
			
			RangeCollector rc = new RangeCollector(part, strings[3],
					strings[31], null);
			rangesList.add(rc);
			new TraversalUtil(part.getJaxbElement().getEGBlockLevelElts(), 
					rc);
		}

		for(FooterPart part : footerParts.values() ) {
			
			RangeCollector rc = new RangeCollector(part, strings[3],
					strings[39], null);
			rangesList.add(rc);
			new TraversalUtil(part.getJaxbElement().getEGBlockLevelElts(), 
					rc);
		}
		
		return rangesList;
		
	}	

	
	private static final String[] strings;
	
	// Decodes the class's string table, then sets up the logger
	static {
		// Decoded with the same chunk-and-XOR scheme as RangeCollector's table, but using its own
		// key cycle; the logger is created afterwards.
		String[] decoded = new String[45];
		int count = 0;
		String[] sources = { "", "" };
		int[] firstChunkLengths = { 5, 24 };
		for (int source = 0; source < sources.length; source++) {
			String encoded = sources[source];
			int length = encoded.length();
			int chunkLength = firstChunkLengths[source];
			int pos = -1;
			while (length > 0) {
				pos++;
				char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int key;
					switch (j % 7) {
					case 0:
						key = 109;
						break;
					case 1:
						key = 42;
						break;
					case 2:
						key = 52;
						break;
					case 3:
						key = 56;
						break;
					case 4:
						key = 104;
						break;
					case 5:
						key = 45;
						break;
					default:
						key = 121;
						break;
					}
					chars[j] = (char) (chars[j] ^ key);
				}
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= length) {
					break;
				}
				chunkLength = encoded.charAt(pos);
			}
		}
		strings = decoded;
		logger = LoggerFactory.getLogger(BookmarkMerger.class);
	}

}
