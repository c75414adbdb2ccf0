/*
 * Second step of hospital selection: lists the cities under the province id carried in the
 * incoming Hospital, records the tapped city id and opens ChooseHospitalThirdActivty for the next
 * level. A RESULT_OK reply with data from that screen is passed back unchanged as this screen's
 * result, and the screen closes. The incoming Hospital is required, and its province id also keys
 * the stored list.
 */
package com.hk515.cnbook.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
 * 选择城市
 */
public class ChooseHospitalSecondActivity extends BaseChooseListActivity {

    //要传输的对象
    private Hospital selectedHospital = null;
    private String STORAGE_KEY = "hospital_second_list_341666355";
    private final int REQUEST_CODE_THIRD_AREA = 237;

    @Override
    protected void handleMessageAbstract(Message msg) {
    }

    @Override
    protected String getStorageKey() {
        return STORAGE_KEY;
    }

    @Override
    protected void init() {
        Serializable object = getIntent().getSerializableExtra("EXTRA_DATA");
        if(object != null){
            selectedHospital = (Hospital) object;
            //重写存储Key
            STORAGE_KEY += selectedHospital.getProvinceId();
            // Highlights the city chosen in an earlier pass.
            highLightItemId = selectedHospital.getCityId();
        }else{
            MessShow("没有传入上级医院信息！");
            finish();
        }
        setText(R.id.title_text, "选择城市");
        setGone(R.id.title_right);
    }

    @Override
    protected void doRequest_GetDataAbstract(Activity activity, final Handler handler, final int operationType) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // parentId is the province whose child areas are requested; getAreaRequest handles the
        // reply and reports to handler with operationType.
        params.put("parentId", selectedHospital.getProvinceId());
        params.put("SecurityCodeType", 1);
        params.put("PlatformType", 2);
        params.put("AppVersion", myVersion());

        JSONObject paramsOb = new JSONObject(params);
        Log.i("request", "--- " + paramsOb.toString());
        showLoading(getResources().getString(R.string.tip_init));
        String URL = getString(R.string.request_url)
                + "BookBasis/GetChildAreaListByParentId";
        MyJsonObjectRequest request = getAreaRequest(paramsOb, URL, handler, operationType);
        request.setTag(ChooseHospitalSecondActivity.class.getSimpleName());
        VolleyTool.getInstance(this).getmRequestQueue().add(request);
    }

    @Override
    protected void onClickAbstract(View v) {
        switch(v.getId()){

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseEntity baseEntity = (BaseEntity) mListView.getAdapter().getItem(position);
        Intent intent = new Intent(this, ChooseHospitalThirdActivty.class);
        // The Hospital is changed in place, so the province id and any fields from earlier choices
        // travel on with the new city id.
        selectedHospital.setCityId(baseEntity.getId());
        intent.putExtra("EXTRA_DATA", selectedHospital);
        startActivityForResult(intent, REQUEST_CODE_THIRD_AREA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case REQUEST_CODE_THIRD_AREA:
                // With no result the city list stays open so a different city can be chosen.
                if(resultCode == RESULT_OK && data != null){
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        // Drops this screen's pending requests by tag once it is no longer visible.
        super.onStop();
        if(VolleyTool.getInstance(this).getmRequestQueue()!=null)
            VolleyTool.getInstance(this).getmRequestQueue().cancelAll(ChooseHospitalSecondActivity.class.getSimpleName());
    }
}
