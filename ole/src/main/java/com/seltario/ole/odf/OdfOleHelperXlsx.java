package com.seltario.ole.odf;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbedding;
import com.seltario.ole.SheetOleEmbedder;
import com.seltario.ole.codec.EmbeddingPreview;
import com.seltario.ole.markup.OleObjectBuilder;

import java.io.IOException;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;
import org.xlsx4j.sml.ObjectFactory;

public class OdfOleHelperXlsx extends SheetOleEmbedder
{
    private static final String[] messages;

    // Messages are stored encoded; each chunk after the first is prefixed by its length.
    static {
        String[] decoded = new String[6];
        int count = 0;
        String[] packed = { "", "" };
        for (String block : packed) {
            int length = block.length();
            char chunkLength = '<';
            int pos = -1;
            if (length == 0) {
                continue;
            }
            do {
                pos++;
                decoded[count++] = decode(block.substring(pos, pos + chunkLength));
                pos += chunkLength;
                if (pos < length) {
                    chunkLength = block.charAt(pos);
                }
            } while (pos < length);
        }
        messages = decoded;
    }

    protected static Logger log = LoggerFactory.getLogger(OdfOleHelperXlsx.class);

    final static ObjectFactory objectFactory = Context.getsmlObjectFactory();


    public OdfOleHelperXlsx(SpreadsheetMLPackage pkg) {
        super(pkg);
    }

    private static String decode(String chunk) {
        char[] chars = chunk.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 7) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 8;
                    break;
                case 4:
                    key = 124;
                    break;
                case 5:
                    key = 8;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Embed an ODF (or PDF) object in the worksheet, shown as an icon.
     *
     * @param sheet
     *            The worksheet part, must not be null.
     * @param anchorLocation
     *            The location of the object in the sheet.
     * @param embeddingType
     *            The package type.
     * @param odfBytes
     *            The binary content of the ODF or PDF object.
     * @param caption
     *            The caption shown with the icon.
     * @throws OLEException
     *             throws if no asset could be created or an invalid EmbedType
     *             was passed.
     */
    public void embedUsingIcon(
        WorksheetPart sheet,
        int[] anchorLocation,
        EmbeddingType embeddingType,
        byte[] odfBytes,
        String caption) throws OLEException {

        byte[] imgData;

        EmbeddingPreview preview = new EmbeddingPreview();
        try {
            imgData = preview.createPreview(embeddingType, caption);
        } catch (IOException e) {
            throw new OLEException(messages[2], e);
        }
        addOleObject(sheet, anchorLocation, embeddingType, odfBytes, imgData, true, null);
    }

    public void embedEditInPlace(
        WorksheetPart sheet,
        int[] anchorLocation,
        EmbeddingType embeddingType,
        byte[] odfBytes,
        byte[] imageBytes,
        String mime) throws OLEException {
        byte[] imgData = imageBytes;
        if (imageBytes == null) {
            EmbeddingPreview preview = new EmbeddingPreview();
            try {
                imgData = preview.createPreview(embeddingType, null);
            } catch (IOException e) {
                throw new OLEException(messages[5], e);
            }
            mime = null;
        }
        addOleObject(sheet, anchorLocation, embeddingType, odfBytes, imgData, false, mime);
    }


