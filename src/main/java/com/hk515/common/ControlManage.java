/*
 * Wraps one Activity and looks up its views by resource ID to hide them, show them, or read and
 * set their text. Each call finds the view again through findViewById. The two text methods cast
 * the found view to EditText, so the ID must name one.
 */
package com.hk515.common;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

/**
 * 页面控件操作类
 */
public class ControlManage {

    Activity activity;
    public ControlManage(Activity myactivity){
        this.activity=myactivity;
    }



    /**
     * GONE also removes the view from layout, unlike INVISIBLE.
     */
    public void SetControlGONE(int ControlID){
        this.activity.findViewById(ControlID).setVisibility(View.GONE);
    }
    public void SetControlVISIBLE(int ControlID){
        this.activity.findViewById(ControlID).setVisibility(View.VISIBLE);
    }


    public String getControlValue(int ControlID){
        EditText et=(EditText)this.activity.findViewById(ControlID);
        return et.getText().toString();
    }


    public void setControlText(int ControlID,String Text){
        EditText et=(EditText)this.activity.findViewById(ControlID);
        et.setText(Text);
    }

}
