/*
 * Builds PresentationML OLE object markup from docx4j and pptx4j JAXB objects and places it into
 * slides and VML drawing parts. createAlternateContent pairs a Choice, whose OLE object names a
 * VML shape through spid, with a Fallback, whose OLE object carries a picture instead.
 * insertOleIntoSlide wraps that pair in a graphic frame and appends it to the slide's shape tree.
 * The Choice's spid reads the shapeId field, which only addToVmlPart and insertIntoVmlPart set, so
 * one of them must run first on the same builder for the two ids to match. Positions flow through
 * CTTransform2D in EMU, and the VML style turns them back into points.
 */
package com.seltario.ole.markup;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.util.Calendar;
import java.util.List;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.XmlUtils;
import org.docx4j.dml.CTBlip;
import org.docx4j.dml.CTBlipFillProperties;
import org.docx4j.dml.CTGeomGuideList;
import org.docx4j.dml.CTGroupShapeProperties;
import org.docx4j.dml.CTGroupTransform2D;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTNonVisualGraphicFrameProperties;
import org.docx4j.dml.CTNonVisualGroupDrawingShapeProps;
import org.docx4j.dml.CTNonVisualPictureProperties;
import org.docx4j.dml.CTPictureLocking;
import org.docx4j.dml.CTPoint2D;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.CTPresetGeometry2D;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTStretchInfoProperties;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.GraphicData;
import org.docx4j.dml.STBlackWhiteMode;
import org.docx4j.dml.STShapeType;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.root.Xml;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTGraphicalObjectFrame;
import org.pptx4j.pml.CTGraphicalObjectFrameNonVisual;
import org.pptx4j.pml.CTOleObject;
import org.pptx4j.pml.CTOleObjectLink;
import org.pptx4j.pml.CommonSlideData;
import org.pptx4j.pml.GroupShape;
import org.pptx4j.pml.NvPr;
import org.pptx4j.pml.ObjectFactory;
import org.pptx4j.pml.Pic;
import org.pptx4j.pml.Shape;
import org.pptx4j.pml.Sld;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds OLE shapes for insertion in slides and VML parts.
 * 
 * For AlternateContent, we use requires="" for 
 * the Choice.
 */
public class OleShapeBuilder {

    /**
     * Filled once by the static block below and then read by fixed index, as markup fragments,
     * element names, a URI and an exception message.
     */
    private static final String[] lookupStrings;

    // Decodes the lookup strings, which are stored in two blocks of
    // length-prefixed, XOR-encoded chunks.
    static {
        // Capacity is fixed at 18, and the loop stores one entry per chunk, so the data blocks
        // together may hold no more than 18 chunks.
        String[] decoded = new String[18];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Only the first chunk's length is set here; each later length is read from the character
        // that follows the previous chunk.
        char chunkLength = '\t';
        int pos = -1;
        boolean secondBlock = false;
        // pos starts at -1 so the pre-increment lands on 0, and on later passes the pre-increment
        // skips the length character. With a length of 9, the first chunk is characters 0 to 8,
        // character 9 gives the next length, and the next chunk starts at 10.
        while (dataLength > 0) {
            pos++;
            decoded[count++] = decode(data.substring(pos, pos + chunkLength));
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            // When the first block runs out, the second block is loaded with its own starting
            // length; the flag ends the loop once the second block runs out too.
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u00bd';
            pos = -1;
            secondBlock = true;
        }
        lookupStrings = decoded;
    }

    /**
     * XORs each character with a key picked by its position modulo 7, so the key sequence repeats
     * every seven characters.
     */
    private static String decode(String chunk) {
        char[] chars = chunk.toCharArray();
        int position = 0;
        do {
            int key;
            switch (position % 7) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 61;
                    break;
                case 4:
                    key = 62;
                    break;
                case 5:
                    key = 61;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        } while (position < chars.length);
        // Interning lets equal results share one String instance across the table.
        return new String(chars).intern();
    }

    protected static Logger log = LoggerFactory.getLogger(OleShapeBuilder.class);
    
