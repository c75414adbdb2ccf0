/*
 * Lets the user pick an area under the city carried in the incoming Hospital extra, as one step of
 * a chained hospital choice. init() reads that Hospital and derives a per-city storage key and the
 * item to highlight. The base class then calls doRequest_GetDataAbstract to load the city's child
 * areas. A tap writes the chosen area into the same Hospital and opens the next step for a result,
 * and an OK result from that step is passed straight back to this screen's caller.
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
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能描述：三级医院的选择
 */
public  class ChooseHospitalThirdActivty extends BaseChooseListActivity {
	private Hospital selectedHospital = null;
	/**
	 * Base key only; init() appends province and city so each city keeps its own stored list, e.g.
	 * province 1 and city 2 add the suffix "1_2".
	 */
	private String STORAGE_KEY = "hospital_third_list_33234505" ;
	
	/**
	 * Matched in onActivityResult to recognise the next step's reply.
	 */
	private final int REQUEST_CODE_HOSPITAL = 239;
	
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
		if(object!=null){
			// The extra must be a Hospital; any other Serializable makes this cast throw.
			selectedHospital = (Hospital)object;
			
			STORAGE_KEY += selectedHospital.getProvinceId() + "_" +selectedHospital.getCityId();
			
			// Highlights the area already set on the incoming Hospital.
			highLightItemId = selectedHospital.getAreaId();
		}else{
			MessShow("没有传入上级医院信息！");
			finish();
		}
		
		setText(R.id.title_text, "选择区域");
		setGone(R.id.title_right);

	}
	
	@Override
	protected void doRequest_GetDataAbstract(Activity thisContext,
			Handler mHandler, int operateId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The city id is sent as the parent, so the server returns that city's areas.
		map.put("parentId", selectedHospital.getCityId());//上级用城ID
		map.put("SecurityCodeType", 1);
		map.put("PlatformType", 2);
		map.put("AppVersion", myVersion());
		JSONObject params = new JSONObject(map);
		showLoading(getResources().getString(R.string.tip_init));
		String URL =getString(R.string.request_url) + "BookBasis/GetChildAreaListByParentId";
		MyJsonObjectRequest request = getAreaRequest(params, URL, mHandler, operateId);
		request.setTag(ChooseHospitalThirdActivty.class.getSimpleName());
		VolleyTool.getInstance(ChooseHospitalThirdActivty.this).getmRequestQueue().add(request);
	}

	@Override
	protected void onClickAbstract(View v) {
		switch (v.getId()) {
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseEntity baseEntity = (BaseEntity)mListView.getAdapter().getItem(position);
		
		Intent intent = new Intent(this ,ChooseHospitalFourthActivity.class);
	
		// Changes the shared selectedHospital, so the area id travels to the next step together
		// with province and city.
		selectedHospital.setAreaId(baseEntity.getId());
		intent.putExtra("EXTRA_DATA", selectedHospital);
		
		this.startActivityForResult(intent, REQUEST_CODE_HOSPITAL);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode){
		case REQUEST_CODE_HOSPITAL:
			if(resultCode == RESULT_OK && data !=null){
				// Forwards the next step's data unchanged and closes, so a finished choice unwinds
				// the whole chain; a cancelled step leaves this list open.
				setResult(RESULT_OK, data);
				finish();
			}
					break;
		default:break;
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (VolleyTool.getInstance(this).getmRequestQueue() != null)
		{
			// Cancels requests still queued under this class's tag, so their listeners are not
			// called after the screen stops.
			VolleyTool.getInstance(this).getmRequestQueue().cancelAll(ChooseHospitalThirdActivty.class.getSimpleName());
		}
	}
}
