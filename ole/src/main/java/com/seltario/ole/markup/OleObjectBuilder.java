/*
 * Builds SpreadsheetML OLE markup with docx4j and xlsx4j: oleObject elements for embedded or
 * linked objects, external link parts registered on a workbook, and VML shapes written into or
 * appended to a VMLPart. writeShape and appendShape store the numeric shape id in the instance
 * field, and createEmbedded and createLinked copy that field into the oleObject, so a shape must
 * be written before its oleObject is built for the two to share an id. Each id joins idPrefix,
 * padded to three digits, with a three-digit counter. Markup fragments and messages are taken by
 * index from the static string table.
 */
package com.seltario.ole.markup;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import jakarta.xml.bind.JAXBException;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.ExternalLinkPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.root.Xml;
import org.xlsx4j.sml.CTExternalLink;
import org.xlsx4j.sml.CTExternalReference;
import org.xlsx4j.sml.CTExternalReferences;
import org.xlsx4j.sml.CTOleItem;
import org.xlsx4j.sml.CTOleItems;
import org.xlsx4j.sml.CTOleLink;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.STDvAspect;
import org.xlsx4j.sml.STOleUpdate;

public class OleObjectBuilder {
	
	/**
	 * Static, so every builder shares one factory for xlsx4j elements.
	 */
	static final ObjectFactory factory = new ObjectFactory();	
	/**
	 * Holds the id from the latest writeShape or appendShape call; it stays 0 until one of them
	 * runs, and buildObject, createLinked and formatShapeId all read it.
	 */
	private int shapeId;	
	/**
	 * Supplies the leading three digits of every shape id; buildIdString rejects values above 999.
	 */
	long idPrefix;
	
	public static int guard;
	
	/**
	 * Filled once by the static initializer and read only by fixed index.
	 */
	private static final String[] strings;
	
	// The string table is stored as chunks of length-prefixed segments,
	// each segment masked with a repeating 7-character XOR key.
	static {
		String[] decoded = new String[18];
		// The first chunk's count becomes the second chunk's start index, so the second chunk's
		// segments are stored after the first's.
		int count = decodeChunk("", 18, decoded, 0);
		decodeChunk("", 70, decoded, count);
		strings = decoded;
	}
	
	/**
	 * Reads a first segment of firstLength chars, then treats the char after each segment as the
	 * length of the next one, storing segments from index count onward; for example, firstLength
	 * 2, a third char of value 2 and a data length of 5 give segments [0,2) and [3,5) and return
	 * count+2. Empty data stores nothing and returns count unchanged.
	 */
	private static int decodeChunk(String data, int firstLength, String[] target, int count) {
		int pos = 0;
		int length = firstLength;
		if (data.isEmpty()) {
			return count;
		}
		while (true) {
			target[count++] = decodeSegment(data.substring(pos, pos + length));
			pos += length;
			if (pos >= data.length()) {
				return count;
			}
			// The char's numeric code is used as a length, not as text.
			length = data.charAt(pos);
			pos++;
		}
	}
	
	private static String decodeSegment(String segment) {
		char[] chars = segment.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 96;
					break;
				case 1:
					mask = 106;
					break;
				case 2:
					mask = 29;
					break;
				case 3:
					mask = 78;
					break;
				case 4:
					mask = 70;
					break;
				case 5:
					mask = 90;
					break;
				default:
					mask = 122;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		// Interning lets equal table entries share one String instance.
		return new String(chars).intern();
	}
	
	public OleObjectBuilder(long idPrefix) {
		this.idPrefix = idPrefix;
	}
	
	/**
	 * Takes both the ProgID and the name from the embedding type and delegates to buildObject.
	 */
	public CTOleObject createEmbedded(EmbeddingType inputEmbeddingType,
			String rId, boolean showAsIcon) {
					
		return buildObject(inputEmbeddingType.getProgId(), inputEmbeddingType.getName(), rId, showAsIcon);
	}
	
	private CTOleObject buildObject(String progId, String name, String rId, boolean showIcon) {
		
		CTOleObject ole = factory.createCTOleObject();
		// The icon flag chooses the icon aspect; otherwise the object shows its content.
		if (showIcon) {
			ole.setDvAspect( STDvAspect.DVASPECT_ICON);
		} else {
			ole.setDvAspect( STDvAspect.DVASPECT_CONTENT); 
		}
		// Copies the id set by the last writeShape or appendShape; it is 0 if neither has run.
		ole.setShapeId(shapeId);
		
		// <oleObject progId="Package" shapeId="_x0000_i1026" 
		// r:id="rId1" />
		ole.setProgId(progId); // <oleObject progId="Document" 
		
		ole.setId(rId);
		
		return ole;
	}

