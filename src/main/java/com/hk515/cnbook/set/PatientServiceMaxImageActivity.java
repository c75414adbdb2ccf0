package com.hk515.cnbook.set;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.hk515.cnbook.R;
import com.hk515.common.DownloadImgTask;
import com.hk515.common.ImageZoomView;
import com.hk515.common.SimpleZoomListener;
import com.hk515.common.ZoomState;

/**
 * 查看大图
 */
public class PatientServiceMaxImageActivity extends Activity {

	private ImageView img_show;
	private ProgressBar pb;
	private ImageZoomView mZoomView;
	private ZoomState mZoomState;
	private SimpleZoomListener mZoomListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_magnify);

		img_show = (ImageView) findViewById(R.id.img_show);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		mZoomView = (ImageZoomView) findViewById(R.id.pic);

		Intent intent = getIntent();
		String ImgPath = intent.getStringExtra("ImgPath");

		// The task receives the zoom view, image view and progress bar. The path comes from the
		// "ImgPath" extra and may be null if the caller omits it.
		DownloadImgTask task = new DownloadImgTask(mZoomView,img_show,pb);
		task.execute(ImgPath);

		// Construct the ZoomState object that maintains the current pan and
		// zoom settings.
		mZoomState = new ZoomState();
		// Register the ZoomState object with the ImageZoomView.
		mZoomView.setZoomState(mZoomState);
		// Construct a SimpleZoomListener that handles the user's touch
		// gestures.
		mZoomListener = new SimpleZoomListener(this);
		// Register the SimpleZoomListener as the touch listener for the
		// ImageZoomView object and set the ZoomState it will operate upon.
		mZoomListener.setZoomState(mZoomState);
		mZoomView.setOnTouchListener(mZoomListener);
		// Reset the zoom and pan state to its default state.
		resetZoomState();

		// A click on the zoomable image closes the page. Pan and zoom gestures go through
		// mZoomListener instead.
		mZoomView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});

	}

	/**
	 * Resets the zoom and pan state to its default value.
	 */
	private void resetZoomState() {
		// All three values are set before notifyObservers, so observers see one complete change.
		// Pan 0.5/0.5 with zoom 1 is the starting view.
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch-down that reaches the activity closes it. Returning true marks every event as
		// consumed.
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			finish();
			break;
		}

		return true;
	}

}
