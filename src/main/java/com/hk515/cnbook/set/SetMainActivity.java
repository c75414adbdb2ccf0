/*
 * Settings screen with rows for profile, password, certificate number, about, app recommendations,
 * another app and a version check, plus a login or logout button picked from the inherited login
 * state. prepareView and initClick run once in onCreate, and onRestart re-reads the login state
 * and toggles the buttons again. Two Volley GETs to the same version endpoint, both tagged with
 * this class's simple name, drive the update badge (getNotRead) and the manual check
 * (validateUpdate, which opens showWindow). onStop cancels every request with that tag.
 */
package com.hk515.cnbook.set;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.MyApplication;
import com.hk515.cnbook.R;
import com.hk515.cnbook.download.DownloadService;
import com.hk515.cnbook.user.UserLoginActivity;
import com.hk515.upgrad.DoctorManager;
import com.hk515.upgrad.UpdateManager;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.PropertiesManage;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;
import com.hk515.view.ShowDialogView;

import org.json.JSONObject;

/**
 * 设置
 */
public class SetMainActivity extends BaseActivity {
	/**
	 * Rows of the settings list, looked up in prepareView and given listeners in initClick.
	 */
	private View set_individualData, set_appRecommend, set_about, set_upPwd, set_credentialsNumber, set_version, set_appJump;
	private TextView mTitleView;
	private UpdateManager mUpdateManager;
	private Button btn_cancel, btn_login;
	private PopupWindow popupWindow;
	private TextView pao_upgroup;
	private boolean isTrue;
	private SharedPreferences mPerferences;
	private int setpao;
	
