/*
 * Static helpers that call the bookstore web API. Each one builds a request object with
 * JSONStringer, runs its text through Encryption to get a CBCString and an MD5 value, and posts
 * only those two values in a wrapper object through JsonLoading.postLoading. getSeries and
 * getMonthBook both call Bookstore/GetBookCaseList and parse yearly sets with their monthly
 * issues, and getSeries also wraps the years in series entries. GetUnionpayTn and getOrder post
 * order data and return one string, and every method catches all exceptions and returns what it
 * has built, or a default, instead of throwing.
 */
package com.hk515.cnbook.shop;

import com.hk515.util.Encryption;
import com.hk515.entity.ListMonth;
import com.hk515.entity.MonthBook;
import com.hk515.entity.ShopSeries;
import com.hk515.entity.YearBook;
import com.hk515.http.IJsonLoading;
import com.hk515.http.JsonLoading;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * @description 数字图书商城
 */
public class Shop_Methods {

	/** 书期集合 **/
	private static List<ListMonth> listMonth;

	// 获取系列选择界面
	public static List<ShopSeries> getSeries(int BookSeriesidID,
			String SearchBookName, String username, String password,
			int startsize, int endsize) {
		List<ShopSeries> list = new ArrayList<ShopSeries>();
		List<YearBook> yearlist = new ArrayList<YearBook>();
		// The static listMonth is replaced on each call to getSeries or getMonthBook, so both
		// methods share it. YearBook objects from an earlier call keep the list that was current
		// then.
		listMonth = new ArrayList<ListMonth>();
		// 获取网络JSON数据
		IJsonLoading jsonHelper = new JsonLoading();
		// The request carries the series id, search name, paging bounds and credentials, with
		// IsNewPage fixed at 1. The keys are in a different order than in getMonthBook, so the
		// encrypted text of the two requests differs even for the same arguments.
		try {
			// 传递请求json串
			JSONStringer v = new JSONStringer()
					.object()
					.key("BookSeriesidID")
					.value(BookSeriesidID)
					.key("SearchBookName")
					.value(SearchBookName)
					.key("IsNewPage")
					.value(1L)
					.key("StartPageSize")
					.value(startsize)
					.key("EndPageSize")
					.value(endsize)
					.key("UserName")
					.value(username)
					.key("PassWord").value(password).endObject();
			// The same request text goes to getEncryption, whose map supplies the "CBCString"
			// entry, and to getMD5; only these two derived values are posted, not the request JSON
			// itself.
			Map<String, String> mUserName = Encryption.getEncryption(v
					.toString());
			String MD5String = Encryption.getMD5(v.toString());
			String CBCString = mUserName.get("CBCString");
			// 返回Json字符串
			JSONObject res = jsonHelper.postLoading(
					"Bookstore/GetBookCaseList",
					new JSONStringer().object()
							.key("BookstoreParaHashCBC").value(CBCString)
							.key("BookstoreParaHashMd5").value(MD5String)
							.endObject().toString());
			if (res != null && !"".equals(res)) {
				// Parsing happens only when IsSuccess is true. When it is false or the reply is
				// null, the empty list is returned.
				boolean result = res.getBoolean("IsSuccess");
				if (result) {
					JSONObject job = res.getJSONObject("ReturnData");
					// Each yearly set nests its monthly issues under BookCaseMonthlyEntity. A
					// missing key or wrong type throws and stops all parsing, and because series
					// are read only after every year, a failure here returns an empty list.
					JSONArray jn = job.getJSONArray("bookCaseAnnualEntityList");
					// 获取年套书集合
					if (jn.length() > 0) {
						for (int i = 0; i < jn.length(); i++) {
							JSONObject obj = jn.getJSONObject(i);
							YearBook item = new YearBook();
							item.setYeardate(obj.getString("BookDate"));
							item.setBookYear(obj.getInt("BookYear"));
							item.setYearid(obj.getInt("BookID"));
							item.setYearimage(obj.getString("PicPath"));
							item.setYearintroduction(obj
									.getString("CategoryDesc"));
							item.setYearisnew(obj.getBoolean("IsNew"));
							item.setYearmonth(obj.getString("BookYearsMonth"));
							item.setYearprice(obj.getString("AndroidYearPrice"));
							item.setYearseriesid(obj.getInt("BookSeriesidID"));
							item.setYeartitle(obj.getString("BookTitle"));
							item.setOpenandroidyearprice(obj
									.getBoolean("IsOpenAndroidYearPrice"));
							item.setIsSubscribedFullYear(obj
									.getBoolean("IsSubscribedFullYear"));
							// 获取期书集合
							JSONArray montharray = obj
									.getJSONArray("BookCaseMonthlyEntity");
							ListMonth month = new ListMonth();
							List<MonthBook> ml = new ArrayList<MonthBook>();
							for (int j = 0; j < montharray.length(); j++) {
								JSONObject monthobj = montharray
										.getJSONObject(j);
								MonthBook monthitem = new MonthBook();
								monthitem.setBookmonth(monthobj
										.getString("BookMonthly"));
								monthitem.setBookyear(monthobj
										.getString("BookYear"));
								monthitem.setDownload(monthobj
										.getBoolean("IsDownload"));
								monthitem.setDownloadCount(monthobj
										.getInt("DownloadCount"));
								monthitem.setFilePath(monthobj
										.getString("FilePath"));
								monthitem.setFileSize(monthobj
										.getString("FileSize"));
								monthitem.setFileType(monthobj
										.getString("FileType"));
								monthitem.setMonthId(monthobj
										.getInt("BookMonthlyID"));
								monthitem.setMonthIsnew(monthobj
										.getBoolean("IsNew"));
								monthitem.setMonthlyCreateDate(monthobj
										.getString("BookMonthlyCreateDate"));
								monthitem.setMonthPrice(monthobj
										.getString("AndroidBookMonthlyPrice"));
								monthitem.setMonthtitle(monthobj
										.getString("BookMonthlyTitle"));
								monthitem.setPicPath(monthobj
										.getString("PicPath"));
								// 判断是否可试读
								monthitem.setPreview(monthobj
										.getBoolean("IsPreview"));
								// 判断是否订阅
								monthitem.setSubscribe(monthobj
										.getBoolean("IsSubscribe"));

								// IsFree is kept as an int; the directory screen treats 1 as a
								// free issue.
								monthitem.setIsfiee(monthobj.getInt("IsFree"));

								// 设置期书集合
								ml.add(monthitem);
							}
							// 判断数据
							if (montharray.length() > 0) {
								// A year with no issues still gets its ListMonth added to
								// listMonth, but that entry's year id and issue list are left
								// unset.
								month.setYearID(obj.getInt("BookID"));
								month.setMontList(ml);
							}
							// 设置 所有期书集合
							listMonth.add(month);
							// 设置年套书的期书集合
							item.setListMonth(listMonth);
							// Every YearBook from one call receives the same listMonth, which
							// keeps growing as later years are parsed, so each ends up referencing
							// the ListMonth of all years. setMonthlist, by contrast, gets only
							// this year's issues.
							item.setMonthlist(ml);
							// 设置所有年套书集合
							yearlist.add(item);
						}
					}

					// 获取系列书集合
					JSONArray jon = job.getJSONArray("bookSeriesEntityList");
					if (jon.length() > 0) {
						for (int i = 0; i < jon.length(); i++) {
							JSONObject obj = jon.getJSONObject(i);
							// 循环设置系列书
							ShopSeries item = new ShopSeries();
							item.setSeriesid(obj.getInt("ID"));
							item.setSeriesname(obj.getString("SeriesName"));
							// 设置系列中的年套书集合
							item.setListyearbook(yearlist);
							list.add(item);
						}
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 获取年套书及其期书集合
	 */
	public static List<YearBook> getMonthBook(int BookSeriesidID,
			String SearchBookName, String username, String password,
			int startsize, int endsize) {
		// Calls the same endpoint with the same fields as getSeries, in a different key order, and
		// returns the yearly sets directly instead of wrapping them in series.
		List<YearBook> yearlist = new ArrayList<YearBook>();
		IJsonLoading jsonHelper = new JsonLoading();
		listMonth = new ArrayList<ListMonth>();
		try {
			JSONStringer v = new JSONStringer()
					.object()
					.key("BookSeriesidID")
					.value(BookSeriesidID)
					.key("SearchBookName")
					.value(SearchBookName)
					.key("UserName")
					.value(username)
					.key("PassWord")
					.value(password)
					.key("IsNewPage")
					.value(1L)
					.key("StartPageSize")
					.value(startsize)
					.key("EndPageSize").value(endsize).endObject();

			Map<String, String> mUserName = Encryption.getEncryption(v
					.toString());
			String MD5String = Encryption.getMD5(v.toString());

			String CBCString = mUserName.get("CBCString");

			JSONObject res = jsonHelper.postLoading(
					"Bookstore/GetBookCaseList",
					new JSONStringer().object()
							.key("BookstoreParaHashCBC").value(CBCString)
							.key("BookstoreParaHashMd5").value(MD5String)
							.endObject().toString());
			if (res != null && !"".equals(res)) {
				boolean result = res.getBoolean("IsSuccess");
				if (result) {
					JSONObject jo = res.getJSONObject("ReturnData");
					// Years are parsed as in getSeries; if a key is missing partway through, the
					// method returns the years completed before it.
					JSONArray jn = jo.getJSONArray("bookCaseAnnualEntityList");
					// 获取年套书集合
					if (jn.length() > 0) {
						for (int i = 0; i < jn.length(); i++) {
							JSONObject obj = jn.getJSONObject(i);
							YearBook item = new YearBook();
							item.setYeardate(obj.getString("BookDate"));
							item.setBookYear(obj.getInt("BookYear"));
							item.setYearid(obj.getInt("BookID"));
							item.setYearimage(obj.getString("PicPath"));
							item.setYearintroduction(obj
									.getString("CategoryDesc"));
							item.setYearisnew(obj.getBoolean("IsNew"));
							item.setYearmonth(obj.getString("BookYearsMonth"));
							item.setYearprice(obj.getString("AndroidYearPrice"));
							item.setYearseriesid(obj.getInt("BookSeriesidID"));
							item.setYeartitle(obj.getString("BookTitle"));
							item.setOpenandroidyearprice(obj
									.getBoolean("IsOpenAndroidYearPrice"));
							item.setIsSubscribedFullYear(obj
									.getBoolean("IsSubscribedFullYear"));
							// 获取期书集合
							JSONArray montharray = obj
									.getJSONArray("BookCaseMonthlyEntity");
							ListMonth month = new ListMonth();
							List<MonthBook> ml = new ArrayList<MonthBook>();
							for (int j = 0; j < montharray.length(); j++) {
								JSONObject monthobj = montharray
										.getJSONObject(j);
								MonthBook monthitem = new MonthBook();
								monthitem.setBookmonth(monthobj
										.getString("BookMonthly"));
								monthitem.setBookyear(monthobj
										.getString("BookYear"));
								monthitem.setDownload(monthobj
										.getBoolean("IsDownload"));
								monthitem.setDownloadCount(monthobj
										.getInt("DownloadCount"));
								monthitem.setFilePath(monthobj
										.getString("FilePath"));
								monthitem.setFileSize(monthobj
										.getString("FileSize"));
								monthitem.setFileType(monthobj
										.getString("FileType"));
								monthitem.setMonthId(monthobj
										.getInt("BookMonthlyID"));
								monthitem.setMonthIsnew(monthobj
										.getBoolean("IsNew"));
								monthitem.setMonthlyCreateDate(monthobj
										.getString("BookMonthlyCreateDate"));
								monthitem.setMonthPrice(monthobj
										.getString("AndroidBookMonthlyPrice"));
								monthitem.setMonthtitle(monthobj
										.getString("BookMonthlyTitle"));
								monthitem.setPicPath(monthobj
										.getString("PicPath"));
								// 判断是否可试读
								monthitem.setPreview(monthobj
										.getBoolean("IsPreview"));
								// 判断是否订阅
								monthitem.setSubscribe(monthobj
										.getBoolean("IsSubscribe"));
								monthitem.setIsfiee(monthobj.getInt("IsFree"));
								// 设置期书集合
								ml.add(monthitem);
							}
							// 判断数据
							if (montharray.length() > 0) {
								month.setYearID(obj.getInt("BookID"));
								month.setMontList(ml);
							}
							// 设置 所有期书集合
							listMonth.add(month);
							// 设置年套书的期书集合
							item.setListMonth(listMonth);
							// As in getSeries, listMonth is shared by every YearBook of this call,
							// while the monthly list is this year's alone.
							item.setMonthlist(ml);
							// 设置所有年套书集合
							yearlist.add(item);
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return yearlist;
	}

	/** 银联支付流水号 **/
	public static String GetUnionpayTn(String userName, String passWord,
			String orderDescription, String OrderAmount, int platformType) {
		// Returns an empty string when the reply is null or any step throws.
		String tn = "";
		// 获取网络JSON数据
		IJsonLoading jsonHelper = new JsonLoading();
		try {
			// 传递请求json串
			JSONStringer v = new JSONStringer()
					.object()
					.key("UserName")
					.value(userName)
					.key("PassWord")
					.value(passWord)
					.key("PlatformType")
					.value(platformType)
					.key("OrderDescription")
					.value(orderDescription)
					.key("OrderAmount").value(OrderAmount).endObject();
			// Removes a quote directly before [ and directly after ], so a list written as a
			// quoted string becomes a JSON array in the text that is encrypted and hashed.
			String newStr2 = v.toString().replace("\"[", "[")
					.replace("]\"", "]");
			// 数字签名
			Map<String, String> mUserName = Encryption.getEncryption(newStr2);
			String MD5String = Encryption.getMD5(newStr2);
			String CBCString = mUserName.get("CBCString");
			// 返回Json字符串
			JSONObject res = jsonHelper.postLoading(
					"Bookstore/GetUnionpayTn",
					new JSONStringer().object().key("OrderInfoParaHashCBC")
							.value(CBCString).key("OrderInfoParaHashMd5")
							.value(MD5String).endObject().toString());
			if (res != null && !"".equals(res)) {
				// ReturnData is read directly as the trade number; a missing key throws, and tn
				// stays empty.
				tn = res.getString("ReturnData");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tn;
	}

	/**
	 * 订阅
	 */
	public static String getOrder(String UserName, String PassWord,
			int PlatformType, List<String> BookMonthlyIDList, int CategoryId,
			boolean IsBookAllYear, int ispay) {
		// This default message is returned when the request throws, the reply is null, or
		// ReturnMessage is missing or empty.
		String ReturnMessage = "您的网络不太给力，请稍候再试！";
		// 获取网络JSON数据
		IJsonLoading jsonHelper = new JsonLoading();
		try {
			// 传递请求json串

			JSONStringer v = new JSONStringer().object().key("UserName")
					.value(UserName).key("PassWord").value(PassWord)
					.key("PlatformType").value(PlatformType)
					.key("BookMonthlyIDList").value(BookMonthlyIDList)
					.key("CategoryId").value(CategoryId).key("IsPay ")
					.value(ispay).key("IsBookAllYear").value(IsBookAllYear)
					.endObject();
			// JSONStringer writes BookMonthlyIDList as the quoted text of the list's toString, for
			// example the string "[12, 13]" in quotes. These replaces strip those quotes so the
			// encrypted request carries [12, 13] as an array.
			String newStr2 = v.toString().replace("\"[", "[")
					.replace("]\"", "]");
			// 数字签名
			Map<String, String> mUserName = Encryption.getEncryption(newStr2);
			String MD5String = Encryption.getMD5(newStr2);
			String CBCString = mUserName.get("CBCString");
			// 返回Json字符串
			JSONObject res = jsonHelper.postLoading(
					"Bookstore/SubscribeMonthlyBook",
					new JSONStringer().object().key("BookcaseParaHashCBC")
							.value(CBCString).key("BookcaseParaHashMd5")
							.value(MD5String).endObject().toString());
			// Only a non-empty ReturnMessage replaces the default, and the server's text is
			// returned as-is, whatever the outcome of the subscription.
			if (res != null && !"".equals(res)) {
				String sm = res.getString("ReturnMessage");
				if (sm != null && !"".equals(sm)) {
					ReturnMessage = sm;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ReturnMessage;

	}

}
