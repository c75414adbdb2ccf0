/*
 * Stands in for MuPDF's viewer activity (com.artifex.mupdf), a PDF renderer that no package
 * registry serves. It renders nothing: it shows which file it was asked to open (the intent's
 * data path), the password it was given and the path of the text file.
 */
package com.artifex.mupdf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		String path = uri == null ? null : uri.getPath();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 24, 24, 24);
		addLine(layout, "文件：" + path);
		addLine(layout, path != null && new File(path).exists() ? "文件大小：" + new File(path).length()
				+ " 字节" : "文件不存在");
		addLine(layout, "密码：" + getIntent().getStringExtra("password"));
		addLine(layout, "文字：" + getIntent().getStringExtra("txtpath"));
		setContentView(layout);
	}

	private void addLine(LinearLayout layout, String text) {
		TextView line = new TextView(this);
		line.setText(text);
		line.setTextSize(16);
		line.setPadding(0, 8, 0, 8);
		layout.addView(line);
	}
}
