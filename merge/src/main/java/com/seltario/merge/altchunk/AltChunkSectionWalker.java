/*
 * Pairs each altChunk with a section-properties copy by walking children from last to first. The
 * constructor seeds the current copy from the document-level properties, and each paragraph
 * carrying its own section break replaces it. Every altChunk met afterwards, which precedes that
 * paragraph in document order, is therefore recorded with the properties of the section that
 * paragraph closes. The sections list fills in reverse document order, because siblings are
 * visited backwards at every level.
 */
package com.seltario.merge.altchunk;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.P;
import org.docx4j.wml.SectPr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds all altChunks and the section layout properties in effect
 * for each of them. The children are traversed backwards, starting
 * with the document's final section layout properties, so a paragraph
 * carrying a section break is seen before the altChunks preceding it.
 *
 */
public class AltChunkSectionWalker extends TraversalUtil.CallbackImpl {

	/**
	 * An immutable pair of an altChunk and the section properties recorded for it.
	 */
	static class AltChunkSectionRef {
		public AltChunkSectionRef(CTAltChunk chunk, SectPr sectPr) {
			this.chunk = chunk;
			this.sectPr = sectPr;
		}
		private CTAltChunk chunk;
		public CTAltChunk getChunk() {
			return chunk;
		}
		private SectPr sectPr;
		public SectPr getSectPr() {
			return sectPr;
		}
	}

	// one entry per altChunk, with the section properties in effect for it
	private List<AltChunkSectionRef> sections = new ArrayList<AltChunkSectionRef>();
	public List<AltChunkSectionRef> getSections() {
		return sections;
	}

	/**
	 * The properties currently in effect; reassigned, never mutated, so altChunks in the same
	 * section share one SectPr instance while earlier entries keep theirs.
	 */
	private SectPr sectPr;


	/**
	 * A null argument, or one without margins, falls through to the default margins below.
	 */
	public AltChunkSectionWalker(SectPr docLevelSectPr) {

		// copy it
		sectPr = copySectionProperties(docLevelSectPr);
	}

    /*
     * Creates a new SectPr of a fixed type, copying the page margins
     * from the given one, or using default margins if it has none
     */
    private SectPr copySectionProperties(SectPr docLevelSectPr) {
    	
    	SectPr sectPrCopy = new SectPr();
    	SectPr.Type st = new SectPr.Type();
    	// The type value comes from the string table, so every copy has the same type whatever the
    	// source's type was.
    	st.setVal(strings[8]);
		sectPrCopy.setType(st);
    	
		// Only the margins are carried over; page size, columns and header or footer references of
		// the source are not. The deep copy keeps later edits to the copy out of the source tree.
		if (docLevelSectPr!=null 
				&& docLevelSectPr.getPgMar()!=null) {
			
			sectPrCopy.setPgMar( XmlUtils.deepCopy(docLevelSectPr.getPgMar()));
			
		} else {
			
			SectPr.PgMar pgMar = Context.getWmlObjectFactory().createSectPrPgMar();
			sectPrCopy.setPgMar( pgMar );
			
			// Margins are in twentieths of a point: 1440 is one inch on each side, and 720 puts
			// header and footer half an inch from the edge.
			pgMar.setLeft( BigInteger.valueOf(1440));
			pgMar.setRight( BigInteger.valueOf(1440));
			pgMar.setTop( BigInteger.valueOf(1440));
			pgMar.setBottom( BigInteger.valueOf(1440));
			
			pgMar.setGutter( BigInteger.ZERO);
			pgMar.setHeader( BigInteger.valueOf(720));
			pgMar.setFooter( BigInteger.valueOf(720));
			
		}		
		return sectPrCopy;
    	
    }
    
        
	@Override
    public List<Object> apply(Object src) {
		
    	// The section check runs before the altChunk check, and getPPr is null-guarded because a
    	// paragraph may have no properties at all.
    	if ( (src instanceof P) && ((P)src).getPPr()!=null ) {
    	
    		// Check for section break
    		if (((P)src).getPPr().getSectPr()!=null) {

    			// OK, we'll use this one
    			sectPr = copySectionProperties(((P)src).getPPr().getSectPr());
    		}
    	}
        
        
        if (!(src instanceof CTAltChunk)) return null;
        
        // Its an altChunk, so we're interested

    	sections.add(new AltChunkSectionRef((CTAltChunk) src, sectPr));
        
        return null;    	
    }
	
