/*
 * Sends GET and POST requests to one base service address through a shared DefaultHttpClient, and
 * returns the body either as a String or wrapped in a JsonResultInfo together with the HTTP
 * status. Each public call joins serviceUri with a method path and builds an HttpGet or HttpPost.
 * The subclass then sets headers through buildRequestHeader, the request is executed, and
 * ClientHelper reads the body. buildReturnInfo parses the wrapped form, a JSON object with
 * ReturnCode, ReturnData, ReturnMessage and IsSuccess. Network and read failures surface as
 * IOException, while JSON errors in the wrapped form are caught.
 */
package com.hk515.common;

import com.hk515.entity.JsonResultInfo;
import com.hk515.entity.ReturnInfo;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用基类
 */
public abstract class RestClientBase {
    /**
     * One client per instance, reused for every request this object makes.
     */
    protected DefaultHttpClient httpClient;
    protected String serviceUri;
    protected static final int TIME_OUT_DELAY = 20 * 1000;

    public RestClientBase(String serviceUri) {
        httpClient = new DefaultHttpClient();
        // Both the read timeout and the connect timeout are 20 000 ms; past that, execute throws
        // an IOException.
        httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,TIME_OUT_DELAY);
        httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,TIME_OUT_DELAY);

        this.serviceUri = serviceUri;

    }

    /**
     * Called on every request just before it is executed, so subclasses set headers such as the
     * content type here.
     */
    public abstract void buildRequestHeader(HttpRequestBase requestBase);



    /**
     * 获取 JsonResultInfo(get方式)
     *
     * @param methodUri
     * @return JsonResultInfo
     */
    public JsonResultInfo getJsonResultInfo(String methodUri) throws IOException {
        HttpGet getRequest = new HttpGet(generateFullMethodUri(methodUri));
        return getRequestResultReturnInfo(getRequest);

    }

    /**
     * 获取返回的字符串(get方式)
     *
     * @param methodUri
     * @return String
     */
    public String getString(String methodUri) throws IOException {
        HttpGet getRequest = new HttpGet(generateFullMethodUri(methodUri));
        return getRequestResultStr(getRequest);
    }

    /**
     * 获取返回的ReturnInfo对象
     *
     * @param request
     * @return JsonResultInfo
     */
    protected JsonResultInfo getRequestResultReturnInfo(HttpRequestBase request) throws IOException {
        buildRequestHeader(request);
        HttpResponse jsonResponse = httpClient.execute(request);
        // The status is only stored; a body with any status still goes through buildReturnInfo.
        int httpstatus= jsonResponse.getStatusLine().getStatusCode();
        JsonResultInfo resultinfe=new JsonResultInfo();
        resultinfe.setReturnInfo(buildReturnInfo(ClientHelper.getResponseString(jsonResponse)));
        resultinfe.setStateCode(httpstatus);;
        return resultinfe;
    }

    /**
     * 获取请求返回的字符串
     *
     * @return String 请求结果
     * @param request
     */
    protected String getRequestResultStr(HttpRequestBase request) throws IOException {
        buildRequestHeader(request);
        HttpResponse jsonResponse = httpClient.execute(request);
        String requestString;
        requestString = ClientHelper.getResponseString(jsonResponse);
        return requestString;
    }

    /**
     * 生成完整的方法请求连接
     *
     * @param methodUrl 请求连接
     * @return String
     */
    protected String generateFullMethodUri(String methodUrl) {
        // Plain concatenation with no separator added: serviceUri "base/" and methodUrl "Login"
        // give "base/Login".
        return new StringBuilder().append(serviceUri).append(methodUrl)
                .toString();
    }

    /**
     * post方式获取JsonResultInfo
     *
     * @param methodUri
     * @return JsonResultInfo
     * @throws UnsupportedEncodingException
     */
    public JsonResultInfo getJsonResultInfoUsePost(String methodUri, String postData) throws IOException {
        // Wraps postData as a StringEntity encoded in UTF-8 before sending.
        return getJsonResultInfoUsePost(methodUri, new StringEntity(postData,"utf-8"));
    }


    /**
     * 获取Post方式请求返回的字符串
     *
     * @param methodUri
     * @param postData
     * @return String
     * @throws UnsupportedEncodingException
     */
    public String getStringUsePost(String methodUri, String postData) throws IOException {

        return getStringUsePost(methodUri, new StringEntity(postData,"utf-8"));
    }

    /**
     * 获取Post方式请求返回的字符串
     *
     * @param methodUri
     * @param postEntity
     * @return String
     */
    public String getStringUsePost(String methodUri, StringEntity postEntity) throws IOException {
        HttpPost getRequest = new HttpPost(generateFullMethodUri(methodUri));

        // A null entity sends the POST with no body.
        if (postEntity != null) {
            getRequest.setEntity(postEntity);
        }
        return getRequestResultStr(getRequest);
    }

    /**
     * post方式获取JsonResultInfo
     *
     * @param methodUri
     * @return JsonResultInfo
     * @throws UnsupportedEncodingException
     */
    public JsonResultInfo getJsonResultInfoUsePost(String methodUri,StringEntity postEntity) throws IOException {
        HttpPost postRequest = new HttpPost(generateFullMethodUri(methodUri));
        if (postEntity != null) {
            postRequest.setEntity(postEntity);
        }
        return getRequestResultReturnInfo(postRequest);
    }


    public  ReturnInfo  buildReturnInfo(String jsonstr)
    {
        ReturnInfo retInfo=new ReturnInfo();

        try {
            // Parsing stops at the first missing key, and fields set before it are kept; for
            // example, a missing ReturnMessage leaves ReturnCode and ReturnData set but success
            // unset, and non-JSON text leaves everything unset.
            JSONObject jObjectjson=new JSONObject(jsonstr);;
            String returnCode=jObjectjson.getString("ReturnCode");
            retInfo.setReturnCode(returnCode);
            try
            {
                // ReturnData that is absent or not an object, such as an array or JSON null, is
                // stored as null without ending the parse.
                JSONObject jReturnData=jObjectjson.getJSONObject("ReturnData");
                retInfo.setReturnData(jReturnData);
            }
            catch (Exception e)
            {
                retInfo.setReturnData(null);
            }
            String ReturnMessage=jObjectjson.getString("ReturnMessage");
            retInfo.setReturnMessage(ReturnMessage);

            // org.json's getBoolean also accepts the strings "true" and "false"; any other value
            // throws and leaves success unset.
            boolean  issucess=jObjectjson.getBoolean("IsSuccess");

            retInfo.setSuccess(issucess);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retInfo;
    }


}
