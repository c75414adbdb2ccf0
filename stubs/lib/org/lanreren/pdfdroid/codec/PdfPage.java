/*
 * Stand-in for the pdfdroid codec's page (a native PDF renderer that no registry serves): Apache
 * PDFBox draws the page into a BufferedImage, whose pixels are copied into an Android Bitmap.
 */
package org.lanreren.pdfdroid.codec;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfPage {
	private final PDPage page;
	private final PDFRenderer renderer;
	private final int index;

	PdfPage(PDPage page, PDFRenderer renderer, int index) {
		this.page = page;
		this.renderer = renderer;
		this.index = index;
	}

	/**
	 * Draws the part of the page given by slice (fractions of the page, 0..1 each way) stretched
	 * over a width x height bitmap.
	 */
	public Bitmap renderBitmap(int width, int height, RectF slice) {
		PDRectangle box = page.getCropBox();
		boolean turned = page.getRotation() % 180 != 0;
		float pageWidth = turned ? box.getHeight() : box.getWidth();
		float pageHeight = turned ? box.getWidth() : box.getHeight();
		float scaleX = width / (pageWidth * slice.width());
		float scaleY = height / (pageHeight * slice.height());

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// the renderer clears the page to the background colour, so that is white
		g.setBackground(Color.WHITE);
		g.clearRect(0, 0, width, height);
		g.translate(-slice.left * pageWidth * scaleX, -slice.top * pageHeight * scaleY);
		try {
			renderer.renderPageToGraphics(index, g, scaleX, scaleY);
		} catch (IOException e) {
			throw new RuntimeException("cannot render page " + (index + 1), e);
		} finally {
			g.dispose();
		}

		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
