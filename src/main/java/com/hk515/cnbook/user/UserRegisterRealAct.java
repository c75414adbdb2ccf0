/*
 * Runs the real-name step of registration: it collects name, hospital city and area, hospital,
 * department, job title, specialty, phone, SMS code, an optional invitation code and sex. The form
 * is mirrored in the "myRegister" SharedPreferences, so it survives leaving the screen. bind()
 * copies widget text into the fields and mSharedPreference() does the reverse. An SMS code is
 * requested on the click's own thread, and a 60-second TimerTask re-enables that button. "Next"
 * validates, checks the invitation code on a worker thread, then posts runnable back to the main
 * thread, which either shows the server's message or saves the form and opens
 * UserRegisterAccreditation.
 */
package com.hk515.cnbook.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.Encryption;
import com.hk515.util.Validator;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.JSONStringer;

public class UserRegisterRealAct extends BaseActivity {

	private Button btn_back, btn_next, btn_validate;
	private RadioButton rdo_male, rdo_female;
	private View rl_city,rl_department,rl_job;
	
	private EditText et_userNmae,et_hospital,et_goodIllness,et_phone,et_validate,et_InvitationCode;
	private TextView txt_city,txt_area,txt_department,txt_job;

	/**
	 * Snapshot of the form, refreshed by bind(); DepartmentID, ZcID, SID and CID are never set by
	 * bind(), only read from the preferences and written back unchanged.
	 */
	private String RealUserName,City,Area,Hospital,Department,Job,GoodIllNess,Phone,StrValidate,DepartmentID,ZcID;
	private String UserName,SID,CID;
	private String InvitationCode;
	/**
	 * bind() stores 0 for male and 1 for female; the preference default of 3 therefore displays as
	 * male.
	 */
	private int Sex;
	// 提示弹框
	private String ReturnMessage="您的网络不太给力，请稍候再试！";
	/**
	 * isY records whether the server accepted the invitation code; isCar is what actually blocks
	 * moving on, and mesCar is the text shown when it does.
	 */
	private boolean isCar = false,isY=false;
	private String mesCar="您的网络不太给力，请稍候再试！",mesY="您的网络不太给力，请稍候再试！";
	
	// 验证码全局
	private String GetValidate;
	/**
	 * Phone number the last SMS code was requested for; Validate() compares it with the current
	 * phone so a code cannot be reused after the number is edited.
	 */
	private String PHONE;
	// 验证码间隔
	private Timer timer;
	private MyTimerTask timerTask;

	/**
	 * Created on the main thread in initControll(), so posting to it moves runnable from the
	 * worker thread back onto the UI thread.
	 */
	private Handler handler2;
	/**
	 * 为1时不加载缓存，否则从缓存加载填写内容
	 * */
	private int MyFlags;
    //缓存
	private SharedPreferences mPerferences;

	/**
	 * runnable only blocks on a rejected invitation code while this equals 1; it is set to 1 here
	 * and not reassigned in this class.
	 */
	private int ReturnData = 1;
	
