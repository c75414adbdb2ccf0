/*
 * ListView with a load-more footer and pull-to-refresh state but no header view. initWithContext
 * inflates listview_footer and adds it as a footer, keeping its load-more button (FooterView) and
 * its loading view (rl_loading). showLoading and dismissLoading swap which of those two is
 * visible, and a tap on the button calls the IXListViewListener's onLoadMore. The list registers
 * itself as the real scroll listener and forwards callbacks to whatever was passed to
 * setOnScrollListener. A downward drag at the top of the list only pins the selection to row 0.
 */
package com.hk515.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.hk515.cnbook.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyListViewOfShelf extends ListView implements AbsListView.OnScrollListener {

	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLL_DURATION = 400;
	/**
	 * Divides the raw drag distance: a 36 px finger move becomes 20 px passed to
	 * updateHeaderHeight.
	 */
	private static final float OFFSET_RADIO = 1.8f; 

	/**
	 * -1 means no drag baseline; onTouchEvent seeds it from the next event's raw Y and resets it
	 * when a gesture ends.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	private OnScrollListener mScrollListener;
	private IXListViewListener mListViewListener;

	private View contextFooterView;
	private RelativeLayout mHeaderViewContent;
	private TextView mHeaderTimeView;
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	/**
	 * Minute-precision timestamp pattern that getTime uses for the refresh label.
	 */
	SimpleDateFormat spdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public FooterView mFooterView;
	private int mScrollBack;

	public MyListViewOfShelf(Context context) {
		super(context);
		initWithContext(context);
	}

	public MyListViewOfShelf(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public MyListViewOfShelf(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private RelativeLayout rl_loading;
	
	
	private void initWithContext(Context context) {
		mScroller = new Scroller(context, new DecelerateInterpolator());
		// Calls super directly because the override below only stores the outer listener; the list
		// itself must stay registered so it can forward events.
		super.setOnScrollListener(this);
		contextFooterView = LayoutInflater.from(context).inflate(R.layout.listview_footer, null);
		mFooterView = (FooterView) contextFooterView.findViewById(R.id.btn_load_more);
		rl_loading = (RelativeLayout) contextFooterView.findViewById(R.id.rl_loading);
		// Added in the constructor, before any setAdapter call, which older ListView versions
		// require for footers.
		addFooterView(contextFooterView);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);		
		// Each setAdapter call attaches fresh click listeners that replace the earlier ones.
		mFooterView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// 加载中时拦截点击
		rl_loading.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	public void setPullRefreshEnable(boolean enable) {
	
		mEnablePullRefresh = enable;		
		// This list has no header view (mHeaderViewContent, mHeaderTimeView stay null), so only the
		// flag is kept.
		if (mHeaderViewContent == null) {
			return;
		}
		if (!mEnablePullRefresh) { 
			mHeaderViewContent.setVisibility(View.INVISIBLE);
		} else {
			mHeaderViewContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The footer's load-more button (listview_footer); the older list screens hide and show it.
	 */
	public static class FooterView extends Button {
		public FooterView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void hide() {
			setVisibility(View.GONE);
		}

		public void show() {
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the load-more footer when enabled and hides it otherwise.
	 */
	public void setPullLoadEnable(boolean enable) {
		if (enable) {
			showFooterView();
		} else {
			dismissFooterView();
		}
	}

	/**
	 * Ends a load-more: the loading view gives way to the footer button again.
	 */
	public void stopLoadMore() {
		dismissLoading();
	}

	public void stopRefresh() {
		// Only acts when a refresh is running, so repeated calls are harmless.
		if (mPullRefreshing == true) {
			mPullRefreshing = false;
			resetHeaderHeight();
		}
	}

	public void setRefreshTime(String time) {
		if (mHeaderTimeView != null) {
			mHeaderTimeView.setText(time);
		}
	}

	public void setRefreshTime() {
		setRefreshTime(getTime());
	}

	public String getTime() {
		Date date = new Date();
		return spdf.format(date);
	}

	private void invokeOnScrolling() {
		// Only listeners that implement OnXScrollListener get the extra callback; plain ones are
		// skipped.
		if (mScrollListener instanceof OnXScrollListener) {
			OnXScrollListener l = (OnXScrollListener) mScrollListener;
			l.onXScrolling(this);
		}
	}

	private void updateHeaderHeight(float delta) { 
		// The delta is not used; the list is kept on its first row while the user drags down at
		// the top.
		setSelection(0); 
	}

	private void resetHeaderHeight() {
		int height = 0;// 高度固定为0，不执行回弹
		if (height == 0) 
			return;
		if (mPullRefreshing && height <= mHeaderViewHeight) {
			return;
		}
		// The header would scroll back to 0, or to mHeaderViewHeight while refreshing; mScrollBack
		// records that the header is the thing being scrolled.
		int finalHeight = 0; 
		if (mPullRefreshing && height > mHeaderViewHeight) {
			finalHeight = mHeaderViewHeight; 
		}
		mScrollBack = SCROLLBACK_HEADER;
		mScroller.startScroll(0, height, 0, finalHeight - height,
				SCROLL_DURATION);
		invalidate();
	}

	private void startLoadMore() {
		if (mListViewListener != null)
			mListViewListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the baseline on the first event after a reset, so the first MOVE delta starts at
		// zero.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive means the finger moved down; a raw Y going from 500 to 536 gives 36.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0 && deltaY > 0) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
				invokeOnScrolling();
			}
			break;
		// UP, CANCEL and every other action end the drag.
		default:
			mLastY = -1; 
			if (getFirstVisiblePosition() == 0) {			
				// A refresh starts only when pull-refresh is enabled and mHeaderViewHeight is
				// negative.
				if (mEnablePullRefresh && mHeaderViewHeight < 0) {
					mPullRefreshing = true;
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}			
			break;
		}
		// The event always reaches ListView as well, so normal scrolling still works.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// While the scroller runs, the list keeps redrawing and reports each step to an
		// OnXScrollListener.
		if (mScroller.computeScrollOffset()) {
			postInvalidate();
			invokeOnScrolling();
		}
		super.computeScroll();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Only stored here; the list stays the registered listener and relays events in onScroll
		// and onScrollStateChanged.
		mScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public static interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public static interface OnXScrollListener extends OnScrollListener {
		public void onXScrolling(View view);
	}
	
	public void showLoading(){
		rl_loading.setVisibility(View.VISIBLE);
		// The button and the loading view are shown one at a time, so the button cannot be tapped
		// while loading.
		mFooterView.setVisibility(View.GONE);
	}
	
	public void dismissLoading(){
		rl_loading.setVisibility(View.GONE);
		mFooterView.setVisibility(View.VISIBLE);
	}
	
	public void dismissFooterView(){
		// Hides only the button; rl_loading keeps its current visibility.
		mFooterView.setVisibility(View.GONE);
	}

	/**
	 * Re-adds the inflated footer and returns false if the footer is missing or ListView throws;
	 * pairs with removeFooterView.
	 */
	public boolean addFooterView(){
		try {
			if (contextFooterView != null) {
				addFooterView(contextFooterView);
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns false rather than throwing when the footer is absent or removal fails.
	 */
	public boolean removeFooterView(){
		try {
			if (contextFooterView != null) {
				removeFooterView(contextFooterView);
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	public void showFooterView(ListAdapter adapter){
		
		mFooterView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Like dismissFooterView, changes only the button and not rl_loading.
	 */
	public void showFooterView(){
		
		mFooterView.setVisibility(View.VISIBLE);
	}

}
