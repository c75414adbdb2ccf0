/*
 * Builds a Volley request queue on an Apache DefaultHttpClient, adding the stored login
 * credentials for the service host when a user is saved.
 */
package com.hk515.util;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;
import com.hk515.cnbook.R;
import com.hk515.entivity.UserLoginInfo;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;

public class VolleyTool {
	private static VolleyTool mInstance = null;

	public VolleyTool() {

	}

	private RequestQueue mRequestQueue;
	private DefaultHttpClient mHttpClient;

	private VolleyTool(Context context) {
		mHttpClient = new DefaultHttpClient();// 设置用户名密码
		// 获取用户密码存储类
		PropertiesManage propertiesManage = new PropertiesManage();
		UserLoginInfo infoLogin = propertiesManage.GetUser();
		if (null != infoLogin) {
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			// Credentials are scoped to the host and port of request_url; when the URL has no
			// explicit port, getPort() returns -1, which AuthScope treats as any port.
			Uri serviceUri = Uri.parse(context.getString(R.string.request_url));
			credentialsProvider.setCredentials(new AuthScope(serviceUri.getHost(),
					serviceUri.getPort()), new UsernamePasswordCredentials(
					infoLogin.getLoginName(), infoLogin.getPassword()));
			mHttpClient.setCredentialsProvider(credentialsProvider);
		}
		mRequestQueue = Volley.newRequestQueue(context, new HttpClientStack(
				mHttpClient));
	}

	public static VolleyTool getInstance(Context context) {
		mInstance = new VolleyTool(context);
		return mInstance;
	}

	public RequestQueue getmRequestQueue() {
		return mRequestQueue;
	}
	
	/**
	 * Drops the references to the queue and the shared instance; requests already in the queue are
	 * not cancelled here.
	 */
	public void release(){
		mRequestQueue = null;
		mInstance = null;
				
	}
}
