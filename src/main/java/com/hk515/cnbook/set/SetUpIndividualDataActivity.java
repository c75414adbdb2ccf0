/*
 * Edits the user's profile, working from a draft kept in the "myRegister" SharedPreferences file.
 * Name, hospital, department and job are shown with a "(不可修改)" suffix; the name and hospital
 * fields and the sex radios are disabled, and bind() strips the suffix when reading the views
 * back. The draft moves between views and fields in a cycle: onCreate loads it, onPause binds and
 * writes it back, and onRestart reloads it. On save, the code requires a non-empty disease field
 * and compares sex, city, job and disease with baselines, sending a request only if one differs. A
 * successful response clears the draft, sets the "isFind" flag in "findValue" and closes the
 * screen; requests are tagged so that onStop cancels them.
 */
package com.hk515.cnbook.set;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.Encryption;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.PropertiesManage;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

public class SetUpIndividualDataActivity extends BaseActivity {
	private RadioButton rdo_female; // 女
	private RadioButton rdo_male; // 男
	private EditText et_userNmae;
	private EditText et_hospital;
	private TextView txt_city;
	private TextView txt_job;
	private TextView txt_department;
	private EditText et_goodIllness;
	private View lay_male;
	private View lay_female;
	private View rl_city;
	private View rl_job;
	private Button btn_back;
	private Button btn_next;
	private boolean isLogin;
	private PropertiesManage manage;
	/**
	 * "preferences" is the "findValue" file that holds the refresh flag; "mPerferences" is the
	 * "myRegister" draft. Both are assigned in initControll.
	 */
	private SharedPreferences preferences, mPerferences;

	// 编辑状态所需要的变量
	private String RealUserName;
	private String City;
	private String Hospital;
	/**
	 * bind() writes 0 for male and 1 for female. A draft without a stored value reads as 3, which
	 * mSharedPreference displays as male.
	 */
	private int Sex;
	private String Job;
	private String Department;
	private String disease;
	private String SID;
	private String CID;
	private String ZcID;

