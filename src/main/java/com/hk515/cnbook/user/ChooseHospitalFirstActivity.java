/*
 * First step of hospital selection: loads the province list and, on a tap, stores the province id
 * in a Hospital object and opens ChooseHospitalSecondActivity to pick a city. A Hospital passed in
 * through "EXTRA_DATA" supplies the highlighted province and is reused, so fields from an earlier
 * pass travel on. Any RESULT_OK reply with data from the next step is forwarded unchanged as this
 * screen's result before it finishes.
 */
package com.hk515.cnbook.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.hk515.cnbook.R;
import com.hk515.entivity.BaseEntity;
import com.hk515.entivity.Hospital;
import com.hk515.util.BaseChooseListActivity;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.VolleyTool;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 选择所在省份
 */
public class ChooseHospitalFirstActivity extends BaseChooseListActivity {

    private final String STORAGE_KEY = "hospital_first_list_341666455";
    /**
     * Identifies the city screen's reply in onActivityResult.
     */
    private final int REQUEST_CODE_SECOND_AREA = 236;
    //要传输的对象
    private Hospital selectedHospital = null;

    @Override
    protected void handleMessageAbstract(Message msg) {

    }

    @Override
    protected String getStorageKey() {
        return STORAGE_KEY;
    }

    @Override
    protected void init() {
        setText(R.id.title_text, "选择省份");
        setGone(R.id.title_right);
        Serializable selectedHospitalOb = getIntent().getSerializableExtra("EXTRA_DATA");
        if(selectedHospitalOb != null){
            selectedHospital = (Hospital) selectedHospitalOb;
            // Highlights the province chosen in an earlier pass.
            highLightItemId = selectedHospital.getProvinceId();
        }
    }

    @Override
    protected void doRequest_GetDataAbstract(Activity activity, final Handler handler,
                                             final int operationType) {
        // No parent id is sent because provinces are the top level; getAreaRequest builds the
        // request and reports to handler with operationType.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SecurityCodeType", 1);
        params.put("PlatformType", 2);
        params.put("AppVersion", myVersion());

        JSONObject paramsOb = new JSONObject(params);
        showLoading(getResources().getString(R.string.tip_init));
        String URL = getString(R.string.request_url)
                + "BookBasis/GetProvinceList";
        MyJsonObjectRequest request = getAreaRequest(paramsOb, URL, handler, operationType);
        request.setTag(ChooseHospitalFirstActivity.class.getSimpleName());
        VolleyTool.getInstance(this).getmRequestQueue().add(request);
    }

    @Override
    protected void onClickAbstract(View v) {
        switch(v.getId()){

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case REQUEST_CODE_SECOND_AREA:
                // Without a result the province list stays open for another choice.
                if(resultCode == RESULT_OK && data != null){
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseEntity baseEntity = (BaseEntity) mListView.getAdapter().getItem(position);
        Intent intent = new Intent(this, ChooseHospitalSecondActivity.class);
        if(selectedHospital == null){
            selectedHospital = new Hospital();
        }
        // Only the province id is replaced here; the city and other fields from an earlier pass
        // stay until a later screen sets them.
        selectedHospital.setProvinceId(baseEntity.getId());
        intent.putExtra("EXTRA_DATA", selectedHospital);
        startActivityForResult(intent, REQUEST_CODE_SECOND_AREA);
    }

    @Override
    protected void onStop() {
        // Cancels this screen's tagged requests so no reply is delivered once it is stopped.
        super.onStop();
        if(VolleyTool.getInstance(this).getmRequestQueue()!=null)
            VolleyTool.getInstance(this).getmRequestQueue().cancelAll(ChooseHospitalFirstActivity.class.getSimpleName());
    }
}
