package com.hk515.cnbook.shelf;

import static host.AppStart.started;
import static host.AppStart.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hk515.cnbook.AppTest;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;
import com.hk515.common.HKAppConstant;

import java.io.File;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The shelf screens as a user reaches them: MainActivity's shelf tab, a series, its issues. */
public abstract class ShelfScreens extends AppTest {
	/** doctor01's folders for series 201 (his bookcase: issues 20101, a gift, and 20102). */
	static final String ZIPS = HKAppConstant.getZipPath("1001", 201), BOOKS = HKAppConstant.getBooksPath("1001", 201);
	protected ActivityController<BookShelfDetailActivity> series;

	@Before
	public void noFilesYet() {
		delete(new File(HKAppConstant.FilePathConstant.dSavePath));
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** MainActivity's shelf tab, once its list is shown. */
	protected BookShelfActivity shelf() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BookShelfActivity shelf = (BookShelfActivity) main.getLocalActivityManager().getCurrentActivity();
		final ListView lv = (ListView) shelf.findViewById(R.id.lv);
		until("the shelf", () -> lv.getAdapter() != null && lv.getChildCount() > 0);
		return shelf;
	}

	/** A view of the book or issue at index: the screens show two a row, left and right. */
	static TextView view(Activity screen, int index, int left, int right) {
		return (TextView) cell(screen, index, left, right);
	}

	static View cell(Activity screen, int index, int left, int right) {
		ListView lv = (ListView) screen.findViewById(R.id.lv);
		return lv.getChildAt(index / 2).findViewById(index % 2 == 0 ? left : right);
	}

	static void tap(Activity screen, int index, int left, int right) {
		cell(screen, index, left, right).performClick();
	}

	static String button(Activity screen, int index) {
		return view(screen, index, R.id.btn_function, R.id.btn_function1).getText().toString();
	}

	/** The dialog on screen, or null. */
	static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	static void answer(AlertDialog dialog, int which) throws Exception {
		dialog.getButton(which).performClick();
		until("the answer", () -> !dialog.isShowing());
	}

	/** The screen the activity started last, consumed. */
	static Intent next(final Activity activity) throws Exception {
		until("the next screen", () -> started(activity) != null);
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/** Opens the series at index of the shelf (through its first-open prompt) and waits for its issues. */
	protected BookShelfDetailActivity open(BookShelfActivity shelf, int index) throws Exception {
		tap(shelf, index, R.id.rl_book1, R.id.rl_book2);
		if (dialog() != null) {
			answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		}
		series = Robolectric.buildActivity(BookShelfDetailActivity.class, next(shelf)).setup();
		final ListView lv = (ListView) series.get().findViewById(R.id.lv);
		until("the issues", () -> lv.getChildCount() > 0);
		return series.get();
	}

	/** Downloads the issue at index of the series to the end (agreeing to give the phone for a gift). */
	protected void download(final BookShelfDetailActivity detail, final int index) throws Exception {
		tap(detail, index, R.id.btn_function, R.id.btn_function1);
		if (dialog() != null) {
			answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		}
		until("the download", () -> text(R.string.remove).equals(button(detail, index)));
	}
}
