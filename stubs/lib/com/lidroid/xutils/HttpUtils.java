/*
 * Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves: starts file
 * downloads; see HttpHandler for the work each one does.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class HttpUtils {

	/**
	 * Downloads url into the file target. autoResume continues a partly written target with an
	 * HTTP Range request; autoRename renames the finished file after the server's
	 * Content-Disposition file name.
	 */
	public HttpHandler<File> download(String url, String target, boolean autoResume,
			boolean autoRename, RequestCallBack<File> callback) {
		HttpHandler<File> handler = new HttpHandler<File>(url, target, autoResume, autoRename, callback);
		handler.start();
		return handler;
	}
}
