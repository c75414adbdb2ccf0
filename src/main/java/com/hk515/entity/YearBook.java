/*
 * Describes a yearly subscription series: its year, full-year subscription and annual-booking
 * flags, price, title, image, date range and introduction, together with its monthly issues.
 * Issues are held twice over, once grouped as ListMonth entries and once as a flat MonthBook list,
 * and nothing here keeps the two lists consistent.
 */
package com.hk515.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 年刊实体
 */
public class YearBook implements Serializable{

	/**
	 * Year as an int, while yeardate and yearmonth below keep their values as text.
	 */
	private int BookYear;
	private boolean IsSubscribedFullYear;
	private boolean isOpenandroidyearprice;//是否开启整年预订功能（默认为false）
	private List<ListMonth> listMonth;
	private List<MonthBook> monthlist;
	
	public int getBookYear() {
		return BookYear;
	}
	public void setBookYear(int bookYear) {
		BookYear = bookYear;
	}
	/**
	 * Bean naming gives property isSubscribedFullYear here and openandroidyearprice for the next
	 * getter.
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
	public List<MonthBook> getMonthlist() {
		return monthlist;
	}
	/**
	 * Stores the given list itself, so later changes the caller makes to it show up here.
	 */
	public void setMonthlist(List<MonthBook> monthlist2) {
		this.monthlist = monthlist2;
	}
	public List<ListMonth> getListMonth() {
		return listMonth;
	}
	public void setListMonth(List<ListMonth> listMonth) {
		this.listMonth = listMonth;
	}
	/**
	 * Price kept as text; parse it before any arithmetic.
	 */
	private String yearprice;// 年刊价格
	public String getYearprice() {
		return yearprice;
	}
	public void setYearprice(String yearprice) {
		this.yearprice = yearprice;
	}
	private int yearid;// 系列期刊
	private String yeartitle;// 期刊标题
	private String yearimage;// 期刊图片路径
	private boolean yearisnew;// 是否是热销品
	private String yearmonth;// 期刊起始范围 2012.02-2012.12
	private int yearseriesid;// 期刊ID
	private String yearintroduction;
	/**
	 * Free text; no format is checked here.
	 */
	private String yeardate;
	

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
