/*
 * Shows a single bitmap full screen with zoom and pan, and closes on a tap. The "flags" extra
 * picks the source: 1 reads a fixed file URI, 2 reads the URI in "ImgPath", anything else takes
 * the "photo" parcelable. The bitmap goes to an ImageZoomView that shares one ZoomState with a
 * SimpleZoomListener, so touch gestures change the state the view draws from. The state is reset
 * to centered at 1x before display.
 */
package com.hk515.cnbook.set;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.hk515.cnbook.R;
import com.hk515.common.ImageZoomView;
import com.hk515.common.SimpleZoomListener;
import com.hk515.common.ZoomState;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 该页面功能：点击图片可以放大图片的显示
 */
public class UserUploadingIMGActivity extends Activity {
	private ImageZoomView mZoomView;
	private ZoomState mZoomState;
	private SimpleZoomListener mZoomListener;
	private ImageView img_show;
	private ProgressBar pb;
	private Bitmap image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_magnify);
		Intent intent = getIntent();
		
		/**
		 * flags==1是点击自带相机时间
		 * flags==2是点击本地相册事件
		 * flags==0 就是默认的
		 */
		int flags = intent.getIntExtra("flags", 0);	
		if(flags == 1){
			try {  
				// Only FileNotFoundException is caught; if the stream cannot be opened, image
				// stays null.
				InputStream is = getContentResolver().openInputStream(Uri.parse("file:///sdcard/temp.jpg"));  
				image = BitmapFactory.decodeStream(is);  
			} catch (FileNotFoundException e) {  
				e.printStackTrace();  
			}				
		}else if(flags == 2){
			String ImgPath = intent.getStringExtra("ImgPath");
			// An empty path or the literal text "null" is skipped, leaving image null.
			if(ImgPath!=null&&!"".equals(ImgPath)&&!"null".equals(ImgPath)){
				try {  
					InputStream is = getContentResolver().openInputStream(Uri.parse(ImgPath));  
					image = BitmapFactory.decodeStream(is);  
				} catch (FileNotFoundException e) {  
					e.printStackTrace();  
				}	
			}
		}
		else{
			image = (Bitmap)intent.getParcelableExtra("photo");
		}
		img_show = (ImageView)findViewById(R.id.img_show);
		pb = (ProgressBar)findViewById(R.id.progressBar);
		// The plain ImageView and the progress bar are hidden; only the zoom view is shown.
		img_show.setVisibility(View.GONE);
		pb.setVisibility(View.GONE);
		mZoomView = (ImageZoomView)findViewById(R.id.pic);
		mZoomView.setImage(image);
		// The same ZoomState is given to both the view and the listener; that sharing is how
		// gestures reach the drawing.
		mZoomState = new ZoomState();
		mZoomView.setZoomState(mZoomState);
		mZoomListener = new SimpleZoomListener(this);
		mZoomListener.setZoomState(mZoomState);
		mZoomView.setOnTouchListener(mZoomListener);
		resetZoomState();
		mZoomView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
	}
	/**
	 * Pan 0.5/0.5 centers the image and zoom 1 shows it at its base size; notifyObservers makes
	 * the view redraw with these values.
	 */
	private void resetZoomState() {
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gets touches that no view consumed; any press closes the screen, and true marks the
		// event as handled.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			finish();
		}
		return true;
	}
	
}