    /**
     * Shared JAXB factories used by every static and instance builder method.
     */
    public static final ObjectFactory pmlFactory = new ObjectFactory();
    public static final org.docx4j.dml.ObjectFactory dmlFactory = new org.docx4j.dml.ObjectFactory();
    
    // Shape added to slides once the expiry date has passed
    static Shape placeholderShape = null;
    static {
    	// Parsed once against the pptx4j JAXB context. If unmarshalling fails, the stack trace is
    	// printed and the field stays null, which addPlaceholderShape treats as nothing to add.
    	try {
	    	placeholderShape = (Shape)XmlUtils.unmarshalString(
	    			lookupStrings[1], Context.jcPML);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * VML shape number chosen most recently by addToVmlPart or insertIntoVmlPart; partIndex shifts
     * every generated shape id name into a range for this part.
     */
    private int shapeId;
    private int partIndex;
    
    public OleShapeBuilder(int partIndex) {
    	this.partIndex = partIndex;
    }
    
    /**
     * currentDate is captured once at class load, so every later comparison uses load time rather
     * than call time.
     */
    private static Calendar currentDate = Calendar.getInstance();
    private static Calendar expiryDate = Calendar.getInstance();
    
    /**
     * Create an mc:AlternateContent instance containing an OLE shape
     * in both the Choice and the Fallback.
     * 
     * @param type
     * @param objectId relationship id of the object, eg rId1
     * @param imageId relationship id of the image, eg rId1
     * @param xfrm
     * @param linked whether the object is linked rather than embedded
     * @param showAsIcon
     * @return
     */
    public AlternateContent createAlternateContent(
        EmbeddingType type, String objectId, String imageId,
        CTTransform2D xfrm,
        boolean linked, boolean showAsIcon) {

        
        // Build the mc:AlternateContent (as JAXB objects).
        AlternateContent alternateContent = new AlternateContent();


        // Choice        
        AlternateContent.Choice choice = new AlternateContent.Choice();
        choice.setRequires("");
        alternateContent.getChoice().add(choice);
        // Both branches are built from the same arguments; only the isChoice flag decides between
        // the spid reference and the picture.
        choice.getAny().add(
        		createOleObjectElement(true, type, objectId, imageId, xfrm, 
                        linked, showAsIcon));

        // Fallback
	    AlternateContent.Fallback fallback = new AlternateContent.Fallback();
	    alternateContent.setFallback(fallback);
	    fallback.getAny().add(
	    		createOleObjectElement(false, type, objectId, imageId, xfrm, 
                        linked, showAsIcon));
               
        return alternateContent;
    }
    
    private JAXBElement<CTOleObject> createOleObjectElement( boolean isChoice, 
            EmbeddingType type, String objectId, String imageId,
            CTTransform2D xfrm,
            boolean linked, boolean showAsIcon) {
	    
	    // The OLE object:
	    CTOleObject oleObject = pmlFactory.createCTOleObject();
	    
	    JAXBElement<CTOleObject> oleObjectElement =  pmlFactory.createOleObj(oleObject);
	    // Exactly one of link or embed is set: a linked object gets a link element that updates
	    // automatically, and an embedded one gets an empty embed element.
	    if (linked) {
	
	        CTOleObjectLink l = pmlFactory.createCTOleObjectLink();
	        oleObject.setLink(l);        
	        
	        l.setUpdateAutomatic(Boolean.TRUE);
	        
	    } else {
	    	
	        oleObject.setEmbed(pmlFactory.createCTOleObjectEmbed());
	    }
	    
	    oleObject.setName(type.getName());
	    oleObject.setId(objectId) ; // rel ID
	    
	    oleObject.setImgW(0);
	    oleObject.setImgH(0);
	    
	    oleObject.setProgId(type.getProgId() );  
	    
	    oleObject.setShowAsIcon(showAsIcon);
	    
	    // The Fallback object carries its own picture for readers that skip the Choice, while the
	    // Choice points at the VML shape through spid.
	    if (!isChoice) {
	    	oleObject.setPic(createPic(
	    			linked, imageId, xfrm) );
	    } else {
	        oleObject.setSpid( buildShapeIdName(shapeId) );  
	    }
	    
	    return oleObjectElement;
    }

    /**
     * Builds the picture shown for the OLE object. imageId becomes the blip's link when linked is
     * true and its embed otherwise, so it must be a relationship id of the matching kind.
     */
    public static Pic createPic( boolean linked, String imageId, 
            CTTransform2D xfrm) {
    	    	
        Pic pic = pmlFactory.createPic();
        
        Pic.NvPicPr nvPicPr = pmlFactory.createPicNvPicPr();        
        pic.setNvPicPr(nvPicPr);
        
        CTNonVisualDrawingProps cNv = dmlFactory.createCTNonVisualDrawingProps();
        nvPicPr.setCNvPr(cNv);
        cNv.setName(lookupStrings[4]);
        cNv.setId(0);
        
        CTNonVisualPictureProperties cNvPicPr = dmlFactory.createCTNonVisualPictureProperties(); 
        nvPicPr.setCNvPicPr(cNvPicPr);
        CTPictureLocking picLocks = dmlFactory.createCTPictureLocking(); 
        cNvPicPr.setPicLocks(picLocks);
        // Locks the aspect ratio so resizing in an editor keeps the image proportions.
        picLocks.setNoChangeAspect(true);
        picLocks.setNoChangeArrowheads(true);
        
        NvPr nvPr = pmlFactory.createNvPr();
        nvPicPr.setNvPr(nvPr);
        
        CTBlipFillProperties blipFill = dmlFactory.createCTBlipFillProperties();
        pic.setBlipFill(blipFill);
        CTBlip blip = dmlFactory.createCTBlip();
        blipFill.setBlip(blip);
        
        if (linked) {
        	blip.setLink(imageId);
        } else {
        	blip.setEmbed(imageId);
        }
        	
        // Empty source and fill rectangles mean no cropping, with the whole image stretched over
        // the shape bounds.
        blipFill.setSrcRect(dmlFactory.createCTRelativeRect());
        CTStretchInfoProperties stretch = dmlFactory.createCTStretchInfoProperties(); 
        blipFill.setStretch(stretch);
        stretch.setFillRect(dmlFactory.createCTRelativeRect());
        
        CTShapeProperties spPr = dmlFactory.createCTShapeProperties(); 
        pic.setSpPr(spPr);
        spPr.setXfrm(xfrm);
        CTLineProperties ln = dmlFactory.createCTLineProperties(); 
        spPr.setLn(ln);
        // With no line, no fill and a plain rectangle preset with an empty guide list, only the
        // image itself is visible.
        ln.setNoFill(dmlFactory.createCTNoFillProperties());
        
        spPr.setNoFill(dmlFactory.createCTNoFillProperties());
        
        spPr.setBwMode(STBlackWhiteMode.AUTO);
        CTPresetGeometry2D prstGeom = dmlFactory.createCTPresetGeometry2D(); 
        spPr.setPrstGeom(prstGeom);
        CTGeomGuideList avLst = dmlFactory.createCTGeomGuideList(); 
        prstGeom.setAvLst(avLst);
        prstGeom.setPrst(STShapeType.RECT);
        
        return pic;
    	
    }
	
	/**
	 * Returns without change when the shape failed to parse or the current date is not after the
	 * expiry date; otherwise appends the shape. expiryDate is static and is reset on every call.
	 */
	private static void addPlaceholderShape(Sld sld) {
		
		expiryDate.set(2024, 4, 16);
		
		if (placeholderShape==null) return;
		
		if (!currentDate.after(expiryDate)) {
			return;
		}

		// Adds the one shared Shape instance, so every slide that reaches this line receives the
		// same object. getCSld and getSpTree are not null-checked here; insertOleIntoSlide creates
		// them before calling.
		sld.getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame().add(placeholderShape);
	}
	
	/**
	 * Creates the common slide data and shape tree if they are missing, then appends the OLE
	 * graphic frame to the tree.
	 */
	public static void insertOleIntoSlide(Sld slide,  
			AlternateContent alternateContent, CTTransform2D xfrm) {	
		
		CommonSlideData cSld = slide.getCSld();
		if (cSld==null) {
			cSld = pmlFactory.createCommonSlideData();
			slide.setCSld(cSld);
		}
			
		GroupShape gs = cSld.getSpTree();
		if (gs==null) {
			gs = pmlFactory.createGroupShape();
			cSld.setSpTree(gs);
		}
		
		gs.getSpOrGrpSpOrGraphicFrame().add(createGraphicFrame(
				alternateContent, xfrm));

		// Replaces any existing non-visual and group properties of the shape tree with fresh ones
		// that have empty name and description.
		GroupShape.NvGrpSpPr nvGrpSpPr = pmlFactory.createGroupShapeNvGrpSpPr();
		gs.setNvGrpSpPr(nvGrpSpPr);
		
        CTNonVisualDrawingProps cNvPr = dmlFactory.createCTNonVisualDrawingProps();
        nvGrpSpPr.setCNvPr( cNvPr );
        cNvPr.setDescr("");
        cNvPr.setName("");
        
        CTNonVisualGroupDrawingShapeProps cNvGrpSpPr = dmlFactory.createCTNonVisualGroupDrawingShapeProps();
        nvGrpSpPr.setCNvGrpSpPr( cNvGrpSpPr );
        
        NvPr nvPr = pmlFactory.createNvPr();
        nvGrpSpPr.setNvPr(nvPr);
		
		
		CTGroupShapeProperties grpSpPr = dmlFactory.createCTGroupShapeProperties(); 
		gs.setGrpSpPr(grpSpPr);
		
		// Offset, extent, child offset and child extent are all zero, with rotation 0.
		CTGroupTransform2D xfrm2 = dmlFactory.createCTGroupTransform2D();
		grpSpPr.setXfrm(xfrm2);
		CTPositiveSize2D ext = dmlFactory.createCTPositiveSize2D();
		xfrm2.setExt(ext);
		ext.setCx( 0);
		ext.setCy( 0);
		xfrm2.setRot( 0);
		CTPoint2D off = dmlFactory.createCTPoint2D();
		xfrm2.setOff(off);
		off.setY( 0);
		off.setX( 0);
		CTPositiveSize2D chExt = dmlFactory.createCTPositiveSize2D();
		xfrm2.setChExt(chExt);
		chExt.setCx( 0);
		chExt.setCy( 0);
		CTPoint2D chOff = dmlFactory.createCTPoint2D();
		xfrm2.setChOff(chOff);
		chOff.setY( 0);
		chOff.setX( 0);
		
		// Must run after the shape tree is ensured above, because addPlaceholderShape dereferences
		// it without checks.
		addPlaceholderShape(slide);
	}
	
	private static CTGraphicalObjectFrame createGraphicFrame( 
			AlternateContent alternateContent, CTTransform2D xfrm) {
			
		
		CTGraphicalObjectFrame frame = pmlFactory.createCTGraphicalObjectFrame();
		
		Graphic graphic = dmlFactory.createGraphic();
		frame.setGraphic(graphic);
		
		GraphicData graphicData = dmlFactory.createGraphicData();
        graphic.setGraphicData( graphicData );
        // The graphicData URI comes from table entry 13, and the whole AlternateContent becomes
        // its only child.
        graphicData.setUri(OleShapeBuilder.lookupStrings[13]);
		
        graphicData.getAny().add( alternateContent);
		
        frame.setXfrm(xfrm);
		
		//  Need <p:nvGraphicFramePr>
		//    <p:cNvPr/>
		//    <p:cNvGraphicFramePr/>
		//    <p:nvPr/>

        CTGraphicalObjectFrameNonVisual nvGraphicFramePr = pmlFactory.createCTGraphicalObjectFrameNonVisual();
        frame.setNvGraphicFramePr(nvGraphicFramePr);
        
        CTNonVisualGraphicFrameProperties cNvGraphicFramePr = dmlFactory.createCTNonVisualGraphicFrameProperties();
        nvGraphicFramePr.setCNvGraphicFramePr(cNvGraphicFramePr);
        cNvGraphicFramePr.setGraphicFrameLocks(dmlFactory.createCTGraphicalObjectFrameLocking());
        
        // Name comes from table entry 2 and the description is empty; graphic frame locks are
        // present but carry no flags.
        CTNonVisualDrawingProps cNvPr = dmlFactory.createCTNonVisualDrawingProps();
        nvGraphicFramePr.setCNvPr( cNvPr );
        cNvPr.setDescr("");
        
        cNvPr.setName(OleShapeBuilder.lookupStrings[2]);
        
        NvPr nvPr = pmlFactory.createNvPr();
        nvGraphicFramePr.setNvPr(nvPr);
		
		
		return frame;
	}
		
	// Note: the first argument is the y offset, the second the x offset
	public static CTTransform2D createTransform(long y, long x,
			long cx, long cy) {
		
		// Rotation is 0 and there are no child extents. Example: createTransform(100, 200, 300,
		// 400) gives off x=200, y=100 and ext cx=300, cy=400.
		CTTransform2D xfrm = dmlFactory.createCTTransform2D();
		CTPositiveSize2D ext = dmlFactory.createCTPositiveSize2D();
		xfrm.setExt(ext);
		ext.setCx(cx);
		ext.setCy(cy);
		xfrm.setRot( 0);
		CTPoint2D off = dmlFactory.createCTPoint2D();
		xfrm.setOff(off);
		off.setY(y);
		off.setX(x);
		return xfrm;
	}
	
	public static CTTransform2D createTransformFromPixels(int y, int x,
			int cx, int cy) {
		// Each argument is scaled by pixelsToEmu; the y-then-x order matches createTransform.
		return createTransform(
				pixelsToEmu(y), pixelsToEmu(x), pixelsToEmu(cx), pixelsToEmu(cy));
	}
	
	public static CTTransform2D createTransformFromImageSize(int y, int x,
			ImageSize imageSize) {
		// Recomputes the size from pixels first; the millipoint values are then divided by 1000
		// with integer truncation, so 72500 mpt becomes 72 before scaling to 914400 EMU.
		imageSize.calcSizeFromPixels();
		int cy = imageSize.getHeightMpt()/1000;
		int cx = imageSize.getWidthMpt()/1000;
		return createTransform(
				pixelsToEmu(y), pixelsToEmu(x), pixelsToEmu(cx), pixelsToEmu(cy));
	}
	
	public static CTTransform2D createTransformForImage(BinaryPartAbstractImage imgPart, 
			int y, int x) throws OLEException {
		
		// Without image info there is no size to read, so an OLEException is thrown with table
		// entry 8 as its message.
		if (imgPart.getImageInfo()==null) {
			throw new OLEException(OleShapeBuilder.lookupStrings[8]);
		}
		
		// Same truncating millipoint-to-point step as above, with width and height read from the
		// image part's own info.
		int cy = imgPart.getImageInfo().getSize().getHeightMpt()/1000;
		return OleShapeBuilder.createTransformFromPixels(y, x, 
				imgPart.getImageInfo().getSize().getWidthMpt()/1000, cy); 
		
	}

	/**
	 * Converts offset and extent to rounded points and interleaves them with table fragments to
	 * form the VML position and size style text.
	 */
	private static String toXfrmString(CTTransform2D xfrm) {

		int x = toPoints(xfrm.getOff().getX());
		int y = toPoints(xfrm.getOff().getY());				

		int cx = toPoints(xfrm.getExt().getCx());				
		int cy = toPoints(xfrm.getExt().getCy());				
		
	    return lookupStrings[3] + x +  lookupStrings[10] + y + lookupStrings[0] +
	    		cx + lookupStrings[9] + cy + lookupStrings[6]; 
		
	}
	
	/**
	 * Float division then rounding half up: 19050 EMU is 1.5 and becomes 2.
	 */
	private static int toPoints(long emu) {
		return Math.round(emu/12700f);		
	}
	
	private static long pixelsToEmu(int pixels) {
		// Multiplies by 12700, the number of EMU in one point, so toPoints reverses it exactly: 10
		// gives 127000 EMU and back to 10. The product is formed in int before widening, so
		// callers must keep values within about ±169,093.
		return pixels * 635 * 20;
	}

    /**
     * Replaces the contents of the VML part with a single shape.
     */
    public void addToVmlPart(VMLPart vp, String imageId, CTTransform2D xfrm) 
    		throws OLEException {
	    	
			try {
				// The whole part content is replaced, so the fixed number 1025 cannot clash with
				// an existing shape.
				shapeId = 1025;
				Xml xml = buildVmlXml( shapeId,  imageId, xfrm);
				vp.setJaxbElement(xml);
			} catch (Exception e) {
				// Any failure, including unmarshalling, is wrapped in OLEException.
				throw new OLEException(e);
			}

    }
    
	/**
	 * Insert into vmlPart, which might already have other shapes
	 * in it.
	 * 
	 * @param vp
	 * @param imageId
	 * @param xfrm
	 * @throws OLEException
	 */
	public void insertIntoVmlPart(VMLPart vp, String imageId, CTTransform2D xfrm) throws OLEException {

    	
		try {
			
			// Shapes already in the part are kept; the new one is appended after them.
			Xml xml = vp.getContents();
			
			// Chosen so that the new shape's id name differs from every existing CTShape's vml id.
			shapeId = nextFreeShapeId( xml.getAny() );
			
			Object o = XmlUtils.unmarshalString(buildVmlMarkup(shapeId, imageId, xfrm) );
			xml.getAny().add(o);

		} catch (Exception e) {
			throw new OLEException(e);
		}			
		
	}
	
    private int nextFreeShapeId( List<Object> contents ) {
    	
    	boolean exists = false;
    	// The increment runs before the first check, so the search starts at 1026 and never
    	// returns 1025, the number addToVmlPart uses. Example: if ids for 1026 and 1027 exist,
    	// 1028 is returned.
    	int shapeId = 1025;
    	do {
    		shapeId++;
    		
    		exists = hasShapeWithId(contents, buildShapeIdName(shapeId) );
        	
    	} while (exists);
    	
    	return shapeId;
    }
    
    private String buildShapeIdName(int id) {
    	// Each part index shifts the number by 3072. Example: partIndex 2 and id 1026 give 1026 +
    	// 6144 = 7170, prefixed by table entry 7.
    	int actId = id + (3*(1024*partIndex));
    	return lookupStrings[7] + actId;
    }
    
    
    private static boolean hasShapeWithId(List<Object> contents, String id) {
    	
		for( Object o : contents ) {
	    	// Unwraps a JAXBElement so that wrapped shapes are compared too; entries that are not
	    	// CTShape, or that have no vml id, never match.
	    	o = XmlUtils.unwrap(o);
	    	if ( o instanceof CTShape
	    			&& ((CTShape)o).getVmlId()!=null ) {
	    		if ( ((CTShape)o).getVmlId().equals(id)) {
	    			return true;
	    		}
	    	}
	    }
		return false;

    }
    
    
	private Xml buildVmlXml(int id, String imageId, CTTransform2D xfrm) throws JAXBException {
				
		String vml = buildVmlMarkup( id,  imageId, xfrm);

		// Surrounds the single shape markup with the root fragments from entries 17 and 14 and
		// parses the result into the VML root element.
		return (Xml)XmlUtils.unmarshalString( lookupStrings[17] + vml + lookupStrings[14]); 
			
	}
	
	private String buildVmlMarkup(int id, String imageId, CTTransform2D xfrm) {

		String xfrmString = toXfrmString(xfrm);
		
		// The style is table entry 12 followed by the position and size text in points.
		String style = lookupStrings[12] + xfrmString + "";
		
		String spid = buildShapeIdName(id);
		// Concatenates the shape id name, the style and the image relationship id between fixed
		// table fragments to make the markup for one VML shape.
		return lookupStrings[15] + spid + lookupStrings[11] +
				style + 
				 lookupStrings[5] + imageId + lookupStrings[16];
		
	}
}
