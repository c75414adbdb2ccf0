/*
 * Adapter whose rows each show one BaseEntity name in a single text view. Rows whose id equals
 * highLightItemId are coloured blue and the others get the title colour; with no id set, the
 * layout's colour is kept.
 */
package com.hk515.util;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.hk515.cnbook.R;
import com.hk515.entivity.BaseEntity;

import java.util.List;

public class ChooseListAdapter extends ListBaseAdapter{
	private String highLightItemId = "";
	
	public ChooseListAdapter(Activity activity, List mDatas) {
		super(activity, mDatas);
	}
	public ChooseListAdapter(Activity activity, List mDatas, String highLightItemId) {
		super(activity, mDatas);
		this.highLightItemId = highLightItemId;
	}

	@Override
	public BaseHolder getHolder() {
		// Holders are created only by the activity-taking getHolder; this variant returns null.
		return null;
	}
	@Override
	public BaseHolder getHolder(Activity activity) {
		return new MyHolder(activity);
	}
	
	public class MyHolder extends BaseHolder<BaseEntity> {
		TextView text;

		public MyHolder(Activity activity) {
			// The super constructor calls initView(activity), which assigns text before the
			// constructor returns.
			super(activity);
		}

		@Override
		public View initView(Activity activity) {
			View view = View.inflate(activity, R.layout.item_single_text, null);
			text = (TextView) view.findViewById(R.id.text);
			return view;
		}

		@Override
		public void refreshView() {
		}

		@Override
		public View initView() {
			return null;
		}

		@Override
		public void refreshView(Activity activity) {
			Object infoOb = getData();
			if (infoOb instanceof BaseEntity) {
				BaseEntity info = (BaseEntity) infoOb;
				text.setText(info.getName());
				// With highLightItemId "12", the row with id "12" turns text_blue and every other
				// row text_title; an empty or null id leaves colours alone.
				if(!TextUtils.isEmpty(highLightItemId)){
					text.setTextColor(activity.getResources().getColor(highLightItemId.equals(info.getId()) ? R.color.text_blue : R.color.text_title));
				}
			}
		}
	}
}
