/*
 * Serializable bean for a bookshop series: its id, its name and a list of YearBook entries. The
 * name can be set but has no getter. Serializing an instance also serializes the list, whose
 * elements must then be Serializable.
 */
package com.hk515.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 书城系列：系列号、名称和系列中的年套书
 */
public class ShopSeries implements Serializable{

	private int seriesid;
	private String seriesname;
	private List<YearBook> listyearbook;

	public int getSeriesid() {
		return seriesid;
	}
	public void setSeriesid(int seriesid) {
		this.seriesid = seriesid;
	}
	public void setSeriesname(String seriesname) {
		this.seriesname = seriesname;
	}
	public List<YearBook> getListyearbook() {
		return listyearbook;
	}
	public void setListyearbook(List<YearBook> listyearbook) {
		this.listyearbook = listyearbook;
	}

}
