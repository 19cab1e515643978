/*
 * Stand-in for the text image generator that no served docx4j jar holds:
 * only the members that EmbeddingPreview calls, writing with ImageIO.
 */
package org.docx4j.org.capaxit.imagegenerator.imageexporter;

/**
 * Image file formats, by their ImageIO format name.
 */
public enum ImageType {
	PNG("png");

	private final String formatName;

	ImageType(String formatName) {
		this.formatName = formatName;
	}

	public String getFormatName() {
		return formatName;
	}
}
