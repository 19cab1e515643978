/*
 * Stand-in for JPedal's PdfDecoder, which no registry serves: only the members
 * that PdfPageRenderer calls, rendering with Apache PDFBox.
 */
package org.jpedal;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfDecoder {

	private PDDocument document;
	private float scaling = 1.0f;

	public PdfDecoder(boolean renderOnly) {
	}

	public void openPdfArray(byte[] pdfBytes) throws IOException {
		document = Loader.loadPDF(pdfBytes);
	}

	/**
	 * @param mode ignored: pages are always rendered as images
	 * @param scaling 1.0 renders a page at 72 dpi
	 */
	public void setExtractionMode(int mode, float scaling) {
		this.scaling = scaling;
	}

	/**
	 * Renders the page; pages are numbered from 1.
	 */
	public BufferedImage getPageAsImage(int pageNumber) throws IOException {
		return new PDFRenderer(document).renderImage(pageNumber - 1, scaling);
	}

	public void closePdfFile() throws IOException {
		document.close();
	}
}
