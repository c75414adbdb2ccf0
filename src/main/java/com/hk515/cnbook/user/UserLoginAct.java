/*
 * Runs the login screen: the login button validates the typed credentials, shows a loading dialog
 * and calls login() on a new thread. login() posts an MD5 hash and an encrypted form of a JSON
 * credential payload to BookBasis/DoctorLogin, and on success saves the returned user data through
 * PropertiesManage. It then sends one message to handler, which on the UI thread dismisses the
 * dialog and either finishes the screen or shows the message. bind() writes UserName and Password
 * on the UI thread before the thread starts, and login() reads them.
 */
package com.hk515.cnbook.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.Encryption;
import com.hk515.common.PropertiesManage;
import com.hk515.util.Validator;
import com.hk515.entity.UserLogin;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * @Description 登录页面
 */
public class UserLoginAct extends BaseActivity {
	/** 标题栏返回按钮 */
	private Button btn_back;
	/** 立即登录 */
	private Button btn_login;
	/** 立即注册 */
	private Button btn_register;
	/** 用户名输入框 */
	private EditText et_userNmae;
	private EditText et_password;
	/** 找回密码 */
	private TextView txt_findPassword;
	/** 上一页面带过来的标志位 */
	private int one = 0;
	/**
	 * Set by bind() inside Validate() before the worker thread starts, so login() sees the same
	 * values that were checked.
	 */
	private String UserName;
	private String Password;

	/**
	 * Built in a field initializer, so it is bound to the UI thread's looper; each login() run
	 * sends exactly one message here, and that message is what dismisses the loading dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			String mes = bundle.getString("ReturnMessage");
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			if (IsSuccess) {
				manage = new PropertiesManage();
				manage.Saverefresh();
				finish();
			} else {
				// mes is the server's ReturnMessage when it is non-empty, otherwise the default
				// network text set in login().
				MessShow(mes);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlogin);
		// Views must be looked up before initClick() attaches listeners to them.
		initControll();
		FindPassWordMessage();
		initClick();
	}

	private void initControll() {
		btn_back = (Button) findViewById(R.id.title_back);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_register = (Button) findViewById(R.id.btn_register);
		et_userNmae = (EditText) findViewById(R.id.et_userNmae);
		et_password = (EditText) findViewById(R.id.et_password);
		txt_findPassword = (TextView) findViewById(R.id.txt_findPassword);
		setText(R.id.title_text, "登录");
		setGone(R.id.title_right);
	}

	/**
	 * @Description 接收上一页面带过来的标志位
	 */
	private void FindPassWordMessage() {
		// A missing extra leaves one at 0.
		one = getIntent().getIntExtra("one", 0);
	}

	private void initClick() {
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		txt_findPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserLoginAct.this, FindPasswordAct.class);
				startActivity(intent);
				// Closes the login screen, so going back from the find-password page does not
				// return here.
				finish();
			}
		});
		btn_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogToBtn(UserRegisterAct.class, getResource(R.string.REGISTER), getResource(R.string.btnGoRegister),
						"同意", "不同意");
			}
		});
		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Validate() refreshes the fields via bind(); the dialog is shown only when the
				// input passes, and handler dismisses it later.
				if (Validate()) {
					showLoading("提示", "正在登录请稍候！");
					Thread thread = new Thread(new Runnable() {
						public void run() {
							login();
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
	protected void bind() {
		// Only the username is trimmed; spaces in the password are kept.
		UserName = et_userNmae.getText().toString().trim();
		Password = et_password.getText().toString();
	}

	/**
	 * @Description 验证登录页面填写的数据
	 */
	private boolean Validate() {
		bind();
		// Checks run in order and the first failure sets msgString; for example, a 5-character
		// password such as "abc12" stops at the length < 6 test.
		String msgString = null;
		if (TextUtils.isEmpty(UserName)) {
			msgString = "登录帐号没有填写！";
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
		}
		if (msgString != null) {
			MessShow(msgString);

		}
		// True only when no check set a message.
		return (msgString == null) ? true : false;
	}

	/**
	 * @Description 登录
	 */
	protected void login() {
		String mes = "您的网络不太给力，请稍候再试！";
		boolean IsSuccess = false;
		// Stays "0" unless the response reports success and carries ReturnData.UserID.
		String userID = "0";
		try {
			// The server gets two fields: an MD5 hash of this JSON text and its encrypted form
			// from the "CBCString" map entry; PlatformType is sent as 1.
			JSONStringer stringer = new JSONStringer().object().key("UserName").value(UserName).key("PassWord")
					.value(Password).key("PlatformType").value(1).endObject();
			Map<String, String> map = Encryption.getEncryption(stringer.toString());
			String MD5String = Encryption.getMD5(stringer.toString());
			String CBCString = map.get("CBCString");
			JSONStringer jsonString = new JSONStringer().object().key("DoctorUserParaHashMd5").value(MD5String)
					.key("DoctorUserParaHashCBC").value(CBCString).endObject();
			JSONObject object = jsonHelper.postLoading("BookBasis/DoctorLogin", jsonString.toString());
			// With a null response, IsSuccess stays false and the default message is kept.
			if (null != object && !"".equals(object)) {
				IsSuccess = object.getBoolean("IsSuccess");
				String rm = object.getString("ReturnMessage");
				if (rm != null && !"".equals(rm)) {
					mes = rm;
				}
			}
			if (IsSuccess) {
				JSONObject obj = object.getJSONObject("ReturnData");
				userID = obj.getString("UserID");
				PropertiesManage manage = new PropertiesManage();
				// Save must run first, because GetUser() reads back what it stored; that user is
				// then passed to SaveConfig with true.
				manage.Save(obj);
				UserLogin info = manage.GetUser();
				manage.SaveConfig(true, info);
			}

		} catch (Exception e) {
			// A network or JSON failure still falls through to send a message, so the loading
			// dialog gets dismissed.
			e.printStackTrace();
		}
		// obtainMessage ties the message to handler, so sendToTarget delivers it on the UI thread
		// rather than on this worker thread.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("UserID", userID);
		bundle.putString("ReturnMessage", mes);
		bundle.putBoolean("IsSuccess", IsSuccess);
		msg.setData(bundle);
		msg.sendToTarget();
	}
}
