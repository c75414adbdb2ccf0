package com.hk515.cnbook.shop;

import static host.AppStart.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.hk515.cnbook.AppTest;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.adapter.ShopListAdapter;
import com.hk515.view.MyListViewOfShelf;

import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The shop tab of the main screen, as the app starts it, against the server stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ShopTest extends AppTest {
	protected MainActivity main;
	protected BookShopActivity shop;
	protected MyListViewOfShelf list;

	/** Opens the main screen, goes to its shop tab and waits for the first page. */
	protected void openShop() throws Exception {
		openShop(null);
	}

	/** Opens the main screen (the one the intent starts, on its shop tab) and waits for the shop's first page. */
	protected void openShop(Intent intent) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		if (intent == null) {
			main.getTabHost().setCurrentTab(1);
		}
		shop = (BookShopActivity) main.getLocalActivityManager().getCurrentActivity();
		list = (MyListViewOfShelf) shop.findViewById(R.id.book_shop_lv);
		until("the first page", () -> list.getAdapter() != null);
	}

	protected ShopListAdapter adapter() {
		return (ShopListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The list row of the book at this position (below the search header), scrolled into view. */
	protected View row(int position) {
		list.setSelection(position + 1);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position + 1 - list.getFirstVisiblePosition());
	}

	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Presses a dialog's button and lets the dialog hand on the click. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger put down on the cover that slides off it: the touch without the click. */
	protected static void touch(View row) {
		cover(row, MotionEvent.ACTION_DOWN);
		cover(row, MotionEvent.ACTION_CANCEL);
	}

	/** A finger put down on the cover and lifted: the touch and then the click. */
	protected static void tap(View row) {
		cover(row, MotionEvent.ACTION_DOWN);
		row.findViewById(R.id.imageViewtouch).performClick();
	}

	private static void cover(View row, int action) {
		long now = SystemClock.uptimeMillis();
		row.findViewById(R.id.imageViewtouch).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}
}
