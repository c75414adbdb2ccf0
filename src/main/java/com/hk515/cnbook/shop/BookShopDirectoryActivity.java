/*
 * Shows the table of contents for one monthly book issue and handles taps on its entries. On
 * creation it reads the issue passed in the intent and requests the catalog from the server with a
 * Volley GET call. It then fills the list from the JSON reply. Taps either ask a logged-out user
 * to log in or show a notice depending on the subscription state. Several flags record whether the
 * user left for another screen. When leaving, they decide which Shop_Methods call tells the caller
 * to refresh.
 */
package com.hk515.cnbook.shop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.user.UserLoginActivity;
import com.hk515.entivity.BookMonthInfo;
import com.hk515.entivity.Directory;
import com.hk515.util.Encryption;
import com.hk515.util.MyRequestOfGet;
import com.hk515.util.PropertiesManage;
import com.hk515.util.Shop_Methods;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;
import com.hk515.view.ShowDialogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookShopDirectoryActivity extends BaseActivity{
	private ListView listview;
	private Button title_right,title_back;
	private TextView mTitleView;
	private SimpleAdapter mSimpleAdapter;
	public ProgressDialog pdDialog;
	/**
	 * Stays 0 when the intent carries no issue, and that 0 is still sent in the request.
	 */
	private int monthid=0;
	private BookMonthInfo month = null;  //书籍信息
	private PropertiesManage manage;
	private boolean  isSubscribe = false; //是否订阅
	/**
	 * Becomes true after a login prompt is accepted or whenever the activity restarts. The back
	 * button and onBackPressed read it to pick freshClear over doNotFresh.
	 */
	private boolean isRefresh = false;
	/**
	 * Once set by the login prompt, taps made while logged in no longer show any notice in this
	 * activity instance.
	 */
	private boolean isBackFromLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookshop_directory);
		init();
	}
	private void init() {
		listview = (ListView)findViewById(R.id.list_directory);
		title_right = (Button)findViewById(R.id.title_right);
		title_back = (Button)findViewById(R.id.title_back);
		title_right.setVisibility(View.GONE);
		mTitleView = (TextView)findViewById(R.id.title_text);
		mTitleView.setText(R.string.shop_directory);
		// Without this extra, month stays null and isSubscribe stays false, so taps take the
		// not-subscribed path.
		month = (BookMonthInfo) getIntent().getSerializableExtra("com.shop.directory");//序列化获取
		if(month!=null){
			monthid = month.getMonthId();
			isSubscribe = month.isSubscribe();
		}
		// Sends the request before the click listener is attached; the reply arrives later on the
		// main thread.
		loaddate();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				manage = new PropertiesManage();
				boolean islogin = manage.IsLogin();
				if(islogin){
					//已 登录
					if(!isBackFromLogin){
						// A notice appears when the user is not subscribed, or is subscribed and
						// month.isRecover() is true. A subscribed, non-recovered user gets no
						// response to a tap.
						if(isSubscribe){
							//已经订阅了
							if(month.isRecover()){
								showDialog2Confirm(getString(R.string.shop_no_order));
							}
						}else{
							//未订阅
							showDialog2Confirm(getString(R.string.shop_no_order));
						}
					}
				}else{
					ShowDialogView.showDialog(BookShopDirectoryActivity.this, getString(R.string.confirm_login), getString(R.string.confirm),new ShowDialogView.dialogOnClick(){
						@Override
						public void showDialogOnClick() {
							Intent intent = new Intent(BookShopDirectoryActivity.this, UserLoginActivity.class);
							startActivity(intent);
							// Both flags are set only after the user chooses to log in, not when
							// the dialog is merely shown.
							isRefresh = true;
							isBackFromLogin = true;
						}
					});
				}
			}
		});
		title_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Uses the same refresh choice as onBackPressed, so both ways of leaving report
				// the same state.
				if(isRefresh == false){
					Shop_Methods.doNotFresh(BookShopDirectoryActivity.this);
				}else{
					Shop_Methods.freshClear(BookShopDirectoryActivity.this);
				}
				finish();
				
			}
		});
		
	}
	/**
	 * 弹出对话框
	 * @param msg
	 */
	private void showDialog2Confirm(String msg) {
		// The click callback is empty, so confirming does nothing beyond what ShowDialogView
		// itself does.
		ShowDialogView.showDialogConfirm(BookShopDirectoryActivity.this,msg,getResources().getString(R.string.confirm),new ShowDialogView.dialogOnClick(){
			@Override
			public void showDialogOnClick() {
			}
		});
	}
	private void loaddate() {
		showLoading(getString(R.string.tip_init));
		Getdirectory();
	}
	@Override
	public void MessShow(String mess) {
		MessShow(mess, 1);
	}

	public void Getdirectory() {

		// Builds the plain text that is signed into CBCString. For example, monthid 15 gives
		// "15|2". The same two values also go unencrypted into the URL as BookMonthlyID and
		// PlatformType.
		String mstrings = monthid+"|"+ 2;
		String CBCString = Encryption.getEncryptionGet(mstrings);
		String Url = getString(R.string.request_url)
				+ "Home/GetPreviewBook?BookMonthlyID=" + monthid
				+ "&PlatformType="+ 2+"&CBCString=" + CBCString;
		StringRequest request = new MyRequestOfGet(Request.Method.GET, Url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dismissLoading();
						List<Directory> dirlist = new ArrayList<Directory>();
						JSONObject res;
						try {
							res = new JSONObject(response);
							if (res == null || "".equals(res)) {
								return;
							}
							// A reply without a "catalog" array throws JSONException, caught
							// below. The list is then left unset and no message is shown.
							JSONArray catalogArray = res.getJSONArray("catalog");
							for (int i = 0; i < catalogArray.length(); i++) {
								JSONObject obj;
								obj = catalogArray.getJSONObject(i);
								Directory dir = new Directory();
								dir.setPageIndex(obj.getInt("pageIndex"));
								dir.setTitle(obj.getString("title"));
								dirlist.add(dir);
							}
							// Only the title reaches the list, under the key "Name", which must
							// match the from-array given to SimpleAdapter.
							List<Map<String, String>> listdata = new ArrayList<Map<String, String>>();
							for (int i = 0; i < dirlist.size(); i++) {
								Directory dir = dirlist.get(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("Name", dir.getTitle());
								listdata.add(map);
							}

							// An empty catalog shows the no-data message and keeps any adapter
							// already set.
							if (listdata.isEmpty()) {
								MessShow(getString(R.string.no_data));
								return;
							}
							mSimpleAdapter = new SimpleAdapter(
									BookShopDirectoryActivity.this, listdata,
									R.layout.shop_directory_item,
									new String[] { "Name" },
									new int[] { R.id.directory_name });// 初始化SimpleAdapter
							listview.setAdapter(mSimpleAdapter);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissLoading();
						MessShow(VolleyErrorHelper.getMessage(error,BookShopDirectoryActivity.this),
								1);
					}
				});
		// This tag lets onStop cancel every pending request from this screen.
		request.setTag(BookShopDirectoryActivity.class.getSimpleName());
		VolleyTool.getInstance(this).getmRequestQueue().add(request);

	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Any return to this activity from another screen counts as needing a refresh.
		isRefresh = true;
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling on stop means a reply that arrives after the screen is hidden never runs its
		// listener.
		if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
			VolleyTool.getInstance(this).getmRequestQueue().cancelAll(BookShopDirectoryActivity.class.getSimpleName());
		}
	}
	@Override
	public void onBackPressed() {
		if(isRefresh == false){
			Shop_Methods.doNotFresh(BookShopDirectoryActivity.this);
		}else{
			Shop_Methods.freshClear(BookShopDirectoryActivity.this);
		}
		super.onBackPressed();
	}

}
