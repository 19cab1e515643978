/*
 * Gathers footnote and endnote reference elements from a docx4j content tree into two maps keyed
 * by reference id. walkJAXBElements walks the tree depth-first and passes each child to apply
 * before descending into it. It keeps a JAXBElement wrapper only around a reference, so apply can
 * tell the two kinds apart by element name. The maps are package-visible fields that fill up as a
 * side effect of the walk. Log messages and the names compared come from a string table built once
 * in the static initializer.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.CTFtnEdnRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collect footnote reference elements, and endnote reference elements
 */
public class NoteRefCollector extends TraversalUtil.CallbackImpl {
    /**
     * Assigned at the end of the static initializer, after the string table is built.
     */
    protected static Logger log;

    /**
     * A later reference with the same id replaces the earlier entry, so each id keeps only its
     * last element.
     */
    Map<BigInteger, CTFtnEdnRef> footnotes = new HashMap<BigInteger, CTFtnEdnRef>();
    Map<BigInteger, CTFtnEdnRef> endnotes = new HashMap<BigInteger, CTFtnEdnRef>();

    @Override
    public void walkJAXBElements(Object parent) {
        // getChildren and shouldTraverse come from the docx4j callback base class, and a null
        // child list ends recursion at this node.
        List children = getChildren(parent);
        if (children != null) {
            for (Object o : children) {
                if (o instanceof JAXBElement) {
                    // Note references stay wrapped, so apply can read the element name
                    Object unwrapped = XmlUtils.unwrap(o);
                    // Any other wrapped value is unwrapped before apply and recursion, so both see
                    // the underlying object.
                    if (!(unwrapped instanceof CTFtnEdnRef)) {
                        o = unwrapped;
                    }
                }

                this.apply(o);

                // A parent is always applied before its children are visited.
                if (this.shouldTraverse(o)) {

                    walkJAXBElements(o);
                }
            }
        }
    }

    /**
     * Record a wrapped footnote / endnote reference by its id,
     * choosing the map by the element name.
     * An unwrapped reference is only warned about.
     */
    public List<Object> apply(Object o) {

        // A bare reference carries no element name, so it cannot be assigned to either map.
        if (o instanceof CTFtnEdnRef) {
            log.warn(strings[3]);
            return null;
        }

        // Anything that is not a reference, wrapped or not, is ignored silently.
        Object unwrapped = XmlUtils.unwrap(o);
        if (!(unwrapped instanceof CTFtnEdnRef)) {
            return null;
        }
        CTFtnEdnRef fn = (CTFtnEdnRef) unwrapped;
        // Only the local part of the name is compared, so the namespace is not checked.
        if (o instanceof JAXBElement) {
            JAXBElement element = (JAXBElement) o;
            if (element.getName().getLocalPart().equals(strings[2])) {

                footnotes.put(fn.getId(), fn);

            } else if (element.getName().getLocalPart().equals(strings[1])) {
                endnotes.put(fn.getId(), fn);
            } else {
                // A wrapped reference with any other name is logged and not recorded.
                log.error(element.getName().getLocalPart());
            }
            return null;
        }

        // Reached when o unwraps to a reference but is neither a reference itself nor a
        // JAXBElement; its class name is logged.
        log.error(strings[0] + o.getClass().getName());
        return null;
    }

    static
    {
        // Decode the string table: each entry is XOR-ed with a 7-value key
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int partLength = 15;
        int offset = -1;
        boolean lastBlock = false;
        while (packedLength > 0)
        {
            // The increment skips the length char stored before each entry; starting at -1 makes
            // the first entry begin at 0.
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int index = 0;
            do
            {
                int key;
                switch (index % 7)
                {
                    case 0:
                        key = 4;
                        break;
                    case 1:
                        key = 52;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 61;
                        break;
                    case 4:
                        key = 116;
                        break;
                    case 5:
                        key = 37;
                        break;
                    default:
                        key = 57;
                        break;
                }
                // Each char is XOR-ed in place with the key picked by its position mod 7, so the
                // key restarts at every entry.
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();

            // When one packed string is used up, the loop restarts once on a second one with a
            // first entry length of 17, and lastBlock stops it after that.
            if ((offset += partLength) < packedLength)
            {
                // the next entry's length is stored in front of it
                partLength = packed.charAt(offset);
                continue;
            }
            if (lastBlock)
            {
                break;
            }
            packed = "";
            packedLength = packed.length();
            partLength = 17;
            offset = -1;
            lastBlock = true;
        }
        // The table holds four entries, and apply reads indexes 0 to 3.
        strings = decoded;
        log = LoggerFactory.getLogger(NoteRefCollector.class);
    }

    private static final String[] strings;

}
