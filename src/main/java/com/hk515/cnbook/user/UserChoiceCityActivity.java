/*
 * Shows the cities of the province passed in through the "Id" and "Name" extras and stores one
 * chosen city in the "myRegister" preferences. getCityList posts the province id, adds one
 * UserFindInfo per returned city to list, and sends message 0 to handler, which builds MyAdapter.
 * MyAdapter's init pre-selects any row whose id equals the saved "CID". A row tap makes that row
 * the only one marked in isSelected and records it in CityId and City. The confirm button writes
 * City, CID, Area and SID only when a city has been recorded, then finishes. The back button
 * reopens the area screen.
 */
package com.hk515.cnbook.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.entivity.UserFindInfo;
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

public class UserChoiceCityActivity extends BaseActivity {
	private Button btn_back, btn_ok;
	private List<UserFindInfo> list;
	private ListView lv;
	/**
	 * AreaId and Area come from the intent, and MCityId is the previously saved "CID". CityId and
	 * City hold the current choice and stay null until adapter init finds a match or a row is
	 * tapped.
	 */
	private String AreaId, CityId, MCityId, Area, City;
	private MyAdapter adapter;
	private SharedPreferences mPerferences;
	/**
	 * Message 0 is the only case handled and is sent by the success listener once parsing ends,
	 * including when no cities came back.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (list != null && list.size() == 0) {
					setGone(R.id.ll_list);
					MessShow("没有数据");
				} else {
					setVisible(R.id.ll_list);
					adapter = new MyAdapter(list, UserChoiceCityActivity.this);
					lv.setAdapter(adapter);
					lv.setItemsCanFocus(false);
					// Multiple choice mode is set, but only one row is ever marked because the
					// click listener rewrites the whole isSelected map. Turning off item focus
					// keeps the radio button from taking row clicks away from the item listener.
					lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_choice_list);
		initControll();
		initClick();
	}

	private void initControll() {
		Intent intent = getIntent();
		Area = intent.getStringExtra("Name");
		AreaId = intent.getStringExtra("Id");
		// 所选省份名称作为标题
		setText(R.id.title_text, Area);
		setText(R.id.title_right, "确定");// 给确认键赋值
		btn_back = (Button) findViewById(R.id.title_back);
		btn_ok = (Button) findViewById(R.id.title_right);
		lv = (ListView) findViewById(R.id.lv_lv);
		list = new ArrayList<UserFindInfo>();
		mPerferences = getSharedPreferences("myRegister", MODE_PRIVATE);
		// Falls back to an empty string when no city has been saved.
		MCityId = mPerferences.getString("CID", "");

		showLoading();
		getCityList(AreaId);
	}

	private void initClick() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(UserChoiceCityActivity.this,
						UserAreaActivity.class);
				startActivity(intent);
				finish();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// City is still null if no row was tapped and no row matched the saved id, so
				// saving is refused with a prompt.
				if (City != null && !City.equals("")) {
					SharedPreferences.Editor mEditor = mPerferences.edit();
					mEditor.putString("City", City);
					mEditor.putString("CID", CityId);
					mEditor.putString("Area", Area);
					mEditor.putString("SID", AreaId);
					// commit writes synchronously, so the values are stored before the activity
					// finishes.
					mEditor.commit();
					finish();
				} else {
					MessShow("请选择城市！");
				}

			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// Rewrites every position. For example, tapping position 2 in a four-row list
				// leaves {0:false, 1:false, 2:true, 3:false}.
				for (int i = 0; i < list.size(); i++) {
					if (arg2 == i) {
						adapter.isSelected.put(arg2, true);
					} else {
						adapter.isSelected.put(i, false);
					}
				}
				adapter.notifyDataSetChanged();

				// getItemAtPosition returns MyAdapter.getItem, which is the UserFindInfo for the
				// tapped row.
				UserFindInfo mp = (UserFindInfo) lv.getItemAtPosition(arg2);
				CityId = mp.getId();
				City = mp.getFindName();
			}
		});
	}

	// 获取所选省份下的城市列表
	private void getCityList(String Id) {
		// Uses the same two-value wrapping as the area request, with SID set to the province id
		// placed in the inner object.
		try {
			/* 将Json格式数据转换成字符串 */
			JSONStringer jsonStringer = new JSONStringer()
					.object()
					.key("SID")
					.value(Id)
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

			String URL = getString(R.string.request_url) + "BookBasis/GetCity";
			MyJsonObjectRequest mJsonObjectRequest = new MyJsonObjectRequest(
					Method.POST, URL, jsonObject,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject arg0) {
							dismissLoading();
							boolean IsSuccess;
							String ReturnMessage = "网络不给力请稍候再试！";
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
													UserFindInfo map = new UserFindInfo();
													map.setId(mJson
															.getString("Id"));
													map.setFindName(mJson
															.getString("Name"));
													// Appends to the list created in initControll, which
													// MyAdapter later uses as its own list.
													list.add(map);
												}
											}
											// Sent whenever IsSuccess is true, so an empty
											// ReturnData still reaches the handler's "没有数据"
											// branch.
											handler.sendEmptyMessage(0);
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
									arg0, UserChoiceCityActivity.this);
							MessShow(errorMsg);
						}
					});
			mJsonObjectRequest.setTag(UserChoiceCityActivity.class.getSimpleName());
			VolleyTool.getInstance(UserChoiceCityActivity.this).getmRequestQueue()
					.add(mJsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
			VolleyTool.getInstance(this).getmRequestQueue().cancelAll(UserChoiceCityActivity.class.getSimpleName());
		}
	}

	private class MyAdapter extends BaseAdapter {
		private List<UserFindInfo> list = new ArrayList<UserFindInfo>();
		private Context context;
		/**
		 * Maps each row position to whether its radio button is checked. init fills it from 0 to
		 * size-1, so getView always finds an entry.
		 */
		private Map<Integer, Boolean> isSelected;

		public MyAdapter(List<UserFindInfo> list, Context context) {
			this.list = list;
			this.context = context;
			// init reads this.list, so it must run after the assignment above.
			init();
		}

		private void init() {
			isSelected = new HashMap<Integer, Boolean>();
			for (int i = 0; i < list.size(); i++) {
				UserFindInfo mp = list.get(i);
				// A match sets the row's flag and also fills CityId and City, so confirming works
				// without a tap. If several rows matched, each would be marked, and the last one
				// would set CityId and City.
				if (mp.getId().equals(MCityId)) {
					isSelected.put(i, true);
					CityId = mp.getId();
					City = mp.getFindName();
				} else {
					isSelected.put(i, false);
				}
			}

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
			// The position is used as the id, just as in the area list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			UserFindInfo map = list.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.lv_item_rdo, null);
				holder.txt_city = (TextView) convertView
						.findViewById(R.id.txt_name);
				holder.rdo_city = (RadioButton) convertView
						.findViewById(R.id.rdo_choice);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txt_city.setText(map.getFindName());
			// Applied on every call, not only on first inflation, so a recycled view does not keep
			// the check state of another row.
			holder.rdo_city.setChecked(isSelected.get(position));
			return convertView;
		}
	}

	private class ViewHolder {
		private TextView txt_city;
		private RadioButton rdo_city;
	}
}
