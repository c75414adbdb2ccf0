/*
 * Confirms the account's current phone number by code before a new one can be bound. The number
 * comes in as the "phone" intent extra and is shown in set_phone_one. The get-code button sends it
 * with SecurityCodeType 2 to BookBasis/GetSecurityCode, using the same MD5-plus-CBC wrapper as the
 * bind screen. The code returned in ReturnData is compared locally with the typed one; on a match
 * the timer is stopped and SetPhoneBindActivity replaces this screen. The same 60-second cooldown
 * and stop/restart handling as the bind screen apply.
 */
package com.hk515.cnbook.set;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.Encryption;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;
import com.hk515.view.ShowDialogView;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 解除原手机号
 */
public class SetPhoneRemoveActivity extends BaseActivity {
	private Button phone_sure;
	private Button btn_ysm;
	private EditText edityzm;
	/**
	 * Set only by a successful code response; until then no typed code equals it.
	 */
	private String yzm;// 发送的验证码
	private String yzmlast;// 输入的验证码
	/**
	 * Overwritten from the intent in onCreate; getStringExtra yields null when the extra is
	 * absent.
	 */
	private String phone = "";// 原手机号
	private Timer timer;
	private MyTimerTask timerTask;
	private Handler handler;

	/**
	 * Handler更新按钮背景正常色
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			setBackgroundDrawable(R.id.btn_getyzm, R.drawable.verification_nav);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_phone_remove);
		// Must run before initControll, which displays phone.
		data();
		initControll();
		timer = new Timer();
		handler = new Handler();
		initClick();
	}

	/**
	 * 获取用户手机号
	 */
	private void data() {
		phone = getIntent().getStringExtra("phone");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The Timer cancelled in onStop takes no new tasks, so a new one is created before the
		// countdown resumes.
		timer = new Timer();
		// 停止时随timer取消的倒计时（或停止期间收到验证码而没排上的），回来后续上，获取按钮才会恢复
		if (!btn_ysm.isClickable()) {
			// This button is not disabled while a request is in flight, so a disabled button here
			// means a successful code with a countdown pending. The rest is its fire time minus
			// now, clamped at 0: a 60 s countdown resumed 45 s in gives 15000 ms.
			long left = timerTask != null && timerTask.cancel() ? timerTask.scheduledExecutionTime() - System.currentTimeMillis() : 60000;
			timerTask = new MyTimerTask();
			timer.schedule(timerTask, Math.max(0, left));
		}
	}
	

	private void initControll() {
		setText(R.id.title_back, "返回");
		setText(R.id.title_text, "手机解绑");
		setGone(R.id.title_right);
		setClickBackListener(R.id.title_back);
		phone_sure = (Button) findViewById(R.id.phone_sure);
		setText(R.id.set_phone_one, phone);
		btn_ysm = (Button) findViewById(R.id.btn_getyzm);
		edityzm=(EditText) findViewById(R.id.set_phone_two);
	}

	private void initClick() {
		phone_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				yzmlast = edityzm.getText().toString().trim();
				// Empty input prompts for the code; a non-empty code must equal the one the server
				// returned.
				if (yzmlast != null && !yzmlast.equals("")) {
					if (yzmlast.equals(yzm)) {
						// Stopping the countdown before leaving keeps MyTimerTask from firing
						// after this screen finishes.
						if (timerTask != null) {
							timerTask.cancel();
						}
						if (timer != null) {
							timer.cancel();
						}
						Intent intent = new Intent(
								SetPhoneRemoveActivity.this,
								SetPhoneBindActivity.class);
						// The bind screen starts without extras, and this one finishes, so going
						// back from it does not return here.
						startActivity(intent);
						finish();

					} else {
						MessShow("验证码错误");
					}
				} else {
					MessShow("请填写验证码");
				}
			}
		});
		btn_ysm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button stays clickable during the request, so each tap sends another
				// request.
				showLoading();
				getData();
			}
		});
	}

	/**
	 * 获取验证码
	 */
	private void getData() {
		try {
			JSONStringer mStringer = new JSONStringer().object().key("SecurityCodeType").value(2).key("Phone").value(phone)
					.key("PlatformType").value(2).key("AppVersion").value(myVersion())
					.endObject();
			// 加密后台变两个值
			Map<String, String> mUserName = Encryption.getEncryption(mStringer
					.toString());
			String MD5String = Encryption.getMD5(mStringer
					.toString());
			String CBCString = mUserName.get("CBCString");
			// 装配
			JSONStringer stringer = new JSONStringer().object()
					.key("DoctorUserParaHashMd5").value(MD5String)
					.key("DoctorUserParaHashCBC").value(CBCString).endObject();
			JSONObject mObject = new JSONObject(stringer.toString());

			String URL = getString(R.string.request_url)+"BookBasis/GetSecurityCode";
			MyJsonObjectRequest mRequest = new MyJsonObjectRequest(Method.POST,
					URL, mObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject data) {
							dismissLoading();
							String msgString = "您的网络不太给力，请稍候再试！";
							if (data != null && !data.equals("")) {
								try {
									// 解析数据
									Boolean flag = data.getBoolean("IsSuccess");
									String ReturnMessage = data
											.getString("ReturnMessage");
									if (ReturnMessage != null
											&& !ReturnMessage.equals("")) {
										msgString = ReturnMessage;
									}
									if (flag) {
										yzm=data.getString("ReturnData");
										ShowDialogView.showDialogSingle(
												SetPhoneRemoveActivity.this,
												msgString, "确定");
										// Disabled and given the btn_01 drawable until MyTimerTask
										// restores both 60 s later.
										btn_ysm.setClickable(false);
										btn_ysm.setBackgroundResource(R.drawable.btn_01);
										if (timer != null) {
											if (timerTask != null) {
												// Only one cooldown task is kept pending.
												timerTask.cancel();
											}
											timerTask = new MyTimerTask();
											timer.schedule(timerTask, 60000);
										}
									} else {
										MessShow(msgString);
										btn_ysm.setClickable(true);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// No clickable change is needed because this request never disabled
							// the button.
							dismissLoading();
							MessShow(VolleyErrorHelper.getMessage(error,
									SetPhoneRemoveActivity.this));
						}
					});
			mRequest.setTag(SetPhoneRemoveActivity.class.getSimpleName());
			VolleyTool.getInstance(this).getmRequestQueue().add(mRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Discards pending tasks; onRestart builds a new Timer.
		timer.cancel();
		if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
			// Requests tagged with this class's simple name are cancelled, so their listeners do
			// not run after stop.
			VolleyTool.getInstance(this).getmRequestQueue()
					.cancelAll(SetPhoneRemoveActivity.class.getSimpleName());
		}
	}
	
	/**
	 * 自定义TimerTask
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread; the drawable reset goes through handler, which onCreate
			// created on the main thread.
			btn_ysm.setClickable(true);
			// 更改背景色
			new Thread() {
				public void run() {

					handler.post(runnable);

				};
			}.start();
		}
	};
}
