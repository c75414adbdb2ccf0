/*
 * Adds three location ids (province, city and area) to what BaseEntity holds. Each is a plain
 * String property with no checks, and each stays null until it is set.
 */
package com.hk515.entivity;

/**
 * 医院：所在省份、城市、区域和医院本身
 */
public class Hospital extends BaseEntity {

	private String provinceId;
	private String cityId;
	private String areaId;

	public String getProvinceId() {
		return provinceId;
	}
	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}
	public String getCityId() {
		return cityId;
	}
	public void setCityId(String cityId) {
		this.cityId = cityId;
	}
	public String getAreaId() {
		return areaId;
	}
	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

}
