/*
 * Volley string request that sends the same app header as MyJsonObjectRequest and reads bodies as
 * UTF-8, whatever charset the server declares.
 */
package com.hk515.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 字符串请求：带App头，返回按UTF-8解析
 */
public class MyRequestOfGet extends StringRequest {

	public MyRequestOfGet(int method, String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return MyJsonObjectRequest.withAppHeader(super.getHeaders());
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			parsed = new String(response.data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// This falls back to the platform charset, but Java requires UTF-8 support, so this
			// branch is not expected to run.
			parsed = new String(response.data);
		}
		// This never reports an error, so an empty body reaches the listener as an empty string.
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}
}
