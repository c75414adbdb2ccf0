/*
 * Shows the year-books of one periodical series as a scrolling list, with search, paging,
 * single-issue and full-year ordering, and free-issue subscription. Rows are fetched on worker
 * threads through Shop_Methods.getMonthBook in pages of 30. Each worker stores its result in a
 * field and posts a Runnable to a main-thread Handler, which builds or refreshes the listAdapter
 * and sets the footer. Every load first calls showLoading, and the posted Runnable dismisses
 * whichever dialog pdDialog holds at that moment. Order, subscription and preview clicks start
 * other screens through the shared intent field.
 */
package com.hk515.cnbook.shop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.user.UserLoginAct;
import com.hk515.view.MyListViewOfShelf;
import com.hk515.common.PropertiesManage;
import com.hk515.entity.MonthBook;
import com.hk515.entity.ShopSeries;
import com.hk515.entity.UserLogin;
import com.hk515.entity.YearBook;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 书城中文期刊列表页面
 */

public class ChineseSeriesActivity extends BaseActivity implements MyListViewOfShelf.IXListViewListener {

	/**
	 * Rows backing the adapter; seeded from the incoming ShopSeries, replaced wholesale by each
	 * first-page fetch and extended in place by load-more.
	 */
	private List<YearBook> list = new ArrayList<YearBook>();
	private MyListViewOfShelf lv;
	private listAdapter adpter;
	private PropertiesManage manage;
	private Handler handler;
	/**
	 * Rebuilt on every showLoading call, so only the most recent dialog can be dismissed through
	 * this field.
	 */
	public ProgressDialog pdDialog;
	/**
	 * Posts load-more results; created in init, before any onLoadMore call can use it.
	 */
	private Handler mHandler;
	/**
	 * Holds only the latest popup opened by openPopupwin, which is the one mUIHandler later
	 * dismisses.
	 */
	private PopupWindow popupWindow;
	private ImageView touchimg;
	private ShopSeries series;
	/**
	 * Page returned by onLoadMore, held here until mRunnable appends it to list on the main
	 * thread.
	 */
	private List<YearBook> tempList;
	private EditText et_search;
	private Button btn_search;
	/**
	 * Server reply from getOrder; rend compares it against two success texts to decide where to go
	 * next.
	 */
	private String message;
	/**
	 * One Intent shared by every click handler; each handler sets its target class and extras
	 * before startActivity.
	 */
	Intent intent = new Intent();
	public static Animation animation;
	/**
	 * Search term sent with every fetch, including load-more, so paging stays inside the current
	 * search results.
	 */
	private String searchName = "";
	/**
	 * Series id from the incoming ShopSeries; it stays 0 when no series extra was passed.
	 */
	private int bookSeriesid = 0;

	/**
	 * Credentials sent with fetches and orders; they stay empty when no user is stored, and
	 * several handlers refresh them from PropertiesManage.
	 */
	private String userName = "";
	private String passWord = "";
	/**
	 * Passed unchanged as the platform argument of getOrder.
	 */
	private int platformType = 1;
	/**
	 * Sent to getOrder and read by rend: when true a successful subscription finishes this screen,
	 * and otherwise MainActivity is opened.
	 */
	private boolean isBookAllYear = false;

	/**
	 * Same key the order handlers use to put the YearBook extra for BookShopOrderActivity.
	 */
	public static final String SER_KEY = "com.shop.mouthser";

	/**
	 * Same key the preview handlers use to put the MonthBook extra for BookShop_directoryActivity.
	 */
	public static final String Dir_KEY = "com.shop.directory";

