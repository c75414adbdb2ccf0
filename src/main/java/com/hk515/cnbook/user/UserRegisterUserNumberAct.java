/*
 * Collects a practising doctor's certificate number and registers the doctor once the server
 * confirms the number is not already in use. bind loads the registration fields saved in the
 * "myRegister" preferences. A click on OK validates the input, then a worker thread posts an
 * existence check whose result reaches handlerNumber on the main thread. If registration may go
 * ahead, a second worker thread posts the full registration, and handler either reports the server
 * message or clears the preferences and opens the success screen. Both requests send an MD5 and a
 * CBC string made from the JSON body rather than the body itself.
 */
package com.hk515.cnbook.user;

import android.app.Activity;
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
import com.hk515.http.IJsonLoading;
import com.hk515.http.JsonLoading;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/*
 * 执业医生注册
 * */
public class UserRegisterUserNumberAct extends BaseActivity {
	private Button btn_back, btn_numberOk;
	private EditText certificateNumber;
	/**
	 * Trimmed text of the certificate field; findNumber refreshes it on every click because the
	 * copy taken in findView only holds the field's initial contents.
	 */
	private String CertificateNumber;// 编码

	/**
	 * Registration values copied from preferences in bind (strings default to "", Sex to 3) and
	 * read later by uploadingPic on a worker thread.
	 */
	private String UserName;
	private String Password;
	private String RealUserName;
	private String Hospital;
	private String DepartmentID;
	private int Sex;
	private String SID;
	private String CID;
	private String ZcID;
	private String GoodIllNess;
	private String Phone;

	private String InvitationCode;
	private String SourceStream;

	private String IdentityCard;

	private int CooperationSourceType = 320;

