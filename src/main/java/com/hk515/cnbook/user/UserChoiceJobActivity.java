/*
 * Lets the user pick a professional title from a list fetched from the server, and hands the
 * choice back to the calling screen as an activity result. getData reads the current title value
 * and name from the intent first, since both the adapter's preselection and the OK check rely on
 * them. initControll then starts the POST request, whose response fills the shared list and
 * messages the handler to build the adapter. Tapping a row marks it, stores its value and name,
 * and triggers the OK button, which returns a BaseEntity under "EXTRA_DATA" with RESULT_OK. onStop
 * cancels outstanding requests by their class-name tag.
 */
package com.hk515.cnbook.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.entivity.BaseEntity;
import com.hk515.entivity.UserFindInfo;
import com.hk515.util.Encryption;
import com.hk515.util.ErrorLog;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 *
 * 描述：选择职称
 */
public class UserChoiceJobActivity extends BaseActivity {

    private List<UserFindInfo> list;
    private ListView lv;
    private Button btn_ok;
    private SharedPreferences mPerferences;
    private MyAdapter adapter;
    /**
     * Name of the current choice. The OK button rejects null, empty text and the literal text
     * "null".
     */
    private String Job = "";
    /**
     * Title value of the current choice. Read from the intent, it also decides which row starts
     * checked, and each row tap replaces it.
     */
    private String ZcID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_choice_list);

        getData();
        initControll();
        initClick();
    }

    private void getData() {
        Intent intent = getIntent();
        // Must run before initControll, because the adapter built from the response compares each
        // row to ZcID.
        ZcID = intent.getStringExtra("ZcID");
        Job = intent.getStringExtra("Job");
    }

    private void initControll() {
        setText(R.id.title_text, "选择职称");
        setText(R.id.title_right, "确定");
        setClickBackListener(R.id.title_back);

        btn_ok = (Button) findViewById(R.id.title_right);
        lv = (ListView) findViewById(R.id.lv_lv);

        mPerferences = getSharedPreferences("myRegister", MODE_PRIVATE);
        list = new ArrayList<>();

        showLoading();
        getJobList();
    }

    private void initClick() {
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Besides null and empty text, the literal string "null" also counts as no choice.
                if (Job == null || "".equals(Job)|| "null".equals(Job)) {
                    MessShow("请选择职称！");
                } else {
                    Intent intent = new Intent();
                    // The choice goes back to the caller through setResult rather than through
                    // preferences, packed as id and name.
                    BaseEntity baseEntity = new BaseEntity();
                    baseEntity.setId(ZcID);
                    baseEntity.setName(Job);
                    intent.putExtra("EXTRA_DATA", baseEntity);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same single-selection loop as the department screen: with four rows and a tap on
                // row 3, only index 3 is true.
                for (int i = 0; i < list.size(); i++) {
                    if (position == i) {
                        adapter.isSelected.put(position, true);
                    } else {
                        adapter.isSelected.put(i, false);
                    }
                }

                adapter.notifyDataSetChanged();
                UserFindInfo mp = (UserFindInfo) lv.getItemAtPosition(position);
                ZcID = mp.getId();
                // Replaced before performClick so that the OK handler returns the tapped row, not
                // the one from the intent.
                Job = mp.getFindName();

                btn_ok.performClick();
            }
        });
    }

    /**
     * 后台请求数据
     */
    private void getJobList() {
        try {
            // Same request body as the department screen: platform type 2 plus the app version,
            // sent only as its derived CBC and MD5 strings.
            JSONStringer userBody = new JSONStringer().object()
                    .key("PlatformType").value(2)
                    .key("AppVersion").value(myVersion())
                    .endObject();
            Map<String, String> post = Encryption.getEncryption(userBody.toString());
            String MD5String = Encryption.getMD5(userBody.toString());
            String CBCString = post.get("CBCString");
            JSONStringer js = new JSONStringer().object()
                    .key("DoctorUserParaHashCBC").value(CBCString)
                    .key("DoctorUserParaHashMd5").value(MD5String)
                    .endObject();

            JSONObject jsonObject = new JSONObject(js.toString());
            String URL = getString(R.string.request_url) + "BookBasis/QueryProfessionalTitle";
            MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.POST, URL, jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject json) {
                    Log.i("response", "--- " + json);
                    dismissLoading();
                    String ReturnMessage = "您的网络不太给力，请稍候再试！";
                    // A null response does nothing further; the spinner has already been dismissed
                    // above.
                    if (json != null) {
                        try {
                            if (!"".equals(json)) {
                                boolean IsSuccess = json.getBoolean("IsSuccess");
                                String Message = json.getString("ReturnMessage");
                                if (Message != null && !Message.equals("")) {
                                    ReturnMessage = Message;
                                }
                                if (IsSuccess) {
                                    JSONArray ReturnData = json.getJSONArray("ReturnData");
                                    int length = ReturnData.length();
                                    if (length > 0) {
                                        // Each row's id comes from "ProfessionalTitleValue" and
                                        // its label from "ProfessionalTitle". A missing key
                                        // throws, is caught and printed, and no handler message is
                                        // sent.
                                        for (int i = 0; i < ReturnData.length(); i++) {
                                            JSONObject jobj = ReturnData.getJSONObject(i);
                                            UserFindInfo map = new UserFindInfo();
                                            map.setId(jobj.getString("ProfessionalTitleValue"));
                                            map.setFindName(jobj.getString("ProfessionalTitle"));
                                            list.add(map);
                                        }
                                    }
                                    // Sent only when IsSuccess is true. A failure shows the
                                    // server's ReturnMessage, or the network text if that message
                                    // was empty.
                                    handler.sendEmptyMessage(0);
                                } else {
                                    MessShow(ReturnMessage);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    dismissLoading();
                    MessShow(VolleyErrorHelper.getMessage(volleyError, UserChoiceJobActivity.this));
                }
            });
            request.setTag(UserChoiceJobActivity.class.getSimpleName());
            VolleyTool.getInstance(this).getmRequestQueue().add(request);
        } catch (Exception e) {
            ErrorLog.W("Activity", e);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what is 0 for sendEmptyMessage(0), which is the only message this screen posts.
            if (msg.what == 0) {
                if (list != null && list.size() == 0) {
                    setGone(R.id.ll_list);
                    MessShow("没有数据");
                } else {
                    setVisible(R.id.ll_list);
                    // Created only after all rows have been added, since init sizes the selection
                    // map from the list.
                    adapter = new MyAdapter(list, UserChoiceJobActivity.this);
                    lv.setAdapter(adapter);
                    lv.setItemsCanFocus(false);
                    lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                }
            }
        }
    };

    private class MyAdapter extends BaseAdapter {
        private Map<Integer, Boolean> isSelected;
        /**
         * The constructor replaces this empty list with the activity's own list.
         */
        private List<UserFindInfo> list = new ArrayList<>();
        private Context context;

        public MyAdapter(List<UserFindInfo> list, Context c) {
            this.list = list;
            this.context = c;
            init();
        }

        private void init() {
            isSelected = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                UserFindInfo map = list.get(i);
                // The row whose value equals ZcID from the intent starts checked. A null ZcID
                // leaves every row unchecked.
                if (map.getId().equals(ZcID)) {
                    isSelected.put(i, true);
                } else {
                    isSelected.put(i, false);
                }
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            UserFindInfo map = list.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_item_rdo, null);
                holder.txt_job = (TextView) convertView.findViewById(R.id.txt_name);
                holder.rdo_job = (RadioButton) convertView.findViewById(R.id.rdo_choice);

                // Hidden when the row view is first inflated, and recycled rows keep it hidden, so
                // the checked state is tracked but never shown.
                holder.rdo_job.setVisibility(View.INVISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txt_job.setText(map.getFindName());
            // isSelected has an entry for every position, so unboxing here finds a value for each
            // row.
            holder.rdo_job.setChecked(isSelected.get(position));
            return convertView;
        }

    }

    private class ViewHolder {
        private RadioButton rdo_job;
        private TextView txt_job;
    }

    /**
     * Cancels requests tagged with this class name, so a late response is not delivered after the
     * screen stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
            VolleyTool.getInstance(this).getmRequestQueue().cancelAll(UserChoiceJobActivity.class.getSimpleName());
        }
    }

}
