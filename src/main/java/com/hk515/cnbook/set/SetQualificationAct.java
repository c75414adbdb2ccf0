/*
 * Lets a logged-in user pick a certificate photo by camera or album, preview it, upload it, and
 * refresh the stored login before closing. The picker menu starts the capture, onActivityResult
 * decodes the cropped file into photo, and the confirm button sends it on a worker thread through
 * sentdata. Results return to the UI thread through handler_sent, whose acknowledgement dialog
 * starts loginRegister; handler_login then clears mfilter and finishes on success. The fields
 * mfilter (1 once an upload has started) and flags (2 when the user leaves during it) decide which
 * of these steps run.
 */
package com.hk515.cnbook.set;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.Encryption;
import com.hk515.common.PropertiesManage;
import com.hk515.view.SelectPicPopupWindow;
import com.hk515.entity.UserLogin;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 资格证书图片上传
 * 
 */
public class SetQualificationAct extends BaseActivity {
	private ImageView imag_pic;
	private Button title_back, btn_getpic, btn_confirm;
	private Uri imageUri;
	/**
	 * Camera target; onCreate parses it into imageUri, which is the source handed to cropImageUri.
	 */
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";// 用于保存调用相机拍照后所生成的文件
	/**
	 * Output of the crop or album pick; case 2 of onActivityResult decodes photo from it, and the
	 * local preview receives it as ImgPath.
	 */
	private Uri uri;// 保存调用相机拍照后所生成的文件输出路径
	/**
	 * Base64 text of the compressed photo, filled by sentdata just before it builds the upload
	 * request.
	 */
	private String SourceStream = null;
	/**
	 * Non-null means a new picture is ready; this enables the confirm button and switches an image
	 * tap to the local preview.
	 */
	private Bitmap photo = null;
	// 实例化SelectPicPopupWindow
	private SelectPicPopupWindow menuWindow;
	/**
	 * Set to 1 after the upload dialog is acknowledged and to 2 when the user leaves while mfilter
	 * is 1; with 2, handler_sent skips its dialog because a re-login is already running.
	 */
	private int flags = 0;
	/**
	 * Set to 1 when an upload starts, so a second confirm tap is ignored and leaving triggers a
	 * re-login; handler_login and a failed upload set it back to 0.
	 */
	private int mfilter = 0;
	private String ReturnMessage;
	/**
	 * Server path of the saved certificate picture, read from info at start-up.
	 */
	private String PicPath;
	/**
	 * Runs on the UI thread after loginRegister; it clears the upload mark and closes the screen
	 * only if the login succeeded, so a failed refresh leaves the user here.
	 */
	private Handler handler_login = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			mfilter = 0;
			boolean IsSuccess = msg.getData().getBoolean("IsSuccess");
			if (IsSuccess) {
				finish();
			}
		}
	};
	/**
	 * Receives the upload result from sentdata. On success it shows the server message in a
	 * non-cancelable dialog whose button starts a background re-login, so the stored user data is
	 * refreshed before the screen finishes.
	 */
	private Handler handler_sent = new Handler() {
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			ReturnMessage = bundle.getString("ReturnMessage");
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			if (IsSuccess) {
				// flags is 2 when the user already left during the upload, and that path has its
				// own loginRegister running.
				if (flags != 2) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SetQualificationAct.this);
					TextView txt_getValidate = new TextView(
							SetQualificationAct.this);
					txt_getValidate.setTextColor(Color.WHITE);
					txt_getValidate.setText(ReturnMessage.toString());
					builder.setPositiveButton("知道了",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									flags = 1;
									showLoading("提示", "正在加载中请稍候！");
									Thread thread = new Thread(
											new Runnable() {
												@Override
												public void run() {
													loginRegister();
												}
											});
									thread.start();
								}
							});

					builder.setCancelable(false);
					dialog(SetQualificationAct.this, txt_getValidate, builder);
				}
			} else {
				mfilter = 0;// 上传失败可再次上传
				MessShow(ReturnMessage);
			}
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The local flag shadows the field; the back key is never passed to super (like the title
		// button it leaves, or re-logs in first), so this returns false for it, while other keys
		// get the superclass result.
		boolean flags = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Once an upload has started, leaving first refreshes the login, and handler_login
			// then finishes the activity.
			if (mfilter == 1) {
				this.flags = 2;
				showLoading("提示", "正在加载中请稍候！");
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						loginRegister();
					}
				});
				thread.start();
			} else {
				finish();
			}
		} else {
			flags = super.onKeyDown(keyCode, event);
		}
		return flags;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_qualification);
		// 生成一个指定路径的文件，用于获取通过调用照相所生成的图片
		imageUri = Uri.parse(IMAGE_FILE_LOCATION);
		// 生成一个指定路径的文件，用于获取通过拾取方式获为图片的图片
		uri = Uri.parse("file:///sdcard/" + getPhotoFileName());
		// 初始化控件
		initControll();
	}

	/**
	 * 初始化控件并创建监听事件
	 */
	private void initControll() {
		this.setText(R.id.title_text, "上传图片");
		this.setGone(R.id.title_right);
		title_back = (Button) findViewById(R.id.title_back);
		btn_getpic = (Button) findViewById(R.id.btn_uploading);
		imag_pic = (ImageView) findViewById(R.id.img_certification);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		// The checks treat null, empty and the literal text "null" all as no stored picture, which
		// shows the default drawable.
		PicPath = info.getQualificationPic();
		if (PicPath == null || PicPath.equals("") || "null".equals(PicPath)) {
			imag_pic.setImageResource(R.drawable.pic_zj);
		} else {
			ImageLoader.getInstance().displayImage(PicPath, imag_pic,
					getOptionsZZ());
		}
		title_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as the back key: after an upload, re-login first and let handler_login
				// close the screen.
				if (mfilter == 1) {
					flags = 2;
					showLoading("提示", "正在加载中请稍候！");
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							loginRegister();
						}
					});
					thread.start();
				} else {
					finish();
				}
			}
		});
		// 选取图片
		btn_getpic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 实例化SelectPicPopupWindow
				menuWindow = new SelectPicPopupWindow(
						SetQualificationAct.this, itemsOnClick);
				// 显示窗口
				menuWindow.showAtLocation(
						(View) SetQualificationAct.this
								.findViewById(R.id.btn_uploading),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置

			}
		});
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Needs a picked photo and no upload in flight; setting mfilter before the thread
				// starts blocks double taps.
				if (photo != null && mfilter == 0) {
					mfilter = 1;
					showLoading("提示", "正在上传请稍候");
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							sentdata();
						}
					});
					thread.start();
				}
			}
		});
		imag_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A newly picked photo is previewed from its local uri with flags 2; otherwise the
				// stored server picture, if any, opens in the large-image viewer.
				if (photo != null && !"".equals(photo)) {
					Intent intent = new Intent(SetQualificationAct.this,
							UserUploadingIMGActivity.class);
					intent.putExtra("flags", 2);
					intent.putExtra("ImgPath", uri.toString());
					startActivity(intent);
				} else if (PicPath != null && !"".equals(PicPath)) {
					Intent intent = new Intent(SetQualificationAct.this,
							PatientServiceMaxImageActivity.class);
					intent.putExtra("ImgPath", PicPath);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 为弹出窗口实现监听类
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The menu is dismissed before either action, including taps on any other view.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				// 拍照后保存图片为一个临时文件
				doPickPhotoAction2(imageUri);
				break;
			case R.id.btn_pick_photo:
				// 从相册中去获取
				doPickPhotoAction(uri);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void loginRegister() {
		PropertiesManage propertiesManage = new PropertiesManage();
		String loginname = propertiesManage.getLoginName();
		String loginPwd = propertiesManage.getPwd();
		boolean IsSuccess = false;
		String mes = "您的网络不太给力，请稍候再试！";
		if (loginname != null && loginPwd != null && !"".equals(loginname)
				&& !"".equals(loginPwd)) {
			String mpw = loginPwd;
			try {
				JSONStringer stringer;
				JSONObject jObject;
				stringer = new JSONStringer().object().key("UserName")
						.value(loginname).key("PassWord").value(mpw)
						.key("PlatformType").value(1).endObject();
				Map<String, String> map = Encryption.getEncryption(stringer
						.toString());
				String MD5String = Encryption.getMD5(stringer.toString());
				String CBCString = map.get("CBCString");
				String jsondata;
				stringer = new JSONStringer().object()
						.key("DoctorUserParaHashMd5").value(MD5String)
						.key("DoctorUserParaHashCBC").value(CBCString)
						.endObject();
				jsondata = stringer.toString();
				jObject = jsonHelper.postLoading("BookBasis/DoctorLogin",
						jsondata);
				if (jObject != null && !"".equals(jObject)) {
					IsSuccess = jObject.getBoolean("IsSuccess");
					String message = jObject.getString("ReturnMessage");
					if (message != null && !"".equals(message)) {
						// A server message replaces the default network text only when one is
						// present.
						mes = message;
					}
				}
				if (IsSuccess) {
					JSONObject obj = jObject.getJSONObject("ReturnData");
					propertiesManage.Save(obj);
					UserLogin info = propertiesManage.GetUser();
					propertiesManage.SaveConfig(true, info);
				} else {
					MessShow(mes);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler_login.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putBoolean("IsSuccess", IsSuccess);
			msg.setData(bundle);
			msg.sendToTarget();
		} else {
			// 没有保存的帐号也要通知handler_login，关掉加载框
			handler_login.sendEmptyMessage(0);
		}
	}

	/**
	 * Runs on a worker thread. It encodes photo and posts it with the stored credentials to
	 * BookBasis/UploadPic, using the same MD5-plus-CBCString wrapping as loginRegister. It then
	 * passes IsSuccess and ReturnMessage to handler_sent, or false and the failure text when there
	 * is no response or the request fails.
	 */
	public void sentdata() {
		Message msg = handler_sent.obtainMessage();
		String ReturnMessage = "操作失败！";
		boolean IsSuccess = false;
		try {
			if (photo != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so Bitmap.compress ignores the quality value 20; the bytes are
				// then turned into Base64 text.
				photo.compress(Bitmap.CompressFormat.PNG, 20, baos);
				SourceStream = Base64.encodeToString(baos.toByteArray(),
						Base64.DEFAULT);
			}
			JSONStringer jsonString;
			// UploadType 2 and FileName ".jpg" are fixed values; the user name and password come
			// from info, not from PropertiesManage.
			jsonString = new JSONStringer().object().key("UploadType")
					.value(2).key("FileName").value(".jpg").key("FileData")
					.value(SourceStream).key("UserName")
					.value(info.getLoginName()).key("PassWord")
					.value(info.getPassword()).key("PlatformType")
					.value(1).endObject();
			Map<String, String> mpa = Encryption.getEncryption(jsonString
					.toString());
			String md5StrUploadInput = Encryption.getMD5(jsonString
					.toString());
			String aesStrUploadInput = mpa.get("CBCString");
			String strUploadInput;
			JSONStringer stringer = new JSONStringer().object()
					.key("UploadInputParaHashMd5")
					.value(md5StrUploadInput)
					.key("UploadInputParaHashCBC")
					.value(aesStrUploadInput).endObject();
			strUploadInput = stringer.toString();
			JSONObject res = jsonHelper.postLoading("BookBasis/UploadPic",
					strUploadInput);
			if (res != null && !"".equals(res)) {
				IsSuccess = res.getBoolean("IsSuccess");
				ReturnMessage = res.getString("ReturnMessage");
			}
			Bundle bundle = new Bundle();
			bundle.putBoolean("IsSuccess", IsSuccess);
			bundle.putString("ReturnMessage", ReturnMessage);
			msg.setData(bundle);
			msg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			// 失败也交给handler_sent，关掉加载框并提示
			msg.getData().putString("ReturnMessage", ReturnMessage);
			msg.sendToTarget();
		}
	}

	/**
	 * 用当前时间给取得的图片命名
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted IMG is literal, so names come out as IMG_, eight date digits, an underscore,
		// six time digits and .jpg.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the camera result: the shot at imageUri is cropped at the display size into
		// uri, passing 2, the code that case 2 below handles.
		switch (requestCode) {
		case 1: {
			cropImageUri(imageUri, displayWidth, displayHeight, 2, uri);
		}
			break;
		case 2: {
			// Case 2 decodes the file at uri rather than data's contents; a missing file leaves
			// photo unchanged, and a null decode keeps the old preview.
			if (data != null && !data.equals("")) {
				try {
					photo = BitmapFactory.decodeStream(getContentResolver()
							.openInputStream(uri));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (photo != null && !"".equals(photo)) {
					imag_pic.setImageBitmap(photo);
				}
			}
		}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
