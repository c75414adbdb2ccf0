/*
 * Lists the table of contents of one monthly book issue, which arrives as a MonthBook extra, and
 * fetches the entries from the server on a background thread. init reads the issue's id,
 * subscription flag and free flag, then loaddate shows a spinner and calls GetData off the UI
 * thread. The result is posted back as runnable, which dismisses the spinner and binds the rows to
 * a SimpleAdapter. Tapping a row checks the login state: logged-out users get a dialog leading to
 * UserLoginAct, and logged-in users get a notice when the issue is neither subscribed nor free.
 */
package com.hk515.cnbook.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.hk515.cnbook.R;
import com.hk515.cnbook.pay.BaseHelper;
import com.hk515.cnbook.user.UserLoginAct;
import com.hk515.util.Encryption;
import com.hk515.common.PropertiesManage;
import com.hk515.entivity.Directory;
import com.hk515.entity.MonthBook;
import com.hk515.http.HKRestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description 目录
 */
public class BookShop_directoryActivity extends Activity {

    private Button title_right;
    private Button title_back;
    private TextView mTitleView;
    private ListView listview;
    private SimpleAdapter mSimpleAdapter;
    public ProgressDialog pdDialog;
    private List<Map<String, String>> listcity = new ArrayList<Map<String, String>>();
    private Handler handler;

