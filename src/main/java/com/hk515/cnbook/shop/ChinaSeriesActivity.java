/*
 * Lists the yearly periodical entries (YearBook) of one series in a pull-to-load list and lets the
 * user preview, order or subscribe to their issues. Pages of 30 rows come from
 * Shop_Methods.getMonthBook on plain background threads. The results are handed back to the main
 * thread through Handler-posted Runnables, which rebuild the adapter or append rows. Each row
 * first shows its first issue. Touching the cover shows it in a popup and rebinds the row to
 * another issue through updateView. The shared list, credentials, search text, the reused Intent
 * field and the adapter's issue index are read and written by both the UI callbacks and the worker
 * threads.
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
import android.util.DisplayMetrics;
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
 * Implements the list view's listener interface, so the list view calls onLoadMore when the user
 * pulls for the next page and onRefresh on refresh.
 */
public class ChinaSeriesActivity extends BaseActivity implements MyListViewOfShelf.IXListViewListener
{
	/**
	 * Current rows. Fetch threads replace this reference with a new result list, while mRunnable
	 * appends load-more pages into whatever instance the adapter already holds.
	 */
	private List<YearBook> list= new ArrayList<YearBook>();
	/**
	 * The page fetched by onLoadMore, kept here so mRunnable can append it on the main thread.
	 */
	private List<YearBook> tempList;
	/**
	 * Created on the main thread by init, onRestart and SubscribePeriodical; worker threads post
	 * runnable, SRunnable or rend through it so view updates run on the main thread.
	 */
	private Handler handler;
	Bitmap bitmap;
	Bitmap yearbitmap;
	private PopupWindow popupWindow;
	/**
	 * Message code that closePopupwin sends to mUIHandler to dismiss the cover popup.
	 */
	private static final int RELEASE_To_REFRESH = 0;
	private ImageView touchimg;
	/**
	 * Created on the main thread, so the popup is dismissed there even though closePopupwin's
	 * timer runs on a worker thread.
	 */
	private Handler mUIHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case RELEASE_To_REFRESH:

