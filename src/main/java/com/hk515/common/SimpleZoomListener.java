/*
 * Touch listener that edits a shared ZoomState. One finger drags the pan, and two fingers pinch
 * the zoom within 1 to 8. After each move it calls notifyObservers so an observing view redraws.
 * lastX, lastY and lastDistance hold the previous finger position and spacing, so each move
 * applies only the change since the last event. moved records whether the gesture became a drag or
 * a pinch. With no state set, the listener consumes nothing.
 */
package com.hk515.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 图片视图的触摸处理：单指拖动平移，双指张合缩放。没有拖动的轻点不在这里处理，
 * 视图自己的点击事件照常触发。
 */
public class SimpleZoomListener implements View.OnTouchListener {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 8f;

	private ZoomState state;
	private float lastX, lastY;
	private float lastDistance;
	private boolean moved;

	public SimpleZoomListener() {
	}

	public SimpleZoomListener(Context context) {
	}

	public void setZoomState(ZoomState state) {
		this.state = state;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (state == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			moved = false;
			// 能点击的视图自己跟踪这一下轻点；否则在这里接下整个手势
			return !v.isClickable();
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDistance = distance(event);
			// Starting a pinch counts as moving, so the later lift is never taken as a tap.
			moved = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 剩下的那根手指从它现在的位置接着拖
			int rest = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(rest);
			lastY = event.getY(rest);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float d = distance(event);
				// Zoom scales by the ratio of the current spacing to the previous one: spacing 100
				// then 150 at zoom 2 gives 3. A spacing of zero is skipped so the division never
				// uses it.
				if (lastDistance > 0 && d > 0) {
					state.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, state.getZoom() * d / lastDistance)));
				}
				lastDistance = d;
			} else {
				float dx = event.getX() - lastX, dy = event.getY() - lastY;
				// Until the finger has moved beyond the touch slop, the event is left to the view,
				// so a slight wobble still counts as a tap.
				if (!moved && Math.abs(dx) + Math.abs(dy) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
					return false;
				}
				moved = true;
				// 拖动的距离按视图大小和倍数折算成图片上的比例
				state.setPanX(clamp(state.getPanX() - dx / (v.getWidth() * state.getZoom())));
				state.setPanY(clamp(state.getPanY() - dy / (v.getHeight() * state.getZoom())));
				lastX = event.getX();
				lastY = event.getY();
			}
			state.notifyObservers();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!moved) {
				return false;
			}
			// 拖动或缩放过：不算点击
			v.setPressed(false);
			break;
		}
		return true;
	}

	/**
	 * Keeps the centred point between the image's left or top edge (0) and its right or bottom
	 * edge (1).
	 */
	private static float clamp(float pan) {
		return Math.max(0f, Math.min(1f, pan));
	}

	private static float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
