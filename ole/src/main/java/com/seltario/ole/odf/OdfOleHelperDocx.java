package com.seltario.ole.odf;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbedding;
import com.seltario.ole.OleHelperBase;
import com.seltario.ole.codec.EmbeddingPreview;
import com.seltario.ole.codec.ImageSizeStyle;

import java.io.IOException;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdfOleHelperDocx extends OleHelperBase {

    protected static Logger log = LoggerFactory.getLogger(OdfOleHelperDocx.class);

    /**
     * Constructor.
     *
     * @param wordMLPackage the wordprocessingml package to work on.
     */
    public OdfOleHelperDocx(WordprocessingMLPackage wordMLPackage) {
        super(wordMLPackage);
    }


    /**
     * Embed an ODF document as an embedded object, shown as an icon.
     *
     * @param embeddingType Type of file to embed
     * @param odfBytes  Raw bytes of file to embed
     * @param index Location where inline object should be inserted into the 
     * opc package's document content.
     * @param caption Text to display as the icon's caption. 
     * @throws OLEException
     */
    public void embedUsingIcon(EmbeddingType embeddingType, byte[] odfBytes, int index, String caption) throws OLEException {
        EmbeddingPreview preview = new EmbeddingPreview();
        byte[] previewBytes;
        try {
            previewBytes = preview.createPreview(embeddingType, caption);
        } catch (IOException e) {
            throw new OLEException(encodedStrings[5], e);
        }
        
        insertObject(embeddingType, index, odfBytes, null, previewBytes, 
                true, preview.getProgId(), preview.getDisplaySize());
    }

    /**
     * Embed an ODF document as an embedded object, with the supplied image as the preview.
     *
     * <p>If no image is supplied, a default preview is generated.</p>
     *
     * @param embeddingType Type of file to embed
     * @param odfBytes  Raw bytes of file to embed
     * @param index Location where inline object should be inserted into the 
     * opc package's document content.
     * @param imageBytes the preview image
     * @throws OLEException
     */
    public void embedEditInPlace(EmbeddingType embeddingType, byte[] odfBytes, int index, byte[] imageBytes) throws OLEException {

        if (imageBytes == null) {
            EmbeddingPreview preview = new EmbeddingPreview();
            try {
                imageBytes = preview.createPreview(embeddingType, null);
            } catch (IOException e) {
                throw new OLEException(encodedStrings[2], e);
            }
        }
        
        insertObject(embeddingType, index, odfBytes, null, imageBytes, false, 
                null, null);
    }

    /**
     * Link to an external ODF document, shown as an icon.
     *
     * @param embeddingType EmbeddingType.ODP, EmbeddingType.ODS, EmbeddingType.ODT
     * 
     * @param targetURL the URL of the embedding (usually a file: URL)
     * @param index Location where inline object should be inserted into the 
     *          opc package's document content (ie paragraph number).
     * @param caption Text to display as the icon's caption.
     * @throws OLEException
     */
    public void linkUsingIcon(EmbeddingType embeddingType, String targetURL, int index, String caption) throws OLEException {
        EmbeddingPreview preview = new EmbeddingPreview();
        byte[] previewBytes;
        try {
            previewBytes = preview.createPreview(embeddingType, caption);
        } catch (IOException e) {
            throw new OLEException(encodedStrings[2], e);
        }
        
        insertObject(embeddingType, index, null, targetURL, previewBytes,
                true, preview.getProgId(), preview.getDisplaySize());
    }
    
    /**
     * Link to an external ODF document, with the supplied image as the preview.
     *
     * @param embeddingType EmbeddingType.ODP, EmbeddingType.ODS, EmbeddingType.ODT
     * @param targetURL the URL of the embedding (usually a file: URL)
     * @param index Location where inline object should be inserted into the
     * opc package's document content.
     * @param imageBytes the preview image
     * @throws OLEException
     */
    public void linkUsingImage(EmbeddingType embeddingType, String targetURL, int index, byte[] imageBytes) throws OLEException {

        linkUsingImage(embeddingType, targetURL, index, imageBytes, null, null);
    }

    /**
     * Link to an external ODF document, with the supplied image as the preview.
     *
     * @param embeddingType EmbeddingType.ODP, EmbeddingType.ODS, EmbeddingType.ODT
     * @param targetURL the URL of the embedding (usually a file: URL)
     * @param index Location where inline object should be inserted into the
     * opc package's document content.
     * @param imageBytes the preview image
     * @param mime the MIME type of the image
     * @param style the style. Null is acceptable 
     * @throws OLEException
     */
    public void linkUsingImage(EmbeddingType embeddingType, String targetURL, int index, byte[] imageBytes, String mime, String style) throws OLEException {

        insertObject(embeddingType, index, null, targetURL, imageBytes, false, 
                mime, style);
    }
    
    

    /**
     *
     * Embed an ODF as an embedded object, with an icon preview.
     *
     * @param embeddingType
     * @param odfBytes
     * @param caption the text to draw on the icon
     * @return the R containing the requested object
     * @throws OLEException
     */
    public R embedUsingIcon(EmbeddingType embeddingType, byte[] odfBytes, String caption) throws OLEException {
        EmbeddingPreview preview = new EmbeddingPreview();
        byte[] previewBytes;
        try {
            previewBytes = preview.createPreview(embeddingType, caption);
        } catch (IOException e) {
            throw new OLEException(encodedStrings[2], e);
        }
        return addObject(embeddingType, odfBytes, null, previewBytes, 
                true, preview.getProgId(), preview.getDisplaySize());
    }
    
    
    /**
     * Embed the supplied ODF, with the supplied image as the preview.
     *
     * @param embeddingType
     * @param odfBytes ODF bytes
     * @param imageBytes the preview image 
     * @return the R containing the requested object
     * @throws OLEException
     */
    public R embedEditInPlace(EmbeddingType embeddingType, byte[] odfBytes, byte[] imageBytes) throws OLEException {
        if (imageBytes == null) {
            EmbeddingPreview preview = new EmbeddingPreview();
            try {
                imageBytes = preview.createPreview(embeddingType, null);
            } catch (IOException e) {
                throw new OLEException(encodedStrings[2], e);
            }
        }
        return addObject(embeddingType, odfBytes, null, imageBytes, 
                false, null, null);
    }

    /**
     *
     * Link to an external ODF, with an icon as the preview image.
     *
     * @param embeddingType
     * @param targetURL the URL of the embedding (usually a file: URL)
     * @param caption the text to draw on the icon
     * @return the R containing the requested object
     * @throws OLEException
     */
    public R linkUsingIcon(EmbeddingType embeddingType, String targetURL, String caption) throws OLEException {
        EmbeddingPreview preview = new EmbeddingPreview();
        byte[] previewBytes;
        try {
            previewBytes = preview.createPreview(embeddingType, caption);
        } catch (IOException e) {
            throw new OLEException(encodedStrings[2], e);
        }
        return addObject(embeddingType, null, targetURL, previewBytes, 
                true, preview.getProgId(), preview.getDisplaySize());
    }

    /**
     *
     * Link to an external ODF, with the supplied image as the preview.
     *
     * @param embeddingType
     * @param targetURL the URL of the embedding (usually a file: URL)
     * @param imageBytes the preview image
     * @return the R containing the requested object
     * @throws OLEException
     */
    public R linkUsingImage(EmbeddingType embeddingType, String targetURL, byte[] imageBytes) throws OLEException {

        return linkUsingImage(embeddingType, targetURL, imageBytes, null, null);
    }

    /**
     * Link to an external ODF, with the supplied image as the preview.
     *
     * @param embeddingType
     * @param targetURL the URL of the embedding (usually a file: URL)
     * @param imageBytes the preview image
     * @param mime the MIME type of the image
     * @param style the style. Null is acceptable 
     * @return the R containing the requested object
     * @throws OLEException
     */
    public R linkUsingImage(EmbeddingType embeddingType, String targetURL, byte[] imageBytes, String mime, String style) throws OLEException {

        return addObject(embeddingType, null, targetURL, imageBytes, false, 
                mime, style);
    }
    

    private R addObject(EmbeddingType embeddingType, byte[] bytes, String targetURL, 
                byte[] previewBytes, boolean useIcon, String mime, String style) 
                throws OLEException {    
        return insertObject(embeddingType, null, bytes, targetURL, previewBytes, useIcon, mime, style);
    }
    
    private R insertObject(EmbeddingType embeddingType, Integer index, byte[] bytes, String targetURL, 
                byte[] previewBytes, boolean useIcon, String mime, String style) 
                throws OLEException {    
        
        if (embeddingType==null) {
            throw new OLEException(encodedStrings[0]);
        }

        if (embeddingType.equals(EmbeddingType.PDF)) {
            // supported
        } else if (embeddingType.equals(EmbeddingType.ODP)) {
            // supported
        } else if (embeddingType.equals(EmbeddingType.ODS)) {
            // supported
        } else if (embeddingType.equals(EmbeddingType.ODT)) {
            // supported
        } else {
            throw new OLEException(encodedStrings[0] );
        }
        
        if (previewBytes == null) {
            throw new OLEException(encodedStrings[1]);
        }

        try {
            
            // without content bytes, the object is a link to targetURL
            boolean preExisting = bytes==null;
            Relationship rOle = null;
            if (preExisting) {
                Relationship rel = new ObjectFactory().createRelationship();
                rel.setType(encodedStrings[4]);
                rel.setTarget(targetURL);
                rel.setTargetMode(encodedStrings[3]);
                this.mainDocumentPart.getRelationshipsPart().addRelationship(
                    rel);    
                rOle = rel;
            } else {
                // Add embedded ODF file to the document
                OleObjectBinaryPart oleObjectPart = new OleObjectBinaryPart();            
                rOle = this.mainDocumentPart.addTargetPart(oleObjectPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);            
                OleEmbedding oef = new OleEmbedding(oleObjectPart);        
                oef.writeEmbedding( embeddingType);            
                OdfOleStorage.write(oleObjectPart, bytes, useIcon);                
            }
            
            // add preview image
            BinaryPartAbstractImage imagePart 
                =  BinaryPartAbstractImage.createImagePart(wordprocessingMLPackage,  
                        this.wordprocessingMLPackage.getMainDocumentPart(), 
                        previewBytes, mime);
            
            if (style==null) {
                style = ImageSizeStyle.toDisplaySize(imagePart);
            }
            
            String rId = imagePart.getSourceRelationship().getId();
            
            if (index == null) {
                R result = buildObject(embeddingType, style, preExisting, 
                        rOle, rId, useIcon);
                busy = false;
                return result;
            }

            buildObjectAt(index.intValue(), embeddingType, style, preExisting, 
                    rOle, rId, useIcon);
            
            busy = false;
            return null;
            
        } catch (OLEException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e); 
            throw new OLEException(e);
        }
    }

    private static final String[] encodedStrings;

    // String table, stored as XOR-masked chunks; each chunk after the first in a block is led by its length
    static {
        String[] packedBlocks = { "", "" };
        int[] firstChunkLengths = { 60, 77 };
        int[] key = { 41, 24, 58, 96, 110, 44, 28 };
        String[] strings = new String[6];
        int count = 0;
        for (int block = 0; block < packedBlocks.length; block++) {
            String packed = packedBlocks[block];
            int chunkLength = firstChunkLengths[block];
            int pos = 0;
            while (!packed.isEmpty()) {
                char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    chars[k] = (char) (chars[k] ^ key[k % key.length]);
                }
                strings[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= packed.length()) {
                    break;
                }
                chunkLength = packed.charAt(pos);
                pos++;
            }
        }
        encodedStrings = strings;
    }
}