				popupWindow.setAnimationStyle(R.style.PopupAnimation);
				popupWindow.dismiss();
				break;
			}
		};
	};
	/**
	 * Drag bounds for newEventListener; onCreate fills them from the display metrics, taking 50
	 * pixels off the height.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Rebuilt each time a full load finishes with rows; it stays null until the first non-empty
	 * result arrives.
	 */
	private listAdapter adpter;
	public ProgressDialog pdDialog;
	private Handler mHandler;
	private PropertiesManage manage;
	private String message;
	private MyListViewOfShelf lv;
	private Button btn_search;
	private EditText et_search;
	public static Animation animation;
	/**
	 * One Intent shared by every click handler. Each click calls setClass and adds extras to the
	 * same instance, so extras from an earlier click stay on it unless the same key is written
	 * again.
	 */
	Intent intent = new Intent();
	/**
	 * Filter sent with every fetch, including load-more pages; only bind() changes it.
	 */
	private String searchName = "";
	/**
	 * Series id from the "seriesid" extra, 4 when the extra is absent.
	 */
	private int bookSeriesid = 0;
	private String userName = "";
	private String passWord = "";
	// 用户登录平台类型
	private int platformType = 1;
	/**
	 * 是否全年订阅
	 */
	private boolean isBookAllYear = false;

	/**
	 * Posted after the first load and after an onRestart reload. The footer is shown only for a
	 * full page, so 30 rows shows it and 12 rows hides it.
	 */
	private Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			pdDialog.dismiss();
			// An empty result only shows a toast; the previous adapter and footer are left as they
			// were.
			if (list.isEmpty())
			{
				MessShow("没有数据");
			} else
			{
				if (list.size() == 0)
				{
					lv.mFooterView.hide();
				} else if (list.size() < 30)
				{
					lv.mFooterView.hide();
				} else
				{
					lv.mFooterView.show();
				}
				// The adapter keeps this exact list instance, so a later mRunnable addAll on it
				// followed by notifyDataSetChanged shows the new rows.
				adpter = new listAdapter(list);
				lv.setAdapter(adpter);
				// The load-more listener is registered only once rows have arrived, so pulling for
				// more cannot start before the first page is shown.
				lv.setXListViewListener(ChinaSeriesActivity.this);
			}
		}
	};

	/**
	 * Posted after a search. Unlike runnable, it also hides the footer when the search returns no
	 * rows.
	 */
	private Runnable SRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			pdDialog.dismiss();
			if (list.size() == 0)
			{
				lv.mFooterView.hide();
				MessShow("没有数据！");

			} else
			{
				if (list.size() < 30)
				{
					lv.mFooterView.hide();
				} else
				{
					lv.mFooterView.show();
				}
				adpter = new listAdapter(list);
				lv.setAdapter(adpter);
				lv.setXListViewListener(ChinaSeriesActivity.this);
			}
		}
	};
	/**
	 * Posted after SubscribePeriodical gets a reply. It closes the loading dialog in every case
	 * and navigates only when the reply text exactly matches one of the two strings below; any
	 * other reply shows nothing further.
	 */
	private Runnable rend = new Runnable()
	{
		@Override
		public void run()
		{
			pdDialog.dismiss();
			if (message.equals("订阅书刊成功!") || message.equals("您已经订阅"))
			{
				Intent intent = new Intent();
				if(isBookAllYear)
				{
					finish();
				}else
				{
					intent.setClass(ChinaSeriesActivity.this, MainActivity.class);
					startActivity(intent);
				}
			}
		}
	};

	// 期刊系列的目录实体类定义
	public static final String SER_KEY = "com.shop.mouthser";
	/**
	 * Extra key under which a serialized MonthBook is passed to BookShop_directoryActivity.
	 */
	public static final String Dir_KEY = "com.shop.directory";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_chinese_series);
		// 判断登录信息是否为空
		manage = new PropertiesManage();
		// With no stored user, userName and passWord keep their empty initial values and are sent
		// like that with every fetch.
		UserLogin info = manage.GetUser();
		if (info != null)
		{
			userName = info.getLoginName();
			passWord = info.getPassword();
		}
		et_search = (EditText) findViewById(R.id.et_search);
		btn_search = (Button) findViewById(R.id.btn_series_search);
		Intent intent = getIntent();
		bookSeriesid = intent.getIntExtra("seriesid", 4);
		// Kept in a static field, so it outlives this activity instance.
		animation = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.anim_set);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels - 50;// 减去下面的操作栏
		// Must run after bookSeriesid and the credentials are set, because init's fetch thread
		// reads them.
		init();
		// Any edit shows the search button again; a search click hides it.
		et_search.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				btn_search.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		btn_search.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Reads the box before the thread starts, so the fetch uses the new search text.
				bind();
				btn_search.setVisibility(View.GONE);
				showLoading("提示", "正在加载中");
				if (list != null && list.size() >= 0)
				{
					// Clearing the shown list first keeps the rows and the data in step while the
					// search runs. notifyDataSetChanged is only called when rows existed, which is
					// also the only case in which adpter has been created.
					int mFlags = list.size();
					list.clear();
					if (mFlags > 0)
					{
						adpter.notifyDataSetChanged();
					}
					lv.mFooterView.hide();
					new Thread()
					{
						public void run()
						{
							super.run();
							// Always fetches positions 1 to 30 again, because a new search starts
							// from the first page.
							list = Shop_Methods.getMonthBook(bookSeriesid, searchName, userName, passWord, 1, 30);
							handler.post(SRunnable);
						};
					}.start();
				}
			}
		});
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Reloads only when the chinafresh value in PropertiesManage is set. It is removed first,
		// so each setting causes one reload.
		if (manage.getchinafresh() != null
				&& !"".equals(manage.getchinafresh()))
		{
			manage.Removerechinafresh();
			// A true result from IsConnection is treated as having no network, and no reload is
			// made.
			if (IsConnection())
			{
				MessShow("无法连接网络,请检查您的手机网络设置!");
			} else
			{
				// Credentials are read again so the reload uses whatever login is current at this
				// point.
				manage = new PropertiesManage();
				// 判断登录状态
				if (manage.IsLogin())
				{
					UserLogin info = manage.GetUser();
					userName = info.getLoginName();
					passWord = info.getPassword();
				}
				showLoading("提示", "正在加载中");
				if (list != null && !"".equals(list) && list.size() >= 0)
				{
					int mFlags = list.size();
					list.clear();
					if (mFlags > 0)
					{
						adpter.notifyDataSetChanged();
					}
					// A new main-thread Handler for the reload thread to post runnable through.
					handler = new Handler();
					new Thread()
					{
						@Override
						public void run()
						{
							super.run();
							list = Shop_Methods.getMonthBook(bookSeriesid,
									searchName, userName, passWord, 1, 30);
							handler.post(runnable);
						}
					}.start();
				}else
				{
					MessShow("没有数据！");
				}
			}
		}
	}

	// 初始化列表并加载数据
	public void init()
	{
		lv = (MyListViewOfShelf) findViewById(R.id.Chinese_series_lv);
		// Lets the list view offer pull-to-load-more, which ends in onLoadMore.
		lv.setPullLoadEnable(true);
		handler = new Handler();
		showLoading("提示", "正在加载中");
		new Thread()
		{
			@Override
			public void run()
			{
				super.run();
				// First page of 30, fetched off the main thread; the result is shown when runnable
				// runs.
				list = Shop_Methods.getMonthBook(bookSeriesid, searchName, userName, passWord, 1, 30);
				handler.post(runnable);
			}
		}.start();
		// onLoadMore posts through mHandler, so this must be set before the first load-more. That
		// holds because the listener is only registered after a load finishes.
		mHandler = new Handler();
	}

	private void bind()
	{
		// Surrounding spaces are trimmed, so text made only of spaces searches with an empty
		// string.
		searchName = et_search.getText().toString().trim();
	}

	/**
	 * Groups the views of one row. Both getView and updateView build a new one and look every view
	 * up again; no holder is stored on the row.
	 */
	private class ViewHolder
	{
		ImageView imageview, imagenew, imagefree;
		TextView txtname;
		TextView txtpostdate;
		Button reservation;
		Button experience;
		Button preview;
		TextView txtintroduction, haveorder;
		TextView txtprice;
	}

	/**
	 * @Title: listAdapter
	 * @Description: 适配器
	 */
	private class listAdapter extends BaseAdapter
	{
		/**
		 * Issue index used by the cover touch listeners. There is one value for the whole adapter,
		 * not one per row, and it starts at 1, the second issue.
		 */
		int monthids = 1;

		/**
		 * The list given at construction; getCount, getItem and the row bindings all read it.
		 */
		private List<YearBook> listadapt;

		public listAdapter(List<YearBook> listadapter)
		{
			this.listadapt = listadapter;
		}

		@Override
		public int getCount()
		{
			return listadapt.size();
		}

		@Override
		public Object getItem(int position)
		{
			return listadapt.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * 切换期数时，更新该行的所有控件
		 */
		private void updateView(int index, int monthid)
		{

			// Rebinds the visible row at index to issue monthid and replaces its listeners. The
			// one-element arrays let the anonymous listeners below read values set later in this
			// method. The row is found by subtracting the first visible position from index, so
			// the row must currently be on screen.
			final int[] bookmonthid = new int[2];
			final MonthBook[] month = new MonthBook[1];
			// 得到第一个显示行位置
			int visiblePos = lv.getFirstVisiblePosition();
			// 根据需要修改的项目的位置，调用相应的 View
			View view = lv.getChildAt(index - visiblePos);
			ViewHolder holder = new ViewHolder();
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
			final ViewHolder holder2 = holder;

			// For example, a year with issues [Jan, Feb, Mar] and monthid 2 binds Mar's date,
			// price and free or subscribe state.
			final YearBook docactinfo = listadapt.get(index);
			final List<MonthBook> listmonth = docactinfo.getMonthlist();
			// When monthid is outside the issue list, the issue fields keep their old values,
			// month[0] stays null and bookmonthid[0] stays 0, while the year fields and listeners
			// are still rebound.
			if (listmonth.size() > 0&&monthid<listmonth.size())
			{
				month[0] = listmonth.get(monthid);
				final MonthBook finalmonth = month[0];
				bookmonthid[0] = finalmonth.getMonthId();
				if (month[0].getIsfiee() == 1)
				{
					holder.imagefree.setVisibility(View.VISIBLE);
					holder.reservation.setVisibility(View.GONE);
				} else
				{
					holder.reservation.setVisibility(View.VISIBLE);
					holder.imagefree.setVisibility(View.GONE);
					if (month[0].isSubscribe())
					{
						holder.reservation.setText("已订阅");
					} else
					{
						holder.reservation.setText("订阅本期");
					}
				}
				if (month[0].isMonthIsnew())
				{
					if (holder.imagenew != null)
						holder.imagenew.setVisibility(View.VISIBLE);
				}
				if (month[0].isMonthIsnew() == false)
				{
					if (holder.imagenew != null)
						holder.imagenew.setVisibility(View.GONE);
				}
				holder.txtpostdate.setText(month[0].getBookmonth());
				// 期刊单价
				float totals = Float.valueOf(month[0].getMonthPrice());
				// The pattern gives at least one integer digit and exactly two decimals, so a
				// price of "12.5" shows as 12.50 and "0" shows as 0.00.
				DecimalFormat fnum = new DecimalFormat("##0.00");
				String payPrice = fnum.format(totals);
				holder.txtprice.setText("单价：￥" + payPrice);
			}
			// 如果开放了购买全年，则显示全年按钮
			if (docactinfo.isOpenandroidyearprice())
			{
				// A year already bought in full hides the full-year button and shows the year
				// label instead. Not opening full-year purchase hides the button regardless.
				if (docactinfo.isIsSubscribedFullYear())
				{
					holder.experience.setVisibility(View.GONE);
					holder.haveorder.setVisibility(View.VISIBLE);
					holder.haveorder.setText("已订阅" + docactinfo.getBookYear()
							+ "全年");
				} else
				{
					holder.experience.setVisibility(View.VISIBLE);
				}
			} else
			{
				holder.experience.setVisibility(View.GONE);
			}
			holder.txtname.setText(docactinfo.getYeartitle());
			holder.txtintroduction.setText(docactinfo.getYearintroduction());
			// Opens the issue directory for the issue this row is switched to, read from listmonth
			// at click time.
			holder.preview.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					MonthBook month = listmonth.get(monthid);
					intent.setClass(getApplication(),
							BookShop_directoryActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable(Dir_KEY, month);
					intent.putExtras(mBundle);// 把数据放入Intent里
					startActivity(intent);
				}
			});
			// Single-issue order (ordertype 1). It requires a logged-in user whose experience
			// state is "2", and it does nothing when the button already reads as subscribed.
			holder.reservation.setOnClickListener(new OnClickListener()
			{
				// 判断登录
				@Override
				public void onClick(View v)
				{
					manage = new PropertiesManage();
					// 判断登录状态
					if (manage.IsLogin())
					{
						UserLogin info = manage.GetUser();
						if (info.getIsExperienceState().equals("2"))
						{
							// The button's own text serves as the subscription flag here, since it
							// was set from isSubscribe above.
							if (holder2.reservation.getText().equals("已订阅"))
							{
							} else
							{
								if (docactinfo.isOpenandroidyearprice())
								{
									intent.setClass(ChinaSeriesActivity.this,
											BookShopOrderActivity.class);
									Bundle mBundle = new Bundle();
									mBundle.putSerializable(SER_KEY, docactinfo);// 把数据放入Intent里
									intent.putExtras(mBundle);
									// bookmonthid[0] is the id of the issue shown at bind time; 0
									// if monthid was out of range.
									intent.putExtra("bookmonthid", bookmonthid[0]);
									intent.putExtra("ordertype", 1);
									startActivity(intent);
								}
								else
								{
									// Without full-year purchase, an order is only opened when the
									// year has at least one issue.
									if (docactinfo.getMonthlist().size()<1)
									{
									}
									else
									{
										intent.setClass(ChinaSeriesActivity.this,
												BookShopOrderActivity.class);
										Bundle mBundle = new Bundle();
										mBundle.putSerializable(SER_KEY, docactinfo);// 把数据放入Intent里
										intent.putExtras(mBundle);
										intent.putExtra("bookmonthid", bookmonthid[0]);
										intent.putExtra("ordertype", 1);
										startActivity(intent);
									}
								}
							}
						} else
						{
							Toast.makeText(ChinaSeriesActivity.this,
									R.string.user_state, Toast.LENGTH_SHORT)
									.show();
						}

					} else
					{
						// 转回至登录界面
						Shopdialog(UserLoginAct.class);

					}

				}

			});
			// 全年订阅
			holder.experience.setOnClickListener(new OnClickListener()
			{
				// 判断登录
				@Override
				public void onClick(View v)
				{
					// Full-year order (ordertype 2) for the same YearBook. It also requires a
					// logged-in user with experience state "2" and full-year purchase being open.
					manage = new PropertiesManage();
					// 判断登录状态
					if (manage.IsLogin())
					{
						UserLogin info = manage.GetUser();
						if (info.getIsExperienceState().equals("2"))
						{
							if (docactinfo.isOpenandroidyearprice())
							{
								intent.setClass(ChinaSeriesActivity.this,
										BookShopOrderActivity.class);
								Bundle mBundle = new Bundle();
								mBundle.putSerializable(SER_KEY, docactinfo);
								intent.putExtra("bookmonthid", bookmonthid[0]);
								intent.putExtra("ordertype", 2);
								intent.putExtras(mBundle);
								startActivity(intent);
							} else
							{
							}
						} else
						{
							Toast.makeText(ChinaSeriesActivity.this,
									R.string.user_state, Toast.LENGTH_SHORT)
									.show();
						}

					} else
					{
						// 转回至登录界面
						Shopdialog(UserLoginAct.class);

					}

				}

			});
			holder.imagefree.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					// Subscribes to the shown free issue straight away through
					// SubscribePeriodical, with no order screen.
					manage = new PropertiesManage();
					List<String> bookidlist = new ArrayList<String>();
					if (bookidlist.size() > 0)
					{
						bookidlist.clear();
					}
					// 判断登录状态
					if (manage.IsLogin())
					{
						UserLogin info = manage.GetUser();
						// The fields are refreshed because SubscribePeriodical's worker thread
						// reads userName and passWord, not the local info.
						userName = info.getLoginName();
						passWord = info.getPassword();
						if (info.getIsExperienceState().equals("2"))
						{
							// The issue id goes to the server as its decimal string.
							bookidlist.add(month[0].getMonthId() + "");
							SubscribePeriodical(bookidlist, docactinfo.getYearid());

						} else
						{
							Toast.makeText(ChinaSeriesActivity.this,
									R.string.user_state, Toast.LENGTH_SHORT)
									.show();
						}

					} else
					{
						// 转回至登录界面
						Shopdialog(UserLoginAct.class);

					}

				}
			});
			holder.imageview.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					// A cover click only subscribes when the shown issue is free; for paid issues
					// the click does nothing.
					if (month[0].getIsfiee() == 1)
					{

						manage = new PropertiesManage();
						List<String> bookidlist = new ArrayList<String>();
						if (bookidlist.size() > 0)
						{
							bookidlist.clear();
						}
						// 判断登录状态
						if (manage.IsLogin())
						{

							UserLogin info = manage.GetUser();
							userName = info.getLoginName();
							passWord = info.getPassword();
							if (info.getIsExperienceState().equals("2"))
							{
								bookidlist.add(month[0].getMonthId() + "");
								SubscribePeriodical(bookidlist, docactinfo.getYearid());

							} else
							{
								Toast.makeText(ChinaSeriesActivity.this,
										R.string.user_state,
										Toast.LENGTH_SHORT).show();
							}

						} else
						{
							// 转回至登录界面
							Shopdialog(UserLoginAct.class);

						}
					}

				}

			});
			// On press, for a year with more than one issue, the current cover is shown in a popup
			// and the row advances to the next issue, wrapping to 0. With 3 issues, monthids goes
			// 1, 2, 0, 1 and so on. updateView then installs a new listener, and closePopupwin
			// hides the popup after about 300 ms.
			holder.imageview.setOnTouchListener(new OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						final Drawable d = holder2.imageview.getDrawable();
						if (listmonth.size() > 1)
						{
							openPopupwin(d);
							if (monthids < (listmonth.size()-1))
							{
								monthids += 1;
								adpter.updateView(index, monthids);
								closePopupwin();

							} else
							{
								monthids = 0;
								adpter.updateView(index, monthids);
								closePopupwin();
							}
						}
						break;
					}
					// Returning false leaves the event unconsumed, so the click listener above
					// still gets the same tap.
					return false;
				}
			});

		}

		/**
		 * Inflates a fresh row on every call and ignores convertView. It binds the year and its
		 * first issue (index 0), and every click listener targets that first issue until
		 * updateView rebinds the row.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent)
		{
			final YearBook docactinfo = listadapt.get(position);
			// A local array rather than a plain int so the click listeners below can read
			// bookmonthid[0].
			int[] bookmonthid = new int[2];
			final ViewHolder holder = new ViewHolder();
			convertView = LayoutInflater.from(ChinaSeriesActivity.this)
					.inflate(R.layout.book_shop_item, null);
			holder.imagenew = (ImageView) convertView
					.findViewById(R.id.img_news);
			holder.txtname = (TextView) convertView.findViewById(R.id.txtname);
			holder.txtintroduction = (TextView) convertView
					.findViewById(R.id.txtintroduction);
			holder.txtpostdate = (TextView) convertView
					.findViewById(R.id.txtpostdate);
			holder.imageview = (ImageView) convertView
					.findViewById(R.id.imageViewtouch);
			holder.preview = (Button) convertView.findViewById(R.id.btn_preview);
			holder.reservation = (Button) convertView
					.findViewById(R.id.btn_reservation);
			holder.txtprice = (TextView) convertView
					.findViewById(R.id.txtprice);
			holder.experience = (Button) convertView
					.findViewById(R.id.btn_experience);
			// Title and introduction come from the year, so they stay the same when the issue is
			// switched.
			holder.txtname.setText(docactinfo.getYeartitle());
			holder.txtintroduction.setText(docactinfo.getYearintroduction());
			holder.imagefree = (ImageView) convertView
					.findViewById(R.id.freeimage);
			holder.haveorder = (TextView) convertView
					.findViewById(R.id.haveorder);
			/* 从实体类中取出月份列表 */

			final List<MonthBook> listm = docactinfo.getMonthlist();
			/* 判断实体类中月份不为0 */
			if (listm.size() > 0)
			{

				final MonthBook month = listm.get(0);
				bookmonthid[0] = month.getMonthId();

				// A free issue shows the free badge instead of the subscribe button; a paid one
				// shows the button labelled by its subscription state.
				if (month.getIsfiee() == 1)
				{
					holder.imagefree.setVisibility(View.VISIBLE);
					holder.reservation.setVisibility(View.GONE);
				} else
				{
					holder.reservation.setVisibility(View.VISIBLE);
					holder.imagefree.setVisibility(View.GONE);
					if (month.isSubscribe())
					{
						holder.reservation.setText("已订阅");
					} else
					{
						holder.reservation.setText("订阅本期");
					}
				}

				if (month.isMonthIsnew())
				{
					if (holder.imagenew != null)
						holder.imagenew.setVisibility(View.VISIBLE);
				}

				if (month.isMonthIsnew() == false)
				{
					if (holder.imagenew != null)
						holder.imagenew.setVisibility(View.GONE);
				}

				holder.txtpostdate.setText(month.getBookmonth());
				// 期刊单价
				float totals = Float.valueOf(month.getMonthPrice());
				DecimalFormat fnum = new DecimalFormat("##0.00");
				String payPrice = fnum.format(totals);
				holder.txtprice.setText("单价：￥" + payPrice);
			}
			// 如果开放了购买全年，则显示全年按钮
			if (docactinfo.isOpenandroidyearprice())
			{
				if (docactinfo.isIsSubscribedFullYear())
				{
					holder.experience.setVisibility(View.GONE);
					holder.haveorder.setVisibility(View.VISIBLE);
					holder.haveorder.setText("已订阅" + docactinfo.getBookYear()
							+ "全年");
				} else
				{
					holder.experience.setVisibility(View.VISIBLE);
				}
			} else
			{
				holder.experience.setVisibility(View.GONE);
			}
			/* 得到照片后，设置新的imageview */

			String ImagPath1 = docactinfo.getYearimage().toString();
			// A non-empty path goes through the inherited GetPucUrl before ImageLoader loads it
			// with getOptionsBook; an empty path shows the bundled book image.
			if (ImagPath1 != null && !ImagPath1.equals(""))
			{
				String imgPath1 = GetPucUrl(ImagPath1);
				ImageLoader.getInstance().displayImage(imgPath1,
						holder.imageview, getOptionsBook());
			} else
			{
				holder.imageview.setImageResource(R.drawable.book);
			}
			/* 简介框的点击事件 */
			holder.txtintroduction.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Passes the title and the full introduction text to the introduction screen
					// as plain string extras.
					intent.setClass(ChinaSeriesActivity.this,
							BookShop_IntroductionActivity.class);
					intent.putExtra("title", docactinfo.getYeartitle());
					intent.putExtra("context", docactinfo.getYearintroduction());
					startActivity(intent);
				}
			});
			/* 预览的点击事件 */

			holder.preview.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Nothing happens for a year without issues; otherwise the directory of the
					// first issue opens.
					if (listm.size() > 0)
					{
						MonthBook month = listm.get(0);
						intent.setClass(getApplication(),
								BookShop_directoryActivity.class);

						Bundle mBundle = new Bundle();
						mBundle.putSerializable(Dir_KEY, month);

						intent.putExtras(mBundle);// 把数据放入Intent里
						startActivity(intent);
					} else
					{

					}
				}
			});
			/*
			 * 预定的点击事件
			 */
			holder.reservation.setOnClickListener(new OnClickListener()
			{
				// 判断登录
				@Override
				public void onClick(View v)
				{
					manage = new PropertiesManage();
					// 判断登录状态
					if (manage.IsLogin())
					{
						UserLogin info = manage.GetUser();
						if (info.getIsExperienceState().equals("2"))
						{
							// Same rule as in updateView: a button already reading as subscribed
							// ignores the click.
							if (holder.reservation.getText().equals("已订阅"))
							{
							} else
							{
								if (docactinfo.isOpenandroidyearprice())
								{
									intent.setClass(ChinaSeriesActivity.this,
											BookShopOrderActivity.class);
									Bundle mBundle = new Bundle();
									mBundle.putSerializable(SER_KEY, docactinfo);// 把数据放入Intent里
									intent.putExtras(mBundle);
									intent.putExtra("bookmonthid", bookmonthid[0]);

									intent.putExtra("ordertype", 1);
									startActivity(intent);
								} else
								{
									// Without full-year purchase, an order is opened only when the
									// year has at least one issue.
									if (docactinfo.getMonthlist().size()<1)
									{
									} else
									{
										intent.setClass(
												ChinaSeriesActivity.this,
												BookShopOrderActivity.class);
										Bundle mBundle = new Bundle();
										mBundle.putSerializable(SER_KEY,
												docactinfo);// 把数据放入Intent里
										intent.putExtras(mBundle);
										intent.putExtra("bookmonthid",
												bookmonthid[0]);
										intent.putExtra("ordertype", 1);
										startActivity(intent);
									}
								}
							}
						} else
						{
							Toast.makeText(ChinaSeriesActivity.this,
									R.string.user_state, Toast.LENGTH_SHORT)
									.show();
						}

					} else
					{
						// 转回至登录界面
						Shopdialog(UserLoginAct.class);

					}

				}

			});
			// 全年订阅
			holder.experience.setOnClickListener(new OnClickListener()
			{
				// 判断登录
				@Override
				public void onClick(View v)
				{
					manage = new PropertiesManage();
					// 判断登录状态
					if (manage.IsLogin())
					{
						UserLogin info = manage.GetUser();
						if (info.getIsExperienceState().equals("2"))
						{
							// Full-year order (ordertype 2), reached only after the same login and
							// experience-state checks.
							if (docactinfo.isOpenandroidyearprice())
							{
								intent.setClass(ChinaSeriesActivity.this,
										BookShopOrderActivity.class);
								Bundle mBundle = new Bundle();
								mBundle.putSerializable(SER_KEY, docactinfo);
								intent.putExtras(mBundle);
								intent.putExtra("bookmonthid", bookmonthid[0]);
								intent.putExtra("ordertype", 2);
								startActivity(intent);
							} else
							{
							}
						} else
						{
							Toast.makeText(ChinaSeriesActivity.this,
									R.string.user_state, Toast.LENGTH_SHORT)
									.show();
						}

					} else
					{
						// 转回至登录界面
						Shopdialog(UserLoginAct.class);

					}

				}

			});
			/* 点击免费标记时订阅本期 */
			holder.imagefree.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					MonthBook month = null;
					ArrayList<String> bookidlist = new ArrayList<String>();
					// Takes the first issue when the year has any; the free badge is only made
					// visible in that case.
					if (listm.size() > 0)
					{
						month = listm.get(0);
					}
					if (bookidlist.size() > 0)
					{
						bookidlist.clear();
					}
					manage = new PropertiesManage();
					// 判断登录状态
					if (manage.IsLogin())
					{
						UserLogin info = manage.GetUser();
						userName = info.getLoginName();
						passWord = info.getPassword();

						if (info.getIsExperienceState().equals("2"))
						{
							bookidlist.add(month.getMonthId() + "");
							SubscribePeriodical(bookidlist,
									docactinfo.getYearid());
						}

						else
						{
							Toast.makeText(ChinaSeriesActivity.this,
									R.string.user_state, Toast.LENGTH_SHORT)
									.show();
						}

					} else
					{
						// 转回至登录界面
						Shopdialog(UserLoginAct.class);

					}
				}
			});
			holder.imageview.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{

					MonthBook month = null;
					ArrayList<String> bookidlist = new ArrayList<String>();
					if (listm.size() > 0)
					{
						month = listm.get(0);
						if (month != null)
						{
							// Only a free first issue is subscribed by a cover click; paid issues
							// ignore it.
							if (month.getIsfiee() == 1)
							{
								if (bookidlist.size() > 0)
								{
									bookidlist.clear();
								}
								manage = new PropertiesManage();
								// 判断登录状态
								if (manage.IsLogin())
								{
									UserLogin info = manage.GetUser();
									userName = info.getLoginName();
									passWord = info.getPassword();
									if (info.getIsExperienceState().equals("2"))
									{
										bookidlist.add(month.getMonthId() + "");
										SubscribePeriodical(bookidlist,
												docactinfo.getYearid());

									} else
									{
										Toast.makeText(
												ChinaSeriesActivity.this,
												R.string.user_state,
												Toast.LENGTH_SHORT).show();
									}

								} else
								{
									// 转回至登录界面
									Shopdialog(UserLoginAct.class);

								}
							}
						}

					}

				}

			});
			// First press on a cover with more than one issue: the popup shows the current cover
			// and the row is bound to issue monthids without advancing it. With 3 issues and
			// monthids at 1, the first press shows the second issue, and later presses go through
			// the advancing listener that updateView installs.
			holder.imageview.setOnTouchListener(new OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{

					case MotionEvent.ACTION_DOWN:
						Drawable d = holder.imageview.getDrawable();
						if (listm.size() > 1)
						{
							if (monthids<listm.size()) {
								openPopupwin(d);
								adpter.updateView(position, monthids);
								closePopupwin();
							}
						}
						break;
					case MotionEvent.ACTION_UP:

						break;
					}
					// Unconsumed, so the click listener above also runs for the same tap.
					return false;
				}
			});
			return convertView;
		}

	};

	/**
	 * 上拉加载更多
	 */
	private Runnable mRunnable = new Runnable()
	{
		// Appends the fetched page to the list the adapter holds, redraws, then stops the
		// load-more spinner. The footer then follows the page size: a page of 30 keeps it shown,
		// and a shorter page hides it because no further page is expected.
		public void run()
		{
			list.addAll(tempList);
			adpter.notifyDataSetChanged();
			onLoad();
			if (tempList.size() == 0)
			{
				lv.mFooterView.hide();
			} else if (tempList.size() < 30)
			{
				lv.mFooterView.hide();
			} else
			{
				lv.mFooterView.show();
			}
		};
	};

	/**
	 * Pull-to-refresh does nothing here; a reload only comes from a search or onRestart.
	 */
	public void onRefresh()
	{
	}

	/**
	 * Stops the list view's loading state and sets the footer from the total row count. mRunnable
	 * sets the footer again straight after, from the page size.
	 */
	private void onLoad()
	{
		lv.stopLoadMore();
		if (list.size() == 0)
		{
			lv.mFooterView.hide();
		} else if (list.size() < 30)
		{
			lv.mFooterView.hide();
		} else
		{
			lv.mFooterView.show();
		}
	}

	/**
	 * Requests the next 30 positions after the rows already shown. For example, with 30 rows
	 * startsize is 31 and endsize is 60; with 60 rows it asks for 61 to 90.
	 */
	public void onLoadMore()
	{
		new Thread()
		{
			public void run()
			{
				super.run();
				// Positions start at 1 while list.size() counts from 0, hence the +1.
				int startsize = list.size() + 1;
				int endsize = startsize + 30 - 1;
				tempList = Shop_Methods.getMonthBook(bookSeriesid, searchName,
						userName, passWord, startsize, endsize);
				// Handed to the main thread, because mRunnable changes the adapter's list and the
				// views.
				mHandler.post(mRunnable);
			}
		}.start();
	}

	/**
	 * Each call creates a new dialog and replaces pdDialog, so the runnables dismiss only the most
	 * recent one.
	 */
	@Override
	public void showLoading(String title, String Content)
	{
		// The dialog is built on getParent() when this activity runs inside a parent activity, else
		// on itself.
		pdDialog = new ProgressDialog(getParent() != null ? getParent() : this);
		pdDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdDialog.setTitle(title);
		pdDialog.setMessage(Content);
		pdDialog.setIndeterminate(true);
		// The user can back out of the spinner, for example when a request never returns.
		pdDialog.setCancelable(true);
		pdDialog.show();

	}

	@Override
	public void MessShow(String msg)
	{
		// Short toast on this activity.
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 当图片大时，触摸图片出现大图
	 * 
	 * @param bitmap
	 */
	private void openPopupwin(Drawable bitmap)
	{
		// Builds a full-screen, focusable popup that shows the touched cover. The image can be
		// dragged by newEventListener, and touches outside close the popup.
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup menuView = (ViewGroup) inflater.inflate(
				R.layout.touchview, null, true);
		popupWindow = new PopupWindow(menuView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		touchimg = (ImageView) menuView.findViewById(R.id.touchimage_view);
		touchimg.setImageDrawable(bitmap);
		touchimg.setOnTouchListener(newEventListener);
		// A background drawable is set so the popup can be closed by an outside touch or the back
		// key.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Screen width in pixels, used as the horizontal offset for showAsDropDown.
		int xPos = windowManager.getDefaultDisplay().getWidth();

		popupWindow.showAsDropDown(menuView, xPos, 0);
		popupWindow.update();
	}

	/**
	 * Waits 300 ms on a worker thread, then sends RELEASE_To_REFRESH to mUIHandler, which
	 * dismisses whichever popup popupWindow refers to at that moment.
	 */
	private void closePopupwin()
	{

		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					Thread.sleep(300);
					Message msg = mUIHandler.obtainMessage(RELEASE_To_REFRESH);
					msg.obj = " " + System.currentTimeMillis();
					msg.sendToTarget();

				} catch (InterruptedException e)
				{
					// If the sleep is interrupted, no message is sent and the popup stays open.
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * 图片的拖动
	 */
	private View.OnTouchListener newEventListener = new View.OnTouchListener()
	{
		// Raw screen position of the previous event, used to get each move's delta.
		int lastX;
		int lastY;
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				lastX = (int) event.getRawX(); // 获取触摸事件触摸位置的原始X坐标
				lastY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// The offset since the last event; moving the finger from x=100 to x=130 shifts
				// the view 30 pixels right.
				int dx = (int) event.getRawX() - lastX;
				int dy = (int) event.getRawY() - lastY;
				int l = v.getLeft() + dx;
				int b = v.getBottom() + dy;
				int r = v.getRight() + dx;
				int t = v.getTop() + dy;
				// 下面判断移动是否超出屏幕
				if (l < 0)
				{
					// Each edge is clamped and the opposite edge is recomputed from the view size
					// to keep it unchanged. With screenWidth 1080, width 400 and r of 1150, r
					// becomes 1080 and l becomes 680.
					l = 0;
					r = l + v.getWidth();
				}
				if (t < 0)
				{
					t = 0;
					b = t + v.getHeight();
				}
				if (r > screenWidth)
				{
					r = screenWidth;
					l = r - v.getWidth();
				}
				if (b > screenHeight)
				{
					b = screenHeight;
					t = b - v.getHeight();
				}
				// Places the view directly; a later layout pass of its parent can move it back.
				v.layout(l, t, r, b);
				// Stored after every move so the next delta is measured from here, not from the
				// first press.
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				v.postInvalidate();

				break;
			case MotionEvent.ACTION_UP:
				break;

			default:
				break;
			}
			// Consumes every event, so the image gets the whole gesture.
			return true;
		}

	};

	/**
	 * 点击订阅
	 * 
	 * @param list
	 *            订阅的期刊id列表
	 * @param cateid
	 *            期刊系列的年份id
	 */
	protected void SubscribePeriodical(final List<String> list, final int cateid)
	{
		// Subscribes to the given issue ids under year cateid off the main thread, then posts rend
		// with the server's reply text in message.
		showLoading("提示", "正在加载，请稍候");
		// A fresh main-thread Handler for this request's reply.
		handler = new Handler();
		new Thread()
		{
			@Override
			public void run()
			{
				super.run();
				try
				{
					// The credentials are read from the fields at this point, which the click
					// handlers refresh before calling.
					message = Shop_Methods.getOrder(userName, passWord,
							platformType, list, cateid,
							isBookAllYear, 0);
					handler.post(rend);

				} catch (Exception e)
				{
					// On an exception rend is not posted, so the loading dialog stays open until
					// the user cancels it.
					e.printStackTrace();
				}
			}
		}.start();
	}
}
