/*
 * Offers an update, shows a progress dialog that cannot be dismissed by back or an outside touch,
 * downloads the package on a worker thread and then launches the installer. checkUpdateInfo leads
 * to showDownloadDialog, which sets dialog and mProgress before calling downloadApk; the worker's
 * progress and install posts rely on both. The worker thread and the dialog's cancel button share
 * interceptFlag, which each download resets at its start. All view updates from the worker go
 * through mHandler on the main looper.
 */
package com.hk515.upgrad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hk515.cnbook.R;
import com.hk515.common.HKAppConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 新版本下载：进度框、下载安装包、安装
 */
public class UpdateManager {
	private Context mContext;
	public AlertDialog dialog;
	public ProgressBar mProgress;
	private TextView txtProgress;
	/** 为 true 时取消下载 */
	public boolean interceptFlag = false;
	/**
	 * Bound to the main looper, so posts from the download thread update views on the UI thread
	 * whichever thread built this manager.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	private String apkUrl() {
		return mContext.getString(R.string.request_url) + "Download/cnbook.apk";
	}

	/**
	 * The same path is used for writing and for the install intent; the fixed name means each
	 * download overwrites the previous file.
	 */
	private File apkFile() {
		return new File(HKAppConstant.FilePathConstant.UsavePath, "cnbook.apk");
	}

	/** 提示有新版本 */
	public void checkUpdateInfo() {
		new AlertDialog.Builder(mContext).setTitle(R.string.newVersion).setMessage("有新版本发布是否现在更新?")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						showDownloadDialog();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	/** 显示下载进度框并开始下载 */
	public void showDownloadDialog() {
		dialog = new AlertDialog.Builder(mContext).create();
		// With both flags off, the custom button is the only way to close the dialog before the
		// download finishes, and that button also stops the download.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		// The layout is set on the window only after show(), replacing the dialog's own content,
		// and the views below are looked up in it.
		window.setContentView(R.layout.progress);
		mProgress = (ProgressBar) window.findViewById(R.id.progress_bg);
		// The bar counts percent, matching the 0 to 100 values that showProgress receives.
		mProgress.setMax(100);
		txtProgress = (TextView) window.findViewById(R.id.txt_progress);
		Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
		btn_ok.setText("取消");
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The worker tests this flag before each read, so it stops after at most one more
				// 4096-byte chunk and skips the install.
				interceptFlag = true;
			}
		});
		downloadApk();
	}

	/** 后台下载安装包，完成后安装 */
	public void downloadApk() {
		// Reset here so that a flag left true by an earlier cancel does not end the new download
		// at once.
		interceptFlag = false;
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl()).openConnection();
					// This is -1 when the server sends no length; the bar then stays at 0 until
					// the final 100.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					File file = apkFile();
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					int count = 0;
					int read;
					// The loop ends on cancel or at the end of the stream, where read returns -1.
					while (!interceptFlag && (read = is.read(buf)) > 0) {
						fos.write(buf, 0, read);
						count += read;
						// Long arithmetic avoids int overflow: 30,000,000 of 60,000,000 bytes
						// gives 50, whereas int math would overflow once count passes about 21 MB.
						showProgress(length > 0 ? (int) (count * 100L / length) : 0);
					}
					fos.close();
					is.close();
					// A cancelled download skips the install, and the partial file stays on disk
					// until the next download overwrites it.
					if (!interceptFlag) {
						showProgress(100);
						// The handler runs posts in order, so the dismiss and install come after
						// every queued progress update.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								installApk();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Runs on the worker thread and posts one Runnable per 4096-byte chunk read.
	 */
	private void showProgress(final int progress) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgress.setProgress(progress);
				if (txtProgress != null) {
					txtProgress.setText(progress + "%");
				}
			}
		});
	}

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile()), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start even when mContext is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