	/**
	 * Time of the last back press that showed the exit hint; because it starts at 0, the first
	 * press always shows the hint.
	 */
	private long exitTime = 0;
	private String serverCode = "";
	/**
	 * Default update prompt, replaced by the server's ReturnMessage whenever a check succeeds.
	 */
	private String updateMsg = "有新版本发布是否现在更新?";
	/**
	 * Set to the installed versionName by validateUpdate, then rewritten in place with dots
	 * expanded during a successful check.
	 */
	private String versionCode = "";// 当前软件的版本号
	private String versionName = "";
	/**
	 * Padded comparison strings built by validateUpdate: version for the installed build and
	 * version2 for the server's.
	 */
	private String version = "";
	private String version2 = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_main);
		prepareView();
		initClick();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first ACTION_DOWN with zero repeats is handled, so holding the key down does
		// not trigger the exit.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			// Example: a press at 10000 ms sets exitTime; a press at 11500 ms is 1500 ms later,
			// not over 2000, so it goes home and exits; a press at 12500 ms would show the hint
			// again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				MyApplication.getInstance().exit();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void prepareView() {
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText(R.string.bottom_3);
		set_individualData = findViewById(R.id.set_individualData);
		set_appRecommend = findViewById(R.id.set_application);
		set_about = findViewById(R.id.set_about);
		set_upPwd = findViewById(R.id.set_upPwd);
		set_credentialsNumber = findViewById(R.id.set_credentialsNumber);
		set_version = findViewById(R.id.set_version);
		set_appJump = findViewById(R.id.rela_linemge);
		btn_cancel = (Button) findViewById(R.id.setbtn_cancel);
		btn_login = (Button) findViewById(R.id.setbtn_login);
		pao_upgroup = (TextView) findViewById(R.id.pao_upgroup);

		setGone(R.id.title_right);
		setGone(R.id.title_back);
		
		// Exactly one of the logout and login buttons is visible, chosen from the inherited
		// isLogin.
		if (isLogin) {
			btn_cancel.setVisibility(View.VISIBLE);
			btn_login.setVisibility(View.GONE);
		} else {
			btn_cancel.setVisibility(View.GONE);
			btn_login.setVisibility(View.VISIBLE);
		}
		// Starts the badge check as soon as the views are bound.
		getNotRead();
	}

	private void initClick() {
		set_appJump.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Takes the jump only when that package is installed: a confirm dialog launches
				// its InitActivity through otherApp, otherwise DoctorManager shows its notice
				// dialog.
				if (checkApkExist(SetMainActivity.this, "com.hk515.docclient")) {
					ShowDialogView.showDialog(SetMainActivity.this, "立即跳转文献、指南检索应用“医客”？", "确定", new ShowDialogView.dialogOnClick() {
						@Override
						public void showDialogOnClick() {
							otherApp("com.hk515.docclient", "com.hk515.docclient.InitActivity");
						}
					});
				} else {
					DoctorManager doctor = new DoctorManager(SetMainActivity.this);
					doctor.showNoticeDialog();
				}

			}
		});
		set_credentialsNumber.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the cached isLogin, refreshed only in onRestart, unlike the profile row
				// below, which re-reads it on each click.
				if (isLogin) {
					Intent intent = new Intent(SetMainActivity.this, SetUpCertificateNumberActivity.class);
					startActivity(intent);
				} else { // 未登陆状态
					Intent intent = new Intent(SetMainActivity.this, UserLoginActivity.class);
					startActivity(intent);
				}
			}
		});
		// 设置个人资料
		set_individualData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isLogin = manage.IsLogin();
				if (isLogin) {
					Intent intent = new Intent(SetMainActivity.this, SetIndividualDataActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(SetMainActivity.this, UserLoginActivity.class);
					startActivity(intent);
				}
			}
		});
		set_upPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isLogin) {
					// A logged-in user may change the password only when isExperienceState is "2";
					// any other value shows the review-in-progress message.
					if(isExperienceState.equals("2")){
						Intent intent = new Intent(SetMainActivity.this, SetUpPwdActivity.class);
						startActivity(intent);
					}else{
						MessShow("请稍后，您的帐号正在审核中！");
					}
				} else { 
					// 未登陆状态
					Intent intent = new Intent(SetMainActivity.this, UserLoginActivity.class);
					startActivity(intent);
				}
			}
		});

		set_version.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When IsConnection() returns true the network message is shown; only a false
				// result runs the update check.
				if (IsConnection()) {
					MessShow("无法连接网络,请检查您的手机网络设置!");
				} else {
					validateUpdate();
				}
			}
		});

		set_about.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SetMainActivity.this, SetAboutActivity.class);
				startActivity(intent);
			}
		});

		set_appRecommend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SetMainActivity.this, SetAppRecommendActivity.class);
				startActivity(intent);
			}
		});
		
		btn_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SetMainActivity.this, UserLoginActivity.class);
				startActivity(intent);
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A fresh PropertiesManage shadows the inherited manage, and the login state is
				// read again before the confirm dialog.
				final PropertiesManage manage = new PropertiesManage();
				isLogin = manage.IsLogin();
				try {
					if (isLogin) {
						ShowDialogView.showDialog(SetMainActivity.this, "是否退出登录？",
								"确定", new ShowDialogView.dialogOnClick() {

									@Override
									public void showDialogOnClick() {
										// Only when logoff returns true are the download manager
										// cleared, the config removed and MainActivity started
										// before this screen finishes; on false nothing changes.
										boolean res = manage.logoff();
										if (res) {
											DownloadService.deleDownloadManager(SetMainActivity.this);
											manage.RemoveConfig(false);
											Intent intent = new Intent(SetMainActivity.this, MainActivity.class);
											startActivity(intent);
											finish();
										}
									}
								});
					} else {
						Intent intent = new Intent(SetMainActivity.this, UserLoginActivity.class);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** 进行版本跟新检测 */
	private void validateUpdate() {
		// The loading dialog opened here is dismissed by whichever listener receives the response
		// or error.
		showLoading("检测新版本...");
		PackageManager pmManager = this.getPackageManager();
		try {
			// The installed versionName is both sent as the ver parameter and compared with the
			// server's ReturnCode.
			PackageInfo pinfo = pmManager.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionCode = pinfo.versionName;
			String URL = getString(R.string.request_url)+"BookBasis/GetAndroidVersionCode?ver="+versionCode;
			MyJsonObjectRequest request=new MyJsonObjectRequest(Request.Method.GET,URL,null,new Response.Listener<JSONObject>(){

				@Override
				public void onResponse(JSONObject response) {
					dismissLoading();
					String returnMessage = "您的网络不太给力，请稍候再试！";
					try {
						if ((!response.equals("")) && (response != null)) {
							// IsSuccess, ReturnMessage and ReturnCode must all be present; a
							// missing key throws a JSONException that is caught below and only
							// printed.
							boolean IsSuccess = response.getBoolean("IsSuccess");
							String sm = response.getString("ReturnMessage");
							// A non-empty ReturnMessage replaces the generic network text shown
							// when IsSuccess is false.
							if (sm != null && !"".equals(sm)) {
								returnMessage = sm;
							}
							if (IsSuccess) {
								updateMsg = response.getString("ReturnMessage");
								serverCode = response.getString("ReturnCode");
								// Must be created before showWindow, because its download button
								// calls mUpdateManager.showDownloadDialog.
								mUpdateManager = new UpdateManager(SetMainActivity.this);
								// Replacing each dot with "////" then splitting on "/" drops the
								// separators; each piece is padded to five digits, so "1.2.10"
								// compares part by part with "1.2.9".
								versionCode = versionCode.replaceAll("\\.", "////");
								serverCode = serverCode.replaceAll("\\.", "////");
								// Worked example: "1.2.10" becomes "1////2////10", and split keeps
								// the inner empty pieces, giving "1","","","","2","","","","10";
								// each empty piece pads to "00000", so two versions with the same
								// number of dots yield strings of equal length.
								String[] code = versionCode.split("/");
								String[] code2 = serverCode.split("/");
								version = "";
								version2 = "";
								for (int i = 0; i < code.length; i++) {
									// Padding trace: "00000"+"10" is "0000010", and substring(2)
									// leaves "00010"; a piece longer than five characters keeps
									// only its last five, so "123456" becomes "23456".
									version += ("00000"+code[i]).substring(code[i].length());
								}
								for (int i = 0; i < code2.length; i++) {
									version2 += ("00000"+code2[i]).substring(code2[i].length());
								}
								// The padded strings compare as the numbers: "...00010" sorts after
								// "...00009", so 1.2.10 counts as newer than 1.2.9.
								if (version2.compareTo(version) > 0) {
									showWindow(updateMsg, "下载", "以后再说");
								} else if (version.compareTo(version2) == 0) {
									MessShow("当前已经是最新版本无需更新!");
								} else {
									MessShow("当前已经是最新版本无需更新!");
								}
							} else {
								MessShow(returnMessage);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}},new Response.ErrorListener(){

					@Override
					public void onErrorResponse(VolleyError arg0) {
						dismissLoading();
						// The error text comes from VolleyErrorHelper for the received
						// VolleyError.
						MessShow(VolleyErrorHelper.getMessage(arg0, SetMainActivity.this));
					}});
			// Same tag as in getNotRead, so onStop's cancelAll stops both requests.
			request.setTag(SetMainActivity.class.getSimpleName());
			VolleyTool  volley =VolleyTool.getInstance(this);
			volley.getmRequestQueue().add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Here the roles are reversed from validateUpdate: the local version holds the server's padded
	 * code and version2 the installed one, and both locals shadow the fields of the same names.
	 */
	public void getNotRead() {
		// Re-read from myVersion on every call, because onResponse overwrites versionName with its
		// dot-expanded form.
		versionName = myVersion();
		String URL = getString(R.string.request_url)+"BookBasis/GetAndroidVersionCode?ver="+versionName;
		MyJsonObjectRequest request=new MyJsonObjectRequest(Request.Method.GET,URL,null,new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				try {
					String version = "";
					String version2 = "";

					if ((!response.equals("")) && (response != null)) {
						String versionCode = response.getString("ReturnCode").replaceAll("\\.", "////");
						versionName = versionName.replaceAll("\\.", "////");

						String[] code = versionCode.split("/");
						String[] code2 = versionName.split("/");
						for (int i = 0; i < code.length; i++) {
							version += ("00000"+code[i]).substring(code[i].length());
						}
						for (int i = 0; i < code2.length; i++) {
							version2 += ("00000"+code2[i]).substring(code2[i].length());
						}
						if (version.compareTo(version2) > 0) {//有新的
							// Badge example: server "1.3" against installed "1.2" pads to a
							// greater string, so the badge shows; equal or older server versions
							// hide it.
							pao_upgroup.setVisibility(View.VISIBLE);
						} else if (version.compareTo(version2) == 0) {
							pao_upgroup.setVisibility(View.GONE);
						} else {
							pao_upgroup.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}},new Response.ErrorListener(){

				// A failed request leaves the badge in whatever state it already had.
				@Override
				public void onErrorResponse(VolleyError arg0) {
					
				}
				
			});
		request.setTag(SetMainActivity.class.getSimpleName());
		VolleyTool  volley =VolleyTool.getInstance(this);
		volley.getmRequestQueue().add(request);
	}

	/**
	 * Builds a new full-screen PopupWindow from toast_request on every call, fills in the title,
	 * content and button labels, and centres it on the window holding txt_upgroups.
	 */
	private void showWindow(String content, String strCommint, String strCancel) {
		popupWindow = null;
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.toast_request, null);
			popupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
			TextView txt_content = (TextView) view.findViewById(R.id.txt_content);
			txt_title.setText("软件更新");
			txt_content.setText(content);
			btn_ok.setText(strCommint);
			btn_cancel.setText(strCancel);

			btn_ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Starts the download dialog through the UpdateManager that validateUpdate
					// created, then closes the popup.
					mUpdateManager.showDownloadDialog();
					popupWindow.dismiss();
				}
			});

			btn_cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
		}
		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
		popupWindow.showAtLocation((View) findViewById(R.id.txt_upgroups), Gravity.CENTER, 0, 0);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to this screen, the network message is shown when IsConnection() returns true;
		// otherwise login state, isExperienceState (empty when logged out), the buttons and the
		// badge are all refreshed.
		if (IsConnection()) {
			MessShow("无法连接网络,请检查您的手机网络设置!");
		} else {
			isLogin = manage.IsLogin();
			// isExperienceState is read from the stored user only when logged in, and set to an
			// empty string otherwise.
			isExperienceState = isLogin ? new PropertiesManage().GetUser().getIsExperienceState() : "";
			if (isLogin) {
				btn_cancel.setVisibility(View.VISIBLE);
				btn_login.setVisibility(View.GONE);
			} else {
				btn_cancel.setVisibility(View.GONE);
				btn_login.setVisibility(View.VISIBLE);
			}
			getNotRead();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling by tag stops Volley from delivering any pending response once the screen is
		// no longer visible.
		if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
			VolleyTool.getInstance(this).getmRequestQueue().cancelAll(SetMainActivity.class.getSimpleName());
		}
	}
}
