/*
 * Shows the book shop as three series tabs that share one list view, one header search box and one
 * adapter. Each tab caches its loaded books in its ShopSeries entry, and keeps its scroll row,
 * footer state and search box state in its ShopSearchParameter. Switching tabs saves the state of
 * the tab being left and selects the new button. It then either reuses the new tab's cache or
 * fetches a first page of six through Shop_Methods.searchBook. Network callbacks capture the tab
 * index or list they were made for, and the footer fetches the next six, appended in place to the
 * cached list.
 */
package com.hk515.cnbook.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.MyApplication;
import com.hk515.cnbook.R;
import com.hk515.cnbook.adapter.ShopListAdapter;
import com.hk515.entivity.BookYearInfo;
import com.hk515.entivity.ShopSeries;
import com.hk515.entivity.UserLoginInfo;
import com.hk515.util.PropertiesManage;
import com.hk515.util.ShopSearchParameter;
import com.hk515.util.Shop_Methods;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;
import com.hk515.view.MyListViewOfShelf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BookShopActivity extends BaseActivity implements MyListViewOfShelf.IXListViewListener {
    // 返回键重复点击
    private long exitTime = 0;

    private PopupWindow popupWindow;
    private ImageView touchimg;

    private ShopListAdapter adapter;

    /**
     * One entry per tab, indexed like button; listyearbook stays null until that tab has a stored
     * result, and updateLV uses that null to decide whether to fetch.
     */
    private ShopSeries[] series;
    /**
     * Per-tab state for the shared list and header: the saved first visible row, footer
     * visibility, and whatever bind and getParameter keep for the search field and button.
     */
    private ShopSearchParameter[] ShopSearchParameters;
    /**
     * The only source of the current tab index: getCurrentSelected reads which of these buttons is
     * selected.
     */
    private Button[] button;

    private EditText et_search;
    private Button btn_search;

    private PropertiesManage manage;

    private MyListViewOfShelf lv;

    private Context context = this;

    public static final String SER_KEY = "com.shop.ShopSeries";

    private static final String TAG = "BookShopActivity";

    private String userName = "";
    private String passWord = "";

    /**
     * popupwindow执行handler
     */
    private Handler mUIHandler = new Handler() {

        // Message 0 is posted 300 ms after openPopupwin shows the popup, so the popup closes
        // itself; it relies on openPopupwin having set popupWindow.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    popupWindow.setAnimationStyle(R.style.PopupAnimation);
                    popupWindow.dismiss();
                    break;

                default:
                    break;
            }
        }

        ;

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_shop);
        // init must run first because it creates lv, series and ShopSearchParameters, which the
        // header, the buttons and the first load all use; initBtn selects tab 0 before
        // initDate(0), so that response sees index 0 as current.
        init();
        initLVHeader();
        initBtn();
        initDate(0);
    }

    private void initLVHeader() {
        // The search box is a list header, so it scrolls with the books and is shared by all three
        // tabs.
        View view = LayoutInflater.from(context).inflate(R.layout.shop_search, null);
        et_search = (EditText) view.findViewById(R.id.et_search);
        btn_search = (Button) view.findViewById(R.id.btn_series_search);

        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit resets the label to search, so a pending cancel becomes a new search
                // once the text changes; an empty field hides the button.
                btn_search.setText("搜索");
                btn_search.setVisibility(TextUtils.isEmpty(s.toString()) ? View.GONE : View.VISIBLE);
            }
        });
        btn_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftKey();
                // Captured before the request, so the response can tell whether the user has
                // switched tabs since.
                final int index = getCurrentSelected();
                Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject arg0) {
                        dismissLoading();
                        List<BookYearInfo> listyearbook = new ArrayList<BookYearInfo>();
                        listyearbook = Shop_Methods.analyseJSON2list(arg0);
                        // Another tab is shown by now: the result only fills the tab that searched.
                        if (index != getCurrentSelected()) {
                            series[index].listyearbook = listyearbook;
                            return;
                        }
                        if (listyearbook.size() == 0) {
                            lv.dismissFooterView();
                            MessShow(getString(R.string.no_data));
                            if (adapter != null) {
                                adapter.list = listyearbook;
                                adapter.refreshMonthShowList(listyearbook.size());
                                adapter.notifyDataSetChanged();
                            }
                            // On an empty result the tab caches the empty list, also when its
                            // first load failed, so updateLV will not reload it from the server.
                            series[getCurrentSelected()].listyearbook = listyearbook;
                        } else {
                            // A full page of six means more may exist, so the load-more footer is
                            // shown; fewer means the end has been reached.
                            if (listyearbook.size() < 6) {
                                lv.dismissFooterView();
                            } else {
                                lv.showFooterView();
                            }
                            adapter.list = listyearbook;
                            adapter.refreshMonthShowList(listyearbook.size());
                            adapter.notifyDataSetChanged();
                            series[getCurrentSelected()].listyearbook = listyearbook;
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        dismissLoading();
                        MessShow(VolleyErrorHelper.getMessage(arg0, context));
                    }
                };
                refreshLoginMessage();

                // The button label is the mode switch: search filters the tab by the typed text,
                // and cancel reloads the tab's unfiltered first page.
                if (btn_search.getText().toString().equals("搜索")) {

                    String searchName = et_search.getText().toString().trim();

                    if (TextUtils.isEmpty(searchName)) {
                        MessShow(getString(R.string.no_empty_input));
                        et_search.setText("");
                        btn_search.setVisibility(View.GONE);
                        // The field was just cleared, so the tab's stored search state is updated
                        // to match before returning.
                        ShopSearchParameters[getCurrentSelected()].bind(et_search, btn_search);
                        return;
                    }

                    btn_search.setText("取消");
                    showLoading(getString(R.string.tip_init));

                    lv.dismissFooterView();

                    // Tab index + 2 gives the series id set in init (tab 0 asks for series 2);
                    // items 1 to 6 form the first page.
                    Shop_Methods.searchBook(getCurrentSelected() + 2, searchName, userName, passWord, 1, 6,
                            listener, errorListener, context);

                } else if (btn_search.getText().toString().equals("取消")) {

                    showLoading(getString(R.string.tip_init));

                    Shop_Methods.searchBook(getCurrentSelected() + 2, "", userName, passWord, 1, 6,
                            listener, errorListener, context);
                    // setText here fires afterTextChanged, which resets the label to search and
                    // hides the button because the field is now empty.
                    et_search.setText("");
                    btn_search.setVisibility(View.GONE);

                }

                // Runs after either mode, so the tab's ShopSearchParameter matches the field and
                // label as they now stand.
                ShopSearchParameters[getCurrentSelected()].bind(et_search, btn_search);

            }
        });

        // Added before any adapter is set on lv; the adapter only appears in initDate's first
        // non-empty response.
        lv.addHeaderView(view);
    }

    /**
     * Returns the index of the first selected button, or -1 when none is selected, as between
     * cleanBtn and setSelected in a tab click; with tab 2 selected it returns 2.
     */
    private int getCurrentSelected() {
        int index = -1;
        for (int i = 0; i < button.length; i++) {
            if (button[i].isSelected()) {
                index = i;
                break;
            }
        }
        return index;
    }

    private List<BookYearInfo> getCurrentList() {
        // This is the same object as the shown tab's series cache, because updateLV and initDate
        // assign one to the other; it needs the adapter to exist.
        return adapter.list;
    }

    private void initBtn() {
        button = new Button[3];
        button[0] = (Button) findViewById(R.id.btn_shop_tab_1);
        button[1] = (Button) findViewById(R.id.btn_shop_tab_2);
        button[2] = (Button) findViewById(R.id.btn_shop_tab_3);

        button[0].setTag(0);
        button[1].setTag(1);
        button[2].setTag(2);

        View.OnClickListener mOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 防止点击刷新
                if (((Integer) v.getTag()) != getCurrentSelected()) {

                    // Both saves read getCurrentSelected, so they must run before cleanBtn, while
                    // the tab being left is still selected.
                    saveCurrentSeriesIndex();
                    saveCurrentSeriesFootViewState();

                    cleanBtn();
                    hideSoftKey();
                    switch (v.getId()) {
                        case R.id.btn_shop_tab_1:
                            button[0].setSelected(true);

                            break;

                        case R.id.btn_shop_tab_2:
                            button[1].setSelected(true);

                            break;

                        case R.id.btn_shop_tab_3:
                            button[2].setSelected(true);

                            break;

                        default:
                            break;
                    }

                    updateLV(getCurrentSelected());

                    // Pushes the new tab's stored search state into the shared header.
                    getSearchParameter();
                }
            }
        };
        button[0].setOnClickListener(mOnClickListener);
        button[1].setOnClickListener(mOnClickListener);
        button[2].setOnClickListener(mOnClickListener);

        // Tab 0 starts selected, so the response to onCreate's initDate(0) treats it as the
        // current tab.
        button[0].setSelected(true);
    }

    /**
     * Records whether the footer was visible for the tab being left, so getFootViewState can
     * restore it when the user returns.
     */
    public void saveCurrentSeriesFootViewState() {
        if (lv.mFooterView.getVisibility() == View.VISIBLE) {
            ShopSearchParameters[getCurrentSelected()].setFootViewShow(true);
        } else {
            ShopSearchParameters[getCurrentSelected()].setFootViewShow(false);
        }
    }

    private void getFootViewState() {
        if (ShopSearchParameters[getCurrentSelected()].isFootViewShow()) {
            lv.showFooterView();
        } else {
            lv.dismissFooterView();
        }
    }

    private void saveCurrentSeriesIndex() {
        int index = getCurrentSelected();
        if (index != -1) {
            ShopSearchParameters[index].setLvPosition(lv.getFirstVisiblePosition());
        }
    }

    /**
     * Scrolls to the tab's saved row if the list is long enough to contain it, otherwise to the
     * top; a saved row 8 with only 6 books goes to 0, and -1 also means top. An empty list is not
     * scrolled.
     */
    private void getCurrentSeriesIndex() {

        int index = getCurrentSelected();
        if (ShopSearchParameters[index].getLvPosition() == -1 && getCurrentList().size() > 0) {
            lv.setSelection(0);
        } else if (index != -1 && getCurrentList().size() > ShopSearchParameters[index].getLvPosition()) {
            lv.setSelection(ShopSearchParameters[index].getLvPosition());

        } else {
            if (getCurrentList().size() > 0) {
                lv.setSelection(0);
            }
        }
    }

    public void getSearchParameter() {
        ShopSearchParameters[getCurrentSelected()].getParameter(et_search, btn_search);
    }

    public void hideSoftKey() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); // 隐藏键盘

            // If no view has focus, getCurrentFocus() returns null; the exception that follows is
            // caught and printed.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateLV(final int index) {

        // A null cache means this tab has no stored result, so it is fetched; otherwise the cached
        // list goes into the shared adapter, and the tab's saved row and footer state are
        // restored.
        if (series[index].listyearbook == null) {
            initDate(index);
        } else {
            adapter.list = series[index].listyearbook;
            adapter.refreshMonthShowList(series[index].listyearbook.size());
            adapter.notifyDataSetChanged();
            getCurrentSeriesIndex();
            getFootViewState();
        }
    }

    /**
     * 清空所有小标签的选中状态
     */
    public void cleanBtn() {
        button[0].setSelected(false);
        button[1].setSelected(false);
        button[2].setSelected(false);
    }

    /**
     * 初始化数据
     *
     * @param index
     */
    private void initDate(final int index) {

        // The index is captured when the request is made, so the response goes to the tab that
        // asked for it.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject arg0) {
                dismissLoading();

                List<BookYearInfo> listyearbook = series[index].listyearbook;

                listyearbook = Shop_Methods.analyseJSON2list(arg0);

                // Another tab is shown by now: the page only fills the tab that asked for it.
                if (index != getCurrentSelected()) {
                    series[index].listyearbook = listyearbook;
                    return;
                }

                // On an empty page the list is cached only if the adapter already exists; on the
                // very first load there is no adapter, the cache stays null, and the next switch
                // to this tab fetches again.
                if (listyearbook.isEmpty() || listyearbook.size() == 0) {
                    MessShow(getString(R.string.no_data));
                    lv.dismissFooterView();

                    if (adapter != null) {
                        series[index].listyearbook = listyearbook;
                        adapter.list = listyearbook;
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (listyearbook.size() < 6) {
                        lv.dismissFooterView();
                    } else {
                        lv.showFooterView();
                    }

                    // The adapter is created on the first non-empty page and then reused by every
                    // tab; it receives the PropertiesManage held at that moment.
                    if (adapter == null) {

                        adapter = new ShopListAdapter(listyearbook, manage, lv, BookShopActivity.this);
                        lv.setAdapter(adapter);

                        series[index].listyearbook = listyearbook;
                    } else {
                        adapter.list = listyearbook;
                        adapter.refreshMonthShowList(listyearbook.size());
                        adapter.notifyDataSetChanged();

                        series[index].listyearbook = listyearbook;

                        // Scrolls to the top, since a fresh first page replaced whatever was
                        // shown.
                        if (listyearbook.size() > 0) {
                            lv.setSelection(0);
                        }
                    }

                }

            }
        };

        Response.ErrorListener Errorlistener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {

                dismissLoading();

                MessShow(VolleyErrorHelper.getMessage(arg0, context));
            }
        };

        // The loading dialog is dismissed in both callbacks, on success and on error.
        showLoading(getString(R.string.tip_init));

        refreshLoginMessage();

        // Asks for the first page, items 1 to 6 of series index + 2, with no search text.
        Shop_Methods.searchBook(index + 2, "", userName, passWord, 1, 6, listener, Errorlistener, context);
    }

    private void init() {

        // Tab i maps to series id i + 2, the same offset that every searchBook call adds.
        series = new ShopSeries[3];
        series[0] = new ShopSeries();
        series[1] = new ShopSeries();
        series[2] = new ShopSeries();

        series[0].setSeriesid(2);
        series[1].setSeriesid(3);
        series[2].setSeriesid(4);

        series[0].setSeriesname("中华系列");
        series[1].setSeriesname("国际系列");
        series[2].setSeriesname("中国系列");

        ShopSearchParameters = new ShopSearchParameter[3];
        ShopSearchParameters[0] = new ShopSearchParameter();
        ShopSearchParameters[1] = new ShopSearchParameter();
        ShopSearchParameters[2] = new ShopSearchParameter();

        lv = (MyListViewOfShelf) findViewById(R.id.book_shop_lv);

        lv.setXListViewListener(this);

        // Tapping the footer fetches the next page, just as the list's load-more callback does.
        lv.mFooterView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onLoadMore();

            }
        });

        refreshLoginMessage();
    }

    private void refreshLoginMessage() {
        // Builds a fresh PropertiesManage on each call and copies the stored name and password;
        // with no stored user the previous values are kept, and those start as empty strings.
        manage = new PropertiesManage(); // 状态管理实体类
        UserLoginInfo info = manage.GetUser();
        if (info != null) {
            userName = info.getLoginName();
            passWord = info.getPassword();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        String tag = BookShopActivity.class.getSimpleName();
        if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
            // Cancels only requests tagged with this class's simple name; requests with other tags
            // carry on.
            VolleyTool.getInstance(this).getmRequestQueue().cancelAll(tag);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of a back press is counted; held-key repeats, up events and
        // other keys pass to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {

            // 退出程序
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                MyApplication.getInstance().exit();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void openPopupwin(Drawable bitmap, View v) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup menuView = (ViewGroup) layoutInflater.inflate(R.layout.touchview, null, true);
        // The popup is the size of v, and the negative y offset of v's height places it over v
        // rather than below it.
        popupWindow = new PopupWindow(menuView, v.getWidth(), v.getHeight(), true);
        touchimg = (ImageView) menuView.findViewById(R.id.touchimage_view);
        touchimg.setImageDrawable(bitmap);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(v, 0, -v.getHeight());
        popupWindow.update();

        // Schedules message 0, so mUIHandler dismisses the popup after 300 ms.
        mUIHandler.sendEmptyMessageDelayed(0, 300);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

        lv.showLoading();

        // Keeps the shown tab's list object itself; the response appends to it, which also grows
        // that tab's series cache.
        final List<BookYearInfo> listyearbook = getCurrentList();

        // Works out the next page range: with 12 books loaded, this asks for items 13 to 18.
        int star = listyearbook.size() + 1;
        int end = star + 6 - 1;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject arg0) {

                lv.dismissLoading();

                List<BookYearInfo> listyearbookTemp = Shop_Methods.analyseJSON2list(arg0);

                // The page is appended in place to the list it was asked for, which is also that
                // tab's series cache. If another tab or list is shown by now, that one keeps its own
                // footer and is left alone.
                listyearbook.addAll(listyearbookTemp);
                // Compares by reference, since a tab switch or a fresh first page replaces
                // adapter.list; in that case getFootViewState reapplies the shown tab's saved
                // footer state.
                if (listyearbook != getCurrentList()) {
                    getFootViewState();
                    return;
                }

                // Passes the size of the new page, whereas full reloads call refreshMonthShowList
                // with the total.
                adapter.updateMonthShowList(listyearbookTemp.size());
                adapter.notifyDataSetChanged();

                if (listyearbookTemp.size() == 0) {
                    lv.dismissFooterView();
                } else if (listyearbookTemp.size() < 6) {
                    lv.dismissFooterView();
                } else {
                    lv.showFooterView();
                }
            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                lv.dismissLoading();

                MessShow(VolleyErrorHelper.getMessage(arg0, context));
            }

        };

        // Sends the current header text, so paging goes on through a filtered list; an empty field
        // pages the unfiltered series.
        String searchName = et_search.getText().toString().trim();

        refreshLoginMessage();

        Shop_Methods.searchBook(getCurrentSelected() + 2, searchName, userName, passWord, star, end, listener,
                errorListener, context);

    }

    @Override
    public void MessShow(String mess) {
        Toast.makeText(this, mess, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {

        // Calls Shop_Methods.freshClear, the same reset that onRestart makes after its getNotFresh
        // check.
        Shop_Methods.freshClear(this);

        super.onDestroy();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // When getNotFresh is true, as after BookShopDetailActivity calls doNotFresh, the list
        // stays as it was; otherwise the flag is reset and the current tab may be reloaded.
        if (!Shop_Methods.getNotFresh(context)) {

            Shop_Methods.freshClear(context);

            // When IsConnection() returns true, the network error message is shown and nothing is
            // reloaded.
            if (IsConnection()) {
                MessShow(getString(R.string.network_error2));
            } else {
                initDate(getCurrentSelected());

                // The reload ignores any search, so the header is cleared and the tab's stored
                // search state is updated to match.
                et_search.setText("");
                btn_search.setVisibility(View.GONE);
                ShopSearchParameters[getCurrentSelected()].bind(et_search, btn_search);

                if (adapter != null && getCurrentList().size() > 0) {
                    lv.setSelection(0);
                }

            }
        }
    }

}
