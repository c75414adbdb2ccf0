/*
 * Wraps HKRestClient calls in IJsonLoading methods that never throw I/O or JSON errors; instead
 * each failure is recorded in the state field and a fallback value is returned. All public methods
 * route through baseLoad, which picks GET or POST and either a JsonResultInfo or a raw string.
 */
package com.hk515.http;

import com.hk515.entity.JsonResultInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonLoading implements IJsonLoading {
	
	/**
	 * 请求状态值：0为正常，1为网络错误，2为服务器端状态
	 */
	private int state = 0;
	
	/**
	 * 获取请求后的状态码
	 * @return 0,为正常，1为网络错误，2为服务器错误
	 */
	public int getState() {
		// Reflects only the most recent call on this instance, so read getState() right after each
		// request.
		return state;
	}
	
	/**
	 * GET和POST基础请求
	 * @param uri 请求地址
	 * @param postDate 提交数据(可空)
	 * @param requestType 请求类型（0为GET，其他为POST）
	 * @param isJsonResultInfo 是否返回JsonResultInfo，否则返回字符串
	 * @return 请求结果
	 * @throws IOException
	 * @throws JSONException
	 */
	public Object baseLoad(String uri, String postDate, int requestType, boolean isJsonResultInfo) throws IOException, JSONException
	{
		// A new client per call, so the stored user's credentials are read again each time.
		HKRestClient restBase = new HKRestClient();
		Object jsonObject = null;
		if (isJsonResultInfo) {
			if (requestType==0) {
				jsonObject = restBase.getReturnInfo(uri);
			} else {
				jsonObject = restBase.PostReturnInfo(uri, postDate);
			}
		} else {
			if (requestType==0) {
				jsonObject = restBase.getString(uri);
			}else {
				jsonObject = restBase.getStringUsePost(uri, postDate);
			}
		}
		// Set only after the request succeeds; the JSONObject parse in postLoading and getLoading
		// runs afterwards and can still turn it to 2.
		state = 0;
		return jsonObject;
	}
	
	@Override
	public JSONObject postLoading(String url, String postDate) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(baseLoad(url, postDate, 1, false).toString());
		}
		catch (IOException e) {
			state = 1;
		}

		catch (JSONException e) {
			state = 2;
		}
		return jsonObject;
	}
	
	@Override
	public String postLoading2(String url, String postDate) {
		// Returns the empty string rather than null when the request fails.
		String jsonObject = "";
		try {
			jsonObject = baseLoad(url, postDate, 1, false).toString();
		}
		catch (IOException e) {
			state = 1;
		}
		catch (JSONException e) {
			state = 2;
		}
		return jsonObject;
	}

	@Override
	public JSONObject getLoading(String url) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(baseLoad(url, null, 0, false).toString());
		}
		catch (IOException e) {
			state = 1;
		}
		catch (JSONException e) {
			state = 2;
		}
		return jsonObject;
	}


	@Override
	public JsonResultInfo postJsonResultInfoLoading(String url, String postDate) {
		// On failure the caller gets this empty JsonResultInfo, with stateCode 0 and returnInfo
		// null, instead of null.
		JsonResultInfo jsonResultInfo = new JsonResultInfo();
		try {
			jsonResultInfo = (JsonResultInfo)baseLoad(url, postDate, 1, true);
		}
		catch (IOException e) {
			state = 1;
		}
		catch (JSONException e) {
			state = 2;
		}
		return jsonResultInfo;
	}

	@Override
	public JsonResultInfo getJsonResultInfoLoading(String url) {
		JsonResultInfo jsonResultInfo = new JsonResultInfo();
		try {
			jsonResultInfo = (JsonResultInfo)baseLoad(url, null, 0, true);
		}
		catch (IOException e) {
			state = 1;
		}
		catch (JSONException e) {
			state = 2;
		}
		return jsonResultInfo;
	}
}
