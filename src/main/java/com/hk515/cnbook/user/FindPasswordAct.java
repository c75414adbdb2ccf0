/*
 * Handles the first step of password recovery. The user enters a login name and copies a
 * four-digit code generated and shown on screen. When next is clicked, Validate() checks both
 * inputs, and then a worker thread posts the encrypted name to the server's check endpoint. The
 * handler, running on the UI thread, then opens FindPasswordSecondAct with the trimmed name as
 * "LoginName", or else shows a message. MyValidate always holds the code currently displayed, and
 * it is regenerated on restart or when the code is tapped, so a typed code must match the one on
 * screen.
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
import com.hk515.util.Validator;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

public class FindPasswordAct extends BaseActivity {

	private EditText et_userNmae, et_validator;
	private Button btn_next, title_back;
	private TextView txt_validate;
	/**
	 * UserName and StrValidate are filled by bind() from the two inputs, and MyValidate is the
	 * code shown in txt_validate that Validate() compares against.
	 */
	private String UserName, StrValidate, MyValidate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findpassword_first);
		initControll();
		initClick();
	}

	/**
	 * 控件初始化
	 */
	private void initControll() {
		setText(R.id.title_text, "找回密码");
		setGone(R.id.title_right);
		et_userNmae = (EditText) findViewById(R.id.et_userNmae);
		et_validator = (EditText) findViewById(R.id.et_validator);
		btn_next = (Button) findViewById(R.id.btn_next);
		txt_validate = (TextView) findViewById(R.id.txt_validate);
		title_back = (Button) findViewById(R.id.title_back);
		// 产生验证码
		MyValidate = getOutTradeNo();
		txt_validate.setText(MyValidate);
	}

	/**
	 * 事件初始化
	 */
	private void initClick() {
		title_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 返回登录页面
				Intent it = new Intent(FindPasswordAct.this, UserLoginAct.class);
				// The login screen receives an int extra "one" with the value 1.
				it.putExtra("one", 1);
				startActivity(it);
				finish();
			}
		});
		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断是否能提交
				if (Validate()) {
					// 显示提交进度
					showLoading("提示", "正在提交请稍候！");
					// 提交信息
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// The network request runs off the UI thread, and judgeRegisterName
							// reports back through handler, which also dismisses the loading
							// dialog opened just before.
							judgeRegisterName(UserName);
						}
					});
					thread.start();
				}
			}
		});
		txt_validate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the code replaces it with a fresh one, so any code typed earlier stops
				// matching.
				MyValidate = getOutTradeNo();
				txt_validate.setText(MyValidate);
			}
		});
	}

	/**
	 * 绑定信息
	 */
	private void bind() {
		// Both values are trimmed, so leading or trailing spaces never cause a mismatch.
		UserName = et_userNmae.getText().toString().trim();
		StrValidate = et_validator.getText().toString().trim();

	}

	/**
	 * 验证提交内容
	 */
	private boolean Validate() {
		// The checks run in order and stop at the first failure, so only one message is shown, and
		// a null msgString means every check passed.
		String msgString = null;
		// 将获取到的内容绑定到全局
		bind();
		if (TextUtils.isEmpty(UserName)) {
			msgString = "用户名没有填写！";
		} else if (!Validator.isChar(UserName)) {
			msgString = "用户名格式不正确！";
		} else if (Validator.isLength(UserName, 4, 30)) {
			msgString = "用户名输入的长度4-30个字符！";
		} else if (TextUtils.isEmpty(StrValidate)) {
			msgString = "验证码没有填写！";
		} else if (!StrValidate.equals(MyValidate)) {
			msgString = "验证码输入不正确！";
		}
		if (msgString != null) {
			MessShow(msgString);
		}
		return msgString == null;
	}

	// 生成四位验证码
	private String getOutTradeNo() {
		// Math.random() is in [0,1), so the value lies in [1000, 10000) and its text always starts
		// with four integer digits; for example, 0.5 gives 5500.0, "5500.0", and the first four
		// characters are "5500".
		String getVa = String.valueOf(Math.random() * 9000 + 1000);
		return getVa.substring(0, 4);
	}

	/**
	 * 判断用户名是否存在
	 */
	private void judgeRegisterName(String name) {
		boolean IsSuccess = false;
		// These defaults stand when the post returns null or throws: IsSuccess false, this network
		// message, and ReturnData 1.
		String ReturnMessage = "您的网络不太给力，请稍候再试！";
		int ReturnData = 1;
		try {
			// 加密内容
			JSONStringer paramJson = new JSONStringer().object().key("PlatformType").value(1).key("BackPwdType")
					.value(3).key("InputString").value(name).endObject();
			// The plain JSON is sent only as its MD5 hash plus the CBCString entry from
			// Encryption, wrapped in a second object.
			Map<String, String> encryptedMap = Encryption.getEncryption(paramJson.toString());
			String MD5String = Encryption.getMD5(paramJson.toString());
			String CBCString = encryptedMap.get("CBCString");
			JSONStringer requestJson = new JSONStringer().object().key("DoctorUserParaHashMd5").value(MD5String)
					.key("DoctorUserParaHashCBC").value(CBCString).endObject();

			JSONObject jsonObject = jsonHelper.postLoading("BookBasis/GetCheckUserExistsFindPwd",
					requestJson.toString());
			if (jsonObject != null && !"".equals(jsonObject)) {
				IsSuccess = jsonObject.getBoolean("IsSuccess");
				if (IsSuccess) {
					// ReturnData is read only when IsSuccess is true, so otherwise it keeps the
					// default of 1.
					ReturnData = jsonObject.getInt("ReturnData");
				}
				String rm = jsonObject.getString("ReturnMessage");
				// A null or empty server message keeps the default text.
				if (rm != null && !"".equals(rm)) {
					ReturnMessage = rm;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Results travel as Bundle extras, so the UI thread, not this worker, touches views and
		// starts the next screen.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("ReturnMessage", ReturnMessage);
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putInt("ReturnData", ReturnData);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * Handler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler field binds to the looper of the thread that builds the activity, so
			// this runs on the UI thread, and the loading dialog closes before either branch.
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			int ReturnData = bundle.getInt("ReturnData");
			// The flow moves on only when the call succeeded and ReturnData is not 100; for
			// example, IsSuccess true with ReturnData 100 shows ReturnMessage and stays on this
			// screen.
			if (IsSuccess && ReturnData != 100) {
				Intent it = new Intent(FindPasswordAct.this, FindPasswordSecondAct.class);
				it.putExtra("LoginName", UserName);
				startActivity(it);
				finish();
			} else {
				MessShow(ReturnMessage);
			}
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen shows a new code and clears the typed one, so an old entry
		// cannot be reused.
		MyValidate = getOutTradeNo();
		txt_validate.setText(MyValidate);
		et_validator.setText("");
	}

}
