/*
 * Stand-in for the pdfdroid codec's document (a native PDF renderer that no registry serves),
 * backed by an Apache PDFBox document. Pages are numbered from 1, as its callers count them.
 */
package org.lanreren.pdfdroid.codec;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfDocument {
	private final PDDocument document;
	private final PDFRenderer renderer;

	PdfDocument(PDDocument document) {
		this.document = document;
		this.renderer = new PDFRenderer(document);
	}

	public PdfPage getPage(int pageNumber) {
		return new PdfPage(document.getPage(pageNumber - 1), renderer, pageNumber - 1);
	}

	public int getPageCount() {
		return document.getNumberOfPages();
	}
}
