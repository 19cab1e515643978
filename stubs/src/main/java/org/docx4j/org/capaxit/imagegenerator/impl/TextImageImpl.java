/*
 * Stand-in for the text image generator that no served docx4j jar holds:
 * only the members that EmbeddingPreview calls, drawing with java.awt.
 */
package org.docx4j.org.capaxit.imagegenerator.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.docx4j.org.capaxit.imagegenerator.Alignment;
import org.docx4j.org.capaxit.imagegenerator.Margin;
import org.docx4j.org.capaxit.imagegenerator.TextImage;

/**
 * A transparent image of the given size, with small black text.
 */
public class TextImageImpl implements TextImage {

	private final BufferedImage image;
	private final Graphics2D graphics;
	private final Margin margin;
	private Alignment alignment = Alignment.LEFT;

	public TextImageImpl(int width, int height, Margin margin) {
		this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		this.graphics = image.createGraphics();
		this.margin = margin;
		graphics.setColor(Color.BLACK);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	@Override
	public TextImage write(Image picture, int x, int y) {
		graphics.drawImage(picture, x, y, null);
		return this;
	}

	@Override
	public TextImage write(String text, int y) {
		FontMetrics metrics = graphics.getFontMetrics();
		int x = margin.getLeft();
		if (alignment == Alignment.CENTER) {
			x += (image.getWidth() - margin.getLeft() - metrics.stringWidth(text)) / 2;
		}
		graphics.drawString(text, x, y + margin.getTop() + metrics.getAscent());
		return this;
	}

	@Override
	public TextImage setTextAligment(Alignment alignment) {
		this.alignment = alignment;
		return this;
	}

	@Override
	public BufferedImage getBufferedImage() {
		return image;
	}
}
