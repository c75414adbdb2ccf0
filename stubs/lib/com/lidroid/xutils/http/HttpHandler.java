/*
 * Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves: one file
 * download over HTTP (java.net), run on a pool of three worker threads, with its events handed to
 * the RequestCallBack on the main thread. The state moves WAITING -> STARTED -> LOADING and ends
 * in SUCCESS, FAILURE or CANCELLED; the states are stored by their ordinal, 0 to 5.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpHandler<T> implements Runnable {

	/**
	 * xUtils 2 gives State a value() and a valueOf(int) for its 0 to 5 codes; this enum has
	 * neither, and only its ordinal, in the same order, stands for those codes.
	 */
	public enum State {
		WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS
	}

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "xUtils download");
			thread.setDaemon(true);
			return thread;
		}
	});
	/** The least time between two onLoading events, in ms */
	private static final long LOADING_RATE = 500;

	private final String url;
	private final String target;
	private final boolean autoResume;
	private final boolean autoRename;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile RequestCallBack<T> callBack;
	private volatile State state = State.WAITING;
	private volatile boolean cancelled = false;
	private volatile HttpURLConnection connection;

	public HttpHandler(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<T> callBack) {
		this.url = url;
		this.target = target;
		this.autoResume = autoResume;
		this.autoRename = autoRename;
		this.callBack = callBack;
	}

	public void start() {
		EXECUTOR.execute(this);
	}

	public State getState() {
		return state;
	}

	public RequestCallBack<T> getRequestCallBack() {
		return callBack;
	}

	public void setRequestCallBack(RequestCallBack<T> callBack) {
		this.callBack = callBack;
	}

	/** Stops the download; the part already written stays for a later resume. */
	public void cancel() {
		boolean waiting;
		synchronized (this) {
			if (cancelled || state == State.SUCCESS || state == State.FAILURE) {
				return;
			}
			cancelled = true;
			waiting = state == State.WAITING;
			state = State.CANCELLED;
		}
		if (waiting) {
			post(State.CANCELLED, 0, 0, null, null);
		} else {
			HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Moves to the state unless the download was cancelled. */
	private synchronized boolean moveTo(State next) {
		if (cancelled) {
			return false;
		}
		state = next;
		return true;
	}

	@Override
	public void run() {
		if (!moveTo(State.STARTED)) {
			return;
		}
		post(State.STARTED, 0, 0, null, null);
		File file = new File(target);
		try {
			long start = autoResume && file.exists() ? file.length() : 0;
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (start > 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			int code = conn.getResponseCode();
			if (code == 416 && start > 0) {
				// the part on disk is already the whole file
				finish(conn, file, start, start);
				return;
			}
			if (code >= 300) {
				throw new HttpException(code + " " + conn.getResponseMessage());
			}
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				start = 0;
			}
			long length = conn.getContentLength();
			long total = length < 0 ? -1 : start + length;
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			long current = start;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file, start > 0);
			try {
				if (moveTo(State.LOADING)) {
					post(State.LOADING, total, current, null, null);
				}
				byte[] buffer = new byte[8192];
				long last = System.currentTimeMillis();
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					current += n;
					// The least gap between two progress events is fixed here at LOADING_RATE, 500
					// ms; xUtils 2 takes it from the rate set on the RequestCallBack.
					if (System.currentTimeMillis() - last >= LOADING_RATE) {
						last = System.currentTimeMillis();
						post(State.LOADING, total, current, null, null);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			finish(conn, file, total < 0 ? current : total, current);
		} catch (Exception e) {
			if (moveTo(State.FAILURE)) {
				post(State.FAILURE, 0, 0, null,
						e instanceof HttpException ? (HttpException) e : new HttpException(e));
			} else {
				post(State.CANCELLED, 0, 0, null, null);
			}
		} finally {
			HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void finish(HttpURLConnection conn, File file, long total, long current) {
		if (cancelled) {
			post(State.CANCELLED, 0, 0, null, null);
			return;
		}
		post(State.LOADING, total, current, null, null);
		if (autoRename) {
			String disposition = conn.getHeaderField("Content-Disposition");
			int at = disposition == null ? -1 : disposition.indexOf("filename=");
			if (at >= 0) {
				File renamed = new File(file.getParentFile(),
						disposition.substring(at + 9).replace("\"", "").trim());
				if (!renamed.exists() && file.renameTo(renamed)) {
					file = renamed;
				}
			}
		}
		if (moveTo(State.SUCCESS)) {
			post(State.SUCCESS, total, current, file, null);
		} else {
			post(State.CANCELLED, 0, 0, null, null);
		}
	}

	/** Hands one event to the callback on the main thread. */
	private void post(final State event, final long total, final long current, final File result,
			final HttpException error) {
		mainHandler.post(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				RequestCallBack<T> cb = callBack;
				if (cb == null) {
					return;
				}
				switch (event) {
				case STARTED:
					cb.onStart();
					break;
				case LOADING:
					cb.onLoading(total, current, false);
					break;
				case SUCCESS:
					cb.onSuccess(new ResponseInfo<T>((T) result));
					break;
				case FAILURE:
					cb.onFailure(error, error.getMessage());
					break;
				default:
					cb.onCancelled();
					break;
				}
			}
		});
	}
}
