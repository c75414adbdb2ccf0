/*
 * Volley JSON request that adds the app header to the headers Volley supplies and always reads the
 * response body as UTF-8, whatever charset the server declares. MyRequestOfGet shares
 * withAppHeader, so both request types send the same header.
 */
package com.hk515.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hk515.common.HKAppConstant;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON请求：带App头，返回按UTF-8解析
 */
public class MyJsonObjectRequest extends JsonObjectRequest {

	public MyJsonObjectRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return withAppHeader(super.getHeaders());
	}

	/** The headers with the App header added */
	static Map<String, String> withAppHeader(Map<String, String> headers) {
		// The headers are copied into a new HashMap because super.getHeaders() may return an
		// immutable empty map, and the map passed in is left unchanged.
		Map<String, String> all = new HashMap<String, String>(headers);
		// put replaces any header with the same name that is already present.
		all.put(HKAppConstant.HEADER_KEY, HKAppConstant.HEADER_VALUE);
		return all;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// Cache headers still come from the response, so Volley caching works as usual.
			return Response.success(new JSONObject(new String(response.data, "UTF-8")),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Malformed JSON, or an empty body, reaches the error listener as a ParseError.
			return Response.error(new ParseError(e));
		}
	}
}
