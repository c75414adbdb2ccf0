/*
 * Static helpers for showing and hiding the soft keyboard, attaching one click listener to many
 * views, posting result messages to a Handler, enabling or greying out an EditText, converting
 * between sp, dp and px, making part of a TextView clickable, and formatting a duration as hours,
 * minutes and seconds.
 */
package com.hk515.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.hk515.common.HKAppConstant;

/**通用 工具
 *
 */
public class CommonUtils {

	/** 弹出键盘
	 * @param a
	 * @param edt
	 */
	public static void edtRequestSoftKey(Activity a, EditText edt){
		// Does nothing when either argument is null.
		if(a != null && edt != null){
			edt.requestFocus();
			((InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edt, 0);
		}
	}
	/** 弹出键盘并且清空
	 * @param a
	 * @param edt
	 */
	public static void edtRequestSoftKeyClear(Activity a, EditText edt){
		if(a != null && edt != null){
			// The text is cleared before focus and the keyboard are requested.
			edt.setText("");
			edtRequestSoftKey(a, edt);
		}
	}

	/** 隐藏键盘
	 * @param a
	 */
	public static void hideSoftKey(Activity a) {
		// Any exception, including one from a null activity, is swallowed.
		try {
			View v = a.getCurrentFocus();
			if (v != null) {
				((InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE)).
				hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception ex) {
		}
	}

	/** 批量设置监听 */
	public static void setOnClickListener(View layoutView, View.OnClickListener l, int[] ids) {
		for (int id : ids) {
			View view = layoutView.findViewById(id);
			// Ids that are not found in the layout are skipped.
			if (view != null)
				view.setOnClickListener(l);
		}
	}
	/** 批量设置监听 */
	public static void setOnClickListener(View.OnClickListener l, View[] views) {
		for (View v : views) {
			if (v != null)
				v.setOnClickListener(l);
		}
	}

	/** 发送结果消息 */
	public static void sendResultMessage(Handler h, int operationType, boolean isSuccess, Object data, int delayMillis) {
		if (h != null) {
			// obtainMessage takes a message from the shared pool, already targeted at h.
			Message msg = h.obtainMessage();
			msg.what = operationType;
			msg.arg1 = isSuccess ? HKAppConstant.REQUEST_SUCCESS : HKAppConstant.REQUEST_FAILURE;
			// obj stays null when data is null, which BaseChooseListActivity reads as "no data".
			if (data != null)
				msg.obj = data;
			h.sendMessageDelayed(msg, delayMillis);
		}
	}

	/**
	 * 批量设置点击事件
	 * @param act
	 * @param l
	 * @param ids
	 */
	public static void setOnClickListener(Activity act, View.OnClickListener l, int[] ids) {
		for (int id : ids) {
			View view = act.findViewById(id);
			if (view != null) {
				view.setOnClickListener(l);
			}
		}
	}
	/** 设置控件是否可以编辑。 */
	public static void setEditable(Activity activity, EditText et, boolean editable) {
		// The field is enabled and black only when it is non-null and editable is true; any other
		// case takes the disabled grey branch.
		if (et != null && editable) {
			et.setEnabled(true);
			et.setTextColor(activity.getResources().getColor(android.R.color.black));
		} else {
			et.setEnabled(false);
			et.setTextColor(activity.getResources().getColor(android.R.color.darker_gray));
		}
	}
	/**
	 * 将sp值转换为px值
	 * @param spValue
	 * @return
	 */
	public static int sp2px(float spValue) {
		// Uses system display metrics, so scaledDensity includes the user's font scale; adding 0.5
		// before truncating rounds, so 15sp at scale 1.5 gives 23px.
		final float scale=Resources.getSystem().getDisplayMetrics().scaledDensity;
		return (int) (spValue * scale + 0.5f);
	}

	/**
	 * 将px值转换为sp值
	 * @param pxValue
	 * @return
	 */
	public static int px2sp(float pxValue) {
		final float scale=Resources.getSystem().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / scale + 0.5f);
	}
	/**
	 * 将dp值转换为px值
	 * @param dpValue
	 * @return
	 */
	public static int dp2px(float dpValue) {
		// densityDpi over 160 gives the dp scale: at 480 dpi, 10dp gives 10 * 3 + 0.5 = 30.5,
		// truncated to 30px.
		final float scale = Resources.getSystem().getDisplayMetrics().densityDpi;
		return (int) (dpValue * (scale / 160) + 0.5f);
	}
	/**
	 * 将px值转换为dp值
	 * @param pxValue
	 * @return
	 */
	public static int px2dp(float pxValue) {
		final float scale=Resources.getSystem().getDisplayMetrics().densityDpi;
		// At 480 dpi, 45px gives 45 * 160 / 480 + 0.5 = 15.5, truncated to 15dp.
		return (int) (pxValue * 160 / scale + 0.5f);
	}
	
	/**设置TextView内部字符的点击事件, 类似于网页的超链接*/
	public static void setClickableText(String text, ClickableSpan clickSpan, TextView mTextView, int start, int end, int textColor){
		if(clickSpan != null && mTextView != null){
			SpannableString spanableInfo = new SpannableString(text); 
			// start and end must lie within text; SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at
			// either edge outside the span.
			spanableInfo.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
			mTextView.setText(spanableInfo);
			mTextView.setLinkTextColor(textColor);
			// Without LinkMovementMethod the TextView would not pass touches on to the
			// ClickableSpan.
			mTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	//指定的时间转换为文本时间
	private static final long SECOND_IN_MILLIS = 1000;// 秒
	private static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;// 分钟
	private static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;// 小时
	private static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;// 天数
	private static final long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;// 7天算一周

	/** 指定的时间转为短期文本:小时, 分钟, 秒 */
	public static String getDateStr(long millisUntilFinished) {
		long temp = 0;
		String dateStr = "";
		if (millisUntilFinished / HOUR_IN_MILLIS > 0) {
			temp = millisUntilFinished / HOUR_IN_MILLIS;
			dateStr += (temp + "小时");
		}
		millisUntilFinished -= HOUR_IN_MILLIS * temp; // 获取时间后,使毫秒继续递减,例如:今天的时间是20分钟零32秒, 那么需要先去除小时数之后，紧接着获取分钟数

		// Reset so that a duration under one minute subtracts nothing at the next step instead of
		// reusing the hour count.
		temp = 0;
		if (millisUntilFinished / MINUTE_IN_MILLIS > 0) {
			temp = millisUntilFinished / MINUTE_IN_MILLIS;
			dateStr += (temp + "分");
		}
		millisUntilFinished -= MINUTE_IN_MILLIS * temp; // 去除分钟数之后再获取秒数

		temp = millisUntilFinished / SECOND_IN_MILLIS;
		if (temp > 0) {
			dateStr += (temp + "秒");
		}
		return dateStr;
	}

}
