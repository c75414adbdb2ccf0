/*
 * Builds AlertDialogs through one private show(), with each public method fixing the title, button
 * labels and callbacks. Each button dismisses the dialog before running its dialogOnClick, and a
 * null callback means the button only closes. setCancelable(false) means back never closes these
 * dialogs.
 */
package com.hk515.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 通用提示框
 */
public class ShowDialogView {

	/**
	 * Callback that runs after its button has already closed the dialog.
	 */
	public interface dialogOnClick {
		void showDialogOnClick();
	}

	/**
	 * Wraps a callback that may be null, so the button always dismisses first and calls back only
	 * when a callback is present.
	 */
	private static DialogInterface.OnClickListener listener(final dialogOnClick onClick) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (onClick != null) {
					onClick.showDialogOnClick();
				}
			}
		};
	}

	private static void show(Activity activity, String title, String msg, String okText, dialogOnClick onOk,
			String cancelText, dialogOnClick onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setCancelable(false).setPositiveButton(okText, listener(onOk));
		// A null cancelText gives a single-button dialog, and onCancel is then ignored.
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, listener(onCancel));
		}
		builder.show();
	}

	/** 确定、取消两个按钮，确定时回调 */
	public static void showDialog(Activity activity, String msg, String okText, dialogOnClick onOk) {
		// With no onCancel, the cancel button just closes the dialog.
		show(activity, null, msg, okText, onOk, "取消", null);
	}

	/** 确定、取消两个按钮，各自回调 */
	public static void showDialog(Activity activity, String msg, String okText, dialogOnClick onOk,
			dialogOnClick onCancel) {
		show(activity, null, msg, okText, onOk, "取消", onCancel);
	}

	/** 一个按钮，只关闭 */
	public static void showDialogSingle(Activity activity, String msg, String btnText) {
		show(activity, null, msg, btnText, null, null, null);
	}

	/** 一个按钮，关闭后回调 */
	public static void showDialogToSingle(Activity activity, String msg, String btnText, dialogOnClick onClick) {
		show(activity, null, msg, btnText, onClick, null, null);
	}

	/** 一个确认按钮，关闭后回调 */
	public static void showDialogConfirm(Activity activity, String msg, String btnText, dialogOnClick onClick) {
		// Builds exactly the same dialog as showDialogToSingle.
		show(activity, null, msg, btnText, onClick, null, null);
	}

	/** 带标题的一个按钮 */
	public static void showDialogTitleSingle(Activity activity, String msg, String btnText, String title,
			dialogOnClick onClick) {
		// The only variant with a title; the other variants pass null, which shows no title.
		show(activity, title, msg, btnText, onClick, null, null);
	}

	/** 确定、取消两个按钮 */
	public static void showDialogOfTwoBtn(Activity activity, String msg, dialogOnClick onOk, dialogOnClick onCancel) {
		// The OK and cancel labels are fixed here, unlike showDialog, where the caller names the
		// OK button.
		show(activity, null, msg, "确定", onOk, "取消", onCancel);
	}
}
