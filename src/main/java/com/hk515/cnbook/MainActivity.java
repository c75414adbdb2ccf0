/*
 * Home screen with three tabs, each an embedded activity started by its own Intent: bookshelf,
 * bookshop and settings. They are added in that order, so their indexes are 0, 1 and 2. When the
 * launching Intent's choiceJump extra equals "bookshop", tab 1 is selected; otherwise the first
 * tab shows.
 */
package com.hk515.cnbook;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.hk515.cnbook.set.SetMainActivity;
import com.hk515.cnbook.shelf.BookShelfActivity;
import com.hk515.cnbook.shop.BookShopActivity;

/**
 * 首页：书架、书城、设置三个标签
 */
public class MainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("bookshelf").setIndicator(getString(R.string.bottom_1))
				.setContent(new Intent(this, BookShelfActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("bookshop").setIndicator(getString(R.string.bottom_2))
				.setContent(new Intent(this, BookShopActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("set").setIndicator(getString(R.string.bottom_3))
				.setContent(new Intent(this, SetMainActivity.class)));
		if ("bookshop".equals(getIntent().getStringExtra("choiceJump"))) {
			tabHost.setCurrentTab(1);
		}
	}
}
