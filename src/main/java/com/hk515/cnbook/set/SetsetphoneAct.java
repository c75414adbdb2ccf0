/*
 * First step of changing the bound phone: the code sent to the currently bound number must be
 * entered before SetsetPhoneBindAct opens. The code button shows a loading dialog and runs getdata
 * on a worker thread (code type 2, info's phone). getdata posts its result to handler, which
 * stores the code in yzm, locks the button and starts a 60-second MyTimerTask. Confirm compares
 * the typed code with yzm, stops the countdown, opens the bind screen and finishes. While stopped,
 * timer is null and handler skips scheduling; onRestart then starts a countdown for a locked
 * button.
 */
package com.hk515.cnbook.set;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.Encryption;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 手机解绑
 */
public class SetsetphoneAct extends BaseActivity{
	private Button phone_sure;
	private Button btn_ysm;
	private EditText edityzm;	
	/**
	 * Null until a request succeeds, so any typed code fails the comparison before then.
	 */
	private String yzm;	//用于与最后输入的验证码进行搞校验。
	private String yzmlast; //最后输入的验证码
	private Timer timer;
	private MyTimerTask timerTask;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_setphone);
		initControll();
		timer = new Timer();
		initClick();
		
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		timer = new Timer();
		// 停止时随timer取消的倒计时（或停止期间收到验证码而没排上的），回来后续上，获取按钮才会恢复
		if(!btn_ysm.isClickable()){
			// Same resume rule as the bind screen: the pending task's scheduled time when cancel()
			// says it never ran, otherwise a full 60 000 ms, never below 0.
			long left=timerTask!=null&&timerTask.cancel()?timerTask.scheduledExecutionTime()-System.currentTimeMillis():1000*60;
			timerTask = new MyTimerTask();
			timer.schedule(timerTask, Math.max(0, left));
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		timer.cancel();
		timer = null;// 停止期间到达的验证码不往已取消的timer上排（会抛异常），由onRestart开始倒计时
	}
	private void initControll() {
		setText(R.id.title_back, "返回");
		setText(R.id.title_text, "手机解绑");
		setGone(R.id.title_right);
		setClickBackListener(R.id.title_back);
		phone_sure=(Button) findViewById(R.id.phone_sure);
		// Shows the currently bound number; it is the one getdata sends.
		setText(R.id.set_phone_one, info.getPhone());
		btn_ysm = (Button) findViewById(R.id.btn_getyzm);
		edityzm=(EditText) findViewById(R.id.set_phone_two);
	}
	private void initClick() {
		phone_sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				yzmlast=edityzm.getText().toString();
				// Only an empty field gets the "fill in the code" message; anything else is
				// compared with yzm.
				if( yzmlast!=null&&!yzmlast.equals("")){
					if(yzmlast.equals(yzm)){
						// Cancelled before leaving so no countdown task fires after this activity
						// is finished.
						if(timerTask!=null){
							timerTask.cancel();
						}		
						if(timer!=null){
							timer.cancel();
						}	
						Intent intent=new Intent(SetsetphoneAct.this,SetsetPhoneBindAct.class);					
						startActivity(intent);
						finish();
						
						
					}else{
						MessShow("验证码错误！");
					}
				}else{
					MessShow("请填写验证码！");
				}
			}
		});
		btn_ysm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button is not locked here; handler locks it only after a successful reply.
				showLoading("提示","正在获取验证码请稍候！");
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						getdata();

					}
				});
				t.start();
				
			}
		});
	}
	
	/**
	 * Runs on a worker thread and always posts one message to handler, with yzm as an empty string
	 * unless the server reported success.
	 */
	public void getdata() {
		boolean IsSuccess = false;
		String ReturnMessage = "您的网络不太给力，请稍候再试！";
		String yzmString = "";
		try {
			JSONStringer vehicle = new JSONStringer()
					.object()
					.key("SecurityCodeType").value(2)
					.key("Phone").value(info.getPhone())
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
					"BookBasis/GetSecurityCode",
					VEHICLEUser.toString());
			if (jObject != null && !"".equals(jObject)) {
				if (jObject != null && !"".equals(jObject)) {
					IsSuccess = jObject.getBoolean("IsSuccess");
					String sm = jObject.getString("ReturnMessage");
					if (sm != null && !"".equals(sm)) {
						ReturnMessage = sm;
					}
				}
				if (IsSuccess) {
					yzmString=jObject.getString("ReturnData");	
					MessShow(yzmString);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		bundle.putString("yzm", yzmString);
		msg.setData(bundle);
		msg.sendToTarget();
		
		
	}
	/**
	 * 点击生成验证码处理
	 */
	private Handler handler=new Handler(){
		// The loading dialog is closed first, on both paths.
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				dialogMessage(SetsetphoneAct.this, ReturnMessage);
				yzm=bundle.getString("yzm");
				btn_ysm.setClickable(false);
				setBackgroundDrawable(R.id.btn_getyzm,R.drawable.bt3);
				// timer is null between onStop and onRestart; the button then stays locked with no
				// task until onRestart schedules one.
				if(timer!=null){
					if(timerTask!=null){
						timerTask.cancel();
					}					
					timerTask = new MyTimerTask();
					timer.schedule(timerTask, 1000*60);
				}
			}else{
				dialogMessage(SetsetphoneAct.this, ReturnMessage);
				btn_ysm.setClickable(true);
			}
		}
	};
	/**
	 * 倒计时结束后恢复获取验证码按钮的背景
	 */
	private Handler handlerbtn = new Handler() {
		public void handleMessage(Message msg) {
			setBackgroundDrawable(R.id.btn_getyzm,R.drawable.verification_nav);
		}
	};

	/**
	 * Runs on the Timer thread: it unlocks the button, then lets handlerbtn restore the background
	 * on the UI thread.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			btn_ysm.setClickable(true);
			Message msg = handlerbtn.obtainMessage();
			msg.sendToTarget();
		}
	}
}
