/*
 * Tests the shelf tab of the main screen using the shared ShelfScreens helpers. Online, the tab
 * lists the series in the user's bookcase from the server, six series a page. Offline, it lists
 * downloaded issues from the download table and opens them. The tests also cover the first-open
 * consent prompt, edit-mode deletion, a network loss after the tab is destroyed, and how
 * InitActivity treats stopped download records. Several tests change the server's store or the
 * app's database directly before shelf() builds the screen, so that setup must come first.
 */
package com.hk515.cnbook.shelf;

import static host.AppStart.started;
import static host.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.hk515.cnbook.InitActivity;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.db.DBHelpers;
import com.hk515.cnbook.download.DownloadManager;
import com.hk515.entivity.BookShelfInfo;
import com.hk515.view.MyListViewOfShelf;
import com.lidroid.xutils.DbUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** My bookcase: online from the server, offline from the download table, edit-mode delete, the first-open prompt. */
public class BookShelfTest extends ShelfScreens {

	/**
	 * Titles sit two to a row, so index 1 is the right cell of row 0 and index 2 the left cell of
	 * row 1.
	 */
	private static String name(BookShelfActivity shelf, int index) {
		return view(shelf, index, R.id.txt_name, R.id.txt_name1).getText().toString();
	}

	@Test
	public void onlineTheShelfShowsTheSeriesOfMyBookcase() throws Exception {
		logIn("doctor01");
		// Issue 30302 adds a second series, which shows at index 1 after series 201.
		server.store.addToBookcase(server.store.user("doctor01"), 30302);
		BookShelfActivity shelf = shelf();
		assertEquals("中华内科杂志", name(shelf, 0));
		assertEquals("2011-02-15", view(shelf, 0, R.id.txt_year, R.id.txt_year1).getText().toString());
		assertEquals("2011年第2期", view(shelf, 0, R.id.txt_month, R.id.txt_month1).getText().toString());
		assertEquals("国际儿科学杂志", name(shelf, 1));
		assertEquals("编辑", ((Button) shelf.findViewById(R.id.title_right)).getText().toString());
	}

	@Test
	public void theShelfComesSixSeriesAPage() throws Exception {
		logIn("doctor01");
		// Together with series 201, these six issues make seven series: six on the first page and
		// one on the next.
		for (int issue : new int[] { 20201, 20301, 20401, 21101, 21201, 21301 }) {
			server.store.addToBookcase(server.store.user("doctor01"), issue);
		}
		BookShelfActivity shelf = shelf();
		MyListViewOfShelf lv = (MyListViewOfShelf) shelf.findViewById(R.id.lv);
		final ListAdapter books = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// getCount counts rows of two, while getItem indexes series. Six series fill 3 rows; the
		// seventh makes a fourth row, and getItem(6) is that seventh series.
		assertEquals(3, books.getCount());
		assertEquals(View.VISIBLE, lv.mFooterView.getVisibility());
		lv.mFooterView.performClick();
		until("the next page", () -> books.getCount() == 4);
		assertEquals("中华外科杂志", ((BookShelfInfo) books.getItem(6)).getBookTitle());
		// The footer hides once the last page has come.
		assertEquals(View.GONE, lv.mFooterView.getVisibility());
	}

