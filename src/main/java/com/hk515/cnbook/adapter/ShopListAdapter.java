/*
 * Binds year-level book entries to rows of a shop list, each row showing one issue of that year
 * picked by a per-row index held in monthShowList. Pressing a row's cover steps that index through
 * the year's issues and redraws the row in place. The row's buttons open the directory,
 * single-issue or full-year ordering, a recovery dialog, or a free trial request. The order,
 * full-year and trial handlers each require a login and a user state of "2". A static flag keeps
 * one login prompt open at a time, and monthShowList must stay as long as list.
 */
package com.hk515.cnbook.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;
import com.hk515.cnbook.shop.BookShopActivity;
import com.hk515.cnbook.user.UserLoginActivity;
import com.hk515.entivity.BookMonthInfo;
import com.hk515.entivity.BookYearInfo;
import com.hk515.entivity.UserLoginInfo;
import com.hk515.util.PropertiesManage;
import com.hk515.util.Shop_Methods;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.view.ShowDialogView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书城列表适配器
 */
public class ShopListAdapter extends BaseAdapter {

	/**
	 * Year entries, one per row; getView reads a row's issues from getMonthlist().
	 */
	public List<BookYearInfo> list;
	private Context context;
	/**
	 * Replaced with a new PropertiesManage in each click handler, so login state is read fresh on
	 * every tap.
	 */
	private PropertiesManage manage;
	private static final String TAG = "ShopListAdapter";
	/**
	 * Extra key handed to Shop_Methods when opening the order screen.
	 */
	public static final String SER_KEY = "com.shop.mouthser";// 点击订阅时传递BookMonthInfo的key
	/**
	 * Extra key handed to Shop_Methods when opening an issue's directory.
	 */
	public static final String Dir_KEY = "com.shop.directory";// 点击目录时传递BookMonthInfo的key
	/**
	 * Static, so it is shared by every adapter instance: set false just before a login dialog is
	 * shown and set true again only by that dialog's two buttons.
	 */
	private static boolean noClick = true;// 登录对话框关闭前不再重复弹出
	public ShopListAdapter(List<BookYearInfo> list,PropertiesManage manage,ListView lv,Context context) {
		this.list = list;
		this.manage = manage;
		this.context = context;
		// Seeds one index of 0 per year, so each row first shows the first issue in its list.
		monthShowList = new ArrayList<Integer>();
		//初始化第一期都为0
		for(int i=0;i<list.size();i++){
			monthShowList.add(0);
		}
		
	}

	
	/**
	 * Per-row index into that row's issue list, read by getView, the click handlers and
	 * changeItemMonth; it must hold at least as many entries as list, or get(position) throws.
	 */
	private ArrayList<Integer> monthShowList;
	/**
	 * 重置monthShowList
	 */
	public void refreshMonthShowList(int count){
		// Drops all stored indexes and starts over with count zeros; call with the new list size
		// after the list is replaced.
		monthShowList = null;
		monthShowList = new ArrayList<Integer>();
		for(int i=0;i<count;i++){
			monthShowList.add(0);
		}		
		
	}
	
