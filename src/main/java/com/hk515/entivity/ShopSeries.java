/*
 * Serializable holder for one series number and name, which can only be written through setters.
 * listyearbook is a public field that callers read and assign directly.
 */
package com.hk515.entivity;

import java.io.Serializable;
import java.util.List;

/**
 * 书城系列：一个标签页的系列号、名称和已加载的年刊（null 表示还未加载过）
 */
public class ShopSeries implements Serializable{

	private int seriesid;
	private String seriesname;
	public List<BookYearInfo> listyearbook;

	public void setSeriesid(int seriesid) {
		this.seriesid = seriesid;
	}
	public void setSeriesname(String seriesname) {
		this.seriesname = seriesname;
	}

}