	@Test
	public void theShelfListTakesTheRefreshCalls() {
		// A bare list built without a screen. setRefreshTime() with no argument stamps the current
		// time, so its first ten characters equal today's date in yyyy-MM-dd.
		MyListViewOfShelf lv = new MyListViewOfShelf(RuntimeEnvironment.getApplication());
		lv.setPullRefreshEnable(false);
		lv.setRefreshTime("2011-02-15 08:00");
		lv.setRefreshTime();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), lv.getTime().substring(0, 10));
	}

	@Test
	public void aSeriesPromptsOnItsFirstOpenOnly() throws Exception {
		logIn("doctor01");
		BookShelfActivity shelf = shelf();
		tap(shelf, 0, R.id.rl_book1, R.id.rl_book2);
		assertEquals("温馨提示", Shadows.shadowOf(dialog()).getTitle().toString());
		assertEquals("本系列含赞助商赠阅的期刊，下载赠阅期刊前需您确认是否将手机号码提供给赞助商。",
				Shadows.shadowOf(dialog()).getMessage().toString());
		// The positive answer lets the series screen start with BookID 201.
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(201, next(shelf).getIntExtra("BookID", 0));

		tap(shelf, 0, R.id.rl_book1, R.id.rl_book2);
		// The second tap on the same series shows no prompt, so the first answer was kept.
		assertNull(dialog());
		assertEquals(201, next(shelf).getIntExtra("BookID", 0));

		new DBHelpers(shelf).save(201, "1001"); // a second record of the same series goes at the next open
		tap(shelf, 0, R.id.rl_book1, R.id.rl_book2);
		// After the next open, the shelf-info table holds one row, so the duplicate written above
		// was dropped.
		assertEquals(1, new DBHelpers(shelf).selectBookShelfInfo().size());
	}

	@Test
	public void offlineTheShelfShowsTheDownloadedIssuesAndOpensThem() throws Exception {
		logIn("doctor01");
		// Issue 20102 is downloaded while online; then the active network is removed, so the next
		// shelf() reads the download table.
		download(open(shelf(), 0), 1);
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(network).setActiveNetworkInfo(null);

		BookShelfActivity shelf = shelf();
		// Offline, each cell is one downloaded issue, titled with its series and issue.
		assertEquals("中华内科杂志 2011年第2期", name(shelf, 0));
		assertEquals("第2期", view(shelf, 0, R.id.txt_month, R.id.txt_month1).getText().toString());
		tap(shelf, 0, R.id.rl_book1, R.id.rl_book2);
		assertNull(started(shelf)); // the tap returns at once, the issue unpacks off the main thread
		assertEquals(BOOKS + "20102/20102.pdf", next(shelf).getData().getPath());
		assertTrue(new File(BOOKS + "20102/20102.txt").exists());
	}

	@Test
	public void aNetworkLossLeavesAClosedShelfAlone() throws Exception {
		logIn("doctor01");
		BookShelfActivity shelf = shelf();
		ConnectivityManager network = (ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast makes the shelf plan its switch to
		// the local list.
		Shadows.shadowOf(network).setActiveNetworkInfo(null);
		shelf.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000); // the receiver's thread schedules the switch to the local list in 10 s
		((MainActivity) shelf.getParent()).getLocalActivityManager().dispatchDestroy(true);
		// Running the main looper 11 s passes the 10 s schedule after the tab's activities have
		// been destroyed. The title button stays visible, so the destroyed shelf was left as it
		// was.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.title_right).getVisibility());
	}

	@Test
	public void editModeDeletesASeriesWithItsFilesAndRecords() throws Exception {
		logIn("doctor01");
		download(open(shelf(), 0), 1);
		BookShelfActivity shelf = shelf();
		// The title button toggles edit mode, and its label becomes 完成.
		shelf.findViewById(R.id.title_right).performClick();
		assertEquals("完成", ((Button) shelf.findViewById(R.id.title_right)).getText().toString());
		// In edit mode, the function button of series 0 asks to delete it; the positive answer
		// confirms.
		tap(shelf, 0, R.id.btn_function, R.id.btn_function1);
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The reload after the delete finds no series and says so in a toast.
		until("the reload", () -> "没有数据！".equals(ShadowToast.getTextOfLatestToast()));

		// Deletion reaches three places: the server's bookcase, the zip folder on disk, and the
		// download table.
		assertTrue(server.store.bookcase(server.store.user("doctor01")).isEmpty());
		assertFalse(new File(ZIPS).exists());
		assertTrue(new DownloadManager(shelf).getDownloadInfoListOfBookID("1001", 201).isEmpty());
	}

	@Test
	public void theFirstStartMarksStoppedDownloadsDone() throws Exception {
		DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication());
		DownloadManager table = new DownloadManager(RuntimeEnvironment.getApplication());
		table.getBookShelfList(); // makes the table
		// The row is inserted with raw SQL in state 4, so it bypasses the manager's own writes.
		db.execNonQuery("INSERT INTO com_hk515_cnbook_download_DownloadInfo (bookMonthlyID, bookID, userID, state)"
				+ " VALUES (20102, 201, '1001', 4)");
		// A row in that state is not listed.
		assertTrue(table.getBookShelfList().isEmpty());

		// Creating InitActivity rewrites the row, and a fresh manager then lists issue 20102.
		Robolectric.buildActivity(InitActivity.class).create();
		table = new DownloadManager(RuntimeEnvironment.getApplication());
		assertEquals(20102, table.getBookShelfList().get(0).getBookMonthlyID());
	}
}
