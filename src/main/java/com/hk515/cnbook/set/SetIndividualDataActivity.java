/*
 * Shows the signed-in doctor's profile fetched from the server and lets the user replace the
 * avatar with a camera shot or a gallery image, which is shrunk and uploaded. Start-up runs
 * initView, which reads the stored login and calls getUserData. Its response fills the profile
 * fields and sends message 0 so the handler fills the views. An avatar change runs from
 * itemsOnClick to tackPicture or getLocalPicture, then onActivityResult and sendImageMessage, then
 * ImageCompressRunnable on a worker thread, then the handler, then sendImageMessage again and
 * finally savePic. Both requests carry the class's simple name as their tag, so onStop can cancel
 * them.
 */
package com.hk515.cnbook.set;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.common.HKAppConstant;
import com.hk515.util.CommonUtils;
import com.hk515.util.Encryption;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.PropertiesManage;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;
import com.hk515.view.MaxImageActivity;
import com.hk515.view.SelectPicPopupWindow;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 修改个人资料Activity
 */
public class SetIndividualDataActivity extends BaseActivity {

	private Button btn_back;
	private Button btn_topright;
	/**
	 * Directory for camera output and compressed copies. It is set in onCreate with a trailing
	 * slash because imageCompress appends "compress_<millis>.jpg" straight onto it.
	 */
	private String recordTempFilePath = "";

	/** 拿到的医生个人信息描述 */
	private String RealUserName;
	private String Hospital;
	private String Department;
	private String Job;
	private String ZcID;
	private String GoodIllNess;

	private Bitmap bitmap;
	private View rela_linemge;
	private View rela_phone;
	private ImageView tou_img;
	/**
	 * Avatar URL from the response's "MaxFace" field, opened in the large-image view when no newer
	 * avatar exists.
	 */
	private String MaxFace = "";
	private String phone;// 电话号码
    private SharedPreferences preferences;
	private boolean isFind = false;
	private SharedPreferences mPerferences;
	private int Sex = 0;// 性别 0男 1女
	private int CONTROL = 1;

	/**
	 * Avatar URL from the response's "Face" field; when empty, message 0 shows the default
	 * drawable and hides image_frame.
	 */
	private String Face="";
	private String loginName = "";
	private String loginPwd = "";
	
	private PropertiesManage manage;// 登陆信息

	// 代表要传输的图片
	private String SourceStream;
	
    private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";// temp file
    
	private Uri imageUri;
    private Uri photoUri;

    private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
    private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
    private SelectPicPopupWindow menuWindow; // 自定义的头像编辑弹出框

