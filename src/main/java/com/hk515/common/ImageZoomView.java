/*
 * View that draws one bitmap, scaled and shifted according to a ZoomState it observes. Any state
 * change, new image or new state invalidates the view so onDraw runs again. setZoomState first
 * detaches from the previous state, so only the current one triggers redraws. Nothing is drawn
 * until both image and state are set, or once the bitmap is recycled.
 */
package com.hk515.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * 可缩放、拖动的图片视图：按 ZoomState 的位置和倍数画出图片，状态变化时重画
 */
public class ImageZoomView extends View implements Observer {

	private Bitmap image;
	private ZoomState state;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF dst = new RectF();

	public ImageZoomView(Context context) {
		super(context);
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap image) {
		this.image = image;
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		if (this.state != null) {
			this.state.deleteObserver(this);
		}
		this.state = state;
		state.addObserver(this);
		invalidate();
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (image == null || state == null || image.isRecycled()) {
			return;
		}
		int w = getWidth(), h = getHeight();
		int bw = image.getWidth(), bh = image.getHeight();
		// 倍数 1 时整图放进视图，图片上 (panX, panY) 处对准视图中心
		float scale = Math.min((float) w / bw, (float) h / bh) * state.getZoom();
		// Example: a 1000x500 image in a 500x500 view at zoom 2 gives scale = min(0.5, 1) × 2 = 1.
		// With panX 0.5, left = 250 − 0.5 × 1000 = −250, so the image's middle sits at the view's
		// centre.
		float left = w / 2f - state.getPanX() * bw * scale;
		float top = h / 2f - state.getPanY() * bh * scale;
		dst.set(left, top, left + bw * scale, top + bh * scale);
		canvas.drawBitmap(image, null, dst, paint);
	}
}
