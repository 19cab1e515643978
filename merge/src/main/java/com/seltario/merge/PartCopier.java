/*
 * Copies docx4j package parts into new part objects that keep the same part name, and merges a
 * part into a target WordprocessingMLPackage. The part kinds are binary, JAXB-backed XML,
 * DrawingML, DOM-backed XML and custom XML data storage. Each static copy method first picks a
 * concrete type for the new part, then copies the content (bytes, a deep-copied JAXB tree or a
 * cloned DOM), then calls RelationshipCopier.assignPartName with a fresh PartName built from the
 * source name. The two instance methods share partNameMap: mergeRelationship fills it through
 * RelationshipCopier.renameRelatedParts, and mergePart hands it to PartMerger. Log and exception
 * texts come from the messages table, which the static initializer builds once.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBContext;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.StringTokenizer;

import org.docx4j.XmlUtils;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.DocPropsCoverPagePart;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageBmpPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageEpsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageGifPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageJpegPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageTiffPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileEmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileWmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.opendope.ComponentsPart;
import org.docx4j.openpackaging.parts.opendope.ConditionsPart;
import org.docx4j.openpackaging.parts.opendope.QuestionsPart;
import org.docx4j.openpackaging.parts.opendope.XPathsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Makes copies of parts and copies their relationships.
 */
public class PartCopier {

	protected static Logger logger = LoggerFactory.getLogger(PartCopier.class);

	/**
	 * Starts null and is assigned only by mergeRelationship, so until that method has run,
	 * mergePart passes null to PartMerger.
	 */
	Map<PartName, PartName> partNameMap = null;

	void mergePart(Part part, WordprocessingMLPackage target) throws InvalidFormatException {

		// Any exception from prepare or merge, checked or unchecked, is rewrapped as
		// InvalidFormatException, so callers handle a single type.
		try {
			PartMerger m = new PartMerger();
			m.merge(target, m.prepare(part), partNameMap);
		} catch (Exception e) {
			throw new InvalidFormatException(messages[10], e);
		}
	}

	Relationship mergeRelationship(Part sourceParent, WordprocessingMLPackage target, Part newPart) 
			throws InvalidFormatException {

		logger.debug(messages[0] + sourceParent.getPartName().getName());

		// The renaming map is computed from the new part's relationships relative to sourceParent
		// and target, and kept in the field for a later mergePart; each call replaces the previous
		// map.
		partNameMap = RelationshipCopier.renameRelatedParts(newPart.getRelationshipsPart(),
				sourceParent, target);

		return RelationshipCopier.addPart(target, newPart, sourceParent);
	}	
	
