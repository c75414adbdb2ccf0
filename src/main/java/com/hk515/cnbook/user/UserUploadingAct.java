/*
 * Registers a practising doctor by uploading a photo of the certificate instead of entering its
 * number. Tapping the upload button opens a popup that starts a camera or gallery action.
 * onActivityResult then crops the image into a timestamped file (request 1) and decodes it into
 * photo (request 2). A click on OK sends photo as Base64 inside the registration body on a worker
 * thread, while a Timer drives a simulated progress bar through handler_timer. handler ends the
 * flow: on success it clears the "myRegister" preferences and opens the success screen, and on
 * failure it resets the progress UI so the user can retry.
 */
package com.hk515.cnbook.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.set.UserUploadingIMGActivity;
import com.hk515.util.Encryption;
import com.hk515.view.SelectPicPopupWindow;
import com.hk515.http.IJsonLoading;
import com.hk515.http.JsonLoading;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/*
 * 执业医生注册
 * */
public class UserUploadingAct extends BaseActivity {
	private Button btn_back, btn_uploading, btn_ok;
	private View rl_pro;
	private TextView txt_pro;
	private ImageView img_certification;
	private Bitmap photo;
	private ProgressBar progressBar;
	private java.util.Timer timer;
	private MyTimerTask timerTask;
	/**
	 * Simulated progress percent: MyTimerTask raises it, it is capped at 90, and it is reset to 0
	 * on failure.
	 */
	private int flags = 0;

	/**
	 * imageUri is the fixed temporary file used for capture; uri is the timestamped file that crop
	 * output is written to and later decoded from.
	 */
	private Uri imageUri;
	private Uri uri;
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";// temp
																					// file

	private int CooperationSourceType = 320;
	private String UserName;
	private String Password;
	private String RealUserName;
	private String Hospital;
	private String DepartmentID;// 科室
	private int Sex;
	private String SID;
	private String CID;

	private String ZcID;
	private String GoodIllNess;
	private String Phone;

	private String InvitationCode;
	private String SourceStream;

	private String IdentityCard;

	private SelectPicPopupWindow menuWindow; // 弹出框

