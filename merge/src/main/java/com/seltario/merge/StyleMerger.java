/*
 * Rewrites style references inside a docx4j content tree so that paragraphs and runs within tables
 * point to generated styles. Each generated style flattens an original style's basedOn chain into
 * one style. StyleIdRemapper walks the tree itself, keeping a stack of enclosing tables and
 * per-paragraph state that the run handling reads. It reuses any equivalent style already in a
 * shared set and appends new ones to the styles part. Callers must call indexStyles, setStyles and
 * setNewStyles and set defaultStyleId before walking, because resolving a style reads all four.
 */
package com.seltario.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.Jc;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleMerger {

	protected static Logger logger = LoggerFactory
			.getLogger(StyleMerger.class);

	/**
	 * Traversal callback that carries mutable state across the whole walk, so one instance serves
	 * one document pass.
	 */
	public static class StyleIdRemapper extends TraversalUtil.CallbackImpl {

        /**
         * When true, non-default paragraph styles inside tables keep their ids; default-styled
         * paragraphs are remapped either way.
         */
        boolean processed = false;
        /**
         * Paragraphs with no style get this id. Only paragraphs carrying it receive the
         * justification and font-size copying.
         */
        String defaultStyleId;

        /**
         * Enclosing tables, innermost at the head: push and peek both work on the front of the
         * LinkedList.
         */
        private LinkedList<Tbl> tableStack = new LinkedList<Tbl>();

        /**
         * Index of the source styles, built by indexStyles and used to follow basedOn links.
         * Generated styles are not added here.
         */
        private Map<String, Style> stylesById = null;
        
        private Styles styles;
        /**
         * Generated or reused styles keyed by their style id; resolveCurrentStyle also reads it.
         */
        private HashMap<String, Style> styleCache = null;

        private String idPrefix = strings[14];
        /**
         * Ends every generated id. Nothing in this class changes it, so the same source id and
         * prefix always yield the same candidate id.
         */
        public int idCounter = 0;
        
        // Results from resolveStyleId
        private Style matchedStyle = null;
        /**
         * Shared set of generated styles, searched for an equivalent before a new one is made. It
         * must be set before any style is resolved, since resolveStyleId iterates and adds to it.
         */
        private Set<Style> newStyles = null;
        

        /* remembers which generated style id was mapped to an existing style */
        private HashMap<String, String> idMapping = new HashMap<String, String>();

        /**
         * Per-paragraph state set by apply for a P and read by the runs inside it;
         * walkJAXBElements clears currentStyle and styleChanged after each paragraph.
         */
        private String currentStyleId = null;
        private Style currentStyle = null;
        private boolean styleChanged = false;

        /**
         * Also resets styleCache, so calling this again forgets earlier generated styles but not
         * idMapping. A duplicate style id keeps the later style.
         */
        public void indexStyles(Styles styles) {

            this.stylesById = new HashMap<String, Style>();

            this.styleCache = new HashMap<String, Style>();

            for (Style s : styles.getStyle()) {
                stylesById.put(s.getStyleId(), s);
            }
        }

        /**
         * The styles part that receives every newly generated style.
         */
        public void setStyles(Styles styles) {
            this.styles = styles;
        }

        /**
         * Optional - overrides the default prefix of generated style ids
         * @param idPrefix
         */
        public void setIdPrefix(String idPrefix) {
            this.idPrefix = idPrefix;
        }

        
        
        public Style getMatchedStyle() {
            return matchedStyle;
        }

        public Set<Style> getNewStyles() {
            return newStyles;
        }

        /**
         * The set is used directly, not copied, so several remappers can share and extend it.
         */
        public void setNewStyles(Set<Style> newStyles) {
            this.newStyles = newStyles;
        }

        /**
         * Returns the id a reference should use. It first checks the cache and the id mapping,
         * then flattens the basedOn chain into a new style of the given type. It returns an
         * equivalent style from newStyles if one exists, otherwise it registers the new style. For
         * example, styleId "Heading1" with idPrefix "m" and idCounter 3 gives the candidate
         * "Heading1", the table separator, then "m3".
         */
        private String resolveStyleId(String styleId, String type) {

            if (logger.isDebugEnabled()) {
                if (styleId==null) {
                	logger.warn(strings[0]);
                } else if (styleId.equals(defaultStyleId)) {
                	logger.debug(strings[6] + styleId);
                } else {
                	logger.debug(styleId);
                }
            }

            String additionalSuffix = "";
            String existingStyleIdToTest = styleId + strings[25] + idPrefix + additionalSuffix + this.idCounter;
            
            // is this style id already known?
            if (logger.isDebugEnabled() ) {
            	logger.debug(strings[38], existingStyleIdToTest );
            }
            // A hit means this candidate was already created as a new style in this pass.
            Object obj = styleCache.get(existingStyleIdToTest);
            if (obj!=null) {
            	logger.debug(strings[29]);
            	return existingStyleIdToTest;
            }
            
            // A hit means this candidate was earlier found equivalent to another generated style,
            // whose id is returned instead.
            obj = idMapping.get(existingStyleIdToTest);
            if (obj!=null) {
            	String existingMappedId = (String)obj;                	
            	if (logger.isDebugEnabled() ) {
                	logger.debug(strings[7] + existingMappedId);                		
            	}
            	return existingMappedId;
            }
            
            
            
            // Need to find the style, its parent styles etc
            List<Style> styles = new ArrayList<Style>();
            
            String currentId = styleId;
            
            boolean hasNext = true;
            Style existingStyle = null;
            // Collects the style and then each ancestor. The walk stops at a missing id or a style
            // without a basedOn value, so the list runs from the most derived style to the root.
            while (hasNext) {
            	existingStyle = stylesById.get(currentId);
            	if (existingStyle==null) {
                	logger.warn(strings[33] + currentId);
            		hasNext = false;
            	} else {
            		
            		styles.add(existingStyle);
            		
            		if (existingStyle.getBasedOn()!=null) {
            			currentId = existingStyle.getBasedOn().getVal();
        				hasNext = currentId != null;
            		} else {
            			hasNext = false;
            		}
            	}       	
            }
            
            Style newStyle = Context.getWmlObjectFactory().createStyle();
            newStyle.setType(type);
								
            // apply the chain from the root style down
			for (int e = styles.size()-1 ; e>=0; e-- ) {
				// Applying ancestors first lets each derived style's properties override those it
				// inherits.
				Style s = styles.get(e);
				
				if (logger.isDebugEnabled() ) {
					logger.debug(strings[19] + XmlUtils.marshaltoString(s, true, true));
				}
				
				StyleUtil.apply(s, newStyle);
			}
			
			// reuse an equivalent style created earlier
			for (Style s: newStyles) {
				// A match reuses the existing style. Both caches record it so the next lookup of
				// this candidate returns early.
				if (s==null) continue;
				if (areStylesEquivalent(s, newStyle)) {
					if (styleId.equals(defaultStyleId)) {
						matchedStyle = s;
					}
					if (logger.isDebugEnabled()) {
		                logger.debug(strings[16], s.getStyleId());
		            }
					idMapping.put(existingStyleIdToTest, s.getStyleId());
					// and our cache
					styleCache.put(s.getStyleId(), s);
					return  s.getStyleId();
				}
			}
			
			// No equivalent exists, so the new style is recorded for later comparisons before it
			// gets its name and id.
			newStyles.add(newStyle);
			
			if (logger.isInfoEnabled() && newStyles.size()>10) {
    			logger.info(newStyles.size() + strings[15]);
			}
			
			
			// needs to have a style ID; this one was not found in our cache above.
			
			Style.Name n = Context.getWmlObjectFactory().createStyleName();
			// Name and id both equal the candidate, which is also the key for the cache check
			// above.
			n.setVal(existingStyleIdToTest);
			newStyle.setName(n);
			newStyle.setStyleId(existingStyleIdToTest);
			
			// add the new style to the styles part
			this.styles.getStyle().add(newStyle);
			
			// and our cache
			styleCache.put(existingStyleIdToTest, newStyle);

			if (logger.isDebugEnabled()) {
                logger.debug(strings[30], existingStyleIdToTest);
            }
			// matchedStyle only tracks the style resolved for the default style id.
			if (styleId.equals(defaultStyleId)) {
				matchedStyle = newStyle;
			} else if (logger.isDebugEnabled()) {
				logger.debug(strings[17], styleId, defaultStyleId);
			}

        	logger.debug(strings[18] + XmlUtils.marshaltoString(newStyle, true, true));

			return existingStyleIdToTest;
        }

        /**
         * Memoized per paragraph; looks up the cache by currentStyleId, which apply has already
         * replaced with the generated id. Returns null if that id is not cached.
         */
        private Style resolveCurrentStyle() {

            if (this.currentStyle != null) {
                return this.currentStyle;
            }

            this.currentStyle = this.styleCache.get(this.currentStyleId);

            if (this.currentStyle != null) {
                return this.currentStyle;
            }

            logger.warn(strings[10]);
            if (this.currentStyleId == null) {
            	logger.debug(strings[24] + this.currentStyleId);
            } else {
            	logger.debug(strings[12] + this.currentStyleId);

            }

            return this.currentStyle;

        }

        /**
         * Edits paragraphs and runs in place and always returns null. Paragraph handling sets the
         * state that the runs inside it later read.
         */
        public List<Object> apply(Object o) {

            if (o instanceof P) {
                P p = (P) o;

                // Every paragraph, even outside tables, ends up with pPr and pStyle elements.
                if (p.getPPr() == null) {
                    p.setPPr(Context.getWmlObjectFactory().createPPr());
                }

                if (p.getPPr().getPStyle() == null) {
                    p.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle());
                }
                this.currentStyleId = p.getPPr().getPStyle().getVal();
                if (this.currentStyleId == null) {
                    // a paragraph without a style gets the default style
                    this.currentStyleId = this.defaultStyleId;
                    p.getPPr().getPStyle().setVal(this.currentStyleId);
                }

                // Outside tables the paragraph keeps its own style id.
                if (this.tableStack.size() > 0) {

                    // A default-styled table paragraph gets a generated style, and styleChanged
                    // makes its runs copy the font size.
                    if (this.currentStyleId.equals(defaultStyleId)) {

                        logger.debug(strings[27]);

                        this.styleChanged = true;
                        this.currentStyleId = resolveStyleId(this.currentStyleId, strings[28]);
                        p.getPPr().getPStyle().setVal(this.currentStyleId);

                        /* if the paragraph has no justification, take it from its style,
                           unless the table style defines one */
                        Jc jc = null;
                        boolean needJustification = false;
                        // Direct justification on the paragraph wins, so nothing is copied.
                        if (p.getPPr().getJc() != null) {

                            logger.debug(strings[26]);

                        } else {
                            Style currentStyle = this.resolveCurrentStyle();
                            if (currentStyle.getPPr() != null
                                    && currentStyle.getPPr().getJc() != null
                                    && currentStyle.getPPr().getJc().getVal() != null) {
                                jc = currentStyle.getPPr().getJc();
                                needJustification = true;
                            }
                        }

                        if (needJustification) {
                            // The innermost table's style decides. If it defines justification in
                            // its pPr, the paragraph keeps inheriting rather than receiving a
                            // direct copy.
                            TblPr tblPr = tableStack.peek().getTblPr();
                            if (tblPr != null
                                    && tblPr.getTblStyle() != null
                                    && tblPr.getTblStyle().getVal() != null) {
                                String tableStyle = tblPr.getTblStyle().getVal();
                                Style style = this.stylesById.get(tableStyle);
                                // An unknown table style id cannot be checked, so the copy still
                                // happens.
                                if (style == null) {
                                    logger.debug(strings[32], tableStyle);
                                } else if (style.getPPr() != null
                                        && style.getPPr().getJc() != null) {
                                    needJustification = false;
                                }
                            }
                        }

                        if (needJustification) {
                            logger.debug(strings[9]);
                            p.getPPr().setJc(jc);
                        }

                    } else if (!processed) {
                        // Non-default styles are remapped without setting styleChanged, so their
                        // runs get no size copying.
                        p.getPPr().getPStyle().setVal(resolveStyleId(this.currentStyleId, strings[28]));
                    }
                }

                return null;

            } else if (!(o instanceof R)) {
                return null;
            }

            R r = (R) o;
            // Every run gets an rPr element, even outside tables.
            if (r.getRPr() == null) {
                r.setRPr(Context.getWmlObjectFactory().createRPr());
            }
            RPr rPr = r.getRPr();
            // replace text style reference
            RStyle rStyle = rPr.getRStyle();

            // Character style references are remapped only inside tables, using the second type
            // from the table.
            if (rStyle != null) {
                if (this.tableStack.size() > 0) {
                    rStyle.setVal(resolveStyleId(rStyle.getVal(), strings[20]));
                }
            }

            if (this.tableStack.size() <= 0) {
                return null;
            }

            // Size copying applies only to runs in a paragraph whose default style was just
            // replaced.
            if (!this.styleChanged) {
                logger.debug(strings[22], this.currentStyleId, defaultStyleId);
                return null;
            }

            Style currentStyle = this.resolveCurrentStyle();

            // check whether there is a size defined in the style
            boolean needSz = false;
            HpsMeasure sz = null;

            // A run with its own size value keeps it; otherwise the size comes from the
            // paragraph's generated style, if it has one.
            if (r.getRPr().getSz() == null
                    || r.getRPr().getSz().getVal() == null) {

                if (currentStyle.getRPr() != null
                        && currentStyle.getRPr().getSz() != null
                        && currentStyle.getRPr().getSz().getVal() != null) {
                    sz = currentStyle.getRPr().getSz();
                    needSz = true;
                    logger.debug(strings[13]);
                }
            }

            if (needSz) {
                // As with justification, a size in the innermost table style's rPr suppresses the
                // direct copy.
                TblPr tblPr = tableStack.peek().getTblPr();
                if (tblPr != null
                        && tblPr.getTblStyle() != null
                        && tblPr.getTblStyle().getVal() != null) {
                    String tableStyle = tblPr.getTblStyle().getVal();
                    Style tableStyleReference = this.stylesById.get(tableStyle);

                    // check whether it may be set in style for table
                    if (tableStyleReference == null) {
                        logger.debug(strings[4], tableStyle);
                    } else if (tableStyleReference.getRPr() != null
                            && tableStyleReference.getRPr().getSz() != null) {
                        needSz = false;
                    }
                }
                if (needSz) {
                    r.getRPr().setSz(sz);
                }
            }

            return null;
        }

        /**
         * Returns true for every object, so every child is walked.
         */
        @Override
        public boolean shouldTraverse(Object o) {

            if (o instanceof P) {
                if (!processed) {
                    return true;
                }
                return true;
            }

            return true;
        }

        /**
         * Replaces the library traversal so table push and pop and the paragraph reset happen
         * around each child's subtree.
         */
        @Override
        public void walkJAXBElements(Object parent) {
            List<?> children = getChildren(parent);
            if (children != null) {

                for (Object o : children) {
                    // unwrap the object and do the callback
                    o = XmlUtils.unwrap(o);

                    // The callback runs before the push, so a table's own node still sees only its
                    // enclosing tables.
                    this.apply(o);

                    if (o instanceof Tbl) {
                        tableStack.push((Tbl)o);
                    }

                    // now recurse if this object should be traversed
                    if (shouldTraverse(o)) {
                        walkJAXBElements(o);
                    }

                    // The reset follows the recursion so the paragraph's runs still see its state,
                    // and the next paragraph starts clear.
                    if (o instanceof P) {
                        this.currentStyle = null;
                        this.styleChanged = false;
                    }

                    if (o instanceof Tbl) {
                        tableStack.pop();
                    }
                }
            }
        }
        /**
         * Table of log messages, style type names and id separators, read by index throughout the
         * class.
         */
        private final static String[] strings;

        // decodes the string table
        static {
                // Fills up to 39 entries. It reads chunks whose first length is fixed and whose
                // later lengths come from the character after each chunk. Each chunk is XORed with
                // a key cycling over seven values and then interned. After the first source text
                // runs out it switches once to a second source, then stops.
                final String[] prgstr = new String[39];
                String decStr = "";
                int decStrLen = "".length();
                int prgStrNdx = 0;
                int index = -1;
                char crypto = 13;
                boolean secondPart = false;
                while (decStrLen > 0) {
                        index++;
                        final String encoded = decStr.substring(index, index + crypto);
                        final char[] charArray = encoded.toCharArray();
                        int mod = 0;
                        do {
                                int add;
                                // Key value for a character depends on its position within the
                                // chunk modulo seven.
                                switch (mod % 7) {
                                case 0:  add = 79; break;
                                case 1:  add = 76; break;
                                case 2:  add = 71; break;
                                case 3:  add = 35; break;
                                case 4:  add = 70; break;
                                case 5:  add = 68; break;
                                default: add = 11; break;
                                }
                                charArray[mod] = (char) (charArray[mod] ^ add);
                                mod++;
                        } while (mod < charArray.length);
                        prgstr[prgStrNdx++] = new String(charArray).intern();
                        index += crypto;
                        // A character remaining after the chunk gives the next chunk's length.
                        if (index < decStrLen) {
                                crypto = decStr.charAt(index);
                                continue;
                        }
                        if (secondPart) {
                                break;
                        }
                        secondPart = true;
                        decStr = "";
                        decStrLen = "".length();
                        crypto = ' ';
                        index = -1;
                }
                strings = prgstr;
        }
        /**
         * Compares the basedOn link, the type, pPr for one type from the table and rPr for all
         * types. Styles must match on all of these to be equivalent.
         */
        public static boolean areStylesEquivalent(Style s1, Style s2) {

            logger.debug(s1.getStyleId() + strings[11]);

            // A missing basedOn on the first style matches a second style based on one particular
            // id from the table.
            if ( s1.getBasedOn() ==null && s2.getBasedOn()!=null) {
            	if (!s2.getBasedOn().getVal().equals(strings[35])) {
            		logger.debug(strings[3] + s2.getBasedOn());
            		return false;
            	}
            }

            if ( s1.getBasedOn() !=null && s2.getBasedOn()==null) {
            	logger.debug(strings[21]);
            	return false;
            }

            // Only the referenced ids are compared, not the parent styles' contents.
            if ( s1.getBasedOn() !=null && s2.getBasedOn()!=null) {

            	// just match the names
            	if (!s1.getBasedOn().getVal().equals(s2.getBasedOn().getVal()) ) {
		            logger.debug(strings[34]);
		            return false;
            	}

            }

            // A style without a type never matches.
            if (s1.getType() == null || s2.getType() == null) {
            	logger.warn(strings[31]);
            	return false;
            }

	        if (!s1.getType().equals(s2.getType()) ) {
		            logger.debug(strings[36]);
		            return false;
	        }

            // Paragraph properties count only for this type; for other types just rPr is compared
            // below.
            if (s1.getType().equals(strings[5]) )  {

	            if (StyleUtil.areEqual(s1.getPPr(), s2.getPPr())) {
		            logger.debug(strings[8]);
	            } else {
		            logger.debug(strings[1]);
		            return false;
	            }

            }

            // paragraph properties (if compared) match; now compare run properties
            if (StyleUtil.areEqual(s1.getRPr(), s2.getRPr())) {
	            logger.debug(strings[2]);
	            logger.debug(strings[23]);
	            return true;

            }

            // Run properties differ, so the styles are not equivalent.
            logger.debug(strings[37]);
            return false;
        }


    }
}
