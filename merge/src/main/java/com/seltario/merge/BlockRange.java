package com.seltario.merge;

import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * One document's range of blocks in a merge: the block-level content
 * of its main document part, and its position among the merged documents.
 */
public class BlockRange {

	/**
	 * What the range does with the headers (or footers) of its section.
	 */
	public enum HfBehaviour {
		DEFAULT("keep the section's own"),
		NONE("replace them by an empty one");

		private final String description;

		HfBehaviour(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * How the range's lists are merged with the lists merged before it.
	 */
	public enum NumberingHandler {
		USE_EARLIER_IFF_SAME, ADD_NEW_LIST, USE_EARLIER
	}

	/**
	 * How the range's styles are merged with the styles merged before it.
	 */
	public enum StyleHandler {
		USE_EARLIER, RENAME_RETAIN
	}

	private WordprocessingMLPackage pkg;

	// position of this range in the merge
	int index;

	public BlockRange(WordprocessingMLPackage pkg) {
		this.pkg = pkg;
	}

	public WordprocessingMLPackage getUnderlyingPkg() {
		return pkg;
	}

	public List<Object> getBlocks() {
		return pkg.getMainDocumentPart().getContent();
	}
}
