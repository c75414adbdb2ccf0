/*
 * Base screen that the app's screens extend. On creation it records itself as the current screen,
 * joins the application's list of open screens, reads the display size and, if the saved login
 * state says logged in, loads the saved user and its experience state. onResume marks it current
 * again, and onDestroy closes the loading window and leaves the list. The remaining methods are
 * helpers that subclasses call: toasts and dialogs, view shortcuts, network checks, request
 * encryption, image-loader options, and camera, gallery and crop intents. The camera and gallery
 * results return with request codes 1 and 2, and crop results return with the caller's own code.
 */
package com.hk515.cnbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.hk515.common.PropertiesManage;
import com.hk515.entivity.UserLoginInfo;
import com.hk515.http.IJsonLoading;
import com.hk515.http.JsonLoading;
import com.hk515.util.Encryption;
import com.hk515.view.LoadingPopWindow;
import com.hk515.view.ShowDialogView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;

import org.json.JSONObject;

/**
 * 所有界面的基类：登录状态、加载框、提示、网络与图片等公用方法
 */
public class BaseActivity extends Activity {
	/**
	 * Static, so it outlives any single screen. It is set in the instance initializer, in onCreate
	 * and in onResume, and is never cleared, so it names the screen most recently constructed,
	 * created or resumed.
	 */
	private static Activity currentActivity;

	/**
	 * Set in onCreate from the saved state and set to true by loginReguest. While it is false,
	 * info stays null and isExperienceState stays empty.
	 */
	public boolean isLogin;
	public UserLoginInfo info;
	public String isExperienceState = "";
	public PropertiesManage manage = new PropertiesManage();
	public IJsonLoading jsonHelper = new JsonLoading();
	public ProgressDialog pdDialog;
	public int displayWidth;
	public int displayHeight;
	/**
	 * Built lazily by getLoadingWindow, so a screen that never shows a loading window never
	 * creates one.
	 */
	private LoadingPopWindow loadingWindow;

