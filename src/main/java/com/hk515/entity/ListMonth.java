/*
 * Groups a year id with its list of MonthBook entries; MonthBook is Serializable too, so the list
 * contents can be serialized.
 */
package com.hk515.entity;

import java.io.Serializable;
import java.util.List;

public class ListMonth implements Serializable{
	private int YearID;
	private List<MonthBook> montList;
	public int getYearID() {
		return YearID;
	}
	public void setYearID(int yearID) {
		YearID = yearID;
	}
	public List<MonthBook> getMontList() {
		return montList;
	}
	public void setMontList(List<MonthBook> montList) {
		this.montList = montList;
	}
	
	
}
