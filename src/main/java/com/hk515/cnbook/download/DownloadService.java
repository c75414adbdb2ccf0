package com.hk515.cnbook.download;

import android.content.Context;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

/**
 * Keeps the one DownloadManager of the series last opened, so that its downloads go on while the
 * user moves between screens.
 */
public class DownloadService {

	static DownloadManager downloadManager;

	/**
	 * The kept manager, or a new one for this user and series when none is kept.
	 */
	public static DownloadManager getDownloadManager(Context appContext, String userID, int bookID) {
		if (downloadManager == null) {
			downloadManager = new DownloadManager(appContext, userID, bookID);
		}
		return downloadManager;
	}

	/**
	 * Stops the kept manager's downloads, stores their records and lets the manager go.
	 */
	public static void deleDownloadManager(Context context) {
		if (downloadManager != null) {
			try {
				downloadManager.stopAllDownload();
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
			downloadManager = null;
		}
	}
}
