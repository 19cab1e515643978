/*
 * Stand-in for the text image generator that no served docx4j jar holds:
 * only the members that EmbeddingPreview calls, drawing with java.awt.
 */
package org.docx4j.org.capaxit.imagegenerator;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * An image on which pictures and lines of text are drawn.
 */
public interface TextImage {

	/**
	 * Draws the picture with its top left corner at (x, y).
	 */
	TextImage write(Image image, int x, int y);

	/**
	 * Writes one line of text whose top is at y, aligned as set.
	 */
	TextImage write(String text, int y);

	TextImage setTextAligment(Alignment alignment);

	BufferedImage getBufferedImage();
}