	/**
	 * initControll() must run first: bind() and mSharedPreference() read its views and
	 * preferences. MyFlags == 1 skips restoring saved input.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userregister_real);
		initControll();
		bind();
		timer = new Timer();
		if (MyFlags != 1) {
			mSharedPreference();
		}
		initClick();
	}

	/**
	 * Saves the current input with YZM 0, so returning to the screen restores it; commit() writes
	 * synchronously before the activity goes to the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		bind();
		// 存入作用域
		SharedPreferences.Editor mEditor = mPerferences.edit();
		mEditor.putString("RealUserName", RealUserName)
				.putString("City", City).putString("Area", Area)
				.putString("Hospital", Hospital)
				.putString("Department", Department)
				.putString("DepartmentID", DepartmentID)
				.putString("Job", Job)
				.putString("ZcID", ZcID)
				.putString("GoodIllNess", GoodIllNess)
				.putString("Phone", Phone)
				.putString("StrValidate", StrValidate)
				.putString("SID", SID)
				.putString("CID", CID)
				.putInt("Sex", Sex)
				.putString("InvitationCode", InvitationCode)
				.putInt("YZM", 0)
				.commit();
	}

	/**
	 * A fresh Timer is required because onStop() cancelled the old one, and a cancelled Timer
	 * cannot schedule again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		timer = new Timer();
		mSharedPreference();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Drops any pending 60-second re-enable task; mSharedPreference() makes the button
		// clickable again on restart.
		timer.cancel();
	}
	/**
	 * Empty-string defaults mean a first visit shows a blank form, with male selected because Sex
	 * defaults to 3.
	 */
	private void mSharedPreference() {
		RealUserName = mPerferences.getString("RealUserName", "");
		City = mPerferences.getString("City", "");
		Area = mPerferences.getString("Area", "");
		Hospital = mPerferences.getString("Hospital", "");
		Department = mPerferences.getString("Department", "");
		DepartmentID = mPerferences.getString("DepartmentID", "");
		Job = mPerferences.getString("Job", "");
		ZcID = mPerferences.getString("ZcID", "");						
		GoodIllNess = mPerferences.getString("GoodIllNess", "");
		Phone = mPerferences.getString("Phone", "");
		StrValidate = mPerferences.getString("StrValidate", "");
		Sex = mPerferences.getInt("Sex", 3);
		InvitationCode=mPerferences.getString("InvitationCode", "");
		SID=mPerferences.getString("SID", "");
		CID=mPerferences.getString("CID", "");

		et_userNmae.setText(RealUserName);
		// City and area are shown only when both SID and CID were stored. When Area equals City
		// (e.g. both "X"), only the city text is filled.
		if(SID !=null && !"".equals(SID) && CID!=null && !"".equals(CID)){
			if(Area .equals(City)){
				txt_area.setText("");
				txt_city .setText(City);
			}else{
				txt_area.setText(Area);
				txt_city.setText(City);
			}
		}
		et_hospital .setText(Hospital);
		txt_department.setText(Department);
		txt_job.setText(Job);
		et_goodIllness.setText(GoodIllNess);
		et_phone.setText(Phone);
		et_validate.setText(StrValidate);
		et_InvitationCode.setText(InvitationCode);
		if(Sex != 1){
			rdo_male.setChecked(true);
			rdo_female.setChecked(false);
		}else{
			rdo_male.setChecked(false);
			rdo_female.setChecked(true);
		}
		// Both branches leave the button clickable; a non-zero YZM also forgets the received code,
		// forcing a new request.
		if((mPerferences.getInt("YZM", 0))==0){
			btn_validate.setClickable(true);
		}else{
		//清空已获取的验证码并设为可点的状态
			et_validate.setText("");
			GetValidate="";
			btn_validate.setClickable(true);
		}
		setBackgroundDrawable(R.id.btn_validate, R.drawable.verification_nav);
		// The code field is always cleared after restoring, so a restored StrValidate never
		// survives on screen.
		et_validate.setText("");
	}

	@Override
	protected void onDestroy() {
		et_validate.setText("");
		super.onDestroy();
	}
	
	// 实现控件绑定
	private void initControll() {
		setText(R.id.title_text,"注册");
		setGone(R.id.title_right);
		btn_back = (Button) findViewById(R.id.title_back);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_validate = (Button) findViewById(R.id.btn_validate);
		rdo_male = (RadioButton) findViewById(R.id.rdo_male);
		rdo_female = (RadioButton) findViewById(R.id.rdo_female);
		rl_city=findViewById(R.id.rl_city);
		rl_department=findViewById(R.id.rl_department);
		rl_job=findViewById(R.id.rl_job);
		
		et_userNmae=(EditText) findViewById(R.id.et_userNmae);
		et_hospital=(EditText) findViewById(R.id.et_hospital);
		et_goodIllness=(EditText) findViewById(R.id.et_goodIllness);
		et_phone=(EditText) findViewById(R.id.et_phone);
		et_validate=(EditText) findViewById(R.id.et_validate);
		txt_city=(TextView) findViewById(R.id.txt_city);
		txt_area=(TextView) findViewById(R.id.txt_area);
		txt_department=(TextView) findViewById(R.id.txt_department);
		txt_job=(TextView) findViewById(R.id.txt_job);
		et_InvitationCode=(EditText) findViewById(R.id.et_InvitationCode);
	
		// Read here, before onCreate checks it, along with opening the preferences used by every
		// save and restore.
		MyFlags = getIntent().getIntExtra("MyFlags", 0);
		mPerferences = this.getSharedPreferences("myRegister",
				Context.MODE_PRIVATE);
		
		int returnFlag=mPerferences.getInt("ReturnData", 0);
		UserName=mPerferences.getString("loginName", "");
		// A stored ReturnData of 100 pre-fills the phone with the saved loginName.
		if(returnFlag==100){
			Phone=UserName;
			et_phone.setText(Phone);
		}
		
		handler2=new Handler();
	};