	/**
	 * Reads stored credentials and the series extra before init, because init's fetch thread uses
	 * bookSeriesid, userName and passWord, and it skips the network when list already has rows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_chinese_series);
		manage = new PropertiesManage();
		UserLogin info = manage.GetUser();
		if (info != null) {
			userName = info.getLoginName();
			passWord = info.getPassword();
		}

		et_search = (EditText) findViewById(R.id.et_search);
		btn_search = (Button) findViewById(R.id.btn_series_search);

		series = (ShopSeries) getIntent().getSerializableExtra("com.shop.ShopSeries");
		if (series != null) {
			bookSeriesid = series.getSeriesid();
			list = series.getListyearbook();
		}
		// Stored in a static field, so the last value loaded by any instance is the one shared.
		animation = (AnimationSet) AnimationUtils.loadAnimation(ChineseSeriesActivity.this, R.anim.anim_set);
		init();

		// Any edit to the search text shows the search button again; pressing it hides the button
		// until the next edit.
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btn_search.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
			btn_search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// bind must run before the fetch thread starts, because the thread reads
					// searchName.
					ChineseSeriesActivity.this.bind();
					ChineseSeriesActivity.this.btn_search.setVisibility(View.GONE);

					ChineseSeriesActivity.this.showLoading("提示", "正在加载中");
					// Shows the loading dialog, then empties the current rows. The adapter is
					// notified only when rows were on screen, so no empty notify happens before
					// any adapter exists.
					if (list != null && list.size() >= 0) {
						int oldSize = list.size();
						list.clear();
						if (oldSize > 0) {
							adpter.notifyDataSetChanged();
						}

						// Hides the footer while the new search loads; SRunnable shows it again
						// only when a full page of 30 comes back.
						lv.mFooterView.hide();// 要隐藏footerview

						// Asks for rows 1 to 30 of the filtered results, then hands off to
						// SRunnable on the main thread through handler.
						new Thread() {
							public void run() {
								super.run();
								list = Shop_Methods.getMonthBook(bookSeriesid, searchName, userName, passWord, 1, 30);
								handler.post(SRunnable);
							};
						}.start();
					}
				}
			});
		
	}

	/**
	 * Reloads only when the stored chinese-fresh flag is non-empty. The flag is removed first, so
	 * one returning visit consumes it and later restarts do not refetch.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		manage = new PropertiesManage();
		String chineseFresh = manage.getchinesefresh();
		if (chineseFresh != null && !"".equals(chineseFresh)) {
			manage.Removerechinesefresh();
			// When IsConnection returns true the network message is shown and nothing is reloaded.
			if (IsConnection()) {
				MessShow("无法连接网络,请检查您的手机网络设置!");
			} else {
				manage = new PropertiesManage();
				// Refreshes credentials from storage, so a login made on another screen is sent
				// with the reload.
				if (manage.IsLogin()) {
					UserLogin info = manage.GetUser();
					userName = info.getLoginName();
					passWord = info.getPassword();
				}

				showLoading("提示", "正在加载中");
				if (list != null && !"".equals(list) && list.size() >= 0) {
					int oldSize = list.size();
					list.clear();
					if (oldSize > 0) {
						adpter.notifyDataSetChanged();
					}

					// A new Handler is made here on the main thread because the worker below posts
					// runnable through this field.
					handler = new Handler();
					new Thread() {
						public void run() {
							super.run();
							list = Shop_Methods.getMonthBook(bookSeriesid, searchName, userName, passWord, 1, 30);
							handler.post(runnable);
						};
					}.start();
				} else {
					MessShow("没有数据！");
				}

			}
		}
	}

	/**
	 * Binds the list view, enables the pull-up footer and starts the first load. If the incoming
	 * ShopSeries already filled list, no fetch is made and runnable just renders those rows.
	 */
	public void init() {
		lv = (MyListViewOfShelf) findViewById(R.id.Chinese_series_lv);
		lv.setPullLoadEnable(true);
		handler = new Handler();
		showLoading("提示", "正在加载中");
		new Thread() {
			public void run() {
				super.run();
				// Example: a series passed in with 12 year-books skips the fetch; an empty or
				// missing one triggers a fetch of rows 1 to 30.
				if (list.size() < 1) {
					list = Shop_Methods.getMonthBook(bookSeriesid, searchName, userName, passWord, 1, 30);
				}
				handler.post(runnable);
			};
		}.start();
		mHandler = new Handler();
	}

	/**
	 * Trims the typed text, so spaces alone give an empty search term.
	 */
	private void bind() {
		searchName = et_search.getText().toString().trim();
	}

	/**
	 * Main-thread end of the first load and of onRestart reloads: it dismisses the dialog, then
	 * either toasts no data or attaches a new adapter.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			pdDialog.dismiss();
			if (list.isEmpty()) {
				MessShow("没有数据");
			} else {
				// The footer is shown only when at least 30 rows arrived, meaning another page may
				// exist. Example: 25 rows hides it, 30 shows it.
				if (list.size() == 0) {
					lv.mFooterView.hide();
				} else if (list.size() < 30) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				// A fresh adapter wraps the current list object, so later in-place changes to list
				// show after notifyDataSetChanged.
				adpter = new listAdapter(list);
				lv.setAdapter(adpter);
				lv.setXListViewListener(ChineseSeriesActivity.this);
			}
		}
	};

	/**
	 * View references for one row of book_shop_item, filled by getView and by updateView.
	 */
	private class ViewHolder {
		TextView txtname; // 书名
		TextView txtintroduction; // 具体内容
		TextView txtpostdate;// 发表日期
		TextView txtprice; // 价格
		Button experience; // 全年订购
		Button reservation; // 预定
		Button preview; // 预览
		ImageView imageview;
		ImageView imagenew;
		ImageView imagefree;// free图标
		TextView haveorder;// 已订阅全年Textview
	}