	/**
	 * Makes a copy of the given binary part.
	 */
	protected static BinaryPart copyBinaryPart(BinaryPart part) {
		
		logger.debug(messages[3] + part.getClass().getName());
		
		BinaryPart newPart = null; 
		PartName partName = part.getPartName();
		try {

			// The first matching instanceof branch wins, so a subclass of one of these types takes
			// that branch. Among the typed branches, only AlternativeFormatInputPart has its
			// content type copied explicitly; the others keep whatever their constructor sets.
			if (part instanceof AlternativeFormatInputPart) {
				newPart = new AlternativeFormatInputPart(partName);
				newPart.setContentType(new ContentType(part.getContentType()));
			} else if (part instanceof ImageEpsPart) {
				newPart = new ImageEpsPart(partName);
			} else if (part instanceof ImageGifPart) {
				newPart = new ImageGifPart(partName);
			} else if (part instanceof ImageJpegPart) {
				newPart = new ImageJpegPart(partName);
			} else if (part instanceof ImagePngPart) {
				newPart = new ImagePngPart(partName);
			} else if (part instanceof ImageTiffPart) {
				newPart = new ImageTiffPart(partName);
			} else if (part instanceof ObfuscatedFontPart) {
				newPart = new ObfuscatedFontPart(partName);
			} else if (part instanceof MetafileEmfPart) {
				newPart = new MetafileEmfPart(partName);
			} else if (part instanceof MetafileWmfPart) {
				newPart = new MetafileWmfPart(partName);
			} else if (part instanceof ImageBmpPart) {
				newPart = new ImageBmpPart(partName);
			} else if (part.getClass().getName().equals(messages[12])) {
				newPart = new BinaryPart(partName);
				newPart.setContentType(new ContentType(part.getContentType()));
				newPart.setRelationshipType(part.getRelationshipType() );
			} else {
				// Reflective no-arg construction passes no part name; the name is set later by
				// assignPartName. A class without an accessible no-arg constructor throws here and
				// ends up in the generic fallback.
				newPart = ((BinaryPart) part.getClass().newInstance());
				newPart.setContentType(new ContentType(part.getContentType()));
				newPart.setRelationshipType(part.getRelationshipType() );
			}
			
		} catch (Exception e1) {
			logger.error(messages[1] + part.getClass().getName());
			logger.warn(e1.getMessage());
			logger.info(messages[11]);
			try {
				// Fall back to a generic binary part
				newPart = new BinaryPart(partName);
				newPart.setContentType(new ContentType(part.getContentType()));
				newPart.setRelationshipType(part.getRelationshipType() );
				logger.info(messages[5]);
			} catch (InvalidFormatException e2) {
				logger.error(e2.getMessage(), e2);
			}
		}
		// The array is sized from the buffer's limit, and get advances the position of the
		// returned buffer.
		ByteBuffer buf = part.getBuffer();
		byte[] bytes = new byte[buf.limit()];
		buf.get(bytes);
		
		newPart.setBinaryData(bytes);

		logger.debug(messages[7] + newPart.getClass().getName());
		

		try {
			// A new PartName is built from the source's name string. If this fails, the stack
			// trace is printed and the copy is still returned.
			RelationshipCopier.assignPartName(newPart, new PartName(part.getPartName().getName()));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		
		return newPart;
		
	}
	
	/**
	 * Makes a copy of the given JAXB XML part,
	 * eg a StyleDefinitionsPart.
	 */
	protected static JaxbXmlPart copyJaxbXmlPart(JaxbXmlPart part) throws InvalidFormatException {
		
		logger.debug(messages[3] + part.getClass().getName());
		
		JaxbXmlPart newPart = null; 
		PartName partName = part.getPartName();
		try {

			if (part instanceof ComponentsPart) {
				newPart = new ComponentsPart(partName);
			} else if (part instanceof ConditionsPart) {
				newPart = new ConditionsPart(partName);
			} else if (part instanceof QuestionsPart) {
				newPart = new QuestionsPart(partName);
			} else if (part instanceof XPathsPart) {
				newPart = new XPathsPart(partName);
			} else if (part.getClass().getName().equals(messages[6])) {
				newPart = (JaxbXmlPart)Class.forName(messages[9]).
						getConstructor(new Class[] { partName.getClass() }).newInstance( partName );
			} else if (part instanceof DocPropsCoverPagePart) {
				newPart = new DocPropsCoverPagePart(partName);
			} else if (part instanceof RelationshipsPart) {
				// Unlike the general branch, no relationship type is copied for a
				// RelationshipsPart.
				newPart = (JaxbXmlPart)part.getClass().newInstance();
			} else {			
				newPart = ((JaxbXmlPart) part.getClass().newInstance());
				newPart.setRelationshipType(part.getRelationshipType() );
			}
		} catch (Exception e1) {
			logger.error(e1.getMessage(), e1);
			throw new InvalidFormatException(e1.getMessage(), e1);
		} 
		
		// These three kinds are deep-copied with a fixed docx4j JAXB context instead of the
		// per-part lookup in copyJaxbContent. For ThemePart, the context is also set on the new
		// part before the element is.
		if (part instanceof RelationshipsPart) {
			newPart.setJaxbElement( XmlUtils.deepCopy(
					part.getJaxbElement(), 
					org.docx4j.jaxb.Context.jcRelationships) );
		}
		else if (part instanceof CustomXmlDataStoragePropertiesPart) {
			newPart.setJaxbElement( XmlUtils.deepCopy(
					part.getJaxbElement(), 
					org.docx4j.jaxb.Context.jcCustomXmlProperties) );
		}
		else if (part instanceof ThemePart) {
			
			newPart.setJAXBContext( org.docx4j.jaxb.Context.jcThemePart );								
			newPart.setJaxbElement( XmlUtils.deepCopy(
					part.getJaxbElement(), 
					org.docx4j.jaxb.Context.jcThemePart) );
			
		} else {
			copyJaxbContent(part, newPart);
		}
		

		logger.debug(messages[7] + newPart.getClass().getName());
		
		try {
			RelationshipCopier.assignPartName(newPart, new PartName(part.getPartName().getName()));
		} catch (InvalidFormatException e) {
			logger.error(e.getMessage(), e);
		}
		
		return newPart;
		
	}
	
	/**
	 * Many JaxbXml parts have only their content to copy,
	 * by using the XmlUtils.deepCopy helper.
	 */
	private static void copyJaxbContent(JaxbXmlPart part,
			JaxbXmlPart newPart) throws InvalidFormatException {
		
		// Use the part's own JAXBContext getter, if it has one
		Method jcGetter = null;
		// getMethods includes inherited public methods in no guaranteed order. If several share
		// the looked-up name, the last one in the array is used.
		Method[] meths = part.getClass().getMethods();
		for (int i=0; i<meths.length; i++ ) {
			if (meths[i].getName().equals( messages[8]) ) {
				jcGetter = meths[i];
			}
		}	
		// Without a getter, deepCopy is called with no explicit context.
		if (jcGetter == null) {
			newPart.setJaxbElement( XmlUtils.deepCopy(
					part.getJaxbElement() ));					
		} else {
			try {
				JAXBContext jc = (JAXBContext)jcGetter.invoke(part);
				newPart.setJaxbElement(XmlUtils.deepCopy(
								part.getJaxbElement(), 
								jc) );
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new InvalidFormatException(e.getMessage(), e);
			}
		}
		// The mc choice namespaces form a space-separated string, and each token is added to the
		// copy separately. For example, "a b" results in addMcChoiceNamespace("a") and then
		// addMcChoiceNamespace("b"). An empty string adds nothing.
		if (part.getMcChoiceNamespaces().length()>0) {
			StringTokenizer st = new StringTokenizer(part.getMcChoiceNamespaces(), " ");
			while (st.hasMoreTokens()) {
				newPart.addMcChoiceNamespace(st.nextToken() );
			}
		}
	}
	
	
	
	/**
	 * Makes a copy of the given DrawingML part.
	 */
	protected static JaxbDmlPart copyDmlPart(JaxbDmlPart part) throws InvalidFormatException {
		
		logger.debug(messages[13] + part.getClass().getName());
		
		JaxbDmlPart newPart = null; 
		PartName partName = part.getPartName();
		try {
			// Chart is constructed with the part name. Other DrawingML parts are built
			// reflectively and get the source's relationship type.
			if (part instanceof Chart) {
				newPart = new Chart(partName);
			} 
			else {
				newPart = ((JaxbDmlPart) part.getClass().newInstance());
				newPart.setRelationshipType(part.getRelationshipType() );
			}
		} catch (Exception e1) {
			logger.error(e1.getMessage(), e1);
			throw new InvalidFormatException(e1.getMessage(), e1);
		} 
		
		// The content is copied through the same getter lookup as generic JAXB parts, and the mc
		// choice namespaces are carried over too.
		copyJaxbContent(part, newPart);
		

		logger.debug(messages[2] + newPart.getClass().getName());

		try {
			RelationshipCopier.assignPartName(newPart, new PartName(part.getPartName().getName()));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		
		return newPart;
		
	}
	
	
	protected static XmlPart copyXmlPart(XmlPart part) throws InvalidFormatException {
		
		logger.debug(messages[3] + part.getClass().getName());
		
		XmlPart newPart = null; 
		try {
			// A DefaultXmlPart gets its name and content type copied. Other XmlPart types use
			// their no-arg constructor. Both paths copy the relationship type.
			if (part instanceof DefaultXmlPart) {
				PartName partName = part.getPartName();		
				newPart = new DefaultXmlPart(partName);
				newPart.setContentType(new ContentType(part.getContentType()));
			} else {
				newPart = ((XmlPart) part.getClass().newInstance());
			}
			newPart.setRelationshipType(part.getRelationshipType() );
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new InvalidFormatException(e1.getMessage(), e1);
		} 
        
		Document document;
		try {
			// cloneNode(true) deep-copies the whole DOM tree, so later edits to the copy do not
			// change the source part's document.
			document = (Document)part.getDocument().cloneNode(true);		
		} catch (Docx4JException e) {
			throw new InvalidFormatException(messages[14], e);
		}
		newPart.setDocument( document );
		
		try {
			RelationshipCopier.assignPartName(newPart, new PartName(part.getPartName().getName()));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		
		return newPart;
		
	}
	
	
	protected static CustomXmlDataStoragePart copyCustomXmlDataStoragePart(CustomXmlDataStoragePart part) throws InvalidFormatException {
		
		logger.debug(messages[3] + part.getClass().getName());
		
		PartName partName = part.getPartName();		
		// The copy is always a plain CustomXmlDataStoragePart backed by a new
		// CustomXmlDataStorageImpl, whatever the source uses. Only the cloned DOM is carried over.
		CustomXmlDataStoragePart newPart = new CustomXmlDataStoragePart(partName);
		
		CustomXmlDataStorage newData = new CustomXmlDataStorageImpl();
		

		try {
			Document document = (Document)part.getData().getDocument().cloneNode(true);		
			newData.setDocument( document );
		} catch (Docx4JException e) {
			throw new InvalidFormatException(messages[4], e);
		}
		
		newPart.setData(newData);
		
		try {
			RelationshipCopier.assignPartName(newPart, new PartName(part.getPartName().getName()));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		
		return newPart;
		
	}
	
    /**
     * Filled once by the static initializer; the methods above index entries 0 to 14.
     */
    private static final String messages[];

    static {
    	String[] decoded = new String[15];
    	// Two packed segments fill the same array in turn. The second starts at the index the
    	// first returns and has its own length for its first message.
    	int count = unpack("", 18, decoded, 0);
    	unpack("", 8, decoded, count);
    	messages = decoded;
    }

    /**
     * Decodes the length-prefixed messages of a packed string into the
     * given array, starting at the given index; returns the next free index.
     */
    private static int unpack(String packed, int firstLength, String[] into, int index) {
    	// The caller supplies the length of the first message, and each later message is preceded
    	// by one char holding its length. Each char is XORed with keyAt of its position within its
    	// own message, so the key restarts for every message. For example, with a first length of
    	// 3, chars 0 to 2 form the first message and the char at position 3 gives the next length.
    	int length = firstLength;
    	int pos = 0;
    	if (packed.isEmpty()) {
    		return index;
    	}
    	while (true) {
    		char[] chars = packed.substring(pos, pos + length).toCharArray();
    		for (int i = 0; i < chars.length; i++) {
    			chars[i] = (char) (chars[i] ^ keyAt(i));
    		}
    		into[index++] = new String(chars).intern();
    		pos += length;
    		// Decoding stops once pos reaches the end of packed, and the returned index is the
    		// next free slot in into.
    		if (pos >= packed.length()) {
    			return index;
    		}
    		length = packed.charAt(pos);
    		pos++;
    	}
    }

    /**
     * XOR value for the character at the given position of an encoded message.
     */
    private static int keyAt(int position) {
    	// The key repeats every seven positions, so position 7 uses the same value as position 0
    	// and position 8 the same as position 1.
    	switch (position % 7) {
    		case 0:
    			return 32;
    		case 1:
    			return 24;
    		case 2:
    			return 44;
    		case 3:
    			return 97;
    		case 4:
    			return 29;
    		case 5:
    			return 115;
    		default:
    			return 89;
    	}
    }

}