	private SharedPreferences mPerferences;// 保存页面信息
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userregister_uploading);
		initControll();
		imageUri = Uri.parse(IMAGE_FILE_LOCATION);
		// The file name is computed once per activity instance, so cropping, decoding and the
		// full-image viewer all use the same file.
		uri = Uri.parse("file:///sdcard/" + getPhotoFileName());
		bind();
		initClick();
	}

	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// 'IMG' is quoted so its letters are treated as literal text, not as date pattern letters.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Records YZM = 1 whenever the screen stops, not only when the back button is used.
		mPerferences.edit().putInt("YZM", 1).commit();
	}

	private void initClick() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mPerferences.edit().putInt("YZM", 1).commit();
				finish();
			}
		});
		btn_uploading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup is built on each tap; itemsOnClick dismisses it when a choice is
				// made.
				menuWindow = new SelectPicPopupWindow(UserUploadingAct.this, itemsOnClick);
				// 显示窗口
				menuWindow.showAtLocation((View) findViewById(R.id.ll_uploading), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photo != null) {
					rl_pro.setVisibility(View.VISIBLE);
					// Disabling OK stops a second concurrent upload; only the failure branch of
					// handler makes it clickable again.
					btn_ok.setClickable(false);
					// 上传图片操作线程
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							uploadingPic();
						}
					});
					thread.start();
					// Any earlier task is cancelled first so that only one task ticks. With a 1 ms
					// delay and a 3000 ms period, progress goes 10, 20, … and reaches 90 on the
					// ninth tick, where it stays.
					if (timer != null) {
						if (timerTask != null) {
							timerTask.cancel();
						}
						timerTask = new MyTimerTask();
						timer.schedule(timerTask, 1, 3000);
					}
				} else {
					MessShow("请上传执业医生资格证！");
				}
			}
		});
		img_certification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The full-size viewer opens only after a photo has loaded. Otherwise the image
				// stops taking clicks until onActivityResult makes it clickable again.
				if (photo != null && !"".equals(photo)) {
					Intent intent = new Intent(UserUploadingAct.this, UserUploadingIMGActivity.class);
					intent.putExtra("flags", 2);
					intent.putExtra("ImgPath", uri.toString());
					startActivity(intent);
				} else {
					img_certification.setClickable(false);
				}
			}
		});
	}

	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Take-photo sends the capture to the temporary file, while pick-photo targets the
			// timestamped file directly.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				doPickPhotoAction2(imageUri);
				break;
			case R.id.btn_pick_photo:
				doPickPhotoAction(uri);
				break;
			default:
				break;
			}
		}

	};

	private void initControll() {
		setText(R.id.title_text, "上传图片");
		setClickBackListener(R.id.title_back);
		setGone(R.id.title_right);
		btn_back = (Button) findViewById(R.id.title_back);
		btn_uploading = (Button) findViewById(R.id.btn_uploading);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		rl_pro = findViewById(R.id.rl_pro);
		txt_pro = (TextView) findViewById(R.id.txt_pro);
		img_certification = (ImageView) findViewById(R.id.img_certification);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// One Timer per activity; it is cancelled only on success, so a retry after failure can
		// schedule a new task on it.
		timer = new java.util.Timer();
	}

	private void bind() {
		mPerferences = getSharedPreferences("myRegister", Activity.MODE_PRIVATE);
		editor = mPerferences.edit();

		RealUserName = mPerferences.getString("RealUserName", "");
		Hospital = mPerferences.getString("Hospital", "");

		DepartmentID = mPerferences.getString("DepartmentID", "");

		ZcID = mPerferences.getString("ZcID", "");
		GoodIllNess = mPerferences.getString("GoodIllNess", "");
		Phone = mPerferences.getString("Phone", "");
		UserName = mPerferences.getString("loginName", "");
		Password = mPerferences.getString("Password", "");
		SID = mPerferences.getString("SID", "");
		CID = mPerferences.getString("CID", "");

		IdentityCard = mPerferences.getString("IdentityCard", "");

		Sex = mPerferences.getInt("Sex", 3);
		InvitationCode = mPerferences.getString("InvitationCode", "");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked. Request 1 crops the captured temporary file into uri and asks
		// for request 2, and request 2 decodes uri only when the result carries a non-null Intent.
		switch (requestCode) {
		case 1:
			cropImageUri(imageUri, displayWidth, displayHeight, 2, uri);
			break;
		case 2:
			if (data != null && !data.equals("")) {
				try {
					// The bitmap is read back from the file at uri rather than from the result
					// Intent.
					InputStream in = getContentResolver().openInputStream(uri);
					photo = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (photo != null && !"".equals(photo)) {
					img_certification.setImageBitmap(photo);
					btn_uploading.setText("重新上传");
					img_certification.setClickable(true);
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void uploadingPic() {
		ByteArrayOutputStream baos = null;
		byte[] data1 = null;
		String img = "";
		if (photo != null) {
			baos = new ByteArrayOutputStream();
			// PNG is lossless, so Bitmap.compress ignores the quality value 20. Base64.DEFAULT
			// inserts line breaks into the encoded text.
			photo.compress(Bitmap.CompressFormat.PNG, 20, baos);
			data1 = baos.toByteArray();// 此为上传图片流
			img = Base64.encodeToString(data1, Base64.DEFAULT);

			SourceStream = img;

		}

		Message msg = handler.obtainMessage();
		boolean IsSuccess = false;
		String Message = "您的网络不太给力，请稍候再试！";
		IJsonLoading jsonHelper = new JsonLoading();
		Bundle data = new Bundle();
		JSONObject json = null;
		try {
			// Same body as the certificate-number flow, except CertificateNumber is empty and
			// SourceStream carries the encoded image.
			JSONStringer jsonStr = new JSONStringer().object()
					.key("LoginName").value(UserName)
					.key("PassWord").value(Password)
					.key("ConfirmPassWord").value(Password)
					.key("DoctorName").value(RealUserName)
					.key("Sex").value(Sex)
					.key("SID").value(SID)
					.key("CID").value(CID)
					.key("HospitalName").value(Hospital)
					.key("DepartmentID").value(DepartmentID)
					.key("ZcID").value(ZcID)
					.key("Hobby").value(GoodIllNess)
					.key("Phone").value(Phone)
					.key("IsRegisterType").value(1)
					.key("CertificateNumber").value("")
					.key("InviteCode").value(InvitationCode)
					.key("CooperationSourceType").value(CooperationSourceType)
					.key("uploadInfo").object()
					.key("ExtendName").value(".jpg")
					.key("ActionType").value(1)
					.key("FileType").value(1)
					.key("SourceStream").value(SourceStream)
					.endObject().endObject();
			Map<String, String> encryption = Encryption.getEncryption(jsonStr.toString());
			String MD5String = Encryption.getMD5(jsonStr.toString());
			String CBCString = encryption.get("CBCString");
			JSONStringer jsonService = new JSONStringer().object()
					.key("DoctorUserRegisterHashMd5").value(MD5String)
					.key("DoctorUserRegisterHashCBC").value(CBCString)
					.endObject();
			json = jsonHelper.postLoading("BookBasis/AddDoctorDecode", jsonService.toString());
			if (json != null && !"".equals(json)) {
				IsSuccess = json.getBoolean("IsSuccess");
				String serverMess = json.getString("ReturnMessage");
				if (serverMess != null && !"".equals(serverMess))
					Message = serverMess;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		data.putBoolean("IsSuccess", IsSuccess);
		data.putString("ReturnMessage", Message);
		msg.setData(data);
		msg.sendToTarget();
	}

	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// Each tick adds 10, clamped so that the tick that would give 100 still reports 90;
			// only a success sets the bar to 100.
			flags += 10;
			if (flags >= 90) {
				flags = 90;
			}
			Message msg = new Message();
			// The percentage travels in what, because this message carries no Bundle.
			msg.what = flags;
			handler_timer.sendMessage(msg);
		}
	}

	private Handler handler_timer = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressBar.setProgress(msg.what);
			txt_pro.setText("当前进度：" + msg.what + "%");
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			boolean IsSuccess = b.getBoolean("IsSuccess");
			String ReturnMessage = b.getString("ReturnMessage");
			// On success the bar is set to 100 and both the task and the Timer are stopped before
			// the success screen opens and this one finishes.
			if (IsSuccess) {
				MessShow(ReturnMessage);
				editor.clear().commit();
				progressBar.setProgress(100);
				timerTask.cancel();
				timer.cancel();
				Intent intent = new Intent(UserUploadingAct.this, UserRegisterSuccessActivity.class);
				startActivity(intent);
				finish();
			} else {
				// A failure resets progress, hides the progress panel and re-enables OK, so the
				// next click starts from 0 again.
				flags = 0;
				progressBar.setProgress(0);
				rl_pro.setVisibility(View.GONE);
				btn_ok.setClickable(true);
				txt_pro.setText("");
				timerTask.cancel();
				MessShow(ReturnMessage);
			}
		}
	};
}
