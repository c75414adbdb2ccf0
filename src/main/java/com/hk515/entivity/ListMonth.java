/*
 * Pairs a YearID with that year's BookMonthInfo issues; BookYearInfo holds a list of these.
 */
package com.hk515.entivity;

import java.io.Serializable;
import java.util.List;

public class ListMonth implements Serializable{

	private int YearID;
	private List<BookMonthInfo>  montList;
	public int getYearID() {
		return YearID;
	}
	public void setYearID(int yearID) {
		YearID = yearID;
	}
	public List<BookMonthInfo> getMontList() {
		return montList;
	}
	public void setMontList(List<BookMonthInfo> montList) {
		this.montList = montList;
	}
	
}
