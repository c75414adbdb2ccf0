/*
 * Asks the server, on a background thread, for the address of a recommendation page and shows that
 * page in a JavaScript-enabled WebView. loaddate starts a thread that runs getdate, which fills
 * the shared fields success, message and url, and then posts runnable back to the UI thread.
 * runnable dismisses the loading dialog and either loads url or shows message in a toast. Each
 * page load goes through loadurl, which sends 0 to handler to show pd; the chrome client sends 1
 * at progress 100 to hide it again.
 */
package com.hk515.cnbook.set;

import android.app.ProgressDialog;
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
import com.hk515.util.Encryption;
import com.hk515.http.IJsonLoading;
import com.hk515.http.JsonLoading;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

/*
 * 应用推荐页面
 */
public class SetAppRecommend extends BaseActivity {
	private Button title_back;// 标题栏的返回按钮
	private Button title_right;// 标题栏的功能按钮
	private WebView webview; // 覆盖网页全屏幕
	private TextView mTitleView;
	/**
	 * Handles what 0 (show pd) and 1 (hide pd); pd is created in runnable right before the first
	 * loadurl call, which sends the first of these messages.
	 */
	Handler handler;
	private Handler myhandler;
	ProgressDialog pd;
	/**
	 * These three are written by the worker thread in getdate and read by runnable only after it
	 * is posted back to the UI thread.
	 */
	private String message = ""; // 返回描述
	private String url = ""; // 返回可以访问的url地址
	private boolean success = false; // 返回布尔值，成功或失败

	// 子线程执行后，回调到UI线程
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// pdDialog is the loading dialog opened by showLoading in loaddate; it is closed
			// whatever the outcome.
			pdDialog.dismiss();// 关闭ProgressDialog
			if (webview.getWindowToken() == null) { // 加载中界面已关闭（返回、旋转重建）：不再在它上面弹框
				return;
			}
			if (success) { // 如果返回的text中表示成功

				// A success with an empty or null url loads nothing and shows no toast.
				if (url != null && !"".equals(url)) { // 链接可用
					pd = new ProgressDialog(SetAppRecommend.this);
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.setMessage("\u6570\u636e\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7a0d\u5019\uff01");
					// loadurl sends 0 first, so pd spins until the page reports progress 100.
					loadurl(webview, url);
				}
			} else { // 访问失败
				Toast.makeText(SetAppRecommend.this, message, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_apprecommend);
		init();
	}

	private void init() {
		title_right = (Button) findViewById(R.id.title_right);
		title_back = (Button) findViewById(R.id.title_back);
		webview = (WebView) findViewById(R.id.set_webView);
		webview.getSettings().setJavaScriptEnabled(true);// 可用JavaScript
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);// 滚动条风格，为0就是不给滚动条留空间，滚动条覆盖在网页上
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						pd.show();
						break;
					case 1:
						pd.hide();
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
		webview.setWebViewClient(new WebViewClient() {
			// Every link the page follows goes through loadurl, so the spinner shows for each
			// navigation and the page stays in this WebView; returning true marks the load as
			// handled here.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadurl(view, url);
				return true;
			}

		});
		// 监听下载功能，当用户点击下载链接的时候，直接调用系统的浏览器来下载
		webview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		webview.setWebChromeClient(new WebChromeClient() {
			// 加载完成后隐藏进度框
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// An alert whose text is "app" or "game" loads the alert's page url again through
				// loadurl; the alert is still passed on to the default handling.
				if (message.equals("app") || message.equals("game")) {
					loadurl(view, url);
				}
				return super.onJsAlert(view, url, message, result);
			}
		});
		title_right.setVisibility(View.GONE);
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText("\u5e94\u7528\u63a8\u8350");
		// Called only after webview and handler are set up, because runnable uses webview and
		// loadurl uses handler.
		loaddate();
		title_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webview.canGoBack()) {
					webview.goBack();
				} else {
					finish();
				}
			}

		});
	}

	private void loaddate() {
		// Created here on the UI thread, so the post from the worker thread runs runnable on the
		// UI thread.
		myhandler = new Handler();
		showLoading("\u63d0\u793a", "\u6b63\u5728\u52a0\u8f7d\u4e2d");
		Thread thread = new Thread() {
			public void run() {
				super.run();
				// getdate blocks on the network and catches its own exceptions, so runnable is
				// posted whether the request succeeded, returned nothing or threw.
				getdate();
				myhandler.post(runnable);
			}
		};
		thread.start();
	}

	/**
	 * 获取访问链接URL
	 */
	private void getdate() {
		// message starts as this default, so it is what the toast shows when there is no response
		// or an exception happens before ReturnMessage is read.
		String ReturnMessage = "\u60a8\u7684\u7f51\u7edc\u4e0d\u592a\u7ed9\u529b\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\uff01";
		message = ReturnMessage; // 没有返回（网络失败）时提示默认文字
		IJsonLoading jsonHelper = new JsonLoading();
		JSONObject jObject = null;
		try {
			// The request body is {"PlatformType":1}; its CBC encryption and its MD5 are sent
			// together as ParaHashCBC and ParaHashMd5.
			JSONStringer vehicle = new JSONStringer().object().key("PlatformType").value(1).endObject();
			Map<String, String> maps = Encryption.getEncryption(vehicle.toString());
			String MD5String = Encryption.getMD5(vehicle.toString()); // 获取编码
			String CBCString = maps.get("CBCString"); // 获取编码
			String action = "BookBasis/GetApplicationToRecommendUrl";
			String ParaValue = new JSONStringer().object().key("ParaHashCBC").value(CBCString).key("ParaHashMd5")
					.value(MD5String).endObject().toString();
			// 将获取返回的json格式书记
			jObject = jsonHelper.postLoading(action, ParaValue);
			// When the response is null, nothing is overwritten, so success stays false and the
			// toast shows the default text.
			if (jObject != null && !"".equals(jObject)) {
				// getBoolean and getString throw if a key is missing; for example, if ReturnData
				// is absent, success and message are already set while url keeps its previous
				// value.
				success = jObject.getBoolean("IsSuccess"); // 是否成功
				message = jObject.getString("ReturnMessage"); // 返回的内容
				url = jObject.getString("ReturnData"); // 返回的可以访问的URL地址链接
				if (message == null || "".equals(message)) {
					message = ReturnMessage;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 设置回退
	// 覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// 根据url链接加载网页
	public void loadurl(final WebView view, String url) {
		// The show message is sent before loadUrl so the spinner covers the whole load until
		// progress 100 sends 1.
		handler.sendEmptyMessage(0);
		view.loadUrl(url); // 加载网页
	}
}
