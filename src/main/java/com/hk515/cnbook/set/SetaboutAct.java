/*
 * Shows the static about page with a title, a back button wired through setClickBackListener, and
 * the right title button hidden.
 */
package com.hk515.cnbook.set;

import android.os.Bundle;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;

/**
 * 关于我们
 */
public class SetaboutAct extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_aboutus);
		this.setText(R.id.title_text, "关于");
		this.setClickBackListener(R.id.title_back);
		this.setGone(R.id.title_right);
	}
}