    private void addOleObject(
        WorksheetPart worksheetPart,
        int[] anchorLocation,
        EmbeddingType type,
        byte[] data,
        byte[] imgData,
        boolean hideContent,
        String mime) throws OLEException {
        if (type == null
            || (!type.equals(EmbeddingType.PDF)
                && !type.equals(EmbeddingType.ODP)
                && !type.equals(EmbeddingType.ODS)
                && !type.equals(EmbeddingType.ODT))) {
            throw new OLEException(messages[4]);
        }
        try {
            // create the ole data part
            OleObjectBinaryPart oleObjectPart = OleEmbedding.createPart();
            Relationship rel = worksheetPart.addTargetPart(oleObjectPart,
                RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
            // need to write embedding first
            OleEmbedding oe = new OleEmbedding(oleObjectPart);
            oe.writeEmbedding(type);
            // then ODF package
            OdfOleStorage.write(oleObjectPart, data, hideContent);

            // create the OLE object
            // now set up a new 'legacy image' that is a link to the image containing the icon
            OleObjectBuilder builder = new OleObjectBuilder(findSheetId(worksheetPart));
            attachLegacyImage(builder, worksheetPart, anchorLocation, imgData, mime);

            // Get <oleObjects>
            CTOleObjects oleObjects = worksheetPart.getContents().getOleObjects();
            if (oleObjects==null) {
                oleObjects = objectFactory.createCTOleObjects();
                worksheetPart.getContents().setOleObjects(oleObjects);
            }

            // Create <oleObject> from OleObjectBuilder
            CTOleObject ct = builder.createEmbedded( type, rel.getId(), hideContent);

            // Add <olObject> to <oleObjects>
            oleObjects.getOleObject().add(ct);

        } catch (OLEException exception) {
            log.error(exception.getMessage(), exception);
            throw exception;
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
            throw new OLEException(exception);
        }
    }

    /**
     * Show an linked OLE object in the document.
     *
     * @param sheet
     *            The worksheet part, must not be null.
     * @param anchorLocation
     *            The location of the object in the sheet.
     * @param embeddingType
     * @param targetURL
     * @param caption
     *            The caption shown with the icon.
     * @throws OLEException
     */
    public void linkUsingIcon(
        WorksheetPart sheet,
        int[] anchorLocation,
        EmbeddingType embeddingType,
        String targetURL,
        String caption) throws OLEException {
        EmbeddingPreview preview = new EmbeddingPreview();
        byte[] imgData;
        try {
            imgData = preview.createPreview(embeddingType, caption);
        } catch (IOException e) {
            throw new OLEException(messages[5], e);
        }
        linkUsingImage(sheet, anchorLocation, embeddingType, targetURL, imgData, null);
    }

    /**
     * Show an linked OLE object in the document.
     *
     * @param sheet
     *            The worksheetPart, must not be null.
     * @param anchorLocation
     *            The location of the object in the sheet.
     * @param embeddingType
     * @param targetURL
     * @param imageBytes
     *            The image or part for the legacy image.
     * @throws OLEException
     */
    public void linkUsingImage(WorksheetPart sheet,
                               int[] anchorLocation,
                               EmbeddingType embeddingType,
                               String targetURL,
                               byte[] imageBytes)
        throws OLEException {
        linkUsingImage(sheet, anchorLocation, embeddingType, targetURL, imageBytes, null);
    }

    /**
     * Show an linked OLE object in the document.
     *
     * @param sheet
     *            The worksheetPart, must not be null.
     * @param anchorLocation
     *            The location of the object in the sheet.
     * @param embeddingType
     * @param targetURL
     * @param imageBytes
     *            The image or part for the legacy image.
     * @param mime
     *            The MIME type of the image, or null.
     * @throws OLEException
     */
    public void linkUsingImage(WorksheetPart sheet,
                               int[] anchorLocation,
                               EmbeddingType embeddingType,
                               String targetURL,
                               byte[] imageBytes,
                               String mime) throws OLEException {

        // Linking only supported for PDF, ODP, ODS and ODT objects
        if (embeddingType == null
            || (!embeddingType.equals(EmbeddingType.PDF)
                && !embeddingType.equals(EmbeddingType.ODP)
                && !embeddingType.equals(EmbeddingType.ODS)
                && !embeddingType.equals(EmbeddingType.ODT))) {
            throw new OLEException(messages[0]);
        }

        try {

            WorkbookPart wbPart = spreadsheetPackage.getWorkbookPart();

            if (wbPart == null) {
                throw new OLEException(messages[3]);
            }
            if (imageBytes == null ) {
                throw new OLEException(messages[1]);
            }

            // Create a part for the external OLE object link
            OleObjectBuilder.addExternalLink(wbPart, targetURL, embeddingType.getProgId());

            // now set up a new 'legacy image' that is a link to the image containing the icon
            OleObjectBuilder builder = new OleObjectBuilder(findSheetId(sheet));
            attachLegacyImage(builder, sheet, anchorLocation, imageBytes, mime);

            // Get <oleObjects>
            CTOleObjects oleObjects = sheet.getContents().getOleObjects();
            if (oleObjects==null) {
                oleObjects = objectFactory.createCTOleObjects();
                sheet.getContents().setOleObjects(oleObjects);
            }

            // Create <oleObject> from OleObjectBuilder
            CTOleObject ct = builder.createLinked( embeddingType.getProgId(),1);

            // Add <olObject> to <oleObjects>
            oleObjects.getOleObject().add(ct);

        } catch (OLEException exception) {
            log.error(exception.getMessage(), exception);
            throw exception;
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
            throw new OLEException(exception);
        }

    }

}
