package com.seltario.merge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.Node;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges the style definitions of one document into another's, and remaps
 * the style references of the merged content.
 */
public class StyleDefinitionsMerger {
	
	protected static Logger logger = LoggerFactory.getLogger(StyleDefinitionsMerger.class);

	private static final String[] STRINGS;

	// decodes the string table of this class
	static {
		String[] table = new String[68];
		int count = 0;
		String[] segments = { "", "" };
		int[] firstLengths = { '\u0016', '\u001b' };
		for (int seg = 0; seg < segments.length; seg++) {
			String data = segments[seg];
			int length = firstLengths[seg];
			int pos = 0;
			while (!data.isEmpty()) {
				char[] chars = data.substring(pos, pos + length).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					chars[j] = (char) (chars[j] ^ keyAt(j));
				}
				table[count++] = new String(chars).intern();
				pos += length;
				if (pos >= data.length()) {
					break;
				}
				length = data.charAt(pos++);
			}
		}
		STRINGS = table;
	}

	private static int keyAt(int index) {
		switch (index % 7) {
		case 0:
			return 16;
		case 1:
			return 74;
		case 2:
			return 34;
		case 3:
			return 100;
		case 4:
			return 11;
		case 5:
			return 53;
		default:
			return 59;
		}
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}
	private boolean done = false;
	private String separator = STRINGS[31];
	
	Map<String, Style> stylesById = new HashMap<String, Style>();
	Map<String, Style> stylesByName = new HashMap<String, Style>();
	
	
	protected Map<String, String> mergeStyles(
			BlockRange.StyleHandler styleHandler, 
			Styles fromStyles, 
			Styles toStyles,  
			WordprocessingMLPackage targetPackage,
			int seqId) {	
		
		if (styleHandler==null) {
			styleHandler = BlockRange.StyleHandler.USE_EARLIER;
		}
		
		// Source styles, by id
		Map<String, Style> styleMapById = new HashMap<String, Style>();
		for (Style style: fromStyles.getStyle()) {
			
			styleMapById.put(style.getStyleId(), style);
			
		}
		
		Map<String, Style> sourceParagraphStylesByName = new HashMap<String, Style>();

		// idMap allows merge to update the from document's id to 
		// a new target id
		Map<String, String> idMap = new HashMap<String, String>();
		Map<String, String> lostStyleMap = new HashMap<String, String>();
		
		StyleTree sourceStyleTree = new StyleTree(styleMapById.keySet(), styleMapById, fromStyles.getDocDefaults(), null);

		// table styles first, then paragraph and character styles
		logger.debug(STRINGS[44])		;
		mapStyleTree(styleHandler, sourceStyleTree.getTableStylesTree().getRootElement(), false, seqId, styleMapById, sourceParagraphStylesByName, idMap, lostStyleMap);
		logger.debug(STRINGS[41])		;
		if (sourceStyleTree.getParagraphStylesTree().getRootElement().getData()!=null) {
			logger.debug(STRINGS[1])		;
			if (mapStyleNode(styleHandler, sourceStyleTree.getParagraphStylesTree().getRootElement(), false, seqId, styleMapById, sourceParagraphStylesByName, idMap, lostStyleMap)) {
				mapStyleTree(styleHandler, sourceStyleTree.getParagraphStylesTree().getRootElement(), true, seqId, styleMapById, sourceParagraphStylesByName, idMap, lostStyleMap);					
			}
		} else {
			logger.debug(STRINGS[8])		;
			mapStyleTree(styleHandler, sourceStyleTree.getParagraphStylesTree().getRootElement(), false, seqId, styleMapById, sourceParagraphStylesByName, idMap, lostStyleMap);
		}
		logger.debug(STRINGS[66]);
		mapStyleTree(styleHandler, sourceStyleTree.getCharacterStylesTree().getRootElement(), false, seqId, styleMapById, sourceParagraphStylesByName, idMap, lostStyleMap);
	
		// now apply the mapped ids to the source styles
		logger.debug(STRINGS[32]);
		Style otherStyle=null;
		for (Iterator<Style> it = fromStyles.getStyle().iterator(); it.hasNext(); ) {
			otherStyle = it.next();
			
			logger.debug(STRINGS[16] + otherStyle.getStyleId() );
			
			// A style lacking a name gets its id as name
			if (otherStyle.getName()==null) {
				logger.info(STRINGS[5] + otherStyle.getStyleId() + STRINGS[28] );
				otherStyle.setName(new Style.Name());
				otherStyle.getName().setVal(otherStyle.getStyleId());
			}			
			
			String styleId = lookupMappedId(otherStyle.getStyleId(), idMap, lostStyleMap);
			
			if (styleId!=null ) {
				logger.debug(otherStyle.getStyleId() + STRINGS[23] + styleId);
				otherStyle.setStyleId(styleId);
				
				boolean defaultMatch = false;
				if (otherStyle.getType().equals(STRINGS[36]) && otherStyle.isDefault()) {
					String look = otherStyle.getName().getVal();
					defaultMatch = look.equals(STRINGS[49]);
					if (logger.isDebugEnabled()) {
						logger.debug(STRINGS[0] + look + STRINGS[2] + defaultMatch);
					}
				}
				
				if (styleHandler==BlockRange.StyleHandler.RENAME_RETAIN || defaultMatch) {
					otherStyle.getName().setVal(styleId);
				} else {
					logger.debug(styleHandler.name());
				}
				
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(otherStyle.getStyleId() + STRINGS[50]);
				}
			}
			
			if (otherStyle.isDefault()) {
				otherStyle.setDefault(Boolean.FALSE);
			}

			// update references to other styles
			if (otherStyle.getBasedOn()!=null) {
				styleId = lookupMappedId(otherStyle.getBasedOn().getVal(), idMap, lostStyleMap);
				if (styleId!=null ) {					
					otherStyle.getBasedOn().setVal(styleId);
				}
			}
			if (otherStyle.getNext()!=null) {
				styleId = lookupMappedId(otherStyle.getNext().getVal(), idMap, lostStyleMap);
				if (styleId!=null ) {					
					otherStyle.getNext().setVal(styleId);
				}
			}
			if (otherStyle.getLink()!=null) {
				styleId = lookupMappedId(otherStyle.getLink().getVal(), idMap, lostStyleMap);
				if (styleId!=null ) {					
					otherStyle.getLink().setVal(styleId);
				}
			}						
			
		}	

		// Append the styles whose names are not yet present
		logger.debug(STRINGS[14]);
		for (Iterator<Style> it = fromStyles.getStyle().iterator(); it.hasNext(); ) {
			otherStyle = it.next();
			
			Style existing = stylesByName.get(otherStyle.getName().getVal());
			if (existing==null) {
				logger.debug(STRINGS[45] + otherStyle.getName().getVal() );
				
				toStyles.getStyle().add(otherStyle);
				
				stylesByName.put(otherStyle.getName().getVal(), otherStyle);
				stylesById.put(otherStyle.getStyleId(), otherStyle);
				
			} else  {
				logger.debug(STRINGS[42], otherStyle.getName().getVal() );
			}
		}
		
		
		return idMap;
		
	}
	
	private String lookupMappedId(String s, Map<String, String> idMap, Map<String, String> lostStyleMap) {
		
		String styleId = lostStyleMap.get(s);
		if (styleId!=null) {
			return styleId;
		}		
		
		return idMap.get(s);

	}

	
	/**
	 * Maps the children of the given node; a child whose style got a new id
	 * has its own children mapped in turn.
	 */
	private void mapStyleTree(BlockRange.StyleHandler styleHandler, 
			Node<StyleTree.AugmentedStyle> node, boolean checkAll, int seqId, 
			Map<String, Style> targetStylesById, Map<String, Style> targetStylesByName, 
			Map<String, String> idMap, Map<String, String> lostStyleMap) {
		
		if (node==null) return;
		
		for (Node<StyleTree.AugmentedStyle> mynode : node.getChildren()) {

			if (mapStyleNode(styleHandler, mynode, checkAll, seqId, targetStylesById, 
					targetStylesByName, idMap, lostStyleMap) ) {
				mapStyleTree(styleHandler, mynode, true, seqId, targetStylesById, 
						targetStylesByName, idMap, lostStyleMap);
			}
			
		}
		
		
	}

	/** look for this style's equivalent among the styles merged so far, and register 
	 *  a new id for it where needed. 
	 * @param myNode
	 * @param checkAll set to true if a parent style was mapped to another id
	 * @return true if the style was mapped to another id
	 */
	private boolean mapStyleNode(BlockRange.StyleHandler styleHandler, 
			Node<StyleTree.AugmentedStyle> myNode, 
			boolean checkAll, int seqId, 
			Map<String, Style> targetStylesById, 
			Map<String, Style> targetStylesByName, 
			Map<String, String> idMap, 
			Map<String, String> lostStyleMap) {
		
		if (myNode==null) {
			logger.debug(STRINGS[54]);
			return false;
		}
		
		Style s = myNode.getData().getStyle();
		logger.debug(STRINGS[4] + s.getStyleId() );
		if (s.getType().equals(STRINGS[24])) {
			return false;			
		}
		
		if (logger.isDebugEnabled()) {
			if (s.getName()!=null) {
				logger.debug(STRINGS[9], s.getStyleId(), s.getName().getVal());
			} else {
				logger.debug(STRINGS[51], s.getStyleId(), STRINGS[17]);
			}
		}
		
		Style equivalent = null;
		if (s.getName() == null) {
			logger.warn(STRINGS[15] + s.getStyleId() + STRINGS[56] );
		} else {
			equivalent = stylesByName.get(s.getName().getVal());
			if (logger.isDebugEnabled() && equivalent==null) {
				logger.debug(STRINGS[39] + s.getName().getVal());
			}
		}
		// a style already merged under the same id
		Style sameIdStyle = stylesById.get(s.getStyleId());
		
		boolean nameMatched = false;
		boolean useEarlier = false;
		boolean fixRSID = false;	
		if (s.getType().equals(STRINGS[36]) 
				&& s.isDefault() && s.getName() != null) {
			
			String look = s.getName().getVal();
			fixRSID = look.equals(STRINGS[53]);
			logger.debug(STRINGS[46]);
		}
		
		if (checkAll) {
			logger.debug(STRINGS[18]);
			if (equivalent != null) {
				logger.debug(STRINGS[19], equivalent.getStyleId(), equivalent.getName().getVal());
				nameMatched = true;
				if (styleHandler==BlockRange.StyleHandler.USE_EARLIER) {
					logger.debug(STRINGS[37]);
					idMap.put(s.getStyleId(), equivalent.getStyleId());
					useEarlier = true;
				}
			}
		} else if (equivalent==null && !fixRSID) {
			logger.debug(STRINGS[25]);
			if (sameIdStyle == null) {
				mapStyleTree(styleHandler, myNode, false, seqId, targetStylesById, 
						targetStylesByName, idMap, lostStyleMap);
				return false;
			}
			logger.debug(STRINGS[6], s.getStyleId(), sameIdStyle.getName().getVal());
		} else if (equivalent == null) {
			logger.debug(STRINGS[67]);
		} else if (styleHandler==BlockRange.StyleHandler.USE_EARLIER) {
			logger.debug(STRINGS[62]);
			if (equivalent == sameIdStyle) {
				mapStyleTree(styleHandler, myNode, false, seqId, targetStylesById, 
						targetStylesByName, idMap, lostStyleMap);
				return false;
			}
			if (sameIdStyle == null) {
				targetStylesByName.put(equivalent.getStyleId(), s);
				idMap.put(s.getStyleId(), equivalent.getStyleId());
				return true;
			}
			if (fixRSID) {
				logger.debug(STRINGS[3]);
			} else {
				logger.debug(STRINGS[60], s.getStyleId(), sameIdStyle.getName().getVal());
			}
		} else if (stylesMatch(equivalent, s)) {
			logger.debug(STRINGS[26]);
			mapStyleTree(styleHandler, myNode, false, seqId, targetStylesById, 
					targetStylesByName, idMap, lostStyleMap);
			return false;
		}
		
		registerStyle(s, seqId, targetStylesById, targetStylesByName, idMap, lostStyleMap, nameMatched, useEarlier);
		return true;
		
	}
	
	private void registerStyle(Style s, int seqId, Map<String, Style> targetStylesById, 
			Map<String, Style> targetStylesByName, Map<String, String> idMap, 
			Map<String, String> lostStyleMap, boolean name, boolean fixRSID) {
		String newStyleId = uniqueStyleIdFromMaps(s.getStyleId(), seqId, targetStylesById, targetStylesByName);
		logger.debug(STRINGS[10] + s.getStyleId() + STRINGS[58] + newStyleId );							
		
		targetStylesByName.put(newStyleId, s);
		if (fixRSID) {
			logger.debug(STRINGS[22]);
			lostStyleMap.put(s.getStyleId(), newStyleId);
			return;
		}					
		idMap.put(s.getStyleId(), newStyleId);	
	}
	
	public static boolean stylesMatch(Style s1,Style s2) {
		
		if (s1.getStyleId()==null) {
			logger.error(STRINGS[13]
					+ XmlUtils.marshaltoString(s1) );
		}
		logger.debug(s1.getStyleId() + STRINGS[65]);
		
		// if they're based on different styles, then they're sufficiently
		// different
		if (s1.getBasedOn()!=null || s2.getBasedOn()!=null) {
			if (s1.getBasedOn()==null) {
				if (!s2.getBasedOn().getVal().equals(STRINGS[47])) {
					logger.debug(STRINGS[30] + s2.getBasedOn() );
					return false;
				}
			} else if (s2.getBasedOn()==null) {
				logger.debug(STRINGS[40]);
				return false;
			} else if (!s1.getBasedOn().getVal().equals(s2.getBasedOn().getVal())) {
				logger.debug(STRINGS[64]);
				return false;
			}
		}
		
		if (s1.getType()==null || s2.getType()==null) {
			logger.warn(STRINGS[29]);
			return false;
		}
		
		// If they are different style types, then they can't be matched.
		if (!s1.getType().equals(s2.getType())) {
			logger.debug(STRINGS[7]);
			return false;			
		}
		
		String type = s1.getType();
		
		if (type.equals(STRINGS[12])) {
			if (isSameStyleContent(s1, s2)) {
				logger.debug(STRINGS[61]);
				return true;
			}
			logger.debug(STRINGS[52]);
			return false;
		}
		if (type.equals(STRINGS[35])) {
			if (!sameParagraphProps(s1.getPPr(), s2.getPPr() )) {
				logger.debug(STRINGS[38]);
				return false;
			}
			logger.debug(STRINGS[55]);
		}
		if (sameRunProps(s1.getRPr(), s2.getRPr() )) {
			logger.debug(STRINGS[57]);
			logger.debug(STRINGS[27]);
			return true;
		}
		logger.debug(STRINGS[59]);
		return false;

	}
	
	public static boolean isSameStyleContent(Style s1, Style s2) {
		
		String styledef1, styledef2;
		
		if (s1 == null && s2 == null) return true;
		if (s1 == null || s2 == null) return false;		
		
		s1.setRsid(null);
		s2.setRsid(null);

		styledef1 = XmlUtils.marshaltoString(s1,  true, true);
		styledef2 = XmlUtils.marshaltoString(s2,  true, true);
		
		return styledef1.equals(styledef2);
		
	}
	
	public static boolean sameParagraphProps(PPr p1, PPr p2) {
		
		if (p1 == null && p2 == null) return true;
		if (p1 == null || p2 == null) return false;
		
		String pPrDef1 = XmlUtils.marshaltoString(p1, true, true);
		String pPrDef2 = XmlUtils.marshaltoString(p2, true, true);
			
		logger.debug(pPrDef1);		
		logger.debug(pPrDef2);

		return pPrDef1.equals(pPrDef2);
		
	}

	public static boolean sameRunProps(RPr r1, RPr r2) {
		
		if (r1 == null && r2 == null) return true;
		if (r1 == null || r2 == null) return false;
		
		String rPrDef1 = XmlUtils.marshaltoString(r1, true);			
		String rPrDef2 = XmlUtils.marshaltoString(r2, true);	
		
		return rPrDef1.equals(rPrDef2);
		
	}
	
	public String uniqueStyleIdFromMaps(String existingStyleId, int seq, Map<String, Style> sourceStylesById, Map<String, Style> sourceStylesByName) {
		
		String candidate = null; 
		boolean noSuffixCheck = true;
		
		boolean idIsFree = false;		
		int i = 1; 
		while (!idIsFree) {
			
			if (i>1) {
				candidate = existingStyleId + i + ""+ separator +seq;
				noSuffixCheck = false; // ie do the check
			}
			while (noSuffixCheck) {
				noSuffixCheck = false;
				candidate = existingStyleId + "" + separator +seq;
			}
			i++;

			idIsFree = isIdFree(candidate, sourceStylesById, sourceStylesByName);
			
		}
		
		return candidate;
		
	}
	
	public boolean isIdFree(String s, 
			Map<String, Style> sourceStylesById, 
			Map<String, Style> sourceStylesByName
			) {
		
		if (stylesById.get(s)!=null) return false;
		if (sourceStylesById.get(s)!=null) return false;		
		if (sourceStylesByName.get(s)!=null) return false;
		
		return true;		
	}
	
	
	public static Style findDefaultStyle(Styles styles, String type) {
		for (Style style : styles.getStyle() ) {
			if (style.isDefault()
					&& style.getType().equals(type)
				) {
				logger.debug(STRINGS[21] + (style.getName() == null ? null : style.getName().getVal()) + STRINGS[33] + style.getStyleId() + STRINGS[63] + style.getType() + STRINGS[48] );
				return style;
			}
		}
		return null;
	}

	/**
	 * Adds a default table style, with an id and a name not yet used, to the given styles.
	 *  
	 * @param targetStyles
	 * @param seq
	 */
	public void addDefaultStyle(Styles targetStyles, int seq) {
		
		// Choose appropriate name and ids for our clone
		
		Set<String> existingStyleIds = new HashSet<String>();
		Set<String> existingNames = new HashSet<String>();				
		for (Style style: targetStyles.getStyle()) {
			existingStyleIds.add(style.getStyleId());
			if (style.getName() != null) {
				existingNames.add(style.getName().getVal() );
			}
		}
		
		
		final String newStyleId = uniqueStyleIdFromSet(STRINGS[11], seq, existingStyleIds);
		
		// Create
		final Style ds = Context.getWmlObjectFactory().createStyle();
		ds.setType(STRINGS[43]);		
		ds.setStyleId(newStyleId );

		final String nameToTry = STRINGS[34];
		final String newName = uniqueStyleIdFromSet(nameToTry, seq, existingNames);
		
		Style.Name docDefaultTableName = Context.getWmlObjectFactory().createStyleName();
		docDefaultTableName.setVal(newName);
		ds.setName(docDefaultTableName);
		
		ds.setDefault(true);
		
		targetStyles.getStyle().add(ds);				
		logger.debug(STRINGS[20], newName, newStyleId );
		
	}
	
	/**
	 * @param w the id we want to give our new style
	 * @param seq counter we use for uniqueness
	 * @param existingFromIds the known existing ids
	 */
	
	private String uniqueStyleIdFromSet(String w, int seq,
			Set<String> existingFromIds) {
		
		if (!existingFromIds.contains(w)) {
			return w;
		}
		
		String candidate = null; 
		boolean idIsFree = false;		
		boolean noSuffixCheck = true;
		
		int i = 1; 
		while (!idIsFree) {
			
			if (i>1) {
				candidate = w + i + ""+ separator +seq;
				noSuffixCheck = false; // ie do the check
			}
			while (noSuffixCheck) {
				noSuffixCheck = false;
				candidate = w + "" + separator +seq;
			}
			i++;
			if (existingFromIds.contains(candidate)) {
				// no
			} else {
				// maybe
				idIsFree = true;
			}
		}
		
		return candidate;
			
	}
	
	public static class StyleRemapper extends TraversalUtil.CallbackImpl {

		Map<String, String> idMap;
		
		String defaultParaStyleId;
		Style defaultStyle;

		FontMapper fontMapper; 
		
		private Map<String, Style> stylesById = null;

		public int changeCount;

		private static final String[] STRINGS;

		// decodes the string table of this class
		static {
			String[] table = new String[11];
			int count = 0;
			String[] segments = { "", "" };
			int[] firstLengths = { '\u0004', '3' };
			for (int seg = 0; seg < segments.length; seg++) {
				String data = segments[seg];
				int length = firstLengths[seg];
				int pos = 0;
				while (!data.isEmpty()) {
					char[] chars = data.substring(pos, pos + length).toCharArray();
					for (int j = 0; j < chars.length; j++) {
						chars[j] = (char) (chars[j] ^ keyAt(j));
					}
					table[count++] = new String(chars).intern();
					pos += length;
					if (pos >= data.length()) {
						break;
					}
					length = data.charAt(pos++);
				}
			}
			STRINGS = table;
		}

		private static int keyAt(int index) {
			switch (index % 7) {
			case 0:
				return 90;
			case 1:
				return 2;
			case 2:
				return 45;
			case 3:
				return 10;
			case 4:
				return 124;
			case 5:
				return 32;
			default:
				return 24;
			}
		}
		
		public void indexStyles(Styles styles) {
			
			stylesById = new HashMap<String, Style>();
			for (Style style : styles.getStyle() ) {				
				stylesById.put(style.getStyleId(), style);				
			}		
			
		}
		
		@Override
		public List<Object> apply(Object o) {
			
			
			if (o instanceof Tbl) {
				// Table
				Tbl tbl = (Tbl)o;
				String newStyleId;
				
				// TblPr may be null
				if (tbl.getTblPr()==null) {
					tbl.setTblPr(Context.getWmlObjectFactory().createTblPr());
				}
				TblPr tblpr = tbl.getTblPr();
				CTTblPrBase.TblStyle ts = tblpr.getTblStyle();
				if (ts==null) {

					// No tblStyle element.  
					
					logger.debug(STRINGS[1]);
					if (defaultStyle == null) {
						logger.info(STRINGS[9]);
					} else {
						logger.debug(STRINGS[3] + defaultStyle.getName().getVal());
						String origStyleId = defaultStyle.getStyleId();

						newStyleId = idMap.get(origStyleId);

						tbl.getTblPr().setTblStyle(Context.getWmlObjectFactory().createCTTblPrBaseTblStyle() );
						if (newStyleId == null) {
							logger.debug(STRINGS[8] + origStyleId);
							tbl.getTblPr().getTblStyle().setVal(origStyleId);
						} else {
							logger.debug(STRINGS[4] + newStyleId); 
							tbl.getTblPr().getTblStyle().setVal(newStyleId);
						}
					}
					
				} else {
					
					// TblStyle exists
					String origStyleId = tbl.getTblPr().getTblStyle().getVal();
					logger.debug(STRINGS[7] + origStyleId);

					newStyleId = idMap.get(origStyleId);
					if (newStyleId!=null) {				
						logger.debug(STRINGS[10] + origStyleId + STRINGS[5] + newStyleId);
						tbl.getTblPr().getTblStyle().setVal(newStyleId);
					}
				}
			} else if (o instanceof P) {
				// Para

				P p = (P)o;
				String newStyleId;
				
				if (p.getPPr()==null) {
					p.setPPr(Context.getWmlObjectFactory().createPPr());
				}
				PPrBase.PStyle pstyle = p.getPPr().getPStyle();
				if (pstyle==null) {
					String origStyleId = defaultParaStyleId;
					newStyleId = idMap.get(origStyleId);
					if (newStyleId==null) {
						newStyleId = defaultParaStyleId;
					}
					p.getPPr().setPStyle( Context.getWmlObjectFactory().createPPrBasePStyle() );
					p.getPPr().getPStyle().setVal(newStyleId);
				} else {
				
					String origStyleId = pstyle.getVal();
					if (origStyleId==null) {
						logger.warn(STRINGS[6]);
						logger.warn(XmlUtils.marshaltoString(p));
					}
					newStyleId = idMap.get(origStyleId);
					if (newStyleId!=null) {
						if (logger.isDebugEnabled()) {
							logger.debug(STRINGS[2] + pstyle.getVal() + STRINGS[0] + newStyleId);
						}
						p.getPPr().getPStyle().setVal(newStyleId);
					}
				}
			}
			
			else if (o instanceof R) {
				R r = (R)o;
				
				if (r.getRPr()!=null && r.getRPr().getRFonts()!=null) {
					fontMapper.mapFonts(r.getRPr().getRFonts());
				}
				
				if (r.getRPr()==null) {
					r.setRPr(Context.getWmlObjectFactory().createRPr());
				}
				if (r.getRPr()==null || r.getRPr().getRStyle()==null) {
					return null;
				}
				RStyle rstyle = r.getRPr().getRStyle();
				
				String origStyleId = rstyle.getVal();
				String newStyleId = idMap.get(origStyleId);
				if (newStyleId!=null) {
					rstyle.setVal(newStyleId);
				} 		
					
			}
			return null;
		}
		
		@Override
		public boolean shouldTraverse(Object o){
			
			if (o instanceof P) {
				return true;
			} 
			
			return true;
		}
	}
	
}
