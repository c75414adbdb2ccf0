/*
 * Shows the user's bookshelf as a two-column list and lets the user open, page through and delete
 * the books on it. The list has one of two sources: the records held by DownloadManager (noLogin,
 * mFilter 2, where a tap opens the local PDF) or pages from the Bookcase/GetMyBookCaseList service
 * (Login, mFilter 1, where a tap opens BookShelfDetailActivity). Which source is used depends on
 * the login state and on IsConnection(). A connectivity receiver and onRestart reload the list
 * when either of those changes. Every request carries one tag, so onStop can cancel them all. The
 * shared list field, the adapter and flags such as editStatus, noClick and isDelete tie the title
 * button, the rows and the delete callbacks together.
 */
package com.hk515.cnbook.shelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.artifex.mupdf.MuPDFActivity;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.MyApplication;
import com.hk515.cnbook.R;
import com.hk515.cnbook.db.DBHelpers;
import com.hk515.cnbook.download.BookInfo;
import com.hk515.cnbook.download.DownloadInfo;
import com.hk515.cnbook.download.DownloadManager;
import com.hk515.cnbook.user.UserLoginActivity;
import com.hk515.common.HKAppConstant;
import com.hk515.entivity.BookShelfInfo;
import com.hk515.entivity.UserLoginInfo;
import com.hk515.util.Encryption;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.PropertiesManage;
import com.hk515.util.UnZipBag;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;
import com.hk515.view.MyListViewOfShelf;
import com.hk515.view.MyListViewOfShelf.IXListViewListener;
import com.hk515.view.ShowDialogView;
import com.hk515.view.ShowDialogView.dialogOnClick;
import com.lidroid.xutils.exception.DbException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Is its own listener for the first page of server results; onLoadMore and deleteBooks use their
 * own anonymous listeners.
 */
