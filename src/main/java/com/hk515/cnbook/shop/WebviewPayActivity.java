/*
 * Shows the pay page in a WebView and turns special URLs the page navigates to into app
 * navigation. init reads the pay URL and the full-year flag from the intent and loads the URL, or
 * the default shop address when none is usable. Every load goes through loadurl, which posts
 * message 0 to show a loading dialog that the chrome client dismisses at 100% progress. The
 * success scheme URL opens MainActivity, with choiceJump "bookshop" after a full-year order, and
 * the failure scheme URL finishes. The title back button and the back key follow the same rules,
 * using myUrl, the last URL seen by shouldOverrideUrlLoading.
 */
package com.hk515.cnbook.shop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;

public class WebviewPayActivity extends BaseActivity{
	private WebView webview;
	private String url = "http://www.bookshop.example";
	private Handler handler;
	private Button title_back;
	private boolean isOrderAllYear = false;
	private String urlWeb = "";
	private String successsurl = "JS2OC://button:back";	//支付成功回调地址
	private String failurl = "JS2OCERROR://button:back"; //支付失败回调地址
	/**
	 * A failure page; on back it closes the screen like failurl.
	 */
	private String failhtml = "http://notify.bookshop.example/fail.html"; //支付失败回调地址
	/**
	 * On back, this page and the next one are treated like successsurl and lead to MainActivity.
	 */
	private String ChinapaySyncCallbackhtml = "http://notify.bookshop.example/MagazineChinapayNotify.aspx"; //银联支付同步回调地址
	private String AlipaySyncCallbackhtml = "http://notify.bookshop.example/MagazineAlipayNotify.aspx"; //支付宝支付同步回调地址
	/**
	 * The last URL routed through shouldOverrideUrlLoading; empty until the page navigates once.
	 */
	private String myUrl = "";
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.set_app_recommend);
	        init();
	    }
	 
	 private void init() {
		 Intent intent = getIntent();
		 urlWeb = intent.getStringExtra("urlWeb");
		 isOrderAllYear = intent.getBooleanExtra("isOrderAllYear", false);
         title_back=(Button)findViewById(R.id.title_back);
         setText(R.id.title_text, "支付");
         setGone(R.id.title_right);
         webview = (WebView)findViewById(R.id.set_webView);
         webview.getSettings().setJavaScriptEnabled(true);
         webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
         // Message 0 shows the loading dialog and message 1 dismisses it; it must exist before the
         // first loadurl call below.
         handler = new Handler(){

             @Override
             public void handleMessage(Message msg) {
                 if(!Thread.currentThread().isInterrupted()){
                     switch(msg.what)
                     {
                         case 0:
                             showLoading(getResources().getString(R.string.tip_init));
                             break;
                         case 1:
                        	 dismissLoading();
                             break;
                         
                     }
                 }
                 super.handleMessage(msg);
             }
         };
         
       //加载网页
         if(urlWeb==null || "".equals(urlWeb) || "null".equals(urlWeb)){
        	// Falls back to the shop address when the extra is missing, empty or the literal
        	// "null".
        	loadurl(webview,url);	 
         }else{
        	 loadurl(webview,urlWeb);
         }      
         
         
         webview.setWebViewClient(new WebViewClient() {

			 // Returns true for every URL, so the WebView never loads on its own; other URLs go
			 // through loadurl and get the loading dialog.
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
                 myUrl = url;
				 Log.i("url", "-- " + url);
 				// Compared ignoring case, so a page may send the scheme in any case.
 				if (url.equalsIgnoreCase(successsurl)) {
 					Intent intent = new Intent();
 		            if(isOrderAllYear) {
 		            	intent.setClass(WebviewPayActivity.this, MainActivity.class);
 		            	intent.putExtra("choiceJump", "bookshop");
 		            	startActivity(intent);
 		            	finish();
 		            }else {
 		            	intent.setClass(WebviewPayActivity.this, MainActivity.class);
 		            	startActivity(intent);
 		            	finish();
 		            }
 				} else {
                     if (failurl.equalsIgnoreCase(url)) {
                         finish();
                     } else {
                         loadurl(view,url);
                     }
 				}
 				return true;
 			}

         });
         
         // Downloads are handed to whatever app handles ACTION_VIEW for that URL.
         webview.setDownloadListener(new DownloadListener() {  
             public void onDownloadStart(String url, String userAgent,  
                     String contentDisposition,  
                     String mimetype, long contentLength) {  
                 Uri uri = Uri.parse(url);  
                 Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
                 startActivity(intent);  
             }  
         });
         
         webview.setWebChromeClient(new WebChromeClient() {
        	 @Override
		     public void onProgressChanged(WebView view, int newProgress) {
               	// Only full progress dismisses the dialog; shown again by the next loadurl.
               	if (newProgress == 100) {
                 	handler.sendEmptyMessage(1);    //网页加载完毕，取消加载提示 
               	} 
               	super.onProgressChanged(view, newProgress);
               }
			

@Override
public boolean onJsAlert(WebView view, String url, String message,
       final JsResult result) {
   message.equals("back");
   return super.onJsAlert(view, url, message, result);
}
	
         });
         
         title_back.setOnClickListener(new View.OnClickListener(){
        	 
             @Override
             public void onClick(View arg0) {
                 //标题栏返回按钮
                 if(webview.canGoBack()){
                     // With history, a success callback page leads to MainActivity, a failure page
                     // finishes, and any other page steps back.
                     if (myUrl.equals(successsurl) || myUrl.equals(ChinapaySyncCallbackhtml) || myUrl.equals(AlipaySyncCallbackhtml)) {
                    	 Intent intent = new Intent();
                    	 if(isOrderAllYear) {
                         	intent.setClass(WebviewPayActivity.this, MainActivity.class);
                         	intent.putExtra("choiceJump", "bookshop");
                         	startActivity(intent);
                         	finish();
                         }else {
                         	intent.setClass(WebviewPayActivity.this, MainActivity.class);
                         	startActivity(intent);
                         	finish();
                         }
                     } else if (myUrl.equals(failurl) || myUrl.equals(failhtml)) {
                    	 finish();
                     } else {
                    	 webview.goBack();
                     }    
                 }else{
                     //退出Acitvity
                	 finish();
                 }      
             }	 
         });
     }
	
	// 按下系统按钮方法
		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {

			// Same rules as the title back button, applied only while the WebView has history; the
			// event is consumed.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
				//如果是支付回调地址则不返回上一层，而是跳到首页
				if (myUrl.equals(successsurl) || myUrl.equals(ChinapaySyncCallbackhtml) || myUrl.equals(AlipaySyncCallbackhtml)) {
					Intent intent = new Intent();
					if(isOrderAllYear) {
		            	intent.setClass(this, MainActivity.class);
		            	intent.putExtra("choiceJump", "bookshop");
		            	startActivity(intent);
		            	finish();
		            }else {
		            	intent.setClass(this, MainActivity.class);
		            	startActivity(intent);
		            	finish();
		            }
				} else if (myUrl.equals(failurl) || myUrl.equals(failhtml)) {
					finish();
				} else {
					//其他的返回上一层
					webview.goBack();
				}
		        return true;  
		    }
			// Without history the screen finishes and the key still goes to the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
		    return super.onKeyDown(keyCode, event);  
		}

		public void loadurl(final WebView view,final String url){
			// The loading message is posted before the load starts, so the dialog is up while the
			// page loads.
			handler.sendEmptyMessage(0);
			view.loadUrl(url);
	    }
	
}
