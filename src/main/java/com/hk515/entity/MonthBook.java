/*
 * Describes one monthly issue in a catalogue listing: its id, year and month as text, cover and
 * download paths, size, price, creation date, download count and title, plus flags for new,
 * downloaded, bought and preview. Setters store values unchecked, so numeric-looking fields such
 * as price, size and year stay strings and need parsing before any arithmetic.
 */
package com.hk515.entity;

import java.io.Serializable;

public class MonthBook implements Serializable{
	private int monthId;// 月ID
	private String bookyear;//年
	private String bookmonth;//月
	private String picPath;// 图片路径
	private String fileSize;// 文件大小
	private String filePath;// 下载地址
	private String monthlyCreateDate;
	private String monthPrice;//月的价格
	private int downloadCount;// 下载次数
	/**
	 * An int code kept apart from the boolean isPreview below; no setter here keeps the two in
	 * step.
	 */
	private int isfiee;//试读0开启试读，1 关闭试读（默认）'
	private boolean monthIsnew;// 是否是热刊
	private boolean isDownload;// 是否已经下载
	private boolean isSubscribe;// 是否购买
	private boolean isPreview;//该月是否可以试读(前10页图和前20页电子字)（前端参数）
	
	private String Monthtitle;
	private String fileType;
	
	public int getIsfiee() {
		return isfiee;
	}
	public void setIsfiee(int isfiee) {
		this.isfiee = isfiee;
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
	/**
	 * The boolean getters follow bean naming, so tools that map by property see download,
	 * subscribe and preview, not isDownload, isSubscribe and isPreview.
	 */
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
	/**
	 * Plain count as given; nothing here increments it when the downloaded flag changes.
	 */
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
	/**
	 * The field name starts with a capital letter, but the bean property is still monthtitle
	 * through getMonthtitle and setMonthtitle.
	 */
	public String getMonthtitle() {
		return Monthtitle;
	}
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
