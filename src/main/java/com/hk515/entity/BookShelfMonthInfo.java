/*
 * Describes one monthly issue as it appears on the bookshelf, joining its catalogue data (year,
 * issue, title, cover, size, link) with its download progress and remaining download allowance. It
 * is a mutable bean: every setter stores its argument as given, with no range or null checks, so
 * callers must keep state, completeSize and the DownloadInfo reference consistent themselves.
 */
package com.hk515.entity;

import com.hk515.cnbook.download.DownloadInfo;

public class BookShelfMonthInfo {
	private String bookYear;//月刊年。
	private String bookMonthly;//月刊期 
	private int state;//状态，详见DownloadState。
	private int completeSize;// 已完成的大小
	private int bookMonthlyID;//期刊ID 
	private String bookMonthlyTitle;//期刊标题 
	private String picPath;//期刊封面 
	private boolean isNew;//是否新品 
	/**
	 * Size is text here while completeSize is an int, so any progress ratio needs fileSize parsed
	 * first.
	 */
	private String fileSize;//期刊大小 
	private String filePath;//期刊链接
	private int RemainingDownLoadCount;//剩余下载次数（-1表示不限制下载次数，0表示没作购买不能下载）
	private String RemainingDownLoadMessage;//下载剩余警告信息（如：“还剩余11次下载机会”或“该用户剩余下载次数0，不能下载该期刊”）
	/**
	 * Reference to this issue's DownloadInfo; null until setDoloadInfo is called, and toString
	 * leaves it out.
	 */
	private DownloadInfo doloadInfo;
	/**
	 * Starts false; only setDB changes it, and nothing in this class reads it besides isDB().
	 */
	private boolean isDB=false;
	
	public boolean isDB() {
		return isDB;
	}

	public void setDB(boolean isDB) {
		this.isDB = isDB;
	}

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

	/**
	 * Bean naming exposes this getter and setNew as property new, not isNew.
	 */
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
		// One-line text of id, title, cover path, year, issue, new flag, state and both sizes;
		// filePath, the download allowance, isDB and the DownloadInfo are omitted.
		String returnStr = "bookShelf:bookMonthlyID="+bookMonthlyID+",bookTitle="+bookMonthlyTitle+",picPath="+picPath
				+",bookDate="+bookYear+",bookMonth"+bookMonthly+",isNew="+isNew+",state="+state+",completsize="+completeSize+",filesize="+fileSize;
		return returnStr;
	}

}
