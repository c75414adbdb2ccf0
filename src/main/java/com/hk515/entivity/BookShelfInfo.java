/*
 * Describes one book on a user's shelf: ids, title, cover, dates, owning user, size, and two
 * display settings (whether delete is shown, and a prompt switch with its message). It is a plain
 * getter/setter bean with no validation and, unlike BookMonthInfo, it is not Serializable.
 */
package com.hk515.entivity;

public class BookShelfInfo {
	
	private int bookID;
	private int bookMonthlyID;
	private String bookTitle;
	private String picPath;
	private String bookDate;//期刊时间
	private String bookMonth;     //移动端已下载期刊的月刊
	private boolean isNew;
	private String userID;
	/**
	 * Size as int here, while BookMonthInfo and BookShelfMonthInfo keep it as a String.
	 */
	private int fileSize;//文件大小
	private boolean isShowDelete; //是否显示删除
	/**
	 * Kept as a boolean although its note speaks of 0 and 1, so a 0/1 value must be turned into
	 * false/true before setIsOpenPrompt.
	 */
	private boolean IsOpenPrompt;  //是否开启发送试读邀请码提示信息(0:默认 1:开启)
	private String  PromptMessage; //提示信息
	
	
	
	public boolean isIsOpenPrompt() {
		return IsOpenPrompt;
	}
	public void setIsOpenPrompt(boolean isOpenPrompt) {
		IsOpenPrompt = isOpenPrompt;
	}
	public String getPromptMessage() {
		return PromptMessage;
	}
	public void setPromptMessage(String promptMessage) {
		PromptMessage = promptMessage;
	}
	public boolean isShowDelete() {
		return isShowDelete;
	}
	public void setShowDelete(boolean isShowDelete) {
		this.isShowDelete = isShowDelete;
	}
	public int getBookMonthlyID() {
		return bookMonthlyID;
	}
	public void setBookMonthlyID(int bookMonthlyID) {
		this.bookMonthlyID = bookMonthlyID;
	}
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public int getFileSize() {
		return fileSize;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	public boolean isNew() {
		return isNew;
	}
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	public String getBookMonth() {
		return bookMonth;
	}
	public void setBookMonth(String bookMonth) {
		this.bookMonth = bookMonth;
	}
	public int getBookID() {
		return bookID;
	}
	public void setBookID(int bookID) {
		this.bookID = bookID;
	}
	public String getBookTitle() {
		return bookTitle;
	}
	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}
	public String getPicPath() {
		return picPath;
	}
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	public String getBookDate() {
		return bookDate;
	}
	public void setBookDate(String bookDate) {
		this.bookDate = bookDate;
	}
	
	@Override
	public String toString() {
		// Built by string concatenation, so null fields print as "null"; fileSize, bookMonthlyID
		// and isShowDelete are left out.
		String returnStr = "bookShelf:bookID=" +bookID
							+",bookTitle=" +
							bookTitle+
							",picPath="+
							picPath+
							",bookDate="+
							bookDate+
							",bookMonth"+
							bookMonth+
							",isNew="+
							isNew+",userID="+userID+
							",IsOpenPrompt="+IsOpenPrompt+
							",PromptMessage="+PromptMessage;
		return returnStr;
	}
	
	
	

}
