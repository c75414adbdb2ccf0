/*
 * Logs a user in: onCreate wires the views and one click listener, and a login click runs
 * Validate. Validate copies the two fields into UserName and PassWord through bind and shows the
 * first rule that fails. Only when every rule passes does doJsonRequest post an encrypted body
 * built by getRequestObject. Volley then calls onResponse or onErrorResponse on this activity, and
 * both first dismiss the loading indicator that doJsonRequest showed. On success the returned user
 * data is stored through PropertiesManage with the remember-me choice, the push alias is set to
 * the user's ID and the activity closes.
 */
package com.hk515.cnbook.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.entivity.UserLoginInfo;
import com.hk515.util.Encryption;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.PropertiesManage;
import com.hk515.util.Validator;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/*******
 * 登录
 * */
public class UserLoginActivity extends BaseActivity implements Response.Listener<JSONObject>, Response.ErrorListener {

	private EditText et_userNmae;
	private EditText et_password;
	private Button btn_register;
	private Button btn_login;
	private TextView txt_findPassword;
	private TextView tv_autologin;
	private CheckBox chkforgetMe;
	/**
	 * Filled by bind from the text fields just before the checks run; getRequestObject reads them,
	 * so the request carries the values checked by the last Validate call.
	 */
	private String UserName;
	private String PassWord;
	private Button btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);

		// Keeps the soft keyboard hidden when the screen opens, even though the form has focusable
		// text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		initControll();
		initClick();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// cancelAll matches the tag set in doJsonRequest, so a login still pending when the screen
		// stops is dropped and its listeners are not delivered.
		if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
			VolleyTool.getInstance(this).getmRequestQueue().cancelAll(UserLoginActivity.class.getSimpleName());
		}
	}

	private void initControll() {
		btn_back = (Button) findViewById(R.id.title_back);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_register = (Button) findViewById(R.id.btn_register);

		et_userNmae = (EditText) findViewById(R.id.et_userNmae);
		et_password = (EditText) findViewById(R.id.et_password);

		chkforgetMe = (CheckBox) findViewById(R.id.chkforgetMe);
		txt_findPassword = (TextView) findViewById(R.id.txt_findPassword);
		tv_autologin = (TextView) findViewById(R.id.tv_autologin);

		setText(R.id.title_text, "登录");
		setGone(R.id.title_right);
		// The find-password link is hidden, so its case in onClickListener is not reached while it
		// stays gone.
		txt_findPassword.setVisibility(View.GONE);
	}

	private void initClick() {
		btn_back.setOnClickListener(onClickListener);
		txt_findPassword.setOnClickListener(onClickListener);
		tv_autologin.setOnClickListener(onClickListener);
		btn_register.setOnClickListener(onClickListener);
		btn_login.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_back:
				UserLoginActivity.this.finish();
				break;
			case R.id.txt_findPassword:
				// Unlike the register case, this path closes the login screen after starting the
				// next one.
				Intent it = new Intent(UserLoginActivity.this, FindPwdActivity.class);
				startActivity(it);
				finish();
				break;
			case R.id.btn_register:
				Intent intent = new Intent(UserLoginActivity.this, UserRegisterActivity.class);
				startActivity(intent);
				break;
			// Tapping the label flips the checkbox, so the label works as part of the remember-me
			// control.
			case R.id.tv_autologin:
				if (chkforgetMe.isChecked()) {
					chkforgetMe.setChecked(false);
				} else {
					chkforgetMe.setChecked(true);
				}
				break;
			case R.id.btn_login:
				// The request goes out only when Validate returns true; otherwise Validate has
				// already shown the message.
				if (Validate())
					doJsonRequest();
				break;
			default:
				break;
			}
		}
	};

	protected void bind() {
		UserName = et_userNmae.getText().toString();
		PassWord = et_password.getText().toString();
	}

	/**
	 * Checks run in order and stop at the first failure, so only one message shows; an empty name
	 * reports the missing account even if the password is also empty. A true result from
	 * Validator.isLength is taken as a length error, and passwords shorter than 6 are caught
	 * before that call with the same 6~16 message.
	 */
	private boolean Validate() {
		boolean flag = false;
		bind();
		String msgString = null;
		if (TextUtils.isEmpty(UserName)) {
			msgString = "请输入帐号！";
		} else if (!Validator.isChar(UserName)) {
			msgString = "帐号格式不正确！";
		} else if (Validator.isLength(UserName, 4, 30)) {
			msgString = "帐号输入的长度4~30个字符！";
		} else if (TextUtils.isEmpty(PassWord)) {
			msgString = "请输入密码！";
		} else if (PassWord.length() < 6) {
			msgString = "密码输入的长度6~16个字符！";
		} else if (Validator.isLength(PassWord, 6, 16)) {
			msgString = "密码输入的长度6~16个字符！";
		}
		if (msgString != null) {
			MessShow(msgString);
		} else {
			flag = true;
		}
		return flag;
	}

	/*
	 * 接口地址
	 */
	private String getRequestUrl() {
		// Appends the endpoint path to the base URL taken from string resources.
		return new StringBuilder(getString(R.string.request_url)).append("BookBasis/DoctorLogin").toString();
	}

	/*
	 * 组织参数
	 */
	private JSONObject getRequestObject() {
		// Stays null if building the JSON throws, in which case doJsonRequest posts with a null
		// body.
		JSONObject object = null;
		try {
			// Builds the plain login JSON with the credentials, app version and platform type 2;
			// the same serialized string goes to both Encryption calls, so the CBC text and the
			// MD5 hash describe identical content.
			JSONStringer loginJson = new JSONStringer().object().key("UserName").value(UserName).key("PassWord")
					.value(PassWord).key("AppVersion").value(myVersion()).key("PlatformType").value(2L).endObject();

			Map<String, String> mCBCString = Encryption.getEncryption(loginJson.toString());
			String MD5String = Encryption.getMD5(loginJson.toString());
			String CBCString = mCBCString.get("CBCString");

			// Only the two encoded values are sent; the plain credentials do not appear in the
			// request body.
			JSONStringer hashJson = new JSONStringer().object().key("DoctorUserParaHashCBC").value(CBCString)
					.key("DoctorUserParaHashMd5").value(MD5String).endObject();
			object = new JSONObject(hashJson.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;

	}

	private void doJsonRequest() {
		showLoading(getResources().getString(R.string.tip_init));

		String Url = getRequestUrl();
		JSONObject object = getRequestObject();
		MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(Method.POST, Url, object, this, this);
		// This tag is what onStop cancels by.
		jsonObjectRequest.setTag(UserLoginActivity.class.getSimpleName());
		VolleyTool.getInstance(this).getmRequestQueue().add(jsonObjectRequest);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		dismissLoading();
		MessShow(VolleyErrorHelper.getMessage(error, this));
	}

	@Override
	public void onResponse(JSONObject response) {
		dismissLoading();
		String mes = getResources().getString(R.string.request_faild);
		try {
			if ((!response.equals("")) && (response != null)) {
				// getBoolean and getString throw if a key is missing; the catch below only prints
				// the stack, so the user sees no message in that case.
				boolean IsSuccess = response.getBoolean("IsSuccess");
				String sm = response.getString("ReturnMessage");
				// The server text replaces the default failure text unless it is empty or the
				// literal string null.
				if (sm != null && !"".equals(sm) && !"null".equals(sm)) {
					mes = sm;
				}
				if (IsSuccess) {
					JSONObject obj = response.getJSONObject("ReturnData");
					PropertiesManage manage = new PropertiesManage();
					manage.Save(obj);
					UserLoginInfo info = manage.GetUser();
					// The checkbox state sets the first SaveConfig argument; the user info is
					// saved either way.
					if (chkforgetMe.isChecked()) {
						manage.SaveConfig(true, info);
					} else {
						manage.SaveConfig(false, info);
					}
					// Sets the push alias to the user's new ID, with null tags.
					JPushInterface.setAliasAndTags(getApplicationContext(), info.getNewUserID(), null);
					// 设置app样式的方法
					setStyleBasic(this);
					finish();
				} else {
					MessShow(mes);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
