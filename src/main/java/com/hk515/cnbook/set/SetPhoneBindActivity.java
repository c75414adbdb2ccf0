/*
 * Binds a new phone number to the logged-in account in two round trips: a code request for the
 * number typed in set_phone_one, then a bind request with that number, the typed code and the
 * stored login name and password. Both requests wrap their JSON as an MD5 hash plus a CBC string
 * from Encryption. Both go through the shared Volley queue, tagged with this class's simple name.
 * The server's code is kept in yzm and checked locally before binding, while PHONE pins which
 * number it was issued for. A one-shot 60-second TimerTask keeps the get-code button disabled;
 * onStop cancels the timer and queued requests, and onRestart rebuilds the timer and resumes the
 * countdown.
 */
package com.hk515.cnbook.set;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.ControlManage;
import com.hk515.util.Encryption;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.PropertiesManage;
import com.hk515.util.Validator;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;
import com.hk515.view.ShowDialogView;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 更换新手机号
 */
public class SetPhoneBindActivity extends BaseActivity {
	private Button phone_sure;
	private Button btn_ysm;
	private EditText edityzm;
	/**
	 * Number the last code was requested for; the bind click refuses when the number now typed
	 * differs, so a code cannot be reused for another number.
	 */
	private String PHONE; // 手机号
	private String loginName = ""; // 登录用户名
	private String loginPwd = ""; // 登录密码
	/**
	 * Filled only from ReturnData of a successful code response; while it is null no typed code
	 * equals it, so binding is refused.
	 */
	private String yzm; // 发送的验证码
	private String yzmlast; // 输入的验证码
	private Timer timer;
	/**
	 * The pending cooldown task, kept so a new code request, a successful bind or onRestart can
	 * cancel it or read its scheduled fire time.
	 */
	private MyTimerTask timerTask;
	private Handler handler;
	private String newphone;// 新手机号
	private SharedPreferences preferences;
	private PropertiesManage manage;
	/**
	 * Handler更新按钮背景正常色
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Restores the normal drawable that the code response swapped for btn_01; it arrives
			// here through handler, so it runs on the thread that created handler.
			setBackgroundDrawable(R.id.btn_getyzm, R.drawable.verification_nav);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_phone_bind);
		// Timer and handler must exist before any click, because a code response schedules on
		// timer and MyTimerTask posts through handler.
		timer = new Timer();
		handler = new Handler();
		initControll();
		initClick();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A Timer cancelled in onStop accepts no new tasks, so a fresh one is needed before
		// anything is rescheduled.
		timer = new Timer();
		// 停止时随timer取消的倒计时（或停止期间收到验证码而没排上的），回来后续上，获取按钮才会恢复
		if (!btn_ysm.isClickable()) {
			// TimerTask.cancel() returns true only if the one-shot task was still pending, and
			// then its original fire time gives the rest of the cooldown. A countdown stopped 20 s
			// in and resumed 50 s in gives 10000 ms; resumed at 75 s it gives -15000, which
			// Math.max turns into 0, so the task fires at once. With no pending task the full
			// 60000 ms applies, e.g. when the button was disabled by a code request that onStop
			// cancelled.
			long left = timerTask != null && timerTask.cancel() ? timerTask.scheduledExecutionTime() - System.currentTimeMillis() : 60000;
			timerTask = new MyTimerTask();
			timer.schedule(timerTask, Math.max(0, left));
		}
	}

	/**
	 * 初始化控件
	 */
	private void initControll() {
		// 标题栏
		setText(R.id.title_back, "返回");
		setText(R.id.title_text, "绑定新号码");
		setGone(R.id.title_right);
		// 设置内容
		setText(R.id.centerfive, "新手机号");
		setClickBackListener(R.id.title_back);
		// 获取控件
		phone_sure = (Button) findViewById(R.id.phone_sure);
		phone_sure.setText("绑定");
		btn_ysm = (Button) findViewById(R.id.btn_getyzm);
		edityzm = (EditText) findViewById(R.id.edityzm);
		// 获取sharepreferences
		preferences = getSharedPreferences("findValue", MODE_PRIVATE);
		manage = new PropertiesManage();
		// Credentials are copied once here; without a login both stay empty strings and are sent
		// that way by setData.
		if (manage.IsLogin()) {
			loginName = info.getLoginName();
			loginPwd = info.getPassword();
		}
	}

