/*
 * Table-of-contents entry pairing a page index with its title. It is a plain bean with no checks
 * on either field.
 */
package com.hk515.entivity;

/**
 * 书刊目录中的一条：页码和标题
 */
public class Directory {

	private int pageIndex;
	private String title;

	public int getPageIndex() {
		return pageIndex;
	}
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

}
