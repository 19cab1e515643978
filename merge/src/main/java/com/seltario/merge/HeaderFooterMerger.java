/*
 * Rewrites the header and footer references of one section's properties (SectPr) in a docx4j
 * package according to a BlockRange.HfBehaviour. A null or DEFAULT behaviour leaves the references
 * as they are. Any other behaviour removes the existing references of that kind, and NONE then
 * adds a fresh blank part that the main document part references by a new relationship. New parts
 * are also put into the header or footer map given to the constructor, keyed by relationship id,
 * so the caller sees them.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.STLineSpacingRule;
import org.docx4j.wml.SectPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderFooterMerger {

    /**
     * Debug text comes from the messages array by fixed index, 0 to 6.
     */
    protected static Logger log = LoggerFactory.getLogger(HeaderFooterMerger.class);

    /**
     * Stored as passed in, not copied, so parts put here by addHeaderPart are visible to whoever
     * built this merger.
     */
    private Map<String, HeaderPart> headerParts;
    private Map<String, FooterPart> footerParts;

    HeaderFooterMerger(Map<String, HeaderPart> headerParts, Map<String, FooterPart> footerParts) {
        this.headerParts = headerParts;
        this.footerParts = footerParts;
    }

    /**
     * Unlike applyFooter, this checks styleSectPr before the behaviour and logs even when the
     * behaviour is null or DEFAULT.
     */
    public void applyHeader(BlockRange.HfBehaviour headerBehaviour, WordprocessingMLPackage targetPackage, SectPr styleSectPr) throws InvalidFormatException {
        if (null == styleSectPr) {
            log.debug(messages[2]);
            return;
        } else if (log.isDebugEnabled()) {
            log.debug(messages[0] + XmlUtils.marshaltoString(styleSectPr));
            if (headerBehaviour != null)
                log.debug(messages[3] + headerBehaviour.getDescription());
        }

        // Remove any existing header references
        if (headerBehaviour != null && !headerBehaviour.equals(BlockRange.HfBehaviour.DEFAULT)) {
            // The flag is logged before being cleared, so the debug output records that a distinct
            // first-page setting was dropped.
            if (log.isDebugEnabled()
                    && styleSectPr.getTitlePg() != null
                    && styleSectPr.getTitlePg().isVal()) {
                log.debug(messages[5]);
            }
            // Clearing titlePg stops first-page references from taking effect, and that applies to
            // the first-page footer as well as the header.
            styleSectPr.setTitlePg(null);
            List<CTRel> hdrFtrRefs = styleSectPr.getEGHdrFtrReferences();

            // Matches are collected first and removed in a second loop, because removing while
            // iterating the live list would throw ConcurrentModificationException.
            List<CTRel> matches = new ArrayList<CTRel>();
            for (CTRel r : hdrFtrRefs) {
                if (r instanceof HeaderReference) {
                    matches.add(r);
                }
            }

            for (CTRel r : matches) {
                hdrFtrRefs.remove(r);
            }

            // Behaviours other than DEFAULT and NONE stop after the removal, leaving the section
            // with no header reference of its own.
            if (headerBehaviour.equals(BlockRange.HfBehaviour.NONE)) {
                // Add an empty default header
                Relationship r = addHeaderPart(targetPackage);
                log.debug(messages[4] + r.getId());
                addHeaderReference(styleSectPr, r);
            }
            // Returning here means the trailing title-page log runs only for a null or DEFAULT
            // behaviour.
            return;
        }

        // Log telling us what is left
        if (log.isDebugEnabled()) {
            if (null != styleSectPr.getTitlePg()
                    && styleSectPr.getTitlePg().isVal()) {
                log.debug(messages[6]);
            }
        }
    }

    /**
     * Checks the behaviour before the null SectPr, and never touches titlePg, so a first-page
     * setting survives footer changes.
     */
    public void applyFooter(BlockRange.HfBehaviour footerBehaviour, WordprocessingMLPackage targetPackage, SectPr styleSectPr) throws InvalidFormatException {
        if (footerBehaviour == null || footerBehaviour.equals(BlockRange.HfBehaviour.DEFAULT)) {
            return;
        }
        if (null == styleSectPr)
            return;

        // Remove any existing footer references
        List<CTRel> hdrFtrRefs = styleSectPr.getEGHdrFtrReferences();

        List<CTRel> matches = new ArrayList<CTRel>();
        for (CTRel r : hdrFtrRefs) {
            if (r instanceof FooterReference) {
                matches.add(r);
            }
        }

        for (CTRel r : matches) {
            hdrFtrRefs.remove(r);
        }

        if (footerBehaviour.equals(BlockRange.HfBehaviour.NONE)) {
            // Add an empty default footer
            Relationship r = addFooterPart(targetPackage);
            log.debug(messages[1] + r.getId());
            addFooterReference(styleSectPr, r);
        }
    }

    /**
     * If createHeader throws, the trace is printed and the part is still added, with no content
     * set; addTargetPart assigns the relationship id that becomes the map key.
     */
    private Relationship addHeaderPart(WordprocessingMLPackage pkg) throws InvalidFormatException {
        HeaderPart part = new HeaderPart();
        try {
            part.setJaxbElement(createHeader(pkg, part));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Relationship relationship = pkg.getMainDocumentPart().addTargetPart(part);
        headerParts.put(relationship.getId(), part);
        return relationship;
    }

    /**
     * Type DEFAULT makes this reference cover every page that no first-page or even-page reference
     * claims.
     */
    public void addHeaderReference(SectPr sectPr, Relationship relationship) throws InvalidFormatException {
        HeaderReference hdRef = Context.getWmlObjectFactory().createHeaderReference();
        hdRef.setId(relationship.getId());
        hdRef.setType(HdrFtrRef.DEFAULT);
        sectPr.getEGHdrFtrReferences().add(hdRef);
    }

    /**
     * Builds a header holding only the minimal paragraph from createBlankParagraph.
     */
    private Hdr createHeader(WordprocessingMLPackage pkg, Part part) throws Exception {
        Hdr hdr = Context.getWmlObjectFactory().createHdr();
        hdr.getContent().add(createBlankParagraph());
        return hdr;
    }

    /**
     * Same flow as addHeaderPart, but the part goes into the footer map.
     */
    private Relationship addFooterPart(WordprocessingMLPackage pkg) throws InvalidFormatException {
        FooterPart part = new FooterPart();
        try {
            part.setJaxbElement(createFooter(pkg, part));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Relationship relationship = pkg.getMainDocumentPart().addTargetPart(part);
        footerParts.put(relationship.getId(), part);
        return relationship;
    }

    /**
     * Added with type DEFAULT, like addHeaderReference.
     */
    public void addFooterReference(SectPr sectPr, Relationship relationship) throws InvalidFormatException {
        FooterReference ftRef = Context.getWmlObjectFactory().createFooterReference();
        ftRef.setId(relationship.getId());
        ftRef.setType(HdrFtrRef.DEFAULT);
        sectPr.getEGHdrFtrReferences().add(ftRef);
    }

    /**
     * Builds a footer holding only the minimal paragraph from createBlankParagraph.
     */
    private Ftr createFooter(WordprocessingMLPackage pkg, Part part) throws Exception {
        Ftr ftr = Context.getWmlObjectFactory().createFtr();
        ftr.getContent().add(createBlankParagraph());
        return ftr;
    }

    /**
     * An empty header or footer still needs one paragraph, so this one is shrunk as far as the
     * properties allow, to keep the blank part from taking visible page height.
     */
    private P createBlankParagraph() {
        ObjectFactory factory = Context.getWmlObjectFactory();
        P p = factory.createP();
        PPr pPr = factory.createPPr();
        p.setPPr(pPr);
        // Font size of 2 half-points for both sz and szCs
        ParaRPr rpr = factory.createParaRPr();
        pPr.setRPr(rpr);
        HpsMeasure size = factory.createHpsMeasure();
        rpr.setSz(size);
        // Sizes are in half-points, so a value of 2 gives a 1 pt font mark.
        size.setVal(BigInteger.valueOf(2));
        HpsMeasure szCs = factory.createHpsMeasure();
        rpr.setSzCs(szCs);
        szCs.setVal(BigInteger.valueOf(2));
        // No spacing before or after, exact line height of zero
        PPrBase.Spacing spacing = factory.createPPrBaseSpacing();
        spacing.setBefore(BigInteger.ZERO);
        spacing.setAfter(BigInteger.ZERO);
        // EXACT fixes the line height at the given value instead of treating it as a minimum, so a
        // line value of 0 cannot grow to fit the font.
        spacing.setLineRule(STLineSpacingRule.EXACT);
        spacing.setLine(BigInteger.ZERO);
        pPr.setSpacing(spacing);
        return p;
    }

    /**
     * Filled once by the static initializer, and indexed 0 to 6 by the log calls above.
     */
    private static final String[] messages;

    static {
        // Decodes the log messages from two length-prefixed blocks of chunks
        String[] parts = new String[7];
        int count = 0;
        String data = "";
        int dataLen = data.length();
        int chunkLen = 20;
        int pos = -1;
        boolean secondBlock = false;
        // Each chunk starts one character past pos; after a chunk, the character at pos, read as a
        // number, gives the next chunk's length. At the end of the first block the loop resets for
        // a second block whose first chunk is 19 characters long.
        while (dataLen > 0) {
            pos++;
            // Entries fill parts in order across both blocks, so there can be at most seven chunks
            // in total.
            parts[count++] = decode(data.substring(pos, pos + chunkLen));
            pos += chunkLen;
            if (pos < dataLen) {
                chunkLen = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            dataLen = data.length();
            chunkLen = 19;
            pos = -1;
        }
        messages = parts;
    }

    /**
     * Each character is XORed with keyAt(i % 7), so the key repeats every seven characters, and
     * the result is interned.
     */
    private static String decode(String chunk) {
        char[] chars = chunk.toCharArray();
        int i = 0;
        do {
            chars[i] = (char) (chars[i] ^ keyAt(i % 7));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * i % 7 ranges from 0 to 6; indices 0 to 5 have their own case, and 6 falls to the default.
     */
    private static int keyAt(int index) {
        switch (index) {
            case 0:
                return 16;
            case 1:
                return 7;
            case 2:
                return 1;
            case 3:
                return 75;
            case 4:
                return 25;
            case 5:
                return 82;
            default:
                return 1;
        }
    }

}