	/**
	 * Adapter over the year-books. Each row first shows its first month issue, and touching the
	 * cover can switch the row to another issue through updateView.
	 */
	private class listAdapter extends BaseAdapter {
		/**
		 * Index of the issue updateView should show. It is a single counter for the whole adapter
		 * and starts at 1, so the first switch moves from issue 0 to issue 1.
		 */
		int monthids = 1;
		private List<YearBook> listadapt;

		public listAdapter(List<YearBook> listadapter) {
			this.listadapt = listadapter;
		}

		public int getCount() {
			return listadapt.size();
		}

		public Object getItem(int position) {
			return listadapt.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Redraws the on-screen row at index for issue monthid of that year-book, and rebinds
		 * every button so orders and subscriptions use that issue.
		 */
		private void updateView(int index, int monthid) {// 更新指定位置view的方法
			// One-element arrays let the listeners below read values that are set after they are
			// created, since anonymous classes may only capture effectively final locals.
			int[] bookmonthid = new int[2];
			MonthBook[] month = new MonthBook[1];
			int visiblePos = lv.getFirstVisiblePosition();
			// Converts the adapter position to a child index of the visible views. Example: index
			// 7 with the first visible position at 5 gives child 2.
			int offset = index - visiblePos;
			View view = lv.getChildAt(offset);
			ViewHolder holder = new ViewHolder();
			holder.txtname = (TextView) view.findViewById(R.id.txtname);// 书名
			holder.txtintroduction = (TextView) view.findViewById(R.id.txtintroduction); // 具体内容
			holder.txtpostdate = (TextView) view.findViewById(R.id.txtpostdate);// 发表日期
			holder.imageview = (ImageView) view.findViewById(R.id.imageViewtouch);
			holder.preview = (Button) view.findViewById(R.id.btn_preview);
			holder.reservation = (Button) view.findViewById(R.id.btn_reservation); // 预定
			holder.txtprice = (TextView) view.findViewById(R.id.txtprice);
			holder.experience = (Button) view.findViewById(R.id.btn_experience);
			holder.imagenew = (ImageView) view.findViewById(R.id.img_news);
			holder.imagefree = (ImageView) view.findViewById(R.id.freeimage);// free图标
			holder.haveorder = (TextView) view.findViewById(R.id.haveorder);// 已订阅全年TextView
			YearBook yearBook = listadapt.get(index);
			List<MonthBook> listmonth = yearBook.getMonthlist();
			// When monthid is out of range the issue fields keep their old values and month[0]
			// stays null.
			if (listmonth.size() > 0) {
				if (monthid < listmonth.size()) {
					month[0] = listmonth.get(monthid);
					bookmonthid[0] = month[0].getMonthId();
					holder.txtpostdate.setText(month[0].getBookmonth());
					// The price text is parsed as a float and shown with two decimals; for example
					// 12.5 becomes 12.50 and 0.5 becomes 0.50.
					float totals = Float.valueOf(month[0].getMonthPrice());
					DecimalFormat fnum = new DecimalFormat("##0.00");
					String payPrice = fnum.format(totals);
					holder.txtprice.setText("单价：￥" + payPrice);
					// A free issue (getIsfiee equal to 1) hides the order button and shows the
					// free icon instead; a paid one labels its button by subscription state.
					if (month[0].getIsfiee() == 1) {
						holder.reservation.setVisibility(View.GONE);
						holder.imagefree.setVisibility(View.VISIBLE);
					} else {
						holder.reservation.setVisibility(View.VISIBLE);
						holder.imagefree.setVisibility(View.GONE);
						if (month[0].isSubscribe()) {
							holder.reservation.setText("已订阅");
						} else {
							holder.reservation.setText("订阅本期");
						}
					}
					if (month[0].isMonthIsnew()) {
						if (holder.imagenew != null) {
							holder.imagenew.setVisibility(View.VISIBLE);
						}
					}
					if (!month[0].isMonthIsnew()) {
						if (holder.imagenew != null) {
							holder.imagenew.setVisibility(View.GONE);
						}
					}
				}
			}
			// The full-year order button appears only when year pricing is open and the year is
			// not yet subscribed; a subscribed year shows its subscribed-year text instead.
			if (yearBook.isOpenandroidyearprice()) {
				if (yearBook.isIsSubscribedFullYear()) {
					holder.experience.setVisibility(View.GONE);
					holder.haveorder.setVisibility(View.VISIBLE);
					holder.haveorder.setText("已订阅" + yearBook.getBookYear() + "全年");
				} else {
					holder.experience.setVisibility(View.VISIBLE);// 全年订购
				}
			} else {
				holder.experience.setVisibility(View.GONE);
			}
			holder.txtname.setText(yearBook.getYeartitle());
			holder.txtintroduction.setText(yearBook.getYearintroduction());
			// Preview reads the issue at monthid again when clicked, so it opens the same issue
			// the row was redrawn for.
			holder.preview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MonthBook month = listmonth.get(monthid);
					intent.setClass(getApplication(), BookShop_directoryActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("com.shop.directory", month);
					intent.putExtras(mBundle);
					startActivity(intent);
				}
			});
			// Orders the shown issue as ordertype 1 when the user is logged in, has state 2 and
			// the button does not already read the subscribed label. A user who is not logged in
			// gets the login dialog.
			holder.reservation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					manage = new PropertiesManage();
					if (manage.IsLogin()) {
						UserLogin info = manage.GetUser();
						// Only users whose experience state is the string 2 may order; any other
						// state gets the user_state toast.
						if (info.getIsExperienceState().equals("2")) {
							// The button label is the only subscription check here, so a row
							// already marked subscribed starts no order.
							if (!holder.reservation.getText().equals("已订阅")) {
								if (yearBook.isOpenandroidyearprice()) {
									intent.setClass(ChineseSeriesActivity.this, BookShopOrderActivity.class);
									Bundle mBundle = new Bundle();
									mBundle.putSerializable("com.shop.mouthser", yearBook);
									intent.putExtras(mBundle);
									intent.putExtra("bookmonthid", bookmonthid[0]);
									intent.putExtra("ordertype", 1);
									startActivity(intent);
								} else if (yearBook.getMonthlist().size() >= 1) {
									intent.setClass(ChineseSeriesActivity.this, BookShopOrderActivity.class);
									Bundle mBundle = new Bundle();
									mBundle.putSerializable("com.shop.mouthser", yearBook);
									intent.putExtras(mBundle);
									intent.putExtra("bookmonthid", bookmonthid[0]);
									intent.putExtra("ordertype", 1);
									startActivity(intent);
								}
							}
						} else {
							Toast.makeText(ChineseSeriesActivity.this, R.string.user_state, Toast.LENGTH_SHORT).show();
						}
					} else {
						Shopdialog(UserLoginAct.class);
					}
				}
			});
			// Full-year order: the same login and state gates, then ordertype 2 with the shown
			// issue id, and only while year pricing is open.
			holder.experience.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					manage = new PropertiesManage();
					if (manage.IsLogin()) {
						UserLogin info = manage.GetUser();
						if (info.getIsExperienceState().equals("2")) {
							if (yearBook.isOpenandroidyearprice()) {
								intent.setClass(ChineseSeriesActivity.this, BookShopOrderActivity.class);
								Bundle mBundle = new Bundle();
								mBundle.putSerializable("com.shop.mouthser", yearBook);
								intent.putExtra("bookmonthid", bookmonthid[0]);
								intent.putExtra("ordertype", 2);
								intent.putExtras(mBundle);
								startActivity(intent);
							}
						} else {
							Toast.makeText(ChineseSeriesActivity.this, R.string.user_state, Toast.LENGTH_SHORT).show();
						}
					} else {
						Shopdialog(UserLoginAct.class);
					}
				}
			});
			// Subscribes the shown free issue straight away through SubscribePeriodical, sending
			// its month id as a one-item string list and the year id as the category.
			holder.imagefree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					manage = new PropertiesManage();
					ArrayList<String> bookidlist = new ArrayList<String>();
					if (bookidlist.size() > 0) {
						bookidlist.clear();
					}
					if (manage.IsLogin()) {
						UserLogin info = manage.GetUser();
						userName = info.getLoginName();
						passWord = info.getPassword();
						if (info.getIsExperienceState().equals("2")) {
							bookidlist.add(month[0].getMonthId() + "");
							SubscribePeriodical(bookidlist, yearBook.getYearid());
						} else {
							Toast.makeText(ChineseSeriesActivity.this, R.string.user_state, Toast.LENGTH_SHORT).show();
						}
					} else {
						ChineseSeriesActivity.this.Shopdialog(UserLoginAct.class);
					}
				}
			});
			holder.imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Tapping the cover subscribes only when the shown issue is free; it reads
					// month[0], which updateView fills when monthid is in range.
					if (month[0].getIsfiee() == 1) {
						manage = new PropertiesManage();
						ArrayList<String> bookidlist = new ArrayList<String>();
						if (bookidlist.size() > 0) {
							bookidlist.clear();
						}
						if (manage.IsLogin()) {
							UserLogin info = manage.GetUser();
							userName = info.getLoginName();
							passWord = info.getPassword();
							if (info.getIsExperienceState().equals("2")) {
								bookidlist.add(month[0].getMonthId() + "");
								SubscribePeriodical(bookidlist, yearBook.getYearid());
							} else {
								Toast.makeText(ChineseSeriesActivity.this, R.string.user_state, Toast.LENGTH_SHORT).show();
							}
						} else {
							ChineseSeriesActivity.this.Shopdialog(UserLoginAct.class);
						}
					}
				}
			});

			// Pressing a cover of a year with more than one issue briefly shows the current cover
			// in a popup and moves the row to the next issue, wrapping round. Example with 3
			// issues: monthids 1 becomes 2, then 0, then 1.
			holder.imageview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:// 手指按在屏幕上的状态
						Drawable drawable = holder.imageview.getDrawable();
						if (listmonth.size() > 1) {
							openPopupwin(drawable);
							// The counter is advanced before updateView, so the first press after
							// a fresh adapter shows issue 2 when there are at least 3 issues.
							if (monthids < listmonth.size() - 1) {
								monthids += 1;
								adpter.updateView(index, monthids);
							} else {
								monthids = 0;
								adpter.updateView(index, monthids);
							}
							closePopupwin();
						}
						break;
					case MotionEvent.ACTION_MOVE:// 手指在屏幕上

						break;
					case MotionEvent.ACTION_UP:// 抬起
						break;
					}
					// Returning false leaves the touch unconsumed, so the cover's click listener
					// still runs after the switch.
					return false;

				}
			});
		}

		/**
		 * Each call inflates a fresh row without reusing convertView and binds it to the year's
		 * first issue, index 0. The order, free-subscribe and preview listeners all act on that
		 * issue.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			YearBook yearBook = listadapt.get(position);
			ViewHolder holders = new ViewHolder();
			final int[] bookmonthid = new int[2];
			// Inflating with a null parent ignores the row's layout params from the XML root.
			convertView = LayoutInflater.from(ChineseSeriesActivity.this).inflate(R.layout.book_shop_item, null);
			holders.imagenew = (ImageView) convertView.findViewById(R.id.img_news);
			holders.txtname = (TextView) convertView.findViewById(R.id.txtname);// 书名
			holders.txtintroduction = (TextView) convertView.findViewById(R.id.txtintroduction); // 具体内容
			holders.txtpostdate = (TextView) convertView.findViewById(R.id.txtpostdate);// 发表日期
			holders.imageview = (ImageView) convertView.findViewById(R.id.imageViewtouch);
			holders.preview = (Button) convertView.findViewById(R.id.btn_preview);
			holders.reservation = (Button) convertView.findViewById(R.id.btn_reservation); // 预定
			holders.txtprice = (TextView) convertView.findViewById(R.id.txtprice);
			holders.experience = (Button) convertView.findViewById(R.id.btn_experience);
			holders.imagefree = (ImageView) convertView.findViewById(R.id.freeimage);// free图标
			holders.haveorder = (TextView) convertView.findViewById(R.id.haveorder);// 已订阅全年TextView
			holders.txtname.setText(yearBook.getYeartitle());
			holders.txtintroduction.setText(yearBook.getYearintroduction());
			List<MonthBook> listm = yearBook.getMonthlist();
			// A year with no issues leaves the date, price and new-issue fields as inflated, and
			// bookmonthid[0] stays 0.
			if (listm.size() > 0) {
				MonthBook month = listm.get(0);
				bookmonthid[0] = month.getMonthId();
				holders.txtpostdate.setText(month.getBookmonth());
				float totals = Float.valueOf(month.getMonthPrice());
				DecimalFormat fnum = new DecimalFormat("##0.00");
				String payPrice = fnum.format(totals);
				holders.txtprice.setText("单价：￥" + payPrice);
				if (month.getIsfiee() == 1) {
					holders.reservation.setVisibility(View.GONE);
					holders.imagefree.setVisibility(View.VISIBLE);
				} else {
					holders.reservation.setVisibility(View.VISIBLE);
					holders.imagefree.setVisibility(View.GONE);
					if (month.isSubscribe()) {
						holders.reservation.setText("已订阅");
					} else {
						holders.reservation.setText("订阅本期");
					}
				}
				if (month.isMonthIsnew()) {
					if (holders.imagenew != null) {
						holders.imagenew.setVisibility(View.VISIBLE);
					}
				}
				if (!month.isMonthIsnew()) {
					if (holders.imagenew != null) {
						holders.imagenew.setVisibility(View.GONE);
					}
				}
			}
			if (yearBook.isOpenandroidyearprice()) {
				if (yearBook.isIsSubscribedFullYear()) {
					holders.experience.setVisibility(View.GONE);
					holders.haveorder.setVisibility(View.VISIBLE);
					holders.haveorder.setText("已订阅" + yearBook.getBookYear() + "全年");
				} else {
					holders.experience.setVisibility(View.VISIBLE);// 全年订购
				}
			} else {
				holders.experience.setVisibility(View.GONE);
			}
			// A non-empty image path is turned into a full URL by GetPucUrl and loaded
			// asynchronously; an empty path shows the bundled book drawable.
			String ImagPath1 = yearBook.getYearimage().toString();
			if (ImagPath1 != null && !ImagPath1.equals("")) {
				String imgPath1 = GetPucUrl(ImagPath1);
				ImageLoader.getInstance().displayImage(imgPath1, holders.imageview, getOptionsBook());
			} else {
				holders.imageview.setImageResource(R.drawable.book);
			}
			// Opens the introduction screen with this year's title and text as extras.
			holders.txtintroduction.setOnClickListener(new View.OnClickListener() {
				// 具体内容
				public void onClick(View arg0) {
					intent.setClass(ChineseSeriesActivity.this, BookShop_IntroductionActivity.class);
					intent.putExtra("title", yearBook.getYeartitle());
					intent.putExtra("context", yearBook.getYearintroduction());
					startActivity(intent);
				}
			});
			holders.preview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (listm.size() > 0) {
						MonthBook month = listm.get(0);// 元素从0开始
						intent.setClass(getApplication(), BookShop_directoryActivity.class);
						Bundle mBundle = new Bundle();
						mBundle.putSerializable("com.shop.directory", month);
						intent.putExtras(mBundle);
						startActivity(intent);
					}
				}
			});
			// Same ordering rules as the row redrawn by updateView, but always for issue 0 of this
			// year.
			holders.reservation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					manage = new PropertiesManage();
					if (manage.IsLogin()) {
						UserLogin info = manage.GetUser();
						if (info.getIsExperienceState().equals("2")) {
							if (!holders.reservation.getText().equals("已订阅")) {
								if (yearBook.isOpenandroidyearprice()) {
									intent.setClass(ChineseSeriesActivity.this, BookShopOrderActivity.class);
									Bundle mBundle = new Bundle();
									mBundle.putSerializable("com.shop.mouthser", yearBook);
									intent.putExtras(mBundle);
									intent.putExtra("bookmonthid", bookmonthid[0]);
									intent.putExtra("ordertype", 1);
									startActivity(intent);
								} else if (yearBook.getMonthlist().size() >= 1) {
									intent.setClass(ChineseSeriesActivity.this, BookShopOrderActivity.class);
									Bundle mBundle = new Bundle();
									mBundle.putSerializable("com.shop.mouthser", yearBook);
									intent.putExtras(mBundle);
									intent.putExtra("bookmonthid", bookmonthid[0]);
									intent.putExtra("ordertype", 1);
									startActivity(intent);
								}
							}
						} else {
							Toast.makeText(ChineseSeriesActivity.this, R.string.user_state, Toast.LENGTH_SHORT).show();
						}
					} else {
						Shopdialog(UserLoginAct.class);
					}
				}
			});
			holders.experience.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					manage = new PropertiesManage();
					if (manage.IsLogin()) {
						UserLogin info = manage.GetUser();
						if (info.getIsExperienceState().equals("2")) {
							if (yearBook.isOpenandroidyearprice()) {
								intent.setClass(ChineseSeriesActivity.this, BookShopOrderActivity.class);
								Bundle mBundle = new Bundle();
								mBundle.putSerializable("com.shop.mouthser", yearBook);
								intent.putExtras(mBundle);
								intent.putExtra("bookmonthid", bookmonthid[0]);
								intent.putExtra("ordertype", 2);
								startActivity(intent);
							}
						} else {
							Toast.makeText(ChineseSeriesActivity.this, R.string.user_state, Toast.LENGTH_SHORT).show();
						}
					} else {
						Shopdialog(UserLoginAct.class);
					}
				}
			});
			// Refreshes credentials before subscribing, because SubscribePeriodical sends the
			// userName and passWord fields.
			holders.imagefree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MonthBook month = null;
					ArrayList<String> bookidlist = new ArrayList<String>();
					if (listm.size() > 0) {
						month = listm.get(0);
					}
					if (bookidlist.size() > 0) {
						bookidlist.clear();
					}
					manage = new PropertiesManage();
					if (manage.IsLogin()) {
						UserLogin info = manage.GetUser();
						userName = info.getLoginName();
						passWord = info.getPassword();
						if (info.getIsExperienceState().equals("2")) {
							bookidlist.add(month.getMonthId() + "");
							SubscribePeriodical(bookidlist, yearBook.getYearid());
						} else {
							Toast.makeText(ChineseSeriesActivity.this, R.string.user_state, Toast.LENGTH_SHORT).show();
						}
					} else {
						ChineseSeriesActivity.this.Shopdialog(UserLoginAct.class);
					}
				}
			});
			// Subscribes on a cover tap only when issue 0 exists and is free; paid issues ignore
			// the tap here.
			holders.imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (listm.size() > 0) {
						MonthBook month = listm.get(0);
						if (month != null && month.getIsfiee() == 1) {
							ArrayList<String> bookidlist = new ArrayList<String>();
							if (bookidlist.size() > 0) {
								bookidlist.clear();
							}
							manage = new PropertiesManage();
							if (manage.IsLogin()) {
								UserLogin info = manage.GetUser();
								userName = info.getLoginName();
								passWord = info.getPassword();
								if (info.getIsExperienceState().equals("2")) {
									bookidlist.add(month.getMonthId() + "");
									SubscribePeriodical(bookidlist, yearBook.getYearid());
								} else {
									Toast.makeText(ChineseSeriesActivity.this, R.string.user_state, Toast.LENGTH_SHORT).show();
								}
							} else {
								ChineseSeriesActivity.this.Shopdialog(UserLoginAct.class);
							}
						}
					}
				}
			});
			// A drag on the cover redraws the row for the current monthids value without advancing
			// it; only a press inside updateView's listener advances the counter.
			holders.imageview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:// 手指按在屏幕上的状态

						break;
					case MotionEvent.ACTION_MOVE:// 手指在屏幕上
						Drawable drawable = holders.imageview.getDrawable();
						if (listm.size() > 1) {
							// Guards updateView against an index past this year's issues; monthids
							// comes from the shared counter, so it may have been set by another
							// row.
							if (monthids < listm.size()) {
								openPopupwin(drawable);
								adpter.updateView(position, monthids);
								closePopupwin();
							}
						}

						break;

					case MotionEvent.ACTION_UP:// 抬起

						break;
					}
					return false;

				}
			});
			return convertView;
		}
	}

	/**
	 * Pull-to-refresh does nothing; reloading happens through search and onRestart.
	 */
	@Override
	public void onRefresh() {

	}

	/**
	 * Fetches the next page of 30 rows after the ones already shown, using the current search
	 * term, and posts mRunnable to apply it.
	 */
	@Override
	public void onLoadMore() {
		new Thread() {
			public void run() {
				super.run();
				// The range is 1-based and inclusive. Example: with 30 rows shown it asks for 31
				// to 60; with 60 shown, 61 to 90.
				int startsize = list.size() + 1;
				int endsize = startsize + 30 - 1;
				tempList = Shop_Methods.getMonthBook(bookSeriesid, searchName, userName, passWord, startsize, endsize);
				mHandler.post(mRunnable);
			};
		}.start();
	}

	/**
	 * Ends the list's loading state, then sets the footer from the total row count: it is shown
	 * only when at least 30 rows are present.
	 */
	private void onLoad() {
		lv.stopLoadMore();
		if (list.size() == 0) {
			lv.mFooterView.hide();
		} else if (list.size() < 30) {
			lv.mFooterView.hide();
		} else {
			lv.mFooterView.show();
		}
	}

	/**
	 * Appends the fetched page, notifies the adapter, then sets the footer. The final footer state
	 * follows the size of the new page rather than the total.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			list.addAll(tempList);
			adpter.notifyDataSetChanged();
			onLoad();
			// Example: 30 rows shown plus 12 fetched gives 42 in all; onLoad shows the footer,
			// then this check hides it because 12 is below 30.
			if (tempList.size() == 0) {
				lv.mFooterView.hide();
			} else if (tempList.size() < 30) {
				lv.mFooterView.hide();
			} else {
				lv.mFooterView.show();
			}
		}
	};

	/**
	 * Each call builds and shows a new spinner dialog that the Back key can cancel, replacing the
	 * reference held in pdDialog.
	 */
	@Override
	public void showLoading(String title, String Content) {
		// The dialog is built on the parent activity when this screen is hosted inside another
		// activity, else on itself.
		pdDialog = new ProgressDialog(getParent() != null ? getParent() : this);
		pdDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条风格，风格为圆形，旋转的
		pdDialog.setTitle(title);
		pdDialog.setMessage(Content);
		pdDialog.setIndeterminate(true);// 设置ProgressDialog 的进度条是否不明确
		pdDialog.setCancelable(true);// 设置ProgressDialog 是否可以按退回按键取消
		pdDialog.show();
	}

	@Override
	public void MessShow(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts a subscription request on a worker thread and posts rend to handle the reply. If
	 * getOrder throws, the exception is printed and rend is not posted.
	 */
	protected void SubscribePeriodical(final List<String> list, final int cateid) {
		showLoading("提示", "正在加载，请稍候");
		handler = new Handler();
		new Thread() {
			public void run() {
				super.run();
				try {
					// isBookAllYear is passed through, and a trailing 0 is sent as the last
					// argument.
					message = Shop_Methods.getOrder(userName, passWord, platformType, list, cateid, isBookAllYear, 0);
					handler.post(rend);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Main-thread end of SubscribePeriodical. It acts only when the reply equals one of two
	 * success texts; any other reply just closes the dialog.
	 */
	private Runnable rend = new Runnable() {
		public void run() {
			pdDialog.dismiss();
			// String equality is exact, so a reply differing only in punctuation or spacing counts
			// as no success.
			if (message.equals("订阅书刊成功!") || message.equals("您已经订阅")) {
				Intent intent = new Intent();
				if (isBookAllYear) {
					finish();
				} else {
					  intent.setClass(ChineseSeriesActivity.this, MainActivity.class);
					  startActivity(intent);
				}
			} 
		}
	};

	/**
	 * Shows a full-screen focusable popup holding the given cover drawable, stored in popupWindow
	 * so closePopupwin can close it.
	 */
	private void openPopupwin(Drawable bitmap) {
		// 初始化LayoutInflater
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// 调用LayoutInflater实例来加载菜单布局文件
		ViewGroup menuView = (ViewGroup) mLayoutInflater.inflate(R.layout.touchview, null, true);
		// Passing true as the last argument makes the popup focusable at creation; setFocusable
		// below repeats that.
		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		touchimg = (ImageView) (menuView.findViewById(R.id.touchimage_view));
		touchimg.setImageDrawable(bitmap);
		// 设置PopupWindow背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置窗口进出动画
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		// 以下设置PopupWindow获取焦点
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// 设置PopupWindow在某个视图的下方
		popupWindow.showAsDropDown(menuView, 0, 0);
		popupWindow.update();
	}

	/**
	 * Waits 300 ms on a worker thread, then sends a message to mUIHandler. The popup is dismissed
	 * on the main thread, because views may not be touched from the worker.
	 */
	private void closePopupwin() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(300);
					Message msg = mUIHandler.obtainMessage(RELEASE_To_REFRESH);
					msg.obj = " " + System.currentTimeMillis();
					msg.sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private static final int RELEASE_To_REFRESH = 0;

	/**
	 * Runs on the main thread, where the activity is created, and dismisses the popup last stored
	 * in popupWindow when a RELEASE_To_REFRESH message arrives.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RELEASE_To_REFRESH:
				popupWindow.setAnimationStyle(R.style.PopupAnimation);
				popupWindow.dismiss();
				break;
			}
		}
	};
	
	
	/**
	 * Main-thread end of a search. An empty result hides the footer and toasts no data; otherwise
	 * a new adapter replaces the old one, with the same footer rule as runnable.
	 */
	private Runnable SRunnable = new Runnable() {
		@Override
		public void run() {
			pdDialog.dismiss();
			if (list.size() == 0) {
				lv.mFooterView.hide();
				MessShow("没有数据！");
			} else {
				if (list.size() < 30) {
					lv.mFooterView.hide();

				} else {
					lv.mFooterView.show();
				}
				adpter = new listAdapter(list);
				lv.setAdapter(adpter);
				lv.setXListViewListener(ChineseSeriesActivity.this);
			}
		}
	};
}
