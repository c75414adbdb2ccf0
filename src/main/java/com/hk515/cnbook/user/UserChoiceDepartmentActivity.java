/*
 * Lets the user pick one hospital department from a list fetched from the server, and saves the
 * choice to the "myRegister" shared preferences. onCreate first reads the incoming choice from the
 * intent. initControll then reads the saved DepartmentID and starts a POST request. Its response
 * fills the shared list and posts a message to the handler, which builds the adapter. Tapping a
 * row marks it in the adapter's selection map, records its id and name, and fires the title-bar OK
 * button, which saves both values and closes the screen. Requests carry the class name as their
 * tag so onStop can cancel them.
 */
package com.hk515.cnbook.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
 * 描述：选择科室
 */
public class UserChoiceDepartmentActivity extends BaseActivity {
    private List<UserFindInfo> list;
    private Button btn_ok;
    private ListView lv;
    private MyAdapter adapter;
    /**
     * Name of the current choice. It starts from the intent extra and is replaced on each row tap;
     * the OK button refuses to save while it is null or empty.
     */
    private String Department = "";
    private String DepartmentID;
    private SharedPreferences mPerferences;
    /**
     * DepartmentID as stored in preferences, used only to decide which row starts checked. It can
     * differ from the DepartmentID taken from the intent.
     */
    private String MDepartmentID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_choice_list);

        // Runs before initControll so the intent's values are in place before the list or the
        // request exists.
        getData();
        initControll();
        initClick();
    }

    private void initControll() {
        setText(R.id.title_text, "选择科室");
        setText(R.id.title_right, "确定");
        setClickBackListener(R.id.title_back);

        btn_ok = (Button) findViewById(R.id.title_right);
        lv = (ListView) findViewById(R.id.lv_lv);
        list = new ArrayList<>();

        mPerferences = getSharedPreferences("myRegister", MODE_PRIVATE);
        // Read before the request starts, because the adapter built after the response compares
        // each row's id to it.
        MDepartmentID = mPerferences.getString("DepartmentID", "");

        showLoading();
        getDepartmentList();
    }

    private void initClick() {
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Department == null || Department.equals("")) {
                    MessShow("请选择科室！");
                } else {
                    // Writes to the same "myRegister" file the preselection is read from, so the
                    // next visit checks the saved row. commit writes synchronously before finish
                    // closes the screen.
                    SharedPreferences.Editor mEditor = mPerferences.edit();
                    mEditor.putString("Department", Department);
                    mEditor.putString("DepartmentID", DepartmentID);
                    mEditor.commit();
                    finish();
                }
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Exactly one entry becomes true: tapping position 1 of three rows gives {0:false,
                // 1:true, 2:false}. The adapter exists at this point because rows only appear
                // after the handler has created it.
                for (int i = 0; i < list.size(); i++) {
                    if (position == i) {
                        adapter.isSelected.put(position, true);
                    } else {
                        adapter.isSelected.put(i, false);
                    }
                }

                adapter.notifyDataSetChanged();
                UserFindInfo mp = (UserFindInfo) lv.getItemAtPosition(position);
                DepartmentID = mp.getId();
                Department = mp.getFindName();

                // Tapping a row saves and closes at once through the OK handler. A separate OK tap
                // is only needed to keep a choice that came in through the intent.
                btn_ok.performClick();
            }
        });
    }

    private void getData() {
        Intent intent = getIntent();
        DepartmentID = intent.getStringExtra("DepartmentID");
        Department = intent.getStringExtra("Department");
    }


    private void getDepartmentList() {
        try {
            // The plain body holds platform type 2 and the app version. It is not sent as is: the
            // request carries the "CBCString" entry from Encryption.getEncryption and the result
            // of Encryption.getMD5 on the same text.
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
            String URL = getString(R.string.request_url) + "BookBasis/GetHospitalDepartments";
            MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.POST, URL, jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject json) {
                    dismissLoading();
                    String ReturnMessage = "您的网络不太给力，请稍候再试！";
                    try {
                        // When json is null, the fallback network message is shown and the list is
                        // not touched.
                        if (json != null && !"".equals(json)) {
                            boolean IsSuccess = json.getBoolean("IsSuccess");
                            String Message = json.getString("ReturnMessage");
                            if (Message != null && !Message.equals("")) {
                                ReturnMessage = Message;
                            }
                            if (IsSuccess) {
                                JSONArray ReturnData = json.getJSONArray("ReturnData");
                                int length = ReturnData.length();
                                // Each element needs "ID" and "DepartmentsName". A missing key
                                // throws, is caught below, and skips the handler message, so the
                                // spinner is gone but no list is shown.
                                if (length > 0) {
                                    for (int i = 0; i < ReturnData.length(); i++) {
                                        JSONObject jobj = ReturnData.getJSONObject(i);
                                        UserFindInfo map = new UserFindInfo();
                                        map.setId(jobj.getString("ID"));
                                        map.setFindName(jobj.getString("DepartmentsName"));
                                        list.add(map);
                                    }
                                }
                            }
                            // Sent whether or not IsSuccess was true, so a failed call that added
                            // no rows ends in the empty-list message.
                            handler.sendEmptyMessage(0);
                        } else {
                            MessShow(ReturnMessage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    dismissLoading();
                    MessShow(VolleyErrorHelper.getMessage(volleyError, UserChoiceDepartmentActivity.this));
                }
            });
            request.setTag(UserChoiceDepartmentActivity.class.getSimpleName());
            VolleyTool.getInstance(this).getmRequestQueue().add(request);
        } catch (Exception e) {
            ErrorLog.W("Activity", e);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // sendEmptyMessage(0) leaves arg1 at its default of 0, so this check passes for the
            // message sent above.
            if (msg.arg1 == 0) {
                if (list != null && list.size() == 0) {
                    setGone(R.id.ll_list);
                    MessShow("没有数据");
                } else {
                    setVisible(R.id.ll_list);
                    // Built only once the list is complete, because the adapter sizes its
                    // selection map to the list when it is constructed.
                    adapter = new MyAdapter(list, UserChoiceDepartmentActivity.this);
                    lv.setAdapter(adapter);
                    lv.setItemsCanFocus(false);
                    lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                }
            }
        }
    };


    private class MyAdapter extends BaseAdapter {
        /**
         * Holds one entry per row index, filled for every index in init, so getView always finds a
         * value to unbox.
         */
        private Map<Integer, Boolean> isSelected;
        private List<UserFindInfo> list = new ArrayList<>();
        private Context context;

        public MyAdapter(List<UserFindInfo> list, Context c) {
            // Shares the activity's list instance, so the activity and the adapter read the same
            // rows.
            this.list = list;
            this.context = c;
            init();
        }

        private void init() {
            isSelected = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                UserFindInfo map = list.get(i);
                // The row whose id equals the saved DepartmentID starts checked. When nothing has
                // been saved, the default is empty text.
                if (map.getId().equals(MDepartmentID)) {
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
            // The row position doubles as the id; the server ID is not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            UserFindInfo map = list.get(position);
            // Recycled rows reuse their holder. The checked state and the text are set on every
            // call, so a reused row never shows an earlier row's values.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(UserChoiceDepartmentActivity.this).inflate(R.layout.lv_item_rdo, null);
                holder.txt_department = (TextView) convertView.findViewById(R.id.txt_name);
                holder.rdo_department = (RadioButton) convertView.findViewById(R.id.rdo_choice);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.rdo_department.setChecked(isSelected.get(position));
            holder.txt_department.setText(map.getFindName());
            return convertView;
        }
    }

    private class ViewHolder {
        private RadioButton rdo_department;
        private TextView txt_department;
    }

    /**
     * Cancels by the tag set on the request, so a response is not delivered after the screen has
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
            VolleyTool.getInstance(this).getmRequestQueue().cancelAll(UserChoiceDepartmentActivity.class.getSimpleName());
        }
    }
}
