/*
 * Runs the newer two-step password reset: phone number, the SMS code read back from the server
 * Store's captchas, then the new password typed twice. Results are checked through dialog and
 * toast texts and through logInOnScreen, which gives the error text or null when the login goes
 * through.
 */
package com.hk515.cnbook.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hk515.cnbook.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FindPasswordTest extends UserTest {

	/** The first step, started directly: the login screen keeps its link to it hidden. */
	private FindPwdActivity findScreen() {
		// Built directly because the login screen offers no visible way to reach it.
		return Robolectric.buildActivity(FindPwdActivity.class).setup().get();
	}

	@Test
	public void resetsThePasswordThenOnlyTheNewOneLogsIn() throws Exception {
		FindPwdActivity find = findScreen();
		type(find, R.id.et_userNmae, "13800000001");
		assertEquals("验证码已发送到手机13800000001，请查收！", dialogOf(find, R.id.btn_get_validate_code));
		confirm();
		type(find, R.id.et_validator, server.store.captchas.get("13800000001"));
		find.findViewById(R.id.btn_next).performClick();
		FindPwdSecondActivity second = next(FindPwdSecondActivity.class, find);
		type(second, R.id.et_password, "newpass1");
		type(second, R.id.et_password_confirm, "newpass1");
		assertEquals("密码重置成功，请用新密码登录！", dialogOf(second, R.id.btn_next));
		confirm();
		assertTrue(second.isFinishing());

		// After the reset the old password is refused and only the new one works.
		assertEquals("帐号或密码错误！", logInOnScreen("doctor01", "123456"));
		assertNull(logInOnScreen("doctor01", "newpass1"));
	}

	@Test
	public void theCodeGoesOnlyToARegisteredPhoneAndMustMatch() throws Exception {
		FindPwdActivity find = findScreen();
		type(find, R.id.et_userNmae, "13900000009");
		assertEquals("该手机号尚未注册！", dialogOf(find, R.id.btn_get_validate_code));
		confirm();
		type(find, R.id.et_userNmae, "13800000002");
		// Without a code, the next button only toasts and sends nothing.
		assertEquals("请输入验证码！", toastOf(find, R.id.btn_next));
		dialogOf(find, R.id.btn_get_validate_code);
		confirm();
		String code = server.store.captchas.get("13800000002");
		// Changes only the first digit (9 becomes 0, anything else becomes 9), so the typed code
		// always differs from the real one but keeps its length.
		type(find, R.id.et_validator, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
		assertEquals("验证码不正确！", toastOf(find, R.id.btn_next));
	}

	@Test
	public void theNewPasswordMustBeTypedTwiceAlike() throws Exception {
		FindPwdActivity find = findScreen();
		type(find, R.id.et_userNmae, "13800000002");
		dialogOf(find, R.id.btn_get_validate_code);
		confirm();
		type(find, R.id.et_validator, server.store.captchas.get("13800000002"));
		find.findViewById(R.id.btn_next).performClick();
		FindPwdSecondActivity second = next(FindPwdSecondActivity.class, find);
		type(second, R.id.et_password, "newpass1");
		assertEquals("请再次输入密码", toastOf(second, R.id.btn_next));
		type(second, R.id.et_password_confirm, "newpass2");
		assertEquals("两次输入的密码不一致", toastOf(second, R.id.btn_next));
		// After the mismatch refusal, the account's old password still logs in.
		assertNull(logInOnScreen("doctor02", "654321"));
	}
}
