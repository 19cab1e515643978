/*
 * Collects the header and footer references met while docx4j's TraversalUtil walks a document.
 * getChildren decides which nodes the walk descends into: body block content, paragraphs only
 * through their section properties, section properties through their header/footer references, and
 * content controls through reflective accessors, with a generic reflective fallback for other
 * nodes. apply adds each HeaderReference or FooterReference it is given to one of two lists, in
 * visit order.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.Body;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderFooterCollector extends TraversalUtil.CallbackImpl {
	
	/**
	 * Assigned at the end of the static initializer, after the lookup table is built.
	 */
	protected static Logger log = null;
	

	/**
	 * These lists are never cleared, so reusing one collector over several traversals accumulates
	 * references from all of them.
	 */
	List<HeaderReference> headers = new ArrayList<HeaderReference>();
	List<FooterReference> footers = new ArrayList<FooterReference>();
	
		
    /**
     * Only records references and returns null for every node.
     */
    public List<Object> apply(Object o) {
    	
    	if (o instanceof HeaderReference) {
    		
    		headers.add((HeaderReference)o);
    		
    	} else if (o instanceof FooterReference) {
    		
    		footers.add((FooterReference)o);
    		
    	}

		return null;
		
    }
    
    
    @Override
    public List<Object> getChildren(Object o) {
    	
    	// Text nodes are leaves and are never searched for references.
    	if (o instanceof Text) {

    		return null;
    		
    	} else if (o instanceof List) {
    		
    		// A list passed in is treated as its own child list; the cast is unchecked.
    		return (List<Object>)o;
    		
    	} else if ( o instanceof P) {
    		
    		// A paragraph's runs are skipped; only its section properties are walked, since
    		// section breaks inside a document keep their header/footer references there.
    		PPr pPr = ((P)o).getPPr();
    		if (pPr!=null) {
    			if (((P)o).getPPr().getSectPr()!=null ) {
    				List<Object> children = new ArrayList<Object>(); 
    				children.add(((P)o).getPPr().getSectPr());
    				return children;

    			}
    		}
    		return null;
    	} else if ( o instanceof SectPr) {

			List<Object> children = new ArrayList<Object>(); 
			// This list mixes header and footer references, so apply receives both kinds from
			// here.
			children.addAll(((SectPr)o).getEGHdrFtrReferences());
			return children;
    		
    	} else if (o instanceof SdtBlock) {

    		try {
    			// Calls a no-argument method named by a table entry, then picks the content
    			// accessor by whether that method's return type name contains another entry; any
    			// failure is printed and control falls to the generic fallback.
    			Class c = o.getClass();
    			Method method = c.getMethod(strings[8] );
    			Object sdtContent = method.invoke(o);
    			
    			Method method2;
    			if (method.getReturnType().getName().contains(strings[3])){
    				method2 = sdtContent.getClass().getMethod(strings[9]);
    			} else {
    				method2 = sdtContent.getClass().getMethod(strings[4]);
    			}

    			return (List<Object>)method2.invoke(sdtContent);
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
						
    	} else if (o instanceof SdtContentBlock) {
    		
			return  ((SdtContentBlock)o).getEGContentBlockContent();
    		
    	} else if (o instanceof SdtRun) {

    		try {
    			// Same two-step reflective lookup as for block content controls, using different
    			// table entries.
    			Class c = o.getClass();
    			Method method = c.getMethod(strings[5] );
    			Object sdtContent = method.invoke(o);
    			
    			Method method2;
    			if (method.getReturnType().getName().contains(strings[1])){
    				method2 = sdtContent.getClass().getMethod(strings[7]);
    			} else {
    				method2 = sdtContent.getClass().getMethod(strings[0]);
    			}

    			return (List<Object>)method2.invoke(sdtContent);
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
			
			
    	} else if ( o instanceof Body) {

    		return ((Body)o).getEGBlockLevelElts();
    		
    	}
    	
    	// Fall back to the first declared method with the expected return type;
    	// any failure stops the search
    	try {
    		// getDeclaredMethods sees only methods declared on the node's own class, in no
    		// guaranteed order; invoking one that needs arguments throws and ends the search.
    		for (Method m : o.getClass().getDeclaredMethods() ) {
    			if( m.getReturnType().getName().equals(strings[6]) ) {
    				return(List<Object>)m.invoke(o);
    			}    			
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// Reached when no branch produced a child list; the node is treated as a leaf.
    	log.debug(strings[2]  + o.getClass().getName() ); 
    	return null;
    	
	}

	
	
	/**
	 * Ten lookup names, indexed by position and filled once during class initialization.
	 */
	private static final String[] strings;
	// Decodes the obfuscated lookup strings
	static {
		String[] strings0 = new String[10];
		int i0=0;
		String str0="";
		int len0=str0.length();
		char c0=(char)19;
		int idx0=-1;
		boolean lastPart=false;
		while (len0 > 0) {
			idx0++;
			// The next segment's length is read from the character after the previous segment.
			char[] chars=str0.substring(idx0,idx0+c0).toCharArray();
			int j=0;
			do {
				int key;
				// Each character is XORed with one of seven keys chosen by its index within the
				// segment.
				switch (j%7) {
				case 0:
					key=51;
					break;
				case 1:
					key=2;
					break;
				case 2:
					key=110;
					break;
				case 3:
					key=6;
					break;
				case 4:
					key=78;
					break;
				case 5:
					key=13;
					break;
				default:
					key=108;
					break;
				}
				chars[j]=(char)(chars[j]^key);
				j++;
			} while (j<chars.length);
			strings0[i0++]=new String(chars).intern();
			if ((idx0+=c0)<len0) {
				c0=str0.charAt(idx0);
				continue;
			}
			// Both source strings are processed in turn; the second pass sets lastPart so the loop
			// stops after it.
			if (lastPart) {
				break;
			}
			str0="";
			len0=str0.length();
			c0=(char)13;
			idx0=-1;
			lastPart=true;
		}
		strings=strings0;
		log = LoggerFactory.getLogger(HeaderFooterCollector.class);
	}

		
}
