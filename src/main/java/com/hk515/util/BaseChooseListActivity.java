/*
 * Base screen that loads a list of id/name entries from a server and shows them in a list,
 * colouring the entry whose id came in with the launching intent. onCreate reads that id, finds
 * the list view, lets the subclass run init, then shows a loading tip and asks the subclass to
 * send the request with this class's handler. getRequest builds a POST whose reply is turned into
 * BaseEntity items and posted to that handler through CommonUtils.sendResultMessage. The handler
 * replaces the shared data list, rebuilds the adapter and then passes every message on to
 * handleMessageAbstract.
 */
package com.hk515.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.common.HKAppConstant;
import com.hk515.entivity.BaseEntity;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply init, the storage key, the request itself, and hooks for messages and clicks;
 * each hook runs after this class's own handling.
 */
public abstract class BaseChooseListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/** 高亮显示的ID */
	public static  String HIGH_LIGHT_ID = "HIGH_LIGHT_ID";
	/**
	 * Used both as the Message.what code and as the operation type; the handler and
	 * doRequest_GetData act only on this value.
	 */
	protected final int REQUEST_TYPE_NORMAL = 111;

	/** 数据列表控件 */
	protected ListView mListView;
	/** 适配器 */
	protected ChooseListAdapter adapter;

	/** 高亮显示的ID */
	protected String highLightItemId = "";

	/** 数据集合 */
	protected ArrayList<BaseEntity> data = new ArrayList<BaseEntity>();
	/** 是否已获取了数据 */
	protected boolean isDoRequest = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// Must run before the request, because the handler passes highLightItemId to every new
		// adapter.
		getIntentData(getIntent());
		initView();
		// Runs after initView so the subclass can already use mListView, and before the request is
		// sent.
		init();
		getDataFromLocalOrService();
		// 绑定基本按钮监听
		findViewById(R.id.title_back).setOnClickListener(this);
	}

	// 获取传过来的值
	private void getIntentData(Intent intent) {
		// getStringExtra gives null when the extra is absent, replacing the "" default; the
		// adapter tests with TextUtils.isEmpty, so null means nothing is highlighted.
		highLightItemId = intent.getStringExtra(HIGH_LIGHT_ID);
	}

	protected abstract void init();

	protected abstract String getStorageKey();

	// 初始化控件
	private void initView() {
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Created with the no-argument constructor during field setup, so it is bound to the looper of
	 * the thread that builds the activity.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_TYPE_NORMAL:
				dismissLoading();
				// arg1 holds the REQUEST_SUCCESS or REQUEST_FAILURE flag written by
				// CommonUtils.sendResultMessage.
				if (msg.arg1 == HKAppConstant.REQUEST_SUCCESS) {
					// getRequest sends a success with a null object when ReturnData is missing or
					// empty, which shows "暂无数据".
					if(msg.obj != null){
						isDoRequest = true;
						// Cleared before refilling, so a second result replaces the list instead
						// of adding to it.
						data.clear();
						data.addAll((Collection)msg.obj);
						adapter = new ChooseListAdapter(BaseChooseListActivity.this, data, highLightItemId);
						mListView.setAdapter(adapter);
						findViewById(R.id.ll_list).setVisibility(View.VISIBLE);
					}else{
						MessShow("暂无数据");
						findViewById(R.id.ll_list).setVisibility(View.INVISIBLE);
					}
				}else{
					MessShow("加载失败，请重试");
					findViewById(R.id.ll_list).setVisibility(View.INVISIBLE);
				}
				break;
			}
			// Runs for every message, including REQUEST_TYPE_NORMAL after the base handling above.
			handleMessageAbstract(msg);
		}

		
	};
	protected abstract void handleMessageAbstract(Message msg);

	/** 初始化数据 */
	private void getDataFromLocalOrService() {
		doRequest_GetData(REQUEST_TYPE_NORMAL);
	}

	/** 发送获取数据请求 */
	private void doRequest_GetData(int operationType) {
		switch (operationType) {
		case REQUEST_TYPE_NORMAL:
			// The loading tip shown here is dismissed by the handler, or by the failure and error
			// paths in getRequest.
			showLoading(getResources().getString(R.string.tip_init));
			break;
		}
		// Passing this handler is what routes the results from getRequest back to handleMessage.
		doRequest_GetDataAbstract(this, handler, operationType);
	}

	protected abstract void doRequest_GetDataAbstract(Activity activity, Handler h, int operationType);
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		}
		// Runs even after the back button has called finish.
		onClickAbstract(v);
	}
	protected abstract void onClickAbstract(View v);

	protected MyJsonObjectRequest getAreaRequest(JSONObject paramsOb, String url, final Handler h, final int operationType) {
		return getRequest("AreaId", "AreaName", paramsOb, url, h, operationType, "AreaInputParaHashMd5", "AreaInputParaHashCBC");
	}
	protected MyJsonObjectRequest getDepartmentRequest(JSONObject paramsOb, String url, final Handler h, final int operationType) {
		// Empty hash keys make getRequest use the single-argument encryption overload.
		return getRequest("DepartmentId", "DepartmentName", paramsOb, url, h, operationType, "", "");
	}

	protected MyJsonObjectRequest getRequest(final String idKey, final String nameKey, JSONObject paramsOb, String url,
			final Handler h, final int operationType, String md5Key, String cbcKey) {
		MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.POST, url, TextUtils.isEmpty(md5Key) ? encryption(paramsOb)
				: encryption(paramsOb, md5Key, cbcKey), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.i("response", "----  " + response.toString());
				boolean flag = false;
				// optBoolean gives false when IsSuccess is missing, which is treated as a failure.
				if (response != null && response.optBoolean("IsSuccess")) {
					flag = true;
					JSONArray dataAr = response.optJSONArray("ReturnData");
					if (dataAr != null && dataAr.length() > 0) {
						ArrayList<BaseEntity> data = new ArrayList<BaseEntity>();
						JSONObject object = null;
						for (int i = 0; i < dataAr.length(); i++) {
							object = dataAr.optJSONObject(i);
							// Array entries that are not objects are skipped; optString gives ""
							// for a missing id or name key.
							if (object != null) {
								data.add(new BaseEntity(object.optString(idKey), object.optString(nameKey)));
							}
						}
						// A delay of 0 queues the message on the handler at once.
						CommonUtils.sendResultMessage(h, operationType, true, data, 0);
					} else {
						CommonUtils.sendResultMessage(h, operationType, true, null, 0);
					}
				}
				// A failed reply posts no handler message, so the loading tip has to be dismissed
				// here; the server's ReturnMessage is shown when present.
				if (!flag) {
					dismissLoading();
					String returnMessage = response.optString("ReturnMessage");
					MessShow(TextUtils.isEmpty(returnMessage) ? "请求失败，请稍后再试" : returnMessage);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or HTTP failures end up here, also without a handler message.
				dismissLoading();
				MessShow("请求失败");
			}
		});
		return request;
	}
}
