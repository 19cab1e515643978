package com.seltario.merge.pptx;

/**
 * A presentation could not be merged.
 */
public class MergePptxException extends Exception {

	private static final long serialVersionUID = 1L;
}
