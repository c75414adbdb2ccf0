/*
 * Shows the registration-complete screen with both title buttons hidden. The OK button and the
 * hardware Back key both start MainActivity and finish this screen, so it is never left on the
 * back stack.
 */
package com.hk515.cnbook.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;

/**
 * @ClassName: UserRegisterSuccessActivity
 * @Description: 注册成功
 * 
 */
public class UserRegisterSuccessActivity extends BaseActivity {
	// 确定按钮
	private Button btn_ok;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register_success);
		initControll();
	}

	private void initControll() {
		setText(R.id.title_text, "注册");
		btn_ok = (Button)findViewById(R.id.btn_ok);
		setGone(R.id.title_right);
		setGone(R.id.title_back);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserRegisterSuccessActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and leads to MainActivity, just like OK; other keys get the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(UserRegisterSuccessActivity.this, MainActivity.class);
			startActivity(intent);
    		finish();
    		return true;
        }
		return super.onKeyDown(keyCode, event);
	}

}
