/*
 * First step of password recovery: the user enters a phone number, requests an SMS code and
 * submits it. The click listener checks input first. getValidate asks the server to send a code;
 * on success it disables the button and starts a 60-second countdown that re-enables it.
 * doRequest_Validate checks the code and passes the returned captcha ID to FindPwdSecondActivity.
 * Both requests share this class's tag so onStop can cancel them, and onDestroy stops the timer.
 */
package com.hk515.cnbook.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.CommonUtils;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.Validator;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;
import com.hk515.view.ShowDialogView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 类名: FindPwdActivity.java
 * 功能描述: 找回密码 页面1
 * 
 */
public class FindPwdActivity extends BaseActivity {
	private Button title_back;
	private EditText et_userNmae;
	private EditText et_validator;
	private Button btn_next;
	private TextView btn_get_validate_code;

	/**
	 * Shared by both requests; refreshed from the input box before each one.
	 */
	private String phone = "";

	/**
	 * Set only by bind(), so it holds the code as last read by Validate().
	 */
	private String StrValidate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.title_text, "找回密码");
		setGone(R.id.title_right);
		// 用户手机号码
		et_userNmae = (EditText) findViewById(R.id.et_userNmae);
		// 验证码
		et_validator = (EditText) findViewById(R.id.et_validator);
		btn_next = (Button) findViewById(R.id.btn_next);// 下一步按钮
		btn_get_validate_code = (TextView) findViewById(R.id.btn_get_validate_code);// 获取验证码按钮
		title_back = (Button) findViewById(R.id.title_back);// 返回按钮
	}

	// 点击事件
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.title_back:
				// Opens the login screen with "one"=1 instead of only finishing this one.
				Intent intent = new Intent(FindPwdActivity.this,UserLoginActivity.class);
				intent.putExtra("one", 1);
				startActivity(intent);
				FindPwdActivity.this.finish();
				break;
			

			case R.id.btn_get_validate_code:
				// Read without trim here, unlike bind(), so surrounding spaces reach
				// Validator.isPhone.
				phone = et_userNmae.getText().toString();
				if (phone == null || phone.equals("")) {
					MessShow("请输入手机号码！");
				} else {
					if (!Validator.isPhone(phone)) {
						MessShow("手机号码格式不正确！");
					} else {
						// 请求服务器获取验证码
						getValidate(phone);
					}
				}

				break;
			case R.id.btn_next:
				// Validate() also refreshes phone and StrValidate through bind(), so the request
				// sends the current trimmed values.
				if (Validate()) {
					// 请求服务器，跳转到修改密码页面
					doRequest_Validate();
				}

				break;
			}
		}
	};

	/**
	 * 提交验证码
	 */
	private void doRequest_Validate() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("SecurityCodeType", 1);
		map.put("MobilePhone", phone);
		map.put("Captcha", StrValidate);
		map.put("PlatformType", 2);
		map.put("AppVersion", myVersion());
		JSONObject params = new JSONObject(map);
		showLoading(getResources().getString(R.string.tip_init));
		String URL = getString(R.string.request_url)
				+ "BookBasis/ValidateMobilePhoneCaptcha";
		// The body is the encrypted params.
		MyJsonObjectRequest request = new MyJsonObjectRequest(Method.POST, URL,
				encryption(params), new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject res) {
						dismissLoading();
						// Fallback text, replaced by the server's ReturnMessage whenever that is
						// non-empty; a null response shows nothing at all.
						String ReturnMessage = "您的网络不太给力，请稍候再试！";
						if (res != null && !"".equals(res)) {
							boolean IsSuccess = res.optBoolean("IsSuccess");
							String rm = res.optString("ReturnMessage");
							if (rm != null && !"".equals(rm)) {
								ReturnMessage = rm;
							}
							if (IsSuccess) {
								// 验证码ID
								String MobilePhoneCaptchaID = res.optString("ReturnData");
								Intent intent = new Intent(FindPwdActivity.this, FindPwdSecondActivity.class);
								intent.putExtra("EXTRA_DATA",MobilePhoneCaptchaID);
								startActivity(intent);
							} else {
								MessShow(ReturnMessage);
							}
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dismissLoading();
						MessShow(VolleyErrorHelper.getMessage(error,FindPwdActivity.this));

					}
				});
		request.setTag(FindPwdActivity.class.getSimpleName());
		VolleyTool.getInstance(FindPwdActivity.this).getmRequestQueue()
				.add(request);

	}

	/**
	 * 获得验证码
	 * 
	 * @param mobilePhone
	 *            手机号码
	 */
	protected void getValidate(String mobilePhone) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("SecurityCodeType", 1);
		// Uses the phone field rather than the mobilePhone argument; the only caller sets phone to
		// the same value just before calling.
		map.put("MobilePhone", phone);
		map.put("OperationType", 2);
		map.put("PlatformType", 2);
		map.put("AppVersion", myVersion());
		JSONObject params = new JSONObject(map);
		showLoading(getResources().getString(R.string.tip_init));
		String URL = getString(R.string.request_url)
				+ "BookBasis/GetMobilePhoneCaptcha";
		MyJsonObjectRequest request = new MyJsonObjectRequest(Method.POST, URL,
				encryption(params), new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject res) {
						dismissLoading();
						// 请求成功获取验证码
						String ReturnMessage = "您的网络不太给力，请稍候再试！";
						if (res != null && !"".equals(res)) {
							boolean IsSuccess = res.optBoolean("IsSuccess");
							String rm = res.optString("ReturnMessage");
							if (rm != null && !"".equals(rm)) {
								ReturnMessage = rm;
							}
							if (IsSuccess) {
								// 显示验证码短信发送成功提示
								ShowDialogView.showDialogSingle(FindPwdActivity.this,res.optString("ReturnData"),"确定");
								// 禁止点击获取验证码
								setGetValidateBtnEnable(false);
								// 开启倒记时
								mCountDownTimer.start();
							} else {
								ShowDialogView.showDialogSingle(FindPwdActivity.this,ReturnMessage,"确定");
								
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dismissLoading();
						MessShow(VolleyErrorHelper.getMessage(error,FindPwdActivity.this));
					}
				});
		request.setTag(FindPwdActivity.class.getSimpleName());
		VolleyTool.getInstance(FindPwdActivity.this).getmRequestQueue().add(request);
	}

	/**
	 * 获取验证码按钮是否可用
	 * 
	 * @param b
	 *            true:可用;false:不可用.
	 */
	private void setGetValidateBtnEnable(boolean b) {
		// setClickable is what blocks taps; the drawable swap only shows the state.
		if (b) {// 可用
			btn_get_validate_code.setClickable(true);
			setBackgroundDrawable(R.id.btn_get_validate_code,R.drawable.verification_nav);
		} else {// 不可用
			btn_get_validate_code.setClickable(false);
			setBackgroundDrawable(R.id.btn_get_validate_code,R.drawable.btn_01);

		}

	}

	// 绑定注册监听
	private void initClick() {
		title_back.setOnClickListener(clickListener);
		btn_next.setOnClickListener(clickListener);
		btn_get_validate_code.setOnClickListener(clickListener);
	}

	// 获取输入参数
	private void bind() {
		phone = et_userNmae.getText().toString().trim();
		StrValidate = et_validator.getText().toString().trim();
	}

	// 提交前的信息验证
	private boolean Validate() {
		// bind() runs first so every check sees the fields' current trimmed text.
		bind();
		String msgString = null;
		// Checks run in order and only the first failure is shown, e.g. an empty phone hides a
		// missing code.
		if (TextUtils.isEmpty(phone)) {
			msgString = "请输入手机号！";
		} else if (!Validator.isPhone(phone)) {
			msgString = "手机号格式不正确！";
		} else if (TextUtils.isEmpty(StrValidate)) {
			msgString = "请输入验证码！";
		}
		if (msgString != null) {
			MessShow(msgString);
		}
		return msgString == null;
	}


	/**
	 * 60 000 ms in total with a tick every 1 000 ms, so the button shows the remaining time about
	 * sixty times before onFinish restores it.
	 */
	private CountDownTimer mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {

			// Formatting of the remaining milliseconds is left to CommonUtils.getDateStr.
			btn_get_validate_code.setText(CommonUtils
					.getDateStr(millisUntilFinished));
		}

		@Override
		public void onFinish() {
			setGetValidateBtnEnable(true);
			btn_get_validate_code.setText("获取验证码");
		}

	};

	@Override
	protected void onRestart() {
		super.onRestart();
		// Clears the code whenever the user comes back to this screen, e.g. from the second step,
		// so a code must be typed again.
		et_validator.setText("");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels both pending requests by their shared tag.
		if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
			VolleyTool.getInstance(this).getmRequestQueue()
					.cancelAll(FindPwdActivity.class.getSimpleName());
		}
	}
	/**
	 * 销毁时停止倒记时
	 * */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the countdown so it no longer updates the button after the activity is destroyed.
		mCountDownTimer.cancel();
	}

}
