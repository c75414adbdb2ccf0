/*
 * Drives the older shop screens and a PDF page reader. The shop side covers series lists with
 * paging, search and issue cycling, the free-issue login-then-subscribe path, introduction and
 * contents pages, and ordering. The reader side shows a generated three-page PDF in a pager.
 * series() builds a screen and waits for its first list page, and row() scrolls a year into view
 * before a test reads or touches it. Tests set up data in server.store before building screens,
 * then check the screen, started intents and the store's bookcases.
 */
package com.hk515.cnbook.shop;

import static host.AppStart.popup;
import static host.AppStart.started;
import static host.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.user.UserLoginAct;
import com.hk515.entity.MonthBook;
import com.hk515.entity.ShopSeries;
import com.hk515.entity.YearBook;
import com.hk515.view.MyListViewOfShelf;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The older shop screens (series lists, introduction, contents) and the PDF page reader, against the server stand-in. */
public class OldShopTest extends ShopTest {

	/** An old series screen, started with this intent, once its first page is shown. */
	private <T extends Activity> T series(Class<T> screen, Intent intent) throws Exception {
		// setup() creates, starts and resumes the screen. The adapter appears only once the first
		// page has loaded, so the test waits for it.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		until("the first page", () -> list(activity).getAdapter() != null);
		return activity;
	}

	private static MyListViewOfShelf list(Activity activity) {
		// All three old series screens use the list id Chinese_series_lv, so one helper serves
		// each of them.
		return (MyListViewOfShelf) activity.findViewById(R.id.Chinese_series_lv);
	}

