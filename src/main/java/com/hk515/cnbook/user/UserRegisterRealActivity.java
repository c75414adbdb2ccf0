/*
 * Registers a doctor account by gathering profile details on top of the phone and password passed
 * in by the previous screen, then posting them to the server. Hospital, department and job title
 * come back from picker screens through onActivityResult, while typed values are read into fields
 * by bind() before validation and on every pause. Title id, sex and the SID/CID strings are saved
 * to the "myRegister" preferences on pause and restored on create unless the MyFlags extra is 1.
 * Next runs Validate(), then doJsonRequest(), which hashes and encrypts the profile, sends it with
 * Volley, and on success clears the preferences and opens the success screen.
 */
package com.hk515.cnbook.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.entivity.BaseEntity;
import com.hk515.entivity.Department;
import com.hk515.entivity.Hospital;
import com.hk515.util.Encryption;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.Validator;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * @ClassName: UserRegisterRealActivity
 * @Description: 注册页面
 *
 */
public class UserRegisterRealActivity extends BaseActivity {

	/** 请求跳转到选择医院页面 */
	final private int REQUEST_CODE_CHOOSE_HOSPITAL = 101;
	/** 请求跳转到选择科室页面 */
	final public static int REQUEST_CODE_CHOOSE_DEPARTMENT = 102;
	/** 请求跳转到选择职位页面 */
	final public static int REQUEST_CODE_CHOOSE_PRO = 103;
	/** 电话号码 */
	final public static String EXTRA_PHONE = "EXTRA_PHONE";
	/** 密码 */
	final public static String EXTRA_PASSWORD = "EXTRA_PASSWORD";
	/** 选择医院控件 */
	private View rl_hospital;
	/** 女 控件 */
	private TextView txt_female;
	/** 男 控件 */
	private TextView txt_male;
	/** 选择地址 */
	private View rl_city;
	/** 选择科室控件 */
	private View rl_department;
	/** 选择职务控件 */
	private View rl_job;
	/** 证书控件 */
	private RadioButton rdo_certificate;
	/** 证书以后控件 */
	private RadioButton rdo_later;
	/** 男 */
	private RadioButton rdo_male;
	/** 女 */
	private  RadioButton rdo_female;
	/** 手机号 */
	private String phone = "";
	/** 密码 */
	private String password = "";
	/** 电话号码 */
	private String PHONE;
	/** 返回按钮 */
	private Button btn_back;
	/** 进入下一页面 */
	private Button btn_next;
	/** 姓名控件 */
	private EditText et_userNmae;
	/** 擅长控件 */
	private EditText et_goodIllness;
	/** 邀请码 */
	private EditText et_InvitationCode;
	/**  E证书控件 */
	private EditText et_certificate;
	/** 选择医院 */
	private TextView txt_hospital;
	/** 选择科室控件 */
	private TextView txt_department;
	/** 职务控件 */
	private TextView txt_job;
	/** 当前选择的医院 */
	private Hospital hospital = null;
	/** 当前选择的科室 */
	private Department department = null;
	/** 从别的页面传过来的 */
	private int MyFlags;
	/** 获取验证码 */
	private String GetValidate;
	/** E证书编号 */
	private String certificate = "";
	/** 用户名 */
	private String UserName;
	/** 真实姓名 */
	private String RealUserName;
	/** 科室ID */
	private String DepartmentID;
	private boolean isCar = false;
	/** 科室名称 */
	private String Department;
	/** 职务类型编号 */
	private String ZcID;
	/** 擅长 */
	private String GoodIllNess;
	/** 职务类型 */
	private String Job;
	/** 性别 */
	private int Sex;
	/**
	 * These are only read from and written back to preferences; the request sends the selected
	 * hospital's own province and city ids instead.
	 */
	private String SID;
	private String CID;
	/** 邀请码 */
	private String InvitationCode;
	/** 请稍候再试 */
	private String mesCar = "您的网络不太给力，请稍候再试！";
	/** SP */
	private SharedPreferences mPerferences;
	private int ReturnData = 1;
	
