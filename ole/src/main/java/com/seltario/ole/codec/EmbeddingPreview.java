package com.seltario.ole.codec;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.docx4j.org.capaxit.imagegenerator.Alignment;
import org.docx4j.org.capaxit.imagegenerator.Margin;
import org.docx4j.org.capaxit.imagegenerator.TextImage;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageType;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriter;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriterFactory;
import org.docx4j.org.capaxit.imagegenerator.impl.TextImageImpl;

/*
* Builds the preview image shown for an embedded object: either a bundled icon
* as it is, or the icon with a text label rendered below it (PNG).
*/
public class EmbeddingPreview {
	private static final String[] strings;

	static {
		// Each block holds length-prefixed segments (the first length is given here,
		// every later one is the char after the previous segment), XOR-encoded with a 7-value key.
		String[] decoded = new String[33];
		int count = 0;
		String[] blocks = { "", "" };
		char[] firstLengths = { '\u0004', '\u0005' };
		int[] key = { 127, 11, 68, 112, 68, 32, 117 };
		for (int block = 0; block < blocks.length; block++) {
			String data = blocks[block];
			int segmentLength = firstLengths[block];
			int pos = 0;
			while (!data.isEmpty()) {
				char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					chars[j] = (char) (chars[j] ^ key[j % 7]);
				}
				decoded[count++] = new String(chars).intern();
				pos += segmentLength;
				if (pos >= data.length()) {
					break;
				}
				segmentLength = data.charAt(pos);
				pos++;
			}
		}
		strings = decoded;
	}

	private int width;
	private final int height = 44;

	private String progId;

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public String getProgId() {
		return progId;
	}



	/**
	 * Returns display size
	 */
	public String getDisplaySize() {
		/*
		 * Assume working with 96 DPI
		 */
		return ImageSizeStyle.toDisplaySize(this.width, this.height, 96.0);
	}

	/**
	 * Renders the icon read from the stream with the given label below it.
	 * 
	 * @param icon stream of the icon image
	 * @param displayName this is to be the label in the marker image.
	 * @return PNG bytes
	 * @throws IOException
	 */
	public byte[] renderImage(InputStream icon,  String displayName ) throws IOException {
		Image img = ImageIO.read(icon);
		return renderPng(img, displayName);
	}

	/**
	 * @param type
	 * @param displayName
	 * @return
	 * @throws IOException
	 */
	public byte[] createPreview(EmbeddingType type, String displayName)
			throws IOException {

		InputStream is = null;
		byte[] bytes;
		try {
			is = openIconStream(type);

			if (is == null) {
				throw new IOException(strings[4] + type.name());
			}
			if (checkFlag == 0) {
				if (displayName == null) {
					// no label: use the icon as it is
					width = 44;

					return IOUtils.toByteArray(is);
				}
			}

			if (displayName.equals("")) {
				width = 44;
				return IOUtils.toByteArray(is);
			}

			bytes = renderPng(ImageIO.read(is),displayName);

		} finally {
			if (is != null) {
				is.close();
			}
		}

		if (checkFlag != 0) {
			OLEException.flag = !OLEException.flag;
		}
		return bytes;

	}

	/**
	 * Draws the icon centered at the top and the label below it.
	 * 
	 * @param icon
	 * @param displayName
	 * @return
	 * @throws IOException
	 */
	private byte[] renderPng(Image icon, String displayName)
			throws IOException {

		width = Math.round(Math.max(40, displayName.length() * 6));

		/*
		* render appropriate icon label image
		*/
		TextImage textImage = new TextImageImpl(width, height, new Margin(0, -5));
		textImage.write(icon, Math.round((width / 2) - 16), 0);
		textImage.setTextAligment(Alignment.CENTER);
		textImage.write(displayName, 12 + 24);

		// Write the image to an output stream
		ImageWriter imageWriter = ImageWriterFactory.getImageWriter(ImageType.PNG);
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			imageWriter.writeImageToOutputStream(textImage, baos);

			return baos.toByteArray();
		} finally {
			baos.close();
		}
	}


	/**
	 * @param type
	 * @return
	 * @throws IOException
	 */
	private InputStream openIconStream(EmbeddingType type) throws IOException {

		String iconPath = null;

		progId = strings[11];
		if (checkFlag != 0) {
			return ResourceLoader.load(type.equals(EmbeddingType.ODT) ? strings[1] : null);
		}
		if (type.equals(EmbeddingType.ODT)) {
			iconPath = strings[22];
		} else if (type.equals(EmbeddingType.ODP)) {
			iconPath = strings[10];
		} else if (type.equals(EmbeddingType.ODS)) {
			iconPath = strings[1];
		}

		String imagePath = (iconPath == null ? null
				: strings[14] + iconPath);
		if (imagePath != null) {
			return ResourceLoader.load(imagePath);
		}

		if (type.equals(EmbeddingType.MMAP))	return ResourceLoader.load(strings[21]);
		else if (type.equals(EmbeddingType.MSG))	return ResourceLoader.load(strings[23]);
		else if (type.equals(EmbeddingType.PDF))	{
			progId = strings[6];
			return ResourceLoader.load(strings[7]);
		} else if (type.equals(EmbeddingType.VSD) ||
				type.equals(EmbeddingType.VSDX) ||
				type.equals(EmbeddingType.VSDM)) {
			return ResourceLoader.load(strings[20]);
		} else {

			int iconSize = 32;
			String suffix = strings[13];

			if (type.equals(EmbeddingType.DOC))	imagePath = strings[18] + iconSize + strings[2];
			else if (type.equals(EmbeddingType.PPT))	imagePath = strings[8] + iconSize + suffix;
			else if (type.equals(EmbeddingType.XLS))	imagePath = strings[3] + iconSize + suffix;
			else if (type.equals(EmbeddingType.DOCX)) {
				imagePath = strings[28] + iconSize + suffix;
			}
			else if (type.equals(EmbeddingType.MPP)) {
				imagePath = strings[5] + iconSize + suffix;
			}
			else if (type.equals(EmbeddingType.ONE)|| type.equals(EmbeddingType.ONE_PKG)) {
				imagePath = strings[24] + iconSize + suffix;
			}
			else if (type.equals(EmbeddingType.PPTX)) {
				imagePath = strings[31] + iconSize + suffix;
			} else if (type.equals(EmbeddingType.XLSX)) {
				imagePath = strings[26] + iconSize + suffix;
			} else if (type.equals(EmbeddingType.PDF)) {
				imagePath = strings[25] + iconSize + suffix;
			}  else if (type.equals(EmbeddingType.TXT)) {
				imagePath = strings[29] + iconSize + suffix;
			}  else if (type.equals(EmbeddingType.CSV)) {
				imagePath = strings[30] + iconSize + suffix;
			}  else if (type.equals(EmbeddingType.XML)) {
				imagePath = strings[0] + iconSize + suffix;
			}  else if (type.equals(EmbeddingType.HTML)) {
				imagePath = strings[17] + iconSize + suffix;
			}  else if (type.equals(EmbeddingType.MHT)) {
				imagePath = strings[19] + iconSize + suffix;
			}  else if (type.equals(EmbeddingType.ZIP)) {
				imagePath = strings[32] + iconSize + suffix;
			}  else if (type.equals(EmbeddingType.MOV)) {
				imagePath = strings[16] + iconSize + suffix;
			}  else if (type.equals(EmbeddingType.WAV)) {
				imagePath = strings[15] + iconSize + suffix;
			}  else if (type.equals(EmbeddingType.WMV)) {
				imagePath = strings[12] + iconSize + suffix;
			}
		}

		return	(imagePath != null ? ResourceLoader.load(strings[9] + imagePath) :
									 ResourceLoader.load(strings[27]));
	}

	public static int checkFlag;

}
