/*
 * Keeps the signed-in user's details in the private file "doc.cfg" as a Properties file, and keeps
 * login and list-refresh flags in the SharedPreferences "docyy" and "docfresh". Save writes the
 * user JSON from the server, GetUser reads it back into a UserLoginInfo, IsLogin tests whether the
 * file can be opened, and logoff deletes it. Every method reaches storage through
 * BaseActivity.getCurrentActivity, so it needs a current activity. Saverefresh sets three refresh
 * flags, and each flag is cleared and read by its own pair of methods.
 */
package com.hk515.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.hk515.cnbook.BaseActivity;
import com.hk515.entivity.UserLoginInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertiesManage {

	/**
	 * 读取配置文件
	 * @return 用户对象
	 */
	public  UserLoginInfo GetUser(){
		// Returns null when the file is missing or any step of reading it throws.
		UserLoginInfo uInfo=null;
		Properties props=new Properties();  
		FileInputStream s = null;
		try {
			s = BaseActivity.getCurrentActivity().openFileInput("doc.cfg");
			props.load(s);
			s.close();
			
			// getProperty gives null for a key that is absent, so any field may be null.
			uInfo=new UserLoginInfo();
			uInfo.setLoginName(props.getProperty("LoginName"));
			uInfo.setPassword(props.getProperty("Password"));
			uInfo.setIsExperienceState(props.getProperty("IsExperienceState"));
			uInfo.setLoginState(props.getProperty("LoginState"));
			uInfo.setDoctorName(props.getProperty("DoctorName"));
			uInfo.setUserType(props.getProperty("UserType"));	
			uInfo.setId(props.getProperty("UserID"));
			uInfo.setNewUserID(props.getProperty("NewUserID"));
	        uInfo.setPhone(props.getProperty("Phone"));
	        uInfo.setQualificationPic(props.getProperty("QualificationPic"));
	        // PasswordDecrypt is decoded here because Save writes it exactly as received.
	        uInfo.setPasswordDecrypt(Encryption.getDecode(props.getProperty("PasswordDecrypt")));
	        uInfo.setCertificateNumber(props.getProperty("CertificateNumber"));
	        uInfo.setIsCertificateNumberAudited(props.getProperty("IsCertificateNumberAudited"));
	    	
		} catch (Exception e) {
			uInfo = null;
			try { if (s != null) s.close(); } catch (IOException ignored) { }
		}
        return uInfo;
	}
	/**
	 * 保存配置文件
	 * @param uInfo 新用户
	 * @throws JSONException 
	 */
	public  boolean Save(JSONObject uInfo) throws JSONException{ 
		// Stays false unless the write and close both finish.
		boolean saveOk = false;
		Properties props=new Properties();
		
		//使用解码（密码保持服务端的加密串，读取时再解码）
		String PasswordDecrypt= uInfo.optString("PasswordDecrypt");
		// Phone and CertificateNumber are decoded before storing and are read back unchanged by
		// GetUser.
		String Phone= Encryption.getDecode(uInfo.optString("Phone"));
		String CertificateNumber= Encryption.getDecode(uInfo.optString("CertificateNumber"));
		// optString gives "" for missing keys, so no null value reaches props.put.
		props.put("LoginName", uInfo.optString("LoginName"));
		props.put("Password", uInfo.optString("Password"));
		props.put("UserType", uInfo.optString("UserType"));
		props.put("UserID", uInfo.optString("UserID"));
		props.put("NewUserID", uInfo.optString("NewUserID"));
		props.put("DoctorName", uInfo.optString("DoctorName"));
		props.put("IsExperienceState", uInfo.optString("IsExperienceState"));
		props.put("LoginState", uInfo.optString("LoginState"));
		
		props.put("Phone", Phone);
		props.put("CertificateNumber", CertificateNumber);
		props.put("QualificationPic", uInfo.optString("QualificationPic"));
		props.put("PasswordDecrypt", PasswordDecrypt);
		props.put("IsCertificateNumberAudited", uInfo.optString("IsCertificateNumberAudited"));
	
		try {
			// MODE_PRIVATE replaces any existing file; any exception is swallowed and false is
			// returned.
			FileOutputStream s = BaseActivity.getCurrentActivity().openFileOutput("doc.cfg",Context.MODE_PRIVATE);			    
			 props.store(s, "");
			 s.close();	
			 saveOk = true;
		} catch (Exception e) {
		}
		return saveOk;
	}
	
	/**
	 * 删除配置文件
	 * @return 删除结果
	 */
	public boolean logoff(){
		// deleteFile returns false when there is no file to delete.
		return BaseActivity.getCurrentActivity().deleteFile("doc.cfg");
	}
	
	/**
	 * 判断是否已经登录
	 * @return 登录结果
	 */
	public  boolean IsLogin(){
		FileInputStream s = null;
		try {
			s = BaseActivity.getCurrentActivity().openFileInput("doc.cfg");
			s.close();
		} catch (IOException e) {
			ErrorLog.W("IsLogin", e);
		}
		// s is non-null only if the open succeeded, so a failure in close alone still counts as
		// logged in; ErrorLog.W has no effect.
		return s != null;
	}
	
	/**
	 * 保存登录帐号信息
	 */
	public  void SaveConfig(Boolean isAutoLogin,UserLoginInfo info){
		// info must be non-null; autoLogin is stored as "1" for true and "2" for false.
		SharedPreferences registerInfo=BaseActivity.getCurrentActivity().getSharedPreferences("docyy", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor= registerInfo.edit();
		editor.putString("userName", info.getLoginName());
		// Stores the "CBCString" entry of the map from Encryption.getEncryption; getPwd reverses
		// it with Encryption.getDecode.
		editor.putString("pwd", Encryption.getEncryption(info.getPasswordDecrypt()).get("CBCString"));
		editor.putString("autoLogin", isAutoLogin?"1":"2");		 
		editor.commit();
	}

	/**
	 * 退出后清除登录帐号信息
	 */
	public  void RemoveConfig(Boolean isAutoLogin){
		SharedPreferences registerInfo=BaseActivity.getCurrentActivity().getSharedPreferences("docyy", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor= registerInfo.edit();
		// Name and password are blanked rather than removed, and the auto-login choice is written
		// again.
		editor.putString("userName", "");
		editor.putString("pwd", "");
		editor.putString("autoLogin", isAutoLogin?"1":"2");		 
		editor.commit();
	}
	/**
	 * 是否自动登录
	 * @return 自动登录标记
	 */
	public String  AutoLogin(){
		SharedPreferences registerInfo=BaseActivity.getCurrentActivity().getSharedPreferences("docyy", Context.MODE_PRIVATE);
		// Returns "" when no choice has been saved yet.
		return registerInfo.getString("autoLogin","");
	}
	/**
	 * 获取用户名
	 * @return
	 */
	public String  getLoginName(){
		SharedPreferences registerInfo=BaseActivity.getCurrentActivity().getSharedPreferences("docyy", Context.MODE_PRIVATE);
		return registerInfo.getString("userName","");
	}
	
	/**
	 * 获取密码
	 * @return
	 */
	public String  getPwd(){
		SharedPreferences registerInfo=BaseActivity.getCurrentActivity().getSharedPreferences("docyy", Context.MODE_PRIVATE);
		return Encryption.getDecode(registerInfo.getString("pwd",""));
	}
	
	/**
	 * 标记问答列表需要刷新
	 */
	public  void Saverefresh(){
		// Sets all three flags to "true"; the Remove methods store "" instead of deleting, so the
		// getters return "" both after a clear and when never set.
		SharedPreferences registerInfo=BaseActivity.getCurrentActivity().getSharedPreferences("docfresh", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor= registerInfo.edit();
		editor.putString("internationfresh", "true");
		editor.putString("chinesefresh", "true");
		editor.putString("chinafresh", "true");
		editor.commit();
	}
	/**
	 * 清除国际问答刷新标记
	 */
	public  void Removereinternationfresh(){
		SharedPreferences registerInfo=BaseActivity.getCurrentActivity().getSharedPreferences("docfresh", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor= registerInfo.edit();
		editor.putString("internationfresh", "");
		editor.commit();
	}
	/**
	 * 获取国际问答刷新标记
	 * @return
	 */
	public String  getinternationfresh(){
		SharedPreferences registerInfo=BaseActivity.getCurrentActivity().getSharedPreferences("docfresh", Context.MODE_PRIVATE);
		return registerInfo.getString("internationfresh","");
	}

	/**
	 * 清除海外中文问答刷新标记
	 */
	public  void Removerechinesefresh(){
		SharedPreferences registerInfo=BaseActivity.getCurrentActivity().getSharedPreferences("docfresh", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor= registerInfo.edit();
		editor.putString("chinesefresh", "");
		editor.commit();
	}
	/**
	 * 获取海外中文问答刷新标记
	 * @return
	 */
	public String  getchinesefresh(){
		SharedPreferences registerInfo=BaseActivity.getCurrentActivity().getSharedPreferences("docfresh", Context.MODE_PRIVATE);
		return registerInfo.getString("chinesefresh","");
	}
	
	/**
	 * 清除chinafresh刷新标记
	 */
	public  void Removerechinafresh(){
		SharedPreferences registerInfo=BaseActivity.getCurrentActivity().getSharedPreferences("docfresh", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor= registerInfo.edit();
		editor.putString("chinafresh", "");
		editor.commit();
	}
	/**
	 * 获取chinafresh刷新标记
	 * @return
	 */
	public String  getchinafresh(){
		SharedPreferences registerInfo=BaseActivity.getCurrentActivity().getSharedPreferences("docfresh", Context.MODE_PRIVATE);
		return registerInfo.getString("chinafresh","");
	}
}
