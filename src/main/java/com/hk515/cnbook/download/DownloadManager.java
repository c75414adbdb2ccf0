package com.hk515.cnbook.download;

import android.content.Context;

import com.hk515.entivity.BookShelfInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理: runs the issue downloads of one user and series and keeps their records in the
 * DownloadInfo table, so that the shelf can list and open what has been downloaded.
 */
public class DownloadManager {

	/**
	 * The records of this manager's user and series; the one list that every add and remove
	 * changes, so callers may hold it.
	 */
	public List<DownloadInfo> downloadInfoList;
	private final DbUtils db;
	private final String userID;
	private final int bookID;

	/**
	 * A manager of no user or series, for the shelf's queries.
	 */
	public DownloadManager(Context appContext) {
		db = DbUtils.create(appContext);
		userID = null;
		bookID = 0;
		downloadInfoList = new ArrayList<DownloadInfo>();
	}

	DownloadManager(Context appContext, String userID, int bookID) {
		db = DbUtils.create(appContext);
		this.userID = userID;
		this.bookID = bookID;
		try {
			downloadInfoList = getDownloadInfoListOfBookID(userID, bookID);
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
			downloadInfoList = new ArrayList<DownloadInfo>();
		}
		// A download that was under way when the app last stopped has no handler any more: it
		// stands as stopped, so that it can be resumed.
		for (DownloadInfo info : downloadInfoList) {
			if (info.state == HttpHandler.State.WAITING || info.state == HttpHandler.State.STARTED
					|| info.state == HttpHandler.State.LOADING) {
				info.state = HttpHandler.State.CANCELLED;
			}
		}
	}

