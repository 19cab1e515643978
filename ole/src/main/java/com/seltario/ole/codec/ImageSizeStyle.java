package com.seltario.ole.codec;

import java.math.BigDecimal;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;

/**
 * The VML style giving the size, in points, of an image.
 */
public class ImageSizeStyle {

	public static String toDisplaySize(int width, int height, double dpi) {
		return "width:" + toPoints(width, dpi) + "pt;height:" + toPoints(height, dpi) + "pt";
	}

	/**
	 * The VML style of the size of the image part's image.
	 */
	public static String toDisplaySize(BinaryPartAbstractImage imagePart) {
		ImageSize size = imagePart.getImageInfo().getSize();
		return toDisplaySize(size.getWidthPx(), size.getHeightPx(), size.getDpiHorizontal());
	}

	private static String toPoints(int pixels, double dpi) {
		return BigDecimal.valueOf(pixels * 72 / dpi).stripTrailingZeros().toPlainString();
	}
}
