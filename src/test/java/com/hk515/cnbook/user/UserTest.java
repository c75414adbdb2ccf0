package com.hk515.cnbook.user;

import static host.AppStart.started;
import static host.AppStart.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.hk515.cnbook.AppTest;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;
import com.hk515.entivity.BaseEntity;
import com.hk515.entivity.UserFindInfo;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account screens, reached as the app reaches them, against the server stand-in. */
public abstract class UserTest extends AppTest {

	/** The login screen, opened by the settings tab's login button. */
	protected UserLoginActivity loginScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTab(2);
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.setbtn_login).performClick();
		return next(UserLoginActivity.class, main);
	}

	/** Waits for the activity to start a screen of this type, then creates and shows it. */
	protected static <T extends Activity> T next(final Class<T> type, final Activity from) throws Exception {
		until(type.getSimpleName(), () -> started(from) != null
				&& type.getName().equals(started(from).getComponent().getClassName()));
		return Robolectric.buildActivity(type, started(from)).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the view and waits for the toast it shows. */
	protected static String toastOf(Activity activity, int id) throws Exception {
		final int count = ShadowToast.shownToastCount();
		activity.findViewById(id).performClick();
		until("a message", () -> ShadowToast.shownToastCount() > count);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the view and waits for the dialog it shows; returns the dialog's message. */
	protected static String dialogOf(Activity activity, int id) throws Exception {
		final Dialog before = ShadowDialog.getLatestDialog();
		activity.findViewById(id).performClick();
		until("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** Confirms the dialog shown last. */
	protected static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in on the login screen; the login screen closes on success, else shows why. */
	protected String logInOnScreen(String account, String password) throws Exception {
		return logInOn(loginScreen(), account, password);
	}

	/** Logs in on a login screen, newer or older (their views have the same ids). */
	protected String logInOn(final Activity login, String account, String password) throws Exception {
		type(login, R.id.et_userNmae, account);
		type(login, R.id.et_password, password);
		final int count = ShadowToast.shownToastCount();
		login.findViewById(R.id.btn_login).performClick();
		until("the login", () -> login.isFinishing() || ShadowToast.shownToastCount() > count);
		return login.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a list screen's rows and taps the one with this name. */
	protected static void pick(final ListView list, String name) throws Exception {
		until("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			String text = item instanceof BaseEntity ? ((BaseEntity) item).getName() : ((UserFindInfo) item).getFindName();
			if (name.equals(text)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Hands a finished screen's result back to the screen that started it for one. */
	protected static void result(Activity caller, Activity callee) {
		Shadows.shadowOf(caller).receiveResult(callee.getIntent(), Shadows.shadowOf(callee).getResultCode(),
				Shadows.shadowOf(callee).getResultIntent());
	}
}