    /** 图片压缩完成的消息类型 */
    private final int WHAT_IMAGE_COMPRESS = 781;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_individual_data);
		imageUri = Uri.parse(IMAGE_FILE_LOCATION);
        // The name pattern yields "IMG_" followed by date and time digits and ".jpg", under the
        // sdcard root; it is opened as the large image when bitmap is set.
        photoUri = Uri.parse("file:///sdcard/"+getPhotoFileName());
        recordTempFilePath = Environment.getExternalStorageDirectory() + "/hk515CNBook/";
		initView();
		initClick();
	}

	@SuppressWarnings("deprecation")
	public void initView() {
		// Private preferences file that the top-right button writes the profile into.
		mPerferences = getSharedPreferences("myRegister",
				Context.MODE_PRIVATE);
		setText(R.id.title_right, "修改资料");
		setGone(R.id.title_text);
		btn_back = (Button) findViewById(R.id.title_back);
		btn_topright = (Button) findViewById(R.id.title_right);
		rela_linemge = findViewById(R.id.rela_linemge);
		rela_phone = findViewById(R.id.re_phone);
		tou_img = (ImageView) findViewById(R.id.usercenter_image);
		

		// 读取配置文件信息
		manage = new PropertiesManage();

		// Credentials are read only here; if no user is logged in, getUserData and savePic send
		// empty strings.
		if (manage.IsLogin()) {
			info = manage.GetUser();
			loginName = info.getLoginName();
			loginPwd = info.getPassword();
		}
		
		// The loading indicator is dismissed in both the success and the error listener of
		// getUserData.
		showLoading();
		getUserData();

	}

	private void initClick() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tou_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = "";
				// Precedence for the large view: the path just uploaded, then photoUri when bitmap
				// is set, then the server's MaxFace; if none applies, nothing opens.
				if (!TextUtils.isEmpty(newPhotoPath)) {
					Intent intent2 = new Intent(SetIndividualDataActivity.this,
							MaxImageActivity.class);// 查看大图
					intent2.putExtra("ImgPath", newPhotoPath);
					startActivity(intent2);
				} else {
					if (bitmap != null && !"".equals(bitmap)) {
						Intent intent = new Intent(SetIndividualDataActivity.this,
								MaxImageActivity.class);// 查看大图
						intent.putExtra("ImgPath", photoUri.toString());
						startActivity(intent);
					} else {
						if (MaxFace != null && !"".equals(MaxFace)) {
							path = MaxFace;
							Intent intent = new Intent(
									SetIndividualDataActivity.this,
									MaxImageActivity.class);// 查看大图
							intent.putExtra("ImgPath", path);
							startActivity(intent);
						}
					}
				}
			}
		});

		rela_linemge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuWindow = new SelectPicPopupWindow(SetIndividualDataActivity.this,
						itemsOnClick);
				// 从底部弹出选择框
				menuWindow.showAtLocation((View) findViewById(R.id.usercenter),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		btn_topright.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes the values synchronously, so they are stored before the edit
				// screen starts.
				SharedPreferences.Editor mEditor = mPerferences.edit();
				mEditor.putString("RealUserName", RealUserName)
						.putString("Hospital", Hospital)
						.putString("Department", Department)
						.putString("Job", Job).putString("ZcID", ZcID)
						.putString("GoodIllNess", GoodIllNess)
						.putInt("Sex", Sex).commit();
				Intent intent = new Intent(SetIndividualDataActivity.this,
						SetUpIndividualDataActivity.class);// 修改资料
				startActivity(intent);
			}
		});
	}

	/**
	 * 系统相册 Params:intent.setType(“image/*”);//选择图片
	 * intent.setType(“audio/*”); //选择音频
	 * intent.setType(“video/*”); //选择视频 （mp4 3gp是android支持的视频格式）
	 * intent.setType(“video/*;image/*”);//同时选择视频和图片
	 * 
	 * @param activity
	 *            当前要选择图片的界面
	 */
	private void getLocalPicture(Activity activity) {
		// The picker's result comes back to onActivityResult under request code 152.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent,
				152);
	}
	
	private File cacheImageFile;// 拍照时候保存的图片

	/**
	 * 拍照获取图片
	 * @param activity 当前界面
	 * @param catchPicPath 保存图片路径
	 * @return 照片信息
	 */
	private File tackPicture(Activity activity,String catchPicPath) {
		// Stays null when no camera app exists; the caller stores the result in cacheImageFile,
		// and case 151 returns early on null.
		File object = null;
		if (isIntentAvailable(activity, MediaStore.ACTION_IMAGE_CAPTURE)) {
			// The file is named by the current milliseconds. EXTRA_OUTPUT makes the camera write
			// the full image there, so case 151 reads that file instead of the result intent.
			object = new File(mkdir(catchPicPath),String.valueOf(System.currentTimeMillis())+".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri uri = Uri.fromFile(object);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			activity.startActivityForResult(intent,151);
		} else {
			MessShow("没有找到相机，不能拍照");
		}
		return object;
	}
	
	/**
	 * create directory
	 * 
	 * @param path
	 *            directory path
	 * @return
	 */
	private File mkdir(String path) {
		File dir = new File(path);
		// The result of mkdirs is ignored; the File is returned whether or not creation worked.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
	
	private boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY lists only activities that accept the implicit intent; an empty list
		// gives false.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
    /**
     * 按当前时间生成照片文件名
     * @return 照片文件名
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // Quoting keeps IMG as literal text in the pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
		case 152:
			// 获取本地图片
			if (data == null || resultCode != RESULT_OK) {
				return;
			}
			Uri uri = data.getData();
			if (uri != null) {
				// A gallery URI is passed with isFromCamera false, so imageCompress decodes it
				// through the content resolver.
				sendImageMessage("",uri, false, true, false);
			}
			break;
		case 151:
			// 拍照获取图片
			if (cacheImageFile == null || resultCode != RESULT_OK) {
				return;
			}
			String filePath = cacheImageFile.getPath();
			if(!TextUtils.isEmpty(filePath)){
				sendImageMessage("file:///"+filePath,null, true, true, false);
			}
			break;
		}
    	// The early returns above skip this super call.
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
	 * 压缩图片
	 * 
	 * @param isFromCamera
	 *            图片是否来自相机
	 * @param imagePath
	 *            图片路径
	 * @param uri
	 *            图片url
	 * @param newFilePath 新的图片保存路径
	 * @return 压缩完成后的图片路径
	 */
	private String imageCompress(Context context,boolean isFromCamera,String imagePath,Uri uri,String newFilePath) {
		// Stays "" on any failure; ImageCompressRunnable treats an empty result as a failed
		// compression.
		String newPath = "";
		try {
			Bitmap bitmap = null;
			// Target bound for both sides, passed to calculateInSampleSize.
			int temp = 800;
			if (isFromCamera) {
				bitmap = decodeSampledBitmapFromFile(context,imagePath.replace("file://", ""),temp, temp);
			} else {
				bitmap = decodeSampledBitmapFromUri(context,uri, temp,temp);
			}
			if (bitmap != null) {
				// 以80%的质量保存
				String filePath = saveImage(bitmap,newFilePath+"compress_"+ System.currentTimeMillis() + ".jpg", 80);
				// 保存失败（如存储不可用）时按压缩失败处理，相机原图保留
				if (filePath == null) {
					throw new IOException("compressed image not saved");
				}
				// Only the camera original is deleted, after a successful decode, so just the
				// compressed copy remains; gallery images are left alone.
				if (isFromCamera) {
					File file = new File(imagePath.replace("file://", ""));
					if (file.exists()) {
						file.delete();
					}
				}
				newPath = "file://"+filePath;
			}
		} catch (Exception e) {
			MessShow("图片压缩失败");
		}
		return newPath;
	}
    
    private String saveImage(Bitmap bitmap, String filePath, int quality) {
		String path = null;
		// 判断保存图片路径是否都存在
		String saveDirPath = filePath.substring(0,filePath.lastIndexOf("/") + 1);
		mkdir(saveDirPath);
		File file = new File(filePath);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			if (fos != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			// Failure to open or write the file gives a null return instead of the absolute path.
			return path;
		} catch (IOException e) {
			return path;
		}
		path = file.getAbsolutePath();
		return path;
	}
    
    private Bitmap decodeSampledBitmapFromUri(Context context,Uri uri,int reqWidth,int reqHeight) throws FileNotFoundException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the dimensions. The stream is opened again for the second pass
		// because the first one consumes it.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
	}
    
    private Bitmap decodeSampledBitmapFromFile(Context context,String filePath, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds-only decode fills outWidth and outHeight for calculateInSampleSize without
		// allocating pixels.
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,reqHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = null;
		// Camera files often keep their pixels unrotated and record the turn in EXIF. Here the
		// decoded bitmap is rotated by that angle so the upload appears upright.
		int degree = getExifOrientation(filePath);
		if (degree == 90 || degree == 180 || degree == 270) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			bitmap = BitmapFactory.decodeFile(filePath, options);
			// After the second decode, outWidth and outHeight hold the sampled size, so the whole
			// bitmap is copied through the rotation matrix.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth,options.outHeight, matrix, true);
		} else {
			bitmap = BitmapFactory.decodeFile(filePath, options);
		}
		return bitmap;
	}
    
    /**
     * Returns 0 when the file can't be read, has no orientation tag, or has a value other than 90,
     * 180 or 270.
     */
    private int getExifOrientation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (Exception ex) {

		}
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}

			}
		}

		return degree;
	}
    
    /**
     * Takes the larger rounded ratio so both sides come near the bound. For 3264x2448 with 800,
     * the ratios are round(3.06)=3 and round(4.08)=4, so the sample size is 4, giving about
     * 816x612. For 1000x750 the ratios round to 1, so no subsampling happens.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
		}
		return inSampleSize;
	}
    
	/**
	 * 发送图片消息：需要压缩时先在后台线程压缩，否则直接上传
	 */
	protected void sendImageMessage(String imagePath, Uri uri,boolean isFromCamera, boolean isNeedCompress,boolean isCompressFailed) {
		// Runs in two phases. The first call, with isNeedCompress true, starts the worker and
		// returns. The handler then calls back with isNeedCompress false, which encodes and
		// uploads, or with isCompressFailed true, which does nothing.
		boolean compressFlag = false;
		if (!isCompressFailed) {
			if (isNeedCompress) {
				// Parameters are stored on the shared runnable instance before a new Thread runs
				// it.
				imageCompressRunnable.setParams(isFromCamera, imagePath, uri, WHAT_IMAGE_COMPRESS);
				new Thread(imageCompressRunnable).start();
				return;
			} else {
				compressFlag = true;
			}
		}
		
		if (compressFlag) {
			// Synchronous decode on the calling thread, which is the handler's main thread on this
			// path.
			Bitmap photo = ImageLoader.getInstance().loadImageSync(imagePath);
			
			SourceStream = bitmap2StringWithFullRatio(photo);

			// Recorded before the upload so savePic can show it on success and the avatar click
			// can open it.
			newPhotoPath = imagePath;
			
			savePic();
		}
	}
	
	/**
	 * One instance is reused for every pick; setParams overwrites its fields each time.
	 */
	private ImageCompressRunnable imageCompressRunnable = new ImageCompressRunnable();
	
	/**
	 * 图片压缩线程
	 */
	private class ImageCompressRunnable implements Runnable {
		/** 是否来自相机标记 */
		private boolean isFromCamera = false;
		
		/** 图片路径 */
		private String imagePath = "";
		
		/** 图片地址 */
		private Uri uri = null;
		
		/** 构建图片消息命令 */
		private int operationType = 0;
		
		public void setParams(boolean isFromCamera,String imagePath,Uri uri,int operationType){
			this.isFromCamera = isFromCamera;
			this.imagePath = imagePath;
			this.uri = uri;
			this.operationType = operationType;
		}
		
		@Override
		public void run() {
			// Runs on the worker thread; the result goes back through handler so the second phase
			// runs on the main thread.
			String newPaht = imageCompress(SetIndividualDataActivity.this,isFromCamera, imagePath, uri,recordTempFilePath);
			if(!TextUtils.isEmpty(newPaht)){
				imagePath = newPaht;
				// operationType carries WHAT_IMAGE_COMPRESS, the what code the handler checks.
				CommonUtils.sendResultMessage(handler,operationType, true, imagePath, 0);
			}else{
				CommonUtils.sendResultMessage(handler,operationType, false, "", 0);
			}
		};
	};
    
	
	/**
	 * 最近一次选择并上传的头像路径
	 */
	private String newPhotoPath = "";
    
    private String bitmap2StringWithFullRatio(Bitmap photo){
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	// The compressed file is re-encoded as JPEG at quality 100. Base64.DEFAULT adds line
    	// breaks to the text that goes into FileData.
    	photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

	/**
	 * Created during construction on the main thread, so every message is handled there. Code 0
	 * fills the profile views, 1 uploads, and WHAT_IMAGE_COMPRESS continues sendImageMessage.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				setText(R.id.center_name, RealUserName);
				setText(R.id.center_hos, Hospital);
				setText(R.id.center_ks, Department);
				setText(R.id.center_zc, Job);
				setText(R.id.txt_phone, phone);
				// Sex 1 shows female; any other value shows male.
				if (Sex == 1) {
					setText(R.id.center_sex, "女");
				} else {
					setText(R.id.center_sex, "男");
				}
				if(Face==null || "".equals(Face)){
	         		tou_img.setBackgroundResource(R.drawable.icon_photo_doctor_default);
	         		findViewById(R.id.image_frame).setVisibility(View.GONE);
	         	}else{
	         		// 显示头像地址
					String picurl = Face;
					ImageLoader.getInstance().displayImage(picurl,
							SetIndividualDataActivity.this.tou_img,
							getOptionsPic());
	         	}
			}
			// Uploads whatever SourceStream holds at that moment.
			if(msg.what == 1){
				savePic();
			}
			//以下处理压缩图片回来后的操作
			if(msg.what == WHAT_IMAGE_COMPRESS){
				// 1001：压缩成功
				if(msg.arg1 == HKAppConstant.REQUEST_SUCCESS && msg.obj!=null && msg.obj!=null && !TextUtils.isEmpty(msg.obj.toString())){
					String imgPath = msg.obj.toString();
					// Compressed path passed with isNeedCompress false, so sendImageMessage goes
					// straight to encoding and uploading.
					sendImageMessage(imgPath,null, false, false, false);
				}else{
					// With isCompressFailed true, sendImageMessage skips both branches, so nothing
					// is uploaded.
					sendImageMessage("",null, false, false, true);
				}
			}
		}
	};

	/**
	 * 点击一些按钮弹出的小浮动  点击事件
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 收起小窗体
			menuWindow.dismiss();
			// The popup is closed before the camera or gallery activity starts.
			switch (v.getId()) {
			case R.id.btn_take_photo:
				// Kept for case 151 in onActivityResult; it is null when no camera app exists.
				cacheImageFile = tackPicture(SetIndividualDataActivity.this,recordTempFilePath);
				break;
			case R.id.btn_pick_photo:
				getLocalPicture(SetIndividualDataActivity.this);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 将当前位图编码为待上传数据，然后通知上传
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 20 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 20, bStream);
			byte[] bytes = bStream.toByteArray();
			SourceStream = Base64.encodeToString(bytes, Base64.DEFAULT);
			// Message 1 makes the handler call savePic with this SourceStream.
			handler.sendEmptyMessage(1);
		}
	};

	/*
	 * 拿到个人信息
	 */
	private void getUserData() {
		try {
			// Plain request fields. This object isn't sent itself; only its MD5 and the
			// "CBCString" from Encryption are wrapped into the body below.
			JSONStringer json = new JSONStringer().object().key("UserName")
					.value(loginName).key("PassWord").value(loginPwd)
					.key("PlatformType").value(2L)
					.key("AppVersion").value(myVersion()).endObject();
			Map<String, String> encryption = Encryption.getEncryption(json
					.toString());
			String MD5String = Encryption.getMD5(json.toString());
			String CBCString = encryption.get("CBCString");
			json = new JSONStringer().object()
					.key("DoctorUserParaHashMd5").value(MD5String)
					.key("DoctorUserParaHashCBC").value(CBCString).endObject();

			// This object is the POST body holding the two hashed fields.
			JSONObject userDataObject = new JSONObject(json.toString());

			String URL = getString(R.string.request_url)
					+ "BookSetup/GetDoctorUserInfoByUserID";
			MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
					Method.POST,
					URL,
					userDataObject, new Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							dismissLoading();
							String ReturnMessage = "您的网络不太给力，请稍候再试！";
							if (response != null && !response.equals("")) {
								boolean IsSuccess;
								// A missing or mistyped key throws, which is only printed. The
								// loading indicator is already dismissed and the views stay
								// unchanged.
								try {
									IsSuccess = response
											.getBoolean("IsSuccess");
									// 获取错误示信息
									String msg = response
											.getString("ReturnMessage");
									if (msg != null && !msg.equals("")) {
										ReturnMessage = msg;
									}
									if (IsSuccess) {
										JSONObject resultData = response.getJSONObject("ReturnData");
										if(resultData!=null && !"".equals(resultData) && !"null".equals(resultData)){
											RealUserName = resultData.getString("DoctorName");
											Hospital = resultData.getString("HospitalName");
											Department = resultData.getString("KsName");
											Job = resultData.getString("TypeName");
											ZcID = resultData.getString("ZcID");
											GoodIllNess = resultData.getString("Hobby");
											Sex = resultData.getInt("Sex");
											MaxFace = resultData.getString("MaxFace");
											Face=resultData.getString("Face");
											// The phone number arrives through
											// Encryption.getDecode before it is stored for
											// display.
											phone = Encryption.getDecode(resultData.getString("MobilePhone"));
										}
				
										// View updates happen in the handler's code 0 branch.
										handler.sendEmptyMessage(0);
										
									} else {
										MessShow(ReturnMessage);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							dismissLoading();
							String message = VolleyErrorHelper.getMessage(
									error, SetIndividualDataActivity.this);
							MessShow(message);
						}
					});
			// The tag lets onStop cancel this request through cancelAll.
			jsonObjectRequest.setTag(SetIndividualDataActivity.class.getSimpleName());
			VolleyTool.getInstance(SetIndividualDataActivity.this)
					.getmRequestQueue().add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 更换图片
	 */
	private void savePic() {
		// The indicator is dismissed in both response listeners.
		showLoading();
		try {
			// Same credential fields as getUserData, plus UploadType, a fixed FileName of ".jpg"
			// and the Base64 image in FileData.
			JSONStringer json = new JSONStringer().object()
					.key("UploadType").value(1L)
					.key("FileName").value(".jpg")
					.key("UserName").value(loginName)
					.key("PassWord").value(loginPwd)
					.key("PlatformType").value(2L)
					.key("AppVersion").value(myVersion())
					.key("FileData").value(SourceStream)
					.endObject();

			Map<String, String> encryption = Encryption.getEncryption(json
					.toString());
			String MD5String = Encryption.getMD5(json.toString());
			String CBCString = encryption.get("CBCString");
			json = new JSONStringer().object()
					.key("UploadInputParaHashMd5").value(MD5String)
					.key("UploadInputParaHashCBC").value(CBCString).endObject();

			JSONObject savePictureObject = new JSONObject(json.toString());

			String URL = getString(R.string.request_url) + "BookBasis/UploadPic";
			MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
					Method.POST, URL, savePictureObject,
					new Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.i("response","--- " + response.toString());
							dismissLoading();
							String ReturnMessage = "您的网络不太给力，请稍候再试！";
							if (response != null && !response.equals("")) {
								boolean IsSuccess;
								try {
									IsSuccess = response
											.getBoolean("IsSuccess");
									// 获取错误示信息
									String msg = response
											.getString("ReturnMessage");
									if (msg != null && !msg.equals("")) {
										ReturnMessage = msg;
									}
									if (IsSuccess) {
										// Success shows the newly picked local file in the avatar
										// view.
										ImageLoader.getInstance().displayImage(newPhotoPath, tou_img);
									} else {
										// On rejection, bitmap is cleared so the avatar click no
										// longer opens photoUri.
										bitmap = null;
										MessShow(ReturnMessage);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							dismissLoading();
							String message = VolleyErrorHelper.getMessage(
									error, SetIndividualDataActivity.this);
							MessShow(message);
						}
					});
			jsonObjectRequest.setTag(SetIndividualDataActivity.class.getSimpleName());
			VolleyTool.getInstance(SetIndividualDataActivity.this)
					.getmRequestQueue().add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 根据标记决定是否重新获取个人资料，之后清除标记
	@SuppressWarnings("deprecation")
	private void mPreferences() {
		// Flag file read after returning to this screen; a true "isFind" triggers a profile
		// reload.
		preferences = getSharedPreferences("findValue",
				Context.MODE_PRIVATE);
		isFind = preferences.getBoolean("isFind", false);
		
			if (isFind) {
				showLoading();
				getUserData();
			}
		// The whole file is cleared after reading, so one flag causes exactly one reload.
		preferences.edit().clear().commit();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// 读取配置文件信息
		manage = new PropertiesManage();
		// Only info is refreshed here; loginName and loginPwd keep the values read in initView.
		boolean isLogin = manage.IsLogin();
		if (isLogin) {
			info = manage.GetUser();
		}
		mPreferences();
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		if(VolleyTool.getInstance(this).getmRequestQueue()!=null){
			// Cancels every request tagged with this class's name, both the profile fetch and the
			// upload, so their listeners are not called after the screen stops.
			VolleyTool.getInstance(this).getmRequestQueue().cancelAll(SetIndividualDataActivity.class.getSimpleName());
		}
	}
}
