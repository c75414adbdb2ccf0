/*
 * Runs the first registration step: the user enters a phone number, asks for an SMS code, then
 * enters the code and a password twice. The get-code click checks the phone format and calls
 * getValidate, whose success shows a dialog, disables the button and starts a 60-second countdown
 * that re-enables it. The next click runs validate, requires the terms checkbox, and then
 * doRequest_validate posts the code. If the server accepts it, the phone and password are passed
 * as extras to UserRegisterRealActivity. Both requests carry the class simple name as their tag,
 * so onStop can cancel them, and onDestroy cancels the countdown.
 */
package com.hk515.cnbook.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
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

import org.json.JSONObject;

/*******
 * 注册
 * */
public class UserRegisterActivity extends BaseActivity {
	private Button btn_back;

	private EditText et_userNmae;// 手机号
	private EditText et_password;// 密码
	private EditText et_passwordAgin;// 再次输入密码

	private EditText et_validate_code;// 验证码
	private TextView btn_get_validate_code;// 获取验证码

	private Button btn_next;
	private SharedPreferences mPerferences;
	private String UserName;
	private String Password;
	private String RePassword;
	private CheckBox check_protocol;
	private TextView txt_protocol;// 查看协议
	private PopupWindow popupWindow;

	/**
	 * Set by the get-code click and again by bind; getValidate and doRequest_validate send this
	 * field.
	 */
	private String phone = "";// 手机号
	private String validateCode = "";// 验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.title_text, "注册");
		setGone(R.id.title_right);

		btn_back = (Button) findViewById(R.id.title_back);
		et_userNmae = (EditText) findViewById(R.id.et_userNmae);
		et_password = (EditText) findViewById(R.id.et_password);
		et_passwordAgin = (EditText) findViewById(R.id.et_passwordAgin);
		btn_next = (Button) findViewById(R.id.btn_next);// 下一步
		check_protocol = (CheckBox) findViewById(R.id.check_protocol);
		txt_protocol = (TextView) findViewById(R.id.txt_protocol);

