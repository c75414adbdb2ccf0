/*
 * Lets the user order issues of one yearly periodical set and then asks the server for a pay URL.
 * The user can tick single months that are neither subscribed nor free in a grid, or choose the
 * full year. onCreate reads the year set from the intent, converting the older YearBook form
 * through yearInfo. It then filters the months into newlist and either preselects the full year
 * (ordertype 2) or builds the GridAdapter. Grid clicks and the full-year checkbox share map,
 * addmonthbook and bookMonthlyIDList, and each path rewrites totalprice, which payClick checks
 * before Shop_Methods.createBookOrder. A reply with a usable pay URL opens WebviewPayActivity, and
 * isJump blocks repeat presses until a failure or onRestart.
 */
package com.hk515.cnbook.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.entivity.BookMonthInfo;
import com.hk515.entivity.BookYearInfo;
import com.hk515.entivity.ListMonth;
import com.hk515.entivity.UserLoginInfo;
import com.hk515.entity.YearBook;
import com.hk515.util.PropertiesManage;
import com.hk515.util.Shop_Methods;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BookShopOrderActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = BookShopOrderActivity.class.getSimpleName();

	private Context mContext = this;
	private String userName = "", passWord = "";
	private TextView mTitleView;
	private Button btn_alipay, btn_yl, title_right, title_back;
	private TextView ordermothprice, man, txt_orderYears;
	private CheckBox orderckbyear;
	private BookYearInfo yearbook;
	private LinearLayout monthlin;
	/**
	 * Month IDs as strings, sent with the order; kept in step with addmonthbook by every add and
	 * remove.
	 */
	private ArrayList<String> bookMonthlyIDList = new ArrayList<String>();
	private int categoryId = 0, bookYear;
	private boolean isBookAllYear = false;
	/**
	 * totalprice is the shown amount and the value payClick tests for zero; yearprice is the fixed
	 * full-year price.
	 */
	private float totalprice = 0, yearprice = 0;
	private List<ListMonth> listmonth;
	private List<BookMonthInfo> list = new ArrayList<BookMonthInfo>();
	/**
	 * Keys are grid positions whose checkbox is ticked; a missing key means unticked, so stored
	 * values are only ever true.
	 */
	private HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	private GridView gv;
	private List<BookMonthInfo> addmonthbook = new ArrayList<BookMonthInfo>();
	private PropertiesManage manage;
	private boolean isopenyear = false;
	/**
	 * Months of this year that are neither subscribed nor free; grid positions index straight into
	 * this list.
	 */
	private List<BookMonthInfo> newlist = new ArrayList<BookMonthInfo>();
	private BookMonthInfo checkmonthbook;
	private GridAdapter newadapter;
	private int bookmonthid = 0;
	/**
	 * Set to 1 once getView has preselected the month passed as bookmonthid, so that preselect
	 * runs at most once.
	 */
	private int times = 0;
	/**
	 * 2 opens the screen as a full-year order with the grid hidden; any other value shows the
	 * month grid when months are available.
	 */
	private int ordertype=1;
	/**
	 * Set once an order request is sent; back navigation then calls freshClear instead of
	 * doNotFresh.
	 */
	private boolean isRefresh = false;
	/**
	 * Cleared when a pay button is pressed and set again on failure or onRestart, so only one
	 * order request runs at a time.
	 */
	private boolean isJump = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookshop_order);
		// The extra may be a BookYearInfo or an entity.YearBook; yearInfo returns a BookYearInfo
		// for both.
		yearbook = yearInfo(getIntent().getSerializableExtra("com.shop.mouthser"));
		bookmonthid = getIntent().getIntExtra("bookmonthid", 0);
		ordertype = getIntent().getIntExtra("ordertype", 1);
		bookYear = yearbook.getBookYear();
		yearprice = Float.valueOf(yearbook.getYearprice());
		
		categoryId = yearbook.getYearid();
		isopenyear = yearbook.isOpenandroidyearprice(); //获取是否开启年价格
		listmonth = yearbook.getListMonth(); //获取月份列表
		// Must run after yearbook and isopenyear are set, since it reads them, and before the code
		// below, which uses monthlin and orderckbyear.
		initControll();

		// Only the first ListMonth whose year ID equals this set's year ID is used; the break
		// stops the search there.
		for (int i = 0; i < listmonth.size(); i++) {
			ListMonth bookyears = listmonth.get(i);
			if (yearbook.getYearid() == bookyears.getYearID()) {
				if (!bookyears.getMontList().isEmpty()) {
					list = bookyears.getMontList();
					for (int j = 0; j < list.size(); j++) {
						BookMonthInfo mb = list.get(j);
						if (!mb.isSubscribe() && !mb.isIsFree()) { //筛选出未订阅且不为免费的期刊
							newlist.add(mb);
						}
					}
				}
				break;
			}
		}
		// Full-year mode: grid hidden, checkbox ticked and the total set to the year price without
		// any month selection.
		if(ordertype==2){
			monthlin.setVisibility(View.GONE);
			orderckbyear.setChecked(true);
			totalprice = yearprice;
			isBookAllYear = true;
			String price = float2StringWith2Point(totalprice);
			ordermothprice.setText(price);
		}else{
			if (!newlist.isEmpty()) { //如果可预定的期刊集合不为空
				ordertype=1;
				monthlin.setVisibility(View.VISIBLE);
				gv = (GridView) findViewById(R.id.order_gridview);
				// A transparent selector, so only the item checkbox shows selection.
				gv.setSelector(new ColorDrawable(0));
				// bookmonthid lets the adapter tick the month the user came from on first display.
				newadapter = new GridAdapter(this, bookmonthid);
				gv.setAdapter(newadapter);
				gv.setOnItemClickListener(new OnItemClickListener() {
					// gridview中item项的点击事件
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (map.get(position) == null) {
							map.put(position, true);
						} else {
							map.remove(position);
						}
						isBookAllYear = false; //选择单月期刊时取消全年订阅
						if (orderckbyear.isChecked()) {
							orderckbyear.setChecked(false);
						}
						checkmonthbook = newlist.get(position);
						// 已选中则取消选中，否则加入已选列表
						if (addmonthbook.size() >= 1) {
							boolean isTrue = false;
							for (int i = 0; i < addmonthbook.size(); i++) {
								BookMonthInfo addmonth = addmonthbook.get(i);
								if (addmonth.getMonthId() == checkmonthbook.getMonthId()) {
									isTrue = true;
									// Removes by String value, so the entry "5" for month 5 goes,
									// not the element at index 5.
									bookMonthlyIDList.remove(checkmonthbook.getMonthId() + "");
									addmonthbook.remove(i);
								}
							}
							if (!isTrue) {
								bookMonthlyIDList.add(checkmonthbook.getMonthId() + "");
								addmonthbook.add(checkmonthbook);
							}
						} else {
							bookMonthlyIDList.add(checkmonthbook.getMonthId() + "");
							addmonthbook.add(checkmonthbook);
						}
						// 刷新grid
						newadapter.notifyDataSetChanged();
						// 获取选中期刊的价格
						Calculateprice();
					}
				});
			}else{
				monthlin.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 初始化控件
	 */
	public void initControll() {
		mContext = this;
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText(R.string.shop_order);
		btn_alipay = (Button) findViewById(R.id.btn_alipays);
		btn_yl = (Button) findViewById(R.id.btn_yls);
		title_right = (Button) findViewById(R.id.title_right);
		title_back = (Button) findViewById(R.id.title_back);
		title_right.setVisibility(View.GONE);
		ordermothprice = (TextView) findViewById(R.id.ordermothprices);
		man = (TextView) findViewById(R.id.tv_man);
		monthlin = (LinearLayout) findViewById(R.id.orderckb_gridview);
		man.setText("订阅内容：" + yearbook.getYeartitle()); //设置标题
		title_back.setOnClickListener(this);
		orderckbyear = (CheckBox) findViewById(R.id.orderckb_years);
		txt_orderYears = (TextView) findViewById(R.id.txt_orderYears);
		LinearLayout lin = (LinearLayout) findViewById(R.id.orderckb_years_lay);
		// The full-year row shows only when year pricing is enabled and the year is not already
		// fully subscribed; only then does the checkbox get a listener.
		if (isopenyear) { // 是否开启年订阅
			if (yearbook.isIsSubscribedFullYear()) {
				lin.setVisibility(View.GONE);
			} else {
				lin.setVisibility(View.VISIBLE);
				txt_orderYears.setText("订阅" + yearbook.getBookYear() + "全年");
				orderckbyear.setOnClickListener(this);
			}
		} else {
			lin.setVisibility(View.GONE);
		}
		manage=new PropertiesManage();
		UserLoginInfo logn=manage.GetUser();
		userName=logn.getLoginName();
		passWord=logn.getPassword();
		btn_yl.setTag(0);
		// Tapping the row toggles the checkbox by hand and repeats the checkbox branch of onClick.
		lin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (orderckbyear.isChecked()) {
					orderckbyear.setChecked(false);
					// Unticking the year leaves no months selected, so the total drops to 0 and
					// payClick refuses to order until something is chosen again.
					totalprice = 0;
					ordermothprice.setText("0.00");
				} else {
					orderckbyear.setChecked(true);
					if(ordertype!=2){ //如果不是默认打开的年期刊订阅
						// Clears every month selection so month prices and the year price are
						// never summed together.
						map.clear();
						addmonthbook.clear();
						bookMonthlyIDList.clear();
						if (!newlist.isEmpty()) {
							newadapter.notifyDataSetChanged();
						}
					}
					totalprice = yearprice;
					isBookAllYear = true;
					ordermothprice.setText(float2StringWith2Point(totalprice));
				}				
			}
		});
		btn_alipay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(isJump){
					isJump = false;
					// payWay 1 for the Alipay button and 2 for the other button; the full-year
					// flag is read at press time.
					payClick(1, isBookAllYear);
				}
			}
		});
		btn_yl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(isJump){
					isJump = false;
					payClick(2, isBookAllYear);
				}
			}
		});
	}
	
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Returning from the pay screen makes the pay buttons usable again.
    	isJump = true;
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		// Drops pending Volley requests tagged with this class's simple name once the screen is no
		// longer visible.
		if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
			VolleyTool.getInstance(this).getmRequestQueue().cancelAll(BookShopOrderActivity.class.getSimpleName());
		}
	}

	private void payClick(final int payWay,final boolean isBookAllYear) {
			// A zero total means nothing is selected; the guard is released so the user can retry.
			if (totalprice == 0) {
				isJump = true;
				MessShow("请选择需要订阅的期刊");
			} else {
				showLoading(getResources().getString(R.string.tip_commit));
				Listener<JSONObject> responseListener = new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject res) {
						dismissLoading();
						Log.i("response", "--- " + res.toString());
						// Default message, shown when the server sends no message or when the pay
						// URL is unusable.
						String msg = "请求订阅地址失败";
						try {
							if (!res.getBoolean("IsSuccess")) {
								String msg_r = res.getString("ReturnMessage");
								if (!TextUtils.isEmpty(msg_r)) {
									msg = msg_r;
								}
								MessShow(msg);
								isJump = true;
							} else {
								String addr = res.getJSONObject("ReturnData").getString("WapPayUrl");// 获取订阅地址
								// An empty, missing or literal "null" pay URL shows the failure
								// and lets the pay buttons be pressed again.
								if (addr == null || "".equals(addr) || "null".equals(addr)) {
									MessShow(msg);
									isJump = true;
								} else {
									Intent intent = new Intent(BookShopOrderActivity.this, WebviewPayActivity.class);
									intent.putExtra("urlWeb", addr);
									// The pay screen uses this flag to decide where to go after
									// payment succeeds.
									intent.putExtra("isOrderAllYear", isBookAllYear);
									startActivity(intent);
								}

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				};

				ErrorListener errorListener = new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dismissLoading();
						isJump = true;
						MessShow(VolleyErrorHelper.getMessage(error, mContext));
					}
				};

				// In full-year orders the month ID list is empty, because ticking the year clears
				// it and ordertype 2 never fills it.
				Shop_Methods.createBookOrder(mContext, responseListener, errorListener, userName, passWord,
						bookMonthlyIDList, categoryId, isBookAllYear, payWay, bookYear);
				
				// Set as soon as the request is sent, whatever the reply turns out to be.
				isRefresh = true;
			}
	}

	// 按下系统按钮方法
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key follows the same refresh choice as the title back button and consumes the
		// event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 是否刷新
			if(!isRefresh) {
    			Shop_Methods.doNotFresh(BookShopOrderActivity.this);
    		}else {
    			Shop_Methods.freshClear(BookShopOrderActivity.this);
    		}
			finish();
			return true;
		}

		// Other keys are not handled here and fall through to the system.
		return false;

	}

	/**
	 * Returns true when strSubValue occurs in strValue, found by comparing lengths before and
	 * after removing it; "abcab" with "ab" gives 5 against 1.
	 */
	public static boolean containsAny(String strValue, String strSubValue) {
		String strTemp = strValue.replace(strSubValue, "");
		return strValue.length() != strTemp.length();
	}

	@Override
	public void onClick(View v) {
		String payPrice;
		switch (v.getId()) {
		case R.id.orderckb_years:
			// Checked after the click has toggled it, so this branch runs when the year has just
			// been chosen.
			if (orderckbyear.isChecked()) { //如果全年被选中
				if(ordertype!=2){ //如果不是默认打开的年期刊订阅
					map.clear();
					addmonthbook.clear();
					bookMonthlyIDList.clear();
					if (!newlist.isEmpty()) {
						newadapter.notifyDataSetChanged();
					}
				}
				totalprice = yearprice;
				isBookAllYear = true;
				payPrice = float2StringWith2Point(totalprice);
				ordermothprice.setText(payPrice + "");
			} else {
				// Unticking only zeroes the total; isBookAllYear stays as it was, but payClick
				// stops at the zero total.
				totalprice = 0;
				ordermothprice.setText("0.00 ");
			}
			break;

		case R.id.title_back:
			// 是否刷新
    		if(!isRefresh) {
    			Shop_Methods.doNotFresh(BookShopOrderActivity.this);
    		}else {
    			Shop_Methods.freshClear(BookShopOrderActivity.this);
    		}
			finish();
			break;
		}

	}

	/*
	 * 计算月份列表的选择
	 */
	private void Calculateprice() {
		// 集合中的每个价格
		if(addmonthbook.size()>=1) {
			float totals;
			float sum = 0;
			for (int i = 0; i < addmonthbook.size(); i++) {
				totals = Float.valueOf(addmonthbook.get(i).getMonthPrice());
				sum += totals;
			}
			totalprice = sum;
			String payPrice = float2StringWith2Point(totalprice);
			ordermothprice.setText(payPrice);
		}else {
			totalprice = 0;
			ordermothprice.setText("0.00");
		}
	}

	/**
	 * 浮点数转换2位小数
	 * **/
	private String float2StringWith2Point(float f) {
		// ##0.00 keeps at least one integer digit and exactly two decimals, so 0 becomes 0.00 and
		// 12.5 becomes 12.50.
		DecimalFormat fnum = new DecimalFormat("##0.00");
		return fnum.format(totalprice);
	}

	// 适配器
	class GridAdapter extends BaseAdapter {

		private Context context;
		/**
		 * Month ID to preselect on first display; 0 when the intent gave none.
		 */
		private int ID;

		public GridAdapter(Context context, int ID) {
			this.context = context;
			this.ID = ID;
		}

		@Override
		public int getCount() {
			return newlist.size();
		}

		@Override
		public Object getItem(int position) {
			return newlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as item IDs, matching the map keys.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridHolder holder = null;
			if (convertView == null) {
				// Rows are inflated once and then reused through the GridHolder kept in the view
				// tag.
				convertView = LayoutInflater.from(context).inflate(R.layout.order_item, null);
				holder = new GridHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (GridHolder) convertView.getTag();
			}
			BookMonthInfo booknumber = newlist.get(position);
			// 首次显示时默认选中传入的期刊
			if(ID==booknumber.getMonthId()&&map.size()==0&&times==0){
				map.put(position, true);
				// The preselect also needs an empty map, so it never fires once the user has
				// ticked something, and times stops it from firing again after the user unticks.
				times = 1;
				bookMonthlyIDList.add(booknumber.getMonthId() + "");
				addmonthbook.add(booknumber);
				Calculateprice();
			}
			// Recycled rows are reset from map on every call, so a ticked state never leaks into
			// another position.
			holder.check.setChecked(map.get(position) == null ? false : true);
			holder.item.setText(newlist.get(position).getBookmonth());
			return convertView;
		}
	}

	class GridHolder {
		private CheckBox check;
		private TextView item;

		public GridHolder(View view) {
			check = (CheckBox) view.findViewById(R.id.item_check);
			item = (TextView) view.findViewById(R.id.item_text);
		}
	}
	
	/**
	 * Returns the first run of digits in content, e.g. "vol 12 no 3" gives "12", or an empty
	 * string when there is none.
	 */
	public String getNumbers(String content) {  
        Pattern pattern = Pattern.compile("\\d+");  
        Matcher matcher = pattern.matcher(content);  
        while (matcher.find()) {  
            // The loop body returns on the first match, so it runs at most once.
            return matcher.group(0);  
        }  
        return "";  
    }  

	/**
	 * The year set as this screen reads it. The older series screens hand over an entity.YearBook,
	 * whose fields have the same names as here, but for a free issue: isfiee 1 there.
	 */
	private static BookYearInfo yearInfo(Serializable extra) {
		// Any other extra is taken to be a BookYearInfo already.
		if (!(extra instanceof YearBook)) {
			return (BookYearInfo) extra;
		}
		Gson gson = new Gson();
		// Round-trips through a Gson tree, so fields with the same names map across by name alone.
		JsonObject year = gson.toJsonTree(extra).getAsJsonObject();
		for (JsonElement months : year.getAsJsonArray("listMonth")) {
			JsonArray list = months.getAsJsonObject().getAsJsonArray("montList");
			for (int i = 0; list != null && i < list.size(); i++) {
				JsonObject month = list.get(i).getAsJsonObject();
				// Adds a boolean isFree beside each month's int isfiee, true only for 1, so 0 or 2
				// give false.
				month.addProperty("isFree", month.get("isfiee").getAsInt() == 1);
			}
		}
		return gson.fromJson(year, BookYearInfo.class);
	}
}
