/*
 * Edits the user's practising certificate number. The field is prefilled from the stored user, the
 * confirm button validates it and sends the old and new numbers on a worker thread, and
 * handler_sent shows the server reply. Acknowledging a success starts loginRegister so the stored
 * user is refreshed, and handler_login closes the screen when that login succeeds. mflags becomes
 * 3 once an update has been sent, after which leaving the screen also logs in again first.
 */
package com.hk515.cnbook.set;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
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
 * 设置，个人资料，执业证书编码
 * 
 */
public class SetUpDoctorCertificateNumber extends BaseActivity {
	private EditText certificateNumber;
	private Button btn_numberOk;
	private String CertificateNumber;
	private Button btn_back;
	private int flags = 0;
	/**
	 * Becomes 3 once an update request has started and is never reset, so every later exit goes
	 * through loginRegister.
	 */
	private int mflags = 0;
	private String ReturnMessage;
	/**
	 * UI-thread end of loginRegister; it dismisses the loading dialog shown before the re-login
	 * and finishes only on success.
	 */
	private Handler handler_login = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			boolean IsSuccess = msg.getData().getBoolean("IsSuccess");
			if (IsSuccess) {
				finish();
			}
		}
	};
	/**
	 * Receives UpdateCertificateNumber's result. Success shows the server message in a
	 * non-cancelable dialog whose button starts the re-login with a loading dialog; failure passes
	 * the message to MessShow.
	 */
	private Handler handler_sent = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			ReturnMessage = bundle.getString("ReturnMessage");
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			if (IsSuccess) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SetUpDoctorCertificateNumber.this);
				TextView txt_getValidate = new TextView(
						SetUpDoctorCertificateNumber.this);
				txt_getValidate.setTextColor(Color.WHITE);
				txt_getValidate.setText(ReturnMessage.toString());
				builder.setPositiveButton("知道了",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								flags = 1;
								showLoading("提示", "正在加载中...");
								Thread thread = new Thread(
										new Runnable() {
											@Override
											public void run() {
												loginRegister();
											}
										});
								thread.start();
							}
						});

				builder.setCancelable(false);
				dialog(SetUpDoctorCertificateNumber.this, txt_getValidate,
						builder);
			} else {
				MessShow(ReturnMessage.toString());
			}
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The local flag shadows the field; like the title button, back triggers a re-login
		// after an update was sent, and otherwise leaves the screen.
		boolean flags = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mflags == 3) {
				this.flags = 2;
				showLoading("提示", "正在加载中请稍候！");
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						loginRegister();
					}
				});
				thread.start();
			} else {
				finish();
			}
		} else {
			flags = super.onKeyDown(keyCode, event);
		}
		return flags;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userregister_usernumber);
		findView();
		initOnClickListener();
	}

	private void findView() {
		PropertiesManage propertiesManage = new PropertiesManage();
		// 判断用户是否登陆，如果登陆获取登陆用户的信息
		boolean is = propertiesManage.IsLogin();
		if (is) {
			info = propertiesManage.GetUser();
		}

		this.setText(R.id.title_text, "输入编码");
		this.setGone(R.id.title_right);
		certificateNumber = (EditText) findViewById(R.id.txt_CertificateNumber);
		btn_numberOk = (Button) findViewById(R.id.btn_numberOk);
		btn_numberOk.setText("确定");
		btn_back = (Button) findViewById(R.id.title_back);
		// Prefills the current number, which UpdateCertificateNumber also sends as the old value.
		certificateNumber.setText(info.getCertificateNumber());
	}

	private void initOnClickListener() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mflags == 3) {
					flags = 2;
					showLoading("提示", "正在加载中请稍候！");
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							loginRegister();
						}
					});
					thread.start();
				} else {
					finish();
				}
			}

		});

		btn_numberOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validate reports its own error, so the thread starts only for a non-empty number
				// that Validator.CertificateNumber accepts.
				bind();
				boolean status = Validate();
				if ( status && CertificateNumber != null
						&& !CertificateNumber.equals(" ")) {
					// Set before the thread starts, so back or the title button re-login even
					// while the reply is still pending.
					mflags = 3;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							UpdateCertificateNumber();
						}
					});
					thread.start();
				}
			}
		});
	}

	@Override
	public void loginRegister() {
		PropertiesManage propertiesManage = new PropertiesManage();
		String loginname = propertiesManage.getLoginName();
		String loginPwd = propertiesManage.getPwd();
		boolean IsSuccess = false;
		String mes = "您的网络不太给力，请稍候再试！";
		if (loginname != null && loginPwd != null && !"".equals(loginname)
				&& !"".equals(loginPwd)) {
			String mpw = loginPwd;
			try {
				JSONStringer stringer;
				JSONObject jObject;
				stringer = new JSONStringer().object().key("UserName")
						.value(loginname).key("PassWord").value(mpw)
						.key("PlatformType").value(1).endObject();
				Map<String, String> map = Encryption.getEncryption(stringer
						.toString());
				String MD5String = Encryption.getMD5(stringer.toString());
				String CBCString = map.get("CBCString");
				String jsondata;
				stringer = new JSONStringer().object()
						.key("DoctorUserParaHashMd5").value(MD5String)
						.key("DoctorUserParaHashCBC").value(CBCString)
						.endObject();
				jsondata = stringer.toString();
				jObject = jsonHelper.postLoading("BookBasis/DoctorLogin",
						jsondata);
				if (jObject != null && !"".equals(jObject)) {
					IsSuccess = jObject.getBoolean("IsSuccess");
					String message = jObject.getString("ReturnMessage");
					if (message != null && !"".equals(message)) {
						mes = message;
					}
				}
				if (IsSuccess) {
					JSONObject obj = jObject.getJSONObject("ReturnData");
					propertiesManage.Save(obj);
					UserLogin info = propertiesManage.GetUser();
					propertiesManage.SaveConfig(true, info);
				} else {
					MessShow(mes);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler_login.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putBoolean("IsSuccess", IsSuccess);
			msg.setData(bundle);
			msg.sendToTarget();
		} else {
			// 没有保存的帐号也要通知handler_login，关掉加载框
			handler_login.sendEmptyMessage(0);
		}
	}

	/**
	 * 从输入框读取证书编码
	 */
	public void bind() {
		// Trimmed so leading or trailing spaces never reach validation or the request.
		CertificateNumber = certificateNumber.getText().toString().trim();
	}

	/**
	 * 此方法中做非空判断和格式检测
	 */
	public boolean Validate() {
		// Reads the field again, so the check also works when bind was not called first.
		this.bind();
		String msgString = null;

		// 验证证书编码是否为空
		if (TextUtils.isEmpty(CertificateNumber)) {
			msgString = "验证执业证书编码不能为空！";
		} else if (!Validator.CertificateNumber(CertificateNumber)) {
			// 验证证书编码的位数
			msgString = "验证执业证书编码没有15位或格式不正确";
		}
		// 显示验证说明
		if (msgString != null) {
			MessShow(msgString);
		}
		// True only when no message was set. For example, input of two spaces trims to empty and
		// yields the empty-number message.
		return msgString == null;
	}
	/**
	 * Runs on a worker thread. The old number from info, the new one from the field and the stored
	 * credentials go into one JSON, which is sent as MD5 plus CBCString to
	 * BookSetup/UpdateDoctorCertificateNumber. IsSuccess, ReturnData and ReturnMessage go to
	 * handler_sent, with false and the failure text when no response arrives.
	 */
	public void UpdateCertificateNumber() {
		Message msg = handler_sent.obtainMessage();
		JSONObject res;
		String ReturnData;
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		ReturnData = null;
		try {
			JSONStringer json;
			json = new JSONStringer().object().key("CertificateNumber")
					.value(info.getCertificateNumber())
					.key("NewCertificateNumber").value(CertificateNumber)
					.key("UserName").value(info.getLoginName())
					.key("PassWord").value(info.getPassword())
					.key("PlatformType").value(1).endObject();
			Map<String, String> mpa = Encryption.getEncryption(json
					.toString());
			String md5Str = Encryption.getMD5(json.toString());
			String aesStr = mpa.get("CBCString");
			JSONStringer jsonString = new JSONStringer().object()
					.key("DoctorUserParaHashMd5").value(md5Str)
					.key("DoctorUserParaHashCBC").value(aesStr).endObject();
			res = jsonHelper.postLoading(
					"BookSetup/UpdateDoctorCertificateNumber",
					jsonString.toString());
			if (res != null && !"".equals(res)) {
				IsSuccess = res.getBoolean("IsSuccess");
				ReturnData = res.getString("ReturnData");
				ReturnMessage = res.getString("ReturnMessage");
			}
			Bundle bundle = new Bundle();
			bundle.putBoolean("IsSuccess", IsSuccess);
			bundle.putString("ReturnData", ReturnData);
			bundle.putString("ReturnMessage", ReturnMessage);
			msg.setData(bundle);
			msg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
