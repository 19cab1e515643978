package com.seltario.ole.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class EmbeddingPreviewTest {

	private static byte[] icon() throws Exception {
		BufferedImage icon = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = icon.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(4, 4, 24, 24);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(icon, "png", png);
		return png.toByteArray();
	}

	private static boolean drawnBelowIcon(BufferedImage image) {
		for (int y = 32; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if ((image.getRGB(x, y) >>> 24) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void rendersTheIconWithItsCaption() throws Exception {
		EmbeddingPreview preview = new EmbeddingPreview();

		String caption = "Quarterly report";
		BufferedImage wide = ImageIO.read(new ByteArrayInputStream(
				preview.renderImage(new ByteArrayInputStream(icon()), caption)));
		assertEquals(6 * caption.length(), wide.getWidth());
		assertEquals(44, wide.getHeight());
		assertEquals(Color.BLUE.getRGB(), wide.getRGB(wide.getWidth() / 2, 16));
		assertTrue(drawnBelowIcon(wide));

		BufferedImage narrow = ImageIO.read(new ByteArrayInputStream(
				preview.renderImage(new ByteArrayInputStream(icon()), "A")));
		assertEquals(40, narrow.getWidth());
		assertEquals(40, preview.getWidth());
	}
}