	/**
	 * 初始化监听
	 */
	private void initClick() {
		// 绑定点击事件
		phone_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				yzmlast = edityzm.getText().toString().trim();
				// Validate_phone runs first because it refreshes newphone. The typed code must
				// then equal the server's code, and the number must be the one the code was
				// requested for.
				if (Validate_phone()) {
					if (yzmlast.equals(yzm)) {
						if (PHONE.equals(newphone)) {
							// 绑定手机号
							showLoading();
							setData();
						} else {
							MessShow("验证码与手机不匹配");
						}
					} else {
						MessShow("验证码填写不正确");
					}
				}
			}
		});
		// 获取验证码按钮点击事件
		btn_ysm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Validate_phone()) {
					// Disabled before the request so repeated taps cannot start parallel requests;
					// the error and failure paths re-enable it, and the success path keeps it off
					// for the countdown.
					btn_ysm.setClickable(false);
					showLoading();
					getData();
				}
			}
		});
	}

	/**
	 * 校验手机号
	 */
	private boolean Validate_phone() {
		// Side effect: newphone always holds the field's current value after this call, which
		// getData and the bind click both read. Empty input gives the enter-number message, a
		// value failing Validator.isPhone gives the format message, and true comes back only when
		// no message was set.
		newphone = new ControlManage(this).getControlValue(R.id.set_phone_one);
		String msgString = null;
		if (TextUtils.isEmpty(newphone)) {
			msgString = "请输入手机号码";
		} else if (!Validator.isPhone(newphone)) {
			msgString = "手机号码没有填写或格式不正确";
		}
		if (msgString != null) {
			MessShow(msgString);
		}
		return msgString == null;
	}

	/**
	 * 获取验证码
	 */
	private void getData() {
		// Captured now so a later edit of the field can be caught at bind time.
		PHONE = newphone;
		try {
			// Uses SecurityCodeType 3, where the unbind screen uses 2 against a different
			// endpoint.
			JSONStringer mStringer = new JSONStringer().object()
					.key("SecurityCodeType").value(3).key("Phone").value(newphone)
					.key("PlatformType").value(2).key("AppVersion")
					.value(myVersion()).endObject();
			// 加密后台变两个值
			Map<String, String> mUserName = Encryption.getEncryption(mStringer
					.toString());
			String MD5String = Encryption.getMD5(mStringer.toString());
			String CBCString = mUserName.get("CBCString");
			// 装配
			JSONStringer stringer = new JSONStringer().object()
					.key("DoctorUserParaHashMd5").value(MD5String)
					.key("DoctorUserParaHashCBC").value(CBCString).endObject();
			// The body sent carries only the MD5 of the plaintext JSON and the CBCString entry
			// from Encryption.getEncryption, not the plaintext fields.
			JSONObject mObject = new JSONObject(stringer.toString());
			String URL = getString(R.string.request_url)
					+ "BookBasis/GetSecurityCodeValidationPhone";
			MyJsonObjectRequest mRequest = new MyJsonObjectRequest(Method.POST,
					URL, mObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject data) {
							dismissLoading();
							// Default text, replaced by any non-empty ReturnMessage.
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
										// The server returns the code itself, and the bind click
										// compares the typed code against it without another
										// request.
										yzm = data.getString("ReturnData");
										ShowDialogView.showDialogSingle(
												SetPhoneBindActivity.this,
												msgString, "确定");
										setBackgroundDrawable(R.id.btn_getyzm,
												R.drawable.btn_01);
										// 发送倒计时
										if (timer != null) {
											// Cancelling an earlier pending task keeps a single
											// cooldown; an older task would otherwise re-enable
											// the button early.
											if (timerTask != null) {
												timerTask.cancel();
											}
											timerTask = new MyTimerTask();
											timer.schedule(timerTask, 60000);
										}
										btn_ysm.setClickable(false);
									} else {
										// 发送失败
										btn_ysm.setClickable(true);
										MessShow(msgString);
									}
								} catch (Exception e) {
									// json解析失败
									e.printStackTrace();
									btn_ysm.setClickable(true);
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// 关闭进度提示框
							dismissLoading();
							// Re-enabled so the user can retry after a network or server error.
							btn_ysm.setClickable(true);
							// 消息弹框
							MessShow(VolleyErrorHelper.getMessage(error,
									SetPhoneBindActivity.this));
						}
					});
			// The tag lets onStop drop this request; Volley never calls either listener of a
			// cancelled request.
			mRequest.setTag(SetPhoneBindActivity.class.getSimpleName());
			VolleyTool.getInstance(this).getmRequestQueue().add(mRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提交绑定数据
	 */
	private void setData() {
		try {
			// Sends the stored login credentials with the new number and the typed code, which the
			// click handler has already matched to yzm.
			JSONStringer mStringer = new JSONStringer().object().key("UserName")
					.value(loginName).key("PassWord").value(loginPwd)
					.key("Phone").value(newphone).key("SecurityCode").value(yzmlast)
					.key("PlatformType").value(2)
					.key("AppVersion").value(myVersion()).endObject();
			// 加密后台变两个值
			Map<String, String> mUserName = Encryption.getEncryption(mStringer
					.toString());
			String MD5String = Encryption.getMD5(mStringer.toString());
			String CBCString = mUserName.get("CBCString");
			// 装配
			JSONStringer stringer = new JSONStringer().object()
					.key("DoctorUserParaHashMd5").value(MD5String)
					.key("DoctorUserParaHashCBC").value(CBCString).endObject();
			JSONObject mObject = new JSONObject(stringer.toString());
			String URL = getString(R.string.request_url)
					+ "BookSetup/NewBindPhone";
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
										// On success the countdown is stopped and the button is
										// left disabled with the btn_01 drawable, since no task
										// will restore it and the screen closes after the dialog.
										timerTask.cancel();
										timer.cancel();
										btn_ysm.setClickable(false);
										setBackgroundDrawable(R.id.btn_getyzm,
												R.drawable.btn_01);
										// 传入解析数据
										loginReguest(data);
										ShowDialogView
												.showDialogToSingle(
														SetPhoneBindActivity.this,
														"手机：" + newphone + "与用户："
																+ info.getDoctorName() + "绑定成功！",
														"确定",
														new ShowDialogView.dialogOnClick() {
															@Override
															public void showDialogOnClick() {
																// The isFind flag in the findValue preferences is
																// written only when the user dismisses the success
																// dialog, just before the screen finishes.
																preferences
																		.edit()
																		.putBoolean(
																				"isFind",
																				true)
																		.commit();
																finish();
															}
														});
									} else {
										// 绑定失败
										btn_ysm.setClickable(true);
										MessShow(msgString);
									}
								} catch (Exception e) {
									// json解析失败
									e.printStackTrace();
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// 关闭进度提示框
							dismissLoading();
							// 消息弹框
							MessShow(VolleyErrorHelper.getMessage(error,
									SetPhoneBindActivity.this));
						}
					});
			// Same tag as the code request, so onStop cancels both.
			mRequest.setTag(SetPhoneBindActivity.class.getSimpleName());
			VolleyTool.getInstance(this).getmRequestQueue().add(mRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 自定义TimerTask
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread; the drawable change is posted to handler so that it
			// executes on the thread where handler was created.
			btn_ysm.setClickable(true);
			// 更改背景色
			new Thread() {
				public void run() {

					handler.post(runnable);

				};
			}.start();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen directly and is reported as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pending tasks are discarded and this Timer can no longer schedule, which is why
		// onRestart creates a new one.
		timer.cancel();
		// Cancelling by tag keeps listeners of queued or in-flight requests from running on a
		// stopped screen.
		if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
			VolleyTool.getInstance(this).getmRequestQueue()
					.cancelAll(SetPhoneBindActivity.class.getSimpleName());
		}
	}
}
