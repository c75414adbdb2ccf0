/*
 * Shows a shop item's introduction, taking the title and text from the intent extras "title" and
 * "context" and placing them under a fixed header title. A login panel is visible only while
 * PropertiesManage reports no logged-in user, and it is checked again on restart. Both ways back,
 * the header back button and the back key, call Shop_Methods.doNotFresh; BookShopActivity reloads
 * its list on restart only when getNotFresh is false.
 */
package com.hk515.cnbook.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.user.UserLoginActivity;
import com.hk515.util.PropertiesManage;
import com.hk515.util.Shop_Methods;

public class BookShopDetailActivity extends BaseActivity {
	private TextView context;
	private TextView title;
	private Button title_back, title_right;
	private TextView mTitleView;
	private String txtcontext,txttltle;
	private Button btb_login;
	private LinearLayout LinearLayout;
	private PropertiesManage manage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookshop_detail);
		findview();
	}

	private void findview() {
		Intent intent = getIntent();
		txttltle= intent.getStringExtra("title");
		txtcontext = intent.getStringExtra("context");
		title_right = (Button)findViewById(R.id.title_right);
		title_back = (Button)findViewById(R.id.title_back);
		btb_login = (Button)findViewById(R.id.introduct_login);
		LinearLayout= (LinearLayout)findViewById(R.id.introduct_lin);
		
		// The right header button is hidden on this screen.
		title_right.setVisibility(View.GONE);
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText(R.string.shop_introduction);
		title =(TextView)findViewById(R.id.introduct_title);
		context = (TextView)findViewById(R.id.introduct_context);
		title.setText(txttltle);
		// A tab character indents the text; if the extra is missing, string concatenation shows it
		// as null.
		context.setText("\t"+txtcontext);
		manage=new PropertiesManage();
		if(manage.IsLogin()){
			LinearLayout.setVisibility(View.GONE);
		}else{
			LinearLayout.setVisibility(View.VISIBLE);
		}
		
		title_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Shop_Methods.doNotFresh(BookShopDetailActivity.this);
				finish();
			}
		});
		btb_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BookShopDetailActivity.this,UserLoginActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Checks login again on return, since the user may have signed in through the login screen
		// that btb_login opens.
		manage=new PropertiesManage();
		if(manage.IsLogin()){
			LinearLayout.setVisibility(View.GONE);
		}else{
			LinearLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		Shop_Methods.doNotFresh(this);
		super.onBackPressed();
	}

}
