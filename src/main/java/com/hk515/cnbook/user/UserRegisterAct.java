/*
 * Runs the first registration step: the next button validates the username and both password
 * fields, shows a loading dialog and calls judgeRegisterName() on a new thread.
 * judgeRegisterName() posts an MD5-hashed and encrypted JSON query to
 * BookBasis/GetCheckUserExists, and its single message reaches handler on the UI thread. handler
 * proceeds only when IsSuccess is true and ReturnData is 100: it saves the credentials in the
 * private "myRegister" preferences and opens UserRegisterRealAct with MyFlags set to 1. Any other
 * result shows ReturnMessage.
 */
package com.hk515.cnbook.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.Encryption;
import com.hk515.util.Validator;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * @Description 注册页面
 */
public class UserRegisterAct extends BaseActivity {
	/** 标题返回按钮 */
	private Button btn_back;
	/** 下一步按钮 */
	private Button btn_next;
	/** 用户名 */
	private EditText et_userNmae;
	/** 密码 */
	private EditText et_password;
	/** 重复密码 */

	private EditText et_passwordAgin;
	/**
	 * Written by bind() on the UI thread; UserName is passed to the worker, and handler later
	 * saves UserName and Password.
	 */
	private String UserName;
	private String Password;
	private String RePassword;
	private SharedPreferences mPerferences;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			int ReturnData = bundle.getInt("ReturnData");
			// For example, IsSuccess true with ReturnData 1 stays on this page and shows the
			// message.
			if (!IsSuccess || ReturnData != 100) {
				MessShow( ReturnMessage);
			} else {
				mPerferences = getSharedPreferences("myRegister",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor mEditor = mPerferences.edit();
				mEditor.putString("loginName", UserName);
				mEditor.putString("Password", Password);
				mEditor.putInt("ReturnData", ReturnData);
				// commit() writes synchronously, so the values are stored before the next screen
				// starts.
				mEditor.commit();
				Intent intent = new Intent(UserRegisterAct.this,
						UserRegisterRealAct.class);
				intent.putExtra("MyFlags", 1);
				startActivity(intent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userregister);
		initControll();
		initClick();
	}

	/**
	 * @Description 初始化控件
	 */
	private void initControll() {
		setText(R.id.title_text, "注册");
		setGone(R.id.title_right);
		btn_back = (Button) findViewById(R.id.title_back);
		et_userNmae = (EditText) findViewById(R.id.et_userNmae);
		et_password = (EditText) findViewById(R.id.et_password);
		et_passwordAgin = (EditText) findViewById(R.id.et_passwordAgin);
		btn_next = (Button) findViewById(R.id.btn_next);

	}

	/**
	 * @Description 初始化点击事件
	 */
	private void initClick() {
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back explicitly reopens the login page and closes this one, instead of only
				// finishing.
				Intent intent = new Intent(UserRegisterAct.this,
						UserLoginAct.class);
				startActivity(intent);
				finish();
			}
		});

		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The loading dialog appears only for valid input; handler dismisses it once the
				// check returns.
				if (Validate()) {
					showLoading("提示", "正在提交请稍候！");
					Thread thread = new Thread(new Runnable() {
						public void run() {
							judgeRegisterName(UserName);
						}
					});
					thread.start();
				}
			}
		});
	}

	/**
	 * @Description 绑定控件
	 */
	private void bind() {
		UserName = et_userNmae.getText().toString().trim();
		Password = et_password.getText().toString();
		// Passwords are compared untrimmed, so trailing spaces must match too.
		RePassword = et_passwordAgin.getText().toString();
	}

	/**
	 * @Description 验证注册页面填写的数据
	 */
	private boolean Validate() {
		bind();
		// The checks run in the same order as on the login page, followed by the repeat checks.
		// With Password "abcdef", an empty RePassword gets the missing-repeat message and "abcdeg"
		// gets the mismatch message, once the earlier checks pass.
		String msgString = null;
		if (TextUtils.isEmpty(UserName)) {
			msgString = "用户名没有填写！";
		} else if (!Validator.isChar(UserName)) {
			msgString = "用户名格式不正确！";
		} else if (Validator.isLength(UserName, 4, 30)) {
			msgString = "用户名输入的长度4-30个字符！";
		} else if (TextUtils.isEmpty(Password)) {
			msgString = "密码没有填写！";
		} else if (Password.length() < 6) {
			msgString = "密码输入的长度6-16个字符！";
		} else if (Validator.isLength(Password, 6, 16)) {
			msgString = "密码输入的长度6-16个字符！";
		} else if (TextUtils.isEmpty(RePassword)) {
			msgString = "重复密码没有填写！";
		} else if (!Password.equals(RePassword)) {
			msgString = "两次密码输入不一致！";
		}
		if (msgString != null) {
			MessShow(msgString);
		}
		return (msgString == null) ? true : false;

	}

	/**
	 * @param name
	 * @Description 判断注册名字是否已经注册
	 */
	private void judgeRegisterName(String name) {
		// These defaults send any failed call into handler's error branch: IsSuccess true with
		// ReturnData 1 fails the 100 test, so the network message is shown.
		boolean IsSuccess = true;
		int ReturnData = 1;
		String ReturnMessage = "您的网络不太给力，请稍候再试！";
		try {
			// BackPwdType is 3 and InputString carries the name; the payload is hashed and
			// encrypted the same way as the login request.
			JSONStringer stringer = new JSONStringer().object().key("BackPwdType").value(3).key("InputString")
					.value(name).endObject();

			Map<String, String> map = Encryption.getEncryption(stringer.toString());
			String MD5String = Encryption.getMD5(stringer.toString());
			String CBCString = map.get("CBCString");
			JSONStringer jsonString = new JSONStringer().object().key("DoctorUserParaHashMd5").value(MD5String)
					.key("DoctorUserParaHashCBC").value(CBCString).endObject();
			JSONObject jsonObject = jsonHelper.postLoading("BookBasis/GetCheckUserExists", jsonString.toString());
			if (jsonObject != null && !"".equals(jsonObject)) {
				IsSuccess = jsonObject.getBoolean("IsSuccess");
				// ReturnData is read only on success; otherwise it keeps 1, and IsSuccess false
				// already routes to the message.
				if (IsSuccess) {
					ReturnData = jsonObject.getInt("ReturnData");
				}
				String rm = jsonObject.getString("ReturnMessage");
				if (rm != null && !"".equals(rm)) {
					ReturnMessage = rm;
				}
			}

		} catch (Exception e) {
			// An exception still falls through to send the message, so the dialog gets dismissed.
			e.printStackTrace();
		}

		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("ReturnMessage", ReturnMessage);
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putInt("ReturnData", ReturnData);
		msg.setData(bundle);
		msg.sendToTarget();

	}
}
