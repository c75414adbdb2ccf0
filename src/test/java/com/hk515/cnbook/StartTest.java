/*
 * Robolectric tests of app start against the ApiServer that AppTest starts for each test. They
 * cover auto-login from stored preferences, the three main tabs and the jump to the shop, and a
 * forced update that downloads and installs. They also check that a version with a two-digit part
 * counts as newer. The app works on background threads, so the tests poll with until(). started()
 * gives the next screen and popup() gives the shown popup.
 */
package com.hk515.cnbook;

import static host.AppStart.popup;
import static host.AppStart.started;
import static host.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.hk515.cnbook.set.SetMainActivity;
import com.hk515.cnbook.shelf.BookShelfActivity;
import com.hk515.cnbook.shop.BookShopActivity;
import com.hk515.common.HKAppConstant;
import com.hk515.util.PropertiesManage;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

/**
 * Each test gets a new Store and server from AppTest, so the settings changed here last for one
 * test only.
 */
public class StartTest extends AppTest {

	@Test
	public void autoLoginOpensTheThreeTabs() throws Exception {
		// These are the preferences the splash screen reads for auto-login: an account, its
		// password and autoLogin set to "1".
		RuntimeEnvironment.getApplication().getSharedPreferences("docyy", Context.MODE_PRIVATE).edit()
				.putString("userName", "doctor01").putString("pwd", "123456").putString("autoLogin", "1").commit();
		final InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		// The login runs off the main thread, so the test polls until the splash starts the next
		// screen.
		until("the main screen", () -> started(init) != null);
		assertEquals("doctor01", new PropertiesManage().GetUser().getLoginName());
		// The login also set the push alias from the server's data for that user.
		assertEquals("a1001", JPushInterface.getAlias());

		// The main screen is built from the very intent the splash started.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started(init)).setup().get();
		assertEquals(3, main.getTabHost().getTabWidget().getTabCount());
		Class<?>[] tabs = { BookShelfActivity.class, BookShopActivity.class, SetMainActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			main.getTabHost().setCurrentTab(i);
			assertEquals(tabs[i], main.getLocalActivityManager().getCurrentActivity().getClass());
			// Each tab's screen runs inside the main screen as its parent, through the
			// LocalActivityManager.
			assertEquals(main, main.getLocalActivityManager().getCurrentActivity().getParent());
		}
		// The choiceJump extra bookshop opens the shop tab instead of the first tab.
		Intent shop = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("choiceJump", "bookshop");
		main = Robolectric.buildActivity(MainActivity.class, shop).setup().get();
		assertEquals(BookShopActivity.class, main.getLocalActivityManager().getCurrentActivity().getClass());
	}

	@Test
	public void forcedNewVersionShowsTheUpdateAndDownloadsIt() throws Exception {
		server.store.settings.setProperty("Version", "2.0");
		// The server reports a newer version and marks the update as forced.
		server.store.settings.setProperty("IsForce", "true");
		final InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		until("the update prompt", () -> popup() != null);
		PopupWindow prompt = popup();
		assertTrue(prompt.isShowing());
		assertEquals("检测到新版本", ((TextView) prompt.getContentView().findViewById(R.id.txt_title)).getText().toString());
		// A forced prompt has no cancel button, so updating is the only way on.
		assertNull(prompt.getContentView().findViewById(R.id.btn_cancel));

		prompt.getContentView().findViewById(R.id.btn_ok).performClick();
		// The bar is taken before the worker finishes so that its final value can be read
		// afterwards.
		final ProgressBar progress = (ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progress_bg);
		// The install intent is started only after every progress post has run.
		until("the install", () -> started(init) != null);
		// The post just before the install sets 100, whatever length the server sent.
		assertEquals(100, progress.getProgress());
		File apk = new File(HKAppConstant.FilePathConstant.UsavePath, "cnbook.apk");
		assertEquals(Intent.ACTION_VIEW, started(init).getAction());
		// The intent points at the same file the download wrote.
		assertEquals(apk.getPath(), started(init).getData().getPath());
		assertTrue(apk.length() > 0);
	}

	@Test
	public void aNewerVersionWithATwoDigitPartIsOfferedAndEveryReplyLeadsOnceToTheMainScreen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Installed 1.2.9 against 1.2.10 on the server: compared as text, 1.2.10 would look older,
		// so the prompt appears only if the parts are compared as numbers.
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2.9";
		server.store.settings.setProperty("Version", "1.2.10");
		final InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		until("the update prompt", () -> popup() != null);
		// Declining the update still leads on to the main screen.
		popup().getContentView().findViewById(R.id.btn_cancel).performClick();
		until("the main screen", () -> started(init) != null);
		// The pause gives any second start time to happen; after the first start is taken, none
		// may remain.
		Thread.sleep(500);
		Shadows.shadowOf(init).getNextStartedActivity();
		assertNull(started(init));

		// a reply the splash cannot read
		server.on("BookBasis/GetAndroidVersionCode", request -> ApiServer.ok("", 2));
		// An unreadable version reply must not stop the splash from reaching the main screen.
		final InitActivity again = Robolectric.buildActivity(InitActivity.class).setup().get();
		until("the main screen", () -> started(again) != null);
	}
}
