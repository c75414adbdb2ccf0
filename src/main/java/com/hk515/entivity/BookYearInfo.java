/*
 * Describes one year of a journal series: year number, subscription and price flags, identifiers,
 * title, image, introduction, and the issues of that year. Issues can be held two ways: listMonth
 * groups BookMonthInfo lists under a YearID through ListMonth, while monthlist is a flat list. The
 * class and both element types are Serializable, but the List objects set here must themselves be
 * serializable, such as ArrayList, or writing the object fails with NotSerializableException.
 */
package com.hk515.entivity;

import java.io.Serializable;
import java.util.List;

/**
 * 书年刊对象
 *
 */
public class BookYearInfo implements Serializable{
	
	/**
	 * An int, while yeardate, yearmonth and yearprice are kept as text.
	 */
	private int BookYear;  //过去年份
	private boolean IsSubscribedFullYear;  //是否订阅整年刊
	private boolean isOpenandroidyearprice;  //是否开启了订阅整页
	
	private int yearid;
	private String yeartitle;
	private String yearimage;
	private String yeardate;
	private boolean yearisnew;
	private   String yearprice;  //年刊价格
	private String yearmonth;
	private List<ListMonth> listMonth;
	private int   yearseriesid;
	private String yearintroduction;
	private List<BookMonthInfo> monthlist;

	

	public int getBookYear() {
		return BookYear;
	}

	public void setBookYear(int bookYear) {
		BookYear = bookYear;
	}

	
	/**
	 * The doubled "isIs" prefix comes from the field name starting with Is.
	 */
	public boolean isIsSubscribedFullYear() {
		return IsSubscribedFullYear;
	}

	public void setIsSubscribedFullYear(boolean isSubscribedFullYear) {
		IsSubscribedFullYear = isSubscribedFullYear;
	}

	public boolean isOpenandroidyearprice() {
		return isOpenandroidyearprice;
	}

	public void setOpenandroidyearprice(boolean isOpenandroidyearprice) {
		this.isOpenandroidyearprice = isOpenandroidyearprice;
	}

	public List<BookMonthInfo> getMonthlist() {
		return monthlist;
	}

	public void setMonthlist(List<BookMonthInfo> monthlist) {
		this.monthlist = monthlist;
	}

	public List<ListMonth> getListMonth() {
		return listMonth;
	}

	public void setListMonth(List<ListMonth> listMonth) {
		this.listMonth = listMonth;
	}

	public String getYearprice() {
		return yearprice;
	}

	public void setYearprice(String yearprice) {
		this.yearprice = yearprice;
	}

	public int getYearid() {
		return yearid;
	}

	public void setYearid(int yearid) {
		this.yearid = yearid;
	}

	public String getYeartitle() {
		return yeartitle;
	}

	public void setYeartitle(String yeartitle) {
		this.yeartitle = yeartitle;
	}

	public String getYearimage() {
		return yearimage;
	}

	public void setYearimage(String yearimage) {
		this.yearimage = yearimage;
	}
	

	public boolean isYearisnew() {
		return yearisnew;
	}

	public void setYearisnew(boolean yearisnew) {
		this.yearisnew = yearisnew;
	}

	public String getYearmonth() {
		return yearmonth;
	}

	public void setYearmonth(String yearmonth) {
		this.yearmonth = yearmonth;
	}


	public int getYearseriesid() {
		return yearseriesid;
	}

	public void setYearseriesid(int yearseriesid) {
		this.yearseriesid = yearseriesid;
	}

	public String getYearintroduction() {
		return yearintroduction;
	}
	public void setYearintroduction(String yearintroduction) {
		this.yearintroduction = yearintroduction;
	}

	public String getYeardate() {
		return yeardate;
	}

	public void setYeardate(String yeardate) {
		this.yeardate = yeardate;
	}
	
	
}
