/*
 * Shows recommended apps in a WebView with JavaScript on, starting from the app_recommend_url
 * string resource. A main-thread Handler shows a loading dialog on message 0 and hides it on
 * message 1. loadurl sends 0 before every load, and the chrome client sends 1 when progress
 * reaches 100. Links in the page and JS alerts saying "app" or "game" go back through loadurl, and
 * download links go to whatever activity handles ACTION_VIEW for that URL.
 */
package com.hk515.cnbook.set;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;

public class SetAppRecommendActivity extends BaseActivity {
	private TextView mTitleView;
	private Button title_right, title_back;
	private WebView webview;
	private Handler handler, myhandler;
	/**
	 * message is the toast text runnable shows when success is false; url is filled from resources
	 * in init.
	 */
	private String message = "暂无数据，请稍候重试", url;
	private boolean success = true;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_app_recommend);
		init();
	}

	private void init() {
		title_right = (Button) findViewById(R.id.title_right);
		title_back = (Button) findViewById(R.id.title_back);

		webview = (WebView) findViewById(R.id.set_webView);
		webview.getSettings().setJavaScriptEnabled(true);
		// 设置滚动条风格，滚动条覆盖在内容之上
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Created on the UI thread inside init, so handleMessage runs there and may show or
		// dismiss the loading dialog.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						showLoading("载入中...");
						break;
					case 1:
						dismissLoading();
						break;
					default:
						break;
					}
				}
				super.handleMessage(msg);
			}
		};

		webview.setWebViewClient(new WebViewClient() {
			// Returning true stops the WebView from loading the link itself; loadurl loads it
			// instead, so each clicked link also raises the loading dialog.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadurl(view, url);
				return true;
			}
		});
		webview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// Only a full 100 sends the dismiss message; intermediate progress values leave
				// the dialog showing.
				if (newProgress == 100) {
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, newProgress);
			}

			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// The url passed here is the alerting page's own URL, so these two messages reload
				// the current page; super still handles the alert normally afterwards.
				if (message.equals("app") || message.equals("game")) {
					loadurl(view, url);
				}
				return super.onJsAlert(view, url, message, result);
			}
		});
		title_right.setVisibility(View.GONE);
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText("应用推荐");
		url = getString(R.string.app_recommend_url);
		loaddate();

		title_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void loaddate() {
		// myhandler is created on the UI thread, so the background thread below only posts
		// runnable back to it, and the loading dialog is both shown and dismissed on the UI
		// thread.
		myhandler = new Handler();
		showLoading();

		new Thread() {
			public void run() {
				super.run();
				myhandler.post(runnable);
			}
		}.start();
	}

	private Runnable runnable = new Runnable() {
		public void run() {
			dismissLoading();
			if (success) {
				// A null or empty URL skips loading and leaves only the dismissed dialog.
				if (url != null && !"".equals(url)) {
					loadurl(webview, url);
				}
			} else {
				Toast.makeText(SetAppRecommendActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes back a page when the page has history; with no history it falls through
		// to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Message 0 is queued through handler rather than shown at once, so the dialog appears on the
	 * next pass of the main loop while loadUrl starts now.
	 */
	public void loadurl(final WebView view, final String url) {
		handler.sendEmptyMessage(0);
		view.loadUrl(url);
	}
}
