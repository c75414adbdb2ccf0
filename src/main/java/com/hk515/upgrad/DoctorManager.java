/*
 * Shows a dialog whose download button opens the client package address with ACTION_VIEW, in
 * whichever app handles it, while cancel only closes the dialog.
 */
package com.hk515.upgrad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.hk515.cnbook.R;

/**
 * 未安装“医客”时提示下载
 */
public class DoctorManager {
	private Context mContext;

	public DoctorManager(Context context) {
		this.mContext = context;
	}

	public void showNoticeDialog() {
		new AlertDialog.Builder(mContext).setTitle(R.string.doctorApp).setMessage(R.string.doctorAppDetail)
				.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The address is the request_url resource with the package path appended
						// directly, so that resource has to end with a slash.
						mContext.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(mContext.getString(R.string.request_url) + "Download/docclient.apk")));
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
