/*
 * Plain pair of an id and a display name with no checks; both stay null until set.
 */
package com.hk515.entivity;

/**
 * 选择列表中的一项：编号和名称
 */
public class UserFindInfo {

	private String id;
	private String findName;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getFindName() {
		return findName;
	}
	public void setFindName(String findName) {
		this.findName = findName;
	}

}
