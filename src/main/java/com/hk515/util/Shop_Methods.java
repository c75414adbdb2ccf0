/*
 * Helpers for the book shop screens. They keep a shared-preferences flag that tells the shop
 * whether to reload, build Intents that open the order, directory and detail screens, and make
 * Volley POST calls to subscribe, order, search and restore monthly books. Each network call
 * builds a JSON body and turns that string into a CBC value and an MD5 value through Encryption.
 * It then wraps only those two values in an outer JSON object and posts it to request_url plus an
 * endpoint path. Callers must pass a Context that is a BaseActivity, because its myVersion() is
 * sent as AppVersion. analyseJSON2list turns a shop list response into year items with their month
 * lists.
 */
package com.hk515.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.shop.BookShopDetailActivity;
import com.hk515.cnbook.shop.BookShopDirectoryActivity;
import com.hk515.cnbook.shop.BookShopOrderActivity;
import com.hk515.entivity.BookMonthInfo;
import com.hk515.entivity.BookYearInfo;
import com.hk515.entivity.ListMonth;
import com.hk515.entivity.UserLoginInfo;
import com.hk515.view.ShowDialogView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Shop_Methods {
	private final static  String TAB =  "Shop_Methods";
	/**
	 * Clears the flag so the shop reloads; all three flag methods read or write the same
	 * "doNotFresh" key in the private "doFresh" preferences file.
	 */
	public static void freshClear(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("doFresh",
				Context.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putBoolean("doNotFresh", false).commit();// true：不刷新, false:刷新书城
	}
	/**
	 * Sets the flag so the shop skips its reload; commit() writes synchronously, so getNotFresh
	 * sees the new value right away.
	 */
	public static void doNotFresh(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("doFresh",
				Context.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putBoolean("doNotFresh", true).commit();// true：不刷新, false:刷新书城
	}
	
	/**
	 * Returns the stored flag, or false when it was never written, so a fresh install always
	 * reloads the shop.
	 */
	public static boolean getNotFresh(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("doFresh",
				Context.MODE_PRIVATE);
		boolean isnotfressh = preferences.getBoolean("doNotFresh", false);
		return isnotfressh;
	}
	
	/**
	 * Opens the order screen with the year item stored under the caller-chosen key SerKey, so the
	 * receiving screen must read it back with that same key; monthID and orderType travel as plain
	 * int extras.
	 */
	public static void go2BookOrderActivity(Context context, String SerKey, BookYearInfo yearBook,
			int monthID,int orderType) {
		Intent intent = new Intent();
		intent.setClass(context, BookShopOrderActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable(SerKey, yearBook);
		intent.putExtras(mBundle);
		intent.putExtra("bookmonthid",monthID);
		intent.putExtra("ordertype", orderType);
		context.startActivity(intent);
	}
	
	/**
	 * Opens the directory screen with the month item stored under DirKey, which the receiver must
	 * read back with that same key.
	 */
	public static void go2directoryActivity(Context context,
			BookMonthInfo monthBook, String DirKey) {
		Intent intent = new Intent();
		intent.setClass(context, BookShopDirectoryActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable(DirKey, monthBook);
		intent.putExtras(mBundle);
		context.startActivity(intent);
	}

	/**
	 * Passes only the year item's title and introduction, under the extra keys "title" and
	 * "context", rather than the whole object.
	 */
	public static void go2IntroductionActivity(Context context,
			BookYearInfo yearBook) {
		Intent intent = new Intent();
		intent.setClass(context, BookShopDetailActivity.class);
		intent.putExtra("title", yearBook.getYeartitle());
		intent.putExtra("context", yearBook.getYearintroduction());
		context.startActivity(intent);
	}
	
	/**
	 * Asks the user to confirm restoring a month book, with different text for free and paid
	 * books; confirming runs recoverMonthBook, while cancelling only sets the jump flag back to
	 * true.
	 */
	public static void showDialog2RecoverMonthBook(final Context context,final BookMonthInfo monthBook,final UserLoginInfo info){
		String  mess = "";
		if (monthBook.isIsFree()) {
			mess = context.getString(R.string.recover_book2);
		}else {
			mess = context.getString(R.string.recover_book);
		}
		// The dialog is shown on the parent of the Activity, so context must be an Activity that
		// is hosted inside a parent activity.
		ShowDialogView.showDialog(((Activity)context).getParent(), mess, context.getString(R.string.confirm), new ShowDialogView.dialogOnClick() {
			
			@Override
			public void showDialogOnClick() {
				recoverMonthBook(info.getLoginName(), info.getPassword(), monthBook, context);
			}
		}, new ShowDialogView.dialogOnClick() {
			
			@Override
			public void showDialogOnClick() {
				monthBook.setJump(true);
			}
		});
	}
	
	/**
	 * Posts a subscription for the month ids in list to Bookstore/SubscribeMonthlyBook, with IsPay
	 * fixed at 0; the response goes to r and failures go to er. Any exception while building the
	 * request, including a context that is not a BaseActivity, is only printed, so no request is
	 * sent and no listener fires.
	 */
	public static void experienceBook(Context context,
			Listener<JSONObject> r, ErrorListener er, String userName,
			String passWord, List<String> list, int cateid, boolean isBookAllYear) {
		JSONStringer vehicle = null;
		try {
			vehicle = new JSONStringer()
				.object()
			    .key("Username")
				.value(userName)
				.key("Password")
				.value(passWord)
				.key("PlatformType")
				.value(2)
				.key("BookMonthlyIDList")
				.value(list)
				.key("CategoryId")
				.value(cateid)
				.key("IsPay")
				.value(0)
				.key("IsBookAllYear")
				.value(isBookAllYear)
				.key("AppVersion")
				.value(((BaseActivity)context).myVersion())
				.endObject();
           // value(list) writes the list's toString() as a quoted string, so ids 12 and 15 appear
           // as "[12, 15]" with quotes; these replaces strip the quotes so the body carries a real
           // JSON array [12, 15] before it is hashed.
           String newStr2 = vehicle.toString().replace("\"[", "[")
                    .replace("]\"", "]"); // 得到查询字段
            Map<String, String> mUserName = Encryption.getEncryption(newStr2);
            String MD5String = Encryption.getMD5(newStr2);
            String CBCString = mUserName.get("CBCString");

            vehicle = new JSONStringer().object().key("BookcaseParaHashCBC")
                    .value(CBCString).key("BookcaseParaHashMd5")
                    .value(MD5String).endObject();// 得到用户认证信息
            JSONObject object = new JSONObject(vehicle.toString());

            String Url = context.getString(R.string.request_url)
                    + "Bookstore/SubscribeMonthlyBook";
            MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
                    Method.POST, Url, object, r, er);
            // Tagging with the calling screen's class name lets all of that screen's requests be
            // cancelled together through the queue.
            jsonObjectRequest.setTag(context.getClass().getSimpleName());
            VolleyTool.getInstance(context).getmRequestQueue()
                    .add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

	}
	
	/**
	 * Same flow as experienceBook, but posts to Bookstore/CreateOrder, lets the caller choose
	 * IsPay and adds a Year field.
	 */
	public static void createBookOrder(Context context, Listener<JSONObject> r,
			ErrorListener er, String userName, String passWord, List<String> list,
			int cateid, boolean isBookAllYear,int isPay,int Year) {
		JSONStringer vehicle = null;
		
		try {
			vehicle = new JSONStringer()
				.object()
			    .key("Username")
				.value(userName)
				.key("Password")
				.value(passWord)
				.key("PlatformType")
				.value(2)
				.key("BookMonthlyIDList")
				.value(list)
				.key("CategoryId")
				.value(cateid)
				.key("IsPay")
				.value(isPay)
				.key("IsBookAllYear")
				.value(isBookAllYear)
				.key("Year")
				.value(Year)
				.key("AppVersion")
				.value(((BaseActivity)context).myVersion())
				.endObject();
			
           String newStr2 = vehicle.toString().replace("\"[", "[")
                    .replace("]\"", "]"); // 得到查询字段
            Map<String, String> mUserName = Encryption.getEncryption(newStr2);
            String MD5String = Encryption.getMD5(newStr2);
            String CBCString = mUserName.get("CBCString");

            // Unlike experienceBook and recoverMonthBook, the two values go under
            // Bookstore-prefixed keys.
            vehicle = new JSONStringer().object().key("BookstoreParaHashCBC")
                    .value(CBCString).key("BookstoreParaHashMd5")
                    .value(MD5String).endObject();// 得到用户认证信息
            JSONObject object = new JSONObject(vehicle.toString());

            String Url = context.getString(R.string.request_url)
                    + "Bookstore/CreateOrder";
            MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
                    Method.POST, Url, object, r, er);
            jsonObjectRequest.setTag(context.getClass().getSimpleName());
            VolleyTool.getInstance(context).getmRequestQueue()
                    .add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

	}
	
	/**
	 * Requests one page of shop entries from Bookstore/GetBookCaseList for the series and name
	 * filter, from startsize to endsize, with IsNewPage fixed at 1. Only JSONException is caught
	 * here, so a context that is not a BaseActivity throws a ClassCastException to the caller.
	 */
	public static void searchBook(int BookSeriesidID, String SearchBookName,
			String username, String password, int startsize, int endsize,
			Response.Listener<JSONObject> response,
			Response.ErrorListener errorListener, Context context) {

		JSONStringer vehicle = null;
		try {
			vehicle = new JSONStringer()
					.object()
					.key("BookSeriesidID")
					.value(BookSeriesidID)
					.key("SearchBookName")
					.value(SearchBookName)
					.key("IsNewPage")
					.value(1)
					.key("StartPageSize")
					.value(startsize)
					.key("EndPageSize")
					.value(endsize)
					.key("Username")
					.value(username)
					.key("Password")
					.value(password)
					.key("PlatformType")
					.value(2)
					.key("AppVersion")
					.value(((BaseActivity) context).myVersion())
					.endObject();
			// No bracket replacement is needed here, because every field is a scalar, so the JSON
			// string is hashed as written.
			Map<String, String> mUserName = Encryption.getEncryption(vehicle
					.toString());
			String MD5String = Encryption.getMD5(vehicle.toString());
			String CBCString = mUserName.get("CBCString");

			vehicle = new JSONStringer()
					.object()
					.key("BookstoreParaHashCBC")
					.value(CBCString)
					.key("BookstoreParaHashMd5")
					.value(MD5String).endObject();

			JSONObject object = new JSONObject(vehicle.toString());
			String Url = context.getString(R.string.request_url)
					+ "Bookstore/GetBookCaseList";

			MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
					Method.POST, Url, object, response, errorListener);
			jsonObjectRequest.setTag(context.getClass().getSimpleName());
			VolleyTool.getInstance(context).getmRequestQueue()
					.add(jsonObjectRequest);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Posts a restore for one month book to Bookstore/RecoverMonthlyBook and reports the outcome
	 * in a Toast on the given context.
	 */
	public static void recoverMonthBook(String loginName,String password,final BookMonthInfo monthBook,final Context context) {
		final ErrorListener errorListener = new ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// Both listeners set jump back to true, so the item becomes usable again whether
				// the call failed or returned.
				monthBook.setJump(true);
				MessShow(VolleyErrorHelper.getMessage(error, context), context);
			}
		};
		
		final Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject object) {
				monthBook.setJump(true);
				try {
					MessShow(object.getString("ReturnMessage"), context);
					// recover is cleared only when the server reports IsSuccess; if ReturnMessage
					// or IsSuccess is missing, the JSONException is printed and the recover flag
					// stays as it was.
					if (object.getBoolean("IsSuccess")) {
						monthBook.setRecover(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		JSONStringer vehicle = null;
		try {
			vehicle = new JSONStringer()
					.object()
					.key("BookMonthlyID")
					.value(monthBook.getMonthId())
					.key("PlatformType")
					.value(2)
					.key("Username")
					.value(loginName)
					.key("Password")
					.value(password)
					.key("AppVersion").value(((BaseActivity)context).myVersion())
					.endObject();
			Map<String, String> encryption = Encryption.getEncryption(vehicle
					.toString());
			String MD5String = Encryption.getMD5(vehicle.toString());
			String CBCString = encryption.get("CBCString");
			vehicle = new JSONStringer().object()
					.key("BookcaseParaHashCBC")
					.value(CBCString).key("BookcaseParaHashMd5")
					.value(MD5String).endObject();
			JSONObject object = new JSONObject(vehicle.toString());
			String Url = context.getString(R.string.request_url)
					+ "Bookstore/RecoverMonthlyBook";
			MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
					Method.POST, Url, object, listener, errorListener);
			jsonObjectRequest.setTag(context.getClass().getSimpleName());
			VolleyTool.getInstance(context).getmRequestQueue()
					.add(jsonObjectRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public static void MessShow(String msg,Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Builds year items from a shop response. It returns an empty list for a null object, for
	 * IsSuccess false and for an empty bookCaseAnnualEntityList. If a field is missing or has the
	 * wrong type, the exception is printed and the items parsed before it are still returned.
	 */
	public static List<BookYearInfo> analyseJSON2list(
			JSONObject object) {
		List<BookYearInfo> tList = new ArrayList<BookYearInfo>();
		List<BookMonthInfo> ml = null;
		ArrayList<ListMonth> listMonth = new ArrayList<ListMonth>();
		if (null == object || "".equals(object))
			return tList;
		try {
			if (object.getBoolean("IsSuccess")) {
				JSONObject jo = object.getJSONObject("ReturnData");
				JSONArray jn = jo.getJSONArray("bookCaseAnnualEntityList");
				if (jn.length() <= 0)
					return tList;
				for (int i = 0; i < jn.length(); i++) {
					JSONObject obj = jn.getJSONObject(i);
					BookYearInfo item = new BookYearInfo();
					item.setYeardate(obj.getString("BookDate"));
					item.setBookYear(obj.getInt("BookYear"));
					item.setYearid(obj.getInt("BookID"));
					item.setYearimage(obj.getString("PicPath"));
					item.setYearintroduction(obj.getString("CategoryDesc"));
					item.setYearisnew(obj.getBoolean("IsNew"));
					item.setYearmonth(obj.getString("BookYearsMonth"));
					item.setYearprice(obj.getString("AndroidYearPrice"));
					item.setYearseriesid(obj.getInt("BookSeriesidID"));
					item.setYeartitle(obj.getString("BookTitle"));
					item.setOpenandroidyearprice(obj
							.getBoolean("IsOpenAndroidYearPrice"));
					item.setIsSubscribedFullYear(obj
							.getBoolean("IsSubscribedFullYear"));
					JSONArray montharray = obj
							.getJSONArray("BookCaseMonthlyEntity");
					ListMonth month = new ListMonth();
					// Each year's month entries go into a fresh ml list, so every year item's
					// monthlist holds only its own months.
					ml = new ArrayList<BookMonthInfo>();
					for (int j = 0; j < montharray.length(); j++) {
						JSONObject monthobj = montharray.getJSONObject(j);
						BookMonthInfo monthitem = new BookMonthInfo();
						monthitem.setBookmonth(monthobj.getString("BookMonthly"));
						monthitem.setBookyear(monthobj.getString("BookYear"));
						monthitem.setDownload(monthobj.getBoolean("IsDownload"));
						monthitem.setDownloadCount(monthobj
								.getInt("DownloadCount"));
						monthitem.setFilePath(monthobj.getString("FilePath"));
						monthitem.setFileSize(monthobj.getString("FileSize"));
						monthitem.setFileType(monthobj.getString("FileType"));
						monthitem.setMonthId(monthobj.getInt("BookMonthlyID"));
						monthitem.setMonthIsnew(monthobj.getBoolean("IsNew"));
						monthitem.setMonthlyCreateDate(monthobj
								.getString("BookMonthlyCreateDate"));
						monthitem.setMonthPrice(monthobj
								.getString("AndroidBookMonthlyPrice"));
						monthitem.setMonthtitle(monthobj
								.getString("BookMonthlyTitle"));
						monthitem.setPicPath(monthobj.getString("PicPath"));
						monthitem.setPreview(monthobj.getBoolean("IsPreview"));
						monthitem.setSubscribe(monthobj.getBoolean("IsSubscribe"));
						monthitem.setIsFree(monthobj.getBoolean("NewIsFree"));
						// New month items start with jump set to true, the same state that
						// recoverMonthBook and the cancel button restore.
						monthitem.setJump(true);
						monthitem.setRecover(monthobj.getBoolean("IsRecover"));
						ml.add(monthitem);
					}
					// A year with no months still gets a ListMonth, but with no year id and no
					// month list set.
					if (montharray.length() > 0) {
						month.setYearID(obj.getInt("BookID"));
						month.setMontList(ml);
					}
					listMonth.add(month);
					item.setListMonth(listMonth);
					item.setMonthlist(ml);
					tList.add(item);
				}
				return tList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tList;
	}
}
