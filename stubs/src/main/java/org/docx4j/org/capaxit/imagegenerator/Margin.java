/*
 * Stand-in for the text image generator that no served docx4j jar holds:
 * only the members that EmbeddingPreview calls, drawing with java.awt.
 */
package org.docx4j.org.capaxit.imagegenerator;

/**
 * Offset of the text written on a TextImage, in pixels.
 */
public class Margin {

	private final int left;
	private final int top;

	public Margin(int left, int top) {
		this.left = left;
		this.top = top;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}
}
