/*
 * Stand-in for the text image generator that no served docx4j jar holds:
 * only the members that EmbeddingPreview calls, writing with ImageIO.
 */
package org.docx4j.org.capaxit.imagegenerator.imageexporter;

import javax.imageio.ImageIO;

public class ImageWriterFactory {

	/**
	 * Returns a writer of images in the given format.
	 */
	public static ImageWriter getImageWriter(ImageType type) {
		return (textImage, out) -> ImageIO.write(textImage.getBufferedImage(), type.getFormatName(), out);
	}
}
