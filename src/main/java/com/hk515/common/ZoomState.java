/*
 * Observable holding pan and zoom, starting centred at zoom 1. Each setter marks the state changed
 * only when the value differs, so a notifyObservers call after unchanged sets reaches no observer.
 */
package com.hk515.common;

import java.util.Observable;

/**
 * 图片的缩放和平移状态。panX/panY 是显示在视图中心的图片位置（占图片宽高的比例，0~1），
 * zoom 是相对于“整图放进视图”的放大倍数。改动后调用 notifyObservers() 通知视图重画。
 */
public class ZoomState extends Observable {

	private float panX = 0.5f;
	private float panY = 0.5f;
	private float zoom = 1f;

	public float getPanX() {
		return panX;
	}

	public void setPanX(float panX) {
		if (panX != this.panX) {
			this.panX = panX;
			setChanged();
		}
	}

	public float getPanY() {
		return panY;
	}

	public void setPanY(float panY) {
		if (panY != this.panY) {
			this.panY = panY;
			setChanged();
		}
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		if (zoom != this.zoom) {
			this.zoom = zoom;
			setChanged();
		}
	}
}
