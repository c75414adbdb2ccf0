/*
 * Holds a server response's code, data, message and success flag. Every field has a setter, but
 * only the code can be read back through this class.
 */
package com.hk515.entity;

import org.json.JSONObject;

/**
 * 服务端返回的信息
 */
public class ReturnInfo {
	private String returnCode;
	private JSONObject returnData;
	private String returnMessage;
	private boolean success;

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public void setReturnData(JSONObject returnData) {
		this.returnData = returnData;
	}

	public void setReturnMessage(String returnMessage) {
		this.returnMessage = returnMessage;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
