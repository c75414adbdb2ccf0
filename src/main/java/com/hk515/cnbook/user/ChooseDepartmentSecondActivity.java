/*
 * Second step of department selection: using the first-level id carried in the incoming
 * Department, loads that parent's child departments and returns the chosen one to the caller.
 * Tapping an item copies its id and name into the Department and finishes with RESULT_OK. The
 * "没找到？" title button opens NotFoundActivity instead; the name typed there comes back, is stored
 * with an empty id and is returned the same way. The incoming Department is required, and the
 * storage key is made per parent so each parent's list is kept apart.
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
import com.hk515.entivity.Department;
import com.hk515.util.BaseChooseListActivity;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.VolleyTool;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 选择科室第二级
 */
public class ChooseDepartmentSecondActivity extends BaseChooseListActivity {

    /**
     * Starts as an empty Department so the field is never null, even when no extra arrives.
     */
    private Department selectedDepartment = new Department();
    private String STORAGE_KEY = "department_second_list_341555455_";
    private final int REQUEST_CODE_NOT_FOUNT = 10;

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
            selectedDepartment = (Department) object;
            //重写存储Key
            STORAGE_KEY += selectedDepartment.getFirstDepartmentId();
            // Highlights the second-level department chosen last time, if the passed object
            // carries one.
            highLightItemId = selectedDepartment.getId();
        }else{
            MessShow("没有传入上级科室信息！");
            finish();
        }
        setText(R.id.title_text, "选择科室");
        setText(R.id.title_right, "没找到？");
        findViewById(R.id.title_right).setOnClickListener(this);
    }

    @Override
    protected void doRequest_GetDataAbstract(Activity activity, final Handler handler, final int operationType) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // departmentId names the parent whose children are requested.
        params.put("departmentId",selectedDepartment.getFirstDepartmentId());
        params.put("SecurityCodeType", 1);
        params.put("PlatformType", 2);
        params.put("AppVersion", myVersion());

        JSONObject paramsOb = new JSONObject(params);
        Log.i("request", "--- " + paramsOb.toString());
        showLoading(getResources().getString(R.string.tip_init));
        String URL = getString(R.string.request_url)
                + "BookBasis/GetProfessionalDepartmentsItemListByParentId";
        MyJsonObjectRequest request = getDepartmentRequest(paramsOb, URL, handler, operationType);
        request.setTag(ChooseDepartmentSecondActivity.class.getSimpleName());
        VolleyTool.getInstance(this).getmRequestQueue().add(request);
    }

    @Override
    protected void onClickAbstract(View v) {
        switch(v.getId()){
            case R.id.title_right:
                Intent intent = new Intent(this, NotFoundActivity.class);
                intent.putExtra("EXTRA_DATA", "科室");
                // The extra tells NotFoundActivity what kind of item was not found; its reply is
                // handled under REQUEST_CODE_NOT_FOUNT.
                startActivityForResult(intent, REQUEST_CODE_NOT_FOUNT);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseEntity baseEntity = (BaseEntity) mListView.getAdapter().getItem(position);
        Intent i = new Intent();
        // The object received from the first step is updated in place, so its first-level id goes
        // back together with the chosen id and name.
        selectedDepartment.setId(baseEntity.getId());
        selectedDepartment.setName(baseEntity.getName());
        i.putExtra("EXTRA_DATA", selectedDepartment);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case REQUEST_CODE_NOT_FOUNT:
                if(resultCode == RESULT_OK && data != null){
                    selectedDepartment.setName(data.getStringExtra("EXTRA_DATA"));
                    // The id is cleared so an id left from an earlier pick is not returned with
                    // the typed name.
                    selectedDepartment.setId("");
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_DATA", selectedDepartment);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(VolleyTool.getInstance(this).getmRequestQueue()!=null)
            VolleyTool.getInstance(this).getmRequestQueue().cancelAll(ChooseDepartmentSecondActivity.class.getSimpleName());
    }
}
