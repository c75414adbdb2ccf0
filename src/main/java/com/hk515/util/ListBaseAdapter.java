/*
 * Maps a List onto list rows and leaves each row's view to a BaseHolder made by the subclass. A
 * recycled row reuses the holder kept in its view's tag, and that holder gets the new position and
 * item on each call.
 */
package com.hk515.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** 通用的列表适配器，每一项的视图由 BaseHolder 提供 */
public abstract class ListBaseAdapter extends BaseAdapter {
	protected Activity activity;
	protected List mDatas;

	public ListBaseAdapter(Activity activity, List mDatas) {
		this.activity = activity;
		this.mDatas = mDatas;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list instead of failing.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseHolder holder;
		if (convertView == null) {
			holder = getHolder(activity);
		} else {
			// This assumes the holder stored itself as the tag of its root view; otherwise the
			// result is null or the cast fails.
			holder = (BaseHolder) convertView.getTag();
		}
		// One holder serves many positions as rows scroll, so the position and data are set on
		// every call.
		holder.setPos(position);
		holder.setData(getItem(position));
		return holder.getRootView();
	}

	public abstract BaseHolder getHolder();

	/**
	 * Subclasses that need the activity override this method; the default ignores it.
	 */
	public BaseHolder getHolder(Activity activity) {
		return getHolder();
	}
}
