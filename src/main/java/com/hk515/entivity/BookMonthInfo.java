/*
 * Holds one monthly issue of a journal as a plain bean: year and month labels, price, id, title,
 * cover picture, file details and several yes/no flags, each read and written through its own
 * getter and setter with no checks. It implements Serializable and every field is a String or
 * primitive, so Java serialization can write the whole object, for example inside the issue lists
 * of BookYearInfo and ListMonth.
 */
package com.hk515.entivity;

import java.io.Serializable;

/**
 * 书月刊对象
 *
 */
public class BookMonthInfo  implements Serializable{
	
	private String bookyear;
	private String bookmonth;
	/**
	 * Price, year, month and size are kept as text, not numbers, so any arithmetic or comparison
	 * needs the caller to parse them first.
	 */
	private String monthPrice;   //期刊价格
	private int monthId;
	private String monthlyCreateDate;//期刊创建时间
	private String Monthtitle;        //期刊标题
	
	
	private String picPath;
	private int downloadCount;//期刊已下载次数
	private String fileType; //文件类型（类似, pdf,zip）
	/**
	 * Text here but an int in BookShelfInfo, so copying a size between the two needs a conversion.
	 */
	private String fileSize;// 文件大小
	
	/**
	 * 期刊文件路径(如果文件下载完毕,不为空,
	 *  并且是完整的路径, 直接用在文件打开)
	 */
	private String filePath;
	
	
	private boolean isPreview;    //是否预览
	private boolean monthIsnew;
	private boolean isDownload;   //是否正在下载
	private boolean isSubscribe;  //是否AppStore订阅
	private boolean isFree;      //是否是免费
	private boolean isRecover;    //是否不是恢复月刊
	private boolean isJump;       //是否跳转
	
	

	public boolean isJump() {
		return isJump;
	}
	public void setJump(boolean isJump) {
		this.isJump = isJump;
	}
	public boolean isRecover() {
		return isRecover;
	}
	public void setRecover(boolean isRecover) {
		this.isRecover = isRecover;
	}
	/**
	 * Named isIsFree to pair with setIsFree; no isFree() method exists.
	 */
	public boolean isIsFree() {
		return isFree;
	}
	public void setIsFree(boolean isFree) {
		this.isFree = isFree;
	}
	public String getMonthPrice() {
		return monthPrice;
	}
	public void setMonthPrice(String monthPrice) {
		this.monthPrice = monthPrice;
	}
	public boolean isSubscribe() {
		return isSubscribe;
	}
	public void setSubscribe(boolean isSubscribe) {
		this.isSubscribe = isSubscribe;
	}
	public String getBookyear() {
		return bookyear;
	}
	public void setBookyear(String bookyear) {
		this.bookyear = bookyear;
	}
	public String getBookmonth() {
		return bookmonth;
	}
	public void setBookmonth(String bookmonth) {
		this.bookmonth = bookmonth;
	}
	public String getMonthlyCreateDate() {
		return monthlyCreateDate;
	}
	public void setMonthlyCreateDate(String monthlyCreateDate) {
		this.monthlyCreateDate = monthlyCreateDate;
	}
	public boolean isMonthIsnew() {
		return monthIsnew;
	}
	public void setMonthIsnew(boolean monthIsnew) {
		this.monthIsnew = monthIsnew;
	}
	public int getMonthId() {
		return monthId;
	}
	public void setMonthId(int monthId) {
		this.monthId = monthId;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public boolean isDownload() {
		return isDownload;
	}
	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public String getPicPath() {
		return picPath;
	}
	
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	public int getDownloadCount() {
		return downloadCount;
	}
	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getMonthtitle() {
		return Monthtitle;
	}
	/**
	 * The field Monthtitle starts with a capital letter, so the lowercase parameter does not
	 * shadow it and the assignment needs no "this.".
	 */
	public void setMonthtitle(String monthtitle) {
		Monthtitle = monthtitle;
	}
	public boolean isPreview() {
		return isPreview;
	}
	public void setPreview(boolean isPreview) {
		this.isPreview = isPreview;
	}
	
}
