/*
 * Splash screen shown at launch: it runs a one-time rewrite of the download table, reads the
 * installed version, and, if the network check passes, asks the server for its latest version and
 * compares the two as zero-padded strings. Depending on the server flags it shows a forced or
 * optional update popup, starts the APK download through UpdateManager, or goes straight to
 * auto-login. loginRegister and locationHref are the shared exits, and the jumped flag lets
 * locationHref open MainActivity only once, however many paths reach it. mUpdateManager is created
 * only inside the version response, so the download dialog depends on that response arriving
 * first.
 */
package com.hk515.cnbook;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.entivity.UserLoginInfo;
import com.hk515.upgrad.UpdateManager;
import com.hk515.util.Encryption;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.PropertiesManage;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class InitActivity extends BaseActivity {
	/**
	 * Captured when the activity object is constructed; it is the context given to UpdateManager
	 * and the one used to write the per-version "prompt shown" preference.
	 */
	private BaseActivity activity=(BaseActivity)BaseActivity.getCurrentActivity();
	private String upgradestr = "有新版本发布是否现在更新?";
	/**
	 * Update mode from the server, read only when IsForce is false: 1 forced, 2 optional, 4 shown
	 * once per build, 0 and 3 skip the prompt.
	 */
	private int ReturnData=0;
	/**
	 * Non-empty once the ReturnData==4 prompt has been acknowledged for the current versionCode;
	 * it is read once in onCreate.
	 */
	private String upString="";
	boolean IsForce=true;
	PropertiesManage manage = new PropertiesManage();
	String serverVersionCode="";
	private String versionName="";
	private int versionCode;
	/**
	 * Set to 1 when the forced popup's download button is pressed; the progress dialog's cancel
	 * button then stops short of login and the home screen.
	 */
	private int flag=0;
	private boolean jumped=false;//已安排跳转到首页
	private static final String SHAREDPREFERENCES_NAME = "toast_first_pref";

	@SuppressWarnings("unused")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the download-state rewrite finishes before any UI is
		// built.
		dbUpgrade();
		this.setTheme(android.R.style.Theme_NoTitleBar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置activity 没有标题
		setContentView(R.layout.init);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//获取版本号格式
		PackageManager pm = getPackageManager();
		try {
		PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
		versionCode = pi.versionCode;	
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		//判断是否弹出过版本更新框
        SharedPreferences sp = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
        // The key includes versionCode, so a newly installed build reads an empty value and the
        // once-only prompt can appear again.
        upString =sp.getString("upString"+versionCode, "");  
		// When IsConnection() returns true the code shows the no-network message and jumps, with
		// no version check and no login.
		if(IsConnection()){//判断有无网络
			MessShow("无法连接网络,请检查您的手机网络设置!");//提示语
			locationHref();//跳转到首页
		}else{
			int type=connectionType();
			if(type==1||type==2){
				Toast.makeText(this, "当前为2G网络或是3G网络，为确保您能正常使用该软件请在WIFI下运行！", Toast.LENGTH_SHORT).show();
			}
			// Login and the jump to the home screen continue from this request's callbacks.
			getNotRead();//请求是否弹出版本更新框
		}
	}

	private SharedPreferences shaPreferences;
	private final String IS_FIRST_USE="IS_FIRST_USE";
	/**
	 * Runs once per install: the flag lives in this activity's own preferences and is written with
	 * apply() before the SQL runs, so a failed update is not retried on later launches. Rows in
	 * state 4 become state 5, and the DbUtils handle is closed in finally whether or not the
	 * update throws.
	 */
	private void dbUpgrade() {
		shaPreferences = getPreferences(MODE_PRIVATE);
		boolean isFirstUse=shaPreferences.getBoolean(IS_FIRST_USE,true);
		if(isFirstUse){
			shaPreferences.edit().putBoolean(IS_FIRST_USE,false).apply();
			//首次启动时将下载记录中状态4统一改为5
			DbUtils db = DbUtils.create(getApplicationContext());
			String pauseStr = "UPDATE com_hk515_cnbook_download_DownloadInfo SET STATE = 5 WHERE STATE = 4";
			try {
				db.execNonQuery(pauseStr);
			} catch (DbException e) {
				e.printStackTrace();
			}finally{
				db.close();
			}
		}
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		Intent intent = new Intent(InitActivity.this,MainActivity.class);
		startActivity(intent);
	}
	private void locationHref() {
		if(jumped){//loginRegister也会调用，只跳转一次
			return;
		}
		jumped=true;
		final Intent intent = new Intent(InitActivity.this, MainActivity.class);//显示3秒后跳转到首页
		intent.putExtra("flags", 1);
		// The Timer fires on a background thread after 3000 ms, and startActivity and finish are
		// called from there; later calls do nothing because jumped is already true.
		Timer timer = new Timer();
		TimerTask tast = new TimerTask(){
			public void run(){
				startActivity(intent);
				InitActivity.this.finish();
			}
		};
		timer.schedule(tast, 3000);
	}
	/**
	 * 获取当前版本号
	 */
	@Override
	public String myVersion() {
		PackageManager pm;
		PackageInfo pi;
		String version = "";
		try {
			pm = this.getPackageManager();
			pi = pm.getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	private PopupWindow popupWindow = null;
	/**
	 * Two-button update popup whose behaviour is chosen by the cancel label: "知道了" is the
	 * once-only mode (ReturnData 4), "以后再说" the optional mode (2). It resets flag to 0, so
	 * cancelling the download later still goes on to login.
	 */
	private void showWindow(final String content, final String strCommint,final String strCancel) {
		flag=0;
		// Nulling first means a fresh view is inflated on every call, so the null check below is
		// always true.
		popupWindow = null;
		if (popupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.toast_request, null);
			// 初始化PopupWindow
			popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);

			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			TextView txt_title=(TextView)view.findViewById(R.id.txt_title);
			TextView txt_content=(TextView)view.findViewById(R.id.txt_content);
			txt_title.setText("检测到新版本");
			txt_content.setText(content);
			btn_ok.setText(strCommint);
			btn_cancel.setText(strCancel);
			btn_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// In once-only mode, login starts alongside the download and the prompt is
					// recorded for this versionCode; both modes then start the download.
					if(strCancel.equals("知道了")){//知道了按钮
						loginRegister();
						SharedPreferences sp = activity.getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
						Editor editor = sp.edit();
						editor.putString("upString"+versionCode, "upString"+versionCode);
						editor.commit();
					}
					showDownloadDialogToInit();
					popupWindow.dismiss();
				}
			});
			btn_cancel.setOnClickListener(new OnClickListener() {//取消按钮
				@Override
				public void onClick(View view) {
					// Optional mode logs in and jumps; once-only mode records the prompt as shown
					// and jumps without calling loginRegister.
					if(strCancel.equals("以后再说")){
						loginRegister();
						locationHref();
					}else{
						SharedPreferences sp = activity.getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
						Editor editor = sp.edit();
						editor.putString("upString"+versionCode, "upString"+versionCode);
						editor.commit();
						locationHref();
					}
					popupWindow.dismiss();//关闭
				}
			});
		}
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
		// Anchored to the welcome view of R.layout.init, so setContentView must already have run.
		popupWindow.showAtLocation((View) findViewById(R.id.welcome), Gravity.CENTER, 0, 0); 

	}

	/**
	 * Forced-update popup with only a download button; pressing it sets flag to 1 before the
	 * download starts.
	 */
	private void showWindow(final String content,final String strCommint) {
		popupWindow = null;
		if (popupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.show_force, null);
			// 初始化PopupWindow
			popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			TextView txt_title=(TextView)view.findViewById(R.id.txt_title);
			TextView txt_content=(TextView)view.findViewById(R.id.txt_content);
			txt_title.setText("检测到新版本");
			txt_content.setText(content);
			btn_ok.setText(strCommint);
			btn_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					flag=1;
					showDownloadDialogToInit();
					popupWindow.dismiss();
				}
			});


		}
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
		popupWindow.showAtLocation((View) findViewById(R.id.welcome), Gravity.CENTER, 0, 0);

	}
	private UpdateManager mUpdateManager;
	/**
	 * Reuses mUpdateManager's dialog and mProgress fields for a 0–100 progress dialog, then starts
	 * downloadApk. mUpdateManager is assigned only in the version response, so this must run after
	 * that response.
	 */
	public void showDownloadDialogToInit(){
		mUpdateManager.dialog = new AlertDialog.Builder(this).create();
		mUpdateManager.dialog.setCanceledOnTouchOutside(false);
		mUpdateManager.dialog.show();
		Window window = mUpdateManager.dialog.getWindow();
		window.setContentView(R.layout.progress);
		mUpdateManager.mProgress = ((ProgressBar)window.findViewById(R.id.progress_bg));
		mUpdateManager.mProgress.setMax(100);
		mUpdateManager.mProgress.setProgress(0);
		mUpdateManager.mProgress.setIndeterminate(false);
		Button btn_ok = (Button)window.findViewById(R.id.btn_ok);
		btn_ok.setText("取消");
		btn_ok.setOnClickListener(new OnClickListener( ) {
			@Override
			public void onClick(View v) {
				// In the optional modes, cancelling goes on to login and the home screen; after a
				// forced prompt (flag 1) the dialog just closes and the app stays on the splash.
				if(flag!=1){
					loginRegister();
					locationHref();
				}
				mUpdateManager.dialog.dismiss();
				mUpdateManager.interceptFlag = true;
			}
		});
		//downLoadApk
		mUpdateManager.downloadApk();
		//click back button can't cancel
		mUpdateManager.dialog.setCancelable(false);
	}

	/**
	 * 请求服务端版本信息，判断是否需要更新
	 */
	public void getNotRead() {
		// versionName is used in the URL and rewritten in place during the comparison below, so
		// each call starts again from myVersion.
		versionName=myVersion();
		// 构造请求地址
		String URL = getString(R.string.request_url)+ "BookBasis/GetAndroidVersionCode?ver="+versionName;//请求地址方法名
		MyJsonObjectRequest notReadRequest = new MyJsonObjectRequest(
				Method.GET, URL, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				Log.i("response", jsonObject.toString());//控制台打印返回数据
				if (jsonObject == null) {
				} else {
					String serverVersion="";
					String localVersion="";
					try {
						if (!"".equals(jsonObject)) {
							boolean IsSuccess = jsonObject.getBoolean("IsSuccess");
							if (IsSuccess) {
								serverVersionCode = jsonObject.getString("ReturnCode");//版本号
								upgradestr = jsonObject.getString("ReturnMessage");//消息内容
								ReturnData=jsonObject.getInt("ReturnData");//更新状态码
								IsForce=jsonObject.getBoolean("IsForce");
								mUpdateManager = new UpdateManager(activity);//实例化更新控件
								// Each "." becomes four slashes, and split("/") keeps the empty
								// pieces between them, so "1.2.10" gives
								// ["1","","","","2","","","","10"]. Each piece is left-padded to
								// five characters: ("00000"+"10").substring(2) is "00010" and an
								// empty piece gives "00000". String compareTo then orders versions
								// numerically for segments of up to five digits, and "1.2.1" ranks
								// above "1.2" because the longer string shares its prefix.
								serverVersionCode=serverVersionCode.replaceAll("\\.", "////");
								String[] serverParts=serverVersionCode.split("/");
								versionName=versionName.replaceAll("\\.", "////");
								String[] localParts=versionName.split("/");
								for(int i=0;i<serverParts.length;i++){
									serverVersion=serverVersion+("00000"+serverParts[i]).substring(serverParts[i].length());
								}
								for(int i=0;i<localParts.length;i++){
									localVersion=localVersion+("00000"+localParts[i]).substring(localParts[i].length());
								}
								//判断当前版本号和接口返回的版本号谁高谁低（每段补足5位后拼接，按位比较）
								if(serverVersion.compareTo(localVersion)>0){//当前接口返回的版本号高于当前版本号否即是有新版本
									// IsForce overrides ReturnData: a forced update ignores the
									// mode code.
									if (IsForce) {//判断是否强制更新
										showWindow(upgradestr,"下载新版本");										
									} else {//根据ReturnData判断是否显示
										if (ReturnData==1) {//判断是否强制更新
											showWindow(upgradestr,"下载新版本");										
										} else if(ReturnData==2){
											showWindow(upgradestr,"下载新版本","以后再说");
										}else if(ReturnData==3){
											loginRegister();
											locationHref();
										}else if(ReturnData==4){//一次
											// The prompt shows only while no acknowledgement is
											// stored for this versionCode.
											if(upString==null||"".equals(upString)){
												showWindow(upgradestr,"下载新版本","知道了");
											}else{
												loginRegister();
												locationHref();
											}	
										}else if(ReturnData==0){//忽略本次	
											loginRegister();
											locationHref();
										}										
									}									
								}else if(serverVersion.compareTo(localVersion)==0){//当前版本就是最新版本
									loginRegister();
								}else{//接口返回的版本号小于当前版本号
									loginRegister();									
								}
							} else {//读取失败
								loginRegister();
								locationHref();		
							}
						}
					} catch (Exception ex) {//捕获异常
						// A missing key or a wrong type in the response lands here and jumps
						// without login.
						ex.getStackTrace();
						locationHref();//读取失败也跳转到首页
					}
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// A failed version request jumps without attempting login.
				locationHref();
				MessShow(VolleyErrorHelper.getMessage(volleyError, InitActivity.this));
			}
		});
		// Tagging with the class name lets requests from this screen be cancelled as a group
		// through the queue.
		notReadRequest.setTag(InitActivity.class.getSimpleName());
		VolleyTool.getInstance(this).getmRequestQueue().add(notReadRequest);
	}
	/**
	 * Logs in when auto-login is "1" or the activity was started with appjump=1; with appjump, the
	 * intent's credentials replace the stored ones when LoginName differs. Otherwise the stored
	 * user is logged off. On success the returned user data is saved, the JPush alias is set to
	 * the user ID and setStyleBasic is applied.
	 */
	public void loginRegister(){	
		PropertiesManage manage=new PropertiesManage();
		String loginname=manage.getLoginName();
		String mpw =manage.getPwd();
		String autoLogin=manage.AutoLogin();
		Intent intent=getIntent();
		int appJump=intent.getIntExtra("appjump", 0);
		if(appJump==1){
			String loginname1=intent.getStringExtra("LoginName");
			String loginPwd1=intent.getStringExtra("password");
			if(loginname1.equals(loginname)){
			}else{
				loginname=loginname1;
				mpw=loginPwd1;
			}
		}
		if(autoLogin.equals("1")||appJump==1){
			if(loginname==null||mpw==null||"".equals(loginname)||"".equals(mpw)){
				locationHref();
			}else{
				JSONObject jsonObject = null;
				try {
					JSONStringer vehicleJson = new JSONStringer()
							.object()
							.key("Username").value(loginname)
							.key("Password").value(mpw)
							.key("PlatformType").value(2l)
							.key("AppVersion").value(myVersion())
							.endObject();

					// The credential JSON is not sent in plain form: its CBC-encrypted string and
					// its MD5 go under the two hash keys instead.
					Map<String,String> encryption = Encryption.getEncryption(vehicleJson.toString());
					String MD5 = Encryption.getMD5(vehicleJson.toString());
					String CBC = encryption.get("CBCString");

					JSONStringer vehicl = new JSONStringer().object()
							.key("DoctorUserParaHashCBC").value(CBC)
							.key("DoctorUserParaHashMd5").value(MD5)
							.endObject();


					jsonObject = new JSONObject(vehicl.toString());
				// 构造请求地址
				String URL =getString(R.string.request_url)+ "BookBasis/DoctorLogin";
				MyJsonObjectRequest loginRequest = new MyJsonObjectRequest(
						Method.POST, URL, jsonObject,
						new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// The default failure text is replaced by ReturnMessage unless that is
						// empty or the literal "null".
						String meg=getResources().getString(R.string.request_faild);
						if (jsonObject.equals("") || jsonObject == null) {
						} else {
							try {
								boolean IsSuccess = jsonObject.getBoolean("IsSuccess");
								String sm = jsonObject.getString("ReturnMessage");
								if (sm!=null && !"".equals(sm) &&!"null".equals(sm)) {
									meg = sm;
								}
								if (IsSuccess) {
									JSONObject object = jsonObject.getJSONObject("ReturnData");
									manage.Save(object);
									UserLoginInfo userLoginInfo = manage.GetUser();
									// Logins started by appjump save their config with false, and
									// normal auto-logins with true.
									if(appJump==1){
										manage.SaveConfig(false, userLoginInfo);
									}else{
										manage.SaveConfig(true, userLoginInfo);
									}
									JPushInterface.setAliasAndTags(getApplicationContext(), userLoginInfo.getNewUserID(), null);
									setStyleBasic(InitActivity.this);
								} else {
									MessShow(meg);

								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// The jump runs after success, after a server-reported failure and after a
						// JSON parsing error.
						locationHref();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						MessShow(VolleyErrorHelper.getMessage(volleyError,InitActivity.this));
						locationHref();
					}
				});
				loginRequest.setTag(InitActivity.class.getSimpleName());
				VolleyTool.getInstance(this).getmRequestQueue().add(loginRequest);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			//如果未开启自动登录则清空用户信息
			manage.logoff();
			locationHref();
		}
	}
}