    /**
     * Stays 0 when the Intent carries no MonthBook, and that 0 is then sent as the issue id in the
     * request.
     */
    private int monthid = 0;
    private int PlatformType = 1;
    private MonthBook month = null;
    private List<Directory> directorylist;
    private PropertiesManage manage;
    private boolean isSubscribe = false;
    /**
     * The click handler compares this against 1, and 1 lets a logged-in user pass without a
     * subscription.
     */
    private int isfree = 0;
    /** 登录弹出框 **/
    private TextView txt_getValidate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_directory);
        init();

    }

    private void init() {
        listview = (ListView) findViewById(R.id.list_directory);
        title_right = (Button) findViewById(R.id.title_right);
        title_back = (Button) findViewById(R.id.title_back);
        title_right.setVisibility(View.GONE);
        mTitleView = (TextView) findViewById(R.id.title_text);
        mTitleView.setText(R.string.shop_directory);
        month = (MonthBook) getIntent().getSerializableExtra(
                "com.shop.directory");
        if (month != null) {
            monthid = month.getMonthId();
            isSubscribe = month.isSubscribe();
            isfree = month.getIsfiee();
        }
        loaddate();

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {

                // Login state is read at tap time rather than cached, so a login made after the
                // list loaded takes effect on the next tap.
                manage = new PropertiesManage();
                if (manage.IsLogin()) {
                    if (isSubscribe || isfree == 1) {

                    } else {

                        BaseHelper.showDialog(BookShop_directoryActivity.this,
                                "提示", "您还未订阅此书", R.drawable.infoicon);
                    }

                } else {

                    // 未登录时的登录提示框
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            BookShop_directoryActivity.this);
                    // 初始化控件
                    txt_getValidate = new TextView(BookShop_directoryActivity.this);
                    // The dialog body is a plain TextView rather than a message string, so its
                    // size, colour, padding and centring are set by hand below.
                    builder.setTitle(null).setView(txt_getValidate).setIcon(0);
                    txt_getValidate.setTextSize(18);
                    txt_getValidate.setTextColor(Color.WHITE);
                    txt_getValidate.setPadding(0, 8, 0, 8);
                    txt_getValidate.setGravity(Gravity.CENTER);
                    txt_getValidate.setText(R.string.confirm_login);
                    builder.setPositiveButton(R.string.Ensure,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Intent intent = new Intent(
                                            BookShop_directoryActivity.this,
                                            UserLoginAct.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.Cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            }).show();

                }
            }
        });
        // 返回
        title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    private void loaddate() {
        // The Handler is created on the UI thread, so runnable, posted from the worker thread,
        // runs back on the UI thread where views and the dialog can be touched.
        handler = new Handler();
        // The spinner is created before the thread starts because runnable dismisses pdDialog and
        // needs the field set by then.
        showLoading("提示", "正在加载中");
        new Thread() {
            public void run() {
                super.run();
                
                    // GetData makes the network call, so it runs here off the UI thread; its
                    // result replaces listcity before runnable reads it.
                    listcity = GetData();
                    handler.post(runnable);
                   
                
            }
        }.start();
    }

    // 使用Runnable 参数初始化Adapter显示数据
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // 参数1：Activity　参数2：要显示的数据
            // 参数3: mlistitem展示格式　参数4：listcity中的key
            // 参数5:mlistitem中的id
            // 关闭Dialog
            pdDialog.dismiss();
            // An empty list covers both a catalog with no entries and any failure inside
            // Getdirectory, which returns what it parsed instead of throwing.
            if (listcity.isEmpty()) {
                MessShow("没有数据");
            } else {
                mSimpleAdapter = new SimpleAdapter(
                        BookShop_directoryActivity.this, listcity,
                        R.layout.shop_directory_item, new String[] { "Name",
                                "Num" }, new int[] { R.id.directory_name,
                                R.id.directory_num });
                listview.setAdapter(mSimpleAdapter);
               
            }
        }
    };

    // 加载Json数据
    protected List<Map<String, String>> GetData() {

        // Flattens each Directory into a map keyed "Num" and "Name", the same keys the adapter's
        // from array uses. For example, pageIndex 5 and title "Preface" give {Num="5",
        // Name="Preface"}.
        List<Map<String, String>> listdata = new ArrayList<Map<String, String>>();

        directorylist = Getdirectory(monthid, PlatformType);

        for (int i = 0; i < directorylist.size(); i++) {
            Directory dir = directorylist.get(i);
            Map<String, String> map = new HashMap<String, String>();
            map.put("Num", dir.getPageIndex() + "");
            map.put("Name", dir.getTitle());
            listdata.add(map);
        }
        return listdata;

    }

    // Loding消息框
    public void showLoading(String title, String Content) {
        // The dialog is kept in pdDialog so runnable can dismiss it, and setCancelable(true) lets
        // the user close the spinner with back while the load continues.
        pdDialog = new ProgressDialog(this);
        pdDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdDialog.setTitle(title);
        pdDialog.setMessage(Content);
        pdDialog.setIndeterminate(true);
        pdDialog.setCancelable(true);
        pdDialog.show();
    }

    public void MessShow(String msg) {
        Toast.makeText(BookShop_directoryActivity.this, msg, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * This method is static and uses no activity state, so the worker thread can call it. Any
     * exception from the request or the parsing is caught and printed, and the method returns the
     * directories parsed up to that point.
     */
    public static List<Directory> Getdirectory(int monthId, int platformType) {
        List<Directory> dirlist = new ArrayList<Directory>();
        HKRestClient client = new HKRestClient();
        // The encrypted text joins the two query values with a pipe; for example, monthId 42 and
        // platformType 1 give "42|1". The resulting CBCString goes as a third query parameter
        // beside the plain values.
        String mstr = monthId + "|" + platformType;
        String CBCString = Encryption.getEncryptionGet(mstr);
        // 路径 + 图书期ID + 平台类别 + 加密串
        String Url = "Home/GetPreviewBook?BookMonthlyID=" + monthId
                + "&PlatformType=" + platformType + "&CBCString=" + CBCString;

        String s;
        try {
            s = client.getString(Url);
            // Single quotes become double quotes before parsing, so a reply written as
            // {'catalog':[...]} can be read by JSONObject.
            s = s.replaceAll("'", "\"");
            // 解析数据
            JSONObject jObject = new JSONObject(s);

            if (jObject != null && !"".equals(jObject)) {
                // Each catalog entry must carry pageIndex as an int and title as a string; a
                // missing key throws, which ends the loop through the catch below.
                JSONArray jn = jObject.getJSONArray("catalog");
                for (int i = 0; i < jn.length(); i++) {
                    JSONObject obj = jn.getJSONObject(i);
                    Directory dir = new Directory();
                    dir.setPageIndex(obj.getInt("pageIndex"));
                    dir.setTitle(obj.getString("title"));
                    dirlist.add(dir);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dirlist;

    }

}