	/** The screen an activity started last, taken off the list of started screens. */
	private static Intent next(Activity activity) {
		// Unlike ShelfScreens.next, this does not wait; it returns null when nothing was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The id of the second issue of the year at this position, the one its row shows after one touch. */
	private static int shown(ListView lv, int position) {
		// A year row first shows its first issue, and one touch moves it to the second one, at
		// index 1 of the month list, as the 第1期 to 第2期 change in the first test shows.
		return ((YearBook) lv.getAdapter().getItem(position)).getMonthlist().get(1).getMonthId();
	}

	/** The row of the year at this position, scrolled into view. */
	private static View row(Activity activity, int position) {
		ListView lv = list(activity);
		// setSelection scrolls the year into the list's window, and idling the looper lets the
		// layout run.
		lv.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// A ListView holds children only for visible rows, so the child index is the position
		// minus the first visible one; position 5 with row 3 on top gives child 2.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	@Test
	public void seriesListSearchesLoadsMoreAndCyclesIssues() throws Exception {
		JsonArray annuals = server.store.catalogue.getAsJsonArray("annuals");
		// Thirty copies of annual 304 are added, with BookIDs 1000 to 1029, all titled 国际内科学杂志.
		for (int i = 0; i < 30; i++) {
			JsonObject year = server.store.annual(304).deepCopy();
			year.addProperty("BookID", 1000 + i);
			year.addProperty("BookTitle", "国际内科学杂志");
			annuals.add(year);
		}
		InternationalSeriesActivity screen = series(InternationalSeriesActivity.class, null);
		MyListViewOfShelf lv = list(screen);
		// The adapter's count includes one extra row beyond the series, which the minus one leaves
		// out; the first page shows 30.
		assertEquals(30, lv.getAdapter().getCount() - 1);
		assertEquals(View.VISIBLE, lv.mFooterView.getVisibility());
		lv.mFooterView.performClick();
		// The next page brings the total to 32 and hides the footer.
		until("the next page", () -> lv.getAdapter().getCount() - 1 == 32);
		assertEquals(View.GONE, lv.mFooterView.getVisibility());

		View row = row(screen, 0);
		assertEquals("国际儿科学杂志", text(row, R.id.txtname));
		assertEquals("第1期", text(row, R.id.txtpostdate));
		// One touch opens the popup and moves the row to its second issue, whose button offers the
		// subscription.
		touch(row);
		assertTrue(popup().isShowing());
		assertEquals("第2期", text(row, R.id.txtpostdate));
		assertEquals("订阅本期", text(row, R.id.btn_reservation));
		touch(lv.getChildAt(1));
		row.findViewById(R.id.btn_preview).performClick();
		// The preview's intent carries the issue that the row now shows.
		assertEquals(shown(lv, 0), ((MonthBook) next(screen).getSerializableExtra("com.shop.directory")).getMonthId());

		((TextView) screen.findViewById(R.id.et_search)).setText("内科");
		// Searching 内科 leaves the thirty added series, the first of which carries the added title.
		screen.findViewById(R.id.btn_series_search).performClick();
		until("the search", () -> lv.getAdapter().getCount() - 1 == 30);
		assertEquals("国际内科学杂志", text(row(screen, 0), R.id.txtname));
	}

	@Test
	public void freeIssueAsksForLoginThenSubscribesIntoTheBookcase() throws Exception {
		ShopSeries chinese = new ShopSeries();
		// ChineseSeriesActivity is given series 4 and an empty year list in its intent.
		chinese.setSeriesid(4);
		chinese.setListyearbook(new ArrayList<YearBook>());
		Intent intent = new Intent().putExtra("com.shop.ShopSeries", chinese);
		ChineseSeriesActivity screen = series(ChineseSeriesActivity.class, intent);
		row(screen, 0).findViewById(R.id.freeimage).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// While logged out, the free image asks to log in, and the positive answer opens the login
		// screen.
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals(UserLoginAct.class.getName(), next(screen).getComponent().getClassName());

		logIn("doctor01");
		// Once logged in, the same tap subscribes issue 40301 to the bookcase and starts the main
		// screen.
		row(screen, 0).findViewById(R.id.freeimage).performClick();
		until("the main screen", () -> started(screen) != null);
		assertEquals(MainActivity.class.getName(), started(screen).getComponent().getClassName());
		assertTrue(server.store.bookcase(server.store.user("doctor01")).contains(40301));
	}

	@Test
	public void introductionAsksForLoginWhenLoggedOut() throws Exception {
		ChinaSeriesActivity screen = series(ChinaSeriesActivity.class, null);
		row(screen, 0).findViewById(R.id.txtintroduction).performClick();
		BookShop_IntroductionActivity introduction = Robolectric
				.buildActivity(BookShop_IntroductionActivity.class, next(screen)).setup().get();
		assertEquals("中国实用内科杂志", ((TextView) introduction.findViewById(R.id.introduct_title)).getText().toString());
		// While logged out, the introduction shows its login panel, and that panel's button opens
		// the login screen.
		assertEquals(View.VISIBLE, introduction.findViewById(R.id.introduct_lin).getVisibility());
		introduction.findViewById(R.id.introduct_login).performClick();
		assertEquals(UserLoginAct.class.getName(), started(introduction).getComponent().getClassName());
	}

	@Test
	public void contentsOfAnIssueNotSubscribed() throws Exception {
		logIn("doctor01");
		ChinaSeriesActivity screen = series(ChinaSeriesActivity.class, null);
		View row = row(screen, 0);
		touch(row);
		touch(list(screen).getChildAt(1));
		row.findViewById(R.id.btn_preview).performClick();
		// peekNextStartedActivity leaves the intent in place, so next() can still hand it to the
		// contents screen.
		assertEquals(shown(list(screen), 0), ((MonthBook) shadowOf(screen).peekNextStartedActivity().getSerializableExtra("com.shop.directory")).getMonthId());
		BookShop_directoryActivity contents = Robolectric
				.buildActivity(BookShop_directoryActivity.class, next(screen)).setup().get();
		ListView titles = (ListView) contents.findViewById(R.id.list_directory);
		until("the contents", () -> titles.getAdapter() != null);
		assertEquals(4, titles.getAdapter().getCount());
		Map<?, ?> third = (Map<?, ?>) titles.getAdapter().getItem(2);
		assertEquals("临床研究", third.get("Name"));
		assertEquals("3", third.get("Num"));
		titles.performItemClick(null, 0, 0);
		// Tapping a title of an issue not subscribed shows the 您还未订阅此书 message.
		assertEquals("您还未订阅此书", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void issueOrderedFromAnOldSeriesScreen() throws Exception {
		logIn("doctor01");
		// Series 2 is opened; its row 1, once touched, offers the reservation that opens the order
		// screen.
		ChinaSeriesActivity screen = series(ChinaSeriesActivity.class, new Intent().putExtra("seriesid", 2));
		View row = row(screen, 1);
		touch(row);
		row.findViewById(R.id.btn_reservation).performClick();
		BookShopOrderActivity order = Robolectric.buildActivity(BookShopOrderActivity.class, next(screen)).setup().get();
		GridView grid = (GridView) order.findViewById(R.id.order_gridview);
		assertEquals(2, grid.getCount());
		assertEquals("12.00", ((TextView) order.findViewById(R.id.ordermothprices)).getText().toString());
		// The pay button starts the web pay screen off the main thread, so the test waits for it.
		order.findViewById(R.id.btn_alipays).performClick();
		until("the pay page", () -> started(order) != null);
		assertEquals(WebviewPayActivity.class.getName(), started(order).getComponent().getClassName());
	}

	/** The colour drawn at a point of a view: one eighth of its width in, half its height down. */
	private static int drawn(View view) {
		// The page is drawn into a bitmap and sampled at one eighth of its width, outside the
		// white square that spans 2/5 to 3/5. On a 480-pixel-wide page, that is x = 60. The spot
		// turns white only once the page is zoomed about its middle.
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		return shown.getPixel(view.getWidth() / 8, view.getHeight() / 2);
	}

	/**
	 * Two fingers put down near the middle of the screen, spread six times as far apart and lifted, then
	 * a tap there with one finger.
	 */
	private static void pinchAndTap(Activity activity) {
		// The second pointer gets id 1, so the two fingers differ.
		PointerProperties[] fingers = { new PointerProperties(), new PointerProperties() };
		fingers[1].id = 1;
		PointerCoords[] at = { new PointerCoords(), new PointerCoords() };
		// The fingers start 20 px apart on each axis and move to 120 apart, which makes the spread
		// six times wider.
		at[0].x = 150; at[0].y = 200; at[1].x = 170; at[1].y = 220;
		touch(activity, MotionEvent.ACTION_DOWN, 1, fingers, at);
		// Shifting 1 left by 8 places the pointer index 1 into the action's index bits, marking
		// the second finger as the one going down or up.
		touch(activity, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 2, fingers, at);
		at[0].x = 100; at[0].y = 150; at[1].x = 220; at[1].y = 270;
		touch(activity, MotionEvent.ACTION_MOVE, 2, fingers, at);
		touch(activity, MotionEvent.ACTION_POINTER_UP | 1 << 8, 2, fingers, at);
		touch(activity, MotionEvent.ACTION_UP, 1, fingers, at);
		// The final down and up form the single-finger tap.
		touch(activity, MotionEvent.ACTION_DOWN, 1, fingers, at);
		touch(activity, MotionEvent.ACTION_UP, 1, fingers, at);
	}

	private static void touch(Activity activity, int action, int count, PointerProperties[] fingers, PointerCoords[] at) {
		long now = SystemClock.uptimeMillis();
		// Each event uses the current uptime as both its down time and event time, with x and y
		// precision 1 and the other fields 0.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void pdfPagesShowInThePagerAndZoomWithTwoFingers() throws Exception {
		// The storage must read as mounted for the reader to find the file under ytfile in the
		// external storage folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), "ytfile/Android开发教程.pdf");
		file.getParentFile().mkdirs();
		PDDocument pdf = new PDDocument();
		// each page in a colour of its own, with a white square a fifth of its size in the middle
		for (java.awt.Color colour : new java.awt.Color[] { java.awt.Color.RED, java.awt.Color.BLUE, java.awt.Color.GREEN }) {
			PDPage page = new PDPage();
			pdf.addPage(page);
			float w = page.getMediaBox().getWidth(), h = page.getMediaBox().getHeight();
			PDPageContentStream ink = new PDPageContentStream(pdf, page);
			ink.setNonStrokingColor(colour);
			ink.addRect(0, 0, w, h);
			ink.fill();
			ink.setNonStrokingColor(java.awt.Color.WHITE);
			// The white square is a fifth of each side, placed 2/5 in, so it sits centred on the
			// page.
			ink.addRect(w * 2 / 5, h * 2 / 5, w / 5, h / 5);
			ink.fill();
			ink.close();
		}
		pdf.save(file);
		pdf.close();

		BookCityBook reader = Robolectric.buildActivity(BookCityBook.class).setup().get();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		// After moving the pager to item 1, the reader's page counter reads 2, which counts pages
		// from one.
		assertEquals(2, reader.page);
		int[] colours = { Color.RED, Color.BLUE, Color.GREEN };
		View first = null, second = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// Each page's index is its left edge divided by the pager width. A child at left =
			// width is page 1, which must be blue.
			assertEquals(colours[page.getLeft() / pager.getWidth()], drawn(page));
			first = page.getLeft() == 0 ? page : first;
			// first is the page at left 0. second is the page at the current scroll position, the
			// one shown.
			second = page.getLeft() == pager.getScrollX() ? page : second;
		}
		pinchAndTap(reader);
		// After the pinch, the sampled spot on the shown page lies inside the enlarged white
		// square.
		assertEquals(Color.WHITE, drawn(second));
		// each page's render is freed once its thumbnail is made, and a page's thumbnail once it leaves the pager
		assertTrue(reader.bitmapArray[1].getNormal_img().isRecycled() && reader.bitmapArray[1].getBit_img().isRecycled());
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the pager moves on, the first page draws nothing at the sampled spot, so the pixel
		// is 0.
		assertEquals(0, drawn(first));
	}
}
