/*
 * Lets the user pick a province-level area from a list loaded from the server, then hands the
 * choice to the city screen. onCreate sets up the views and starts the request. The response
 * listener rebuilds the list of Id/Name maps and wraps it in MyAdapter, which shows only the Name
 * of each row. A row tap sends that row's Id and Name to UserChoiceCityActivity and closes this
 * screen. The request is tagged with the class's simple name so that onStop can cancel it.
 */
package com.hk515.cnbook.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.Encryption;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class UserAreaActivity extends BaseActivity {
	private MyAdapter adapter;
	private ListView lv;
	/**
	 * Holds one map per area with keys "Id" and "Name"; the response listener replaces it with a
	 * fresh list, which MyAdapter then shares.
	 */
	private List<Map<String, String>> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_choice_list);
		// initControll must run first because it assigns lv, which initClick attaches the listener
		// to.
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.title_text, "选择区域");
		setGone(R.id.title_right);
		setClickBackListener(R.id.title_back);
		lv = (ListView) findViewById(R.id.lv_lv);
		list = new ArrayList<Map<String, String>>();
		// Both the success listener and the error listener call dismissLoading, so either outcome
		// ends the loading state.
		showLoading();
		getAreaList();
	}

	private void initClick() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The cast holds because every row placed in list by onResponse is a HashMap, and
				// getItemAtPosition returns MyAdapter.getItem for that position.
				HashMap<String, String> map = (HashMap<String, String>) lv
						.getItemAtPosition(arg2);
				String Id = map.get("Id");
				String Name = map.get("Name");
				Intent intent = new Intent(UserAreaActivity.this,
						UserChoiceCityActivity.class);
				intent.putExtra("Id", Id);
				intent.putExtra("Name", Name);
				startActivity(intent);
				finish();
			}
		});
	}

	// 获取省份列表
	private void getAreaList() {
		// The payload with PlatformType 2 and AppVersion is never sent as it is. Two values
		// derived from its string form, the "CBCString" entry from Encryption.getEncryption and
		// the result of Encryption.getMD5, go into the outer object that is posted.
		try {
			/* 将Json格式数据转换成字符串 */
			JSONStringer jsonStringer = new JSONStringer()
					.object()
					.key("PlatformType")
					.value((long) 2)
					.key("AppVersion")
					.value(myVersion())
					.endObject();
			Map<String, String> mUserName = Encryption
					.getEncryption(jsonStringer.toString());
			String MD5String = Encryption
					.getMD5(jsonStringer.toString());
			String CBCString = mUserName.get("CBCString");
			JSONStringer jsons = new JSONStringer().object()
					.key("AreaInputParaHashCBC").value(CBCString)
					.key("AreaInputParaHashMd5").value(MD5String)
					.endObject();
			JSONObject jsonObject = new JSONObject(jsons.toString());

			String URL = getString(R.string.request_url)
					+ "BookBasis/GetProvince";
			MyJsonObjectRequest mJsonObjectRequest = new MyJsonObjectRequest(
					Method.POST, URL, jsonObject,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject arg0) {
							dismissLoading();
							boolean IsSuccess;
							String ReturnMessage = "网络不给力请稍候再试！";
							// A new list is made for each response, so rows from an earlier
							// response are not carried into the new adapter.
							list = new ArrayList<Map<String, String>>();
							if (arg0 != null) {
								try {
									if (!arg0.equals("")) {
										/* 通过返回键值对获取返回数据集合 */
										IsSuccess = arg0.getBoolean("IsSuccess");
										String tmp = arg0
												.getString("ReturnMessage");
										if (tmp != null && !tmp.equals("")) {
											ReturnMessage = tmp;
										}
										/* 判断解析结果和判断获取到的结果是否为空 */
										if (IsSuccess) {
											JSONArray mJsonArray = arg0
													.getJSONArray("ReturnData");
											int len = mJsonArray.length();
											/* 判断集合是否为空 */
											if (len > 0) {
												JSONObject mJson;
												for (int i = 0; i < mJsonArray
														.length(); i++) {
													mJson = mJsonArray
															.getJSONObject(i);
													Map<String, String> map = new HashMap<String, String>();
													map.put("Id",
															mJson.getString("Id"));
													map.put("Name", mJson
															.getString("Name"));
													list.add(map);
												}
											}
											// list was assigned just above and is never null here,
											// so the branch is decided by size alone.
											if (list != null && list.size() == 0) {
												MessShow("没有数据");
											} else {
												// The list container is made visible only once there
												// is at least one row to show.
												setVisible(R.id.ll_list);
												adapter = new MyAdapter(list);
												lv.setAdapter(adapter);
											}
										} else {
											MessShow(ReturnMessage);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError arg0) {
							dismissLoading();
							String errorMsg = VolleyErrorHelper.getMessage(
									arg0, UserAreaActivity.this);
							MessShow(errorMsg);
						}
					});
			// This tag is the key that onStop passes to cancelAll.
			mJsonObjectRequest.setTag(UserAreaActivity.class.getSimpleName());
			VolleyTool.getInstance(UserAreaActivity.this).getmRequestQueue()
					.add(mJsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels every pending request with this class's tag when the screen stops.
		if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
			VolleyTool.getInstance(this).getmRequestQueue().cancelAll(UserAreaActivity.class.getSimpleName());
		}
	}


	/**
	 * Reads only the "Name" entry of each map; the "Id" entry is used only by the click listener.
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
			// Rows have no separate identity, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			Map<String, String> map = list.get(position);
			// A new row is inflated only when there is no recycled view. The ViewHolder kept in
			// the tag saves repeating findViewById when a row is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(UserAreaActivity.this).inflate(
						R.layout.lv_item_text, null);

				holder.txt_area = (TextView) convertView
						.findViewById(R.id.txt_area);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}
			holder.txt_area.setText(map.get("Name"));
			return convertView;
		}

	}

	private class ViewHolder {
		private TextView txt_area;
	}
}
