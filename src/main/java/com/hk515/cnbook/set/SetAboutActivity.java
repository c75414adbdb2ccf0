/*
 * Static about screen that inflates set_about, sets the title, wires the back button and hides the
 * right title button.
 */
package com.hk515.cnbook.set;

import android.os.Bundle;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;

public class SetAboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_about);

		setText(R.id.title_text,"关于");
		setClickBackListener(R.id.title_back);
		setGone(R.id.title_right);
	}
}
