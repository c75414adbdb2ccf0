/*
 * Final hospital step: with the province, city and district ids carried in the incoming Hospital,
 * queries the hospitals for that city and district and returns the chosen hospital to the caller.
 * Unlike the other list screens it builds its own POST request, passing the parameters through
 * encryption and turning the reply's Hospitals array into BaseEntity items that go to handler
 * under operationType. Tapping an item, or naming a hospital through NotFoundActivity, fills the
 * Hospital's id and name and finishes with RESULT_OK.
 */
package com.hk515.cnbook.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.R;
import com.hk515.entivity.BaseEntity;
import com.hk515.entivity.Hospital;
import com.hk515.util.BaseChooseListActivity;
import com.hk515.util.CommonUtils;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.VolleyTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择医院(第四步）
 */
public class ChooseHospitalFourthActivity extends BaseChooseListActivity {

    private final int REQUEST_CODE_NOT_FOUNT = 10;
    /**
     * Filled in init from the extra; the request, the tap handler and the not-found reply all read
     * and update it.
     */
    private Hospital selectedHospital = null;
    private String STORAGE_KEY = "hospital_fourth_list_35578755";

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
            STORAGE_KEY += selectedHospital.getProvinceId()+"_"+selectedHospital.getCityId()+
                    "_"+selectedHospital.getAreaId();
            highLightItemId = selectedHospital.getId();
        }else{
            MessShow("没有传入上级医院信息！");
            finish();
        }
        setText(R.id.title_text, "选择医院");
        setText(R.id.title_right, "没找到？");
        findViewById(R.id.title_right).setOnClickListener(this);
    }

    @Override
    protected void doRequest_GetDataAbstract(Activity activity, final Handler handler, final int operationType) {

        HashMap<String, Object> params = new HashMap<String, Object>();
        // Only the city and district ids are sent; the province id is used just for the storage
        // key.
        params.put("CityId",selectedHospital.getCityId());
        params.put("DistrictId",selectedHospital.getAreaId());
        params.put("SecurityCodeType", 1);
        params.put("PlatformType", 2);
        params.put("AppVersion", myVersion());

        JSONObject paramsOb = new JSONObject(params);
        Log.i("request", "--- " + paramsOb.toString());
        showLoading(getResources().getString(R.string.tip_init));
        String URL = getString(R.string.request_url)
                + "BookBasis/QueryHospitalList";
        MyJsonObjectRequest request = new MyJsonObjectRequest(
                com.android.volley.Request.Method.POST, URL,
                encryption(paramsOb), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("response", "----  "
                        + response.toString());
                boolean isSuccess = false;
                // An unsuccessful reply skips parsing and leaves isSuccess false for the message
                // branch below.
                if (response != null && response.optBoolean("IsSuccess")) {
                    isSuccess = true;
                    JSONObject returnDataOb = response.optJSONObject("ReturnData");
                    JSONArray dataAr = null;
                    if(returnDataOb != null){
                        // A missing ReturnData or Hospitals field leaves the array null, which is
                        // then treated like an empty list.
                        dataAr = returnDataOb.optJSONArray("Hospitals");
                    }
                    // With a non-empty array each entry is converted; otherwise success is still
                    // reported, with null data in place of a list.
                    if (dataAr != null && dataAr.length() > 0) {
                        ArrayList<BaseEntity> data = new ArrayList<>();
                        for(int i = 0; i<dataAr.length(); i++) {
                            JSONObject object = dataAr.optJSONObject(i);
                            // Entries that are not JSON objects are skipped, and missing
                            // HospitalId or HospitalName fields become empty strings through
                            // optString; for example [{"HospitalId":"7","HospitalName":"A"}, 5]
                            // yields one item with id "7".
                            if(object == null) continue;
                            data.add(new BaseEntity(object.optString("HospitalId"),object.optString("HospitalName")));
                        }
                        CommonUtils.sendResultMessage(handler, operationType, true, data, 0);
                    } else {
                        //数据返回空数据
                        CommonUtils.sendResultMessage(handler, operationType, true, null, 0);
                    }
                }
                if(!isSuccess){
                    //返回非正常数据，显示服务器返回提示
                    String errorMessage = response.optString("ReturnMessage");
                    // The server's ReturnMessage is shown when present, otherwise a generic
                    // failure text.
                    MessShow(TextUtils.isEmpty(errorMessage)?"请求失败，请稍后再试":errorMessage);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport or HTTP failures show a fixed short message.
                MessShow("请求失败");
            }
        });
        request.setTag(ChooseHospitalFourthActivity.class.getSimpleName());
        VolleyTool.getInstance(this).getmRequestQueue().add(request);
    }

    @Override
    protected void onClickAbstract(View v) {
        switch(v.getId()){
            case R.id.title_right:
                Intent intent = new Intent(this, NotFoundActivity.class);
                // The extra tells NotFoundActivity which kind of item is missing; its reply comes
                // back under REQUEST_CODE_NOT_FOUNT.
                intent.putExtra("EXTRA_DATA", "医院");
                startActivityForResult(intent, REQUEST_CODE_NOT_FOUNT);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseEntity baseEntity = (BaseEntity) mListView.getAdapter().getItem(position);
        Intent intent = new Intent();
        // The Hospital from earlier steps is updated in place, so the province, city and district
        // ids return with the chosen hospital id and name.
        selectedHospital.setId(baseEntity.getId());
        selectedHospital.setName(baseEntity.getName());
        intent.putExtra("EXTRA_DATA", selectedHospital);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case REQUEST_CODE_NOT_FOUNT:
                if(resultCode == RESULT_OK && data != null){
                    selectedHospital.setName(data.getStringExtra("EXTRA_DATA"));
                    // Clears any id from an earlier pick so it is not returned alongside the typed
                    // name.
                    selectedHospital.setId("");
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_DATA", selectedHospital);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        // Cancelling by tag keeps a late reply from reaching a stopped screen.
        super.onStop();
        if(VolleyTool.getInstance(this).getmRequestQueue()!=null)
            VolleyTool.getInstance(this).getmRequestQueue().cancelAll(ChooseHospitalFourthActivity.class.getSimpleName());
    }
}
