/*
 * Exercises the older account screens: login, a multi-screen registration with area, department
 * and job pickers, certificate upload, and the older password recovery. Each screen is built with
 * Robolectric from the intent the previous one started, which next() follows. The registration
 * form's ActivityController is paused and stopped while a picker is open and restarted once the
 * picker finishes, so the form refreshes the way a real return would. Picks and form answers live
 * in the myRegister preferences, which one test fills directly to start midway. Results are
 * checked against the user JSON in the server Store and by logging in again.
 */
package com.hk515.cnbook.user;

import static host.AppStart.popup;
import static host.AppStart.started;
import static host.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hk515.cnbook.R;
import com.hk515.cnbook.set.UserUploadingIMGActivity;
import com.hk515.common.PropertiesManage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The older account screens (reached by no menu), started as they start one another. */
public class OldAccountTest extends UserTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for the list's rows and gives the one showing this name. */
	private static int row(final ListView list, int textId, String name) throws Exception {
		// Rows arrive in the background, so it waits for any before searching; the result is an
		// index among the visible children, and a missing name fails the test.
		until("the rows", () -> list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Ticks the choice list's row with this name, then confirms. */
	private static void choose(Activity picker, String name) throws Exception {
		ListView list = (ListView) picker.findViewById(R.id.lv_lv);
		// the row's radio button takes the row's position as its id
		((ViewGroup) list.getChildAt(row(list, R.id.txt_name, name))).getChildAt(1).performClick();
		picker.findViewById(R.id.title_right).performClick();
	}

	/** Opens a picker from the registration form, which stops meanwhile. */
	private static <T extends Activity> T picker(ActivityController<UserRegisterRealAct> form, int row, Class<T> type)
			throws Exception {
		// The click starts the picker; the form is paused and stopped before the picker is built,
		// as it would be on leaving the screen.
		form.get().findViewById(row).performClick();
		form.pause().stop();
		return next(type, form.get());
	}

	/** The picker closes, the form comes back. */
	private static void back(ActivityController<UserRegisterRealAct> form, Activity picker) throws Exception {
		// Only after the picker finishes is the form restarted and resumed, so it reads the new
		// pick.
		until("the choice", picker::isFinishing);
		form.restart().resume();
	}

	/** The old login screen; logging in there closes it, else it shows why. */
	private String logInOld(String account, String password) throws Exception {
		// logInOn gives null when the screen closes on success, and otherwise the text it shows.
		return logInOn(Robolectric.buildActivity(UserLoginAct.class).setup().get(), account, password);
	}

	@Test
	public void oldLoginKeepsTheUserWithAutoLogin() throws Exception {
		assertNull(logInOld("doctor01", "123456"));
		assertEquals("张医生", new PropertiesManage().GetUser().getDoctorName());
		Context app = RuntimeEnvironment.getApplication();
		// The old screen stores autoLogin as "1".
		assertEquals("1", app.getSharedPreferences("docyy", Context.MODE_PRIVATE).getString("autoLogin", ""));
		assertEquals("123456", new PropertiesManage().getPwd());
		assertEquals("123456", new PropertiesManage().GetUser().getPasswordDecrypt());
		assertFalse(app.getSharedPreferences("docyy", Context.MODE_PRIVATE).getString("pwd", "").contains("123456"));
		assertFalse(new String(Files.readAllBytes(app.getFileStreamPath("doc.cfg").toPath())).contains("123456"));
		// The old login also sets chinafresh in docfresh to "true".
		assertEquals("true", app.getSharedPreferences("docfresh", Context.MODE_PRIVATE).getString("chinafresh", ""));
	}

	@Test
	public void oldRegistrationFromTheLoginScreenToSuccess() throws Exception {
		UserLoginAct login = Robolectric.buildActivity(UserLoginAct.class).setup().get();
		// The register button asks for confirmation first; only then does it open the first step.
		login.findViewById(R.id.btn_register).performClick();
		confirm();
		final UserRegisterAct register = next(UserRegisterAct.class, login);
		type(register, R.id.et_userNmae, "doctor03");
		type(register, R.id.et_password, "abc123");
		type(register, R.id.et_passwordAgin, "abc123");
		register.findViewById(R.id.btn_next).performClick();
		// The first step waits on the server before it starts the profile step.
		until("the profile step", () -> started(register) != null);
		ActivityController<UserRegisterRealAct> form = Robolectric.buildActivity(UserRegisterRealAct.class,
				started(register)).setup();
		UserRegisterRealAct real = form.get();
		type(real, R.id.et_userNmae, "赵医生");

		UserAreaAct area = picker(form, R.id.rl_city, UserAreaAct.class);
		ListView provinces = (ListView) area.findViewById(R.id.lv_lv);
		// A province is chosen by an item click, which opens the city picker rather than ticking a
		// radio.
		int i = row(provinces, R.id.txt_area, "广东省");
		provinces.performItemClick(provinces.getChildAt(i), i, i);
		UserChoiceCityAct city = next(UserChoiceCityAct.class, area);
		choose(city, "广州市");
		back(form, city);
		UserChoiceDepartmentAct department = picker(form, R.id.rl_department, UserChoiceDepartmentAct.class);
		choose(department, "外科");
		back(form, department);
		UserChoiceJobAct job = picker(form, R.id.rl_job, UserChoiceJobAct.class);
		choose(job, "主治医师");
		back(form, job);
		// All three picks show on the form once it has come back from each picker.
		assertEquals("广州市", text(real, R.id.txt_city));
		assertEquals("外科", text(real, R.id.txt_department));
		assertEquals("主治医师", text(real, R.id.txt_job));

		type(real, R.id.et_hospital, "广州市第一人民医院");
		type(real, R.id.et_goodIllness, "骨折");
		type(real, R.id.et_phone, "13900000003");
		type(real, R.id.et_InvitationCode, "9999");
		// Asking for a code makes the server record one for the phone, which is typed back from
		// captchas.
		real.findViewById(R.id.btn_validate).performClick();
		type(real, R.id.et_validate, server.store.captchas.get("13900000003"));
		// The unknown invitation code "9999" is refused by toast, and "1001" then goes through.
		assertEquals("邀请码不存在！", toastOf(real, R.id.btn_next));
		type(real, R.id.et_InvitationCode, "1001");
		real.findViewById(R.id.btn_next).performClick();
		UserRegisterAccreditation accreditation = next(UserRegisterAccreditation.class, real);
		accreditation.findViewById(R.id.accreditation_userNumber).performClick();
		UserRegisterUserNumberAct number = next(UserRegisterUserNumberAct.class, accreditation);
		type(number, R.id.txt_CertificateNumber, "440101199001013");
		number.findViewById(R.id.btn_numberOk).performClick();
		next(UserRegisterSuccessActivity.class, number);

		// The new account's record holds the names chosen in the pickers and the certificate
		// number.
		JsonObject doctor = server.store.user("doctor03");
		assertEquals("赵医生", doctor.get("DoctorName").getAsString());
		assertEquals("13900000003", doctor.get("Phone").getAsString());
		assertEquals("外科", doctor.get("Department").getAsString());
		assertEquals("主治医师", doctor.get("Title").getAsString());
		assertEquals("440101199001013", doctor.get("CertificateNumber").getAsString());
		assertNull(logInOld("doctor03", "abc123"));
	}

	@Test
	public void oldPickersKeepThePickWhenTheSavedRowIsDrawnAgain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences saved = app.getSharedPreferences("myRegister", Context.MODE_PRIVATE);
		// The saved ids belong to the first name of each pair below, the row looked up as before.
		saved.edit().putString("CID", "440100").putString("DepartmentID", "2").putString("ZcID", "3").commit();
		// The city picker needs its province's name and id as extras.
		Intent province = new Intent(app, UserChoiceCityAct.class).putExtra("Name", "广东省").putExtra("Id", "440000");
		Activity[] pickers = { Robolectric.buildActivity(UserChoiceCityAct.class, province).setup().get(),
				Robolectric.buildActivity(UserChoiceDepartmentAct.class).setup().get(),
				Robolectric.buildActivity(UserChoiceJobAct.class).setup().get() };
		String[][] rows = { { "广州市", "深圳市" }, { "外科", "内科" }, { "主治医师", "住院医师" } };
		for (int i = 0; i < pickers.length; i++) {
			ListView list = (ListView) pickers[i].findViewById(R.id.lv_lv);
			int before = row(list, R.id.txt_name, rows[i][0]);
			((ViewGroup) list.getChildAt(row(list, R.id.txt_name, rows[i][1]))).getChildAt(1).performClick();
			// the saved row scrolls out and back in: the list has it drawn again
			list.getAdapter().getView(before, null, list);
			pickers[i].findViewById(R.id.title_right).performClick();
		}
		// Each picker stores the name and id of the row ticked last, not of the saved row it
		// redrew.
		assertEquals("深圳市/440300", saved.getString("City", "") + "/" + saved.getString("CID", ""));
		assertEquals("内科/1", saved.getString("Department", "") + "/" + saved.getString("DepartmentID", ""));
		assertEquals("住院医师/4", saved.getString("Job", "") + "/" + saved.getString("ZcID", ""));
	}

	@Test
	public void oldRegistrationCanEndWithACertificatePhoto() throws Exception {
		// the form's answers as the profile step leaves them
		RuntimeEnvironment.getApplication().getSharedPreferences("myRegister", Context.MODE_PRIVATE).edit()
				.putString("loginName", "doctor04").putString("Password", "abc123").putString("RealUserName", "钱医生")
				.putString("SID", "440000").putString("CID", "440100").putString("Hospital", "广州市第一人民医院")
				.putString("DepartmentID", "1").putString("ZcID", "4").putString("GoodIllNess", "哮喘")
				.putString("Phone", "13900000004").putInt("Sex", 0).putString("InvitationCode", "").commit();
		// Built without an intent: the screen works from the myRegister answers above.
		UserRegisterAccreditation accreditation = Robolectric.buildActivity(UserRegisterAccreditation.class).setup().get();
		accreditation.findViewById(R.id.accreditation_img).performClick();
		final UserUploadingAct upload = next(UserUploadingAct.class, accreditation);
		upload.findViewById(R.id.btn_uploading).performClick();
		// The popup's pick-photo button starts the gallery for a result.
		popup().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		// the gallery writes the picked picture where the screen asked
		Intent gallery = Shadows.shadowOf(upload).getNextStartedActivityForResult().intent;
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A plain 40 by 30 PNG is enough as the photo.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		// The content resolver serves those bytes for the output URI the screen put in the gallery
		// intent.
		Shadows.shadowOf(upload.getContentResolver()).registerInputStreamSupplier(
				(Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(png.toByteArray()));
		// The result intent is empty because the screen reads the picture from its own output URI.
		Shadows.shadowOf(upload).receiveResult(gallery, Activity.RESULT_OK, new Intent());
		// Tapping the certificate image opens its preview screen.
		upload.findViewById(R.id.img_certification).performClick();
		next(UserUploadingIMGActivity.class, upload);

		upload.findViewById(R.id.btn_ok).performClick();
		next(UserRegisterSuccessActivity.class, upload);
		JsonObject doctor = server.store.user("doctor04");
		assertEquals("内科", doctor.get("Department").getAsString());
		assertEquals("住院医师", doctor.get("Title").getAsString());
		// The uploaded certificate's address lies under the server's certificate upload path.
		assertTrue(doctor.get("QualificationPic").getAsString().startsWith("http://localhost:8515/Upload/Certificate"));
	}

	@Test
	public void oldFindPasswordSendsANewOneThatLogsIn() throws Exception {
		UserLoginAct login = Robolectric.buildActivity(UserLoginAct.class).setup().get();
		login.findViewById(R.id.txt_findPassword).performClick();
		FindPasswordAct find = next(FindPasswordAct.class, login);
		type(find, R.id.et_userNmae, "doctor01");
		// The check code is copied from the code the screen itself shows.
		type(find, R.id.et_validator, text(find, R.id.txt_validate));
		find.findViewById(R.id.btn_next).performClick();
		final FindPasswordSecondAct second = next(FindPasswordSecondAct.class, find);
		assertEquals("你正在找回doctor01的密码", text(second, R.id.txt_userName));
		type(second, R.id.et_value, "13800000001");
		second.findViewById(R.id.btn_next).performClick();
		// Waits until the latest dialog is no longer the progress dialog, which is then the
		// answer.
		until("the answer", () -> ShadowDialog.getLatestDialog() != second.pdDialog);
		assertEquals("新密码已发送到您的手机，请查收！",
				Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		confirm();
		next(UserLoginAct.class, second);
		// The new password is read from the Store; the old one now fails and the new one logs in.
		String password = server.store.user("doctor01").get("Password").getAsString();
		assertEquals("帐号或密码错误！", logInOld("doctor01", "123456"));
		assertNull(logInOld("doctor01", password));
	}

	@Test
	public void oldChecksRefuseATakenNameAnUnknownAccountAndAnotherPhone() throws Exception {
		UserRegisterAct register = Robolectric.buildActivity(UserRegisterAct.class).setup().get();
		type(register, R.id.et_userNmae, "doctor01");
		type(register, R.id.et_password, "abc123");
		type(register, R.id.et_passwordAgin, "abc123");
		// An account name already in the Store is refused before the next step.
		assertEquals("该用户名已被注册！", toastOf(register, R.id.btn_next));

		FindPasswordAct find = Robolectric.buildActivity(FindPasswordAct.class).setup().get();
		type(find, R.id.et_userNmae, "doctor09");
		type(find, R.id.et_validator, text(find, R.id.txt_validate));
		// An account unknown to the Store is refused.
		assertEquals("该用户名不存在！", toastOf(find, R.id.btn_next));
		// The second step is started directly for a known account, to check the phone against it.
		Intent intent = new Intent(find, FindPasswordSecondAct.class).putExtra("LoginName", "doctor01");
		FindPasswordSecondAct second = Robolectric.buildActivity(FindPasswordSecondAct.class, intent).setup().get();
		type(second, R.id.et_value, "13800000002");
		assertEquals("手机号码与该帐号绑定的手机不一致！", toastOf(second, R.id.btn_next));
		// The refused phone leaves the stored password unchanged.
		assertEquals("123456", server.store.user("doctor01").get("Password").getAsString());
	}
}
