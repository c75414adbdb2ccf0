/*
 * Shows the practice-certification screen. When a user is logged in, an IsExperienceState of "2"
 * labels the account certified and shows a re-review hint; any other state labels it under review
 * and hides the hint. The number and image rows open entry pages, and the control extra picks
 * which ones: 1 routes to the settings module pages, anything else to the registration pages.
 * onRestart() reloads the stored user so the status reflects changes made on those pages.
 */
package com.hk515.cnbook.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.set.SetQualificationAct;
import com.hk515.cnbook.set.SetUpDoctorCertificateNumber;
import com.hk515.common.PropertiesManage;

/**
 * @Description 执业资质
 */
public class UserRegisterAccreditation extends BaseActivity {
	/** 标题返回 */
	private Button btn_back;
	private View viewNumber;
	private View viewImage;
	/** 为1时跳转到设置模块的认证页面 */
	private int control;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userregister_accreditation);
		// control is read before any listener exists, so every click sees the intent's value.
		getData();
		initControll();
		initClickListener();
	}

	private void initControll() {
		setText(R.id.title_text, "执业认证");
		setGone(R.id.title_right);
		btn_back = (Button) findViewById(R.id.title_back);
		viewNumber = findViewById(R.id.accreditation_userNumber);
		viewImage = findViewById(R.id.accreditation_img);
		// Uses the manage and info fields not declared in this class; when logged out, the status
		// texts keep their layout values.
		isLogin = manage.IsLogin();
		if (isLogin) {
			if (info.getIsExperienceState().equals("2")) {
				setText(R.id.txt_accreditation, "已认证");
				setText(R.id.txt_tishi, "提示：修改认证资料需要重新进行审核。");
			} else {
				setText(R.id.txt_accreditation, "审核中");
				setGone(R.id.txt_tishi);
			}

		}
	}
	

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads info from storage after returning from the pages opened here, so an updated
		// state is shown.
		PropertiesManage manage=new PropertiesManage();
		isLogin = manage.IsLogin();
		if (isLogin) {
			info= manage.GetUser();
			if (info.getIsExperienceState().equals("2")) {
				setText(R.id.txt_accreditation, "已认证");
				setText(R.id.txt_tishi, "提示：修改认证资料需要重新进行审核。");
			} else {
				setText(R.id.txt_accreditation, "审核中");
				setGone(R.id.txt_tishi);
			}

		}
	}

	private void getData() {
		// A missing extra yields 0, which selects the registration pages.
		control = getIntent().getIntExtra("control", 0);
	}

	private void initClickListener() {
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		viewNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both rows make the same choice: 1 goes to the settings page, and any other value
				// goes to the registration step.
				if (control == 1) {
					Intent intent = new Intent(UserRegisterAccreditation.this, SetUpDoctorCertificateNumber.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(UserRegisterAccreditation.this, UserRegisterUserNumberAct.class);
					startActivity(intent);
				}
			}
		});
		viewImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (control == 1) {
					Intent intent = new Intent(UserRegisterAccreditation.this, SetQualificationAct.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(UserRegisterAccreditation.this, UserUploadingAct.class);
					startActivity(intent);
				}
			}
		});
	}
}
