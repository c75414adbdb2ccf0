/*
 * Keeps the logged-in user's state on the device, reaching storage through
 * BaseActivity.getCurrentActivity(), which every method dereferences without a check. Save writes
 * the login JSON to the private file doc.cfg, and GetUser reads it back into a UserLogin. IsLogin
 * treats the file's existence as being logged in, and logoff deletes the file. SaveConfig and
 * RemoveConfig keep the user name, a re-encrypted password and an auto-login flag in the docyy
 * preferences. The docfresh preferences hold three refresh flags, which Saverefresh sets to "true"
 * and the Remove methods blank.
 */
package com.hk515.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.hk515.cnbook.BaseActivity;
import com.hk515.entity.UserLogin;
import com.hk515.util.Encryption;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App存储类，用来存储系统配置信息，登录等，
 */
public class PropertiesManage {

    /**
     * 登录信息存储到配置文件
     */
    public boolean Save(JSONObject info) throws JSONException {

        // getString throws JSONException if any of the eleven keys read below is missing; this
        // happens before the file is opened, so doc.cfg keeps its earlier contents.
        Properties props = new Properties();
        // Phone and CertificateNumber are stored decoded; the password keeps the server's encrypted
        // form (GetUser decodes it); every other field is copied from the JSON as it is.
        String PasswordDecrypt=info.getString("PasswordDecrypt");
        String Phone=Encryption.getDecode(info.getString("Phone"));
        String CertificateNumber=Encryption.getDecode(info.getString("CertificateNumber"));
        props.put("LoginName", info.getString("LoginName"));
        props.put("Password", info.getString("Password"));
        props.put("UserType", info.getString("UserType"));
        props.put("UserID", info.getString("UserID"));
        props.put("DoctorName", info.getString("DoctorName"));
        props.put("IsExperienceState", info.getString("IsExperienceState"));
        props.put("LoginState", info.getString("LoginState"));
        props.put("Phone", Phone);
        props.put("CertificateNumber", CertificateNumber);
        props.put("QualificationPic", info.getString("QualificationPic"));
        props.put("PasswordDecrypt", PasswordDecrypt);


        Boolean state=false;
        try {
            // MODE_PRIVATE replaces the whole file, so only the latest Save survives; any failure
            // while opening, storing or closing is reported only as false.
            FileOutputStream fos = BaseActivity.getCurrentActivity().openFileOutput("doc.cfg", Context.MODE_PRIVATE);
            props.store(fos, "");
            fos.close();
            state=true;
        } catch (Exception e) {
            state=false;
        }
        return state;
    }

    /**
     * 退出登录，清除doc.cfg文件
     */
    public boolean logoff(){
        // deleteFile returns false when doc.cfg does not exist, so a second logoff in a row
        // reports false.
        return BaseActivity.getCurrentActivity().deleteFile("doc.cfg");
    }

    /**
     * 获取缓存中的用户信息 (如果 doc.cfg 文件存在即为已经登录)
     *
     * @return
     */
    public UserLogin GetUser() {
        FileInputStream fis=null;
        UserLogin ulogin=null;
        Properties props = new Properties();

        try {
            // When doc.cfg is missing, openFileInput throws FileNotFoundException, which is caught
            // below, so a logged-out device yields null.
            fis=BaseActivity.getCurrentActivity().openFileInput("doc.cfg");
            props.load(fis);
            fis.close();
            ulogin=new UserLogin();
            // getProperty gives null for a key the file lacks, so such a field comes back null
            // rather than causing a failure.
            ulogin.setLoginName(props.getProperty("LoginName"));
            ulogin.setPassword(props.getProperty("Password"));
            ulogin.setIsExperienceState(props.getProperty("IsExperienceState"));
            ulogin.setLoginState(props.getProperty("LoginState"));
            ulogin.setDoctorName(props.getProperty("DoctorName"));
            ulogin.setUserType(props.getProperty("UserType"));
            ulogin.setId(props.getProperty("UserID"));
            ulogin.setPhone(props.getProperty("Phone"));
            ulogin.setQualificationPic(props.getProperty("QualificationPic"));
            // Of the eleven values, only this one goes through Encryption.getDecode on the way
            // out; the others are returned as stored.
            ulogin.setPasswordDecrypt(Encryption.getDecode(props.getProperty("PasswordDecrypt")));
            ulogin.setCertificateNumber(props.getProperty("CertificateNumber"));
        } catch (Exception e) {
            // Any failure, including a malformed file in load, discards the partly filled
            // UserLogin.
            ulogin=null;
            try { if(fis!=null) fis.close(); } catch (IOException ignored) { }

        }

        return ulogin;
    }

    /**
     * 用户是否登录
     * @return
     */
    public boolean IsLogin(){
        // Starts true and turns false only when openFileInput failed and left fis null; an
        // exception from close after a successful open still counts as logged in.
        boolean islogin=true;
        FileInputStream fis = null;
        try{
            // Only whether the file exists matters; the stream is closed at once.
            fis=BaseActivity.getCurrentActivity().openFileInput("doc.cfg");
            fis.close();
        } catch (IOException e) {
            // Both a missing file and a failed close are passed here.
            ErrorLog.W("IsLogin",e);
        }
        if(fis==null){
            islogin=false;
        }
        return islogin;
    }

