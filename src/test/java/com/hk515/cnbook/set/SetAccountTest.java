/*
 * Drives the password, phone and certificate-number screens through Robolectric against the test
 * server, and checks the toasts, dialogs, stored user and server state that each action leaves.
 * Each test logs a user in and opens a screen, either from the settings tab through the inherited
 * settings() and open() helpers or from a built intent. It then types into the fields with type(),
 * clicks, and waits with until() for asynchronous answers. dialogMessage() waits for any showing
 * latest dialog, so ShadowAlertDialog is reset first wherever an earlier dialog could still count.
 * The server's stored captchas are read, and sometimes overwritten, to supply a right or wrong
 * code.
 */
package com.hk515.cnbook.set;

import static host.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.hk515.cnbook.InitActivity;
import com.hk515.cnbook.R;
import com.hk515.util.PropertiesManage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-4: the password, the bound phone and the practising-certificate number. */
public class SetAccountTest extends SetTest {

	/**
	 * Casts to EditText, so the id must name an EditText on that screen. setText replaces earlier
	 * text, which lets the loop below reuse the same three fields row after row.
	 */
	private static void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** The message of the dialog shown last, once one has shown. */
	private static String dialogMessage() throws Exception {
		// getLatestAlertDialog keeps the last dialog created, so a dialog left showing from an
		// earlier step satisfies this at once unless ShadowAlertDialog was reset.
		until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void passwordChecksThenTheNewPasswordLogsIn() throws Exception {
		logIn("doctor01");
		SetMainActivity set = settings();
		set.findViewById(R.id.set_upPwd).performClick();
		final SetUpPwdActivity pwd = open(set, SetUpPwdActivity.class).get();
		// Each row holds what goes into et_newPassword, et_password, et_passwordAgin, and the
		// expected toast, and each row breaks one rule. The first row's 111111 in et_newPassword
		// is refused as the wrong current password. The fourth row differs only in its last letter
		// (abcdef against abcdeg).
		String[][] wrong = { { "111111", "abcdef", "abcdef", "旧密码不正确" },
				{ "123456", "密码abcd", "密码abcd", "密码不能有中文" }, { "123456", "abc12", "abc12", "密码不能小于6位" },
				{ "123456", "abcdef", "abcdeg", "两次密码输入不一致" }, { "123456", "abc def", "abc def", "密码中不能有空格" } };
		for (String[] c : wrong) {
			type(pwd, R.id.et_newPassword, c[0]);
			type(pwd, R.id.et_password, c[1]);
			type(pwd, R.id.et_passwordAgin, c[2]);
			pwd.findViewById(R.id.btn_next).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// After all five refusals the server still accepts 123456, so none of them changed the
		// password.
		assertTrue(server.store.auth("doctor01", "123456") != null);

		// et_newPassword still holds 123456 from the last row, so only the new pair is typed.
		type(pwd, R.id.et_password, "abc123");
		type(pwd, R.id.et_passwordAgin, "abc123");
		pwd.findViewById(R.id.btn_next).performClick();
		// The change answers asynchronously; the screen finishing marks that the answer came.
		until("the change", () -> pwd.isFinishing());
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// The server no longer accepts the old password, and the locally stored user carries the
		// new one.
		assertNull(server.store.auth("doctor01", "123456"));
		assertEquals("abc123", new PropertiesManage().GetUser().getPasswordDecrypt());

		// the next start logs in with the stored account, now with the new password
		new PropertiesManage().logoff();
		// After logoff, the new InitActivity has to log in by itself. Waiting for IsLogin and
		// checking the name shows that it did so with the stored account, which by now holds
		// abc123.
		Robolectric.buildActivity(InitActivity.class).setup();
		until("the login", () -> new PropertiesManage().IsLogin());
		assertEquals("doctor01", new PropertiesManage().GetUser().getLoginName());
	}

	@Test
	public void phoneIsUnboundWithACodeToTheOldOneAndBoundWithACodeToTheNewOne() throws Exception {
		logIn("doctor01");
		// The removal screen gets the current number only through the "phone" extra, and shows it
		// in set_phone_one.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPhoneRemoveActivity.class)
				.putExtra("phone", "13800000001");
		SetPhoneRemoveActivity remove = Robolectric.buildActivity(SetPhoneRemoveActivity.class, intent).setup().get();
		assertEquals("13800000001", text(remove, R.id.set_phone_one));
		remove.findViewById(R.id.btn_getyzm).performClick();
		assertEquals("验证码已发送，请注意查收", dialogMessage());
		type(remove, R.id.set_phone_two, "1234567");
		remove.findViewById(R.id.phone_sure).performClick();
		// A wrong code is refused before any change, and the screen stays open for another try.
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		// Reads back the code the server recorded for the old number, so the right one is typed.
		type(remove, R.id.set_phone_two, server.store.captchas.get("13800000001"));
		remove.findViewById(R.id.phone_sure).performClick();

		// Confirming the removal starts the bind screen, and open() checks that it is that class.
		final SetPhoneBindActivity bind = open(remove, SetPhoneBindActivity.class).get();
		// Without this reset, the removal's "sent" dialog would still count as latest, and
		// dialogMessage() below would return at once.
		ShadowAlertDialog.reset();
		type(bind, R.id.set_phone_one, "13800000002");
		bind.findViewById(R.id.btn_getyzm).performClick();
		// 13800000002 is already in use, so the code request ends in this toast rather than a
		// dialog.
		until("the refusal", () -> "该手机号已被使用".equals(ShadowToast.getTextOfLatestToast()));
		type(bind, R.id.set_phone_one, "13900000009");
		bind.findViewById(R.id.btn_getyzm).performClick();
		dialogMessage();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		type(bind, R.id.edityzm, "1234567");
		bind.findViewById(R.id.phone_sure).performClick();
		// Checked without waiting, so the screen refuses 1234567 itself, unlike the server's 验证码错误
		// further down.
		assertEquals("验证码填写不正确", ShadowToast.getTextOfLatestToast());
		// the bind sends the typed code: the server binds only with the code it sent to the number last
		String code = server.store.captchas.put("13900000009", "000000");
		type(bind, R.id.edityzm, code);
		bind.findViewById(R.id.phone_sure).performClick();
		until("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// Restores the sent code; the field still holds it, so a second click binds.
		server.store.captchas.put("13900000009", code);
		bind.findViewById(R.id.phone_sure).performClick();
		assertEquals("手机：13900000009与用户：张医生绑定成功！", dialogMessage());
		// ok() also idles the main looper, which the finish checked next depends on.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(bind.isFinishing());
		assertEquals("13900000009", new PropertiesManage().GetUser().getPhone());

		SetMainActivity set = settings();
		set.findViewById(R.id.set_individualData).performClick();
		final SetIndividualDataActivity profile = open(set, SetIndividualDataActivity.class).get();
		// The new profile loads its phone asynchronously, so the test waits for a non-empty field
		// before comparing.
		until("the profile", () -> text(profile, R.id.txt_phone).length() > 0);
		assertEquals("13900000009", text(profile, R.id.txt_phone));
	}

	@Test
	public void getCodeButtonComesBackAfterAFailureAndItsCountdownGoesOnWhenTheScreenComesBack() throws Exception {
		logIn("doctor01");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPhoneRemoveActivity.class)
				.putExtra("phone", "13800000001");
		ActivityController<SetPhoneRemoveActivity> removing = Robolectric.buildActivity(SetPhoneRemoveActivity.class, intent).setup();
		removing.get().findViewById(R.id.btn_getyzm).performClick();
		dialogMessage();
		// Leaving and coming back must not restart the countdown. countsDown checks that the
		// button is still unclickable and that the screen's timer holds exactly one task.
		removing.pause().stop().restart().resume();
		countsDown(removing.get());

		// Built without the "phone" extra; the bind screen needs only the typed number.
		ActivityController<SetPhoneBindActivity> binding = Robolectric.buildActivity(SetPhoneBindActivity.class).setup();
		type(binding.get(), R.id.set_phone_one, "13900000009");
		// Reset so dialogMessage() waits for this screen's dialog, not the removal's.
		ShadowAlertDialog.reset();
		binding.get().findViewById(R.id.btn_getyzm).performClick();
		dialogMessage();
		binding.pause().stop().restart().resume();
		countsDown(binding.get());

		// a request that fails gives the button back
		server.on("BookBasis/GetSecurityCodeValidationPhone", request -> {
			throw new java.io.IOException("down");
		});
		final SetPhoneBindActivity failing = Robolectric.buildActivity(SetPhoneBindActivity.class).setup().get();
		type(failing, R.id.set_phone_one, "13900000009");
		failing.findViewById(R.id.btn_getyzm).performClick();
		// Any toast marks the failure; after it, the button must be clickable again instead of
		// waiting for a countdown.
		until("the failure", () -> ShadowToast.shownToastCount() > 0);
		assertTrue(failing.findViewById(R.id.btn_getyzm).isClickable());
	}

	@Test
	public void certificateNumberIsSetUntilTheAuditMakesItReadOnly() throws Exception {
		logIn("doctor02");
		SetMainActivity set = settings();
		set.findViewById(R.id.set_credentialsNumber).performClick();
		final SetUpCertificateNumberActivity number = open(set, SetUpCertificateNumberActivity.class).get();
		// Before any audit the number field is editable.
		assertTrue(number.findViewById(R.id.txt_credentialsNumber).isEnabled());
		number.findViewById(R.id.btn_numberOk).performClick();
		assertEquals("请输入执业证书编码", ShadowToast.getTextOfLatestToast());
		type(number, R.id.txt_credentialsNumber, "310101199002022");
		number.findViewById(R.id.btn_numberOk).performClick();
		until("the change", () -> number.isFinishing());
		assertEquals("修改成功，请等待审核", ShadowToast.getTextOfLatestToast());
		assertEquals("310101199002022", new PropertiesManage().GetUser().getCertificateNumber());

		// Marks the number audited on the server, and the next login refreshes the locally stored
		// user.
		server.store.user("doctor02").addProperty("IsCertificateNumberAudited", "true");
		logIn("doctor02");
		// Reuses the earlier settings tab; its click opens the screen again with the audited user.
		set.findViewById(R.id.set_credentialsNumber).performClick();
		SetUpCertificateNumberActivity audited = open(set, SetUpCertificateNumberActivity.class).get();
		assertEquals("310101199002022", text(audited, R.id.txt_credentialsNumber));
		assertFalse(audited.findViewById(R.id.txt_credentialsNumber).isEnabled());
		// Once audited, the field is disabled and the confirm row is hidden.
		assertEquals(View.GONE, audited.findViewById(R.id.ll_ok).getVisibility());
	}
}
