/*
 * Covers the newer shop's series rows: introduction and contents for logged-in and logged-out
 * users, subscribing a free issue, and recovering an issue deleted from the shelf. Each test opens
 * the shop with ShopTest's openShop() and picks a row with row(). It then builds the next screen
 * from the shop's last started intent, read with started(shop). Checks read dialog messages,
 * toasts and the server store's bookcase.
 */
package com.hk515.cnbook.shop;

import static host.AppStart.started;
import static host.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.user.UserLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopBookTest extends ShopTest {

	@Test
	public void introductionAndContents() throws Exception {
		logIn("doctor01");
		openShop();
		View row = row(1);
		row.findViewById(R.id.txtintroduction).performClick();
		// The introduction screen is built from the intent that the row's click asked the shop to
		// start.
		BookShopDetailActivity detail = Robolectric.buildActivity(BookShopDetailActivity.class, started(shop)).setup().get();
		assertEquals("中华内科杂志", ((TextView) detail.findViewById(R.id.introduct_title)).getText().toString());
		assertEquals("\t中华内科杂志，中华系列主办，月刊。", ((TextView) detail.findViewById(R.id.introduct_context)).getText().toString());
		// For a logged-in user, the login panel stays hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.introduct_lin).getVisibility());

		row.findViewById(R.id.btn_preview).performClick();
		BookShopDirectoryActivity contents = Robolectric.buildActivity(BookShopDirectoryActivity.class, started(shop)).setup().get();
		final ListView titles = (ListView) contents.findViewById(R.id.list_directory);
		until("the contents", () -> titles.getAdapter() != null);
		assertEquals(4, titles.getAdapter().getCount());
		assertEquals("临床研究", ((java.util.Map<?, ?>) titles.getAdapter().getItem(2)).get("Name"));
		// Tapping the first title of an issue not ordered shows the shop_no_order message.
		titles.performItemClick(null, 0, 0);
		AlertDialog notOrdered = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(contents.getString(R.string.shop_no_order), shadowOf(notOrdered).getMessage().toString());
	}

	@Test
	public void loggedOutIntroductionAndContentsAskToLogIn() throws Exception {
		openShop();
		View row = row(0);
		row.findViewById(R.id.txtintroduction).performClick();
		BookShopDetailActivity detail = Robolectric.buildActivity(BookShopDetailActivity.class, started(shop)).setup().get();
		// While logged out, the login panel shows, and its button starts the login screen.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.introduct_lin).getVisibility());
		detail.findViewById(R.id.introduct_login).performClick();
		assertEquals(UserLoginActivity.class.getName(), started(detail).getComponent().getClassName());

		row.findViewById(R.id.btn_preview).performClick();
		BookShopDirectoryActivity contents = Robolectric.buildActivity(BookShopDirectoryActivity.class, started(shop)).setup().get();
		final ListView titles = (ListView) contents.findViewById(R.id.list_directory);
		until("the contents", () -> titles.getAdapter() != null);
		// While logged out, a title tap asks to log in, and the positive answer starts the login
		// screen from the contents.
		titles.performItemClick(null, 0, 0);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(contents.getString(R.string.confirm_login), shadowOf(prompt).getMessage().toString());
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals(UserLoginActivity.class.getName(), started(contents).getComponent().getClassName());
	}

	@Test
	public void freeIssueSubscribesIntoTheBookcase() throws Exception {
		logIn("doctor01");
		openShop();
		// Tapping row 1 subscribes free issue 20201 and returns to the main screen.
		tap(row(1));
		until("the main screen", () -> started(shop) != null);
		assertEquals(MainActivity.class.getName(), started(shop).getComponent().getClassName());
		assertTrue(server.store.bookcase(server.store.user("doctor01")).contains(20201));
	}

	@Test
	public void issueDeletedFromTheShelfRecovers() throws Exception {
		final JsonObject user = server.store.user("doctor01");
		// The bookcase is set to hold only 20101, so 20102 counts as removed from the shelf, and
		// its reservation button offers to recover it.
		user.add("Bookcase", JsonParser.parseString("[20101]"));
		logIn("doctor01");
		openShop();
		View row = row(0);
		touch(row);
		row.findViewById(R.id.btn_reservation).performClick();
		AlertDialog recover = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shop.getString(R.string.recover_book), shadowOf(recover).getMessage().toString());
		assertFalse(server.store.bookcase(user).contains(20102));
		press(recover, DialogInterface.BUTTON_POSITIVE);
		// The recovery reaches the server off the main thread, so the test waits for 20102 to
		// appear and then for the toast.
		until("the recovery", () -> server.store.bookcase(user).contains(20102));
		until("its message", () -> "已恢复到书架".equals(ShadowToast.getTextOfLatestToast()));
	}
}
