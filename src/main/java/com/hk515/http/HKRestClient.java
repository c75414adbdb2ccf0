/*
 * Builds the app's REST client from the base URI in the current activity's string resources, then,
 * if a user is stored, registers that user's login name and password as credentials for the
 * service host.
 */
package com.hk515.http;

import android.net.Uri;

import com.hk515.common.PropertiesManage;
import com.hk515.entity.UserLogin;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;

public class HKRestClient extends  com.hk515.common.JSONRestClient {
	
	public HKRestClient() {
		super(com.hk515.cnbook.BaseActivity.getCurrentActivity().getString(com.hk515.cnbook.R.string.request_url));
		setCredentials();
	}
	
    protected void setCredentials()
    {
		PropertiesManage pm = new PropertiesManage();
		UserLogin userLogin = pm.GetUser();
		if (userLogin != null)     
		{ 
			// 用户标识
			String uid= userLogin.getLoginName();
			// 用户密码
			String pwd= userLogin.getPassword();
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			// 只对服务地址的主机和端口提供
			Uri uri = Uri.parse(serviceUri);
			// Uri.getPort() gives -1 when the URI has no explicit port, which AuthScope reads as
			// any port on that host.
			credentialsProvider.setCredentials(new AuthScope(uri.getHost(),
					uri.getPort()), new UsernamePasswordCredentials(uid,
					pwd));
			httpClient.setCredentialsProvider(credentialsProvider);
        }
        
    }
}
