/*
 * Compares the installed app's versionName with the version the server reports and acts on any
 * difference. The one-argument validateUpdate shows a loading dialog, queries the server on a
 * worker thread, and posts both version strings to a Handler. That Handler, on the calling thread,
 * dismisses the dialog and either starts UpdateManager or shows a message. The two-argument
 * overload does the same lookup synchronously and returns 1 or 0 instead of showing any UI.
 */
package com.hk515.upgrad;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.hk515.cnbook.BaseActivity;
import com.hk515.entity.JsonResultInfo;
import com.hk515.entity.ReturnInfo;
import com.hk515.http.IJsonLoading;

public class Version implements IVersion{
	private int number;
	/**
	 * Bound once, when the object is created, to whichever activity is current then; both methods
	 * use it for the package lookup and UI.
	 */
	private BaseActivity activity = (BaseActivity) BaseActivity.getCurrentActivity();
	private Handler handler;
	/*
	 * (non-Javadoc)
	 * @see com.hk515.upgrad.IVersion#validateUpdate(com.hk515.http.IJsonLoading)
	 */
	public void validateUpdate(final IJsonLoading json) {		
		// A Handler built without a Looper binds to the calling thread's Looper, so this method
		// must run on a thread that has one, such as the UI thread.
		handler = new Handler() {
			@Override
		      public void handleMessage(Message msg) {
				//关闭进度条界面
				activity.pdDialog.dismiss();
				//获取之前传递过来的数值
				Bundle bundle = msg.getData();
				//判断版本是否一样，一样提示最新版本无须更新，否则下载最新版本
				if(!bundle.getString("versionCode").equals(bundle.getString("serverCode"))){
					//调用下载方法
					UpdateManager  mUpdateManager = new UpdateManager(activity); 
		    		// Any string difference triggers the update, e.g. "1.2" against "1.3",
		    		// whichever side is higher.
		    		mUpdateManager.checkUpdateInfo();	    		
				}else {
					activity.MessShow("当前已经是最新版本无需更新!");
				}
			}
	    };
	    //提示正在检查更新信息
		activity.showLoading("提示", "正在检查更新中..");		
		//开启线程访问服务器查看最新数据	
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// This runs off the UI thread because the server request blocks.
				PackageManager packageManager = activity.getPackageManager();
				Bundle bundle = new Bundle();
				try{
					//获取本地信息			    	
					PackageInfo pinfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				  	// The human-readable versionName, not the integer versionCode, is what gets
				  	// sent and compared.
				  	String versionCode = pinfo.versionName; 		
				  	//获取服务器最新信息
			    	JsonResultInfo jsonObject = json.getJsonResultInfoLoading("BookBasis/GetAndroidVersionCode?ver="+versionCode);
			    	//判断是否有最新数据
			    	if (jsonObject.getStateCode()==200) {
			    		//获取服务器返回的最新数据
						ReturnInfo info = jsonObject.getReturnInfo();
						// The server's reply is read as a plain string and compared to versionName
						// by exact equality.
						String serverCode = info.getReturnCode();
						//获取与Handler绑定的Message对象
						Message msgMessage = handler.obtainMessage();
						//将服务器和本地信息传递给Handler处理。
						bundle.putString("versionCode", versionCode);
						bundle.putString("serverCode", serverCode);
						// A message is posted only when the server answers with state 200.
						msgMessage.setData(bundle);
						//发送信息
						msgMessage.sendToTarget(); //发送消息		
					}
					
			    	
				} catch (PackageManager.NameNotFoundException e) {
				}				
			}
		});
		//开启线程
		 thread.start();
	}
	/*
	 * (non-Javadoc)
	 * @see com.hk515.upgrad.IVersion#validateUpdate(com.hk515.http.IJsonLoading, int)
	 */
	public int validateUpdate(IJsonLoading json, int num){
		      
		// Runs on the calling thread and blocks during the server request.
		PackageManager packageManager = activity.getPackageManager();
		try {
			//获取本地信息			    	
			PackageInfo pinfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		  	String versionCode = pinfo.versionName; 		
		  	//获取服务器最新信息
	    	JsonResultInfo jsonObject = json.getJsonResultInfoLoading("BookBasis/GetAndroidVersionCode?ver="+versionCode);
	    	//判断是否有最新数据
	    	if (jsonObject.getStateCode()==200) {
	    		//获取服务器返回的最新数据
				ReturnInfo info = jsonObject.getReturnInfo();
				String serverCode = info.getReturnCode();
				// 1 means the strings differ (update available); 0 means they match.
				if (!serverCode.equals(versionCode)){
					number = 1;
				}else {
					number = 0;
					}
			}
			
	    	
		} catch (PackageManager.NameNotFoundException e) {
		}				

	// If the state code is not 200 or the package is not found, number keeps its last value, 0 on
	// a fresh instance.
	return number;
			  
	}

}
