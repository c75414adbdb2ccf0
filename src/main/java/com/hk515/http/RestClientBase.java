/*
 * Owns one DefaultHttpClient per instance and builds request URIs by appending method paths to the
 * base service URI. Every GET and POST helper ends in one of two executors, which add headers
 * through the subclass's buildRequestHeader and return either the raw body text or a
 * JsonResultInfo holding the HTTP status and a ReturnInfo parsed from the body.
 */
package com.hk515.http;

import com.hk515.common.ClientHelper;
import com.hk515.entity.JsonResultInfo;
import com.hk515.entity.ReturnInfo;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a REST client provides access to REST services based on JSON notation.
 * 
 */
public abstract class RestClientBase {
	/**
	 * Used for both socket and connection timeouts; Apache HttpClient reads these in milliseconds,
	 * so 500000 is about 8.3 minutes.
	 */
	protected static final int TIME_OUT_DELAY = 500000;
	
	protected String serviceUri;
	
	protected DefaultHttpClient httpClient = new DefaultHttpClient();
	public abstract void buildRequestHeader(HttpRequestBase request);
	public RestClientBase(String serviceUri)
	{
		// 设置读超时时间
		httpClient.getParams().setIntParameter("http.socket.timeout",
				TIME_OUT_DELAY);
		// 设置连接超时时间
		httpClient.getParams().setIntParameter("http.connection.timeout",
				TIME_OUT_DELAY);
		this.serviceUri = serviceUri;
	}
	
	public JsonResultInfo getJsonResultInfo(String methodUri) throws IOException
	{
		HttpRequestBase request = new HttpGet(generateFullMethodUri(methodUri));
		return getRequestResultReturnInfo(request);
	}
	public String getString(String methodUri) throws IOException
	{
		HttpRequestBase request = new HttpGet(generateFullMethodUri(methodUri));
		return getRequestResultStr(request);
	}
	
	protected JsonResultInfo getRequestResultReturnInfo(HttpRequestBase request)throws IOException
	{
		buildRequestHeader(request);
		// A non-2xx status does not throw here; it ends up in stateCode while the body is still
		// parsed.
		HttpResponse response = httpClient.execute(request);
		int res = response.getStatusLine().getStatusCode();
		JsonResultInfo jriRst = new JsonResultInfo();
		jriRst.setReturnInfo(buildReturnInfo(ClientHelper.getResponseString(response)));
		// Set last, so if reading the body throws IOException no status is recorded and the 401
		// logoff in setStateCode is not reached.
		jriRst.setStateCode(res);
		return jriRst;
	}
	
	protected String getRequestResultStr(HttpRequestBase request)throws IOException
	{
		buildRequestHeader(request);
		HttpResponse response = httpClient.execute(request);
		String requestString = ClientHelper.getResponseString(response);
		return requestString;
	}
	
	protected String generateFullMethodUri(String methodUrl)
	{
		// Plain concatenation with no separator added: base "a/" and method "b" give "a/b", but
		// base "a" and method "b" give "ab".
		return serviceUri + methodUrl;
	}
	
	public JsonResultInfo getJsonResultInfoUsePost(String methodUri, String postData) throws IOException
	{
		// postData is encoded as UTF-8; the null check in the StringEntity overload only matters
		// when an entity is passed in directly.
		StringEntity entity = new StringEntity(postData , "utf-8");
		return getJsonResultInfoUsePost( methodUri, entity);
	}
	
	public String getStringUsePost(String methodUri, String postData) throws IOException
	{
		StringEntity entity = new StringEntity(postData , "utf-8");
		return getStringUsePost( methodUri, entity);
	}
	
	public String getStringUsePost(String methodUri, StringEntity postData) throws IOException
	{
		HttpRequestBase request = new HttpPost(generateFullMethodUri(methodUri));
		if (postData != null){
			((HttpPost)request).setEntity(postData);
		}
		return getRequestResultStr(request);
	}
	

	public JsonResultInfo getJsonResultInfoUsePost(String methodUri, StringEntity postData) throws IOException
	{
		HttpRequestBase request = new HttpPost(generateFullMethodUri(methodUri));
		if (postData != null){
			((HttpPost)request).setEntity(postData);
		}
		return getRequestResultReturnInfo(request);
	}
	
	public ReturnInfo buildReturnInfo(String jsonstr)
	{
		ReturnInfo ri = new ReturnInfo();
		try {
			JSONObject jo = new JSONObject(jsonstr);
			// ReturnCode, ReturnMessage and IsSuccess are required; a missing one throws
			// JSONException and skips the rest, so a partly filled ReturnInfo comes back.
			ri.setReturnCode(jo.getString("ReturnCode"));
			try 
			{
				ri.setReturnData(jo.getJSONObject("ReturnData"));
			}catch (Exception e) 
			{
				// 无ReturnData或其不是对象时置空
				ri.setReturnData(null);
			}
			ri.setReturnMessage(jo.getString("ReturnMessage"));
			ri.setSuccess(jo.getBoolean("IsSuccess"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ri;
	}
}
