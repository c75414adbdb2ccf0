/*
 * Second step of password recovery: takes the captcha ID from the first step and submits a new
 * password against it. Validate reads both password fields through bind and requires them
 * non-empty and equal before doReqeust_commit posts the ID and password. A successful reply shows
 * a dialog whose confirm button closes this screen. Back, by title button or key, reopens
 * FindPwdActivity instead of simply returning.
 */
package com.hk515.cnbook.user;

import android.content.Intent;
import android.os.Bundle;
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
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;
import com.hk515.view.ShowDialogView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 类名: FindPwdSecondActivity.java
 * 功能描述: 修改密码页面
 */
public class FindPwdSecondActivity extends BaseActivity
{
	private Button btn_back;//返回键
	private Button btn_next;//下一步按钮
	private EditText et_password;//新密码
	private EditText et_password_confirm;//确认密码
	private String password = "";//密码
	private String passwordConfirm = "";//确认密码
	/**
	 * Filled from the intent in onCreate; it ties the new password to the code verified in the
	 * first step.
	 */
	private String mobilePhoneCaptchaID = "";//验证码标识

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd_second);
		initControll();
		initClick();
		//取得外面传入的验证码标识
		mobilePhoneCaptchaID = getIntent().getStringExtra("EXTRA_DATA");
		// Only warns; the screen stays open and a later submit sends whatever value was read.
		if(TextUtils.isEmpty(mobilePhoneCaptchaID)){
			MessShow("验证码标识为空");
		}
	}

	private void initControll()
	{
		setText(R.id.title_text, "找回密码");//标题
		setGone(R.id.title_right);
		setClickBackListener(R.id.title_back);
		et_password = (EditText) findViewById(R.id.et_password);
		et_password_confirm = (EditText) findViewById(R.id.et_password_confirm);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_back = (Button) findViewById(R.id.title_back);
	}

	// 点击事件
	private void initClick()
	{
		btn_back.setOnClickListener(clickListener);
		btn_next.setOnClickListener(clickListener);
	}

	// 点击监听
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			switch (view.getId())
			{
			case R.id.title_back:
				// Starts FindPwdActivity and finishes this one, so the first step is shown again.
				Intent intent = new Intent(FindPwdSecondActivity.this,FindPwdActivity.class);
				startActivity(intent);
				FindPwdSecondActivity.this.finish();
				break;
			case R.id.btn_next:
				// The password is sent only after Validate passes.
				if (Validate())//提交前的信息验证
				{
					doReqeust_commit();// 向服务器提交修改的密码
				}
				break;
			}
		}
	};

	/**
	 * 提交重置密码请求
	 */
	protected void doReqeust_commit()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("MobilePhoneCaptchaID", mobilePhoneCaptchaID);
		// Set by bind() during Validate, so it matches the field at the moment of the tap.
		map.put("PassWord", password);
		map.put("SecurityCodeType", 1);
		map.put("PlatformType", 2);
		map.put("AppVersion", myVersion());
		JSONObject params = new JSONObject(map);
		showLoading(getResources().getString(R.string.tip_init));
		String URL = getString(R.string.request_url)
				+ "BookBasis/ResetUserPassword";
		// The params are encrypted before sending.
		MyJsonObjectRequest request = new MyJsonObjectRequest(Method.POST, URL,
				encryption(params), new Response.Listener<JSONObject>()
				{
					public void onResponse(JSONObject res)
					{
						dismissLoading();
						String ReturnMessage = "您的网络不太给力，请稍候再试！";
						if (res != null && !"".equals(res))
						{
							boolean IsSuccess = res.optBoolean("IsSuccess");
							String rm = res.optString("ReturnMessage");
							if(rm!=null && !"".equals(rm)){
								ReturnMessage = rm;
							}
							if (IsSuccess)
							{
								// Dialog text comes from ReturnData; finish() runs only when the
								// user confirms, so the page stays open until then.
								ShowDialogView.showDialogToSingle(FindPwdSecondActivity.this, res.optString("ReturnData"), "确定", new ShowDialogView.dialogOnClick(){
									@Override
									public void showDialogOnClick()
									{
										finish();
									}});
							} else
							{
								MessShow(ReturnMessage);
							}
						}

					}
				}, new Response.ErrorListener()
				{

					@Override
					public void onErrorResponse(VolleyError error)
					{
						dismissLoading();
						MessShow(VolleyErrorHelper.getMessage(error,FindPwdSecondActivity.this));

					}
				});
		request.setTag(FindPwdSecondActivity.class.getSimpleName());
		VolleyTool.getInstance(FindPwdSecondActivity.this).getmRequestQueue().add(request);

	}

	/*
	 * 提交前的信息验证
	 */
	private boolean Validate()
	{
		bind();
		String msgString = null;
		// Checks the new password, then the confirmation, then equality; the first failure is the
		// one shown.
		if (TextUtils.isEmpty(password))
		{
			msgString = "请输入新密码";
		} else if (TextUtils.isEmpty(passwordConfirm))
		{
			msgString = "请再次输入密码";
		} else if (!password.equals(passwordConfirm))
		{
			msgString = "两次输入的密码不一致";
		}
		if (msgString != null)
		{
			MessShow(msgString);
		}
		return msgString == null;
	}

	// 获取输入参数
	private void bind()
	{
		// Not trimmed, so spaces are part of the password that is sent.
		password = et_password.getText().toString();
		passwordConfirm = et_password_confirm.getText().toString();
	}

	// 按返回键时
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returns true to consume the back key, so the default back handling never runs; other
		// keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent(FindPwdSecondActivity.this,FindPwdActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Cancels only the reset request, which carries this class's tag.
		if (VolleyTool.getInstance(this).getmRequestQueue() != null)
		{
			VolleyTool.getInstance(this).getmRequestQueue()
					.cancelAll(FindPwdSecondActivity.class.getSimpleName());
		}
	}
}
