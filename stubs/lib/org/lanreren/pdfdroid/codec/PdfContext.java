/*
 * Stand-in for the pdfdroid codec (a native PDF renderer that no registry serves): it opens the
 * file with Apache PDFBox, which does the real parsing and drawing.
 */
package org.lanreren.pdfdroid.codec;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfContext {

	/**
	 * Opens the PDF at path; a missing or unreadable file throws.
	 */
	public PdfDocument openDocument(String path) {
		try {
			return new PdfDocument(PDDocument.load(new File(path)));
		} catch (IOException e) {
			throw new RuntimeException("cannot open " + path, e);
		}
	}
}