	/**
	 * 向monthShowList追加count项
	 */
	public void updateMonthShowList(int count){
		// Zeros for newly appended rows; call with the number of rows just added so older rows
		// keep their chosen issue.
		ArrayList<Integer> tempMonthShowList = new ArrayList<Integer>();
		for(int i=0;i<count;i++){
			tempMonthShowList.add(0);
		}
		monthShowList.addAll(tempMonthShowList);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The row position doubles as the id, so ids are stable only while rows are not reordered.
		return position;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BookYearInfo docactinfo =(BookYearInfo)getItem(position);
		if(docactinfo != null){
			// 一年中的各期
		final List<BookMonthInfo> listm = docactinfo.getMonthlist();
		ViewHolder holders;
		// With convertView cleared, each call inflates a fresh row and attaches a new ViewHolder
		// as its tag.
		convertView=null;
		// 装配布局容器
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.book_shop_item, null);
			holders = new ViewHolder();
			holders.imagenew = (ImageView) convertView.findViewById(R.id.img_news);
			holders.txtname = (TextView) convertView.findViewById(R.id.txtname);
			holders.txtintroduction = (TextView) convertView.findViewById(R.id.txtintroduction);
			holders.txtpostdate = (TextView) convertView.findViewById(R.id.txtpostdate);
			holders.imageview = (ImageView) convertView.findViewById(R.id.imageViewtouch);
			holders.preview = (Button) convertView.findViewById(R.id.btn_preview);
			holders.reservation = (Button) convertView.findViewById(R.id.btn_reservation);
			holders.txtprice = (TextView) convertView.findViewById(R.id.txtprice);
			holders.experience = (Button) convertView.findViewById(R.id.btn_experience);
			holders.imagefree = (ImageView) convertView.findViewById(R.id.freeimage);
			holders.haveorder = (TextView) convertView.findViewById(R.id.haveorder);
			convertView.setTag(holders);
		} else {
			holders = (ViewHolder) convertView.getTag();
		}
		holders.txtname.setText(docactinfo.getYeartitle());// 书名
		String strIntroduction = docactinfo.getYearintroduction();
		// Example: "a,b\nc" becomes "a ,bc" before being cut to its first 100 characters.
		String strIntroduction1 = nextLineFliter(strIntroduction);//换行中的特殊符号
		holders.txtintroduction.setText(strIntroduction1.length()>100?strIntroduction1.substring(0,100):strIntroduction1);// 简介
		
		BookMonthInfo month = null;
		if (listm.size()>0) {
			// Index 0 by default; changeItemMonth may have advanced it, e.g. to 2 after two
			// presses on a row with three issues.
			month = listm.get(monthShowList.get(position));
			if (month != null) {
				holders.txtpostdate.setText(month.getBookmonth());
				// DecimalFormat "##0.00" always prints two decimals, so a price of 3.5 shows as
				// "3.50" and 0.5 as "0.50".
				float totals = Float.valueOf(month.getMonthPrice());
				DecimalFormat fnum = new DecimalFormat("##0.00");
				String payPrice=fnum.format(totals);
				holders.txtprice.setText("单价："+"￥" +payPrice);
			}else{
				// A null entry in the issue list blanks the date and price, and the checks below
				// then hide the order button, the free mark and the new mark.
				month=null;
				holders.txtpostdate.setText(" ");
				holders.txtprice.setText(" ");
			}
			
			
			//是否免费订阅
			if (month == null) {
				// An issue missing from the list shows neither the order button nor the free mark.
				holders.reservation.setVisibility(View.GONE);
				holders.imagefree.setVisibility(View.GONE);
			} else if (month.isIsFree()) {
				holders.reservation.setVisibility(View.GONE);
				holders.imagefree.setVisibility(View.VISIBLE);
			} else{
				holders.reservation.setVisibility(View.VISIBLE);
				holders.imagefree.setVisibility(View.GONE);
				//是否已订阅
				if (month.isSubscribe()) {
					// onClick of the order button reads this text back to choose between recovery
					// and ordering, so both must use the same string resource.
					holders.reservation.setText(context.getString(R.string.shop_alreadyOrder));
				} else {
					holders.reservation.setText(context.getString(R.string.shop_order_month));
				}
			}
			//最新
			if (month != null && month.isMonthIsnew() && holders.imagenew != null) {
				holders.imagenew.setVisibility(View.VISIBLE);
			}
			if ((month == null || month.isMonthIsnew() == false) && holders.imagenew != null) {
				holders.imagenew.setVisibility(View.GONE);
			}
			
					
			
		} else {
			// A year with no issues hides every per-issue mark and the order button.
			holders.reservation.setVisibility(View.GONE);
			holders.imagefree.setVisibility(View.GONE);
			holders.imagenew.setVisibility(View.GONE);
		}

