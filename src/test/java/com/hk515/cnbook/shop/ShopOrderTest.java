/*
 * Follows an order from a shop row through the order screen to the pay screen, checking the total,
 * where the pay page leads and which issue ids the server's Store puts in the user's bookcase.
 * pay() stands in for the browser part: it fetches the page the WebView loaded, finds its
 * location.href target and hands that to the WebView client as a navigation. payPageAnswersPaid
 * replaces the server's handler for Bookstore/WapPay, so the page fills the bookcase and then
 * navigates. Without that handler the pay page leaves the bookcase as it was, which the first test
 * checks before installing it.
 */
package com.hk515.cnbook.shop;

import static host.AppStart.started;
import static host.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ShopOrderTest extends ShopTest {

	/** Billing answers paid, in this test alone: the pay page puts the order's issues into the bookcase. */
	private void payPageAnswersPaid() {
		// The handler reads LoginName and the comma-separated BookMonthlyIDList; for example
		// "20202,20203" adds both ids to that user's bookcase.
		server.on("Bookstore/WapPay", request -> {
			JsonObject user = server.store.user(request.param("LoginName"));
			for (String id : request.param("BookMonthlyIDList").split(",")) {
				server.store.addToBookcase(user, Integer.parseInt(id));
			}
			// The page's only script navigates to the back link, which pay() extracts and passes
			// on.
			return "<html><body><script>location.href='JS2OC://button:back';</script></body></html>";
		});
	}

	/** Pays with a button of the order screen: the pay screen, with its page loaded and followed where it navigates. */
	private WebviewPayActivity pay(BookShopOrderActivity order, int button) throws Exception {
		// Remembering the last started intent lets until detect when the click has started the pay
		// screen.
		Intent before = started(order);
		order.findViewById(button).performClick();
		until("the pay page", () -> started(order) != before);
		WebviewPayActivity pay = Robolectric.buildActivity(WebviewPayActivity.class, started(order)).setup().get();
		// A volume key is not a back press, so the pay screen must not finish on it.
		pay.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(pay.isFinishing());
		WebView web = (WebView) pay.findViewById(R.id.set_webView);
		// Robolectric's WebView runs no page scripts, so the loaded URL is fetched directly to
		// read its script.
		InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream();
		// Captures the text between the quotes after location.href=.
		Matcher next = Pattern.compile("location.href='([^']+)'").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		assertTrue(next.find());
		// Calls the client by hand as though the page itself had navigated there.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.group(1));
		return pay;
	}

	@Test
	public void unpaidOrderBuysNothingThenPaidIssuesFillTheBookcase() throws Exception {
		logIn("doctor01");
		JsonObject user = server.store.user("doctor01");
		openShop();
		View row = row(1);
		// The touch moves the row to its next issue, where the reservation button leads to the
		// order screen.
		touch(row);
		row.findViewById(R.id.btn_reservation).performClick();
		ActivityController<BookShopOrderActivity> controller = Robolectric.buildActivity(BookShopOrderActivity.class, started(shop)).setup();
		BookShopOrderActivity order = controller.get();
		GridView grid = (GridView) order.findViewById(R.id.order_gridview);
		TextView total = (TextView) order.findViewById(R.id.ordermothprices);
		// Two months are offered with one counted (12.00); ticking the second doubles the total to
		// 24.00.
		assertEquals(2, grid.getCount());
		assertEquals("12.00", total.getText().toString());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("24.00", total.getText().toString());

		// With the default pay page, the pay screen finishes into another pay screen and the
		// bookcase keeps only its two earlier ids.
		WebviewPayActivity pay = pay(order, R.id.btn_alipays);
		assertTrue(pay.isFinishing());
		assertEquals(WebviewPayActivity.class.getName(), started(pay).getComponent().getClassName());
		assertEquals(new HashSet<>(Arrays.asList(20101, 20102)), server.store.bookcase(user));

		// The stop and restart bring the order screen back so it can pay a second time.
		controller.pause().stop().restart().resume();
		payPageAnswersPaid();
		pay = pay(order, R.id.btn_alipays);
		// The paid page leads to the main screen without choiceJump, and the two months ordered
		// are now in the bookcase.
		Intent main = started(pay);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertFalse(main.hasExtra("choiceJump"));
		assertTrue(server.store.bookcase(user).containsAll(Arrays.asList(20202, 20203)));
	}

	@Test
	public void paidWholeYearOpensTheShopTabWithTheYearBought() throws Exception {
		logIn("doctor01");
		openShop();
		// The experience button orders the whole year: no month grid, and a total of 30.00.
		row(1).findViewById(R.id.btn_experience).performClick();
		BookShopOrderActivity order = Robolectric.buildActivity(BookShopOrderActivity.class, started(shop)).setup().get();
		assertEquals(View.GONE, order.findViewById(R.id.orderckb_gridview).getVisibility());
		assertEquals("30.00", ((TextView) order.findViewById(R.id.ordermothprices)).getText().toString());

		payPageAnswersPaid();
		WebviewPayActivity pay = pay(order, R.id.btn_yls);
		// A whole-year purchase sends choiceJump as "bookshop".
		assertEquals("bookshop", started(pay).getStringExtra("choiceJump"));
		assertTrue(server.store.bookcase(server.store.user("doctor01")).containsAll(Arrays.asList(20201, 20202, 20203)));

		// openShop skips choosing the tab when given an intent, so this intent alone must open the
		// shop tab, where the row shows the year as subscribed and hides the experience button.
		openShop(started(pay));
		View row = row(1);
		assertEquals("（已订阅2012全年）", text(row, R.id.haveorder));
		assertEquals(View.GONE, row.findViewById(R.id.btn_experience).getVisibility());
	}
}