	{
		// 子类的字段初始化里就要用到当前界面
		currentActivity = this;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set again here because another screen may have been constructed since this one's
		// initializer ran.
		currentActivity = this;
		MyApplication.getInstance().addActivity(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		isLogin = manage.IsLogin();
		if (isLogin) {
			// The user is read through the util PropertiesManage, not through the common one held
			// in manage.
			info = new com.hk515.util.PropertiesManage().GetUser();
			isExperienceState = info.getIsExperienceState();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closed here so the pop-up does not outlive its screen.
		dismissLoading();
		MyApplication.getInstance().removeActivity(this);
	}

	public void MessShow(String msg) {
		MessShow(msg, android.widget.Toast.LENGTH_SHORT);
	}

	/** 可在任意线程调用：提示总在界面线程显示 */
	public void MessShow(final String msg, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				android.widget.Toast.makeText(BaseActivity.this, msg, duration).show();
			}
		});
	}

	public String getResource(int id) {
		return getResources().getString(id);
	}

	public void showLoading() {
		getLoadingWindow().show();
	}

	public void showLoading(String msg) {
		getLoadingWindow().show(msg);
	}

	/**
	 * Unlike the other two overloads, this shows a system ProgressDialog kept in pdDialog.
	 * dismissLoading does not close it, so the caller must dismiss pdDialog itself.
	 */
	public void showLoading(String title, String content) {
		pdDialog = ProgressDialog.show(this, title, content);
	}

	private LoadingPopWindow getLoadingWindow() {
		if (loadingWindow == null) {
			loadingWindow = new LoadingPopWindow(this);
		}
		return loadingWindow;
	}

	public void dismissLoading() {
		if (loadingWindow != null) {
			loadingWindow.dismissLoading();
		}
	}

	/**
	 * Throws if id is not in the current layout or is not a TextView. The same applies to the view
	 * helpers below for a missing id.
	 */
	public void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	public void setGone(int id) {
		findViewById(id).setVisibility(View.GONE);
	}

	public void setVisible(int id) {
		findViewById(id).setVisibility(View.VISIBLE);
	}

	public void setBackgroundDrawable(int id, int drawable) {
		findViewById(id).setBackgroundResource(drawable);
	}

	public void setClickBackListener(int id) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * @return 没有网络时为 true
	 */
	public boolean IsConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network. A network that exists but is not
		// connected also counts as none.
		return ni == null || !ni.isConnected();
	}

	/**
	 * @return 1 为2G，2 为3G，0 为WIFI，3 为其他，-1 为无网络
	 */
	public int connectionType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return -1;
		}
		// WiFi is checked before the subtype, so any WiFi network returns 0 whatever subtype it
		// reports. A mobile network on HSPA returns 2, and one whose subtype is in neither list,
		// such as LTE, returns 3.
		if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
			return 0;
		}
		switch (ni.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 1;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return 2;
		default:
			return 3;
		}
	}

	public String myVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// The version name is empty when the package lookup fails.
			return "";
		}
	}

	/**
	 * 用保存的帐号重新登录，由需要的界面实现
	 */
	public void loginRegister() {
	}

	/**
	 * 修改资料成功后，按返回的用户信息重新保存登录状态
	 */
	public void loginReguest(JSONObject response) {
		// A response without ReturnData leaves every login field unchanged. Otherwise the data is
		// saved and the user is read back, so info matches what was stored, and the auto-login
		// flag keeps its stored value, with "1" meaning on. If a step throws, the exception is
		// printed and the fields not yet reached keep their old values.
		JSONObject data = response.optJSONObject("ReturnData");
		if (data == null) {
			return;
		}
		try {
			com.hk515.util.PropertiesManage manage = new com.hk515.util.PropertiesManage();
			manage.Save(data);
			info = manage.GetUser();
			manage.SaveConfig("1".equals(manage.AutoLogin()), info);
			isLogin = true;
			isExperienceState = info.getIsExperienceState();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JSONObject encryption(JSONObject params) {
		// Same as the three-argument form, using the default pair of key names.
		return encryption(params, "DoctorUserParaHashMd5", "DoctorUserParaHashCBC");
	}

	public JSONObject encryption(JSONObject params, String md5Key, String cbcKey) {
		// Returns a new object with two entries: md5Key maps to the MD5 of params' JSON text, and
		// cbcKey maps to the CBCString entry of its encryption. If either step throws, including
		// on null params, the exception is printed and the object holds only the entries put
		// before it, possibly none.
		JSONObject object = new JSONObject();
		try {
			object.put(md5Key, Encryption.getMD5(params.toString()));
			object.put(cbcKey, Encryption.getEncryption(params.toString()).get("CBCString"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	public void setStyleBasic(Activity activity) {
		// Registered under builder id 1, so pushes that use that id show the logo, play the
		// default sound and clear when tapped.
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(activity);
		builder.statusBarDrawable = R.drawable.logo;
		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
		builder.notificationDefaults = Notification.DEFAULT_SOUND;
		JPushInterface.setPushNotificationBuilder(1, builder);
	}

	/**
	 * 未登录时的登录提示，确定后打开 target
	 */
	public void Shopdialog(final Class<?> target) {
		// A screen embedded in a tab host has a parent activity, and the dialog is shown on that
		// parent. The Intent is still started from this screen.
		ShowDialogView.showDialog(getParent() != null ? getParent() : this, getResource(R.string.confirm_login),
				getResource(R.string.confirm), new ShowDialogView.dialogOnClick() {
					@Override
					public void showDialogOnClick() {
						startActivity(new Intent(BaseActivity.this, target));
					}
				});
	}

	public void showDialogToBtn(final Class<?> target, String title, String msg, String okText, String cancelText) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(BaseActivity.this, target));
					}
				}).setNegativeButton(cancelText, null).show();
	}

	public void dialogMessage(Activity context, String msg) {
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
	}

	public void dialog(Activity context, TextView content, AlertDialog.Builder builder) {
		// Restyles the given TextView to 18sp text, 8px vertical padding and centred, then shows
		// it as the entire dialog body with no title or icon. Any title set earlier on the builder
		// is cleared.
		content.setTextSize(18);
		content.setPadding(0, 8, 0, 8);
		content.setGravity(Gravity.CENTER);
		builder.setTitle(null).setView(content).setIcon(0);
		builder.create().show();
	}

	public boolean checkApkExist(Context context, String packageName) {
		try {
			// GET_UNINSTALLED_PACKAGES also matches apps that were removed but kept their data, so
			// such an app counts as present.
			context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 打开另一个应用，带上当前帐号
	 */
	public void otherApp(String packageName, String className) {
		// The login name and password come from the saved settings. Starting the Intent throws
		// ActivityNotFoundException if that component is not installed, which checkApkExist can
		// test first.
		com.hk515.util.PropertiesManage manage = new com.hk515.util.PropertiesManage();
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(packageName, className));
		intent.putExtra("appjump", 1);
		intent.putExtra("LoginName", manage.getLoginName());
		intent.putExtra("password", manage.getPwd());
		startActivity(intent);
	}

	/**
	 * 删除文件夹及其内容
	 */
	public void delFolder(String path) {
		// Deletes depth first: children go before their folder, because File.delete does not
		// remove a non-empty directory. A plain file has null listFiles and is simply deleted.
		// Failed deletes are ignored.
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delFolder(child.getPath());
			}
		}
		file.delete();
	}

	/**
	 * @return 存储卡上的空间够放 size 字节时为 true
	 */
	public boolean getAvailSDSize(int size) {
		// The comparison is strict, so a size equal to the free bytes returns false. An int size
		// limits the check to just under 2 GB.
		return Environment.getExternalStorageDirectory().getUsableSpace() > size;
	}

	/**
	 * 服务端的图片路径转为可加载的地址
	 */
	public String GetPucUrl(String path) {
		// Any path starting with http, including https, is returned unchanged. Otherwise a leading
		// slash is dropped before request_url is prepended, so "/img/a.jpg" becomes request_url
		// followed by "img/a.jpg". A null path throws.
		if (path.startsWith("http")) {
			return path;
		}
		return getString(R.string.request_url) + (path.startsWith("/") ? path.substring(1) : path);
	}

	/**
	 * The same drawable is shown while loading, for an empty URI and on failure. Images are cached
	 * both in memory and on disk.
	 */
	private DisplayImageOptions options(int image) {
		return new DisplayImageOptions.Builder().showImageOnLoading(image).showImageForEmptyUri(image)
				.showImageOnFail(image).cacheInMemory(true).cacheOnDisk(true).build();
	}

	public DisplayImageOptions getOptionsBook() {
		return options(R.drawable.book);
	}

	public DisplayImageOptions getBookImg() {
		return options(R.drawable.book);
	}

	public DisplayImageOptions getOptionsPic() {
		return options(R.drawable.icon_photo_doctor_default);
	}

	public DisplayImageOptions getOptionsZZ() {
		return options(R.drawable.pic_zj);
	}

	/** 拍照，结果存到 uri */
	public void doPickPhotoAction2(Uri uri) {
		// Uses request code 1. The camera writes the image to uri rather than returning it in the
		// result Intent.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, 1);
	}

	/** 从相册选图并裁剪，结果存到 uri */
	public void doPickPhotoAction(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		// Uses request code 2. The crop size is the screen's pixel size, so it relies on onCreate
		// having set displayWidth and displayHeight.
		putCrop(intent, displayWidth, displayHeight, uri);
		startActivityForResult(intent, 2);
	}

	public void cropImageUri(Uri uri, int outputX, int outputY, int requestCode, Uri output) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		putCrop(intent, outputX, outputY, output);
		startActivityForResult(intent, requestCode);
	}

	private void putCrop(Intent intent, int outputX, int outputY, Uri output) {
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		// With return-data false and EXTRA_OUTPUT set, the cropped image is written to output as
		// JPEG instead of being sent back as a bitmap in the result Intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("outputFormat", "JPEG");
	}
}