    static protected Logger log;

    /**
     * Indexed by position: entry 8 gives the section type and the others are fragments of log
     * messages.
     */
    private static final String[] strings;

    // Decodes the class's string table
    static {
        String[] decoded = new String[11];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0019';
        int pos = -1;
        boolean lastPart = false;
        while (encodedLength > 0) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 109;
                        break;
                    case 1:
                        key = 124;
                        break;
                    case 2:
                        key = 1;
                        break;
                    case 3:
                        key = 92;
                        break;
                    case 4:
                        key = 28;
                        break;
                    case 5:
                        key = 27;
                        break;
                    default:
                        key = 127;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
                j++;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\n';
            pos = -1;
            lastPart = true;
        }
        strings = decoded;
        // The logger is assigned in the same initializer right after the table, so both exist
        // before any walk can log.
        log = LoggerFactory.getLogger(AltChunkSectionWalker.class);
    }

	@SuppressWarnings("unchecked")
    @Override    
    public void walkJAXBElements(Object parent) {

        // Replaces the forward traversal with a reverse one; for each child it unwraps it, checks
        // its parent link, calls apply, then descends when shouldTraverse allows.
        List children = getChildren(parent);
        if (children != null) {

        	// Traverse children backwards.
            for (int i = children.size() - 1; i >= 0; i--) {

                Object o = children.get(i);
                
                if ( o instanceof JAXBElement ) {
                    // Unwrapping here lets apply match paragraphs and altChunks that the content
                    // list holds inside JAXBElement wrappers.
                    o = ((JAXBElement) o).getValue(); // now, unwrap it!

                    if (o instanceof Child) {
                        // When the parent is a plain list, a child's parent link is only logged at
                        // debug and never changed.
                        if (parent instanceof List) {
                            if (log.isDebugEnabled()) {
                                if (((Child) o).getParent() == null) {
                                    log.debug(strings[1] + o.getClass().getName());
                                } else {
                                    log.debug(strings[7]
 + o.getClass().getName()
 + strings[5]
 + ((Child) o).getParent().getClass().getName());
                                }
                            }
                        } else if (parent != ((Child) o).getParent()) {
                            // A missing parent is set to the node being walked, so this traversal
                            // mutates the tree; a different non-null parent is only warned about
                            // and left unchanged.
                            if (((Child) o).getParent() == null) {
                                if (log.isWarnEnabled()) {
                                    log.warn(strings[6] + o.getClass().getName());
                                }
                                ((Child) o).setParent(parent);
                            } else if (log.isWarnEnabled()) {
                                log.warn(strings[9]
 + o.getClass().getName()
 + strings[3]
 + ((Child) o).getParent().getClass().getName()
 + strings[10]
 + parent.getClass().getName());
                            }
                            if (log.isInfoEnabled()) {
                                log.info(strings[2] + parent.getClass().getName());
                            }
                        }
                    }
                } else {
                	// Not wrapped in a JAXBElement
                	if (log.isDebugEnabled()) {
                		// Unwrapped children get no repair; their parent links are only inspected
                		// when debug logging is on.
                		if (o instanceof Child) {
                			if (((Child)o).getParent()==null) {
                				log.debug(strings[6] + o.getClass().getName());
                			} else if (parent != ((Child) o).getParent()) {
                				log.debug(strings[9]
 + o.getClass().getName()
 + strings[3]
 + ((Child) o).getParent().getClass().getName()
 + strings[4]
 + parent.getClass().getName());
                			}
                		} else {
                			log.info(o.getClass()
                                .getName()
 + strings[0]);
                		}
                	}
                }

                // apply runs before descending, so a paragraph's section break takes effect before
                // its own descendants are visited.
                apply(o);
                if (shouldTraverse(o)) {
                    walkJAXBElements(o);
                }
            }
        }
    }
}
