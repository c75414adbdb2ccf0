/*
 * Exercises the issue list of one series from end to end. Each test logs in, opens the first
 * series on the shelf through series(), and then drives taps, dialogs and waits from ShelfScreens
 * while the local server on port 8515 serves the issue zips. Results are checked in three places:
 * the button labels on screen, the bytes in the zip and book folders, and the download record that
 * record() reads back from the download table. The ShelfScreens @Before hook deletes the save
 * folder before each test, so no test starts with downloaded files.
 */
package com.hk515.cnbook.shelf;

import static host.AppStart.popup;
import static host.AppStart.started;
import static host.AppStart.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.artifex.mupdf.MuPDFActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.download.DownloadInfo;
import com.hk515.cnbook.download.DownloadManager;
import com.hk515.cnbook.download.DownloadService;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A series' issues: download, stop, resume, remove, the gift's phone step, and opening an issue. */
public class BookShelfDetailTest extends ShelfScreens {

	/**
	 * Every test starts here: it logs the test user in, then opens the series at index 0 of the
	 * shelf and waits for its issues. open() also stores the activity controller in the inherited
	 * series field, which later drives the lifecycle.
	 */
	private BookShelfDetailActivity series() throws Exception {
		logIn("doctor01");
		return open(shelf(), 0);
	}

	/**
	 * Looks up the download record for one issue of series 201 under user "1001". The tests treat
	 * a null result as "no record", for example after a removal or a refused start.
	 */
	private static DownloadInfo record(int issue) {
		return DownloadService.getDownloadManager(RuntimeEnvironment.getApplication(), "1001", 201).getDownloadInfo(issue);
	}

