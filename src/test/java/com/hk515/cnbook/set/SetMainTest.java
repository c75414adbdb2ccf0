/*
 * Exercises the settings tab's own rows: about, the recommended-apps page, the version check with
 * its badge, update prompt and APK download, logging out, the password row, the doctor-app row,
 * and leaving with back. Most tests build the main screen with settings(), which also keeps its
 * controller in main. Cycling main through pause, stop, restart and resume is how the tests make
 * the tab pick up a changed login or server version. shownDialog() insists the latest dialog is
 * showing, and started() gives the intent the tab launched last.
 */
package com.hk515.cnbook.set;

import static host.AppStart.popup;
import static host.AppStart.started;
import static host.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.user.UserLoginActivity;
import com.hk515.common.HKAppConstant;
import com.hk515.util.PropertiesManage;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-7 and the tab itself: about, recommended apps, version check, log out, 医客, leaving. */
public class SetMainTest extends SetTest {

	/**
	 * Fails when the latest dialog was dismissed or never shown; with no dialog at all, the call
	 * on null ends the test.
	 */
	private static AlertDialog shownDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void aboutAndTheRecommendedAppsPageOnThisMachine() throws Exception {
		// No login here; these rows work for a logged-out user too.
		SetMainActivity set = settings();
		set.findViewById(R.id.set_about).performClick();
		SetAboutActivity about = open(set, SetAboutActivity.class).get();
		assertEquals("关于", text(about, R.id.title_text));
		// The title's back button finishes the screen.
		about.findViewById(R.id.title_back).performClick();
		assertTrue(about.isFinishing());

		set.findViewById(R.id.set_application).performClick();
		SetAppRecommendActivity apps = open(set, SetAppRecommendActivity.class).get();
		final WebView web = (WebView) apps.findViewById(R.id.set_webView);
		// The WebView loads asynchronously, so the test waits until some URL was requested.
		until("the page", () -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
		// The page is request_url plus a fixed query, so a change to either string breaks this
		// check.
		assertEquals(set.getString(R.string.request_url) + "wap?appType=1&pt=2&al=3", Shadows.shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void versionPartsCompareAsNumbers() throws Exception {
		// Installed 1.2.9 against the server's 1.2.10. As strings, 1.2.10 sorts lower because '1'
		// < '9' at the fourth character, but part by part 10 > 9. The badge showing therefore
		// proves a numeric comparison.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.2.9";
		server.store.settings.setProperty("Version", "1.2.10");
		final SetMainActivity set = settings();
		until("the badge", () -> set.findViewById(R.id.pao_upgroup).getVisibility() == View.VISIBLE);
		set.findViewById(R.id.set_version).performClick();
		until("the update prompt", () -> popup() != null && popup().isShowing()
				&& popup().getContentView().findViewById(R.id.txt_title) != null);
	}

	@Test
	public void versionCheckShowsTheBadgeAndDownloadsTheNewApk() throws Exception {
		final SetMainActivity set = settings();
		set.findViewById(R.id.set_version).performClick();
		// With the server's default version, the check ends in this toast and no badge.
		until("the answer", () -> "当前已经是最新版本无需更新!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, set.findViewById(R.id.pao_upgroup).getVisibility());

		// The server version becomes 1.1, and resuming the main screen makes the tab check again
		// and show the badge.
		server.store.settings.setProperty("Version", "1.1");
		main.pause().stop().restart().resume();
		until("the badge", () -> set.findViewById(R.id.pao_upgroup).getVisibility() == View.VISIBLE);
		set.findViewById(R.id.set_version).performClick();
		// The update prompt is a popup with a txt_title; the wait also skips any other popup.
		until("the update prompt", () -> popup() != null && popup().isShowing()
				&& popup().getContentView().findViewById(R.id.txt_title) != null);
		PopupWindow prompt = popup();
		assertEquals("软件更新", ((TextView) prompt.getContentView().findViewById(R.id.txt_title)).getText().toString());
		// Confirming closes the prompt at once, while the download runs in the background.
		prompt.getContentView().findViewById(R.id.btn_ok).performClick();
		assertFalse(prompt.isShowing());
		// The install intent comes only after the download, so the test waits for it.
		until("the install", () -> started(set) != null);
		File apk = new File(HKAppConstant.FilePathConstant.UsavePath, "cnbook.apk");
		assertEquals(Intent.ACTION_VIEW, started(set).getAction());
		assertEquals(apk.getPath(), started(set).getData().getPath());
		// The view intent points at cnbook.apk in UsavePath, and the file must have been written
		// with some content.
		assertTrue(apk.length() > 0);
	}

	@Test
	public void logOutForgetsTheUserAndOpensTheMainScreenLoggedOut() throws Exception {
		logIn("doctor01");
		SetMainActivity set = settings();
		// While logged in, the log-in button is hidden and setbtn_cancel offers logging out.
		assertEquals(View.GONE, set.findViewById(R.id.setbtn_login).getVisibility());
		set.findViewById(R.id.setbtn_cancel).performClick();
		assertEquals("是否退出登录？", Shadows.shadowOf(shownDialog()).getMessage().toString());
		ok(shownDialog());
		assertFalse(new PropertiesManage().IsLogin());
		assertEquals("", new PropertiesManage().getLoginName());
		assertEquals("", new PropertiesManage().getPwd());
		// Confirming clears the login state, name and password, and sets AutoLogin to "2".
		assertEquals("2", new PropertiesManage().AutoLogin());

		// The tab then starts a fresh main screen, whose settings tab shows the log-in button
		// only.
		MainActivity again = open(set, MainActivity.class).get();
		again.getTabHost().setCurrentTab(2);
		SetMainActivity loggedOut = (SetMainActivity) again.getLocalActivityManager().getCurrentActivity();
		assertEquals(View.VISIBLE, loggedOut.findViewById(R.id.setbtn_login).getVisibility());
		assertEquals(View.GONE, loggedOut.findViewById(R.id.setbtn_cancel).getVisibility());
	}

	@Test
	public void passwordRowFollowsTheLoginMadeFromTheTab() throws Exception {
		SetMainActivity set = settings();
		set.findViewById(R.id.set_upPwd).performClick();
		// Logged out, the password row leads to the login screen.
		open(set, UserLoginActivity.class);

		logIn("doctor02");
		// Resuming after doctor02's login makes the tab show the log-out button.
		main.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, set.findViewById(R.id.setbtn_cancel).getVisibility());
		set.findViewById(R.id.set_upPwd).performClick();
		// For doctor02 the row gives this audit toast instead of opening a screen.
		assertEquals("请稍后，您的帐号正在审核中！", ShadowToast.getTextOfLatestToast());

		logIn("doctor01");
		main.pause().stop().restart().resume();
		set.findViewById(R.id.set_upPwd).performClick();
		// For doctor01 the same row opens the password screen.
		open(set, SetUpPwdActivity.class);
	}

	@Test
	public void doctorAppRowOffersItsDownloadOrOpensItWithTheAccount() throws Exception {
		logIn("doctor01");
		SetMainActivity set = settings();
		set.findViewById(R.id.rela_linemge).performClick();
		// The doctor-app row first asks in a dialog titled with the doctorApp string.
		assertEquals(set.getString(R.string.doctorApp), Shadows.shadowOf(shownDialog()).getTitle().toString());
		ok(shownDialog());
		// With com.hk515.docclient not installed, confirming opens the APK's download URL under
		// request_url.
		assertEquals(set.getString(R.string.request_url) + "Download/docclient.apk", started(set).getDataString());
		// Takes the download intent off the started queue before the second click.
		Shadows.shadowOf(set).getNextStartedActivity();

		PackageInfo docclient = new PackageInfo();
		docclient.packageName = "com.hk515.docclient";
		// Once the package is installed, the same row starts its InitActivity instead.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(docclient);
		set.findViewById(R.id.rela_linemge).performClick();
		ok(shownDialog());
		Intent jump = started(set);
		assertEquals("com.hk515.docclient.InitActivity", jump.getComponent().getClassName());
		assertEquals(1, jump.getIntExtra("appjump", 0));
		assertEquals("doctor01", jump.getStringExtra("LoginName"));
		// The jump carries appjump 1 and the logged-in account's name and password.
		assertEquals("123456", jump.getStringExtra("password"));
	}

	@Test
	public void backTwiceOnTheTabLeavesTheApp() throws Exception {
		SetMainActivity set = settings();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		set.dispatchKeyEvent(back);
		// The first back only warns and leaves the tab open.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(set.isFinishing());
		set.dispatchKeyEvent(back);
		// The second back starts the home screen and finishes the tab.
		assertTrue(started(set).hasCategory(Intent.CATEGORY_HOME));
		assertTrue(set.isFinishing());
	}
}
