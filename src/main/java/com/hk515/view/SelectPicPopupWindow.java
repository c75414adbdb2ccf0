/*
 * Popup with take-photo, pick-photo and cancel buttons. The caller's single listener receives both
 * photo clicks, so it has to tell them apart by the clicked view's id.
 */
package com.hk515.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.hk515.cnbook.R;

/**
 * 选择头像或证书图片的弹出框：拍照、从相册选择、取消
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		// Inflated with no parent, so the size comes from the popup's width and height set below.
		View view = context.getLayoutInflater().inflate(R.layout.select_pic_layout, null);
		// 拍照和相册交给调用者处理，取消只关闭弹出框
		view.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable lets the popup take key input, so back dismisses it.
		setFocusable(true);
		setAnimationStyle(R.style.PopupAnimation);
		// 半透明背景，点击外面时关闭
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
		// Dismissing on an outside touch needs both this flag and the background drawable.
		setOutsideTouchable(true);
	}
}
