/*
 * Lets the user type a hospital or department name by hand when search finds nothing, and returns
 * it to the caller. The EXTRA_DATA word sets the title, hint and a length limit. A delayed handler
 * message focuses the input 300 ms after setup. Confirm returns the name with RESULT_OK; back
 * closes without a result.
 */
package com.hk515.cnbook.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.CommonUtils;

/**
 * 功能描述：在搜索中找不到时提供的手工录入的Activity
 */
public class NotFoundActivity extends BaseActivity implements
		View.OnClickListener {
	
	/**
	 * The only message code the handler acts on.
	 */
	private final int WHAT_EDIT_REQUEST_FOUCS = 69;
	
	
	private EditText edit_input;// 名称输入框
	/**
	 * Sets title, hint and length limit; compared against 医院 and 科室 in init().
	 */
	private String funtionName = "";// 类型（医院、科室）

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_choose_not_found);
		funtionName = getIntent().getStringExtra("EXTRA_DATA");

		// 设置标题
		if (!TextUtils.isEmpty(funtionName)) {
			setText(R.id.title_text, "请输入" + funtionName + "名");
		}

		init();
	}

	private void init() {
		// 寻找控件并添加监听
		findViewAndSetClick();
		setGone(R.id.title_right);

		// 根据不同情况设定最大输入长度
		if ("医院".equals(funtionName)) {
			edit_input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					20) });
		} else if ("科室".equals(funtionName)) {
			edit_input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					10) });
		}

		// 如果funtionName有说明
		if (!TextUtils.isEmpty(funtionName)) {
			edit_input.setHint("请输入您所在的" + funtionName + "名称");
		}
		// Runs after onCreate has returned rather than during it.
		handler.sendEmptyMessageDelayed(WHAT_EDIT_REQUEST_FOUCS, 300);
	}


	private void findViewAndSetClick() {

		edit_input = (EditText) findViewById(R.id.edit_input);

		// 确定和返回按钮
		CommonUtils.setOnClickListener(this, this, new int[] { R.id.btn,
				R.id.title_back });

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn:// 确定
			String name = edit_input.getText().toString();
			// Empty input keeps the screen open and names the missing field, e.g. 请输入医院名称 for a
			// hospital.
			if (TextUtils.isEmpty(name)) {
				MessShow("请输入" + funtionName + "名称");

			} else {
				Intent intent = new Intent();
				intent.putExtra("EXTRA_DATA", name);
				// The name is returned under the same EXTRA_DATA key the caller used for the type
				// word.
				setResult(RESULT_OK, intent);
				// The soft keyboard is hidden before the screen closes.
				CommonUtils.hideSoftKey(NotFoundActivity.this);
				finish();//结束当前界面
			}
			break;
		case R.id.title_back:// 返回按钮
			// Finishes without setResult, so the caller gets RESULT_CANCELED and no data.
			finish();//结束当前界面
			break;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_EDIT_REQUEST_FOUCS:
				CommonUtils
						.edtRequestSoftKeyClear(NotFoundActivity.this, edit_input);
				break;
			}
		}

	};

}
