/*
 * Stand-in for the text image generator that no served docx4j jar holds:
 * only the members that EmbeddingPreview calls, drawing with java.awt.
 */
package org.docx4j.org.capaxit.imagegenerator;

/**
 * Horizontal alignment of the text written on a TextImage.
 */
public enum Alignment {
	LEFT, CENTER
}
