package com.seltario.ole.markup;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.util.Random;

import org.docx4j.XmlUtils;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.ObjectFactory;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STConnectorType;
import org.docx4j.vml.officedrawing.STHrAlign;
import org.docx4j.vml.officedrawing.STInsetMode;
import org.docx4j.vml.officedrawing.STOLEDrawAspect;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.wml.CTObject;

public class ObjectBuilder {

	final static ObjectFactory factory = new org.docx4j.vml.ObjectFactory();
	final static org.docx4j.vml.officedrawing.ObjectFactory vmlOleFactory = new org.docx4j.vml.officedrawing.ObjectFactory();
	final static Random RANDOM = new Random();

	public static JAXBElement<CTObject> buildObject(boolean builtIn, EmbeddingType type,
			String relId, String imageRelId, boolean asIcon) throws OLEException {
		return buildObjectWithStyle(builtIn, type, relId, imageRelId, null, asIcon);
	}
	public static JAXBElement<CTObject> buildObjectWithStyle(boolean builtIn, EmbeddingType type,
			String relId, String imageRelId, String styleString, boolean asIcon) throws OLEException {
		return buildObjectElement(builtIn, type.getProgId(), relId, imageRelId, styleString, asIcon);
	}

	private static JAXBElement<CTObject> buildObjectElement(
			boolean builtIn, String progId, String relId, String imageRelId,
			String styleString, boolean asIcon) throws OLEException {
		org.docx4j.wml.ObjectFactory f = new org.docx4j.wml.ObjectFactory();
        CTObject ctObject = f.createCTObject();
		JAXBElement<CTObject> o = f.createRObject(ctObject);
		if (builtIn) {
			try {
				ctObject.getAnyAndAny().add(unmarshalShapeType());
			} catch (JAXBException e) {
				throw new OLEException(e);
			}
		}
		CTShape shape = createShape(styleString, imageRelId);
		String shapeId = shape.getVmlId();
		ctObject.getAnyAndAny().add(factory.createShape(shape));

		ctObject.getAnyAndAny().add(
				vmlOleFactory.createOLEObject(createOleObject(shapeId, progId,
						relId, asIcon)));

		return o;
	}

	private static CTOLEObject createOleObject(String shapeId, String progId,
			String relId, boolean asIcon) {
		CTOLEObject object = vmlOleFactory.createCTOLEObject();
		if (asIcon) {
			object.setDrawAspect(STOLEDrawAspect.ICON);
		} else {
			object.setDrawAspect(STOLEDrawAspect.CONTENT);
		}
		object.setObjectID("" + RANDOM.nextInt(Integer.MAX_VALUE));
		object.setProgID(progId);
		object.setShapeID(shapeId);
		object.setId(relId);
		object.setType(STOLEType.EMBED);
		return object;
	}


	private static JAXBElement<CTShapetype> unmarshalShapeType() throws JAXBException {
		return (JAXBElement<CTShapetype>)
			XmlUtils.unmarshalString(strings[0]);
	}

	private static CTShape createShape(String styleString, String imageRelId) {
		CTShape shape = factory.createCTShape();
		shape.setStyle(styleString);
		shape.setVmlId(strings[1]
				+ RANDOM.nextInt(Integer.MAX_VALUE));
		shape.setHralign(STHrAlign.LEFT);
		shape.setInsetmode(STInsetMode.CUSTOM);
		shape.setConnectortype(STConnectorType.STRAIGHT);
		shape.setOle("");

		CTImageData im = factory.createCTImageData();
		JAXBElement<CTImageData> img = factory.createImagedata(im);
		shape.getPathOrFormulasOrHandles().add(img);

		im.setTitle("");
		im.setId(imageRelId);

		shape.setType(strings[2]);
		return shape;
	}

	private static final String[] strings;

	static {
		String[] decoded = new String[3];
		int count = 0;
		// Packed block; after each segment comes the length of the next one.
		String packed = "";
		int pos = 0;
		int segmentLength = 766;
		while (!packed.isEmpty()) {
			decoded[count++] = decode(packed.substring(pos, pos + segmentLength));
			pos += segmentLength;
			if (pos >= packed.length()) {
				break;
			}
			segmentLength = packed.charAt(pos++);
		}
		strings = decoded;
	}

	private static String decode(String segment) {
		char[] chars = segment.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int mask;
			switch (k % 7) {
				case 0:
					mask = 48;
					break;
				case 1:
					mask = 35;
					break;
				case 2:
					mask = 17;
					break;
				case 3:
					mask = 86;
					break;
				case 4:
					mask = 31;
					break;
				case 5:
					mask = 64;
					break;
				default:
					mask = 127;
					break;
			}
			chars[k] = (char) (chars[k] ^ mask);
		}
		return new String(chars).intern();
	}
}