	public CTOleObject createLinked(String progId, int index) {
		
		CTOleObject ole = factory.createCTOleObject();
		
		// The link text is the index followed by a fixed table suffix, and OLEUPDATE_ALWAYS asks
		// for the link to refresh on every update.
		ole.setLink( index + strings[14]);
		ole.setShapeId(shapeId);
		ole.setOleUpdate( STOleUpdate.OLEUPDATE_ALWAYS);
		ole.setProgId(progId); // <oleObject progId=
		
		return ole;
	}

	/**
	 * Creates a uniquely named external link part holding externalLink, oleLink, oleItems and one
	 * oleItem, registers it in the workbook's externalReferences, and links the part to targetURL
	 * through its own relationship. It returns the list size after the add, which is the new
	 * reference's 1-based position: with two existing references it returns 3.
	 */
	public static int addExternalLink(WorkbookPart workbookPart, String targetURL, String progId) throws OLEException, InvalidFormatException {
		
		// create external link part
		String nextId = workbookPart.getRelationshipsPart(true).getNextId();
		String externalLinkName = PartName.generateUniqueName(workbookPart, nextId, 
				strings[0], "", strings[4]);
		
		ExternalLinkPart externalLinkPart = new ExternalLinkPart( 
				new PartName(externalLinkName));
		
		// <externalLink...
		CTExternalLink ctExternalLink = factory.createCTExternalLink();
		externalLinkPart.setJaxbElement(factory.createExternalLink(ctExternalLink));
		
		// 	 	<oleLink r:id="rId1" progId="Package">
		CTOleLink oleLink = factory.createCTOleLink();
		ctExternalLink.setOleLink(oleLink);
		
		//   <oleItems>
		CTOleItems oleItems = factory.createCTOleItems();
		oleLink.setOleItems(oleItems);
		
		//     <oleItem name="" advise="true" preferPic="true"/>
		CTOleItem oleItem = factory.createCTOleItem();
		oleItems.getOleItem().add(oleItem);
		oleItem.setName("");
		oleItem.setAdvise(true);
		oleItem.setPreferPic(true);
				
		
		// update the workbook 						
		CTExternalReferences externalReferences;
		// Reading the workbook contents can throw, so failures are wrapped in OLEException; the
		// first link in a workbook also creates the externalReferences container.
		try {
            // Workbook has existing external references?
            externalReferences = workbookPart.getContents().getExternalReferences();
            if (externalReferences == null) {
            	externalReferences = factory.createCTExternalReferences();
            	workbookPart.getContents().setExternalReferences(externalReferences);
            }		
		} catch (Exception e) {
			throw new OLEException(e);
		} 			
            
		// Add my external reference
		CTExternalReference ref = factory.createCTExternalReference();				
		// addTargetPart creates the workbook-to-part relationship, and its id is what ties the
		// externalReference to the new part.
		String relId = workbookPart.addTargetPart( externalLinkPart).getId();
		ref.setId(relId);
		externalReferences.getExternalReference().add(ref);
		
		// Now add the Relationship
		org.docx4j.relationships.ObjectFactory rels = new org.docx4j.relationships.ObjectFactory();
		Relationship rel = rels.createRelationship();
		rel.setType( strings[2] );
		rel.setTarget( targetURL );		
		rel.setTargetMode( strings[6] );
		
		// The relationship is added to the part before its id is read for the oleLink below.
		externalLinkPart.getRelationshipsPart(true).addRelationship(rel);
		
		oleLink.setId(rel.getId());
		oleLink.setProgId(progId);
		
		return externalReferences.getExternalReference().size();
	}

	/**
	 * Replaces the whole VMLPart content with a new root holding one shape, always numbered with
	 * counter 25: idPrefix 1 gives "100"+"025", that is 100025.
	 */
	public void writeShape(VMLPart part, String imageRelId, int[] coords, String fileName) throws OLEException {
		
		try {
			// <v:shape id="_x0000_i1025" type="#_x0000_t75" 
    		// style='width:467.25pt;height:118.5pt'
    		// o:ole="">    	   
			
			shapeId = buildId(25);
			part.setJaxbElement(
					parseShapeXml(imageRelId, 
							joinCoordinates(coords), 
							fileName)
				);
			
		} catch (Exception e) {
			throw new OLEException(e);
		} 	
		
	}

