/*
 * First step of department selection: loads the top-level department list and, when an item is
 * tapped, stores its id in a Department object and opens ChooseDepartmentSecondActivity for the
 * second level. A Department received through the "EXTRA_DATA" extra sets the highlighted item and
 * is reused as the object passed on. When the second step returns RESULT_OK with data, that same
 * Intent becomes this screen's result and the screen closes, so the final choice reaches whoever
 * opened this one.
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
 * 选择科室一级
 */
public class ChooseDepartmentFirstActivity extends BaseChooseListActivity {

    private final String STORAGE_KEY = "department_first_list_3416541455";
    /**
     * Request code that identifies the second-level screen's reply in onActivityResult.
     */
    protected final int REQUEST_CODE_SECOND_DEPARTMENT = 235;
    //要传输的对象
    private Department selectedDepartment = null;

    @Override
    protected void handleMessageAbstract(Message msg) {

    }

    @Override
    protected String getStorageKey() {
        return STORAGE_KEY;
    }

    @Override
    protected void init() {
        setText(R.id.title_text, "选择科室");
        setGone(R.id.title_right);
        // The extra is optional here; without it nothing is highlighted and a new Department is
        // created on the first tap.
        Serializable selectedDepartmentOb = getIntent().getSerializableExtra("EXTRA_DATA");
        if(selectedDepartmentOb != null){
            selectedDepartment = (Department) selectedDepartmentOb;
            highLightItemId = selectedDepartment.getFirstDepartmentId();
        }
    }

    @Override
    protected void doRequest_GetDataAbstract(Activity activity, final Handler handler,
                                     final int operationType) {
        // Only SecurityCodeType, PlatformType and AppVersion are sent, because the top level needs
        // no parent id; getDepartmentRequest is given handler and operationType so its reply
        // reaches the base class.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SecurityCodeType", 1);
        params.put("PlatformType", 2);
        params.put("AppVersion", myVersion());

        JSONObject paramsOb = new JSONObject(params);
        Log.i("request", "--- " + paramsOb.toString());
        showLoading(getResources().getString(R.string.tip_init));
        String URL = getString(R.string.request_url)
                + "BookBasis/GetProfessionalDepartmentsList";
        MyJsonObjectRequest request = getDepartmentRequest(paramsOb, URL, handler, operationType);
        // Tagging with the simple class name lets onStop cancel exactly this screen's pending
        // requests.
        request.setTag(ChooseDepartmentFirstActivity.class.getSimpleName());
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
        Intent intent = new Intent(this, ChooseDepartmentSecondActivity.class);
        //将第一级科室的ID放到Department对象，传给第二级科室
        if(selectedDepartment == null){
            selectedDepartment = new Department();
        }
        selectedDepartment.setFirstDepartmentId(baseEntity.getId());
        intent.putExtra("EXTRA_DATA", selectedDepartment);
        startActivityForResult(intent, REQUEST_CODE_SECOND_DEPARTMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case REQUEST_CODE_SECOND_DEPARTMENT:
                // A cancelled or empty reply leaves this list open so the user can pick another
                // first-level department.
                if(resultCode == RESULT_OK && data != null){
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        // Cancelling on stop drops responses that would otherwise arrive after the screen is
        // hidden.
        super.onStop();
        if(VolleyTool.getInstance(this).getmRequestQueue()!=null)
            VolleyTool.getInstance(this).getmRequestQueue().cancelAll(ChooseDepartmentFirstActivity.class.getSimpleName());
    }
}