	// 绑定点击事件
	private void initClick() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Validate()){
						showLoading("提示","正在提交请稍候！");
						new Thread() {
							@Override
							public void run() {
								super.run();
								// Runs the network check off the UI thread; runnable is posted
								// even when the request throws, because that method catches its
								// own exceptions.
								judgeRegisterInvitationCode(InvitationCode);
								handler2.post(runnable);
							}
						}.start();
				}
			}
		});
		btn_validate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refreshes Phone from the field before checking its format.
				bind();
				if (!Validator.isPhone(Phone)) {
					// 手机号码验证
					MessShow("手机号码没有填写或者格式不正确！");
				} else {
					// Disabled before the request so repeated taps cannot fire more requests while
					// one is pending or the timer runs.
					btn_validate.setClickable(false);
					GetValidate = getValidate(Phone);
				// getValidate() returns "" on any failure (exception, null response or IsSuccess
				// false), so an empty result is treated as failure.
				if (GetValidate != null && !GetValidate.equals("")) {
					 //获取验证获取成功，在60秒钟后将按钮置为可点状态
					 if(ReturnMessage == null  || "".equals(ReturnMessage) ){
						 MessShow("验证码已获取，请查看手机！");
					 }else{
						 dialogMessage(UserRegisterRealAct.this, ReturnMessage.toString());
					 }
						//按钮置为香灰色状态
						setBackgroundDrawable(R.id.btn_validate, R.drawable.btn_01);
						// Cancels the previous task so only one re-enable is ever pending; the new
						// one fires once after 60000 ms.
						if (timer!= null) {
							if(timerTask!=null){
								timerTask.cancel();
							}
							timerTask=new MyTimerTask();
							timer.schedule(timerTask,60000);//设置60秒后执行	

						}
				  }else{
					 btn_validate.setClickable(true);
					 if(ReturnMessage == null  || "".equals(ReturnMessage) ){
						 MessShow("验证码获取失败！");
					 }else{
						 dialogMessage(UserRegisterRealAct.this, ReturnMessage.toString());
					 }
				    }
				}
			}
		});
		rl_city.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(UserRegisterRealAct.this, UserAreaAct.class);
				startActivity(intent);
			}
		});
		rl_department.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(UserRegisterRealAct.this, UserChoiceDepartmentAct.class);
				startActivity(intent);				
			}
		});
		rl_job.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(UserRegisterRealAct.this, UserChoiceJobAct.class);
				startActivity(intent);				
			}
		});
	}

	/**
	 * Checks fields in a fixed order, shows only the first failing message and returns false.
	 * Example: name filled but city empty gives "医院所在城市没有进行选择！". An empty invitation code returns
	 * true as soon as every earlier check passes.
	 */
	private boolean Validate() {
		bind();
		String MessString=null;
		int flag=0;
		if(TextUtils.isEmpty(RealUserName)){
			MessString = "真实姓名没有填写！";
			flag =1;
		}else if ( !Validator.isCharname(RealUserName)){
			MessString = "真实姓名不能包含特殊字符！";
			flag =1;
		}else if (TextUtils.isEmpty(City) ) {
			MessString = "医院所在城市没有进行选择！";
			flag =1;
		}else if(TextUtils.isEmpty(Hospital)){
			MessString = "医院名称没有填写！";
			flag =1;
		}else if ( !Validator.isCharname(Hospital)){
			MessString = "医院名称不能包含特殊字符！";
			flag =1;
		}else if(TextUtils.isEmpty(Department)){
			MessString = "科室没有进行选择！";
			flag =1;
		}else if (TextUtils.isEmpty(Job)) {
			MessString = "职称没有进行选择！";
			flag =1;
		}else if (TextUtils.isEmpty(GoodIllNess)) {
			MessString = "擅长疾病没有填写！";
			flag =1;
		}else if (!Validator.isPhone(Phone)) {
			MessString = "手机号码没有填写或者格式不正确！";
			flag =1;
		}else if (TextUtils.isEmpty(StrValidate)) {
			MessString = "验证码未填写！";
			flag =1;
		}else if (!StrValidate.equals(GetValidate)) {
			MessString = "验证码填写不正确！";
			flag =1;
		}else if(!PHONE.equals(Phone)){
			MessString = "验证码与手机不匹配！";
			flag =1;
		} else if(TextUtils.isEmpty(InvitationCode)){
			//邀请码可以为空，当前判断邀请码是否正常
			if(flag == 0){
				return true;
			}else{
				return false;
			}
		}else if(InvitationCode!=null && !"".equals(InvitationCode)){
			
			if(!Validator.isInvitationCode(InvitationCode)){
				MessString = "邀请码输入有误！";
				flag =1;
			}
		}
		if(MessString != null){
			MessShow(MessString);
		}
		
		if(flag==1){
			return false;
		}else{
			return true;
		}			
	}

	/**
	 * 绑定值
	 */
	private void bind() {
		// Each text is trimmed, so whitespace-only input counts as empty in Validate().
		RealUserName=et_userNmae.getText().toString().trim();
		City=txt_city.getText().toString().trim();
		Area=txt_area.getText().toString().trim();
		Hospital=et_hospital.getText().toString().trim();
		Department=txt_department.getText().toString().trim();
		Job=txt_job.getText().toString().trim();
		GoodIllNess=et_goodIllness.getText().toString().trim();
		Phone=et_phone.getText().toString().trim();
		StrValidate=et_validate.getText().toString().trim();
		Sex=rdo_male.isChecked()?0:1;
		InvitationCode=et_InvitationCode.getText().toString().trim();
	}

	/**
	 * Built on the main thread as a field, so the drawable reset requested from the timer thread
	 * runs on the UI thread.
	 */
	private Handler handlerbtn = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			setBackgroundDrawable(R.id.btn_validate, R.drawable.verification_nav);				
		};
	};

	/**
	 * One-shot task run on the Timer's own thread; it makes the button clickable and asks
	 * handlerbtn to restore its normal look.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			btn_validate.setClickable(true);
			Message msg = handlerbtn.obtainMessage();
			msg.sendToTarget();
		}
	}
	
	/**
	 * 获取短信验证码
	 * */
	private String getValidate(String phone){
		// Recorded before the request, so PHONE changes even when the request fails.
		PHONE=phone;
		boolean IsSuccess=false;
		String ReturnData="";
		try {
		// The plain JSON is never sent: only its MD5 hash and the "CBCString" entry from
		// Encryption are posted.
		JSONStringer requestJson = new JSONStringer().object()
				.key("SecurityCodeType").value(1)
				.key("Phone").value(phone)
				.key("PlatformType").value(1)
				.endObject();
		
		Map<String, String> encrypted = Encryption
				.getEncryption(requestJson.toString());
		String MD5String = Encryption.getMD5(requestJson.toString());
		String CBCString = encrypted.get("CBCString");

		JSONStringer requestBody = new JSONStringer().object()
				.key("DoctorUserParaHashMd5").value(MD5String)
				.key("DoctorUserParaHashCBC").value(CBCString).endObject();
		JSONObject jsonObject = jsonHelper.postLoading(
				"BookBasis/GetSecurityCodeValidationPhone", requestBody.toString());
		if(jsonObject!=null && !"".equals(jsonObject)){
			IsSuccess=jsonObject.getBoolean("IsSuccess");
			String rm=jsonObject.getString("ReturnMessage");
			if(rm!=null&&!"".equals(rm)){
				ReturnMessage=rm;
			}
		}
		if(IsSuccess){
			// Only a successful response supplies the code; otherwise the local "" is returned.
			ReturnData=jsonObject.getString("ReturnData");
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ReturnData;
	}
	
	/**
	 * 判断用户填写的邀请码是否正确
	 * */
	private void judgeRegisterInvitationCode(String InvitationCode) {
		try {
			JSONStringer requestJson = new JSONStringer().object()
					.key("PlatformType").value(1)
					.key("InviteCode").value(InvitationCode)
					.endObject();
			
			Map<String, String> encrypted = Encryption
					.getEncryption(requestJson.toString());
			String MD5String = Encryption.getMD5(requestJson.toString());
			String CBCString = encrypted.get("CBCString");

			JSONStringer requestBody = new JSONStringer().object()
					.key("ParaHashMd5").value(MD5String)
					.key("ParaHashCBC").value(CBCString).endObject();
			
			JSONObject jsonObject = jsonHelper.postLoading(
					"BookBasis/GetCheckInviteCodeExists", requestBody.toString());
			if(jsonObject!=null && !"".equals(jsonObject)){
				// If the request throws, isY keeps its value from the previous call.
				isY=jsonObject.getBoolean("IsSuccess");
				String rm=jsonObject.getString("ReturnMessage");
				if(rm!=null&&!"".equals(rm)){
					mesY=rm;
				}
			}		
		}catch(Exception e){
			e.printStackTrace();
		}
		//邀请码可以为空，填写了而服务器不认可时不能继续注册
		isCar=!isY && !TextUtils.isEmpty(InvitationCode);
		mesCar=mesY;
	}
	
	/**
	 * 保存填写信息并进入认证页面
	 * */
	private Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			pdDialog.dismiss();
			if (isCar  && ReturnData==1) {
				 MessShow(mesCar);
			} else {
				// 存入作用域
				mPerferences=UserRegisterRealAct.this.getSharedPreferences("myRegister",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor mEditor = mPerferences.edit();
				// Same keys as onPause() except YZM, which keeps its stored value here.
				mEditor.putString("RealUserName", RealUserName)
				.putString("City", City).putString("Area", Area)
				.putString("Hospital", Hospital)
				.putString("Department", Department)
				.putString("DepartmentID", DepartmentID)
				.putString("Job", Job)
				.putString("ZcID", ZcID)
				.putString("GoodIllNess", GoodIllNess)
				.putString("Phone", Phone)
				.putString("StrValidate", StrValidate)
				.putString("SID", SID)
				.putString("CID", CID)
				.putInt("Sex", Sex)	
				.putString("InvitationCode", InvitationCode)
				.commit();
				Intent intent = new Intent(UserRegisterRealAct.this,
						UserRegisterAccreditation.class);
				startActivity(intent);
			}
		}
	};

	
}
