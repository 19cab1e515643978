/*
 * Merges the list numbering of an incoming document into a target Numbering and records how ids
 * change, so that content can be rewritten afterwards. setNumbering must be called first.
 * mergeNumbering then copies each abstractNum, either reusing an earlier one or adding it under a
 * new id, clones the picture bullets it references, and appends nums, returning a map from old to
 * new numId. remapStyleNumIds applies that map to styles and NumIdRemapper applies it to
 * paragraphs, while remapLevelStyles renames level paragraph styles. The lookup maps persist
 * between calls, so a later merge into the same target can reuse definitions added by an earlier
 * one.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.Numbering.AbstractNum;
import org.docx4j.wml.Numbering.Num;
import org.docx4j.wml.Numbering.NumPicBullet;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberingMerger {
	
    protected static Logger log = LoggerFactory.getLogger(NumberingMerger.class); 

    public void setNumbering(Numbering numbering) {
   		this.numbering = numbering;
    }
    /**
     * Lookups over what this merger has added to the target. abstractNumsById is keyed by the new
     * abstractNumId and abstractNumsByNsid by nsid, and both are filled in this class only by
     * registerAbstractNum. numsByNsid holds only plain nums, keyed by their abstractNum's nsid.
     */
    Map<BigInteger, AbstractNum> abstractNumsById = new HashMap<BigInteger, AbstractNum>();
    Map<String, AbstractNum> abstractNumsByNsid = new HashMap<String, AbstractNum>();
    Map<BigInteger, Num> numsById = new HashMap<BigInteger, Num>();
    Map<String, Num> numsByNsid = new HashMap<String, Num>();

    /**
     * Target part that receives added definitions; every method that reads it needs setNumbering
     * to have been called.
     */
    private Numbering numbering;
    
	/**
	 * Step 1 fills abstractIdMap (incoming abstractNumId to target id) and must finish before step
	 * 2, which looks nums up through it. A null handler behaves like USE_EARLIER_IFF_SAME. The
	 * returned map covers every incoming num, whether it was added or matched to an existing one.
	 */
	protected Map<BigInteger, BigInteger> mergeNumbering(Numbering numberingNew, WordprocessingMLPackage pkg,
			BlockRange.NumberingHandler numberingHandler) {

		Map<BigInteger, BigInteger> numIdMap = new HashMap<BigInteger, BigInteger>();

		Map<BigInteger, BigInteger> abstractIdMap = new HashMap<BigInteger, BigInteger>();
		Map<BigInteger, BigInteger> picIdMap = new HashMap<BigInteger, BigInteger>();

		/*
		 * Step 1 - AbstractNums
		 */
		for (AbstractNum an : numberingNew.getAbstractNum()) {

			// Without an nsid there is nothing to match against, so the definition is always
			// added, and registerAbstractNum creates and randomises an nsid for it.
			if (an.getNsid() == null) {
				log.debug(NumberingMerger.messages[2]);
				registerAbstractNum(abstractIdMap, an, true);
				log
						.debug(NumberingMerger.messages[24]
								+ an.getAbstractNumId());
				remapPicBullets(numberingNew, an, picIdMap);				
			} else if (numberingHandler == null
					|| numberingHandler
							.equals(BlockRange.NumberingHandler.USE_EARLIER_IFF_SAME)) {

				// Reuse an earlier definition with the same nsid, if it is identical
				AbstractNum anExisting = abstractNumsByNsid.get(an.getNsid().getVal());

				if (anExisting == null) {
					log.debug(NumberingMerger.messages[19]);

					// First sighting of this nsid: keep the nsid, so a later merge carrying the
					// same list can match it.
					registerAbstractNum(abstractIdMap, an, false);

					remapPicBullets(numberingNew, an, picIdMap);
				} else {
					
					// Identity is decided by comparing the marshalled XML of both definitions.
					// Equal XML maps the incoming id onto the existing one; anything else is added
					// under a fresh nsid so the two lists stay apart.
					if (NumberingMerger.isSameDefinition(an, anExisting)) {
						log.debug(NumberingMerger.messages[7]);
						abstractIdMap.put(an.getAbstractNumId(), anExisting
								.getAbstractNumId());
					} else {
						registerAbstractNum(abstractIdMap, an, true);
						log.debug(NumberingMerger.messages[6]
								+ an.getAbstractNumId());
						remapPicBullets(numberingNew, an, picIdMap);
					}

				}
			} else if (numberingHandler.equals(BlockRange.NumberingHandler.ADD_NEW_LIST)) {
				registerAbstractNum(abstractIdMap, an, true);
				log.debug(NumberingMerger.messages[14]
						+ an.getAbstractNumId());
				remapPicBullets(numberingNew, an, picIdMap);
			} else if (numberingHandler.equals(BlockRange.NumberingHandler.USE_EARLIER)) {

				// Reuse an earlier definition with the same nsid, whatever its content
				AbstractNum anExisting = abstractNumsByNsid.get(an.getNsid().getVal());

				if (anExisting == null) {
					log.debug(NumberingMerger.messages[0]);
					registerAbstractNum(abstractIdMap, an, false);
					remapPicBullets(numberingNew, an, picIdMap);
				} else {
					// USE_EARLIER reuses the earlier definition even if its levels differ, so the
					// incoming list takes on the earlier formatting.
					log.debug(NumberingMerger.messages[8]);
					abstractIdMap.put(an.getAbstractNumId(), anExisting
							.getAbstractNumId());
				}
			}
		}

		/*
		 * Step 2 - Nums
		 */

		AbstractNum ax = null;
		for (Num num : numberingNew.getNum()) {
			// For reused abstractNums this resolves to the existing target id, which
			// registerAbstractNum put into abstractNumsById during an earlier registration.
			BigInteger abstractIdNew = abstractIdMap.get(num.getAbstractNumId()
					.getVal());

			ax = abstractNumsById.get(abstractIdNew);
			String nsid = ax.getNsid().getVal();

			BigInteger oldNumId = num.getNumId();

			boolean isPlainNum = isPlainNum(num);
			log.debug(NumberingMerger.messages[20] + isPlainNum);

			BigInteger newNumId;
			if (isPlainNum) {
				/*
				 * Is there already a num using that abstractNum?
				 */
				log.debug(NumberingMerger.messages[9]);
				Num numExisting = numsByNsid.get(nsid);
				if (numExisting == null) {
					log.debug(NumberingMerger.messages[18]);
					// The id is one past the current count; with 3 nums in the target the new num
					// gets id 4.
					newNumId = BigInteger
							.valueOf(numbering.getNum().size() + 1);
				} else {
					numIdMap.put(oldNumId, numExisting.getNumId());
					log.debug(NumberingMerger.messages[16] 
							+ oldNumId + NumberingMerger.messages[10] + numExisting.getNumId());
					// A plain num that shares an nsid with an already added num is mapped onto it
					// and not added, so both documents continue the same list.
					continue;
				}
			} else {
				// Nums with level overrides are always added, so their restart or override
				// settings are not merged into another list.
				newNumId = BigInteger.valueOf(numbering.getNum().size() + 1);
			}

			num.setNumId(newNumId);
			numIdMap.put(oldNumId, newNumId);
			if (abstractIdNew != null) {
				num.getAbstractNumId().setVal(abstractIdNew);
			}
			log.debug(NumberingMerger.messages[4] + newNumId);

			numbering.getNum().add(num);
			// Only plain nums are recorded, so a later overridden num never becomes the reuse
			// target.
			if (isPlainNum) {
				numsByNsid.put(nsid, num);
			}
		}
		
		return numIdMap;
	}
	
	/**
	 * Plain means no level overrides and an abstractNum reference; only such nums can share
	 * numbering with an earlier num.
	 */
	private boolean isPlainNum(Num num) {
		
		// A num without level overrides that points at an abstractNum
		if (num.getLvlOverride().size()>0) return false;
		return (num.getAbstractNumId()!=null);
		
	}
	
	/**
	 * Register this AbstractNum in numbering.xml,
   	 * and in abstractIdMap.
   	 * 
   	 * If newNsid is true, set a new nsid as well
	 * @param abstractIdMap
	 * @param an
	 */
	private void registerAbstractNum(Map<BigInteger, BigInteger> abstractIdMap, AbstractNum an, boolean newNsid) {
		BigInteger oldId = an.getAbstractNumId();
		// The new id equals the list size before adding: with 5 abstractNums present, the added
		// one gets id 5.
		BigInteger newId = BigInteger
			.valueOf(numbering.getAbstractNum().size());
        an.setAbstractNumId(newId);
        abstractIdMap.put(oldId, newId);
        abstractNumsById.put(newId, an);
        
		numbering.getAbstractNum().add(an);
        
        if (newNsid) {
        	
        	if (an.getNsid()==null) {
        		an.setNsid(Context.getWmlObjectFactory().createCTLongHexNumber());        		
        	}
        	// A random value from 0 to 0xFFFFFF, written as hex without leading zeros.
        	an.getNsid().setVal(
        			Long.toHexString( Math.round(Math.random()*16777215)) );
        }
	
        // Registered after any nsid change, so the key is the nsid the definition now carries.
        abstractNumsByNsid.put(an.getNsid().getVal(), an);				

	}

	
	/**
	 * If the lvl has a PicBullet mapped, 
	 * either use that (it has already been added)
	 * or add it to numbering.xml
	 * @param numberingNew
	 * @param an
	 * @param picIdMap
	 */
	private void remapPicBullets( Numbering numberingNew, AbstractNum an, Map<BigInteger, BigInteger> picIdMap) {
		
		for (Lvl l : an.getLvl()) {
			
			if (l.getLvlPicBulletId()!=null) {
				
				BigInteger oldPicId = l.getLvlPicBulletId().getVal();
				
				if (picIdMap.get(oldPicId) == null) {
										
					// Add it to this Numbering, and record that fact in picIdMap
					NumPicBullet existingPicBullet = findPicBullet(numberingNew.getNumPicBullet(), oldPicId);
					
					// An unresolvable reference is only logged, and the level keeps its old bullet
					// id.
					if (existingPicBullet==null) {
						log.error(NumberingMerger.messages[26] + oldPicId );
						log.error(XmlUtils.marshaltoString(numberingNew, true, true));
					} else {
						// Always add a new entry
						BigInteger newId = nextPicBulletId();
						log.debug(oldPicId + NumberingMerger.messages[1] + newId);
												
						// The incoming bullet is deep-copied, so the incoming Numbering keeps its
						// own object with its original id.
						NumPicBullet clone = XmlUtils.deepCopy(existingPicBullet);						
						clone.setNumPicBulletId(newId);
						numbering.getNumPicBullet().add(clone);
						
						log.debug(NumberingMerger.messages[21] + clone.getNumPicBulletId());						
						if (log.isDebugEnabled()) {
							log.debug(XmlUtils.marshaltoString(clone, true, true));
						}
						
						l.getLvlPicBulletId().setVal(newId);
						picIdMap.put(oldPicId, newId);
						
					}
					
				} else {
					log.debug(oldPicId + NumberingMerger.messages[5] + picIdMap.get(oldPicId));
					l.getLvlPicBulletId().setVal(picIdMap.get(oldPicId));
				}
			}
		}
	}
	
	/**
	 * Linear search by id; returns null when no bullet matches.
	 */
	private NumPicBullet findPicBullet(List<NumPicBullet> numPicBullets,
			BigInteger existingId) {
		
		for (NumPicBullet picBullet :numPicBullets) {
			if (picBullet.getNumPicBulletId().equals(existingId)) {
				return picBullet;
			}
		}
		
		return null;
		
		
	}
	
	/**
	 * Log texts looked up by index throughout the class; isSameDefinition also passes some of them
	 * as marshalling arguments.
	 */
	private static final String[] messages; 
	
	static {
		String[] decoded = new String[28];
		int count = 0;
		// Packed segments, each one preceded by its length
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 'C';
		int pos = -1;
		boolean lastPart = false;
		while (packedLength > 0) {
			pos++;
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 7) {
				case 0:
					key = 49;
					break;
				case 1:
					key = 52;
					break;
				case 2:
					key = 49;
					break;
				case 3:
					key = 34;
					break;
				case 4:
					key = 29;
					break;
				case 5:
					key = 108;
					break;
				default:
					key = 33;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			lastPart = true;
			packed = "";
			packedLength = packed.length();
			segmentLength = '\u0018';
			pos = -1;
		}
		messages = decoded;
	}
	

	/**
	 * Returns the smallest positive id not yet used in the target. With bullets 1, 2 and 4 present
	 * it returns 3, so gaps are filled before new ids are appended.
	 */
	private BigInteger nextPicBulletId() {
		
		int actual=0;
		BigInteger candidate;
		while (true) {
			candidate = BigInteger.valueOf(++actual);
			if (!picBulletIdExists(candidate)) {
				break;
			}
		}
		return candidate;
		
	}

	public boolean picBulletIdExists(BigInteger id) {
		for (NumPicBullet bullet : numbering.getNumPicBullet() ) {
			if (bullet.getNumPicBulletId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two nulls count as the same and one null as different. Otherwise both definitions are
	 * marshalled to strings and compared character for character.
	 */
	public static boolean isSameDefinition(AbstractNum an, AbstractNum anExisting) {
		
		if (an==null || anExisting==null ) {
			if (an==null && anExisting==null) {
				return true;
			} else {
				return false;
			}
		} else {
			String ma = XmlUtils.marshaltoString(
					(an != null ? an : anExisting), true, true, Context.jc,
					messages[22], messages[12], AbstractNum.class);
			
			String mb = XmlUtils.marshaltoString(
					anExisting, true, true, Context.jc,
					messages[25], messages[3], AbstractNum.class);
			
			boolean equalDefn = ma.equals(mb);
			log.debug(messages[13] + equalDefn);
			return equalDefn;
		}
		
	}

	/**
	 * Rewrites the numId in each style's paragraph properties through numIdMap. Ids absent from
	 * the map, styles without paragraph properties, and NumPr without a numId are left unchanged.
	 */
	void remapStyleNumIds(Styles style, Map<BigInteger, BigInteger> numIdMap) {
		
		log.debug(NumberingMerger.messages[11]);
		if (numIdMap == null) {
			log.debug(NumberingMerger.messages[23]);
			return;
		}
		
		
		for (Style s : style.getStyle()) {
			if (s.getPPr() == null) {
				continue;
			}
			log.debug(NumberingMerger.messages[27] + s.getStyleId());
			PPrBase.NumPr np = s.getPPr().getNumPr();
			if (np==null) {
				continue;
			}
			PPrBase.NumPr.NumId nId = np.getNumId();
			if (nId==null) {
				log.info(NumberingMerger.messages[17]
				              + s.getStyleId() + NumberingMerger.messages[15]);
				continue;
			}
			
			BigInteger origId = nId.getVal(); 
			BigInteger newId = numIdMap.get(origId);
			if (newId != null) {
				nId.setVal(newId);
			}
			
		}
		
	}

	/**
	 * Points each level's paragraph style at its renamed style id; ids missing from styleIdMap
	 * stay as they are.
	 */
	void remapLevelStyles(Numbering numbering, Map<String, String> styleIdMap) {
		for (AbstractNum an : numbering.getAbstractNum() ) {			
			for (Lvl lvl : an.getLvl() ) {
				if (lvl.getPStyle()==null) {
					continue;
				}
				String newStyleId = styleIdMap.get(lvl.getPStyle().getVal());
				if (newStyleId != null) {
					lvl.getPStyle().setVal(newStyleId);
				}
			}
		}
	}
	
	/**
	 * Traversal callback that rewrites paragraph numIds through numIdMap. The field must be set
	 * before traversal starts, because apply reads it for every numbered paragraph.
	 */
	public static class NumIdRemapper extends TraversalUtil.CallbackImpl {

		Map<BigInteger, BigInteger> numIdMap;

		private static final String warning; 
        
        static {
    		char[] ca = "".toCharArray();
            for (int i = 0; i < ca.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 1;
                        break;
                    case 1:
                        key = 80;
                        break;
                    case 2:
                        key = 65;
                        break;
                    case 3:
                        key = 103;
                        break;
                    case 4:
                        key = 123;
                        break;
                    case 5:
                        key = 102;
                        break;
                    default:
                        key = 45;
                        break;
                }
                ca[i] = (char) (ca[i] ^ key);
            }
    		warning = new String(ca).intern();
        }

		/**
		 * Only paragraphs are changed. It returns null for every object, and ids missing from the
		 * map are kept.
		 */
		public List<Object> apply(Object o) {
						
			if (o instanceof P ) {
				PPr pPr = ((P)o).getPPr();
				if (pPr == null) {
					return null;
				}
				PPrBase.NumPr np = pPr.getNumPr();
				if (np==null) {
					return null;
				}
				PPrBase.NumPr.NumId nId = np.getNumId();
				if (nId==null) {
					log.warn(warning);
					return null;
				}
				
				BigInteger origId = nId.getVal(); 
				BigInteger newId = numIdMap.get(origId);
				if (newId != null) {
					nId.setVal(newId);
				}
			}

			return null;
		}
	}
}
