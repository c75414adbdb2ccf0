/*
 * Payment helper that shows a one-button alert with an icon, title and message. The button only
 * closes the dialog.
 */
package com.hk515.cnbook.pay;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * 支付相关的提示框
 */
public class BaseHelper {

	/**
	 * 显示一个带图标、标题和内容的提示框，只有一个“确定”按钮
	 */
	public static void showDialog(Activity context, String title, String message, int iconRes) {
		new AlertDialog.Builder(context).setIcon(iconRes).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

}
