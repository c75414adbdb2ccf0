/*
 * Shows a book introduction screen whose heading and body text come from the launching Intent's
 * "title" and "context" extras. The login prompt area is hidden when PropertiesManage reports a
 * login and shown otherwise. Its button opens UserLoginAct, and onRestart repeats the check so the
 * prompt matches the state after the user comes back from that screen.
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
import com.hk515.cnbook.user.UserLoginAct;
import com.hk515.common.PropertiesManage;

/**
 * @description 数字图书界面
 */
public class BookShop_IntroductionActivity extends BaseActivity {
    private Button title_right;
    private Button title_back;
    private TextView mTitleView;
    private TextView title;
    private TextView context;
    private Button btb_login;
    private String txttltle;
    private String txtcontext;
    private PropertiesManage manage;
    private LinearLayout LinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_introduction);
        findview();
    }

    @SuppressWarnings("deprecation")
    private void findview() {
        Intent intent = getIntent();
        txttltle = intent.getStringExtra("title");
        txtcontext = intent.getStringExtra("context");
        title_right = (Button) findViewById(R.id.title_right);
        title_back = (Button) findViewById(R.id.title_back);
        btb_login = (Button) findViewById(R.id.introduct_login);
        LinearLayout = (LinearLayout) findViewById(R.id.introduct_lin);
        title_right.setVisibility(View.GONE);
        mTitleView = (TextView) findViewById(R.id.title_text);
        mTitleView.setText(R.string.shop_introduction);
        title = (TextView) findViewById(R.id.introduct_title);
        context = (TextView) findViewById(R.id.introduct_context);
        title.setText(txttltle);
        // The leading tab indents the first line of the body, like the start of a paragraph.
        context.setText("\t" + txtcontext);
        manage = new PropertiesManage();
        // Login state is checked once at creation, so the prompt reflects the state at the moment
        // the screen opened until onRestart runs the same check again.
        if (manage.IsLogin()) {
            LinearLayout.setVisibility(View.GONE);
        } else {
            LinearLayout.setVisibility(View.VISIBLE);

        }
        title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        // This only starts the login screen and does not finish this activity, so returning from
        // the login screen goes through onRestart.
        btb_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(BookShop_IntroductionActivity.this,
                        UserLoginAct.class);
                startActivity(intent);
            }
        });
    }

    // 返回界面时按登录状态刷新登录提示
    @Override
    protected void onRestart() {
        super.onRestart();
        manage = new PropertiesManage();
        if (manage.IsLogin()) {
            LinearLayout.setVisibility(View.GONE);
        } else {
            LinearLayout.setVisibility(View.VISIBLE);
        }
    }

}
