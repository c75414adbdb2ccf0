/*
 * Drives the shop tab with Robolectric against the ApiServer. It covers paging the year list six
 * at a time, switching series tabs and searching while loads are still pending, and recovering
 * from failed loads. It also covers cycling a cover's issues by touch and the login checks behind
 * a row's buttons. Each test opens the main screen through the inherited openShop, reads the list
 * through adapter() and row(), and polls with until wherever the app loads in the background.
 * Tests that call logIn do so before openShop, so the shop's first load already runs for that
 * account.
 */
package com.hk515.cnbook.shop;

import static host.AppStart.popup;
import static host.AppStart.started;
import static host.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.user.UserLoginActivity;
import com.hk515.entivity.BookYearInfo;
import com.hk515.entivity.ShopSeries;
import com.hk515.view.MyListViewOfShelf;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;
import stubserver.Store;

public class ShopBrowseTest extends ShopTest {

	@Test
	public void pagesBySixUntilTheEndWithCovers() throws Exception {
		logIn("doctor01");
		openShop();
		// The first page holds six years, and the visible footer is the way to ask for more.
		assertEquals(6, adapter().getCount());
		assertEquals(View.VISIBLE, list.mFooterView.getVisibility());
		list.mFooterView.performClick();
		// The footer click starts the next page in the background, so the test polls until the
		// count moves past six.
		until("the second page", () -> adapter().getCount() > 6);
		// The second page adds two years (6 + 2 = 8), and after it the footer is gone because
		// there is nothing further to load.
		assertEquals(8, adapter().getCount());
		assertEquals("中华外科杂志", adapter().list.get(7).getYeartitle());
		assertEquals(View.GONE, list.mFooterView.getVisibility());

		final ImageView cover = (ImageView) row(0).findViewById(R.id.imageViewtouch);
		// Fetches the cover from the same URL the adapter uses and decodes it, so the row's
		// picture can be compared with what the server serves; ShopTest's native graphics mode
		// makes the decoding real.
		InputStream served = new URL(adapter().list.get(0).getYearimage()).openStream();
		Bitmap picture = BitmapFactory.decodeStream(served);
		served.close();
		// Matching widths keeps a placeholder of another size from passing for the loaded cover.
		until("the cover", () -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == picture.getWidth());
		Bitmap shown = ((BitmapDrawable) cover.getDrawable()).getBitmap();
		// Samples two pixels, at (45,100) and (45,30), rather than comparing whole bitmaps.
		assertEquals(picture.getPixel(45, 100), shown.getPixel(45, 100));
		assertEquals(picture.getPixel(45, 30), shown.getPixel(45, 30));
	}