		et_validate_code = (EditText) findViewById(R.id.et_validate_code);
		btn_get_validate_code = (TextView) findViewById(R.id.btn_get_validate_code);
	}

	private void initClick() {
		btn_back.setOnClickListener(clickListener);
		btn_next.setOnClickListener(clickListener);
		txt_protocol.setOnClickListener(clickListener);
		btn_get_validate_code.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_back:
				UserRegisterActivity.this.finish();
				break;
			case R.id.btn_get_validate_code://获取验证码
				phone = et_userNmae.getText().toString();
				// Empty input and a bad format get separate messages; only a number accepted by
				// Validator.isPhone triggers a request.
				if (phone != null && !phone.equals("")) {
					if (Validator.isPhone(phone)) {
						// 去后台发送验证码
						getValidate(phone);
					} else {
						MessShow("手机号码格式不正确！");
					}
				} else {
					MessShow("请输入手机号码！");
				}
				break;

			case R.id.btn_next://下一步		
				// Field rules are checked before the terms checkbox, so a form error is reported
				// first even when the box is unticked.
				if(validate()){
					if (check_protocol.isChecked()) {
						// 去校验验证码;
						doRequest_validate();
					} else {
						MessShow("请阅读并勾选服务条款及隐私政策");
					}
				}
				break;
			case R.id.txt_protocol:
				showWindow(v);
				break;
			default:
				break;
			}
		}
	};
	

	protected void getValidate(String mobilePhone) {
    	// Body fields are put in a map, wrapped as JSON and passed through the inherited
    	// encryption helper before posting; SecurityCodeType 1 is also sent when the code is
    	// checked.
    	HashMap<String, Object> params = new HashMap<String, Object>();
    	params.put("MobilePhone", phone);//手机号
    	params.put("OperationType", 1);
    	params.put("SecurityCodeType", 1);
    	params.put("PlatformType", 2);
    	params.put("AppVersion", myVersion());
		JSONObject paramsOb = new JSONObject(params);
		showLoading(getResources().getString(R.string.tip_init));
		String URL = new StringBuilder(getString(R.string.request_url))
				.append("BookBasis/GetMobilePhoneCaptcha").toString();
		MyJsonObjectRequest request = new MyJsonObjectRequest(Method.POST, URL, encryption(paramsOb),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject res) {
						dismissLoading();
						// Default text, shown when the reply has no usable ReturnMessage.
						String ReturnMessage ="您的网络不太给力，请稍候再试！";
						if (res != null && !"".equals(res)) {
							// optBoolean and optString give false and empty for missing keys
							// instead of throwing, so a reply without these fields ends in the
							// failure dialog with the default text.
							boolean IsSuccess = res.optBoolean("IsSuccess");
							String rm = res.optString("ReturnMessage");
							if(rm!=null && !"".equals(rm)){
								ReturnMessage = rm;
							}
							if(IsSuccess){
								//验证码弹出获取成功dialog
								ShowDialogView.showDialogToSingle(UserRegisterActivity.this, ReturnMessage, "确定", new ShowDialogView.dialogOnClick() {
									
									@Override
									public void showDialogOnClick() {
										//dialog对话框消失，输入法弹出
										CommonUtils.edtRequestSoftKey(UserRegisterActivity.this,et_validate_code);
									}
								});								
								// The button stays unclickable until the countdown's onFinish,
								// which blocks repeat code requests for 60 seconds.
								setGetValidateBtnEnable(false);
								mCountDownTimer.start();
							}else{
								ShowDialogView.showDialogSingle(UserRegisterActivity.this, ReturnMessage, "确定");
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissLoading();
						MessShow(VolleyErrorHelper.getMessage(error, UserRegisterActivity.this));
					}
				});
		request.setTag(UserRegisterActivity.class.getSimpleName());
		VolleyTool.getInstance(this).getmRequestQueue().add(request);
	}

	
	/**
	 * 验证码获取成功倒计时开始
	 */
    private CountDownTimer mCountDownTimer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			btn_get_validate_code.setText(CommonUtils
					.getDateStr(millisUntilFinished));
		}

		@Override
		public void onFinish() {
			setGetValidateBtnEnable(true);
			btn_get_validate_code.setText("获取验证码");
		}
	};

	/**
	 * Sets clickability and swaps the background drawable together, so the button's look matches
	 * whether it accepts taps.
	 */
	private void setGetValidateBtnEnable(boolean b) {
		if (b) {
			btn_get_validate_code.setClickable(true);
			setBackgroundDrawable(R.id.btn_get_validate_code,
					R.drawable.verification_nav);
		} else {
			btn_get_validate_code.setClickable(false);
			setBackgroundDrawable(R.id.btn_get_validate_code,R.drawable.btn_01);
		}
	}
	private void bind() {
		phone = et_userNmae.getText().toString();
		validateCode = et_validate_code.getText().toString();
		Password = et_password.getText().toString();
		RePassword = et_passwordAgin.getText().toString();
	}

	/**
	 * Checks run in order and report only the first failure; an empty phone or code is reported
	 * before any password rule. A password is rejected if it is under 6 characters, contains a
	 * space or Chinese, or if Validator.isLength returns true, and the repeat must then be
	 * non-empty and equal. For example "ab cd" has 5 characters and fails the length check before
	 * the space check is reached.
	 */
	private boolean validate() {
		bind();
		String msgString = null;
		if (TextUtils.isEmpty(phone)) {
			msgString="请输入手机号";
		} else if (TextUtils.isEmpty(validateCode)) {
			msgString="请输入验证码";
		} else if (TextUtils.isEmpty(Password)) {
			msgString = "请输入密码！";
		} else if (Password.length() < 6) {
			msgString = "密码输入的长度6-16个字符！";
		}else if (Password.contains(" ")){
			msgString = "密码中不能包含空格！";
		}
		else if (Validator.isContainsChinese(Password)){
			msgString = "密码中不能包含中文！";
		}
		else if (Validator.isLength(Password, 6, 16)) {
			msgString = "密码输入的长度6-16个字符！";
		}else if (!Password.equals(RePassword) || TextUtils.isEmpty(RePassword)) {
			msgString = "两次密码输入不一致！";
		}
		
		// Returns true exactly when no rule set a message.
		if (msgString != null)
			MessShow(msgString);
		return msgString == null;
	}

	private void doRequest_validate() {

		showLoading(getResources().getString(R.string.tip_init));

		String Url = new StringBuilder(getString(R.string.request_url))
				.append("BookBasis/ValidateMobilePhoneCaptcha").toString();

		HashMap<String, Object> params = new HashMap<String, Object>();
		// The code and phone come from the bind call made by validate and are not re-read here.
		params.put("Captcha", validateCode);// 验证码
		params.put("MobilePhone", phone);// 登陆手机号 
		params.put("SecurityCodeType", 1);
		params.put("PlatformType", 2);
		params.put("AppVersion", myVersion());
		
		JSONObject paramsOb = new JSONObject(params);
		MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
				Method.POST, Url, encryption(paramsOb),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						dismissLoading();
						boolean flag = false;
						// Only IsSuccess true advances; the next screen gets the phone and
						// password as extras, and this screen stays on the back stack.
						if ((response != null && response.optBoolean("IsSuccess"))) {
							flag = true;
							//校验成功进入填写基本资料页面
							Intent intent = new Intent(UserRegisterActivity.this, UserRegisterRealActivity.class);
							intent.putExtra("EXTRA_PHONE",phone);
							intent.putExtra("EXTRA_PASSWORD",Password);
							startActivity(intent);
						} 
						if (!flag) {
							// Shows the server message when present, otherwise a generic failure
							// text.
							String returnMessage = response.optString("ReturnMessage");
							MessShow(TextUtils.isEmpty(returnMessage) ? "请求失败，请稍后再试" : returnMessage);							
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissLoading();
						// Network errors always show the generic text here, not the
						// VolleyErrorHelper message used by getValidate.
						MessShow("请求失败，请稍后再试");
					}
				});
		jsonObjectRequest.setTag(UserRegisterActivity.class.getSimpleName());
		VolleyTool.getInstance(this).getmRequestQueue().add(jsonObjectRequest);
	}

	private void showWindow(View parent) {
		// The popup is built once and reused; later taps only show it again, so the agreement page
		// loads on first open only.
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.registagreement, null);
			popupWindow = new PopupWindow(view,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			WebView webView = (WebView) view.findViewById(R.id.web);
			Button btn_back = (Button) view.findViewById(R.id.title_back);
			view.findViewById(R.id.title_right).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.title_text)).setText("使用条款和隐私政策");
			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
			// Loads the terms page from the URL in string resources.
			webView.loadUrl(getResources().getString(R.string.protocol_url));
			popupWindow.setFocusable(true);
			// Being focusable and outside-touchable with a background set lets a tap outside the
			// popup or the back key dismiss it.
			popupWindow.setOutsideTouchable(true);
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			popupWindow.setBackgroundDrawable(dw);
			// 设置popWindow的显示和消失动画
			popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
		}
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels both the code request and the check request, since they share this tag.
		if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
			VolleyTool.getInstance(this).getmRequestQueue()
					.cancelAll(UserRegisterActivity.class.getSimpleName());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so onTick and onFinish do not update views after the activity is
		// destroyed.
		mCountDownTimer.cancel();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			int ReturnData = bundle.getInt("ReturnData");
			if (IsSuccess && ReturnData != 100) {
				MessShow(ReturnMessage);
			} else {
				//进入填写基本资料页面
				mPerferences = getSharedPreferences("myRegister",MODE_PRIVATE);
				SharedPreferences.Editor mEditor = mPerferences.edit();
				mEditor.putString("loginName", UserName);
				mEditor.putString("Password", Password);
				mEditor.putInt("ReturnData", ReturnData);
				mEditor.commit();

				Intent intent = new Intent(UserRegisterActivity.this,UserRegisterRealActivity.class);
				intent.putExtra("MyFlags", 1);
				startActivity(intent);
			}
		}
	};
}
