package com.hk515.cnbook.set;

import static host.AppStart.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import com.hk515.cnbook.AppTest;
import com.hk515.cnbook.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Settings tests: the screens as the settings tab opens them. */
abstract class SetTest extends AppTest {
	protected ActivityController<MainActivity> main;

	/** The settings tab of a new main screen. */
	protected SetMainActivity settings() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().getTabHost().setCurrentTab(2);
		return (SetMainActivity) main.get().getLocalActivityManager().getCurrentActivity();
	}

	/** The screen an activity started last (it must be of this class), created and shown. */
	protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
		Intent intent = started(from);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Presses a dialog's positive button (its click arrives through the main looper). */
	protected static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The get-code button waits for its countdown, held by the screen's live timer (taken off, it is purged there). */
	protected static void countsDown(Activity phoneScreen) {
		assertFalse(phoneScreen.findViewById(com.hk515.cnbook.R.id.btn_getyzm).isClickable());
		((TimerTask) ReflectionHelpers.getField(phoneScreen, "timerTask")).cancel();
		assertEquals(1, ((Timer) ReflectionHelpers.getField(phoneScreen, "timer")).purge());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
