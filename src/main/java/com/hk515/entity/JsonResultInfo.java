/*
 * Pairs the HTTP status code of one response with the ReturnInfo parsed from its body.
 */
package com.hk515.entity;

import com.hk515.common.PropertiesManage;

public class JsonResultInfo {

	private int stateCode;//HTTP状态
	private ReturnInfo returnInfo;//自定义返回信息
	
	public int getStateCode() {
		return stateCode;
	}
	public void setStateCode(int stateCode) {
		// 401未授权时注销当前用户
		if(stateCode==401){
			PropertiesManage pm = new PropertiesManage();
			pm.logoff();
		}
		// Stored after the logoff, so a 401 is still readable by the caller.
		this.stateCode = stateCode;
	}
	public ReturnInfo getReturnInfo() {
		return returnInfo;
	}
	public void setReturnInfo(ReturnInfo returnInfo) {
		this.returnInfo = returnInfo;
	}
}
