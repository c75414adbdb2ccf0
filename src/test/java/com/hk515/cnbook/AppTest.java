package com.hk515.cnbook;

import com.hk515.cnbook.download.DownloadService;
import com.hk515.cnbook.set.SetAboutActivity;
import com.hk515.util.PropertiesManage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;
import stubserver.Store;

/** A test of the app against a fresh server stand-in on its port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ApiServer server;

	@Before
	public void serve() throws Exception {
		server = new ApiServer(new Store()).start(ApiServer.PORT);
	}

	@After
	public void stop() {
		DownloadService.deleDownloadManager(RuntimeEnvironment.getApplication());
		server.stop();
	}

	/** Stores the user as the app's login does (doc.cfg and the auto-login account). */
	protected void logIn(String account) throws Exception {
		Robolectric.buildActivity(SetAboutActivity.class).create();
		PropertiesManage manage = new PropertiesManage();
		manage.Save(new JSONObject(server.store.loginData(server.store.user(account)).toString()));
		manage.SaveConfig(true, manage.GetUser());
	}
}
