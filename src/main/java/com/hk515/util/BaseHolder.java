/*
 * Generic list-row holder: a constructor builds the row view through initView, with or without an
 * activity, and tags that view with the holder so it can be recovered from the view later. setData
 * stores the item and redraws; the activity variant of refreshView runs only when the holder was
 * built with an activity.
 */
package com.hk515.util;

import android.app.Activity;
import android.view.View;

/** 通用的列表项Holder
 * @param <T>
 */
public abstract class BaseHolder<T> {
	private T data;
	private View view;

	Activity activity;

	private int pos;// 用于记录当前item位置

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public BaseHolder() {
		// initView is called from the constructor, before any subclass field initialisers run.
		view = initView();
		view.setTag(this);// 记录view内的holder的实例
	}
	
	public BaseHolder(Activity activity) {
		view = initView(activity);
		view.setTag(this);// 记录view内的holder的实例
		this.activity = activity;
	}

	/**
	 * 为holder设置数据
	 * 
	 * @param t
	 */
	public void setData(T t) {
		this.data = t;
		refreshView();
		// activity is null when the no-argument constructor was used, so only refreshView() runs.
		if (activity != null) {
			refreshView(activity);
		}
	}

	/** 返回holder已绑定的数据 */
	public T getData() {
		return data;
	}

	public View getRootView() {
		return view;
	}

	/** 获取该holder已初始化好的<b>包含有基本组件信息</b>的view对象 */
	public abstract View initView();
	/** 获取该holder已初始化好的<b>包含有基本组件信息</b>的view对象 */
	public  View initView(Activity activity){ return null; };

	/** 关联好数据之后就可以刷新该holder的视图了 */
	public abstract void refreshView();
	public  void refreshView(Activity activity){ };

}
