/*
 * Wraps one activity to show or hide views by id and to read or write the text of EditText fields
 * by id. The id must exist in the activity's layout, and the text methods need the view to be an
 * EditText.
 */
package com.hk515.util;

import android.app.Activity;
import android.widget.EditText;

public class ControlManage {
	    Activity activity;

	    public ControlManage(Activity activity) {
	        this.activity = activity;
	    }

	    public  void SetControlGONE(int id){	        
	    	this.activity.findViewById(id).setVisibility(android.view.View.GONE);
	    }
	    public  void SetControlVISIBLE(int id){
	    	this.activity.findViewById(id).setVisibility(android.view.View.VISIBLE);
	    }
	    public String getControlValue(int id){
	    	return ((EditText)this.activity.findViewById(id)).getText().toString();
	    }
	    public void setControlText(int id,String str){
	    	((EditText)this.activity.findViewById(id)).setText(str);
	    }
}