	/**
	 * Requires exactly eight values and throws OLEException otherwise; each of the first seven is
	 * followed by a table separator, while the eighth has none.
	 */
	private static String joinCoordinates(int[] coords) throws OLEException {
		if (coords==null || coords.length!=8) {
			throw new OLEException(strings[15]);
		}
		
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<coords.length; i++) {
			if (i<=6) {
				sb.append((coords[i] + strings[9]) );
			} else {
				sb.append(coords[i]);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Keeps the existing shapes and adds one more, choosing the first free counter, and adds the
	 * unmarshalled fragment straight to the existing root's list.
	 */
	public void appendShape(VMLPart part, String imageRelId, int[] coords, String fileName) throws OLEException {
		
		try {
			// <v:shape id="_x0000_i1025" type="#_x0000_t75" 
    		// style='width:467.25pt;height:118.5pt'
    		// o:ole="">    	   
			
			shapeId = nextShapeId( part.getContents().getAny());  
			

			String subXml = buildShapeXml(imageRelId, 
					joinCoordinates(coords), 
					fileName);
			
			part.getContents().getAny().add( XmlUtils.unmarshalString(subXml) );
			
			
		} catch (Exception e) {
			throw new OLEException(e);
		} 
		
		
	}
	
	
	/**
	 * Tries counters from 26 upward and stops at the first one whose id string no existing shape
	 * uses; with only counter 26 taken, it returns the id for 27.
	 */
	private int nextShapeId(List<Object> jaxbElements) {

		// what's the next available shape id?
		int n=25;
		boolean found = false;
		do {
			n++;
			found = containsShape(jaxbElements, buildIdString(n));
		} while (found);
		
		return buildId(n);
	}
	
	
	/**
	 * Right-pads the prefix and left-pads n to three digits each, then parses the joined text:
	 * prefix 7 and n 26 give "700026", that is 700026. If the joined digits exceed the int range,
	 * parseInt throws NumberFormatException.
	 */
	private int buildId(int n) {
		
		StringBuilder sb = new StringBuilder();
		return Integer.parseInt(sb.append(StringUtils.rightPad("" + idPrefix, 3,'0'))
				.append(StringUtils.leftPad("" + n, 3,'0'))
				.toString());
	}
	
	/**
	 * Builds the same six digits as buildId after a table prefix, giving the string form that
	 * containsShape compares against.
	 */
	private String buildIdString(int n) {
		
		if (idPrefix>999) {
			throw new RuntimeException(strings[13]);
		}
		
		StringBuilder sb = new StringBuilder();
		return sb.append(strings[8])
			.append(StringUtils.rightPad("" + idPrefix, 3,'0'))
			
			.append(StringUtils.leftPad("" + n, 3,'0'))
			.toString();
		
	}

	private String formatShapeId() {
		
		StringBuilder sb = new StringBuilder();
		return sb.append(strings[3]).append(shapeId).toString();
		
	}

	/**
	 * Unwraps JAXBElement wrappers and compares only CTShape vml ids; other elements and shapes
	 * without an id never match.
	 */
	private static boolean containsShape(List<Object> jaxbElements, String shapeId) {
		
		for (Object o : jaxbElements ) {
			o = XmlUtils.unwrap(o);
			if (o instanceof CTShape ) {
				CTShape shape = (CTShape)o;
				if ( shape.getVmlId()!=null 
						&& shape.getVmlId().equals(shapeId) ) {
					return true;
				}
			}
		}
		return false;
		
	}

	/**
	 * Wraps the fragment in the table's opening and closing root markup so that it unmarshals as
	 * the VML Xml root.
	 */
	private Xml parseShapeXml(String imageRelId, String coordinates, String fileName) throws JAXBException {
		
		String subXml = buildShapeXml(imageRelId, coordinates, fileName);
		
		subXml = strings[17] 
			+ subXml 
			+ strings[10];		
		return (Xml) XmlUtils.unmarshalString(subXml);	
	}
	
	/**
	 * Substitutes a table default for a null fileName and escapes the name for XML 1.0, so quotes
	 * or ampersands in it cannot break the attribute.
	 */
	private String buildShapeXml(String imageRelId, String coordinates, String fileName) {

		if (fileName==null) {
			fileName = strings[7];
		}
		
			String shapeId = formatShapeId();
			String name = StringEscapeUtils.escapeXml10(fileName);
			
			return strings[1]+ shapeId + strings[16]  
					+ name 
					+ strings[12]
					 + imageRelId
					+ strings[5] + coordinates + strings[11];
	}
	
}
