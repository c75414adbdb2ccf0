package com.hk515.http;

import com.hk515.entity.JsonResultInfo;

import org.json.JSONObject;

public interface IJsonLoading {
	/**
	 * POST方式提交数据，获得JSON类型的返回值
	 * @param url 请求地址
	 * @param postDate 提交数据
	 * @return JSONObject 返回类型
	 */
	JSONObject postLoading(String url,String postDate);
	
	/**
	 * GET方式提交数据，获得JSON类型的返回值
	 * @param url 请求地址
	 * @return JSONObject 返回类型
	 */
	JSONObject getLoading(String url);
	
	/**
	 * POST方式提交数据，获得JsonResultInfo类型的返回值
	 * @param url 请求地址
	 * @param postDate 提交数据
	 * @return JsonResultInfo 返回类型
	 */
	JsonResultInfo postJsonResultInfoLoading(String url, String postDate);
	
	/**
	 * GET方式提交数据，获得JsonResultInfo类型的返回值
	 * @param url 请求地址
	 * @return JsonResultInfo 返回类型
	 */
	JsonResultInfo getJsonResultInfoLoading(String url);
	
	/**
	 * POST方式提交数据，获得String类型的返回值
	 * @param uri 请求地址
	 * @param postDate 提交数据
	 * @return String 返回类型
	 */
	String postLoading2(String uri, String postDate);
}
