/*
 * Specialises RestClientBase for JSON: every request gets JSON Accept and Content-type headers,
 * and the helpers here wrap the base GET and POST calls, either returning a JsonResultInfo or
 * parsing the response body into a JSONObject or JSONArray.
 */
package com.hk515.http;

import com.hk515.entity.JsonResultInfo;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a REST client provides access to REST services based on JSON notation.
 * 
 */
public class JSONRestClient extends RestClientBase  {

	/**
	 * Initialize a new client instance with specified base URI.
	 * 
	 * @param serviceUri A base URI of target service.
	 */
	public JSONRestClient(String serviceUri)
	{
		super(serviceUri);
	}

	
	/**
	 * RestClientBase calls this before each request is executed, so both headers go on GETs as
	 * well as POSTs.
	 */
	public void buildRequestHeader(HttpRequestBase request)
	{
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-type", "application/json");
	}
	
	public JsonResultInfo getReturnInfo(String methodUri) throws IOException
	{
		return getJsonResultInfo(methodUri);
	}
	
	public JsonResultInfo PostReturnInfo(String methodUri, String postData) throws JSONException, IOException
	{
		return getJsonResultInfoUsePost( methodUri, postData);
	}
	
	/**
	 * Throws JSONException if the body is not a JSON object.
	 */
	public JSONObject getJSONObject(String methodUri) throws JSONException, IOException
	{
		return new JSONObject(getString(methodUri));
	}
	
	public JSONArray getJSONArray(String methodUri) throws JSONException, IOException
	{
		return new JSONArray(getString(methodUri));
	}
	
	public JSONObject getJSONObjectUsePost(String methodUri, String postData) throws JSONException, IOException
	{
		return new JSONObject(getStringUsePost(methodUri, postData));
	}
		
	/**
	 * Unlike the one-argument overload, this one posts postData and parses the reply as an array.
	 */
	public JSONArray getJSONArray(String methodUri, String postData) throws JSONException, IOException
	{
		return new JSONArray(getStringUsePost(methodUri, postData));
	}
    
    
}