	private String mReturnData = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register_real);

		// An empty phone or password only shows a message; setup goes on and the same values are
		// later used as LoginName and PassWord.
		phone = getIntent().getStringExtra(EXTRA_PHONE);
		password = getIntent().getStringExtra(EXTRA_PASSWORD);
		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
			MessShow("传入的手机号或密码为空");
		}
		// 启动时隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Must run before bind() and mSharedPreference(), which need the views and mPerferences
		// that it assigns.
		initControll();
		bind();
		// MyFlags is read in initControll(); when it is 1 the saved title and sex are not
		// restored, so the form keeps the defaults from the layout.
		if (MyFlags != 1) {
			mSharedPreference();
		}
		initClick();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// bind() runs first so that Sex reflects the radio buttons at the moment the screen
		// leaves; Job is not saved here, only ZcID, SID, CID and Sex.
		bind();
		mPerferences.edit().putString("ZcID", ZcID).putString("SID", SID).putString("CID", CID).putInt("Sex", Sex).commit();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Sex defaults to 3, so any stored value other than 1 checks male; for example, empty
	 * preferences give 3 and male is selected.
	 */
	private void mSharedPreference() {
		Job = mPerferences.getString("Job", "");
		ZcID = mPerferences.getString("ZcID", "");
		Sex = mPerferences.getInt("Sex", 3);
		SID = mPerferences.getString("SID", "");
		CID = mPerferences.getString("CID", "");
		txt_job.setText(Job);
		// InvitationCode holds whatever bind() read just before, so this rewrites the field with
		// its own current text.
		et_InvitationCode.setText(InvitationCode);
		if (Sex != 1) {
			rdo_male.setChecked(true);
			rdo_female.setChecked(false);
		} else {
			rdo_male.setChecked(false);
			rdo_female.setChecked(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears only Job and ZcID; Sex, SID and CID stay until a successful registration clears
		// the whole file.
		mPerferences.edit().putString("Job", "").putString("ZcID", "").commit();
	}

	/**
	 * 初始化组件
	 */
	private void initControll() {
		setText(R.id.title_text, "注册");
		setGone(R.id.title_right);
		btn_back = (Button) findViewById(R.id.title_back);
		btn_next = (Button) findViewById(R.id.btn_next);
		rdo_certificate = (RadioButton) findViewById(R.id.rdo_certificate);
		rdo_later = (RadioButton) findViewById(R.id.rdo_later);
		txt_hospital = (TextView) findViewById(R.id.txt_hospital);

		et_certificate = (EditText) findViewById(R.id.et_certificate);

		rl_hospital = findViewById(R.id.rl_hospital);

		rdo_male = (RadioButton) findViewById(R.id.rdo_male);
		rdo_female = (RadioButton) findViewById(R.id.rdo_female);

		rl_city = findViewById(R.id.rl_city);
		rl_department = findViewById(R.id.rl_department);
		rl_job = findViewById(R.id.rl_job);
		et_userNmae = (EditText) findViewById(R.id.et_userNmae);
		et_goodIllness = (EditText) findViewById(R.id.et_goodIllness);

		txt_department = (TextView) findViewById(R.id.txt_department);
		txt_job = (TextView) findViewById(R.id.txt_job);

		txt_female = (TextView) findViewById(R.id.txt_female);
		txt_male = (TextView) findViewById(R.id.txt_male);

		et_InvitationCode = (EditText) findViewById(R.id.et_InvitationCode);

		MyFlags = getIntent().getIntExtra("MyFlags", 0);

		mPerferences = getSharedPreferences("myRegister", Context.MODE_PRIVATE);
		mPerferences.getInt("ReturnData", 0);
		
		UserName = mPerferences.getString("loginName", "");

		handler2 = new Handler();
	}

	private Handler handler2;

	/**
	 * 点击事件
	 */
	private void initClick() {
		btn_back.setOnClickListener(clickListener);
		btn_next.setOnClickListener(clickListener);
		rl_department.setOnClickListener(clickListener);
		rl_job.setOnClickListener(clickListener);
		txt_female.setOnClickListener(clickListener);
		txt_male.setOnClickListener(clickListener);
		rl_hospital.setOnClickListener(clickListener);
		rdo_certificate.setOnClickListener(clickListener);
		rdo_later.setOnClickListener(clickListener);
		findViewById(R.id.rl_cerrificate_later).setOnClickListener(clickListener);
		findViewById(R.id.rl_cerrificate_certificate).setOnClickListener(clickListener);
		// Both listeners keep the two radios exclusive: checking one unchecks the other, and
		// unchecking one checks the other. The nested setChecked calls end the recursion because
		// CompoundButton notifies only when the state actually changes.
		rdo_female.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rdo_male.setChecked(false);
					rdo_female.setChecked(true);
				} else {
					rdo_female.setChecked(false);
					rdo_male.setChecked(true);
				}
			}
		});
		rdo_male.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rdo_male.setChecked(true);
					rdo_female.setChecked(false);
				} else {
					rdo_female.setChecked(true);
					rdo_male.setChecked(false);
				}
			}
		});
	}

	/**
	 * 控件点击事件监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
				case R.id.title_back:
					finish();
					break;
				case R.id.btn_next:
					// Validate() shows its own message when it fails, so nothing more is needed
					// here.
					if (Validate()) {
						doJsonRequest();
					}
					break;
				case R.id.rl_city:
					intent = new Intent(UserRegisterRealActivity.this, UserAreaActivity.class);
					startActivity(intent);
					break;
				case R.id.rl_hospital:
					intent = new Intent(UserRegisterRealActivity.this, ChooseHospitalFirstActivity.class);
					// The current hospital, if any, goes to the picker under EXTRA_DATA; the
					// choice comes back in onActivityResult under the same key.
					if (hospital != null) {
						intent.putExtra("EXTRA_DATA", hospital);
					}
					startActivityForResult(intent, REQUEST_CODE_CHOOSE_HOSPITAL);
					break;
				case R.id.rl_department:
					intent = new Intent(UserRegisterRealActivity.this, ChooseDepartmentFirstActivity.class);
					if (department != null) {
						intent.putExtra("EXTRA_DATA", department);
					}
					startActivityForResult(intent, REQUEST_CODE_CHOOSE_DEPARTMENT);
					break;
				case R.id.rl_job:
					intent = new Intent(UserRegisterRealActivity.this, UserChoiceJobActivity.class);
					// The current title id and name are passed along; either may be empty on first
					// use.
					intent.putExtra("ZcID", ZcID);
					intent.putExtra("Job", Job);
					startActivityForResult(intent, REQUEST_CODE_CHOOSE_PRO);
					break;
				case R.id.rdo_later:
				case R.id.rl_cerrificate_later:
					// Choosing "later" disables the certificate field, and bind() then sends an
					// empty certificate number whatever the field contains.
					et_certificate.setEnabled(false);
					rdo_certificate.setChecked(false);
					rdo_later.setChecked(true);
					break;
				case R.id.txt_male:
					// Tapping the label checks its radio, and that radio's change listener
					// unchecks the other.
					rdo_male.setChecked(true);
					break;
				case R.id.txt_female:
					rdo_female.setChecked(true);
					break;
				case R.id.rdo_certificate:
				case R.id.rl_cerrificate_certificate:
					et_certificate.setEnabled(true);
					rdo_later.setChecked(false);
					rdo_certificate.setChecked(true);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 验证
	 */
	private boolean Validate() {
		// bind() runs first so the checks see the current text, not values from an earlier read.
		bind();
		String msgString = null;
		// Checks run in order and only the first failure is reported; for example, an 11-character
		// name fails the length test before hospital is checked.
		if (TextUtils.isEmpty(RealUserName)) {
			msgString = "请输入真实姓名！";
		} else if (!Validator.isCharname(RealUserName)) {
			msgString = "真实姓名不能包含特殊字符！";
		} else if (RealUserName.length() > 10) {
			msgString = "真实姓名输入字符超过限制！";
		}  else if (hospital == null || TextUtils.isEmpty(hospital.getName())) {
			msgString = "请选择医院！";
		}  else if (department == null || TextUtils.isEmpty(department.getName())) {
			msgString = "请选择科室！";
		} else if (TextUtils.isEmpty(Job)) {
			msgString = "请选择职称！";
		} else if (TextUtils.isEmpty(GoodIllNess)) {
			msgString = "请输入擅长疾病！";
		} else if (GoodIllNess.length() > 100) {
			msgString = "擅长疾病最多字符100";
		} else if (TextUtils.isEmpty(InvitationCode)) {
			// 邀请码可不填
		}else if (InvitationCode != null && !"".equals(InvitationCode) && !Validator.isInvitationCode(InvitationCode)) {
			msgString = "邀请码输入有误！";
		}

		if (msgString != null) {
			MessShow(msgString);
		}
		return msgString == null;
	}

	// 读取输入控件的值
	private void bind() {
		RealUserName = et_userNmae.getText().toString().trim();
		Department = txt_department.getText().toString().trim();
		Job = txt_job.getText().toString().trim();
		GoodIllNess = et_goodIllness.getText().toString().trim();
		// Male maps to 0 and everything else to 1, matching the value 1 that mSharedPreference()
		// treats as female.
		Sex = rdo_male.isChecked() ? 0 : 1;
		InvitationCode = et_InvitationCode.getText().toString().trim();
		// The certificate number is taken only while the certificate radio is checked, and unlike
		// the other fields it is not trimmed.
		certificate = rdo_certificate.isChecked() ? et_certificate.getText().toString() : "";
	}

	/**
	 * 提交服务器
	 */
	private void doJsonRequest() {
		// The loading dialog is dismissed in both the success and the error listener.
		showLoading(getResources().getString(R.string.tip_init));

		String Url = getString(R.string.request_url) + "BookBasis/NewAddDoctorDecode";
		try {

			// department and hospital are non-null here because Validate() rejects a missing
			// selection; ZcID comes from the title picker or from saved preferences.
			JSONStringer paramsJson = new JSONStringer().object().key("LoginName").value(phone) // -- 手机号
					.key("PassWord").value(password) // -- 登录密码
					.key("CooperationSourceType").value(getResources().getString(R.string.channel_value)) // -- 注册来源编号
					.key("IsRegisterType").value(2) // -- 注册类型
					.key("DoctorName").value(RealUserName) // -- 姓名
					.key("DepartmentID").value(department.getId()) // -- 科室编号
					.key("DepartmentName").value(department.getName()) // -- 科室名称
					.key("ZcID").value(ZcID) // -- 职称编号
					.key("ZcName").value(Job) // -- 职称名称
					.key("Sex").value(Sex) // -- 性别
					.key("Hobby").value(GoodIllNess) // -- 擅长
					.key("HospitalId").value(hospital.getId()) // -- 医院编号
					.key("HospitalName").value(hospital.getName()) // -- 医院名称
					.key("SID").value(hospital.getProvinceId()) // -- 省份编号
					.key("CID").value(hospital.getCityId()) // -- 城市编号
					.key("DID").value(hospital.getAreaId()) // -- 区域编号
					.key("CertificateNumber").value(certificate) // -- 证书编号
					.key("InviteCode").value(InvitationCode) // -- 邀请码
					.key("PlatformType").value(2) // -- 平台类型
					.key("AppVersion").value(myVersion()) // -- app版本
					.endObject();
			// The complete profile JSON is both MD5-hashed and encrypted, and only the hash and
			// the "CBCString" entry of the returned map are sent, so the plain fields never leave
			// the device directly.
			Map<String, String> map = Encryption.getEncryption(paramsJson.toString());
			String MD5String = Encryption.getMD5(paramsJson.toString());
			String CBCString = map.get("CBCString");

			paramsJson = new JSONStringer().object().key("DoctorUserParaHashMd5").value(MD5String) // -- 数字指纹
					.key("DoctorUserParaHashCBC").value(CBCString) // -- 加密串
					.endObject();

			JSONObject jsonObject = new JSONObject(paramsJson.toString());
			MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(Request.Method.POST, Url, jsonObject, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.i("response", "--- " + response.toString());
					dismissLoading();
					// On IsSuccess every saved preference is cleared before the success screen
					// opens; this activity is not finished.
					if (response != null && response.optBoolean("IsSuccess")) {
						mPerferences.edit().clear().commit();
						Intent intent = new Intent(UserRegisterRealActivity.this, UserRegisterSuccessActivity.class);
						startActivity(intent);
					} else {
						 // When the server gives no ReturnMessage, a generic failure text is
						 // shown.
						 String returnMesage = response.optString("ReturnMessage");
						MessShow(TextUtils.isEmpty(returnMesage) ? "注册失败" : returnMesage);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissLoading();
					// VolleyErrorHelper turns the network or server error into a message for the
					// user.
					MessShow(VolleyErrorHelper.getMessage(error, UserRegisterRealActivity.this));
				}
			});
			// Tagging with the class name lets the shared queue cancel this request by tag.
			jsonObjectRequest.setTag(UserRegisterRealActivity.class.getSimpleName());
			VolleyTool.getInstance(this).getmRequestQueue().add(jsonObjectRequest);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or a missing EXTRA_DATA leaves the earlier selection and its label
		// untouched.
		switch (requestCode) {
			case REQUEST_CODE_CHOOSE_HOSPITAL:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Serializable serializable = data.getSerializableExtra("EXTRA_DATA");
					if (serializable != null) {
						hospital = (Hospital) serializable;
						txt_hospital.setText(hospital.getName());
					}
				}
				break;
			case REQUEST_CODE_CHOOSE_DEPARTMENT:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Serializable serializable = data.getSerializableExtra("EXTRA_DATA");
					if (serializable != null) {
						department = (Department) serializable;
						txt_department.setText(department.getName());
					}
				}
				break;
			case REQUEST_CODE_CHOOSE_PRO:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Serializable serializable = data.getSerializableExtra("EXTRA_DATA");
					if (serializable != null) {
						// The title picker returns a BaseEntity: its name becomes Job and its id
						// becomes ZcID, and txt_job is updated so a later bind() keeps the same
						// Job.
						BaseEntity baseEntity = (BaseEntity) serializable;
						Job = baseEntity.getName();
						ZcID = baseEntity.getId();
						txt_job.setText(Job);
					}
				}
				break;
		}
	}

}
