/*
 * Holds the state of a list header's search box: its text, the button label, whether the button
 * shows, plus a list position and a footer flag. bind copies that state from the views, and
 * getParameter writes it back to them.
 */
package com.hk515.util;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

//下拉刷新简单列表头下拉搜索参数
public class ShopSearchParameter {
	private boolean isSearchBtnOn = false;
	private String searchName = "";
	private String searchBtnText = "搜索";
	/**
	 * Starts at -1 until setLvPosition is called.
	 */
	private int lvPosition = -1;
	private boolean isFootViewShow = true;//底部是否显示

	
	public void bind(EditText edt, Button btn ){
		// INVISIBLE and GONE both count as off.
		if(btn.getVisibility()==View.VISIBLE){
			this.isSearchBtnOn = true;
		} else {
			this.isSearchBtnOn = false;
		}
		this.searchBtnText = btn.getText().toString();
		this.searchName = edt.getText().toString();
	}
	
	public void  getParameter(EditText edt, Button btn ){
		edt.setText(searchName);
		btn.setText(searchBtnText);
		// A button saved while INVISIBLE comes back as GONE.
		btn.setVisibility(isSearchBtnOn?View.VISIBLE:View.GONE);
	}
	public int getLvPosition() {
		return lvPosition;
	}

	public void setLvPosition(int lvPosition) {
		this.lvPosition = lvPosition;
	}
	
	public boolean isFootViewShow() {
		return isFootViewShow;
	}

	public void setFootViewShow(boolean isFootViewShow) {
		this.isFootViewShow = isFootViewShow;
	}
	public String getSearchBtnText() {
		return searchBtnText;
	}
	public void setSearchBtnText(String searchBtnText) {
		this.searchBtnText = searchBtnText;
	}
	public boolean isSearchBtnOn() {
		return isSearchBtnOn;
	}
	public void setSearchBtnOn(boolean isSearchBtnOn) {
		this.isSearchBtnOn = isSearchBtnOn;
	}
	public String getSearchName() {
		return searchName;
	}
	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}
}