	/**
	 * Same "myRegister" store that UserUploadingAct reads; editor is used only to clear it after a
	 * successful registration.
	 */
	private SharedPreferences mPerferences;// 保存注册页面信息
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userregister_usernumber);
		// findView needs the inflated layout, and bind must run before any click because both
		// click paths use mPerferences.
		findView();
		bind();
		initOnClickListener();
	}

	private void findView() {
		setText(R.id.title_text, "注册");
		setGone(R.id.title_right);
		certificateNumber = (EditText) findViewById(R.id.txt_CertificateNumber);
		btn_numberOk = (Button) findViewById(R.id.btn_numberOk);
		btn_back = (Button) findViewById(R.id.title_back);
		CertificateNumber = certificateNumber.getText().toString().trim();
	}

	private void initOnClickListener() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Records YZM = 1 in the shared registration preferences before closing the
				// screen.
				mPerferences.edit().putInt("YZM", 1).commit();
				finish();
			}
		});
		btn_numberOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findNumber();
				if (Validate()) {
					if (CertificateNumber != null) {
						// The network check runs off the main thread; its result comes back
						// through handlerNumber.
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								judgeRegisterIdentityCardType(CertificateNumber);
							}
						});
						thread.start();
					}
				}
			}
		});
	}

	private void findNumber() {
		CertificateNumber = certificateNumber.getText().toString().trim();
	}

	// 执业医生注册信息认证
	public boolean Validate() {
		String msg = null;
		findNumber();
		if (TextUtils.isEmpty(CertificateNumber)) {
			msg = "验证执业证书编码不能为空！";
		} else if (!Validator.CertificateNumber(CertificateNumber)) {
			msg = "验证执业证书编码没有15位或格式不正确";
		}
		if (msg != null) {
			MessShow(msg);
		}
		return msg == null;
	}

	private void bind() {

		mPerferences = getSharedPreferences("myRegister", Activity.MODE_PRIVATE);
		editor = mPerferences.edit();

		RealUserName = mPerferences.getString("RealUserName", "");
		Hospital = mPerferences.getString("Hospital", "");
		DepartmentID = mPerferences.getString("DepartmentID", "");
		ZcID = mPerferences.getString("ZcID", "");
		GoodIllNess = mPerferences.getString("GoodIllNess", "");
		Phone = mPerferences.getString("Phone", "");
		UserName = mPerferences.getString("loginName", "");
		Password = mPerferences.getString("Password", "");
		SID = mPerferences.getString("SID", "");
		CID = mPerferences.getString("CID", "");
		IdentityCard = mPerferences.getString("IdentityCard", "");
		InvitationCode = mPerferences.getString("InvitationCode", "");
		Sex = mPerferences.getInt("Sex", 3);

	}

	// 判断执业身份证是否已经存在
	private void judgeRegisterIdentityCardType(String IdentityCardType) {
		// These defaults decide the outcome when the response is null or an exception is thrown:
		// IsSuccess true with ReturnData 1 makes handlerNumber show the network message instead of
		// going on to register.
		boolean IsSuccessIdentityCardType = true;
		int ReturnDataIdentityCardType = 1;
		String ReturnMessageIdentityCardType = "您的网络不太给力，请稍候再试！";
		try {
			// The certificate number goes out as InputString, together with the fixed values
			// PlatformType 1 and IdentityCardType 5.
			JSONStringer jsonStr = new JSONStringer()
					.object()
					.key("PlatformType").value(1)
					.key("IdentityCardType").value(5)
					.key("InputString").value(IdentityCardType)
					.endObject();
			// MD5 and CBC are both computed from the same JSON string, and only these two values
			// are posted, wrapped in a second object.
			Map<String, String> encryption = Encryption.getEncryption(jsonStr.toString());
			String MD5String = Encryption.getMD5(jsonStr.toString());
			String CBCString = encryption.get("CBCString");
			JSONStringer jsonService = new JSONStringer().object()
					.key("ParaHashMd5").value(MD5String)
					.key("ParaHashCBC").value(CBCString)
					.endObject();
			JSONObject json = jsonHelper.postLoading("BookBasis/GetCheckUserExistsIdCard", jsonService.toString());
			if (json != null && !"".equals(json)) {
				IsSuccessIdentityCardType = json.getBoolean("IsSuccess");
				String serverMess = json.getString("ReturnMessage");
				// ReturnData is read only on success; when IsSuccess is false it stays 1, but
				// handlerNumber still goes on to register because its block condition needs
				// IsSuccess.
				if (IsSuccessIdentityCardType) {
					ReturnDataIdentityCardType = json.getInt("ReturnData");
				}
				// A non-empty server message replaces the default network message.
				if (serverMess != null && !"".equals(serverMess))
					ReturnMessageIdentityCardType = serverMess;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = handlerNumber.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("ReturnMessageIdentityCardType", ReturnMessageIdentityCardType);
		bundle.putBoolean("IsSuccessIdentityCardType", IsSuccessIdentityCardType);
		bundle.putInt("ReturnDataIdentityCardType", ReturnDataIdentityCardType);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	private Handler handlerNumber = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			boolean IsSuccess = b.getBoolean("IsSuccessIdentityCardType");
			String ReturnMessage = b.getString("ReturnMessageIdentityCardType");
			int ReturnData = b.getInt("ReturnDataIdentityCardType");
			// Registration is blocked only when the check succeeded and ReturnData is nonzero. For
			// example, true/0 or false/1 both start uploadingPic.
			if (IsSuccess && ReturnData != 0) {
				MessShow(ReturnMessage);
			} else {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						uploadingPic();
					}
				});
				thread.start();
			}
		}
	};

	// 提交注册信息
	private void uploadingPic() {

		Message msg = handler.obtainMessage();
		// Starting with IsSuccess false means a null response or a JSON error ends in the failure
		// branch of handler, carrying the network message.
		boolean IsSuccess = false;
		String Message = "您的网络不太给力，请稍候再试！";
		IJsonLoading jsonHelper = new JsonLoading();
		Bundle data = new Bundle();
		JSONObject json = null;
		try {
			// Full registration body with IsRegisterType 1 and the entered CertificateNumber;
			// Password is sent as both PassWord and ConfirmPassWord.
			JSONStringer jsonStr = new JSONStringer().object()
					.key("LoginName").value(UserName)
					.key("PassWord").value(Password)
					.key("ConfirmPassWord").value(Password)
					.key("DoctorName").value(RealUserName)
					.key("Sex").value(Sex)
					.key("SID").value(SID)
					.key("CID").value(CID)
					.key("HospitalName").value(Hospital)
					.key("DepartmentID").value(DepartmentID)
					.key("ZcID").value(ZcID)
					.key("Hobby").value(GoodIllNess)
					.key("Phone").value(Phone)
					.key("IsRegisterType").value(1)
					.key("CertificateNumber").value(CertificateNumber)
					.key("InviteCode").value(InvitationCode)
					.key("CooperationSourceType").value(CooperationSourceType)
					.key("uploadInfo").object()
					.key("ExtendName").value(".jpg")
					.key("ActionType").value(1)
					.key("FileType").value(1)
					.key("SourceStream").value(SourceStream)
					.endObject().endObject();
			Map<String, String> encryption = Encryption.getEncryption(jsonStr.toString());
			String MD5String = Encryption.getMD5(jsonStr.toString());
			String CBCString = encryption.get("CBCString");
			JSONStringer jsonService = new JSONStringer().object()
					.key("DoctorUserRegisterHashMd5").value(MD5String)
					.key("DoctorUserRegisterHashCBC").value(CBCString)
					.endObject();
			json = jsonHelper.postLoading("BookBasis/AddDoctorDecode", jsonService.toString());
			if (json != null && !"".equals(json)) {
				IsSuccess = json.getBoolean("IsSuccess");
				String serverMess = json.getString("ReturnMessage");
				if (serverMess != null && !"".equals(serverMess))
					Message = serverMess;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		data.putBoolean("IsSuccess", IsSuccess);
		data.putString("ReturnMessage", Message);
		msg.setData(data);
		msg.sendToTarget();
	}

	// 注册操作的Handler
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			boolean IsSuccess = b.getBoolean("IsSuccess");
			String ReturnMessage = b.getString("ReturnMessage");
			if (IsSuccess) {
				// On success all "myRegister" entries are cleared, and finish removes this screen
				// so Back does not return to it.
				editor.clear().commit();
				Intent intent = new Intent(UserRegisterUserNumberAct.this, UserRegisterSuccessActivity.class);
				startActivity(intent);
				finish();
			} else {
				MessShow(ReturnMessage);
			}
		}
	};
}