		//开放安卓全年订阅价格
		if(docactinfo.isOpenandroidyearprice()){
			// The full-year button appears only when full-year pricing is open and the year is not
			// already bought in full.
			holders.experience.setVisibility(docactinfo.isIsSubscribedFullYear() == true?View.GONE:View.VISIBLE);
		}else{
			holders.experience.setVisibility(View.GONE);
		}
		 
		if(docactinfo.isIsSubscribedFullYear()){
			holders.haveorder.setVisibility(View.VISIBLE);			
			// Example: the already-ordered string followed by the book year and the full-year
			// suffix, wrapped in full-width brackets.
			holders.haveorder.setText("（"+context.getString(R.string.shop_alreadyOrder)+docactinfo.getBookYear() + "全年）");
		}else{
			holders.haveorder.setVisibility(View.GONE);
		}
		
		//显示图书URI
		String imgPath1 = docactinfo.getYearimage();
		if (imgPath1 == null || imgPath1.equals("")) {
			holders.imageview.setImageResource(R.drawable.book);
		} else {
			// The context must be a BaseActivity, since the display options come from it.
			ImageLoader.getInstance().displayImage(imgPath1,holders.imageview, ((BaseActivity) context).getOptionsBook());
		}

		//点击简介
		holders.txtintroduction.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Shop_Methods.go2IntroductionActivity(context,docactinfo);
					}
				});
		//预览
		holders.preview.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if(listm.size()>0){
							// Opens the directory of the issue shown now; a year with no issues
							// ignores the tap.
							BookMonthInfo month = listm.get(monthShowList.get(position));
							Shop_Methods.go2directoryActivity(context, month,Dir_KEY);
						}
					}
				});
		
		// Final copy so the listeners below can reach this row's views.
		final ViewHolder holder = holders;
		//订阅按钮
		holders.reservation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				manage = new PropertiesManage();
				if (manage.IsLogin()) {
					final UserLoginInfo info = manage.GetUser();
					// Any user state other than "2" only shows the user_state toast.
					if (info.getIsExperienceState().equals("2")) {
						//已订阅时，若该期可恢复则弹出恢复对话框
						if (holder.reservation.getText().equals(context.getString(R.string.shop_alreadyOrder))) {
							if (listm.size()>0&&listm.get(monthShowList.get(position)).isRecover()&&listm.get(monthShowList.get(position)).isJump()) {
								// Clearing jump before showing the dialog keeps a repeat tap on
								// this issue from opening it again until jump is set true
								// elsewhere.
								listm.get(monthShowList.get(position)).setJump(false);
								Shop_Methods.showDialog2RecoverMonthBook(context, listm.get(monthShowList.get(position)), info);
							}
						}else{
							if((docactinfo.isOpenandroidyearprice()||listm.size()>=1)&&listm.size()>0){
									// Mode 1 orders only the issue currently shown in this row.
									final int monthID = listm.get(monthShowList.get(position)).getMonthId();								
									// 跳转到预定界面（1：单期订阅）
									Shop_Methods.go2BookOrderActivity(
											context, SER_KEY, docactinfo, monthID,
											1);
							}
						}
					}else{
						MessShow(context.getString(R.string.user_state));
					}
						
				} else {
					// While a login dialog is open, further taps from any row do nothing.
					if (noClick == true) {
						noClick = false;
						showDialog2Login(context);
					}
				}
			}
		});
		
		//订阅年的全年价格
		  holders.experience.setOnClickListener(new View.OnClickListener() {
     
                  @Override
                  public void onClick(View v) {
                          manage = new PropertiesManage();
                          if (manage.IsLogin()) {
                                  UserLoginInfo info = manage.GetUser();
                                  if(info.getIsExperienceState().equals("2")){
	                                  // Mode 2 with issue id 0 requests the whole year.
	                                  if(docactinfo.isOpenandroidyearprice()){
			                               // 2：全年订阅
			                               Shop_Methods.go2BookOrderActivity(context, SER_KEY, docactinfo, 0,2);
	                                  }
                                  }else{
                                	  MessShow(context.getString(R.string.user_state));
                                  }
                              } else {
        	                      if (noClick == true) {
        		                      noClick = false;
        		                      showDialog2Login(context);
        	                      }
                                }
                          }
                  });
		
		//点击图片试读免费期刊
		holders.imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listm.size() > 0) {
					BookMonthInfo month = null;
					if (listm.size()>1) {
						// The touch listener advances the index on ACTION_DOWN, before this click
						// runs, so the issue shown before the press is the previous index. Example
						// with three issues: index 0 becomes 1 on touch, and this reads 1-1 = 0;
						// index 2 wraps to 0, and this reads the last issue, 2.
						if (monthShowList.get(position)==0) {
							month = listm.get(listm.size()-1);
						} else {
							month = listm.get(monthShowList.get(position)-1);
						}
					} else {
						// With one issue the touch listener does not advance, so index 0 is used
						// directly.
						month = listm.get(0);
					}
					
					//免费期刊的点击事件(试读)
					if (month!=null&&month.isIsFree()) {
						
						ArrayList<String> bookidlist = new ArrayList<String>();
						if (bookidlist.size() > 0) {
							bookidlist.clear();
						}
						manage = new PropertiesManage();
						if (manage.IsLogin()) {
							final UserLoginInfo info = manage.GetUser();
							if (info.getIsExperienceState().equals("2")) {
								//可恢复的期刊弹出恢复对话框
								if (month.isRecover()) {
									Shop_Methods.showDialog2RecoverMonthBook(context, month, info);
								} else  {
									bookidlist.add(month.getMonthId()+"");
									Response.Listener<JSONObject> r = new Response.Listener<JSONObject>() {
									     @Override
									     public void onResponse(JSONObject res) {
										        String message = "";
								        		try {
								        			// If ReturnMessage is missing, message stays empty
								        			// and neither branch below matches, so nothing
								        			// happens.
								        			message = res.getString("ReturnMessage");
								        		} catch (JSONException e) {
								        			e.printStackTrace();
								        		}
								        		// Both the success message and the
								        		// already-subscribed message lead to MainActivity;
								        		// any other reply is ignored.
								        		if (message.equals("订阅书刊成功!")) {
								        			Intent intent = new Intent();
								        			intent.setClass(context, MainActivity.class);
								        			context.startActivity(intent);
								        		}
								        		if (message.equals("您已经订阅")) {
								        			Intent intent = new Intent();
										            intent.setClass(context, MainActivity.class);
										            context.startActivity(intent);
								        		}
									    }
								    };
							        Response.ErrorListener er = new Response.ErrorListener() {
							        	@Override
								        public void onErrorResponse(VolleyError error) {  
								            MessShow(VolleyErrorHelper.getMessage(error, context));
								        }
							        };
							        List<String> bookMonthlyIDList = new ArrayList<String>();;
							        bookMonthlyIDList.add(month.getMonthId()+"");
								    // Sends the login name, password, a list with the one issue id
								    // and the year id, with false as the last flag.
								    Shop_Methods.experienceBook(context, r, er, 
								    		info.getLoginName(), info.getPassword(), bookMonthlyIDList, docactinfo.getYearid(),false);
								}
							}else{
								MessShow(context.getString(R.string.user_state));
							}
						} else {
							if (noClick == true) {
								noClick = false;
								showDialog2Login(context);
							}
						}
					}
				}
			}
		});

		//按下图片时切换期刊
		holders.imageview.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Only years with more than one issue cycle; the current cover drawable is
					// passed to the popup before the index moves.
					if (listm.size()>1) {
						Drawable d1 = holder.imageview.getDrawable();
						((BookShopActivity) context).openPopupwin(d1, v);
						changeItemMonth(position, holder);
					}
					break;
				}
				// Returning false leaves the event unconsumed, so the click listener still fires
				// after this.
				return false;
			}
		});
		}
		return convertView;
	}
	
	/**
	 * 在逗号、顿号、分号前加空格，并去除制表符和换行
	 */
	public static String nextLineFliter(String content) {
		// Adds a space before each comma, enumeration comma and semicolon, turning the full-width
		// comma and semicolon into ASCII ones, then strips tabs, line feeds and carriage returns.
		// Example: "x；y\tz" becomes "x ;yz"; a null content throws.
		String str = content.replaceAll("[,，]", " ,")
				.replaceAll("[、]", " 、")
				.replaceAll("[;；]", " ;")
				.replaceAll("[\\t\\n\\r]", "");
		return str;
	}
	
	
    /**
     * 切换期刊时改变monthShowList的值
     * @param position
     * @param holder
     */
	private void changeItemMonth(int position,ViewHolder holder){
		int curMonth = monthShowList.get(position);
		// Wraps after the last issue: with three issues the index runs 0, 1, 2, 0.
		if(curMonth==list.get(position).getMonthlist().size()-1){
			curMonth=0;
		}else{
			curMonth =curMonth+1;
		}
		// Removing and re-inserting at the same position replaces the index without shifting the
		// other rows.
		monthShowList.remove(position);
		monthShowList.add(position,curMonth);
		updateView(position,holder);
	}
	
	//改变item界面的期刊
	private void updateView(int position,ViewHolder holder){
		BookYearInfo yearBook = list.get(position);
		// Only this row's text and marks are changed here; the cover image and the listeners from
		// getView stay as they were.
		BookMonthInfo month = yearBook.getMonthlist().get(monthShowList.get(position));
		if (month == null) {
			// getView draws a row whose issue is missing from the list
			notifyDataSetChanged();
			return;
		}
		holder.txtpostdate.setText(month.getBookmonth());
		float totals = Float.valueOf(month.getMonthPrice());
		DecimalFormat fnum = new DecimalFormat("##0.00");
		String payPrice=fnum.format(totals);
		holder.txtprice.setText("单价："+"￥" +payPrice);
		//是否免费订阅
		if (month.isIsFree()) {
			holder.reservation.setVisibility(View.GONE);
			holder.imagefree.setVisibility(View.VISIBLE);
		} else {
		    holder.reservation.setVisibility(View.VISIBLE);
		    holder.imagefree.setVisibility(View.GONE);
		    //是否已订阅
		    if (month.isSubscribe()) {
			    holder.reservation.setText(context.getString(R.string.shop_alreadyOrder));
		    } else {
			    holder.reservation.setText(context.getString(R.string.shop_order_month));
		    }
		}
		//最新
		if (month.isMonthIsnew() && holder.imagenew != null) {
			holder.imagenew.setVisibility(View.VISIBLE);
		}
		if (month.isMonthIsnew() == false && holder.imagenew != null) {
			holder.imagenew.setVisibility(View.GONE);
		}
	}

	private void MessShow(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 登录对话框
	 */
	public static void showDialog2Login(final Context context) {
		// The dialog is shown on the parent of the given Activity, so the context must be an
		// Activity that has one.
		ShowDialogView.showDialog(((Activity) context).getParent(),
				context.getString(R.string.confirm_login),
				context.getString(R.string.confirm),
				new ShowDialogView.dialogOnClick() {
					public void showDialogOnClick() {
						// Confirming re-enables prompts and opens the login screen.
						noClick = true;
						Intent intent = new Intent(context,UserLoginActivity.class);
						context.startActivity(intent);
					}
			}, new ShowDialogView.dialogOnClick() {
					public void showDialogOnClick() {
						// Cancelling re-enables prompts without leaving the list.
						noClick = true;
					}
				});
	}
	
}
