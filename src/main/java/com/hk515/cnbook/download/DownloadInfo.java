package com.hk515.cnbook.download;

import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**
 * The record of one issue's download (期刊下载记录), kept in the table
 * com_hk515_cnbook_download_DownloadInfo: where it comes from and goes to, which user, series
 * and issue it belongs to, what the shelf shows of it, and how far it has got. The handler is
 * the running download and is not stored.
 */
public class DownloadInfo {
	long id;
	String downloadUrl;
	String fileSavePath;
	boolean autoResume;
	boolean autoRename;
	int bookMonthlyID;
	String bookMonthlyTitle;
	String picPath;
	String bookYear;
	String bookMonthly;
	boolean isNew;
	int bookID;
	String userID;
	HttpHandler.State state;
	long progress;
	long fileLength;
	transient HttpHandler<File> handler;

	public int getBookMonthlyID() {
		return bookMonthlyID;
	}

	public int getBookID() {
		return bookID;
	}

	public String getUserID() {
		return userID;
	}

	public HttpHandler.State getState() {
		return state;
	}

	public HttpHandler<File> getHandler() {
		return handler;
	}

	public long getProgress() {
		return progress;
	}

	public long getFileLength() {
		return fileLength;
	}
}
