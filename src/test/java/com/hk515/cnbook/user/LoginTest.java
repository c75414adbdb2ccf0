/*
 * Logs in through the newer login screen and checks what the app keeps: the user through
 * PropertiesManage, the docyy preferences, the doc.cfg file and the JPush alias. It also checks
 * that the server's error text is shown and that bad input is caught by toast before any request.
 */
package com.hk515.cnbook.user;

import static host.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import cn.jpush.android.api.JPushInterface;

import com.hk515.cnbook.R;
import com.hk515.util.PropertiesManage;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends UserTest {

	@Test
	public void logsInFromTheSettingsTabAndKeepsTheUser() throws Exception {
		// Clears the alias first, so the final check proves that the login set it.
		JPushInterface.setAliasAndTags(RuntimeEnvironment.getApplication(), null, null);
		UserLoginActivity login = loginScreen();
		type(login, R.id.et_userNmae, "doctor01");
		type(login, R.id.et_password, "123456");
		// Tapping the label toggles the checkbox, which ends up unchecked.
		login.findViewById(R.id.tv_autologin).performClick();
		assertFalse(((CheckBox) login.findViewById(R.id.chkforgetMe)).isChecked());
		login.findViewById(R.id.btn_login).performClick();
		// The screen finishes only once the server answers, hence the wait.
		until("the login", login::isFinishing);

		assertEquals("张医生", new PropertiesManage().GetUser().getDoctorName());
		assertEquals("13800000001", new PropertiesManage().GetUser().getPhone());
		SharedPreferences docyy = RuntimeEnvironment.getApplication().getSharedPreferences("docyy", Context.MODE_PRIVATE);
		assertEquals("doctor01", docyy.getString("userName", ""));
		assertEquals("123456", new PropertiesManage().getPwd());
		assertEquals("123456", new PropertiesManage().GetUser().getPasswordDecrypt());
		// kept for the auto-login, but not as plain text in the preferences or in doc.cfg
		assertFalse(docyy.getString("pwd", "").contains("123456"));
		assertFalse(new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("doc.cfg").toPath()))
				.contains("123456"));
		// The newer screen stores autoLogin as "2"; the older screen stores "1".
		assertEquals("2", docyy.getString("autoLogin", ""));
		assertEquals("a1001", JPushInterface.getAlias());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		assertEquals("帐号或密码错误！", logInOnScreen("doctor01", "1234567"));
		assertNull(new PropertiesManage().GetUser());
	}

	@Test
	public void inputIsCheckedBeforeAnyRequest() throws Exception {
		// Each case is account, password and expected toast: "doc" is 3 characters against the 4
		// to 30 range, "12345" is 5 and the last password is 17 against the 6 to 16 range.
		String[][] cases = { { "", "123456", "请输入帐号！" }, { "doc tor", "123456", "帐号格式不正确！" },
				{ "doc", "123456", "帐号输入的长度4~30个字符！" }, { "doctor01", "", "请输入密码！" },
				{ "doctor01", "12345", "密码输入的长度6~16个字符！" }, { "doctor01", "12345678901234567", "密码输入的长度6~16个字符！" } };
		UserLoginActivity login = loginScreen();
		// One screen is reused, with both fields retyped for each case.
		for (String[] c : cases) {
			type(login, R.id.et_userNmae, c[0]);
			type(login, R.id.et_password, c[1]);
			assertEquals(c[2], toastOf(login, R.id.btn_login));
		}
	}
}
