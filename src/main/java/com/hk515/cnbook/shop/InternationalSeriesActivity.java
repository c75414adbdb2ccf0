/*
 * Shows one book series as a scrolling list of year entries, each row showing a year's first
 * monthly issue, and lets the user search, page, preview, order or subscribe. Loads run on plain
 * worker threads calling Shop_Methods.getMonthBook in 1-based ranges of 30. Results are posted
 * back through Handler runnables that rebuild listAdapter and show or hide the list footer. The
 * worker threads and the UI thread share the list, handler, pdDialog and message fields, so each
 * worker must post to a Handler created on the main thread. Touching a cover shows a short
 * enlarged popup and rebinds that row to the next month of the year through updateView.
 */
package com.hk515.cnbook.shop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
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
import com.hk515.entity.UserLogin;
import com.hk515.entity.YearBook;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the list's listener interface, so the list view calls onRefresh and onLoadMore on
 * this activity once setXListViewListener has been called in SRunnable or runnable.
 */
public class InternationalSeriesActivity extends BaseActivity implements
		MyListViewOfShelf.IXListViewListener {

	// 对数据源的操作
	private MyListViewOfShelf lv;
	/**
	 * Built only by SRunnable and runnable, and only when a load returned rows. mRunnable notifies
	 * it, so a load-more must come after a non-empty first page.
	 */
	private listAdapter adpter;
	/**
	 * Worker threads replace this reference with the getMonthBook result, and the UI thread reads
	 * it. The adapter wraps the same object, so rows appended by mRunnable's addAll show after
	 * notifyDataSetChanged.
	 */
	private List<YearBook> list = new ArrayList<YearBook>();
	/**
	 * Recreated on the UI thread in init, onRestart and SubscribePeriodical, so the posts from
	 * worker threads run their runnables on the main thread.
	 */
	private Handler handler;
	// 跳转操作
	Intent intent = new Intent();
	// 传值Key
	public final static String SER_KEY = "com.shop.mouthser";
	/**
	 * Key for the MonthBook handed to the directory screen; SER_KEY carries the whole YearBook to
	 * the order screen.
	 */
	public final static String Dir_KEY = "com.shop.directory";
	/**
	 * Message code that closePopupwin sends and mUIHandler answers by dismissing the popup.
	 */
	private static final int RELEASE_To_REFRESH = 0;
	private EditText et_search;
	private Button btn_search;
	/**
	 * Stays empty until a search. bind copies the trimmed field text, and every later load reuses
	 * it, including onLoadMore and the reload in onRestart.
	 */
	private String searchName = "";
	/**
	 * Taken from the "seriesid" extra, defaulting to 3 when the extra is absent.
	 */
	private int bookSeriesid = 0;
	/**
	 * userName and passWord go into every Shop_Methods call. Several click handlers refresh them
	 * from the stored user before subscribing.
	 */
	private String userName = "";
	private String passWord = "";
	private PropertiesManage manage;// 用户信息
	Bitmap bitmap;
	Bitmap yearbitmap;
	public ProgressDialog pdDialog;
	/**
	 * Written by the SubscribePeriodical worker from getOrder and read by rend on the main thread
	 * after the post.
	 */
	private String message;
	/**
	 * Passed unchanged as the platform argument of getOrder.
	 */
	private int platformType = 1;
	public static Animation animation;// 动画
	/**
	 * Passed to getOrder. rend uses it to choose between finishing this screen and opening
	 * MainActivity.
	 */
	private boolean isBookAllYear = false;

	/**
	 * A new window is created by each openPopupwin call and dismissed from mUIHandler.
	 */
	private PopupWindow popupWindow;
	private ImageView touchimg;// 放大的图片

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_chinese_series);
		manage = new PropertiesManage();
		// GetUser may give null when no user is stored. The credentials then stay empty strings
		// for the first load.
		UserLogin info = manage.GetUser();
		if (info != null) {
			userName = info.getLoginName();
			passWord = info.getPassword();
		}
		et_search = (EditText) findViewById(R.id.et_search);
		btn_search = (Button) findViewById(R.id.btn_series_search);
		// Must be read before init, because init's worker thread reads bookSeriesid.
		bookSeriesid = getIntent().getIntExtra("seriesid", 3);
		animation = (AnimationSet) AnimationUtils.loadAnimation(this,
				R.anim.anim_set);
		// Starts the first page load and creates mHandler; the search listeners are attached only
		// afterwards.
		init();
		et_search.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable arg0) {

			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Any edit shows the search button again; the click handler hides it once a search
				// starts.
				btn_search.setVisibility(View.VISIBLE);
			}
		});
		btn_search.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Must run before the worker starts, so the thread reads the new searchName.
				bind();
				btn_search.setVisibility(View.GONE);
				showLoading("提示", "正在加载，请稍候");
				// size() is never negative, so this passes whenever list is non-null.
				if (list != null && list.size() >= 0) {

					int oldSize = list.size();
					list.clear();
					// A non-empty list means runnable or SRunnable already built adpter, so
					// notifying only in that case never touches a null adapter.
					if (oldSize > 0) {
						adpter.notifyDataSetChanged();
					}
					// Hides the load-more footer while the fresh search runs, so a page request
					// cannot start against the cleared list.
					lv.mFooterView.hide();
					new Thread() {

						@Override
						public void run() {
							super.run();
							// Fetches rows 1 to 30 of the filtered series and then hands off to
							// SRunnable, which rebuilds the adapter.
							list = Shop_Methods.getMonthBook(bookSeriesid,
									searchName, userName, passWord, 1, 30);
							handler.post(SRunnable);
						}

					}.start();

				}

			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reloads only when the stored refresh flag is non-null and non-empty. The flag is removed
		// first, so the next restart does not reload unless it is set again.
		if (manage.getinternationfresh() != null
				&& !"".equals(manage.getinternationfresh())) {
			manage.Removereinternationfresh();
			// When IsConnection() returns true, a network toast is shown and nothing reloads.
			if (IsConnection()) {
				MessShow("无法连接网络,请检查您的手机网络设置!");
				return;
			} else {
				manage = new PropertiesManage();
				// Credentials are replaced only when IsLogin() is true; otherwise the values from
				// onCreate stay.
				if (manage.IsLogin()) {
					UserLogin info = manage.GetUser();
					userName = info.getLoginName();
					passWord = info.getPassword();
				}
				showLoading("提示", "正在加载中");
				// list is never a String, so the empty-string test always passes; the branch runs
				// whenever list is non-null.
				if (list != null && !"".equals(list) && list.size() >= 0) {

					int oldSize = list.size();
					list.clear();
					if (oldSize > 0) {
						adpter.notifyDataSetChanged();
					}
					// A fresh main-thread handler is made for this post. The result goes to
					// runnable, which on an empty result shows a toast but leaves the footer as it
					// was.
					handler = new Handler();
					new Thread() {

						@Override
						public void run() {
							super.run();
							list = Shop_Methods.getMonthBook(bookSeriesid,
									searchName, userName, passWord, 1, 30);
							handler.post(runnable);
						}

					}.start();

				} else {
					MessShow("没有数据！");
					return;
				}

			}
		}
	}

	public void init() {
		lv = (MyListViewOfShelf) findViewById(R.id.Chinese_series_lv);
		// Turns on the list's pull-to-load, which is what makes it call onLoadMore.
		lv.setPullLoadEnable(true);
		handler = new Handler();
		showLoading("提示", "正在加载中");
		new Thread() {
			public void run() {
				super.run();

				list = Shop_Methods.getMonthBook(bookSeriesid, searchName,
						userName, passWord, 1, 30);
				handler.post(runnable);
			}

		}.start();
		// onLoadMore posts through mHandler, so init must have run before the user can load more.
		mHandler = new Handler();
	}

	/**
	 * 对字符串的操作
	 */
	private void bind() {
		searchName = et_search.getText().toString().trim();
	}

	/**
	 * Created as a field during construction on the main thread, so messages sent from the
	 * closePopupwin worker are handled on the UI thread.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RELEASE_To_REFRESH:
				// Sets the animation style again just before dismissing, so the exit uses
				// PopupAnimation.
				popupWindow.setAnimationStyle(R.style.PopupAnimation);
				popupWindow.dismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Inflates a new row on every getView call and never reuses the passed view. Each row first
	 * shows its year's first month. monthids is one counter for the whole adapter, so cover
	 * touches in different rows advance the same month index.
	 */
	private class listAdapter extends BaseAdapter {
		private List<YearBook> listadapt;
		/**
		 * Starts at 1, so a row's first cover touch shows month index 1, the second month.
		 */
		int monthids = 1;

		public listAdapter(List<YearBook> listadapter) {
			this.listadapt = listadapter;
		}

		public View getView(final int position, View arg1, ViewGroup arg2) {
			final YearBook docactinfo = listadapt.get(position);
			// A one-slot array that the anonymous listeners can read. Only index 0 is used, and it
			// stays 0 when the year has no months.
			final int bookmonthid[] = new int[2];
			final ViewHolder holder = new ViewHolder();
			View view = LayoutInflater.from(InternationalSeriesActivity.this)
					.inflate(R.layout.book_shop_item, null);
			holder.txtname = (TextView) view.findViewById(R.id.txtname);
			holder.txtintroduction = (TextView) view
					.findViewById(R.id.txtintroduction);
			holder.txtpostdate = (TextView) view.findViewById(R.id.txtpostdate);
			holder.imageview = (ImageView) view
					.findViewById(R.id.imageViewtouch);
			holder.preview = (Button) view.findViewById(R.id.btn_preview);
			holder.reservation = (Button) view
					.findViewById(R.id.btn_reservation);
			holder.txtprice = (TextView) view.findViewById(R.id.txtprice);
			holder.experience = (Button) view.findViewById(R.id.btn_experience);
			holder.imagenew = (ImageView) view.findViewById(R.id.img_news);
			holder.imagefree = (ImageView) view.findViewById(R.id.freeimage);
			holder.haveorder = (TextView) view.findViewById(R.id.haveorder);
			holder.txtname.setText(docactinfo.getYeartitle());
			holder.txtintroduction.setText(docactinfo.getYearintroduction());
			List<MonthBook> listm = docactinfo.getMonthlist();
			// A year with no months keeps the layout's defaults for date, price, and the subscribe
			// and free views.
			if (listm.size() > 0) {
				MonthBook month = listm.get(0);
				bookmonthid[0] = month.getMonthId();
				// A value of 1 marks a free issue: the subscribe button is hidden and the free
				// image, which subscribes directly, is shown.
				if (month.getIsfiee() == 1) {
					holder.reservation.setVisibility(View.GONE);
					holder.imagefree.setVisibility(View.VISIBLE);
				} else {
					holder.reservation.setVisibility(View.VISIBLE);
					holder.imagefree.setVisibility(View.GONE);
					// The button label doubles as state: the reservation handler compares against
					// the subscribed label and opens no order once it is set.
					if (month.isSubscribe()) {
						holder.reservation.setText("已订阅");
					} else {
						holder.reservation.setText("订阅本期");
					}

				}
				if (month.isMonthIsnew()) {
					if (holder.imagenew != null) {
						holder.imagenew.setVisibility(View.VISIBLE);
					}
				}
				if (!month.isMonthIsnew()) {
					if (holder.imagenew != null) {
						holder.imagenew.setVisibility(View.GONE);
					}
				}
				holder.txtpostdate.setText(month.getBookmonth());
				// The price string is parsed and shown with two decimals; for example "12.5" gives
				// 12.5f, then "12.50", and "0.5" gives "0.50". A non-numeric string makes
				// Float.valueOf throw NumberFormatException.
				float totals = Float.valueOf(month.getMonthPrice());
				DecimalFormat fnum = new DecimalFormat("##0.00"); // 保留两位小数
				String payPrice = fnum.format(totals);
				holder.txtprice.setText("单价：￥" + payPrice);
			}

			// With annual pricing open, a year already bought in full shows the
			// subscribed-full-year text in place of the annual button. Without annual pricing, the
			// annual button is hidden.
			if (docactinfo.isOpenandroidyearprice()) {
				if (docactinfo.isIsSubscribedFullYear()) {
					holder.experience.setVisibility(View.GONE);
					holder.haveorder.setVisibility(View.VISIBLE);
					holder.haveorder.setText("已订阅"
							+ docactinfo.getBookYear() + "全年");
				} else {
					holder.experience.setVisibility(View.VISIBLE);
				}

			} else {
				holder.experience.setVisibility(View.GONE);
			}

			String ImagPath = docactinfo.getYearimage().toString();
			// An empty path falls back to the bundled book drawable instead of starting an image
			// load.
			if (ImagPath != null && !ImagPath.equals("")) {
				String imgPath = GetPucUrl(ImagPath);
				ImageLoader.getInstance().displayImage(imgPath,
						holder.imageview, getOptionsBook());
			} else {
				holder.imageview.setImageResource(R.drawable.book);
			}
			holder.txtintroduction.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// Reuses the activity-wide intent, so extras put by earlier clicks stay on it
					// alongside these.
					intent.setClass(InternationalSeriesActivity.this,
							BookShop_IntroductionActivity.class);
					intent.putExtra("title", docactinfo.getYeartitle());
					intent.putExtra("context", docactinfo.getYearintroduction());
					startActivity(intent);
				}
			});
			holder.preview.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// Preview always opens the first month's directory in this view; rows rebound
					// by updateView use the selected month instead.
					if (listm.size() > 0) {

						MonthBook month = listm.get(0);
						intent.setClass(getApplication(),
								BookShop_directoryActivity.class);

						Bundle mBundle = new Bundle();
						mBundle.putSerializable(Dir_KEY, month);
						intent.putExtras(mBundle);
						startActivity(intent);
					}
				}
			});
			holder.reservation.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					manage = new PropertiesManage();
					if (manage.IsLogin()) {
						UserLogin info = manage.GetUser();
						// Ordering requires a logged-in user whose experience state is "2". Other
						// states get the user_state toast, and logged-out users get the login
						// dialog.
						if (info.getIsExperienceState().equals("2")) {
							if (!holder.reservation.getText().equals("已订阅")) {
								if (docactinfo.isOpenandroidyearprice()
										|| docactinfo.getMonthlist().size() >= 1) {
									intent.setClass(
											InternationalSeriesActivity.this,
											BookShopOrderActivity.class);
									Bundle mBundle = new Bundle();
									mBundle.putSerializable(SER_KEY, docactinfo);
									intent.putExtras(mBundle);
									intent.putExtra("bookmonthid",
											bookmonthid[0]);
									// ordertype 1 orders the single issue in bookmonthid[0]; the
									// annual button sends ordertype 2 with the same month id.
									intent.putExtra("ordertype", 1);
									startActivity(intent);
								}
							}
						} else {
							Toast.makeText(InternationalSeriesActivity.this,
									R.string.user_state, Toast.LENGTH_SHORT).show();
						}
					} else {
						Shopdialog(UserLoginAct.class);
					}

				}
			});
			holder.experience.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					manage = new PropertiesManage();
					if (manage.IsLogin()) {
						UserLogin info = manage.GetUser();
						if (info.getIsExperienceState().equals("2")) {
							if (docactinfo.isOpenandroidyearprice()) {
								intent.setClass(
										InternationalSeriesActivity.this,
										BookShopOrderActivity.class);
								Bundle mBundle = new Bundle();
								mBundle.putSerializable(SER_KEY, docactinfo);
								intent.putExtra("bookmonthid", bookmonthid[0]);
								intent.putExtra("ordertype", 2);
								intent.putExtras(mBundle);
								startActivity(intent);
							}
						} else {
							Toast.makeText(InternationalSeriesActivity.this,
									R.string.user_state, Toast.LENGTH_SHORT).show();
						}

					} else {
						Shopdialog(UserLoginAct.class);
					}
				}
			});
			holder.imagefree.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {

					MonthBook month = null;
					// Holds the one month id as a string, for example month id 57 becomes "57",
					// and is passed to SubscribePeriodical with the year id.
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
							// The free image is made visible above only when the first month
							// exists and is free, which is the case this handler serves.
							bookidlist.add(month.getMonthId() + "");
							SubscribePeriodical(bookidlist,
									docactinfo.getYearid());
						} else {
							Toast.makeText(InternationalSeriesActivity.this,
									R.string.user_state, Toast.LENGTH_SHORT).show();
						}

					} else {
						Shopdialog(UserLoginAct.class);
					}
				}

			});
			// Tapping the cover subscribes only when the first month is free. Paid issues do
			// nothing on tap, and touches are handled by the listener below.
			holder.imageview.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					ArrayList<String> bookidlist = new ArrayList<String>();
					if (listm.size() > 0) {
						MonthBook month = listm.get(0);
						if (month != null) {
							if (month.getIsfiee() == 1) {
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
										SubscribePeriodical(bookidlist,
												docactinfo.getYearid());
									} else {
										Toast.makeText(
												InternationalSeriesActivity.this,
												R.string.user_state, Toast.LENGTH_SHORT).show();
									}

								} else {
									Shopdialog(UserLoginAct.class);
								}
							}
						}

					}
				}
			});
			// On ACTION_DOWN, a year with more than one month, with monthids still below its size,
			// shows the enlarged cover. It rebinds this row to month monthids and schedules
			// dismissal after 300 ms. Returning false lets the click listener still run.
			holder.imageview.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					/* down */
					case MotionEvent.ACTION_DOWN:
						Drawable d = holder.imageview.getDrawable();
						if (d == null || d.equals("")) {
							d = getResources().getDrawable(
									R.drawable.book); // 默认图
						}
						/* 显示放大的效果窗 */
						if (listm.size() > 1 && monthids < listm.size()) {
							openPopupwin(d);
							adpter.updateView(position, monthids);
							closePopupwin();
						}

						break;

					}
					return false;
				}

			});
			return view;
		}

		/**
		 * Rebinds an on-screen row in place to the month at monthid. The child is found by offset
		 * from the first visible position, for example index 5 with first visible 3 gives child 2.
		 * The row must be visible, or getChildAt returns null. The cover image is not changed.
		 */
		private void updateView(int index, int monthid) {
			final int bookmonthid[] = new int[2];
			// Single-slot arrays let the listeners below read the month chosen here.
			final MonthBook month[] = new MonthBook[1];
			int visiblePos = lv.getFirstVisiblePosition();
			int offset = index - visiblePos;
			View view = lv.getChildAt(offset);
			final ViewHolder holder = new ViewHolder();
			holder.txtname = (TextView) view.findViewById(R.id.txtname);
			holder.txtintroduction = (TextView) view
					.findViewById(R.id.txtintroduction);
			holder.txtpostdate = (TextView) view.findViewById(R.id.txtpostdate);
			holder.imageview = (ImageView) view
					.findViewById(R.id.imageViewtouch);
			holder.preview = (Button) view.findViewById(R.id.btn_preview);
			holder.reservation = (Button) view
					.findViewById(R.id.btn_reservation);
			holder.txtprice = (TextView) view.findViewById(R.id.txtprice);
			holder.experience = (Button) view.findViewById(R.id.btn_experience);
			holder.imagenew = (ImageView) view.findViewById(R.id.img_news);
			holder.imagefree = (ImageView) view.findViewById(R.id.freeimage);
			holder.haveorder = (TextView) view.findViewById(R.id.haveorder);
			final YearBook docactinfo = listadapt.get(index);
			final List<MonthBook> listmonth = docactinfo.getMonthlist();
			// An out-of-range monthid leaves month[0] null and the row's texts unchanged.
			if (listmonth.size() > 0 && monthid < listmonth.size()) {
				month[0] = listmonth.get(monthid);
				bookmonthid[0] = month[0].getMonthId();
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
				holder.txtpostdate.setText(month[0].getBookmonth());
				float totals = Float.valueOf(month[0].getMonthPrice());
				DecimalFormat fnum = new DecimalFormat("##0.00"); // 保留两位小数
				String payPrice = fnum.format(totals);
				holder.txtprice.setText("单价：￥" + payPrice);
			}
			if (docactinfo.isOpenandroidyearprice()) {
				if (docactinfo.isIsSubscribedFullYear()) {
					holder.experience.setVisibility(View.GONE);
					holder.haveorder.setVisibility(View.VISIBLE);
					holder.haveorder.setText("已订阅"
							+ docactinfo.getBookYear() + "全年");
				} else {
					holder.experience.setVisibility(View.VISIBLE);
				}

			} else {
				holder.experience.setVisibility(View.GONE);
			}
			holder.txtname.setText(docactinfo.getYeartitle());
			holder.txtintroduction.setText(docactinfo.getYearintroduction());
			holder.preview.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// Opens the directory of the month this row was rebound to, not the first
					// month.
					MonthBook month = listmonth.get(monthid);
					intent.setClass(getApplication(),
							BookShop_directoryActivity.class);

					Bundle mBundle = new Bundle();
					mBundle.putSerializable(Dir_KEY, month);
					intent.putExtras(mBundle);
					startActivity(intent);
				}
			});
			holder.reservation.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					manage = new PropertiesManage();
					if (manage.IsLogin()) {
						UserLogin info = manage.GetUser();
						if (info.getIsExperienceState().equals("2")) {
							if (!holder.reservation.getText().equals("已订阅")) {
								if (docactinfo.isOpenandroidyearprice()
										|| docactinfo.getMonthlist().size() >= 1) {
									intent.setClass(
											InternationalSeriesActivity.this,
											BookShopOrderActivity.class);
									Bundle mBundle = new Bundle();
									mBundle.putSerializable(SER_KEY, docactinfo);
									intent.putExtras(mBundle);
									intent.putExtra("bookmonthid",
											bookmonthid[0]);
									intent.putExtra("ordertype", 1);
									startActivity(intent);
								}
							}
						} else {
							Toast.makeText(InternationalSeriesActivity.this,
									R.string.user_state, Toast.LENGTH_SHORT).show();
						}
					} else {
						Shopdialog(UserLoginAct.class);
					}
				}

			});
			holder.experience.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					manage = new PropertiesManage();
					if (manage.IsLogin()) {
						UserLogin info = manage.GetUser();
						if (info.getIsExperienceState().equals("2")) {
							if (docactinfo.isOpenandroidyearprice()) {
								intent.setClass(
										InternationalSeriesActivity.this,
										BookShopOrderActivity.class);
								Bundle mBundle = new Bundle();
								mBundle.putSerializable(SER_KEY, docactinfo);
								intent.putExtras(mBundle);
								intent.putExtra("bookmonthid", bookmonthid[0]);
								intent.putExtra("ordertype", 2);
								startActivity(intent);
							}
						} else {
							Toast.makeText(InternationalSeriesActivity.this,
									R.string.user_state, Toast.LENGTH_SHORT).show();
						}
					} else {
						Shopdialog(UserLoginAct.class);
					}
				}

			});
			holder.imagefree.setOnClickListener(new OnClickListener() {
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
							// Subscribes the currently shown month, so after cycling the free
							// image acts on that month.
							bookidlist.add(month[0].getMonthId() + "");
							SubscribePeriodical(bookidlist,
									docactinfo.getYearid());
						} else {
							Toast.makeText(InternationalSeriesActivity.this,
									R.string.user_state, Toast.LENGTH_SHORT).show();
						}

					} else {
						Shopdialog(UserLoginAct.class);
					}
				}

			});
			holder.imageview.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// Only a free current month subscribes on tap.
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
								SubscribePeriodical(bookidlist,
										docactinfo.getYearid());
							} else {
								Toast.makeText(
										InternationalSeriesActivity.this,
										R.string.user_state, Toast.LENGTH_SHORT).show();
							}

						} else {
							Shopdialog(UserLoginAct.class);
						}
					}
				}
			});
			// Each touch advances monthids by one until the year's last index, then wraps to 0.
			// For 3 months the row goes 1, 2, 0, 1. Each call replaces this listener and the
			// others on the row.
			holder.imageview.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					/* down */
					case MotionEvent.ACTION_DOWN:
						Drawable d = holder.imageview.getDrawable();
						/* 显示放大的效果窗 */
						if (listmonth.size() > 1) {
							if (d == null || d.equals("")) {
								d = getResources().getDrawable(
										R.drawable.book); // 默认图
							}
							openPopupwin(d);
							// Compares with size minus 1 so the incremented index stays a valid
							// position.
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
					}
					return false;
				}

			});

		}

		/**
		 * The count follows the list object given at construction, so appends to it show after a
		 * notify.
		 */
		public int getCount() {
			return listadapt.size();
		}

		public Object getItem(int arg0) {
			return listadapt.get(arg0);
		}

		/**
		 * Uses the position as the id, so ids are not stable across reloads.
		 */
		public long getItemId(int arg0) {
			return arg0;
		}

	}

	/**
	 * Holds the views looked up for one bind. It is not stored on the row, so each getView and
	 * updateView looks the views up again.
	 */
	private class ViewHolder {
		ImageView imageview, imagenew, imagefree;
		TextView txtname;
		TextView txtintroduction;
		TextView txtpostdate;
		TextView txtprice;
		TextView haveorder;
		Button preview, reservation, experience;

	}

	/**
	 * Completes a search on the main thread. On an empty result the old adapter still wraps the
	 * list cleared in the click handler, so no rows show and the footer is hidden.
	 */
	private Runnable SRunnable = new Runnable() {

		public void run() {
			pdDialog.dismiss();
			if (list.size() == 0) {
				lv.mFooterView.hide();
				MessShow("没有数据！");
				return;
			} else {
				// Fewer than 30 rows means the last page, so the footer is hidden; exactly 30 may
				// have more.
				if (list.size() < 30) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}

				// The list reference was replaced on the worker thread, so the adapter is rebuilt
				// around the new object.
				adpter = new listAdapter(list);
				lv.setAdapter(adpter);
				lv.setXListViewListener(InternationalSeriesActivity.this);
			}

		}
	};
	/**
	 * Completes the first load and the restart reload. Unlike SRunnable, an empty result leaves
	 * the footer and the adapter untouched.
	 */
	private Runnable runnable = new Runnable() {

		public void run() {
			pdDialog.dismiss();
			if (list.isEmpty()) {
				MessShow("没有数据");
				return;
			} else {
				if (list.size() == 0) {
					lv.mFooterView.hide();
				} else {
					if (list.size() < 30) {
						lv.mFooterView.hide();
					} else {
						lv.mFooterView.show();
					}
				}

				adpter = new listAdapter(list);
				lv.setAdapter(adpter);
				lv.setXListViewListener(InternationalSeriesActivity.this);
			}
		}
	};

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				// Asks for the next 1-based inclusive range after the rows held. With 30 rows the
				// range is 31 to 60, matching the first page's 1 to 30.
				int startsize = list.size() + 1;
				int endsize = startsize + 30 - 1;
				tempList = Shop_Methods.getMonthBook(bookSeriesid, searchName,
						userName, passWord, startsize, endsize);
				mHandler.post(mRunnable);
			}

		}.start();
	}

	private Handler mHandler;

	/**
	 * Appends the page, stops the load spinner, then decides the footer from the new page's size.
	 * This overrides onLoad's choice: with 30 rows held and an empty page, onLoad shows the footer
	 * and this code hides it.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			list.addAll(tempList);
			adpter.notifyDataSetChanged();
			onLoad();
			if (tempList.size() == 0) {
				lv.mFooterView.hide();
			} else {
				if (tempList.size() < 30) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
			}

		}
	};

	/**
	 * Stops the load-more indicator and shows the footer only when the total held is at least 30.
	 */
	private void onLoad() {
		lv.stopLoadMore();
		if (list.size() == 0) {
			lv.mFooterView.hide();
		} else {
			if (list.size() < 30) {
				lv.mFooterView.hide();
			} else {
				lv.mFooterView.show();
			}
		}
	}

	/**
	 * Written by the onLoadMore worker and read by mRunnable after the post.
	 */
	private List<YearBook> tempList;

	public void showLoading(String title, String Content) {
		// The dialog is built on the parent activity when this activity runs inside a parent such as
		// a tab host, else on itself.
		pdDialog = new ProgressDialog(getParent() != null ? getParent() : this);
		pdDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdDialog.setTitle(title);
		pdDialog.setMessage(Content);
		pdDialog.setIndeterminate(true);
		pdDialog.setCancelable(true);
		pdDialog.show();
	}

	public void MessShow(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Acts only on the two success messages: with isBookAllYear it finishes, otherwise it opens
	 * MainActivity. Any other reply just dismisses the dialog.
	 */
	private Runnable rend = new Runnable() {
		@Override
		public void run() {
			pdDialog.dismiss();
			if (message.equals("订阅书刊成功!") || message.equals("您已经订阅")) {
				Intent intent = new Intent();
				if (isBookAllYear) {
					finish();
				} else {
					intent.setClass(InternationalSeriesActivity.this,
							MainActivity.class);
					startActivity(intent);
				}
			}
		}
	};

	// 订阅期刊
	protected void SubscribePeriodical(final List<String> list, final int cateid) {
		// The list parameter hides the field, so the worker sends only the given month ids.
		showLoading("提示", "正在加载，请稍候");
		handler = new Handler();
		new Thread() {
			public void run() {
				super.run();
				try {
					// If getOrder throws, the exception is printed and rend is never posted. The
					// progress dialog then stays until the user cancels it.
					message = Shop_Methods.getOrder(userName, passWord,
							platformType, list, cateid, isBookAllYear, 0);
					handler.post(rend);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}.start();
	}

	/**
	 * Shows the given drawable in a full-screen, focusable popup built from the touchview layout.
	 */
	private void openPopupwin(Drawable drawable) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		ViewGroup menuView = (ViewGroup) inflater.inflate(
				R.layout.touchview, null, true);
		popupWindow = new PopupWindow(menuView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		touchimg = (ImageView) menuView.findViewById(R.id.touchimage_view);
		touchimg.setImageDrawable(drawable);
		// A background drawable is set so that outside touches reach the window and can dismiss
		// it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The display width is used as the horizontal offset for showAsDropDown, anchored on the
		// popup's own content view.
		int xPos = windowManager.getDefaultDisplay().getWidth();
		popupWindow.showAsDropDown(menuView, xPos, 0);
		popupWindow.update();
	}

	/**
	 * Sleeps 300 ms on a worker thread, then sends RELEASE_To_REFRESH, so the popup is dismissed
	 * on the main thread by mUIHandler.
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

}