	/**
	 * Reads the issue zip straight from the local server, so a test can compare the file on disk
	 * byte for byte with what the server sends.
	 */
	private static byte[] served(int issue) throws Exception {
		try (InputStream in = new URL("http://localhost:8515/Bookcase/IssueZip?BookMonthlyID=" + issue).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void aSeriesListsItsIssuesAndDownloadsOneIntoItsZip() throws Exception {
		// In this series, index 0 (the left cell of row one) is the gift issue 20101 and index 1
		// (the right cell) is 20102.
		BookShelfDetailActivity detail = series();
		assertEquals("2011年", view(detail, 1, R.id.txt_year, R.id.txt_year1).getText().toString());
		assertEquals("第2期", view(detail, 1, R.id.txt_month, R.id.txt_month1).getText().toString());
		assertEquals("剩余下载次数：3次", view(detail, 1, R.id.txt_name, R.id.txt_name1).getText().toString());
		assertEquals(text(R.string.download), button(detail, 1));

		// download() taps the function button, accepts any dialog, and waits until the label turns
		// to remove.
		download(detail, 1);
		assertArrayEquals(served(20102), Files.readAllBytes(Paths.get(ZIPS + "20102month.zip")));
		assertEquals(HttpHandler.State.SUCCESS, record(20102).getState());
		// The gift at index 0 was not touched, so its button still offers the download.
		assertEquals(text(R.string.download), button(detail, 0));
		// The remaining count is read from a freshly opened series, where it has fallen from 3 to
		// 2 after one download.
		assertEquals("剩余下载次数：2次", view(open(shelf(), 0), 1, R.id.txt_name, R.id.txt_name1).getText().toString());
	}

	@Test
	public void aGiftIssueAsksToGiveThePhoneBeforeItsDownload() throws Exception {
		BookShelfDetailActivity detail = series();
		// Tapping the gift's function button shows the phone-number consent before any transfer
		// begins.
		tap(detail, 0, R.id.btn_function, R.id.btn_function1);
		assertEquals("本期由赞助商赠阅，是否同意将您的手机号码提供给赞助商？",
				Shadows.shadowOf(dialog()).getMessage().toString());
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The download runs off the main thread after the consent, so the test polls until the
		// label turns to remove.
		until("the download", () -> text(R.string.remove).equals(button(detail, 0)));
		assertTrue(new File(ZIPS + "20101month.zip").length() > 0);
	}

	@Test
	public void anIssueOpensUnpackedInTheReaderAndAgainFromThePdf() throws Exception {
		BookShelfDetailActivity detail = series();
		download(detail, 1);
		tap(detail, 1, R.id.txt_year, R.id.txt_year1);
		assertNull(started(detail)); // the tap returns at once, the issue unpacks off the main thread
		// next() waits for the started intent and takes it off the activity's list, so a later
		// next() sees only newer starts.
		Intent reader = next(detail);
		assertEquals(MuPDFActivity.class.getName(), reader.getComponent().getClassName());
		File pdf = new File(BOOKS + "20102/20102.pdf");
		assertEquals(pdf.getPath(), reader.getData().getPath());
		// ISO-8859-1 maps each byte to one char, so the first four bytes can be compared against
		// the PDF header text.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		assertTrue(new String(Files.readAllBytes(Paths.get(reader.getStringExtra("txtpath"))), StandardCharsets.UTF_8)
				.startsWith("中华内科杂志 2011年第2期"));
		assertFalse(reader.getStringExtra("password").isEmpty());

		// Deleting the zip means that the second open can only succeed from the PDF already
		// unpacked under BOOKS.
		new File(ZIPS + "20102month.zip").delete();
		series.pause().stop().restart().start().resume(); // back from the reader
		tap(detail, 1, R.id.txt_year, R.id.txt_year1);
		assertEquals(pdf.getPath(), next(detail).getData().getPath());
	}

	@Test
	public void aStoppedDownloadResumesToTheWholeFile() throws Exception {
		BookShelfDetailActivity detail = series();
		tap(detail, 1, R.id.btn_function, R.id.btn_function1);
		// once the address has come, the test holds the server's store, so the zip is not served, and stops
		ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
		// The loop is capped at 30 s. It ends once a record for 20102 exists, which happens only
		// after the second tap.
		long end = System.currentTimeMillis() + 30000;
		while (record(20102) == null && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			synchronized (server.store) {
				looper.idle();
				// Inside the lock, the loop waits while the handler is still WAITING, so the
				// stopping tap lands after the request has started.
				while (record(20102) != null && record(20102).getHandler().getState() == HttpHandler.State.WAITING) {
					Thread.sleep(5);
				}
				if (record(20102) != null) {
					// The pause gives the request a moment more before the second tap stops it.
					Thread.sleep(100);
					tap(detail, 1, R.id.btn_function, R.id.btn_function1);
				}
			}
		}
		until("the stop", () -> text(R.string.resume).equals(button(detail, 1)));
		assertEquals(HttpHandler.State.CANCELLED, record(20102).getState());
		// The progress reads 0% because no bytes could be served while the store was held.
		assertEquals("0%", view(detail, 1, R.id.txt_state, R.id.txt_state1).getText().toString());

		// Half of the served zip is written as a partial file; for a 1000-byte zip, that is bytes
		// 0 to 499. Resuming must append the rest, and the final assert shows the file then
		// matches the served zip exactly.
		byte[] zip = served(20102);
		try (FileOutputStream part = new FileOutputStream(ZIPS + "20102month.zip")) {
			part.write(zip, 0, zip.length / 2);
		}
		tap(detail, 1, R.id.btn_function, R.id.btn_function1);
		until("the download", () -> text(R.string.remove).equals(button(detail, 1)));
		assertArrayEquals(zip, Files.readAllBytes(Paths.get(ZIPS + "20102month.zip")));
	}

	@Test
	public void aRemovedIssueLeavesNoFileOrRecord() throws Exception {
		BookShelfDetailActivity detail = series();
		download(detail, 1);
		// Opening the issue unpacks it into BOOKS/20102. next() consumes the reader's intent so it
		// doesn't linger.
		tap(detail, 1, R.id.txt_year, R.id.txt_year1);
		next(detail);
		assertTrue(new File(BOOKS + "20102").exists());

		// On a downloaded issue, the function button asks to remove it, and the positive answer
		// confirms.
		tap(detail, 1, R.id.btn_function, R.id.btn_function1);
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(text(R.string.download), button(detail, 1));
		assertFalse(new File(ZIPS + "20102month.zip").exists());
		assertFalse(new File(BOOKS + "20102").exists());
		assertNull(record(20102));
		// No record for series 201 under user "1001" is left in the table.
		assertTrue(new DownloadManager(detail).getDownloadInfoListOfBookID("1001", 201).isEmpty());
	}

	@Test
	public void issuesWhoseFilesAreGoneLoseTheirRecordsOnTheNextOpen() throws Exception {
		BookShelfDetailActivity detail = series();
		download(detail, 1);
		// Only the zip folder is deleted, and the record stays. Reopening the series must notice
		// that the file is gone and drop the record.
		delete(new File(ZIPS));
		detail = open(shelf(), 0);
		assertEquals(text(R.string.download), button(detail, 1));
		assertTrue(new DownloadManager(detail).getDownloadInfoListOfBookID("1001", 201).isEmpty());
	}

	@Test
	public void withNoRoomTheDownloadDoesNotStart() throws Exception {
		BookShelfDetailActivity detail = series();
		// External storage now points at a folder that was never created, so the space check fails
		// and the storage message is shown.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(ZIPS, "no-card"));
		tap(detail, 1, R.id.btn_function, R.id.btn_function1);
		assertEquals("手机内存不足，请先释放内存！或是您未插入存储卡！", Shadows.shadowOf(dialog()).getMessage().toString());
		assertNull(record(20102));

		tap(detail, 0, R.id.btn_function, R.id.btn_function1); // the gift: its consent opens the loading first
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The consent's reply arrives off the main thread, so the test waits for the next dialog
		// to appear.
		until("the consent's reply", () -> dialog() != null);
		assertEquals("手机内存不足，请先释放内存！或是您未插入存储卡！", Shadows.shadowOf(dialog()).getMessage().toString());
		// The main looper runs one second further, and the loading popup opened for the consent
		// must not still be showing.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(popup() != null && popup().isShowing());
		assertNull(record(20101));
	}
}
