/*
 * Serializable id-and-name pair for selection lists. The no-argument constructor leaves both
 * fields null until they are set.
 */
package com.hk515.entivity;

import java.io.Serializable;

/**
 * 列表选择项：编号和名称
 */
public class BaseEntity implements Serializable {

	private String id;
	private String name;

	public BaseEntity() {
	}

	public BaseEntity(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

}
