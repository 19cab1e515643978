/*
 * Keeps paragraph ids unique during a merge by walking a list of docx4j elements. The first time a
 * paraId is seen, it is recorded as mapping to itself. Any later paragraph with the same paraId
 * gets a random hex id that is not yet a key in the map. The map lives for the whole instance, so
 * ids seen in earlier renumberParaIds calls still count as taken.
 */
package com.seltario.merge;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.docx4j.utils.SingleTraversalUtilVisitorCallback;
import org.docx4j.utils.TraversalUtilVisitor;
import org.docx4j.wml.P;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a map of original paraIds to new ones, and
 * a walker which gives repeated paraIds fresh values.
 */
public class ParaIdRenamer {

    protected static Logger log = LoggerFactory.getLogger(MergeLogCategory.class);

    private final HashMap<String, String> idMap = new HashMap<String, String>();

    public String getMappedId(String originalId) {
        return idMap.get(originalId);
    }

    private Random random = new Random();

    private String generateId() {

        // random hex id which is not yet a key in the map
        while (true ) {
            // The bound keeps values from 0 up to one below it, and the hex text has no leading
            // zeros, so ids vary in length.
            String candidate = Integer.toHexString( random.nextInt(2040109465) );
            if (idMap.containsKey(candidate)) {
                // collision, so try again
            } else {
                return candidate;
            }
        }
    }

    public void renumberParaIds(List els) {

        SingleTraversalUtilVisitorCallback visitor = new SingleTraversalUtilVisitorCallback(new ParaIdVisitor());

        visitor.walkJAXBElements(els);

    }
    private class ParaIdVisitor extends TraversalUtilVisitor<P> {

        private static final String[] messages = {
            // 0.
            "",
            // 1.
            "",
            // 2.
            ""
        };

        @Override
        public void apply(P p, Object parent, List<Object> siblings) {

            // Paragraphs without a paraId are neither changed nor recorded.
            if (p.getParaId()==null) {
                return;
            }


            String existingId = p.getParaId();

            if (idMap.containsKey(existingId) ) {
                // seen it already
                String newId = generateId();
                p.setParaId(newId);
                // Overwrites the entry, so getMappedId returns only the most recent replacement
                // for a repeated original id.
                idMap.put(existingId, newId);

                if (log.isDebugEnabled()) {
                    log.debug(messages[2] + existingId + messages[1] + newId);
                }
            } else {
                idMap.put(existingId,  existingId);

                if (log.isDebugEnabled()) {
                    log.debug(messages[0] + existingId);
                }
                return;
            }

        }
    }


}