	/**
	 * Baselines compared against the bound fields in the save click handler.
	 */
	private String isCity; // 判断是否修改地址
	private String isJob; // 判断是否修改职称
	private int isSex;
	private String isDisease;
	
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.set_up_individual_data);
		// 初始化控件
		initControll();
		// The draft from "myRegister" is loaded into the views first, and bind() then copies the
		// views back into the fields without the read-only suffix. If Job is stored as "主任", it
		// is shown as "主任(不可修改)", and after bind() Job holds "主任" again.
		mSharedPreference(0);
		bind();
		initClick();

	}

	private String loginName = "";
	private String loginPwd = "";

	@Override
	protected void onPause() {
		super.onPause();
		// Binding first makes the draft hold the current screen contents without the read-only
		// suffix. commit() writes synchronously before the activity continues pausing.
		bind();
		// 暂存个人资料
		SharedPreferences.Editor mEditor = mPerferences.edit();
		mEditor.putString("RealUserName", RealUserName)
				.putString("City", City).putString("Hospital", Hospital)
				.putString("Department", Department).putString("Job", Job)
				.putString("ZcID", ZcID).putString("GoodIllNess", disease)
				.putString("SID", SID).putString("CID", CID)
				.putInt("Sex", Sex).commit();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Status 1 refreshes the fields and the city, job, disease and sex views. It leaves the
		// baselines and the name, hospital and department views as they were.
		mSharedPreference(1);
	}

	/**
	 * mPerferences 数据赋值
	 * 
	 * @param Status
	 */
	private void mSharedPreference(int Status) {
		RealUserName = mPerferences.getString("RealUserName", "");
		City = mPerferences.getString("City", "");
		Hospital = mPerferences.getString("Hospital", "");
		Department = mPerferences.getString("Department", "");
		Job = mPerferences.getString("Job", "");
		ZcID = mPerferences.getString("ZcID", "");
		disease = mPerferences.getString("GoodIllNess", "");
		Sex = mPerferences.getInt("Sex", 3);
		SID = mPerferences.getString("SID", "");
		CID = mPerferences.getString("CID", "");
		// The baselines for sex and disease are read on first creation only (the draft saved on
		// pause holds the edits). The baselines for city and job are read only once, in initControll.
		if (Status == 0) {
			isSex = mPerferences.getInt("Sex", 3);
			isDisease = mPerferences.getString("GoodIllNess", "");
		}
		if (Status == 0) {
			// The suffix is added only to non-empty values, so an empty value leaves the view with
			// its layout text.
			if (RealUserName != null && !RealUserName.equals("")) {
				et_userNmae.setText(RealUserName + "(不可修改)");
			}
			if (Hospital != null && !Hospital.equals("")) {
				et_hospital.setText(Hospital + "(不可修改)");
			}
			if (Department != null && !Department.equals("")) {
				txt_department.setText(Department + "(不可修改)");
			}
		}
		// The city is shown only when both SID and CID are non-empty; otherwise txt_city keeps its
		// current text, and bind() reads that text.
		if (SID != null && !"".equals(SID) && CID != null && !"".equals(CID)) {
			txt_city.setText(City);
		}

		// The job suffix is reapplied on every call. Without the replace in bind(), each pause and
		// restart cycle would stack another suffix.
		if (Job != null && !Job.equals("")) {
			txt_job.setText(Job + "(不可修改)");
		}
		
		et_goodIllness.setText(disease);

		// Example: Sex is 3 because none was stored. Since 3 is not 1, male is checked, and the
		// next bind() then stores 0.
		if (Sex != 1) {
			rdo_male.setChecked(true);
			rdo_female.setChecked(false);
		} else {
			rdo_male.setChecked(false);
			rdo_female.setChecked(true);
		} 
	}

	/**
	 * 初始化控件
	 */
	private void initControll() {
		setText(R.id.title_text, "修改资料");
		setGone(R.id.title_right);
		btn_back = (Button) findViewById(R.id.title_back);
		btn_next = (Button) findViewById(R.id.btn_next);
		rdo_male = (RadioButton) findViewById(R.id.rdo_male);
		rdo_female = (RadioButton) findViewById(R.id.rdo_female);
		// The user cannot change sex from this screen; the listeners below only keep the two
		// radios exclusive.
		rdo_male.setEnabled(false);
		rdo_female.setEnabled(false);
		lay_male = findViewById(R.id.lay_male);
		lay_female = findViewById(R.id.lay_female);
		rl_city = findViewById(R.id.rl_city);
		rl_job = findViewById(R.id.rl_job);
		et_userNmae = (EditText) findViewById(R.id.et_userNmae);
		et_hospital = (EditText) findViewById(R.id.et_hospital);
		et_userNmae.setEnabled(false);
		et_hospital.setEnabled(false);
		et_goodIllness = (EditText) findViewById(R.id.et_goodIllness);
		txt_city = (TextView) findViewById(R.id.txt_city);
		txt_department = (TextView) findViewById(R.id.txt_department);
		txt_job = (TextView) findViewById(R.id.txt_job);

		manage = new PropertiesManage();
		isLogin = manage.IsLogin();
		if (isLogin) {
			info = manage.GetUser();
			loginName = info.getLoginName();
			loginPwd = info.getPassword();
		}

		preferences = getSharedPreferences("findValue", Context.MODE_PRIVATE);
		mPerferences = getSharedPreferences("myRegister", Context.MODE_PRIVATE);
		// Baselines for city and job, read once from the draft when the activity is created.
		isCity = mPerferences.getString("City", "");
		isJob = mPerferences.getString("Job", "");
	}

	/**
	 * 点击事件
	 */
	private void initClick() {
		
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 保存
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Validate()) {
					// The request is sent only if at least one of sex, city, job and disease
					// differs from its baseline; if all four match, just this message is shown.
					if (isSex == Sex & isCity.equals(City)
							& isJob.equals(Job) & isDisease.equals(disease)) {
						MessShow("您还没有修改过任何资料");
					} else {
						showLoading();
						askIndividualInfo();
					}
				}
			}
		});

		rdo_male.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rdo_male.isChecked()) {
					rdo_male.setChecked(true);
				}
				// Whichever radio is tapped, the other one is cleared, so at most one remains
				// checked.
				rdo_female.setChecked(false);
			}
		});

		rdo_female.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rdo_female.isChecked()) {
					rdo_female.setChecked(true);
				}
				rdo_male.setChecked(false);
			}
		});
	}

	/**
	 * 判断填写信息是否完成
	 */
	private boolean Validate() {
		bind();
		String msgString = null;
		// Disease is the only required field; the other fields may be empty.
		if (TextUtils.isEmpty(disease)) {
			msgString = "请输入擅长疾病";
		}
		if (msgString != null) {
			this.MessShow(msgString);
		}
		return (msgString == null);
	}

	private void bind() {
		// Strips the suffix that mSharedPreference adds, so the draft written in onPause stores
		// plain values.
		RealUserName = et_userNmae.getText().toString().trim().replace("(不可修改)", "");
		City = txt_city.getText().toString().trim();
		Hospital = et_hospital.getText().toString().trim().replace("(不可修改)", "");
		Department = txt_department.getText().toString().trim().replace("(不可修改)", "");
		Job = txt_job.getText().toString().trim().replace("(不可修改)", "");
		disease = et_goodIllness.getText().toString().trim();
		if (rdo_male.isChecked()) {
			Sex = 0;
		} else {
			Sex = 1;
		}
	}

	/**
	 * 提交个人资料修改
	 */
	private void askIndividualInfo() {

		try {

			// Apart from credentials, platform and version, only the disease text is sent, under
			// the key "Hobby"; city, job and sex are not part of the payload.
			JSONStringer json = new JSONStringer().object()
					.key("PlatformType").value(2l).key("UserName")
					.value(loginName).key("PassWord").value(loginPwd)
					.key("AppVersion").value(myVersion()).key("Hobby").value(disease)
					.endObject();

			// The same two-step wrapping as the certificate request: an MD5 digest of the
			// plaintext plus the "CBCString" ciphertext from Encryption.
			Map<String, String> mUserName = Encryption.getEncryption(json
					.toString());
			String MD5String = Encryption.getMD5(json.toString());
			String CBCString = mUserName.get("CBCString");

			// 将此串json 1、以MD5摘要 2、以CBC模式加密
			json = new JSONStringer().object()
					.key("PersonalDataHashMd5").value(MD5String)
					.key("PersonalDataHashCBC").value(CBCString).endObject();

			JSONObject object = new JSONObject(json.toString());

			String URL = getString(R.string.request_url)
					+ "BookSetup/UpdateDoctorUserInfo";
			
			MyJsonObjectRequest request = new MyJsonObjectRequest(
					Request.Method.POST, URL, object,
					new Response.Listener<org.json.JSONObject>() {
						@Override
						public void onResponse(org.json.JSONObject res) {
							dismissLoading();
							// Fallback text, shown only on failure and only if the server's
							// ReturnMessage is empty.
							String ReturnMessage = "您的网络不太给力，请稍候再试！";
							if (res != null && !res.equals("")) {
								try {
									boolean isSuccess = res
											.getBoolean("IsSuccess");
									String rm = res.getString("ReturnMessage");
									if (rm != null && !rm.equals("")) {
										ReturnMessage = rm;
									}
									if (isSuccess) {
										// Clearing the draft makes the next visit start from an
										// empty "myRegister". Setting isFind to true in
										// "findValue" marks the data for refresh.
										editor = mPerferences.edit();
										editor.clear().commit(); // 成功清空暂存
										// 刷新标记
										preferences.edit().putBoolean("isFind",
												true).commit();
										// On success the screen closes without showing the server
										// message.
										finish();
									} else {
										MessShow(ReturnMessage);
									}
								} catch (Exception e) {
									// Parse failures are only printed; loading was already
									// dismissed above.
									e.printStackTrace();
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							dismissLoading();
							MessShow(VolleyErrorHelper
									.getMessage(
											error,
											SetUpIndividualDataActivity.this));
						}
					});
			// The tag must match the one passed to cancelAll in onStop.
			request.setTag(SetUpIndividualDataActivity.class.getSimpleName());
			VolleyTool.getInstance(SetUpIndividualDataActivity.this).getmRequestQueue().add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		// Cancelling by tag keeps a late response from clearing the draft or calling finish()
		// after this screen has stopped.
		super.onStop();
		// 在该组件停止时，取消请求队列中缓存在该Tag标签下的请求
		if (VolleyTool
				.getInstance(SetUpIndividualDataActivity.this)
				.getmRequestQueue() != null) {
			VolleyTool
					.getInstance(SetUpIndividualDataActivity.this)
					.getmRequestQueue()
					.cancelAll(
							SetUpIndividualDataActivity.class.getSimpleName());
		}
	}
	
}
