/*
 * Shows a full-screen, half-transparent loading overlay centred on an Activity's decor view.
 * Either show() variant uses the decor view as anchor unless setParentView supplied one,
 * optionally sets the title text, and posts a message for 100 ms later. The handler then displays
 * the popup unless dismissLoading() set isDismiss in between. If the window token is not ready
 * yet, the handler calls show() again, so display is retried every 100 ms until it succeeds or is
 * dismissed.
 */
package com.hk515.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hk515.cnbook.R;

public class LoadingPopWindow extends PopupWindow {

	private Activity context;
	private View parentView;
	/**
	 * Cleared by show and set by dismissLoading; the delayed handler checks it, so a dismiss
	 * within the 100 ms delay cancels the pending display.
	 */
	private boolean isDismiss=false;
	
	private TextView title;
	
	public LoadingPopWindow(Activity context) {
		super(context);
		
		this.context = context;

		View view = context.getLayoutInflater().inflate(R.layout.init_loading, null);
		
		
		title=(TextView)view.findViewById(R.id.title);

		// 设置宽度
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置高度
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置半透明背景
		setBackgroundDrawable(new ColorDrawable(0x80000000));
		

		// 设置PopWindow的View
		setContentView(view);

		setFocusable(true);
		setOutsideTouchable(true);
		
		
	}

	public void show() {
		
		if (parentView==null) {
			parentView = context.getWindow().getDecorView();
		}
		
		if (parentView!=null) {
			handler.sendEmptyMessageDelayed(0, 100);
			isDismiss=false;
		}
		
	}

	public void show(String TextInfo) {
		if (parentView==null) {
			parentView = context.getWindow().getDecorView();
		}
		
		if (parentView!=null) {
			title.setText(TextInfo);
			handler.sendEmptyMessageDelayed(0, 100);
			isDismiss=false;
		}
		
	}

	/**
	 * Created without a Looper, so it posts to the thread that builds this popup, normally the UI
	 * thread.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				if (!isDismiss) {
					showAtLocation(parentView, Gravity.CENTER, 0, 0);
				}
			} catch (WindowManager.BadTokenException e) {
				// 窗口尚未就绪，重新延迟显示
				show();
			}
			
		}
		
	};
	
	public void dismissLoading(){
		try {
			dismiss();
		} catch (Exception e) {
		}
		isDismiss=true;
	}

	public View getParentView() {
		return parentView;
	}

	public void setParentView(View parentView) {
		this.parentView = parentView;
	}
}
