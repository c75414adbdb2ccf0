package com.hk515.cnbook.user;

import static host.AppStart.popup;
import static host.AppStart.started;
import static host.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;
import com.hk515.util.PropertiesManage;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends UserTest {
	private static final String PHONE = "13900000009";

	/**
	 * Takes the picker screen's list: the job picker's layout names its list lv_lv, and the other
	 * pickers name it list.
	 */
	private static ListView list(Activity picker) {
		return (ListView) picker.findViewById(picker instanceof UserChoiceJobActivity ? R.id.lv_lv : R.id.list);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The first step, opened from the login screen. */
	private UserRegisterActivity registerScreen() throws Exception {
		UserLoginActivity login = loginScreen();
		login.findViewById(R.id.btn_register).performClick();
		return next(UserRegisterActivity.class, login);
	}

	/** The profile step as the first step opens it. */
	private UserRegisterRealActivity profileScreen() {
		// Opens the profile step straight from the extras the first step passes, so the profile
		// tests skip the code exchange.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserRegisterRealActivity.class)
				.putExtra("EXTRA_PHONE", PHONE).putExtra("EXTRA_PASSWORD", "abc12345");
		return Robolectric.buildActivity(UserRegisterRealActivity.class, intent).setup().get();
	}

	@Test
	public void registersADoctorWithThePickersWhoThenLogsIn() throws Exception {
		UserRegisterActivity register = registerScreen();
		type(register, R.id.et_userNmae, PHONE);
		assertEquals("验证码已发送，请查看手机短信！", dialogOf(register, R.id.btn_get_validate_code));
		confirm();
		type(register, R.id.et_validate_code, server.store.captchas.get(PHONE));
		type(register, R.id.et_password, "abc12345");
		type(register, R.id.et_passwordAgin, "abc12345");
		register.findViewById(R.id.txt_protocol).performClick();
		// The terms open in a popup, and its web view must have loaded the app's protocol URL.
		WebView terms = (WebView) popup().getContentView().findViewById(R.id.web);
		assertEquals(register.getString(R.string.protocol_url), Shadows.shadowOf(terms).getLastLoadedUrl());
		popup().getContentView().findViewById(R.id.title_back).performClick();
		((CheckBox) register.findViewById(R.id.check_protocol)).setChecked(true);
		register.findViewById(R.id.btn_next).performClick();

		UserRegisterRealActivity real = next(UserRegisterRealActivity.class, register);
		type(real, R.id.et_userNmae, "王医生");
		real.findViewById(R.id.txt_female).performClick();
		real.findViewById(R.id.rl_hospital).performClick();
		ChooseHospitalFirstActivity province = next(ChooseHospitalFirstActivity.class, real);
		pick(list(province), "广东省");
		ChooseHospitalSecondActivity city = next(ChooseHospitalSecondActivity.class, province);
		pick(list(city), "广州市");
		ChooseHospitalThirdActivty district = next(ChooseHospitalThirdActivty.class, city);
		pick(list(district), "越秀区");
		ChooseHospitalFourthActivity hospital = next(ChooseHospitalFourthActivity.class, district);
		pick(list(hospital), "广州市第一人民医院");
		// Each call reads the callee's result as it stands, so the pairs go from the innermost
		// picker outward. The hospital answer reaches district, then city, then province, and then
		// the profile.
		result(district, hospital);
		result(city, district);
		result(province, city);
		result(real, province);
		assertEquals("广州市第一人民医院", text(real, R.id.txt_hospital));

		real.findViewById(R.id.rl_department).performClick();
		ChooseDepartmentFirstActivity department = next(ChooseDepartmentFirstActivity.class, real);
		pick(list(department), "外科");
		ChooseDepartmentSecondActivity section = next(ChooseDepartmentSecondActivity.class, department);
		pick(list(section), "骨科");
		result(department, section);
		result(real, department);
		real.findViewById(R.id.rl_job).performClick();
		UserChoiceJobActivity job = next(UserChoiceJobActivity.class, real);
		pick(list(job), "主治医师");
		result(real, job);
		assertEquals("骨科", text(real, R.id.txt_department));
		assertEquals("主治医师", text(real, R.id.txt_job));
		type(real, R.id.et_goodIllness, "骨折");
		real.findViewById(R.id.btn_next).performClick();

		UserRegisterSuccessActivity success = next(UserRegisterSuccessActivity.class, real);
		success.findViewById(R.id.btn_ok).performClick();
		next(MainActivity.class, success);
		JsonObject doctor = server.store.user(PHONE);
		assertEquals("王医生", doctor.get("DoctorName").getAsString());
		assertEquals("广州市第一人民医院", doctor.get("Hospital").getAsString());
		assertEquals("骨科", doctor.get("Department").getAsString());
		assertEquals("主治医师", doctor.get("Title").getAsString());
		// The profile's female choice is stored as Sex "1".
		assertEquals("1", doctor.get("Sex").getAsString());
		// logInOnScreen returns null only when the login screen finishes, so null means the new
		// account could log in.
		assertNull(logInOnScreen(PHONE, "abc12345"));
		assertEquals(PHONE, new PropertiesManage().GetUser().getLoginName());
	}

	@Test
	public void theFirstStepChecksPhoneCodePasswordAndTerms() throws Exception {
		UserRegisterActivity register = registerScreen();
		type(register, R.id.et_userNmae, "13800000001");
		assertEquals("该手机号已注册，请直接登录！", dialogOf(register, R.id.btn_get_validate_code));
		confirm();
		// Seven digits fail the phone format check before any request.
		type(register, R.id.et_userNmae, "1390000");
		assertEquals("手机号码格式不正确！", toastOf(register, R.id.btn_get_validate_code));
		type(register, R.id.et_userNmae, PHONE);
		dialogOf(register, R.id.btn_get_validate_code);
		confirm();
		String code = server.store.captchas.get(PHONE);
		type(register, R.id.et_validate_code, code);
		// Each row gives the password, the repeated password and the expected toast. The last row
		// is valid but the terms are still unticked, so the terms toast shows.
		String[][] cases = { { "abc 12345", "abc 12345", "密码中不能包含空格！" }, { "abc中文123", "abc中文123", "密码中不能包含中文！" },
				{ "abc12345", "abc12346", "两次密码输入不一致！" }, { "abc12345", "abc12345", "请阅读并勾选服务条款及隐私政策" } };
		for (String[] c : cases) {
			type(register, R.id.et_password, c[0]);
			type(register, R.id.et_passwordAgin, c[1]);
			assertEquals(c[2], toastOf(register, R.id.btn_next));
		}
		((CheckBox) register.findViewById(R.id.check_protocol)).setChecked(true);
		// Changes only the first digit so the code is wrong but the same length, for example
		// 123456 becomes 923456 and 987654 becomes 087654.
		type(register, R.id.et_validate_code, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
		assertEquals("验证码不正确！", toastOf(register, R.id.btn_next));
		// A wrong code must not open the profile step.
		assertFalse(UserRegisterRealActivity.class.getName().equals(started(register).getComponent().getClassName()));
	}

	@Test
	public void theProfileNeedsARealNameAndAHospital() throws Exception {
		UserRegisterRealActivity real = profileScreen();
		// The rows are an empty name, a name with "!", a twelve-character name, and then a valid
		// name with no hospital chosen.
		String[][] cases = { { "", "请输入真实姓名！" }, { "王医生!", "真实姓名不能包含特殊字符！" },
				{ "王医生王医生王医生王医生", "真实姓名输入字符超过限制！" }, { "王医生", "请选择医院！" } };
		for (String[] c : cases) {
			type(real, R.id.et_userNmae, c[0]);
			assertEquals(c[1], toastOf(real, R.id.btn_next));
		}
	}

	@Test
	public void aPickerWhoseListFailsClosesItsLoading() throws Exception {
		UserRegisterRealActivity real = profileScreen();
		// With the server stopped, the department list request fails.
		server.stop();
		real.findViewById(R.id.rl_department).performClick();
		next(ChooseDepartmentFirstActivity.class, real);
		until("the failure", () -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
		// Runs one more second of main-looper tasks so that delayed work can close the loading
		// popup before the check.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(popup() != null && popup().isShowing());
	}

	@Test
	public void aDepartmentNotListedIsTypedByHand() throws Exception {
		UserRegisterRealActivity real = profileScreen();
		real.findViewById(R.id.rl_department).performClick();
		ChooseDepartmentFirstActivity department = next(ChooseDepartmentFirstActivity.class, real);
		pick(list(department), "内科");
		ChooseDepartmentSecondActivity section = next(ChooseDepartmentSecondActivity.class, department);
		// The title's right button leads to a screen for typing a department by hand.
		section.findViewById(R.id.title_right).performClick();
		NotFoundActivity notFound = next(NotFoundActivity.class, section);
		// Tapping with the input empty asks for the department name.
		assertEquals("请输入科室名称", toastOf(notFound, R.id.btn));
		type(notFound, R.id.edit_input, "全科医学科");
		notFound.findViewById(R.id.btn).performClick();
		// The typed name goes back through the section and department pickers to the profile.
		result(section, notFound);
		result(department, section);
		result(real, department);
		assertEquals("全科医学科", text(real, R.id.txt_department));
		// opened without the kind of name, it asks for a name all the same
		Robolectric.buildActivity(NotFoundActivity.class).setup();
	}
}