public class BookShelfActivity extends BaseActivity implements
		IXListViewListener, com.android.volley.Response.Listener<JSONObject>,
		com.android.volley.Response.ErrorListener {

	/**
	 * Sent as credentials in every request; they stay "0" until a logged-in user's values are
	 * copied in by prepareView or onRestart.
	 */
	private String Username = "0", Password = "0";
	/**
	 * Holds only the latest page returned by onLoadMore; its size decides whether the footer stays
	 * visible.
	 */
	private List<BookShelfInfo> tempList;
	private TextView mTitleView;
	private MyListViewOfShelf lv;
	public static int displayWidth;
	public static int displayHeight;

	/**
	 * The one list that every loader replaces or fills; the adapter holds the same reference, so
	 * removing from it and calling notifyDataSetChanged is enough to refresh the rows.
	 */
	private List<BookShelfInfo> list;
	private Button btn_denglu;
	private ShlefAdapter adapter;
	private Context mAppContext;
	private DownloadManager downloadManager;
	private DBHelpers helpers;
	private PropertiesManage manage;
	private UnZipBag unZipBag;
	/**
	 * Set to true only in prepareView, when the activity was created with a logged-in user; it
	 * gates the reload rules in onRestart and the connectivity receiver.
	 */
	private boolean mIsLogin = false;
	/**
	 * 2 means the rows came from local storage, so a tap opens the PDF; 1 means they came from the
	 * server, so a tap opens the details screen.
	 */
	private int mFilter = 0;
	private SharedPreferences mPerferences;

	/**
	 * Tracks the source in use: 0 when not logged in, 1 after Login() (server), 2 after noLogin()
	 * while logged in (local). The connectivity receiver reads it to decide which way to switch.
	 */
	private int flags = 1;
	/**
	 * Time of the first back press; a second press within 2000 ms of it leaves the app.
	 */
	private long exitTime = 0;
	/**
	 * Set to 0 when a PDF is launched (and while one is unpacked) and back to 1 in onRestart, so
	 * repeated taps cannot open a second reader in the meantime.
	 */
	private int mflags = 1;
	/**
	 * Holds EDIT (1) or FINISH (2). EDIT allows taps and paging; FINISH means the delete buttons
	 * are shown and the title reads "完成".
	 */
	private int editStatus = EDIT;
	private static final int EDIT = 1;
	private static final int FINISH = 2;
	private Handler mHandler;
	private String UserID = "";
	/**
	 * Filled from helpers.selectBookShelfInfo() each time a server book with a prompt is tapped.
	 */
	List<BookInfo> li = new ArrayList<BookInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or requesting the window feature fails.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_shelf);
		mAppContext = getApplicationContext();
		this.downloadManager = new DownloadManager(mAppContext);
		this.helpers = new DBHelpers(mAppContext);
		this.unZipBag = new UnZipBag();
		// Runs before the receiver is registered and the click handler is attached, so the first
		// load has already started by then.
		prepareView();

		// 注册网络改变需要的BroadcastReceiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(connectionReceiver, intentFilter);
		prepareClick();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Resets the edit and PDF-launch state each time the activity comes back, so the user
		// returns to normal browse mode.
		this.isDelete = false;
		this.mflags = 1;
		// A new PropertiesManage is read so that a login or logout made in another screen is
		// picked up here.
		this.manage = new PropertiesManage();
		this.isLogin = this.manage.IsLogin();
		this.editStatus = EDIT;
		if (isLogin) {
			setText(R.id.title_right, "编辑");
			UserLoginInfo info = this.manage.GetUser();
			this.Username = info.getLoginName();
			this.Password = info.getPassword();
			this.UserID = info.getId();
			// If the activity was created while logged in, the list is reloaded only when
			// "Magazine_newFlags" has been set; the flag is cleared first so the reload happens
			// once.
			if (mIsLogin) {
				mPerferences = getSharedPreferences("Magazine_newFlags", Context.MODE_PRIVATE);
				boolean Magazine_newFlags = mPerferences.getBoolean(
						"Magazine_newFlags", false);
				if (Magazine_newFlags) {
					mPerferences.edit().putBoolean("Magazine_newFlags", false)
							.commit();
					lv.dismissFooterView();
					// Clears the old rows before the reload, and notifies the adapter only if
					// something was actually removed.
					if (list != null && !"".equals(list) && list.size() >= 0) {
						int mFlags = list.size();
						list.clear();
						if (mFlags > 0) {
							adapter.notifyDataSetChanged();
						}
					}
					// When IsConnection() returns true, the list is read from local storage (flags
					// 2); otherwise the first server page is requested (flags 1).
					if (IsConnection()) {
						this.flags = 2;
						noLogin();
					} else {
						this.flags = 1;
						Login();
					}
				}
			} else {

				lv.dismissFooterView();
				if (list != null && !"".equals(list) && list.size() >= 0) {
					int mFlags = list.size();
					list.clear();
					if (mFlags > 0) {
						adapter.notifyDataSetChanged();
					}
				}
				if (IsConnection()) {
					this.flags = 2;
					noLogin();
				} else {
					this.flags = 1;
					Login();
				}
			}

		} else {
			this.flags = 0;
			setText(R.id.title_right, "登录");
			// A user who was logged in at creation and is not logged in now gets the local list
			// reloaded.
			if (mIsLogin) {
				lv.dismissFooterView();
				if (list != null && !"".equals(list) && list.size() >= 0) {
					int mFlags = list.size();
					list.clear();
					if (mFlags > 0) {
						adapter.notifyDataSetChanged();
					}
				}
				noLogin();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Every request in this class is tagged with the simple class name, so this drops all
		// pending callbacks once the screen is no longer visible.
		if (VolleyTool.getInstance(BookShelfActivity.this).getmRequestQueue() != null) {
			VolleyTool.getInstance(BookShelfActivity.this)
					.getmRequestQueue()
					.cancelAll(BookShelfActivity.class.getSimpleName());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (connectionReceiver != null) {
			unregisterReceiver(connectionReceiver);
		}
		mHandler.removeCallbacks(RunNoCon);
		mHandler.removeCallbacks(RunCon);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// Only the first ACTION_DOWN of a back press counts; repeats and other keys go to the
		// default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			// Example: a press at t=0 shows the toast and stores 0; a press at t=1500 is within
			// 2000 ms and exits, while a press at t=2500 shows the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Sends the user to the home screen before MyApplication.exit() runs.
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				MyApplication.getInstance().exit();
			}
			// The back event is consumed in both branches, so the activity is never finished by
			// the default back handling.
			flag = true;
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Paging is ignored while the delete buttons are showing.
		if (editStatus == EDIT) {
			lv.showLoading();
			tempList = new ArrayList<BookShelfInfo>();
			final String Url = getRequestUrl();
			// The page window is 1-based and 6 items long; for example, with 6 books already
			// loaded the next request covers 7 to 12.
			int StartIndex = (list.size()) + 1;
			int EndIndex = StartIndex + 6 - 1;
			JSONObject object = getRequestObject(StartIndex, EndIndex);
			MyJsonObjectRequest req = new MyJsonObjectRequest(Method.POST, Url,
					object, new com.android.volley.Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							tempList = getList(response);
							list.addAll(tempList);
							adapter.notifyDataSetChanged();
							lv.dismissLoading();
							// An empty or short page (fewer than 6) means the server has no more,
							// so the footer is hidden; a full page keeps it for the next load.
							if (tempList.size() == 0) {
								lv.dismissFooterView();

							} else if (tempList.size() < 6) {
								lv.dismissFooterView();

							} else {
								lv.showFooterView();
							}
						}
					}, new com.android.volley.Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							lv.dismissLoading();
							MessShow(VolleyErrorHelper.getMessage(error,
									BookShelfActivity.this));
						}
					});
			req.setTag(BookShelfActivity.class.getSimpleName());
			VolleyTool.getInstance(BookShelfActivity.this).getmRequestQueue()
					.add(req);
		}
	}

	/**
	 * Runs on the main thread after noLogin's background read. It builds a new adapter because
	 * list now refers to a different list object.
	 */
	private Runnable noLoginRunnable = new Runnable() {

		@Override
		public void run() {
			dismissLoading();
			if (list.size() == 0) {
				MessShow("没有数据！");
			}
			lv.dismissFooterView();
			adapter = new ShlefAdapter(list);
			lv.setAdapter(adapter);
			lv.setXListViewListener(BookShelfActivity.this);
		}
	};

	private boolean isDelete = false;

	/**
	 * isLogin and info are not declared in this class; they decide whether the user's credentials
	 * are copied and which loader runs first.
	 */
	private void prepareView() {
		list = new ArrayList<BookShelfInfo>();
		btn_denglu = (Button) findViewById(R.id.title_right);
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText(R.string.bottom_1);
		lv = (MyListViewOfShelf) findViewById(R.id.lv);
		setGone(R.id.title_back);
		mHandler = new Handler();

		// Records that this activity started logged in; onRestart and the receiver rely on this.
		if (isLogin) {
			this.mIsLogin = true;
			this.Username = info.getLoginName();
			this.Password = info.getPassword();
			this.UserID = info.getId();
			setText(R.id.title_right, "编辑");
			if (IsConnection()) {
				this.flags = 2;
				noLogin();
			} else {
				this.flags = 1;
				Login();
			}
		} else {
			setText(R.id.title_right, "登录");
			this.flags = 0;
			noLogin();
		}

	}

	/**
	 * Blocks a second delete dialog while one is open or a delete request is pending; the cancel
	 * callbacks and both response paths set it back to true.
	 */
	private boolean noClick = true;

	private void prepareClick() {
		btn_denglu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Not logged in: the title button reads "登录" and opens the login screen instead of
				// toggling edit mode.
				if (isLogin) {
					switch (editStatus) {
					case EDIT:
						// While IsConnection() returns true, edit mode is refused and the
						// no_network dialog is shown.
						if (IsConnection()) {
							ShowDialogView.showDialogSingle(
									BookShelfActivity.this,
									getResource(R.string.no_network), "知道了");
						} else {
							if (list != null && list.size() > 0) {
								// Turns on the delete button of every book, and hides the paging
								// footer so no load can start during edits.
								for (int i = 0; i < list.size(); i++) {
									BookShelfInfo item = list.get(i);
									item.setShowDelete(true);
									list.set(i, item);
								}
								adapter.setList(list);
								adapter.notifyDataSetChanged();
							}
							setText(R.id.title_right, "完成");
							editStatus = FINISH;
							lv.dismissFooterView();
						}
						break;
					case FINISH:
						noClick = true;
						setText(R.id.title_right, "编辑");
						editStatus = EDIT;
						// If anything was deleted during this edit session, the first server page
						// is fetched again instead of only hiding the buttons.
						if (isDelete) {
							isDelete = false;
							if (list != null && list.size() > 0) {
								list.clear();
								adapter.notifyDataSetChanged();
							}
							doJsonRequest(1, 6);
							break;
						} else {
							// Brings back the footer only if the last full server load returned a
							// whole page.
							if (isMoreLine) {
								lv.showFooterView();
							}
							if (list != null && list.size() > 0) {
								for (int i = 0; i < list.size(); i++) {
									BookShelfInfo item = list.get(i);
									item.setShowDelete(false);
									list.set(i, item);
								}
								adapter.setList(list);
								adapter.notifyDataSetChanged();
							}
						}

					default:
						break;
					}
				} else {
					Intent intent = new Intent(BookShelfActivity.this,
							UserLoginActivity.class);
					startActivity(intent);
				}

			}
		});
	}

	/**
	 * Runs 10 s after a connectivity change. It checks IsConnection() again, so a change that
	 * reverts in that time does nothing. It then switches from the server list to the local one,
	 * hiding the title button.
	 */
	private Runnable RunNoCon = new Runnable() {

		@Override
		public void run() {
			if (IsConnection()) {
				flags = 2;
				setText(R.id.title_right, "编辑");
				setGone(R.id.title_right);
				editStatus = EDIT;
				if (list != null && !"".equals(list) && list.size() >= 0) {
					int mFlags = list.size();
					list.clear();
					if (mFlags > 0) {
						adapter.notifyDataSetChanged();
					}
				}
				noLogin();
			}
		}
	};

	/**
	 * The reverse of RunNoCon: after the delay it switches from the local list back to the server
	 * list and shows the title button again.
	 */
	private Runnable RunCon = new Runnable() {

		@Override
		public void run() {
			if (!IsConnection()) {
				setText(R.id.title_right, "编辑");
				editStatus = EDIT;
				setVisible(R.id.title_right);
				flags = 1;
				if (list != null && !"".equals(list) && list.size() >= 0) {
					int mFlags = list.size();
					list.clear();
					if (mFlags > 0) {
						adapter.notifyDataSetChanged();
					}
				}
				Login();
			}
		}
	};

	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			// The screen's handler was made on the main thread, so both runnables run there (and
			// onDestroy removes them); the new thread only schedules them.
			final Handler handler = mHandler;
			if (IsConnection()) {
				// Acts only for a user who was logged in at creation and only when the current
				// source differs from the one IsConnection() now calls for.
				if (mIsLogin && flags == 1) {
					new Thread() {
						@Override
						public void run() {
							super.run();
							handler.postDelayed(RunNoCon, 10000);
						}
					}.start();
				}
			} else {
				if (mIsLogin && flags == 2) {
					new Thread() {
						@Override
						public void run() {
							super.run();
							handler.postDelayed(RunCon, 10000);
						}
					}.start();
				}
			}
		}

	};

	/**
	 * Reads the shelf from DownloadManager off the main thread, then posts noLoginRunnable to fill
	 * the list view.
	 */
	private void noLogin() {
		this.mFilter = 2;
		showLoading(getResources().getString(R.string.tip_init));
		new Thread() {

			@Override
			public void run() {
				super.run();
				// Replaces list on the worker thread; the adapter is built only later, inside
				// noLoginRunnable on the main thread.
				list = downloadManager.getBookShelfList();
				Log.i("see", "--- " + list.size());
				mHandler.post(noLoginRunnable);
			}

		}.start();
	}

	/**
	 * Loads the first server page, books 1 to 6; the result arrives in onResponse.
	 */
	private void Login() {
		this.mFilter = 1;
		doJsonRequest(1, 6);
	}

	/**
	 * Opens a monthly issue from booksPath + id + "/" + id + ".pdf", for example ".../12/12.pdf"
	 * for monthly ID 12. The reader also gets the path of the matching .txt file and a password
	 * derived from the monthly ID.
	 */
	private void lookPdf(BookShelfInfo item) {
		String booksPath = HKAppConstant.getBooksPath(item.getUserID(),
				item.getBookID());
		String targetName = booksPath + item.getBookMonthlyID() + "/";
		File pdf = new File(targetName + item.getBookMonthlyID() + ".pdf");
		if (pdf.exists()) {
			this.mflags = 0;
			int BookMonthlyID = item.getBookMonthlyID();
			String bookpath = targetName + BookMonthlyID + ".pdf";
			String psw = "HK_515@com_" + BookMonthlyID + "_" + "%&";
			String txtpath = targetName + BookMonthlyID + ".txt";
			Uri uri = Uri.parse(bookpath);
			Intent intent = new Intent(this, MuPDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.putExtra("password", psw);
			intent.putExtra("txtpath", txtpath);
			startActivity(intent);
		} else {
			// No PDF yet: create the target folders, then try to extract it from the downloaded
			// "<id>month.zip" for this book.
			File file = new File(booksPath);
			if (!file.exists())
				file.mkdirs();
			File bf = new File(file, item.getBookMonthlyID() + "/");
			if (!bf.exists()) {
				bf.mkdirs();
			}
			// Extraction is attempted only if getAvailSDSize reports room for the item's file
			// size.
			boolean AvailSDSize = getAvailSDSize(item.getFileSize());
			if (AvailSDSize) {
				String zipFile = HKAppConstant.getZipPath(item.getUserID(),
						item.getBookID())
						+ item.getBookMonthlyID() + "month.zip";
				// Extraction runs off the UI thread; the gate stays closed meanwhile, so a second tap
				// cannot start another, and opens again when no reader starts.
				mflags = 0;
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						return unZipBag.unzip(zipFile, targetName);
					}

					@Override
					protected void onPostExecute(Boolean unzip) {
						mflags = 1;
						// If extraction succeeds but no PDF appears, nothing is shown.
						if (unzip) {
							File pdfFile = new File(bf, item.getBookMonthlyID()
									+ ".pdf");
							if (pdfFile.exists()) {
								mflags = 0;
								int BookMonthlyID = item.getBookMonthlyID();
								String bookpath = targetName + BookMonthlyID + ".pdf";
								String psw = "HK_515@com_" + BookMonthlyID + "_" + "%&";
								String txtpath = targetName + BookMonthlyID + ".txt";
								Uri uri = Uri.parse(bookpath);
								Intent intent = new Intent(BookShelfActivity.this, MuPDFActivity.class);
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(uri);
								intent.putExtra("password", psw);
								intent.putExtra("txtpath", txtpath);
								startActivity(intent);
							}
						} else {
							ShowDialogView.showDialogSingle(BookShelfActivity.this,
									"文件已损坏,请登录并重新下载！", "知道了");
						}
					}
				}.execute();
			} else {
				ShowDialogView.showDialogSingle(this,
						"手机内存不足，请先释放内存！或是您未插入存储卡！", "知道了");
			}
		}
	}

	/**
	 * Never returns null. A null response, IsSuccess false or an empty ReturnData gives an empty
	 * list. A JSON error mid-array returns the items parsed before it.
	 */
	private List<BookShelfInfo> getList(JSONObject jObject) {
		List<BookShelfInfo> list = new ArrayList<BookShelfInfo>();
		if (jObject == null || "".equals(jObject)) {
			return list;
		}
		try {
			boolean isSuccess = jObject.getBoolean("IsSuccess");
			if (isSuccess) {
				JSONArray array = jObject.getJSONArray("ReturnData");
				int arrayLength = array.length();
				if (arrayLength > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						BookShelfInfo item = getBookShelfInfo(obj);
						list.add(item);
					}
					return list;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Reads the fields in order. A missing key stops at that field and leaves the rest at their
	 * defaults, and the partly filled item is still returned.
	 */
	private BookShelfInfo getBookShelfInfo(JSONObject obj) {
		BookShelfInfo item = new BookShelfInfo();
		try {
			item.setBookDate(obj.getString("BookDate"));
			item.setBookID(obj.getInt("BookID"));
			item.setBookTitle(obj.getString("BookTitle"));
			item.setNew(obj.getBoolean("IsNew"));
			item.setPicPath(obj.getString("PicPath"));
			item.setBookMonth(obj.getString("BookYearsMonth"));
			item.setIsOpenPrompt(obj.getBoolean("IsOpenPrompt"));
			item.setPromptMessage(obj.getString("PromptMessage"));
			// Every server item starts with its delete button hidden, even if the list is later
			// shown in edit mode.
			item.setShowDelete(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Groups the books two per row: row p shows books 2p and 2p+1.
	 */
	class ShlefAdapter extends BaseAdapter {

		private List<BookShelfInfo> list;

		public List<BookShelfInfo> getList() {
			return list;
		}

		public void setList(List<BookShelfInfo> list) {
			this.list = list;
		}

		public ShlefAdapter(List<BookShelfInfo> list) {
			this.list = list;
		}

		@Override
		public int getCount() {

			// Rows = half the books, rounded up, with a minimum of 2. For example, 0, 2 or 3 books
			// give 2 rows, 5 books give 3, 6 give 3 and 7 give 4.
			return list.size() % 2 == 0 ? (list.size() < 4 ? 2
					: (list.size()) / 2) : (list.size() + 1) < 4 ? 2 : list
					.size() / 2 + 1;
		}

		@Override
		public Object getItem(int arg0) {
			// Receives a row position but returns the single book at that index, not the pair for
			// that row.
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup arg2) {
			ViewHolder holder = null;
			// Recycled rows keep their ViewHolder in the tag, so the findViewById lookups happen
			// only when the view is inflated.
			if (contentView == null) {
				contentView = LayoutInflater.from(BookShelfActivity.this)
						.inflate(R.layout.book_shelf_item, null);
				holder = new ViewHolder();
				holder.txt_name = (TextView) contentView
						.findViewById(R.id.txt_name);
				holder.txt_year = (TextView) contentView
						.findViewById(R.id.txt_year);
				holder.txt_month = (TextView) contentView
						.findViewById(R.id.txt_month);
				holder.img_bookbg = (ImageView) contentView
						.findViewById(R.id.img_bookbg);
				holder.img_tip = (ImageView) contentView
						.findViewById(R.id.img_tip);
				holder.txt_name1 = (TextView) contentView
						.findViewById(R.id.txt_name1);
				holder.txt_year1 = (TextView) contentView
						.findViewById(R.id.txt_year1);
				holder.txt_month1 = (TextView) contentView
						.findViewById(R.id.txt_month1);
				holder.img_bookbg1 = (ImageView) contentView
						.findViewById(R.id.img_bookbg1);
				holder.img_tip1 = (ImageView) contentView
						.findViewById(R.id.img_tip1);
				holder.btn_function = (Button) contentView
						.findViewById(R.id.btn_function);
				holder.btn_function1 = (Button) contentView
						.findViewById(R.id.btn_function1);
				holder.rl_book1 = contentView.findViewById(R.id.rl_book1);
				holder.rl_book2 = contentView.findViewById(R.id.rl_book2);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}

			BookShelfInfo item1 = null;
			BookShelfInfo item2 = null;
			int leftPosition = -1;
			int rightPosition = -1;
			// With 1 or 2 books, only row 0 has content; row 1, which exists only because of the
			// 2-row minimum, keeps both items null and is hidden below.
			if (list.size() > 0 && list.size() < 3) {
				if (list.size() == 1) {
					if (position == 0) {
						item1 = list.get(position * 2);
						leftPosition = position * 2;
						item2 = null;
					}
				} else {
					if (position == 0) {
						item1 = list.get(position * 2);
						item2 = list.get(position * 2 + 1);
						leftPosition = position * 2;
						rightPosition = position * 2 + 1;
					}
				}
			} else if (list.size() >= 3) {
				// size/2 equals the position only for the last row of an odd count, for example
				// row 2 of 5 books; that row gets only the left book, index 4.
				if ((list.size() / 2 + 1 - 1) != position) {
					item1 = list.get(position * 2);
					item2 = list.get(position * 2 + 1);
					leftPosition = position * 2;
					rightPosition = position * 2 + 1;
				} else {
					item1 = list.get(position * 2);
					item2 = null;
					leftPosition = position * 2;
				}
			}
			if (item1 != null && !"".equals(item1)) {
				holder.rl_book1.setVisibility(View.VISIBLE);
				if (item1.isNew()) {
					holder.img_tip.setVisibility(View.VISIBLE);
				} else {
					holder.img_tip.setVisibility(View.GONE);
				}
				final String ImagPath1 = item1.getPicPath();
				if (ImagPath1 != null && !ImagPath1.equals("")) {
					ImageLoader.getInstance().displayImage(ImagPath1,
							holder.img_bookbg, getOptionsBook());
				} else {
					holder.img_bookbg.setImageResource(R.drawable.book);
				}
				holder.txt_name.setText(item1.getBookTitle());
				holder.txt_year.setText(item1.getBookDate());
				holder.txt_month.setText(item1.getBookMonth());
				if (item1.isShowDelete()) {
					holder.btn_function.setVisibility(View.VISIBLE);
				} else {
					holder.btn_function.setVisibility(View.GONE);
				}
			} else {
				// A row with no left book hides both columns, which covers the padding rows when
				// there are 0 to 2 books.
				holder.rl_book2.setVisibility(View.GONE);
				holder.rl_book1.setVisibility(View.GONE);
			}
			// 第在最后 一项时，第二列就隐藏
			if ((list.size() / 2 + 1 - 1) != position) {

				if (item2 != null && !"".equals(item2)) {
					holder.rl_book2.setVisibility(View.VISIBLE);
					if (item2.isNew()) {
						holder.img_tip1.setVisibility(View.VISIBLE);
					} else {
						holder.img_tip1.setVisibility(View.GONE);
					}
					holder.txt_name1.setText(item2.getBookTitle());
					holder.txt_year1.setText(item2.getBookDate());
					holder.txt_month1.setText(item2.getBookMonth());
					final String ImagPath2 = item2.getPicPath();
					if (ImagPath2 != null && !ImagPath2.equals("")) {
						ImageLoader.getInstance().displayImage(ImagPath2,
								holder.img_bookbg1, getOptionsBook());
					} else {
						holder.img_bookbg1.setImageResource(R.drawable.book);
					}
					if (item2.isShowDelete()) {
						holder.btn_function1.setVisibility(View.VISIBLE);
					} else {
						holder.btn_function1.setVisibility(View.GONE);
					}
				} else {

					holder.rl_book2.setVisibility(View.GONE);
				}
			} else {
				holder.rl_book2.setVisibility(View.GONE);
			}

			// Final copies capture this row's books, so each listener keeps the items bound when
			// the view was built even after the view is recycled.
			final BookShelfInfo info = item1;
			holder.rl_book1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int a = 0;
					// Taps are ignored in edit mode and on empty cells.
					if (editStatus == EDIT && info != null && !"".equals(info)) {
						if (mFilter == 2) {
							if (mflags == 1) {
								lookPdf(info);
							}
						} else {
							// Server-sourced books cannot be opened while IsConnection() returns
							// true.
							if (IsConnection()) {
								ShowDialogView.showDialogSingle(
										BookShelfActivity.this,
										getResource(R.string.no_network), "知道了");
							} else {
								try {
									// For books with IsOpenPrompt, a stored record matching this
									// book and UserID opens the details directly. The table is
									// then cleared with delects, and only when nothing matched is
									// this book saved and the prompt dialog shown, whose confirm
									// opens the details.
									if (info.isIsOpenPrompt()) {
										li = helpers.selectBookShelfInfo();
										if (li != null) {
											if (li.size() != 0) {

												for (int i = 0; i < li.size(); i++) {
													if (li.get(i).getBookID() == info
															.getBookID()
															&& li.get(i)
																	.getUserID()
																	.equals(UserID)) {
														Intent intent = new Intent(
																BookShelfActivity.this,
																BookShelfDetailActivity.class);
														intent.putExtra(
																"BookTitle",
																info.getBookTitle());
														intent.putExtra(
																"BookID",
																info.getBookID());
														intent.putExtra(
																"isNew",
																info.isNew());
														startActivity(intent);
														a = 1;
													}
												}

												helpers.delects();

												if (a == 0) {

													helpers.save(
															info.getBookID(),
															UserID);

													ShowDialogView
															.showDialogTitleSingle(
																	BookShelfActivity.this,
																	info.getPromptMessage(),
																	"确定",
																	"温馨提示",
																	new dialogOnClick() {

																		public void showDialogOnClick() {
																			Intent intent = new Intent(
																					BookShelfActivity.this,
																					BookShelfDetailActivity.class);
																			intent.putExtra(
																					"BookTitle",
																					info.getBookTitle());
																			intent.putExtra(
																					"BookID",
																					info.getBookID());
																			intent.putExtra(
																					"isNew",
																					info.isNew());
																			startActivity(intent);
																		}
																	});
												}

											} else {

												helpers.save(info.getBookID(),
														UserID);

												ShowDialogView
														.showDialogTitleSingle(
																BookShelfActivity.this,
																info.getPromptMessage(),
																"确定",
																"温馨提示",
																new dialogOnClick() {

																	public void showDialogOnClick() {
																		Intent intent = new Intent(
																				BookShelfActivity.this,
																				BookShelfDetailActivity.class);
																		intent.putExtra(
																				"BookTitle",
																				info.getBookTitle());
																		intent.putExtra(
																				"BookID",
																				info.getBookID());
																		intent.putExtra(
																				"isNew",
																				info.isNew());
																		startActivity(intent);
																	}
																});
											}
										}

									} else {
										Intent intent = new Intent(
												BookShelfActivity.this,
												BookShelfDetailActivity.class);
										intent.putExtra("BookTitle",
												info.getBookTitle());
										intent.putExtra("BookID",
												info.getBookID());
										intent.putExtra("isNew", info.isNew());
										startActivity(intent);
									}

								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}
					}
				}
			});

			// Same flow as the left cell, applied to the right-hand book of the row.
			final BookShelfInfo info1 = item2;
			holder.rl_book2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int a = 0;
					if (editStatus == EDIT && info1 != null && !"".equals(info1)) {
						if (mFilter == 2) {
							if (mflags == 1) {
								lookPdf(info1);
							}
						} else {
							if (IsConnection()) {
								ShowDialogView.showDialogSingle(
										BookShelfActivity.this,
										getResource(R.string.no_network), "知道了");
							} else {
								try {
									if (info1.isIsOpenPrompt()) {
										li = helpers.selectBookShelfInfo();
										if (li != null) {
											if (li.size() != 0) {

												for (int i = 0; i < li.size(); i++) {
													if (li.get(i).getBookID() == info1
															.getBookID()
															&& li.get(i)
																	.getUserID()
																	.equals(UserID)) {
														a = 1;
														Intent intent = new Intent(
																BookShelfActivity.this,
																BookShelfDetailActivity.class);
														intent.putExtra(
																"BookTitle",
																info1.getBookTitle());
														intent.putExtra(
																"BookID",
																info1.getBookID());
														intent.putExtra("isNew",
																info1.isNew());
														startActivity(intent);
													}
												}

												helpers.delects();

												if (a == 0) {

													helpers.save(
															info1.getBookID(),
															UserID);

													ShowDialogView
															.showDialogTitleSingle(
																	BookShelfActivity.this,
																	info1.getPromptMessage(),
																	"确定",
																	"温馨提示",
																	new dialogOnClick() {

																		public void showDialogOnClick() {
																			Intent intent = new Intent(
																					BookShelfActivity.this,
																					BookShelfDetailActivity.class);
																			intent.putExtra(
																					"BookTitle",
																					info1.getBookTitle());
																			intent.putExtra(
																					"BookID",
																					info1.getBookID());
																			intent.putExtra(
																					"isNew",
																					info1.isNew());
																			startActivity(intent);
																		}
																	});
												}

											} else {

												helpers.save(info1.getBookID(),
														UserID);

												ShowDialogView
														.showDialogTitleSingle(
																BookShelfActivity.this,
																info1.getPromptMessage(),
																"确定",
																"温馨提示",
																new dialogOnClick() {

																	public void showDialogOnClick() {
																		Intent intent = new Intent(
																				BookShelfActivity.this,
																				BookShelfDetailActivity.class);
																		intent.putExtra(
																				"BookTitle",
																				info1.getBookTitle());
																		intent.putExtra(
																				"BookID",
																				info1.getBookID());
																		intent.putExtra(
																				"isNew",
																				info1.isNew());
																		startActivity(intent);
																	}
																});
											}
										}
									} else {
										Intent intent = new Intent(
												BookShelfActivity.this,
												BookShelfDetailActivity.class);
										intent.putExtra("BookTitle",
												info1.getBookTitle());
										intent.putExtra("BookID",
												info1.getBookID());
										intent.putExtra("isNew", info1.isNew());
										startActivity(intent);
									}

								} catch (Exception e) {
									e.printStackTrace();
								}

							}

						}
					}
				}
			});
			// The index in list of the left book is passed to deleteBooks so that exact entry can
			// be removed on success.
			final int leftPos = leftPosition;
			holder.btn_function.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Sets noClick to false before any dialog opens, so further taps are ignored
					// until that dialog or the request resets it.
					if (noClick) {
						noClick = false;
						if (IsConnection()) {
							ShowDialogView.showDialogConfirm(
									BookShelfActivity.this,
									getResource(R.string.no_network), "知道了",
									new dialogOnClick() {

										public void showDialogOnClick() {
											noClick = true;
										}
									});
						} else {
							ShowDialogView
									.showDialog(
											BookShelfActivity.this,
											"该操作将为您删除与此系列相关的所有杂志。您确定要继续吗？",
											"确定删除", new dialogOnClick() {

												public void showDialogOnClick() {
													deleteBooks(
															info.getBookID(),
															leftPos);
												}
											}, new dialogOnClick() {

												public void showDialogOnClick() {
													noClick = true;
												}
											});
						}
					}
				}
			});

			// rightPosition stays -1 when the row has no right book, but the right button is
			// hidden then.
			final int rightPos = rightPosition;
			holder.btn_function1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (noClick) {
						noClick = false;
						if (IsConnection()) {
							ShowDialogView.showDialogConfirm(
									BookShelfActivity.this,
									getResource(R.string.no_network), "知道了",
									new dialogOnClick() {

										public void showDialogOnClick() {
											noClick = true;
										}
									});
						} else {
							ShowDialogView
									.showDialog(
											BookShelfActivity.this,
											"该操作将为您删除与此系列相关的所有杂志。您确定要继续吗？",
											"确定删除", new dialogOnClick() {

												public void showDialogOnClick() {
													deleteBooks(
															info1.getBookID(),
															rightPos);
												}
											}, new dialogOnClick() {

												public void showDialogOnClick() {
													noClick = true;
												}
											});
						}
					}

				}
			});
			return contentView;

		}

	}

	/**
	 * Caches the views of both columns in a two-book row.
	 */
	private class ViewHolder {
		public TextView txt_name;
		public TextView txt_year;
		public TextView txt_month;
		public ImageView img_bookbg;
		public ImageView img_tip;
		public TextView txt_name1;
		public TextView txt_year1;
		public TextView txt_month1;
		public ImageView img_bookbg1;
		public ImageView img_tip1;
		public Button btn_function;
		public Button btn_function1;
		public View rl_book1;
		public View rl_book2;

	}

	private String getRequestUrl() {
		String strUrl = this.getString(R.string.request_url);
		return strUrl + "Bookcase/GetMyBookCaseList";
	}

	/**
	 * Builds the plain request (credentials, PlatformType 2, app version, page window, IsNewPage
	 * 1) and then sends only its encrypted form and MD5 hash under the Bookcase keys. Returns null
	 * if the JSON cannot be built.
	 */
	private JSONObject getRequestObject(int StartIndex, int EndIndex) {
		JSONObject object = null;
		try {
			JSONStringer v = new JSONStringer().object().key("Username")
					.value(Username).key("Password").value(Password)
					.key("PlatformType").value(2)
					.key("AppVersion").value(myVersion())
					.key("StartPageSize").value(StartIndex).key("EndPageSize")
					.value(EndIndex).key("IsNewPage").value(1).endObject();
			Map<String, String> mCBCString = Encryption.getEncryption(v
					.toString());
			String MD5String = Encryption.getMD5(v.toString());
			String CBCString = mCBCString.get("CBCString");
			JSONStringer vehicle = new JSONStringer().object()
					.key("BookcaseParaHashCBC").value(CBCString)
					.key("BookcaseParaHashMd5").value(MD5String).endObject();
			object = new JSONObject(vehicle.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;

	}

	/**
	 * Shows the loading dialog, which onResponse or onErrorResponse dismisses; the result replaces
	 * the whole list.
	 */
	private void doJsonRequest(int StartIndex, int EndIndex) {
		showLoading(getResources().getString(R.string.tip_init));
		String Url = getRequestUrl();
		JSONObject object = getRequestObject(StartIndex, EndIndex);
		MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
				Method.POST, Url, object, this, this);
		jsonObjectRequest.setTag(BookShelfActivity.class.getSimpleName());
		VolleyTool.getInstance(BookShelfActivity.this).getmRequestQueue()
				.add(jsonObjectRequest);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		dismissLoading();
		MessShow(VolleyErrorHelper.getMessage(error, BookShelfActivity.this));

	}

	private boolean isMoreLine = false;

	@Override
	public void onResponse(JSONObject response) {
		dismissLoading();
		Log.i("response", response.toString());
		// Replaces the list instead of appending to it, so this handler serves only first-page
		// loads.
		list = getList(response);
		if (list.size() == 0) {
			MessShow("没有数据！");
			lv.dismissFooterView();
			// The title button is hidden when there is nothing to edit and shown again once books
			// exist.
			setGone(R.id.title_right);
		} else {
			setVisible(R.id.title_right);
			if (list.size() < 6) {
				lv.dismissFooterView();
			} else {
				// Remembered so that leaving edit mode can show the footer again.
				isMoreLine = true;
				lv.showFooterView();
			}
		}
		// A new adapter is bound to the new list object, and the paging listener is re-attached.
		adapter = new ShlefAdapter(list);
		lv.setAdapter(adapter);
		lv.setXListViewListener(BookShelfActivity.this);

	}

	/**
	 * Deletes a whole series on the server using the same encrypted envelope as the list request,
	 * with CategoryId set to the book ID. On success it updates the list and removes the local
	 * files and download records.
	 */
	private void deleteBooks(final int bookID, final int position) {
		// Set before the request is sent, so finishing edit mode reloads from the server even if
		// this delete fails.
		isDelete = true;

		showLoading(getResources().getString(R.string.tip_delet));
		try {
			JSONStringer v = new JSONStringer().object().key("Username")
					.value(Username).key("Password").value(Password)
					.key("PlatformType").value(2)
					.key("AppVersion").value(myVersion()).key("CategoryId")
					.value(bookID).endObject();
			Map<String, String> mCBCString = Encryption.getEncryption(v
					.toString());
			String MD5String = Encryption.getMD5(v.toString());
			String CBCString = mCBCString.get("CBCString");
			JSONStringer vehicle = new JSONStringer().object()
					.key("BookcaseParaHashCBC").value(CBCString)
					.key("BookcaseParaHashMd5").value(MD5String).endObject();
			final JSONObject object = new JSONObject(vehicle.toString());
			String URL = this.getString(R.string.request_url) + "Bookcase/DeleteBookCase";
			MyJsonObjectRequest request = new MyJsonObjectRequest(Method.POST,
					URL, object,
					new com.android.volley.Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							noClick = true;
							dismissLoading();
							try {
								String ReturnMessage = getResources()
										.getString(R.string.request_faild);
								if (!response.equals("") && response != null) {
									boolean IsSuccess = response
											.getBoolean("IsSuccess");
									String sm = response
											.getString("ReturnMessage");
									if (sm != null && !"".equals(sm)
											&& !"null".equals(sm)) {
										ReturnMessage = sm;
									}
									if (IsSuccess) {
										// A negative position skips the local removal, but the
										// files and download records are still cleared.
										if (position >= 0) {
											if (list != null && list.size() > 0) {
												list.remove(position);
												adapter.notifyDataSetChanged();
											}
											// Once the last book is removed, edit mode is left and
											// the first page is requested again to get the
											// server's current shelf.
											if (list != null && list.size() <= 0) {
												setText(R.id.title_right, "编辑");
												editStatus = EDIT;
												doJsonRequest(1, 6);
											}
										}
										// Removes both the downloaded zips and the extracted book
										// folders for this user and book.
										File zip = new File(HKAppConstant
												.getZipPath(UserID, bookID));
										File book = new File(HKAppConstant
												.getBooksPath(UserID, bookID));
										if (zip.exists()) {
											delFolder(HKAppConstant
													.getZipPath(UserID, bookID));
										}
										if (book.exists()) {
											delFolder(HKAppConstant
													.getBooksPath(UserID,
															bookID));
										}

										// Also drops every download entry for this book, so the
										// download manager no longer lists it.
										List<DownloadInfo> downloadList = downloadManager
												.getDownloadInfoListOfBookID(
														UserID, bookID);
										if (downloadList != null
												&& downloadList.size() > 0) {

											try {
												downloadManager
														.removeDownloadAllOdBookID(downloadList);
											} catch (DbException e) {
												e.printStackTrace();
											}
										}
									} else {
										ShowDialogView.showDialogSingle(
												BookShelfActivity.this,
												ReturnMessage, "知道了");
									}
								}
							} catch (Exception e) {
								e.getStackTrace();
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// Resets noClick so the user can try the delete again.
							noClick = true;
							dismissLoading();
							MessShow(VolleyErrorHelper.getMessage(error,
									BookShelfActivity.this));
						}
					});
			request.setTag(BookShelfActivity.class.getSimpleName());
			VolleyTool.getInstance(BookShelfActivity.this).getmRequestQueue()
					.add(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
