/*
 * Gathers each CTAltChunk that a docx4j traversal hands to apply into a list, pairing it with the
 * parent the chunk reports at that moment; callers read the results through getEntries once the
 * walk is done.
 */
package com.seltario.merge.altchunk;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.CTAltChunk;

/**
 * Collect all the altChunks visited in a traversal,
 * together with their parents.
 *
 **/
public class AltChunkCollector extends TraversalUtil.CallbackImpl {

	public static class AltChunkEntry {
		AltChunkEntry( CTAltChunk chunk) {
			setChunk(chunk);
			// The parent is captured once at construction, so a later change to the chunk's parent
			// does not alter this entry.
			parent = chunk.getParent();
		}

		private CTAltChunk chunk;
		public CTAltChunk getChunk() {
			return chunk;
		}
		public void setChunk(CTAltChunk chunk) {
			this.chunk = chunk;
		}
		Object parent; 
	}
	
	private List<AltChunkEntry> entries = new ArrayList<AltChunkEntry>();

    @Override
    public List<Object> apply(Object src) {
    	
    	// Every other node is ignored.
    	if (!(src instanceof CTAltChunk)) return null;

        getEntries().add(new AltChunkEntry((CTAltChunk)src));
        
        return null;    	
    }

	public List<AltChunkEntry> getEntries() {
		return entries;
	}
	
	
}