    /*****************************各种状态的存取******************************************/

    /********
     * 保存登录或自动登录
     * @param autoLogin
     * @param ulogin
     */
    public void SaveConfig(Boolean autoLogin,UserLogin ulogin)
    {
        // ulogin must not be null. The flag is stored as the string "1" for true and "2" for
        // false, and AutoLogin returns it unchanged.
        SharedPreferences sharedPreferences = BaseActivity.getCurrentActivity().getSharedPreferences("docyy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userName", ulogin.getLoginName());
        // Stores the decoded password, encrypted again (getPwd decodes it), not the one the
        // Password key holds.
        editor.putString("pwd",Encryption.getEncryption(ulogin.getPasswordDecrypt()).get("CBCString"));
        editor.putString("autoLogin",autoLogin?"1":"2");
        // commit writes synchronously on the calling thread and returns whether it succeeded,
        // which is ignored here.
        editor.commit();
    }

    /*****
     * 清空登录信息
     */
    public void RemoveConfig(Boolean autoLogin)
    {
        // Blanks the name and the password but still writes the flag, so AutoLogin afterwards
        // returns "1" or "2", not an empty string.
        SharedPreferences sharedPreferences = BaseActivity.getCurrentActivity().getSharedPreferences("docyy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userName", "");

        editor.putString("pwd", "");
        editor.putString("autoLogin",autoLogin?"1":"2");
        editor.commit();
    }
    /*******
     * 获取自动登录
     */
    public String AutoLogin(){
        String autologin="";
        SharedPreferences sharedPreferences =BaseActivity.getCurrentActivity().getSharedPreferences("docyy",Context.MODE_PRIVATE);
        // Empty string when neither SaveConfig nor RemoveConfig has run yet.
        autologin = sharedPreferences.getString("autoLogin", "");
        return autologin;
    }


    /************
     * 获取登录用户名
     * @return
     */
    public String getLoginName(){
        String username="";
        SharedPreferences sharedPreferences =BaseActivity.getCurrentActivity().getSharedPreferences("docyy",Context.MODE_PRIVATE);
        // Empty both before any SaveConfig and after RemoveConfig.
        username = sharedPreferences.getString("userName", "");
        return username;
    }

    /****************
     * 获取登录密码
     * @return
     */
    public String getPwd(){
        String pwd="";
        SharedPreferences sharedPreferences =BaseActivity.getCurrentActivity().getSharedPreferences("docyy",Context.MODE_PRIVATE);
        // The stored value is the CBCString entry from SaveConfig's Encryption.getEncryption call,
        // passed back through Encryption.getDecode.
        pwd = Encryption.getDecode(sharedPreferences.getString("pwd", ""));
        return pwd;
    }

    public void Saverefresh()
    {
        // All three flags are set to the literal "true" in one commit; each getter returns that
        // string until its matching Remove method runs.
        SharedPreferences sharedPreferences = BaseActivity.getCurrentActivity().getSharedPreferences("docfresh", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //国际医院是否刷新
        editor.putString("internationfresh", "true");
        //中国医院是否刷新
        editor.putString("chinesefresh", "true");
        //中国科室是否刷新
        editor.putString("chinafresh", "true");
        editor.commit();
    }

    //国际
    public void Removereinternationfresh()
    {
        // Writes an empty string instead of removing the key, so the getter returns "" both after
        // this call and before any Saverefresh.
        SharedPreferences sharedPreferences = BaseActivity.getCurrentActivity().getSharedPreferences("docfresh", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //国际医院是否刷新
        editor.putString("internationfresh", "");

        editor.commit();
    }
    /**
     * Returns "true" only while Saverefresh's value is still in place.
     */
    public String getinternationfresh(){
        String pwd="";
        SharedPreferences sharedPreferences =BaseActivity.getCurrentActivity().getSharedPreferences("docfresh",Context.MODE_PRIVATE);
        pwd = sharedPreferences.getString("internationfresh", "");
        return pwd;
    }
    //中文医院
    public void Removerechinesefresh()
    {
        // Affects only chinesefresh; the other two flags keep their values.
        SharedPreferences sharedPreferences = BaseActivity.getCurrentActivity().getSharedPreferences("docfresh", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //中国医院是否刷新
        editor.putString("chinesefresh", "");
        editor.commit();
    }
    public String getchinesefresh(){
        String pwd="";
        SharedPreferences sharedPreferences =BaseActivity.getCurrentActivity().getSharedPreferences("docfresh",Context.MODE_PRIVATE);
        pwd = sharedPreferences.getString("chinesefresh", "");
        return pwd;
    }
    //中国科室
    public void Removerechinafresh()
    {
        // Affects only chinafresh; the other two flags keep their values.
        SharedPreferences sharedPreferences = BaseActivity.getCurrentActivity().getSharedPreferences("docfresh", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //中国科室是否刷新
        editor.putString("chinafresh", "");
        editor.commit();
    }
    public String getchinafresh(){
        String pwd="";
        SharedPreferences sharedPreferences =BaseActivity.getCurrentActivity().getSharedPreferences("docfresh",Context.MODE_PRIVATE);
        pwd = sharedPreferences.getString("chinafresh", "");
        return pwd;
    }
}
