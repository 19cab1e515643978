/*
 * Stand-in for the text image generator that no served docx4j jar holds:
 * only the members that EmbeddingPreview calls, writing with ImageIO.
 */
package org.docx4j.org.capaxit.imagegenerator.imageexporter;

import java.io.IOException;
import java.io.OutputStream;

import org.docx4j.org.capaxit.imagegenerator.TextImage;

public interface ImageWriter {

	void writeImageToOutputStream(TextImage textImage, OutputStream out) throws IOException;
}