	/**
	 * The issues downloaded to the end, of every user, as shelf items; never null.
	 */
	public List<BookShelfInfo> getBookShelfList() {
		List<BookShelfInfo> list = new ArrayList<BookShelfInfo>();
		try {
			for (DownloadInfo info : db.findAll(DownloadInfo.class)) {
				if (info.state == HttpHandler.State.SUCCESS) {
					BookShelfInfo item = new BookShelfInfo();
					item.setUserID(info.userID);
					item.setBookID(info.bookID);
					item.setBookMonthlyID(info.bookMonthlyID);
					item.setBookTitle(info.bookMonthlyTitle);
					item.setPicPath(info.picPath);
					item.setBookDate(info.bookYear);
					item.setBookMonth(info.bookMonthly);
					item.setNew(info.isNew);
					item.setFileSize((int) info.fileLength);
					list.add(item);
				}
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
		return list;
	}

	/**
	 * The stored records of one user's series.
	 */
	public List<DownloadInfo> getDownloadInfoListOfBookID(String userID, int bookID) throws DbException {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		for (DownloadInfo info : db.findAll(DownloadInfo.class)) {
			if (info.bookID == bookID && userID.equals(info.userID)) {
				list.add(info);
			}
		}
		return list;
	}

	/**
	 * The record of the issue bookMonthlyID, or null.
	 */
	public DownloadInfo getDownloadInfo(int bookMonthlyID) {
		for (DownloadInfo info : downloadInfoList) {
			if (info.bookMonthlyID == bookMonthlyID) {
				return info;
			}
		}
		return null;
	}

	public void addNewDownload(String url, String fileSavePath, boolean autoResume, boolean autoRename,
			int bookMonthlyID, String bookMonthlyTitle, String picPath, String bookYear, String bookMonthly,
			boolean isNew, RequestCallBack<File> callback) throws DbException {
		DownloadInfo info = new DownloadInfo();
		info.downloadUrl = url;
		info.fileSavePath = fileSavePath;
		info.autoResume = autoResume;
		info.autoRename = autoRename;
		info.bookMonthlyID = bookMonthlyID;
		info.bookMonthlyTitle = bookMonthlyTitle;
		info.picPath = picPath;
		info.bookYear = bookYear;
		info.bookMonthly = bookMonthly;
		info.isNew = isNew;
		info.bookID = bookID;
		info.userID = userID;
		info.state = HttpHandler.State.WAITING;
		db.saveBindingId(info);
		start(info, callback);
		downloadInfoList.add(info);
	}

	public void resumeDownload(DownloadInfo info, RequestCallBack<File> callback) throws DbException {
		start(info, callback);
		db.saveOrUpdate(info);
	}

	private void start(DownloadInfo info, RequestCallBack<File> callback) {
		info.handler = new HttpUtils().download(info.downloadUrl, info.fileSavePath, info.autoResume,
				info.autoRename, new ManagerCallBack(db, info, callback));
		info.state = info.handler.getState();
	}

	public void stopDownload(DownloadInfo info) throws DbException {
		if (info.handler != null) {
			info.handler.cancel();
			info.state = info.handler.getState();
		} else {
			info.state = HttpHandler.State.CANCELLED;
		}
		db.saveOrUpdate(info);
	}

	public void removeDownload(DownloadInfo info) throws DbException {
		if (info.handler != null) {
			info.handler.cancel();
		}
		downloadInfoList.remove(info);
		db.delete(info);
	}

	public void removeDownloadAll() throws DbException {
		for (DownloadInfo info : new ArrayList<DownloadInfo>(downloadInfoList)) {
			removeDownload(info);
		}
	}

	/**
	 * Deletes the given stored records; one that the kept manager of DownloadService is running
	 * is stopped and dropped there too.
	 */
	public void removeDownloadAllOdBookID(List<DownloadInfo> list) throws DbException {
		DownloadManager running = DownloadService.downloadManager;
		for (DownloadInfo info : list) {
			DownloadInfo live = null;
			if (running != null) {
				for (DownloadInfo item : running.downloadInfoList) {
					if (item.id == info.id) {
						live = item;
					}
				}
			}
			if (live != null) {
				running.removeDownload(live);
			} else {
				db.delete(info);
			}
		}
	}

	/**
	 * Stores every record with the state of its download.
	 */
	public void backupDownloadInfoList() throws DbException {
		for (DownloadInfo info : downloadInfoList) {
			if (info.handler != null) {
				info.state = info.handler.getState();
			}
			db.saveOrUpdate(info);
		}
	}

	void stopAllDownload() throws DbException {
		for (DownloadInfo info : downloadInfoList) {
			if (info.handler != null) {
				info.handler.cancel();
			}
		}
		backupDownloadInfoList();
	}

	/**
	 * Brings each event of a download into its record, stores it, and hands the event on to the
	 * base callback, which also holds the user tag.
	 */
	public static class ManagerCallBack extends RequestCallBack<File> {
		private final DbUtils db;
		private final DownloadInfo downloadInfo;
		private RequestCallBack<File> baseCallBack;

		ManagerCallBack(DbUtils db, DownloadInfo downloadInfo, RequestCallBack<File> baseCallBack) {
			this.db = db;
			this.downloadInfo = downloadInfo;
			this.baseCallBack = baseCallBack;
		}

		public RequestCallBack<File> getBaseCallBack() {
			return baseCallBack;
		}

		public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
			this.baseCallBack = baseCallBack;
		}

		@Override
		public Object getUserTag() {
			return baseCallBack == null ? null : baseCallBack.getUserTag();
		}

		@Override
		public void setUserTag(Object userTag) {
			if (baseCallBack != null) {
				baseCallBack.setUserTag(userTag);
			}
		}

		private void update() {
			if (downloadInfo.handler != null) {
				downloadInfo.state = downloadInfo.handler.getState();
			}
			try {
				db.saveOrUpdate(downloadInfo);
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
		}

		@Override
		public void onStart() {
			update();
			if (baseCallBack != null) {
				baseCallBack.onStart();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			downloadInfo.fileLength = total;
			downloadInfo.progress = current;
			update();
			if (baseCallBack != null) {
				baseCallBack.onLoading(total, current, isUploading);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			update();
			if (baseCallBack != null) {
				baseCallBack.onSuccess(responseInfo);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			update();
			if (baseCallBack != null) {
				baseCallBack.onFailure(error, msg);
			}
		}

		@Override
		public void onCancelled() {
			update();
			if (baseCallBack != null) {
				baseCallBack.onCancelled();
			}
		}
	}
}
