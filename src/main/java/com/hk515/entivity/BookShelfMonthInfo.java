/*
 * Tracks one monthly issue on the shelf together with its download progress: an integer state, a
 * completion percentage, file size and path, and an attached DownloadInfo. Further fields carry a
 * remaining download count and its message, an advert picture path, a gift flag and a popup hint
 * with its text. isDB records whether the entry came from the database. All members are plain
 * getters and setters with no checks, so keeping state and completeSize consistent is left to the
 * caller.
 */
package com.hk515.entivity;

import com.hk515.cnbook.download.DownloadInfo;

/**
 * 书架的month期刊
 *
 */
public class BookShelfMonthInfo {
	
	private int bookMonthlyID;
	private String bookMonthlyTitle;
	private String picPath;
	private String bookYear;//期刊年份
	private String bookMonthly;     //移动端已下载期刊的月刊
	private boolean isNew;
	/**
	 * Only 0, 1 and 2 are named; example: state 1 with completeSize 40 describes a download
	 * underway at 40 percent, and state 2 a finished one.
	 */
	private int state; // 0未下载 ,1正在下载 ,2是已下载完成
	private int completeSize;//已完成百分比
	private String fileSize;//文件大小
	private String filePath;
	private DownloadInfo doloadInfo; //下载实体
	/**
	 * Set to false explicitly, the same as the Java default, so an object built without setDB
	 * counts as not loaded from the database.
	 */
	private boolean isDB = false;  //是否是数据库获取 ,(true 是由数据库加载的数据)
	private int RemainingDownLoadCount;//手机剩余下载数
	private String RemainingDownLoadMessage;
	private String DownloadingPhoneAdvertPath;  //下载广告
	private boolean IsGiving; //是否是赠送
	private String PopupHitMessage;
	private boolean IsPopupHint;//是否弹出此信息
	


	public String getDownloadingPhoneAdvertPath() {
		return DownloadingPhoneAdvertPath;
	}
	public void setDownloadingPhoneAdvertPath(String downloadingPhoneAdvertPath) {
		DownloadingPhoneAdvertPath = downloadingPhoneAdvertPath;
	}
	public boolean isIsGiving() {
		return IsGiving;
	}
	public void setIsGiving(boolean isGiving) {
		IsGiving = isGiving;
	}
	public boolean isIsPopupHint() {
		return IsPopupHint;
	}
	public void setIsPopupHint(boolean isPopupHint) {
		IsPopupHint = isPopupHint;
	}
	public String getPopupHitMessage() {
		return PopupHitMessage;
	}
	public void setPopupHitMessage(String popupHitMessage) {
		PopupHitMessage = popupHitMessage;
	}
	public boolean isDB() {
		return isDB;
	}
	public void setDB(boolean isDB) {
		this.isDB = isDB;
	}
	/**
	 * Returns the stored reference itself, and the setter stores the reference it gets, so changes
	 * through either are seen by every holder of that DownloadInfo.
	 */
	public DownloadInfo getDoloadInfo() {
		return doloadInfo;
	}
	public void setDoloadInfo(DownloadInfo doloadInfo) {
		this.doloadInfo = doloadInfo;
		
	}
	
	public int getRemainingDownLoadCount() {
		return RemainingDownLoadCount;
	}
	public void setRemainingDownLoadCount(int remainingDownLoadCount) {
		RemainingDownLoadCount = remainingDownLoadCount;
	}
	public String getRemainingDownLoadMessage() {
		return RemainingDownLoadMessage;
	}
	public void setRemainingDownLoadMessage(String remainingDownLoadMessage) {
		RemainingDownLoadMessage = remainingDownLoadMessage;
	}
	public String getBookYear() {
		return bookYear;
	}
	public void setBookYear(String bookYear) {
		this.bookYear = bookYear;
	}
	public String getBookMonthly() {
		return bookMonthly;
	}
	public void setBookMonthly(String bookMonthly) {
		this.bookMonthly = bookMonthly;
	}

	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}

	public int getCompleteSize() {
		return completeSize;
	}
	public void setCompleteSize(int completeSize) {
		this.completeSize = completeSize;
	}
	

	public int getBookMonthlyID() {
		return bookMonthlyID;
	}
	public void setBookMonthlyID(int bookMonthlyID) {
		this.bookMonthlyID = bookMonthlyID;
	}
	public String getBookMonthlyTitle() {
		return bookMonthlyTitle;
	}
	public void setBookMonthlyTitle(String bookMonthlyTitle) {
		this.bookMonthlyTitle = bookMonthlyTitle;
	}
	public String getPicPath() {
		return picPath;
	}
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public boolean isNew() {
		return isNew;
	}
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	
	@Override
	public String toString() {
		// Uses the same "bookShelf:" prefix and the labels bookTitle and bookDate as
		// BookShelfInfo.toString, so here bookDate shows the year and bookTitle the monthly title.
		String returnStr = "bookShelf:bookMonthlyID=" +bookMonthlyID
				+",bookTitle=" +
				bookMonthlyTitle+
				",picPath="+
				picPath+
				",bookDate="+
				bookYear+
				",bookMonth"+
				bookMonthly+
				",isNew="+
				isNew+",state="+
				state+",completsize="+
				completeSize+",filesize="+
				fileSize;
		return returnStr;
	}
	
	
	
	
	
}
