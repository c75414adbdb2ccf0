/*
 * Lets the user pick one city inside the province passed in by the previous screen, and saves that
 * choice to the "myRegister" preferences. onCreate reads the province name and ID from the Intent
 * and creates a UI-thread Handler. It then starts a worker thread that sends an encrypted request
 * for that province's cities and reports the row count back through the Handler. The Handler hides
 * the progress view and either shows a message or binds the rows to a single-choice adapter. Rows
 * write the City and CityId fields, and the 确定 button reads them and saves them together with the
 * province.
 */
package com.hk515.cnbook.user;

import android.content.Intent;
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
 * 用户管理-修改资料-所属区域-选择城市
 * 
 * 
 */
public class UserChoiceCityAct extends BaseActivity {

	private Button btn_back;// 返回按钮
	private Button btn_ok;// 确认按钮
	private ListView lv;// 列表
	private Handler handler;// handler
	private MyAdapter adapter;// 适配器
	private View ll_city;// 整个列表
	private View ll_progress;// 进度条

	private List<Map<String, String>> list;// 城市数据
	private SharedPreferences mPerferences;// 本地缓存

	private String Area;// 所选省份
	private String AreaId;// 所选省份ID
	private String City;// 所选城市
	private String CityId;// 所选城市ID
	/**
	 * Read from "CID" in the preferences; the adapter checks the first row whose Id equals it, so
	 * reopening the screen shows the earlier choice.
	 */
	private String MCityId;// 上次选择的城市ID(默认值)

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.choice_list);
		initControll();
		// The Handler must exist before the thread starts, because the runnable calls
		// handler.obtainMessage(). It is created on the UI thread, so handleMessage may change
		// views.
		handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				ll_progress.setVisibility(View.GONE);
				// arg1 carries the row count, so a failed or unsuccessful request that yielded no
				// rows and an empty ReturnData all end here.
				if (msg.arg1 == 0) {
					MessShow("没有数据");
				} else {
					// 显示列表
					ll_city.setVisibility(View.VISIBLE);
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
		Intent intent = getIntent();
		// The Name and Id extras hold the province chosen on the previous screen; AreaId is sent
		// as SID in the city request and saved as SID by 确定.
		Area = intent.getStringExtra("Name");
		AreaId = intent.getStringExtra("Id");
		setText(R.id.title_text, Area);// 设置标题名
		setText(R.id.title_right, "确定");// 设置右边按钮
		btn_back = (Button) findViewById(R.id.title_back);
		btn_ok = (Button) findViewById(R.id.title_right);
		lv = (ListView) findViewById(R.id.lv_lv);
		list = new ArrayList<Map<String, String>>();
		ll_city = findViewById(R.id.ll_list);
		ll_progress = findViewById(R.id.ll_progress);
		mPerferences = getSharedPreferences("myRegister", MODE_PRIVATE);
		MCityId = mPerferences.getString("CID", "");
	}

	/**
	 * 初始化点击事件
	 */
	private void initClick() {
		// 返回
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back reopens UserAreaAct and closes this screen without writing anything to the
				// preferences.
				Intent intent = new Intent(UserChoiceCityAct.this,
						UserAreaAct.class);
				startActivity(intent);
				finish();

			}
		});

		// 确定
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// City stays null until a row is preselected or tapped, so when no row matches the
				// saved CID the user must tap a city before anything is saved.
				if (City == null || City.equals("")) {
					MessShow("请选择城市！");
				} else {
					// All four values go into one commit, so the saved city and province come from
					// the same choice.
					SharedPreferences.Editor mEditor = mPerferences.edit();
					mEditor.putString("City", City);// 上次选择的城市
					mEditor.putString("CID", CityId);// 所选城市的ID
					mEditor.putString("Area", Area);// 所选省份
					mEditor.putString("SID", AreaId);// 所选省份的ID
					mEditor.commit();
					finish();
				}

			}
		});
	}

	/**
	 * 线程
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Runs getCityList off the UI thread. The list field is assigned before the message is
			// sent, which is what lets the Handler bind the fetched rows.
			list = getCityList(AreaId);
			Message msg = handler.obtainMessage();
			msg.arg1 = list.size();
			msg.sendToTarget();

		}
	};

	/**
	 * 获取城市数据
	 * 
	 * @param id
	 *            区域的ID
	 */
	private List<Map<String, String>> getCityList(String id) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			// 构建JSON格式的字符串
			JSONStringer inputParas;// 传输的数据
			// The plain request is {"SID": AreaId, "PlatformType": 1}. Only its CBC string and MD5
			// digest are posted, inside the wrapper object built below.
			inputParas = new JSONStringer().object().key("SID").value(AreaId)
					.key("PlatformType").value(1).endObject();
			// 加密
			Map<String, String> encryptionMap = Encryption.getEncryption(inputParas.toString());
			// MD5加密
			String MD5String = Encryption.getMD5(inputParas.toString());
			// CBC
			String CBCString = encryptionMap.get("CBCString");
			// 构建JSON格式的字符串
			inputParas = new JSONStringer().object()
					.key("AreaInputParaHashCBC").value(CBCString)
					.key("AreaInputParaHashMd5").value(MD5String).endObject();
			// 得城市
			JSONObject jObject = jsonHelper.postLoading("BookBasis/GetCity",
					inputParas.toString());// 服务器json数据
			// 解析
			Boolean IsSuccess = false;
			// A null response leaves IsSuccess false, and the empty list is returned.
			if (jObject != null && !"".equals(jObject)) {
				IsSuccess = jObject.getBoolean("IsSuccess");
			}
			if (IsSuccess) {
				// Each ReturnData element must carry Id and Name. getString throws on a missing
				// key, the catch logs it, and the rows read before that point are still returned.
				JSONArray array = jObject.getJSONArray("ReturnData");// 获得ReturnData数组
				int arrayLength = array.length(); // 获得数组长度
				if (arrayLength > 0) { // 判断是否有数据

					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("Id", obj.getString("Id"));
						map.put("Name", obj.getString("Name"));
						list.add(map);
					}
				}
			}
		} catch (Exception e) {
			// Network, encryption and parsing failures are all logged here, so the caller gets no
			// exception, only a shorter or empty list.
			ErrorLog.W("Activity", e);
		}

		return list;
	}

	/**
	 * 适配器
	 * 
	 * 
	 */
	private class MyAdapter extends BaseAdapter {
		private List<Map<String, String>> list;
		/**
		 * Position of the checked row, or -1 while none is checked. Because each radio's view ID
		 * is set to its position, the same value finds the previous radio so it can be unchecked.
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
			String compare = map.get("Id");// 与缓存比较
			final ViewHolder holder = new ViewHolder();
			// A new row is inflated on every call and convertView is not reused, so each radio is
			// a fresh view whose ID is set to its position below.
			convertView = LayoutInflater.from(UserChoiceCityAct.this).inflate(
					R.layout.lv_item_rdo, null);// 装载布局管理器
			holder.txt_city = (TextView) convertView
					.findViewById(R.id.txt_name);
			holder.rdo_city = (RadioButton) convertView
					.findViewById(R.id.rdo_choice);
			convertView.setTag(holder);
			holder.rdo_city.setId(position);
			holder.rdo_city.setFocusable(true);
			holder.txt_city.setText(map.get("Name"));

			// 比较是否是上次选择的
			if (temp == -1 && compare.equals(MCityId)) {
				holder.rdo_city.setChecked(true);
				City = map.get("Name");// 选择结果
				CityId = map.get("Id");
				temp = position;
			}

			holder.rdo_city
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// A new check unchecks the radio whose view ID equals temp;
							// findViewById returns null when that row is not attached, hence the
							// null check. Example: temp = 1, user taps row 2, so radio 1 is
							// unchecked and temp becomes 2.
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

			// 点击事件
			holder.rdo_city.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tapped RadioButton is left checked, and the checked-change listener has
					// already run during the tap. This copies the row's Name and Id into the
					// fields that 确定 reads.
					if (holder.rdo_city.isChecked()) {
						City = map.get("Name");// 选择结果
						CityId = map.get("Id");
					}

				}
			});

			// 如果是上一次选中的
			if (temp == position) {
				holder.rdo_city.setChecked(true);
			}

			return convertView;
		}
	}

	/**
	 * 视图容器
	 * 
	 * 
	 */
	private class ViewHolder {
		private TextView txt_city;// 城市
		private RadioButton rdo_city;// 是否选择
	}
}
