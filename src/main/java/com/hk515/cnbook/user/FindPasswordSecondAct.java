/*
 * Handles the second step of password recovery. It shows the login name received in the
 * "LoginName" extra and asks for a phone number. Once the number passes Validator.isPhone, a
 * worker thread posts the encrypted name and phone to the server. The handler, on the UI thread,
 * then either shows the server's reply in a dialog whose confirm button opens the login screen, or
 * shows the failure message. The title back button and the hardware back key both return to
 * FindPasswordAct instead of only closing this screen.
 */
package com.hk515.cnbook.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.Encryption;
import com.hk515.util.Validator;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

public class FindPasswordSecondAct extends BaseActivity {

	private EditText et_value;
	private Button btn_next;
	private TextView txt_userName;
	private Button btn_back;

	private String LoginName;
	private String PassWord;
	/**
	 * Value holds the trimmed phone number set by bind().
	 */
	private String Value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findpassword_second);
		initControll();
		initClick();
	}

	/*
	 * 控件初始化
	 */
	private void initControll() {
		setText(R.id.title_text, "找回密码");
		setGone(R.id.title_right);
		setClickBackListener(R.id.title_back);
		et_value = (EditText) findViewById(R.id.et_value);
		btn_next = (Button) findViewById(R.id.btn_next);
		txt_userName = (TextView) findViewById(R.id.txt_userName);
		btn_back = (Button) findViewById(R.id.title_back);
		// LoginName comes from the first step; if the extra is absent, it is null and string
		// concatenation shows the text "null".
		LoginName = getIntent().getStringExtra("LoginName");
		txt_userName.setText("你正在找回" + LoginName + "的密码");
	}

	/*
	 * 事件初始化
	 */
	private void initClick() {
		// This goes back by starting a new FindPasswordAct, whose onCreate generates a fresh code,
		// and then finishing this activity.
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 Intent it = new Intent(FindPasswordSecondAct.this, FindPasswordAct.class);
				 startActivity(it);
				 finish();
			}
		});
		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Validate()) {
					// 显示提交进度
					showLoading("提示", "正在提交请稍候！");
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// 找回密码
							FindPwd(LoginName, PassWord, Value);
						}
					});
					// The request runs on this worker thread, and FindPwd reports back through
					// handler, which dismisses the loading dialog opened above.
					thread.start();
				}
			}
		});
	}

	/**
	 * 验证提交内容
	 */
	private boolean Validate() {
		String msgString = null;
		// 将获取到的内容绑定到全局
		bind();
		// The phone format is the only check, and its message covers both an empty and a malformed
		// number.
		if (!Validator.isPhone(Value)) {
			msgString = "手机号码没有填写或者格式不正确！";
		}
		if (msgString != null) {
			MessShow(msgString);
		}
		return msgString == null;
	}

	/**
	 * 获取控件内容
	 */
	private void bind() {
		Value = et_value.getText().toString().trim();
	}

	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rn = false;
		// Consuming the back key and returning true replaces the default behaviour, sending the
		// user to step one instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			 Intent it = new Intent(FindPasswordSecondAct.this, FindPasswordAct.class);
			 startActivity(it);
			 finish();
			rn = true;
		} else {
			rn = super.onKeyDown(keyCode, event);
		}
		return rn;
	}

	/**
	 * 找回密码
	 */
	private void FindPwd(String name, String password, String value) {
		boolean IsSuccess = false;
		// These failure defaults are used when the post returns null or throws: IsSuccess false
		// with the network message.
		String ReturnMessage = "您的网络不太给力，请稍候再试！";
		try {
			// 加密内容
			JSONStringer paramJson = new JSONStringer().object().key("InputString").value(name).key("Phone")
					.value(value).key("PlatformTtype").value(1).key("BackPwdType").value(1).endObject();
			// As in step one, the plain JSON is sent only as its MD5 and the CBCString from
			// Encryption; this payload adds a phone and uses a different BackPwdType value.
			Map<String, String> encryptedMap = Encryption.getEncryption(paramJson.toString());
			String MD5String = Encryption.getMD5(paramJson.toString());
			String CBCString = encryptedMap.get("CBCString");
			JSONStringer requestJson = new JSONStringer().object().key("DoctorUserParaHashMd5").value(MD5String)
					.key("DoctorUserParaHashCBC").value(CBCString).endObject();
			JSONObject jsonObject = jsonHelper.postLoading("BookBasis/FindPwdByPhoneOrEmailDecode",
					requestJson.toString());
			if (jsonObject != null && !"".equals(jsonObject)) {
				IsSuccess = jsonObject.getBoolean("IsSuccess");
				String rm = jsonObject.getString("ReturnMessage");
				// A null or empty server message keeps the default text.
				if (rm != null && !"".equals(rm)) {
					ReturnMessage = rm;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 将返回结果放入message并发送到后续的handler
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("ReturnMessage", ReturnMessage);
		bundle.putBoolean("IsSuccess", IsSuccess);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/*
	 * Handler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				// On success, the server's message appears in a dialog, and the user must confirm
				// before the login screen opens and this activity finishes.
				new AlertDialog.Builder(FindPasswordSecondAct.this).setMessage(ReturnMessage)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent it = new Intent(FindPasswordSecondAct.this, UserLoginAct.class);
								startActivity(it);
								finish();
							}
						}).show();
			} else {
				MessShow(ReturnMessage);
			}
		}
	};
}
