package com.hk515.common;

import com.hk515.entity.JsonResultInfo;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Json格式的调用
 */
public class JSONRestClient extends RestClientBase {

    public JSONRestClient(String serviceUri) {
        super(serviceUri);
    }

    @Override
    public void buildRequestHeader(HttpRequestBase requestBase) {
        // Both headers are set on every request, GET included, before it is sent.
        requestBase.setHeader("Accept","application/json");
        requestBase.setHeader("Content-type", "application/json");
    }

    /**
     * 获取请求返回的 json 对象 (get方式)
     *
     * @param methodUri
     * @return JSONObejct
     * @throws JSONException
     */
    public JSONObject getJSONObject(String methodUri) throws JSONException,IOException {
        // An empty or non-object body throws JSONException here; the HTTP status is not checked.
        return new JSONObject(getString(methodUri));
    }

    /**
     * 获取请求返回的Json数组 (get方式)
     *
     * @param methodUri
     * @return JSONArray
     * @throws JSONException
     */
    public JSONArray getJSONArray(String methodUri) throws JSONException,IOException {
        return new JSONArray(getString(methodUri));
    }


    /**
     * 以post方式获取请求返回的 json 对象
     *
     * @param methodUri
     * @param postData
     * @return JSONObject
     * @throws JSONException
     */
    public JSONObject getJSONObjectUsePost(String methodUri, String postData) throws JSONException,IOException {
        return new JSONObject(getStringUsePost(methodUri, postData));
    }

    /**
     * 以post方式获取请求返回的Json数组
     *
     * @param methodUri
     * @param postData
     * @return JSONArray
     * @throws JSONException
     */
    public JSONArray getJSONArray(String methodUri, String postData) throws JSONException,IOException {
        // Overloads the GET method of the same name, but this one posts the given data.
        return new JSONArray(getStringUsePost(methodUri, postData));
    }


    /**
     *  获取请求返回的json对象,这个json是有事件封装的ReturnInfo对象
     *
     * @param methodUri
     * @return JsonResultInfo
     */
    public JsonResultInfo getReturnInfo(String methodUri) throws IOException {
        // The returned object carries the HTTP status as well as the parsed body.
        return getJsonResultInfo(methodUri);
    }

    /**
     * 以post方式获取请求返回的json对象,这个json是有事件封装的ReturnInfo对象
     *
     * @param methodUri,postData
     * @return JsonResultInfo
     */
    public JsonResultInfo PostReturnInfo(String methodUri, String postData) throws JSONException,IOException {
        return getJsonResultInfoUsePost(methodUri, postData);
    }
}
