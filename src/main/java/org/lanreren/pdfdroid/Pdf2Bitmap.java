/*
 * Renders pages of the PDF opened in the constructor into Android bitmaps sized from the static
 * BookCityBook window dimensions, then scales them by two. Both render methods refresh pagenum,
 * draw the page with the region RectF(0,0,1,1), pass the result through resizeImg, and then clear
 * the shared resizedBitmap field.
 */
package org.lanreren.pdfdroid;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.hk515.cnbook.shop.BitmapDao;
import com.hk515.cnbook.shop.BookCityBook;

import org.lanreren.pdfdroid.codec.PdfContext;
import org.lanreren.pdfdroid.codec.PdfDocument;
import org.lanreren.pdfdroid.codec.PdfPage;

public class Pdf2Bitmap {
	public PdfDocument cd;
	public int pagenum;
	private Bitmap resizedBitmap;
	public static int[] array = null;
	
	public Pdf2Bitmap(String filepath) {
		cd = new PdfContext().openDocument(filepath);
	}

	public Bitmap pdf2bitmap(int pagecount) {
		PdfPage page = cd.getPage(pagecount);
		pagenum = cd.getPageCount();
		Log.i("pagenumpdf", String.valueOf(pagenum));
		resizedBitmap = page.renderBitmap(BookCityBook.windowWidth, BookCityBook.windowHeight,
				new RectF(0, 0, 1, 1));
		Bitmap bit = resizeImg(resizedBitmap);
		// Dropping the field's reference means this object does not hold the last bitmap between
		// calls.
		resizedBitmap = null;
		return bit;
	}

	public BitmapDao pdf2bitmap2(int pagecount) {
		Log.i("pdf2bitmap1", "---");
		PdfPage page = cd.getPage(pagecount);
		Log.i("pdf2bitmap2", page.toString() + "---");
		pagenum = cd.getPageCount();
		Log.i("pagenumpdf3", String.valueOf(pagenum));
		BitmapDao temp_BitmapDao = new BitmapDao();
		Log.i("w,h", BookCityBook.windowWidth + "," + BookCityBook.windowHeight);
		resizedBitmap = page.renderBitmap(BookCityBook.windowWidth, BookCityBook.windowHeight,
				new RectF(0, 0, 1, 1));
		Log.i("pdf2bitmap4", resizedBitmap.toString() + "---");
		temp_BitmapDao.setNormal_img(resizedBitmap);
		// If scaling runs out of memory, bit_img and normal_img end up as the same unscaled
		// bitmap.
		temp_BitmapDao.setBit_img(resizeImg(resizedBitmap));
		resizedBitmap = null;
		return temp_BitmapDao;
	}
	
	public int getPageNum() { 
		return cd.getPageCount();
	}
	
	// Doubles the bitmap; on out-of-memory the current resizedBitmap is returned unchanged
	private Bitmap resizeImg(Bitmap bit){
		try {
			Log.i("pdf2bitmap---", "-1--");
			int tempwidth = bit.getWidth();
			int tmepheight = bit.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale(2.0F, 2.0F);
			// With filtering on, a 600x800 render becomes a 1200x1600 copy.
			resizedBitmap = Bitmap.createBitmap(bit, 0, 0, tempwidth, tmepheight,
					matrix, true);
		} catch (OutOfMemoryError e) {
			Log.i("pdf2bitmap---", "--2-");
		}

		// On out-of-memory, the field still holds the caller's unscaled render.
		return resizedBitmap;
	}

}
