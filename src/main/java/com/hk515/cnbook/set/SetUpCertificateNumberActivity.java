/*
 * Lets a logged-in user view and change their practising certificate number. On creation, findView
 * reads the stored user through PropertiesManage and fills the field. If the audited flag is
 * exactly "true", it locks the field and hides the edit and confirm areas; otherwise it leaves the
 * field editable and keeps the loaded number as a baseline. A confirm click trims the input,
 * rejects empty text and unchanged values, then POSTs the request. The request body is JSON
 * holding an MD5 digest and a CBC-encrypted copy of the real payload. Requests carry the class
 * name as a tag so that onStop can cancel them.
 */
package com.hk515.cnbook.set;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SetUpCertificateNumberActivity extends BaseActivity{
	/**
	 * loginName = 用户名
	 * loginPwd = 用户密码
	 * CertificateNumber = 执业证书编号
	 * credentialsNumber = 用户执业编号
	 * IsCertificateNumberAudited = 执业编号是否被认证
	 * isCredentialsNumber = 初始的执业证书编号
	 */
	private String loginName = "";
	private String loginPwd = "";
	/**
	 * Trimmed text of the input field, written only by bind(); it stays null until the first
	 * bind() call.
	 */
	private String CertificateNumber;
	private String credentialsNumber = "";
	private String IsCertificateNumberAudited = "";
	/**
	 * Baseline for the "unchanged" check. It is set only in the editable branch of findView, so it
	 * remains "" when the number is audited.
	 */
	private String isCredentialsNumber = "";
	
	private Button btn_back; // 返回
	private Button btn_numberOk; // 确定
	private EditText certificateNumber; // 证书编号
	private boolean isLogin;
	
	private PropertiesManage manage;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_up_certificatenumber);
		findView();
		initOnClickListener();
	}

	/**
	 *  获得Id和数据源
	 */
	private void findView() {
		
		manage = new PropertiesManage();
		// When not logged in, the credential fields and the audited flag keep their "" defaults,
		// so the editable branch below is taken.
		isLogin = manage.IsLogin();
		if (isLogin) {
			info = manage.GetUser();
			credentialsNumber = info.getCertificateNumber();
			loginName = info.getLoginName();
			loginPwd = info.getPassword();
			IsCertificateNumberAudited = info.getIsCertificateNumberAudited();
		}
		
		setText(R.id.title_text, "执业证书编码");
		setGone(R.id.title_right);
		certificateNumber = (EditText) findViewById(R.id.txt_credentialsNumber);
		btn_numberOk = (Button) findViewById(R.id.btn_numberOk);
		btn_numberOk.setText("确定");
		btn_back = (Button) findViewById(R.id.title_back);
		
		// 判断执业证书编号是否被认证过 与 数据绑定
		if (IsCertificateNumberAudited.equals("true")) {
			certificateNumber.setText(credentialsNumber);
			certificateNumber.setEnabled(false);
			this.setGone(R.id.lay_txtNumber);
			this.setGone(R.id.ll_ok);
		} else {
			certificateNumber.setText(credentialsNumber);
			certificateNumber.setEnabled(true);
			this.setVisible(R.id.lay_txtNumber);
			this.setVisible(R.id.ll_ok);
			isCredentialsNumber = credentialsNumber;
		}
		
	}

	private void initOnClickListener() {
		// 返回监听
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 确定监听
		btn_numberOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bind();
				if (Validate()) {
					if ( CertificateNumber != null && !CertificateNumber.equals(" ")) {
						// Example: the baseline is "A123" and the user types " A123 ". bind()
						// trims this to "A123", so the message is shown and no request is sent.
						if (isCredentialsNumber.equals(CertificateNumber)) {
							MessShow("您还没有修改执业证书编码");
						}else {
							// showLoading is balanced by dismissLoading in both the success and
							// error listeners.
							showLoading();
							UpdateCertificateNumber();
						}
					}
				}
			}
		});
	}

	public void bind() {
		CertificateNumber =  certificateNumber.getText().toString().trim();
	}



	/**
	 * 验证
	 */
	public boolean Validate() {
		// Re-reads the field so the check never runs on stale text.
		bind();
		String msgString = null;
		// The input is trimmed first, so whitespace-only input also counts as empty and is
		// rejected.
		if (TextUtils.isEmpty(CertificateNumber)) {
			msgString = "请输入执业证书编码";
		}
		if (msgString != null) {
			this.MessShow(msgString);
		}
		return (msgString == null);
	}

	/**
	 * 修改执业证书编号
	 */
	private void UpdateCertificateNumber() {
		JSONStringer json;
		try {
			// PlatformType is sent as a long (2l).
			json = new JSONStringer().object()
					.key("CertificateNumber").value(CertificateNumber)
					.key("UserName").value(loginName)
					.key("PassWord").value(loginPwd)
					.key("PlatformType").value(2l)
					.key("AppVersion").value(myVersion())
					.endObject();

			// Only the "CBCString" entry of the returned map is used; the MD5 digest is taken over
			// the same plaintext JSON string.
			Map<String, String> mUserName = Encryption.getEncryption(json
					.toString());
			String MD5String = Encryption.getMD5(json.toString());
			String CBCString = mUserName.get("CBCString");

			// 将此串json 1、以MD5摘要 2、以CBC模式加密
			json = new JSONStringer().object()
					.key("DoctorUserParaHashMd5").value(MD5String)
					.key("DoctorUserParaHashCBC").value(CBCString).endObject();

			JSONObject object = new JSONObject(json.toString());

			// The endpoint path is appended to the base URL from the request_url string resource.
			String URL = getString(R.string.request_url)
					+ "BookSetup/NewUpdateDoctorCertificateNumber";
			
			// 请求后台
			MyJsonObjectRequest request = new MyJsonObjectRequest(
					Request.Method.POST, URL, object,
					new Response.Listener<org.json.JSONObject>() {
						@Override
						public void onResponse(org.json.JSONObject res) {
							dismissLoading();
							// Fallback text, replaced whenever the server returns a non-empty
							// ReturnMessage.
							String ReturnMessage = "您的网络不太给力，请稍候再试！";
							dismissLoading();
							if (res != null && !"".equals(res)) {
								try {
									// 返回内部值
									boolean IsSuccess = res
											.getBoolean("IsSuccess");
									String sm = res
											.getString("ReturnMessage");
									if (sm != null && !"".equals(sm))
										ReturnMessage = sm;
									if (IsSuccess) {
										// The full response is passed to loginReguest before the
										// message is shown and the screen closes.
										loginReguest(res);
										MessShow(ReturnMessage);
										SetUpCertificateNumberActivity.this
												.finish();
									} else {
										MessShow(ReturnMessage);
									}
								} catch (Exception e) {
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
											SetUpCertificateNumberActivity.this));
						}
					});
			// 加入到请求队列
			request.setTag(SetUpCertificateNumberActivity.class.getSimpleName());
			VolleyTool.getInstance(SetUpCertificateNumberActivity.this)
					.getmRequestQueue().add(request);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	@Override
	protected void onStop() {
		// Cancelling by tag keeps Volley from delivering callbacks to this screen after it stops.
		// A request still in flight then shows no message and does not call finish().
		super.onStop();
		// 在该组件停止时，取消请求队列中缓存在该Tag标签下的请求
		if (VolleyTool
				.getInstance(SetUpCertificateNumberActivity.this)
				.getmRequestQueue() != null) {
			VolleyTool
					.getInstance(SetUpCertificateNumberActivity.this)
					.getmRequestQueue()
					.cancelAll(
							SetUpCertificateNumberActivity.class
									.getSimpleName());
		}
	}
	
	
}
