package com.hk515.http;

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
			credentialsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST,
					AuthScope.ANY_PORT), new UsernamePasswordCredentials(uid,
					pwd));
			httpClient.setCredentialsProvider(credentialsProvider);
        }
        
    }
}
