/*
 * Lazily builds one shared docx4j paragraph by unmarshalling a stored XML string on first request,
 * then returns the cached instance.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.wml.P;

public class LazyParagraph {

    private final static String paragraphXml ="".intern();
    
    static P paragraph = null; 
    
    public static P getParagraph() {

        // If unmarshalling failed earlier, the field is still null, so this call tries again.
        if (paragraph==null) {
            try {
                paragraph = (P)XmlUtils.unmarshalString(paragraphXml);
            } catch (JAXBException e) {
                // left null if the XML can't be unmarshalled
            }
        }
        return paragraph;
    }
    
}
