/*
 * Binds a new phone number to the logged-in account after an SMS code check. Tapping the code
 * button validates the number and calls getdata synchronously. getdata stores the server's code in
 * yzm and the requested number in PHONE, and on success the button is locked behind a 60-second
 * MyTimerTask. Tapping bind checks the typed code against yzm and the current number against
 * PHONE, then runs setdata on a worker thread. setdata's result reaches handler on the UI thread,
 * which re-logs in through loginRegisterPhone and shows a dialog that closes the screen. Whether
 * the code button is clickable is what onRestart uses to tell that a countdown must be resumed.
 */
package com.hk515.cnbook.set;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.hk515.common.ControlManage;
import com.hk515.util.Encryption;
import com.hk515.common.PropertiesManage;
import com.hk515.util.Validator;
import com.hk515.entity.UserLogin;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 手机绑定
 */
public class SetsetPhoneBindAct extends BaseActivity{
	private Button phone_sure;//确认
	private Button btn_ysm;//验证码
	private EditText edityzm;	
	/**
	 * Stays null until getdata succeeds, so before that the bind tap always ends in the "code
	 * incorrect" message, since equals(null) is false.
	 */
	private String yzm;	//用于与最后输入的验证码进行搞校验。
	private String yzmlast; //最后输入的验证码
	private Timer timer;
	/**
	 * The number the code was requested for; the bind tap compares it with the freshly read field
	 * so a code is only accepted for that number.
	 */
	private String PHONE;
	private String newphone;
	/**
	 * The pending countdown; onRestart reads it to work out how much of the wait is left.
	 */
	private MyTimerTask timerTask;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_setphonelast);
		// Created here and again in onRestart, because onStop cancels it and a cancelled Timer
		// cannot take new tasks.
		timer = new Timer();
		initControll();
		initClick();
		
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		timer = new Timer();
		// 停止时随timer取消的倒计时（或停止期间收到验证码而没排上的），回来后续上，获取按钮才会恢复
		if(!btn_ysm.isClickable()){
			// When cancel() reports the task still pending, the delay comes from its
			// scheduledExecutionTime(); otherwise a full 60 000 ms countdown starts. Math.max
			// turns a negative delay into 0 so the task runs at once.
			long left=timerTask!=null&&timerTask.cancel()?timerTask.scheduledExecutionTime()-System.currentTimeMillis():1000*60;
			timerTask = new MyTimerTask();
			timer.schedule(timerTask, Math.max(0, left));
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pending countdown tasks die with the timer here; onRestart schedules a replacement.
		timer.cancel();
	}
	private void initControll() {
		setText(R.id.title_back, "返回");
		setText(R.id.title_text, "绑定新号码");
		setGone(R.id.title_right);
		setText(R.id.centerfive, "新手机号");
		setClickBackListener(R.id.title_back);
		phone_sure=(Button) findViewById(R.id.phone_sure);
		phone_sure.setText("绑定");
		btn_ysm = (Button) findViewById(R.id.btn_getyzm);
		edityzm=(EditText) findViewById(R.id.edityzm);
	}
	private void initClick() {
		phone_sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read before validation so the comparison below uses what is on screen at the
				// moment of the tap.
				yzmlast=edityzm.getText().toString();
				boolean flag=Validate_phone();
				if(flag){
					if(yzmlast.equals(yzm)){
						// newphone was just refreshed by Validate_phone, so editing the number
						// after requesting a code leads to the mismatch message.
						if(PHONE.equals(newphone)){
							// setdata does network I/O and reports only through handler, so it
							// runs off the UI thread.
							Thread t=new Thread(new Runnable() {
								
								@Override
								public void run() {
									setdata();
								}
							});
							t.start();
						}else{
							MessShow("验证码与手机不匹配！");
						}
						
					}else{
						MessShow("验证码填写不正确！");
					}
				}
			}
		});
		btn_ysm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean flag=Validate_phone();
				if(flag){
					// Locked before the request; it is unlocked again only when getdata fails,
					// otherwise only when MyTimerTask fires.
					btn_ysm.setClickable(false);
					
					boolean veryflag=getdata();
					if(veryflag){
						setBackgroundDrawable(R.id.btn_getyzm,R.drawable.btn_01);
						if(timer!=null){
							// Drop any earlier countdown so a single task re-enables the button,
							// 60 000 ms from now.
							if(timerTask!=null){
								timerTask.cancel();
							}		
							timerTask = new MyTimerTask();
							timer.schedule(timerTask, 1000*60);
						}
						btn_ysm.setClickable(false);
					}else{
						btn_ysm.setClickable(true);
					}
				}
			}
		});
	}
	/**
	 * Also stores the field's text in newphone, which getdata and setdata send. It shows a message
	 * and returns false when the text is empty or Validator.isPhone rejects it.
	 */
	private boolean Validate_phone(){
		ControlManage control=new ControlManage(this);
		newphone=control.getControlValue(R.id.set_phone_one);
		String msg=null;
		if(TextUtils.isEmpty(newphone)){
			msg="手机号码没有填写！";
		}else{
			if(!Validator.isPhone(newphone)){
				msg="手机号码没有填写或格式不正确！";
			}
		}
		if(msg!=null){
			MessShow(msg);
		}
		return msg!=null?false:true;
	}
	/**
	 * Receives setdata's result. On success it re-logs in, then cancels the countdown and the
	 * timer so the code button stays locked, and shows a dialog whose button finishes the
	 * activity. On failure it unlocks the code button and shows the server's message.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg){
			Bundle bundle=msg.getData();
			boolean IsSuccess=bundle.getBoolean("IsSuccess");
			String ReturnMessage=bundle.getString("ReturnMessage");
			if(IsSuccess){
				loginRegisterPhone();
				timerTask.cancel();
				timer.cancel();
				btn_ysm.setClickable(false);
				setBackgroundDrawable(R.id.btn_getyzm,R.drawable.btn_01);
				AlertDialog.Builder builder = new AlertDialog.Builder(SetsetPhoneBindAct.this);
				TextView txt_getValidate = new TextView(SetsetPhoneBindAct.this);
				txt_getValidate.setTextColor(Color.WHITE);
				txt_getValidate.setText("手机："+newphone+"与用户："+info.getDoctorName()+"绑定成功！");
				builder.setPositiveButton("确定",new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dialog(SetsetPhoneBindAct.this, txt_getValidate, builder);
			}else{
				btn_ysm.setClickable(true);
				MessShow(ReturnMessage);
			}
		}
	};
	
	/**
	 * Runs on the calling thread and blocks until postLoading returns. It sends the request (code
	 * type 3, number, platform 1) as MD5 and CBC strings from Encryption. On success it keeps
	 * ReturnData in yzm, shows the server message or the default network text, and returns
	 * IsSuccess. PHONE is set before the request, even if the request later fails.
	 */
	public boolean getdata() {
		PHONE=newphone;
		boolean IsSuccess = false;
		String ReturnMessage = "您的网络不太给力，请稍候再试！";
		try {
			JSONStringer vehicle = new JSONStringer()
					.object()
					.key("SecurityCodeType").value(3)
					.key("Phone").value(newphone)
					.key("PlatformType").value(1).endObject();
			Map<String, String> mUserName = Encryption
					.getEncryption(vehicle.toString());
			String MD5String = Encryption.getMD5(vehicle.toString());
			String CBCString = mUserName.get("CBCString");
			JSONStringer VEHICLEUser = new JSONStringer().object()
					.key("DoctorUserParaHashMd5").value(MD5String)
					.key("DoctorUserParaHashCBC").value(CBCString)
					.endObject();
			JSONObject jObject = jsonHelper.postLoading(
					"BookBasis/GetSecurityCodeValidationPhone",
					VEHICLEUser.toString());
			if (jObject != null && !"".equals(jObject)) {
				if (jObject != null && !"".equals(jObject)) {
					IsSuccess = jObject.getBoolean("IsSuccess");
					String sm = jObject.getString("ReturnMessage");
					// An empty server message keeps the default network text.
					if (sm != null && !"".equals(sm)) {
						ReturnMessage = sm;
					}
				}
				if (IsSuccess) {
					yzm=jObject.getString("ReturnData");
					dialogMessage(this, ReturnMessage);
				} else {
					dialogMessage(this, ReturnMessage);
				}
			}else{
				dialogMessage(this, ReturnMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return IsSuccess;
	}
	/**
	 * 将登录手机号码和新手机号码进行绑定操作
	 */
	public void setdata(){
		// Runs on a worker thread. It sends the login name, password, new number and typed code to
		// BindPhone. A message is posted to handler in every case, with false and the default text
		// if the request threw before a reply was read.
		Message message=handler.obtainMessage();
		boolean IsSuccess = false;
		String ReturnMessage = "您的网络不太给力，请稍候再试！";
		try {
			JSONStringer vehicle = new JSONStringer()
					.object()
					.key("UserName").value(info.getLoginName())
					.key("PassWord").value(info.getPassword())
					.key("Phone").value(newphone)
					.key("SecurityCode").value(yzmlast)
					.key("PlatformType").value(1).endObject();
			Map<String, String> mUserName = Encryption
					.getEncryption(vehicle.toString());
			String MD5String = Encryption.getMD5(vehicle.toString());
			String CBCString = mUserName.get("CBCString");
			JSONStringer VEHICLEUser = new JSONStringer().object()
					.key("DoctorUserParaHashMd5").value(MD5String)
					.key("DoctorUserParaHashCBC").value(CBCString)
					.endObject();
			JSONObject jObject = jsonHelper.postLoading(
					"BookSetup/BindPhone",
					VEHICLEUser.toString());
			if (jObject != null && !"".equals(jObject)) {
				 IsSuccess = jObject.getBoolean("IsSuccess");
				 // Unlike getdata, the server's message replaces the default even when it is
				 // empty.
				 ReturnMessage = jObject.getString("ReturnMessage");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		Bundle bundle=new Bundle();
		bundle.putString("ReturnMessage", ReturnMessage);
		bundle.putBoolean("IsSuccess",IsSuccess);
		message.setData(bundle);
		message.sendToTarget();
	}
	/**
	 * 倒计时结束后恢复获取验证码按钮的背景
	 */
	private Handler handlerbtn = new Handler() {
		public void handleMessage(Message msg) {
			setBackgroundDrawable(R.id.btn_getyzm,R.drawable.verification_nav);
		}
	};

	/**
	 * Fires when the countdown ends: it unlocks the code button, then asks handlerbtn to restore
	 * its background.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			btn_ysm.setClickable(true);
			Message msg = handlerbtn.obtainMessage();
			msg.sendToTarget();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen directly and returns true, so the default handling is skipped.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * 绑定成功后重新登录并保存用户信息
	 */
	public void loginRegisterPhone(){
		PropertiesManage propertiesManage=new PropertiesManage();
		String loginname=propertiesManage.getLoginName();
		String mpw=propertiesManage.getPwd();
		Intent intent=SetsetPhoneBindAct.this.getIntent();
		int jump=intent.getIntExtra("appjump",0);
		if(jump==1){
			
			String phone=intent.getStringExtra("LoginName");
			String pwd =intent.getStringExtra("password");
			if(!phone.equals(loginname)){
				loginname=phone;
				mpw=pwd;
			}
		}
		// No request is made when either credential is null or empty.
		if(loginname!=null&&mpw!=null
				&&!"".equals(loginname)&&!"".equals(mpw)){
				String mes = "您的网络不太给力，请稍候再试！";
				boolean IsSuccess = false;
				try{
					JSONStringer vehicle;
						// Tests the activity's info, not loginname: when the login name is a phone
						// number, the new number is sent as the user name.
						if(Validator.isPhone(info.getLoginName())){
							
							vehicle = new JSONStringer()
							.object()
							.key("UserName").value(newphone)
							.key("PassWord").value(mpw)
							.key("PlatformType").value(1).endObject();
						}else{
							vehicle = new JSONStringer()
							.object()
							.key("UserName").value(loginname)
							.key("PassWord").value(mpw)
							.key("PlatformType").value(1).endObject();
						
					}
					Map<String, String> mUserName = Encryption
							.getEncryption(vehicle.toString());
					String MD5String = Encryption.getMD5(vehicle.toString());
					String CBCString = mUserName.get("CBCString");
					JSONStringer VEHICLEUser = new JSONStringer().object()
							.key("DoctorUserParaHashMd5").value(MD5String)
							.key("DoctorUserParaHashCBC").value(CBCString)
							.endObject();
					JSONObject jObject = jsonHelper.postLoading(
							"BookBasis/DoctorLogin",
							VEHICLEUser.toString());
					
					if (jObject != null && !"".equals(jObject)) {
						 IsSuccess = jObject.getBoolean("IsSuccess");
						
						 String message = jObject.getString("ReturnMessage");
						if (message != null && !"".equals(message))
							mes = message;
					}
					if(IsSuccess){
						JSONObject obj=jObject.getJSONObject("ReturnData");
						propertiesManage.Save(obj);
						// This local info hides the activity field of the same name; it is the
						// user just saved from ReturnData.
						UserLogin info=propertiesManage.GetUser();
						propertiesManage.SaveConfig(true, info);
					}else{
						MessShow(mes);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
}
