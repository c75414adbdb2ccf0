/*
 * Lets the user pick one professional title from a server list and saves it to the "myRegister"
 * preferences. onCreate builds a UI-thread Handler, then starts a worker that sends an encrypted
 * request for the titles. The worker stores the rows in the list field and passes their count to
 * the Handler, which hides the progress view and either shows a message or binds the single-choice
 * adapter. The adapter writes the chosen ZcName and ID into Job and ZcID, which the 确定 button
 * saves.
 */
package com.hk515.cnbook.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.Encryption;
import com.hk515.common.ErrorLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 用户管理-修改资料-常用资料-选择职称
 * 
 * 
 */
public class UserChoiceJobAct extends BaseActivity {
	private Button btn_ok;// 确认按钮
	private ListView lv;// 列表
	private MyAdapter adapter;// 适配器
	private Handler handler;// handler
	private View ll_job;// 整个列表
	private View ll_progress;// 进度条
	private List<Map<String, String>> list;// 职称数据
	/**
	 * Empty until a row is preselected or tapped; 确定 refuses to save while it is empty.
	 */
	private String Job = "";// 职称
	private String ZcID;// 职称ID
	/**
	 * Read from "ZcID" in the preferences and matched against each row's ID to precheck the
	 * earlier choice.
	 */
	private String MZcID;// 职称ID(默认值)
	private SharedPreferences mPerferences;// 本地缓存

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.choice_list);
		initControll();
		// Must be assigned before the thread starts, because the runnable calls
		// handler.obtainMessage().
		handler = new Handler() {
			public void handleMessage(Message msg) {
				ll_progress.setVisibility(View.GONE);
				// A count of 0 means the request failed, was unsuccessful, or returned no titles.
				if (msg.arg1 == 0) {
					MessShow("没有数据");
				} else {
					// 显示列表
					ll_job.setVisibility(View.VISIBLE);
					// 显示数据
					adapter = new MyAdapter(list);
					lv.setAdapter(adapter);
				}
			}
		};
		// 线程
		Thread thread = new Thread(runnable);
		thread.start();
		// 初始化点击事件
		initClick();
	}

	/**
	 * 初始化控件
	 */
	private void initControll() {
		setText(R.id.title_text, "选择职称");// 设置标题名
		setText(R.id.title_right, "确定");// 设置右边按钮
		setClickBackListener(R.id.title_back);// 返回按钮
		btn_ok = (Button) findViewById(R.id.title_right);
		lv = (ListView) findViewById(R.id.lv_lv);
		list = new ArrayList<Map<String, String>>();
		ll_job = findViewById(R.id.ll_list);
		ll_progress = findViewById(R.id.ll_progress);
		mPerferences = getSharedPreferences("myRegister", MODE_PRIVATE);
		MZcID = mPerferences.getString("ZcID", "");
	}

	/**
	 * 初始化点击事件
	 */
	private void initClick() {
		// 确认
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Job.equals("") || Job == null) {
					MessShow("请选择职称！");
				} else {
					SharedPreferences.Editor mEditor = mPerferences.edit();
					// Saving under "ZcID" is what lets initControll preselect this title next
					// time.
					mEditor.putString("Job", Job);// 职称
					mEditor.putString("ZcID", ZcID);// 上次选择的职称ID
					mEditor.commit();
					finish();
				}

			}
		});

	}

	// 线程
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Runs off the UI thread. The list is replaced before the message is sent, so
			// handleMessage binds the fetched rows.
			list = getJobList();
			Message msg = handler.obtainMessage();
			msg.arg1 = list.size();
			msg.sendToTarget();

		}
	};

	// 获取职称列表
	private List<Map<String, String>> getJobList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			// 构建JSON格式的字符串
			JSONStringer inputParas;// 传输的数据
			// Only PlatformType is sent. The JSON is CBC-encrypted and MD5-hashed, and the wrapper
			// below carries those two strings, here with the MD5 key written first.
			inputParas = new JSONStringer().object().key("PlatformType")
					.value(1).endObject();
			// 加密
			Map<String, String> encryptionMap = Encryption.getEncryption(inputParas.toString());
			// MD5加密
			String MD5String = Encryption.getMD5(inputParas.toString());
			// CBC
			String CBCString = encryptionMap.get("CBCString");
			// 构建JSON格式的字符串
			inputParas = new JSONStringer().object()
					.key("DoctorUserParaHashMd5").value(MD5String)
					.key("DoctorUserParaHashCBC").value(CBCString).endObject();
			// 得职称列表
			JSONObject jObject = jsonHelper.postLoading(
					"BookBasis/GetDoctorTitle", inputParas.toString());// 服务器json数据
			// 解析
			Boolean IsSuccess = false;
			// A null response keeps IsSuccess false, and the empty list is returned.
			if (jObject != null && !"".equals(jObject)) {
				IsSuccess = jObject.getBoolean("IsSuccess");
			}
			if (IsSuccess) {
				// Each element needs ID and ZcName. getString throws on a missing key, the
				// exception is logged below, and the rows already added are returned.
				JSONArray array = jObject.getJSONArray("ReturnData");// 获得ReturnData数组
				int arrayLength = array.length(); // 获得数组长度
				if (arrayLength > 0) { // 判断是否有数据

					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("ID", obj.getString("ID"));
						map.put("ZcName", obj.getString("ZcName"));
						list.add(map);
					}
				}
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}

		return list;
	}

	// 显示适配器(单选)
	private class MyAdapter extends BaseAdapter {
		private List<Map<String, String>> list;
		/**
		 * Checked row position, or -1 while none is checked. It equals the radio's view ID, so
		 * findViewById(temp) reaches the previously checked radio.
		 */
		private int temp = -1;// 用于记录上次选择

		public MyAdapter(List<Map<String, String>> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Map<String, String> map = list
					.get(position);
			String compare = map.get("ID");// 与缓存比较
			final ViewHolder holder = new ViewHolder();
			// convertView is ignored and a new row is inflated each time, giving each radio a
			// fresh view with its position as ID.
			convertView = LayoutInflater.from(UserChoiceJobAct.this).inflate(
					R.layout.lv_item_rdo, null);// 装载布局管理器
			holder.txt_job = (TextView) convertView.findViewById(R.id.txt_name);
			holder.rdo_job = (RadioButton) convertView
					.findViewById(R.id.rdo_choice);
			convertView.setTag(holder);
			holder.rdo_job.setId(position);
			holder.rdo_job.setFocusable(true);
			holder.txt_job.setText(map.get("ZcName"));
			// 比较是否是上次选择的
			if (temp == -1 && compare.equals(MZcID)) {
				holder.rdo_job.setChecked(true);
				temp = position;
				Job = map.get("ZcName");
				ZcID = map.get("ID");
			}
			holder.rdo_job.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Unchecks the radio with ID temp if findViewById still finds it attached,
					// then records this row. Example: temp = 2, tap row 5, so radio 2 is unchecked
					// and temp = 5.
					if (isChecked) {
						// 判断是否为第一次调用
						if (temp != -1) {
							RadioButton rdo_temp = (RadioButton) findViewById(temp);
							if (rdo_temp != null) {
								rdo_temp.setChecked(false);
							}
						}
						temp = buttonView.getId();
					}

				}
			});
			holder.rdo_job.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// After a tap the radio is checked and the listener above has already run;
					// this copies the row's title and ID for 确定 to save.
					if (holder.rdo_job.isChecked()) {
						Job = map.get("ZcName");
						ZcID = map.get("ID");
					}

				}
			});

			// 如果是上一次选中的
			if (temp == position) {
				// Rechecks the selected row whenever its view is rebuilt, such as after scrolling
				// back.
				holder.rdo_job.setChecked(true);
			}
			return convertView;
		}
	}

	// 存放视图
	private class ViewHolder {
		private TextView txt_job;// 职称
		private RadioButton rdo_job;// 是否选择
	}
}