	@Test
	public void seriesTabsAndSearch() throws Exception {
		openShop();
		shop.findViewById(R.id.btn_shop_tab_3).performClick();
		until("the third series", () -> adapter().getCount() == 2);
		assertEquals("中国实用内科杂志", adapter().list.get(0).getYeartitle());
		shop.findViewById(R.id.btn_shop_tab_1).performClick();
		// No wait is needed here: returning to the first tab shows its kept list of six at once.
		assertEquals(6, adapter().getCount());
		// the next page, asked for on the first tab, is still on its way when the third is shown again
		List<BookYearInfo> first = adapter().list;
		list.mFooterView.performClick();
		shop.findViewById(R.id.btn_shop_tab_3).performClick();
		// Waits until the late page lands (the first list grows) or the display changes; the
		// display must stay at the third series' two years with no footer.
		until("the next page", () -> first.size() > 6 || adapter().getCount() > 2);
		assertEquals(2, adapter().getCount());
		assertEquals(View.GONE, list.mFooterView.getVisibility());
		// so are the first page of the second tab and a search on the first
		Field field = BookShopActivity.class.getDeclaredField("series");
		field.setAccessible(true);
		ShopSeries[] series = (ShopSeries[]) field.get(shop);
		shop.findViewById(R.id.btn_shop_tab_2).performClick();
		shop.findViewById(R.id.btn_shop_tab_3).performClick();
		// The second series fills in the background while the third tab stays shown with its own
		// first title.
		until("the second series", () -> series[1].listyearbook != null);
		assertEquals("中国实用内科杂志", adapter().list.get(0).getYeartitle());
		shop.findViewById(R.id.btn_shop_tab_2).performClick();
		// Switching to the second tab then shows its already loaded list without a wait.
		assertEquals("国际儿科学杂志", adapter().list.get(0).getYeartitle());
		shop.findViewById(R.id.btn_shop_tab_1).performClick();
		// The first tab still has the eight years from the earlier page.
		assertEquals(8, adapter().getCount());
		((EditText) list.findViewById(R.id.et_search)).setText("内科");
		list.findViewById(R.id.btn_series_search).performClick();
		shop.findViewById(R.id.btn_shop_tab_3).performClick();
		// As with the page above, the search result for the first tab must grow only that tab's
		// list (to four) and leave the third tab's two years on screen.
		until("the search", () -> series[0].listyearbook.size() == 4 || adapter().getCount() != 2);
		assertEquals(2, adapter().getCount());
		shop.findViewById(R.id.btn_shop_tab_1).performClick();
		assertEquals(4, adapter().getCount());
		// A second press cancels the active search and reloads the first page, so the count goes
		// back to six, not eight.
		list.findViewById(R.id.btn_series_search).performClick();
		until("the cancelled search", () -> adapter().getCount() == 6);

		EditText box = (EditText) list.findViewById(R.id.et_search);
		final Button search = (Button) list.findViewById(R.id.btn_series_search);
		box.setText("外科");
		search.performClick();
		until("the search", () -> adapter().getCount() == 4);
		assertEquals("中华外科杂志", adapter().list.get(3).getYeartitle());
		// While a search is active the button shows this text, and pressing it again cancels.
		assertEquals("取消", search.getText().toString());
		search.performClick();
		until("the cancelled search", () -> adapter().getCount() == 6);
		assertEquals(View.GONE, search.getVisibility());

		box.setText("心脏");
		search.performClick();
		// A search with no match empties the list and announces no_data by toast.
		until("the empty search", () -> adapter().getCount() == 0);
		assertEquals(shop.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		// Input of only spaces is refused at once with the no_empty_input toast, so no wait
		// follows.
		box.setText("  ");
		search.performClick();
		assertEquals(shop.getString(R.string.no_empty_input), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedLoadsBreakNeitherTheReturnNorAnEmptySearch() throws Exception {
		// With the server down before the main screen starts, the shop's first load fails.
		server.stop();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().getTabHost().setCurrentTab(1);
		shop = (BookShopActivity) controller.get().getLocalActivityManager().getCurrentActivity();
		list = (MyListViewOfShelf) shop.findViewById(R.id.book_shop_lv);
		// The failed load is reported by exactly one toast.
		until("the failed first load", () -> ShadowToast.shownToastCount() == 1);
		server = new ApiServer(new Store()).start(ApiServer.PORT);
		// A full stop and restart brings the shop back, and the return loads the first page again
		// now that the server answers.
		controller.pause().stop().restart().resume();
		until("the first page", () -> list.getAdapter() != null);
		assertEquals(6, adapter().getCount());

		server.stop();
		// The second tab's load fails the same way and adds a second toast.
		shop.findViewById(R.id.btn_shop_tab_2).performClick();
		until("the failed load of the second series", () -> ShadowToast.shownToastCount() == 2);
		server = new ApiServer(new Store()).start(ApiServer.PORT);
		((EditText) list.findViewById(R.id.et_search)).setText("心脏");
		// A search after that failed load still completes and reports an empty result.
		list.findViewById(R.id.btn_series_search).performClick();
		until("the empty search", () -> adapter().getCount() == 0);
		assertEquals(shop.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void touchingACoverCyclesItsIssues() throws Exception {
		logIn("doctor01");
		openShop();
		View row = row(0);
		// The row starts on issue 1 with the free mark showing.
		assertEquals("第1期", text(row, R.id.txtpostdate));
		assertEquals(View.VISIBLE, row.findViewById(R.id.freeimage).getVisibility());
		// Each touch (finger down, then cancel) moves to the next issue and shows the popup: 1 to
		// 2 to 3 and back to 1, with the reservation button changing text per issue and hidden on
		// issue 1.
		touch(row);
		assertTrue(popup().isShowing());
		assertEquals("第2期", text(row, R.id.txtpostdate));
		assertEquals(shop.getString(R.string.shop_alreadyOrder), text(row, R.id.btn_reservation));
		touch(row);
		assertEquals("第3期", text(row, R.id.txtpostdate));
		assertEquals(shop.getString(R.string.shop_order_month), text(row, R.id.btn_reservation));
		touch(row);
		assertEquals("第1期", text(row, R.id.txtpostdate));
		assertEquals(View.GONE, row.findViewById(R.id.btn_reservation).getVisibility());
	}

	@Test
	public void aYearWithoutItsIssueOrCoverPathStillShows() throws Exception {
		openShop();
		// Removes issue 2 of the first year and its cover path, then redraws so the row binds to
		// the altered data.
		adapter().list.get(0).getMonthlist().set(1, null);
		adapter().list.get(0).setYearimage(null);
		adapter().notifyDataSetChanged();
		// The touch moves the row onto the removed issue; the row is fetched again to read its
		// redrawn views.
		touch(row(0));
		View row = row(0);
		// The row still renders: a blank price, no free mark, and the bundled book drawable as the
		// cover.
		assertEquals(" ", text(row, R.id.txtprice));
		assertEquals(View.GONE, row.findViewById(R.id.freeimage).getVisibility());
		assertEquals(R.drawable.book, shadowOf(((ImageView) row.findViewById(R.id.imageViewtouch)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void loggedOutButtonsAskToLogIn() throws Exception {
		openShop();
		// Without a login the experience button asks for one, and the positive button starts the
		// login screen.
		row(0).findViewById(R.id.btn_experience).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shop.getString(R.string.confirm_login), shadowOf(prompt).getMessage().toString());
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals(UserLoginActivity.class.getName(), started(shop).getComponent().getClassName());
	}

	@Test
	public void userUnderReviewGetsTheStateMessage() throws Exception {
		logIn("doctor02");
		openShop();
		// This account gets the user_state toast instead, and no screen is started.
		row(0).findViewById(R.id.btn_experience).performClick();
		assertEquals(shop.getString(R.string.user_state), ShadowToast.getTextOfLatestToast());
		assertNull(started(shop));
	}
}
