/*
 * Change-password screen: Validate_pwd checks the typed fields on the UI thread and, only if they
 * pass, getdata runs on a new thread and posts an encrypted request to the server. The result
 * comes back to handler in a Message bundle; handler closes the loading dialog, shows the message
 * and, on success, logs off, removes the stored config and opens the login screen. Validate_pwd
 * must run before getdata, because it stores newpassword, which getdata sends.
 */
package com.hk515.cnbook.set;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.user.UserLoginAct;
import com.hk515.common.ControlManage;
import com.hk515.util.Encryption;
import com.hk515.util.Validator;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

public class SetPasswordAct extends BaseActivity {

	/**
	 * edit_old is bound to et_newPassword and edit_new to et_password; Validate_pwd reads the same
	 * ids and treats et_newPassword as the old password.
	 */
	private EditText edit_old, edit_new, edit_newtwo;
	private Button btn_sure;

	/**
	 * Set by Validate_pwd on the UI thread; getdata reads newpassword later on the worker thread.
	 */
	private String password;
	private String newpassword;
	private String newpasswordtwo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_modify_password);
		initControll();
	}

	private void initControll() {
		// 头部
		setGone(R.id.title_right);
		setClickBackListener(R.id.title_back);
		setText(R.id.title_text, "\u4fee\u6539\u5bc6\u7801");
		// 内容
		edit_old = (EditText) findViewById(R.id.et_newPassword);
		edit_new = (EditText) findViewById(R.id.et_password);
		edit_newtwo = (EditText) findViewById(R.id.et_passwordAgin);
		btn_sure = (Button) findViewById(R.id.btn_next);
		btn_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 验证密码
				if (Validate_pwd()) {
					showLoading("\u63d0\u793a", "\u6b63\u5728\u52a0\u8f7d\u4e2d\uff01");
					// The network call runs off the UI thread; its result reaches the UI only
					// through handler.
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							getdata();

						}
					});
					thread.start();

				}

			}
		});
	}

	/**
	 * Created during field initialisation on the UI thread. It receives the server's response, or
	 * the network-failure text when there was none. On success it clears the fields, logs off,
	 * removes the stored config and sends the user to login.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			String ReturnMessage = bundle.getString("ReturnMessage");
			MessShow(ReturnMessage);
			// getBoolean returns false when the key is absent, so the no-response case, which only
			// puts ReturnMessage, never takes the success path.
			if (bundle.getBoolean("IsSuccess")) {
				edit_old.setText("");
				edit_new.setText("");
				edit_newtwo.setText("");
				// 退出帐号，重新登录
				manage.logoff();
				manage.RemoveConfig(false);
				Intent intent = new Intent(SetPasswordAct.this, UserLoginAct.class);
				startActivity(intent);
				finish();

			}
		}
	};

	public void getdata() {

		// Obtained from handler, so sendToTarget delivers the message to its handleMessage.
		Message msg = handler.obtainMessage();
		try {
			// The old password sent is the stored one from info, not the typed text. The typed old
			// password is only checked locally in Validate_pwd.
			JSONStringer vehicle = new JSONStringer().object().key("UserName").value(info.getLoginName())
					.key("PassWord").value(info.getPassword()).key("NewPassWord").value(newpassword)
					.key("PlatformType").value(1).endObject();

			// Encrypted in the same way as in SetAppRecommend: the CBC string and the MD5 of the
			// JSON body are sent, not the plain body.
			Map<String, String> maps = Encryption.getEncryption(vehicle.toString());

			String MD5String = Encryption.getMD5(vehicle.toString()); // 获取编码
			String CBCString = maps.get("CBCString"); // 获取编码
			JSONStringer vehicle1 = new JSONStringer().object().key("DoctorUserParaHashMd5").value(MD5String).key(
					"DoctorUserParaHashCBC").value(CBCString).endObject();
			JSONObject jObject = jsonHelper.postLoading("BookSetup/UpdateDoctorUserPwd", vehicle1.toString());
			if (jObject != null) {
				Bundle bundle = new Bundle();
				// If either key is missing, getString or getBoolean throws and the catch below
				// runs before any message is sent.
				bundle.putString("ReturnMessage", jObject.getString("ReturnMessage"));
				bundle.putBoolean("IsSuccess", jObject.getBoolean("IsSuccess"));
				msg.setData(bundle);
				msg.sendToTarget();
			} else {
				// 没有返回也交给handler：关掉加载框并提示
				msg.getData().putString("ReturnMessage", "\u60a8\u7684\u7f51\u7edc\u4e0d\u592a\u7ed9\u529b\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\uff01");
				msg.sendToTarget();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean Validate_pwd() {
		ControlManage manage = new ControlManage(this);
		password = manage.getControlValue(R.id.et_newPassword);
		// Spaces are stripped from the new password and from the confirmation alike, so typing
		// "abc 123" twice gives "abc123" against "abc123".
		newpassword = manage.getControlValue(R.id.et_password).replaceAll(" ", "");
		newpasswordtwo = manage.getControlValue(R.id.et_passwordAgin).replaceAll(" ", "");

		String msg = null;
		if (TextUtils.isEmpty(password)) {
			msg = "\u8bf7\u8f93\u5165\u65e7\u5bc6\u7801\uff01";
		} else if (!info.getPasswordDecrypt().equals(password)) {
			msg = "\u65e7\u5bc6\u7801\u4e0d\u6b63\u786e\uff01";
		} else if (TextUtils.isEmpty(newpassword)) {
			msg = "\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801\uff01";
		} else if (!TextUtils.isEmpty(newpassword)) {
			if (Validator.isContainsChinese(newpassword)) {
				msg = "\u5bc6\u7801\u4e0d\u80fd\u5305\u542b\u4e2d\u6587\uff01";
			} else if (newpassword.length() < 6) {
				msg = "\u5bc6\u7801\u4e0d\u80fd\u5c0f\u4e8e6\u4f4d";
			} else if (!newpassword.equals(newpasswordtwo)) {
				msg = "\u4e24\u6b21\u5bc6\u7801\u8f93\u5165\u4e0d\u4e00\u81f4\uff01";
			}
		}
		// Only the first failed rule is shown, and a non-null msg makes the method return false.
		if (msg != null) {
			MessShow(msg);
		}
		return msg == null ? true : false;
	}

}
