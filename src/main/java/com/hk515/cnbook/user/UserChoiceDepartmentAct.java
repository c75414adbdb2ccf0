/*
 * Lets the user pick one hospital department from a server list and saves it to the "myRegister"
 * preferences. onCreate creates a UI-thread Handler, then starts a worker thread that sends an
 * encrypted request for the departments. The worker stores the rows in the list field and reports
 * their count through the Handler, which hides the progress view and either shows a message or
 * binds the single-choice adapter. Rows write the chosen name and ID into Department and
 * DepartmentID, and the 确定 button saves both. Back navigation is handled by the base-class
 * listener on title_back.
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
 * 用户管理-修改资料-科室-选择科室
 * 
 * 
 */
public class UserChoiceDepartmentAct extends BaseActivity {
	private Button btn_ok;// 确认按钮
	private ListView lv;// 列表
	private MyAdapter adapter;// 适配器
	private Handler handler;// handler
	private View ll_department;// 整个列表
	private View ll_progress;// 进度条
	private List<Map<String, String>> list;// 科室数据

	/**
	 * Starts as an empty string, so the 确定 check shows the prompt until a row is preselected or
	 * tapped.
	 */
	private String Department = "";// 科室名称
	private String DepartmentID;// 科室ID
	/**
	 * Loaded from "DepartmentID" in the preferences; the first row with a matching ID is checked
	 * when the list appears.
	 */
	private String MDepartmentID;// 科室ID(默认值)
	private SharedPreferences mPerferences;// 本地缓存

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.choice_list);
		initControll();
		// Created before the thread starts because the runnable posts to it. handleMessage runs on
		// the UI thread, so it may change view visibility and set the adapter.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				ll_progress.setVisibility(View.GONE);
				// arg1 is the row count, so a failed request and an empty ReturnData both end
				// here.
				if (msg.arg1 == 0) {
					MessShow("没有数据");
				} else {
					// 显示列表
					ll_department.setVisibility(View.VISIBLE);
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

	// 初始化控件
	private void initControll() {
		setText(R.id.title_text, "选择科室");// 设置标题名
		setText(R.id.title_right, "确定");// 设置右边按钮
		setClickBackListener(R.id.title_back);
		btn_ok = (Button) findViewById(R.id.title_right);
		lv = (ListView) findViewById(R.id.lv_lv);
		list = new ArrayList<Map<String, String>>();
		ll_department = findViewById(R.id.ll_list);
		ll_progress = findViewById(R.id.ll_progress);
		mPerferences = getSharedPreferences("myRegister", MODE_PRIVATE);
		MDepartmentID = mPerferences.getString("DepartmentID", "");
	}

	// 初始化点击事件
	private void initClick() {
		// 确认
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Department is empty when no row matched the saved ID and none was tapped. In
				// that case nothing is written and the screen stays open.
				if (Department.equals("") || Department == null) {
					MessShow("请选择科室！");
				} else {
					// Name and ID are committed together. "DepartmentID" is the key initControll
					// reads next time to preselect the row.
					SharedPreferences.Editor mEditor = mPerferences.edit();
					mEditor.putString("Department", Department);// 科室
					mEditor.putString("DepartmentID", DepartmentID);// 上次选择的科室ID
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
			// Runs the request off the UI thread. The list field is replaced before the message is
			// sent, so the Handler sees the fetched rows.
			list = getDepartmentList();
			Message msg = handler.obtainMessage();
			msg.arg1 = list.size();
			msg.sendToTarget();

		}
	};

	// 获取科室列表
	private List<Map<String, String>> getDepartmentList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			// 构建JSON格式的字符串
			JSONStringer inputParas;// 传输的数据
			// The request body carries only {"PlatformType": 1}. Only its CBC string and MD5
			// digest are posted, inside the wrapper object built next.
			inputParas = new JSONStringer().object().key("PlatformType")
					.value(1).endObject();
			// 加密
			Map<String, String> encryptionMap = Encryption
					.getEncryption(inputParas.toString());
			// MD5加密
			String MD5String = Encryption.getMD5(inputParas.toString());
			// CBC
			String CBCString = encryptionMap.get("CBCString");
			// 构建JSON格式的字符串
			inputParas = new JSONStringer().object()
					.key("DoctorUserParaHashCBC").value(CBCString)
					.key("DoctorUserParaHashMd5").value(MD5String).endObject();
			// 得DepartmentList
			JSONObject jObject = jsonHelper.postLoading(
					"BookBasis/GetHospitalDepartments", inputParas.toString());// 服务器json数据
			// 解析
			Boolean IsSuccess = false;
			// A null response leaves IsSuccess false, and an empty list is returned.
			if (jObject != null && !"".equals(jObject)) {
				IsSuccess = jObject.getBoolean("IsSuccess");
			}
			if (IsSuccess) {
				// Each element must carry ID and DepartmentsName. A missing key makes getString
				// throw, the catch logs it, and the rows read before that point are still
				// returned.
				JSONArray array = jObject.getJSONArray("ReturnData");// 获得ReturnData数组
				int arrayLength = array.length(); // 获得数组长度
				if (arrayLength > 0) { // 判断是否有数据
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("ID", obj.getString("ID"));
						map.put("DepartmentsName",
								obj.getString("DepartmentsName"));
						list.add(map);
					}
				}
			}
		} catch (Exception e) {
			// Every exception is logged and swallowed here; callers see only a shorter or empty
			// list.
			ErrorLog.W("Activity", e);
		}

		return list;
	}

	// 显示适配器(单选)
	private class MyAdapter extends BaseAdapter {
		private List<Map<String, String>> list;
		/**
		 * Position of the checked row, or -1 while none is checked. Since each radio's view ID is
		 * its position, this value also locates the previous radio so it can be unchecked.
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
			// Each call inflates a new row instead of reusing convertView, so every radio is a new
			// view whose ID is its position.
			convertView = LayoutInflater.from(UserChoiceDepartmentAct.this)
					.inflate(R.layout.lv_item_rdo, null);// 装载布局管理器
			holder.txt_department = (TextView) convertView
					.findViewById(R.id.txt_name);
			holder.rdo_department = (RadioButton) convertView
					.findViewById(R.id.rdo_choice);
			convertView.setTag(holder);
			holder.rdo_department.setId(position);
			holder.rdo_department.setFocusable(true);
			holder.txt_department.setText(map.get("DepartmentsName"));
			// 比较是否是上次选择的
			if (temp == -1 && compare.equals(MDepartmentID)) {
				holder.rdo_department.setChecked(true);
				temp = position;
				Department = map.get("DepartmentsName");
				DepartmentID = map.get("ID");
			}
			holder.rdo_department
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// On a new check, the radio with view ID temp is unchecked if it is
							// still attached (findViewById returns null otherwise), then temp
							// moves to this row. Example: temp = 3, tap row 0, so radio 3 is
							// unchecked and temp = 0.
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
			holder.rdo_department.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The checked-change listener runs during the tap before this, and a tapped
					// RadioButton is left checked, so this records the row as the current choice.
					if (holder.rdo_department.isChecked()) {
						Department = map.get("DepartmentsName");
						DepartmentID = map.get("ID");
					}

				}
			});

			// 如果是上一次选中的
			if (temp == position) {
				holder.rdo_department.setChecked(true);
			}
			return convertView;
		}
	}

	// 存放视图
	private class ViewHolder {
		private TextView txt_department;// 科室
		private RadioButton rdo_department;// 是否选择
	}

}
