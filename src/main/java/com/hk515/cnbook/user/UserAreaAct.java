/*
 * Loads the province list from the server and lets the user pick one. onCreate builds the handler
 * and then starts a worker thread running runnable. The runnable fetches the list through
 * getAreaList, stores it in the shared list field, and posts its size as arg1. On the UI thread,
 * the handler hides the progress view and either reports no data or shows the list through
 * MyAdapter. Tapping a row opens UserChoiceCityAct with that row's Id and Name and closes this
 * screen.
 */
package com.hk515.cnbook.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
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
 * 找到所有的省份信息
 */
public class UserAreaAct extends BaseActivity {

	/**
	 * 全局变量 list listview adapter handler
	 */
	private List<Map<String, String>> list;
	private ListView lv;
	private MyAdapter adapter;
	private Handler handler;
	private View ll_progress, ll_area;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choice_list);
		initControll();
		// The handler must be assigned before the thread starts, because runnable reads this field
		// when it posts its result.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ll_progress.setVisibility(View.GONE);
				// arg1 carries the number of provinces; 0 covers both an empty server list and any
				// failure, since getAreaList then returns an empty list.
				if (msg.arg1 == 0) {
					MessShow("没有数据");
				} else {
					ll_area.setVisibility(View.VISIBLE);
					// The adapter wraps the list the worker stored just before posting, so it
					// holds every province that was parsed.
					adapter = new MyAdapter(list);
					lv.setAdapter(adapter);
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
		initClick();
	}

	/**
	 * 初始化控件
	 */
	private void initControll() {
		setText(R.id.title_text, "选择区域");
		setGone(R.id.title_right);
		setClickBackListener(R.id.title_back);
		lv = (ListView) findViewById(R.id.lv_lv);
		list = new ArrayList<Map<String, String>>();
		ll_progress = findViewById(R.id.ll_progress);
		ll_area = findViewById(R.id.ll_list);
	}

	/**
	 * 初始化事件
	 */
	private void initClick() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns the HashMap built in getAreaList, which holds the Id
				// and Name strings.
				Map<String, String> map = (HashMap<String, String>) lv.getItemAtPosition(position);
				String Id = map.get("Id");
				String Name = map.get("Name");
				Intent it = new Intent(UserAreaAct.this, UserChoiceCityAct.class);
				// The city screen receives the province Id and Name as string extras.
				it.putExtra("Id", Id);
				it.putExtra("Name", Name);
				startActivity(it);
				finish();
			}
		});
	}

	/**
	 * listview的适配器
	 */
	private class MyAdapter extends BaseAdapter {
		private List<Map<String, String>> list;

		public MyAdapter(List<Map<String, String>> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Map<String, String> map = list.get(position);
			// A new row is inflated only when no recycled view is passed in, and the ViewHolder
			// stored as its tag caches the txt_area lookup.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(UserAreaAct.this).inflate(R.layout.lv_item_text, null);
				holder.txt_area = (TextView) convertView.findViewById(R.id.txt_area);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}
			holder.txt_area.setText(map.get("Name"));
			return convertView;
		}

	}

	/**
	 * 引用adapter中的控件
	 */
	private class ViewHolder {
		private TextView txt_area;
	}

	/**
	 * 获取省份的列表
	 */
	private List<Map<String, String>> getAreaList() {
		// The list starts empty and is returned as it stands on any failure, so callers never get
		// null.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			boolean isSuccess = false;
			// 加密
			JSONStringer paramJson = new JSONStringer().object().key("PlatformType").value(1).endObject();
			// Only the MD5 of the request JSON and the CBCString from Encryption are sent, under
			// key names that differ from the user endpoints.
			Map<String, String> encryptedMap = Encryption.getEncryption(paramJson.toString());
			String MD5String = Encryption.getMD5(paramJson.toString());
			String CBCString = encryptedMap.get("CBCString");
			JSONStringer requestJson = new JSONStringer().object().key("AreaInputParaHashCBC").value(CBCString)
					.key("AreaInputParaHashMd5").value(MD5String).endObject();
			JSONObject jObject = jsonHelper.postLoading("BookBasis/GetProvince", requestJson.toString());
			// isSuccess stays false when the post returns null, which skips all parsing.
			if (jObject != null && !"".equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if (isSuccess) {
				JSONArray array = jObject.getJSONArray("ReturnData");
				int arrayLength = array.length();

				if (arrayLength > 0) {
					// Each element must carry Id and Name; a missing key throws a JSONException,
					// which drops the remaining rows but keeps those already added.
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
			// Errors are logged through ErrorLog and swallowed, so the worker still posts a
			// result.
			ErrorLog.W("Activity", e);
		}
		return list;
	}

	/**
	 * 执行获取数据的线程方法 执行完成过后调用handler
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The worker replaces the list field and then posts, and the handler reads that field
			// afterwards on the UI thread.
			list = getAreaList();
			Message msg = handler.obtainMessage();
			msg.arg1 = list.size();
			msg.sendToTarget();
		}
	};
}
