/*
 * Shows the pages of a PDF from external storage as swipeable, zoomable full-window images.
 * onCreate reads the display size, allocates a window-sized scratch bitmap, opens the document
 * through Pdf2Bitmap and then builds a ViewPager with one placeholder view per page. The pager
 * adapter renders a page only when the pager instantiates it, scales it to the window, and
 * recycles that image when the page is destroyed. PageThread can render the current page and its
 * neighbours into the shared three-slot bitmapArray and report to mHandler on the UI thread.
 * recyleBitmap frees every held bitmap before the back key closes the screen.
 */
package com.hk515.cnbook.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hk515.cnbook.R;
import com.hk515.common.ImageZoomView;
import com.hk515.common.SimpleZoomListener;
import com.hk515.common.ZoomState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lanreren.pdfdroid.Pdf2Bitmap;

public class BookCityBook extends Activity {
	
	/**
	 * Sized in onCreate to three ints per window pixel; for example, a 480x800 window gives
	 * 1,152,000 ints. Being static, it is shared by every instance, and recyleBitmap drops it.
	 */
	public static int[] array = null;
	/**
	 * Window size in pixels, set in onCreate and used as the thumbnail size and as the clamping
	 * bounds in OnUpdateImage.
	 */
	public static int windowWidth = 0;
	public static int windowHeight = 0;
	public static List<Bitmap> bitmaps = new ArrayList<Bitmap>();	
	
	SeekBar bar;
	RelativeLayout lay, lay_loading;
	TextView text;
	Pdf2Bitmap bit;
	
	
	private ImageZoomView img_show;
	private SimpleZoomListener mZoomListener;
	private ZoomState mZoomState;

	ProgressDialog dialog;
	private ProgressDialog dialog_box;
	GestureDetector detector;
	/**
	 * Page count reported by Pdf2Bitmap, which also equals the number of pager items.
	 */
	int pagenum;
	String huabao_id, huabaoName;

	private ViewPager viewPager;
    private List<View> views;
    private int currIndex = 0;
	
	private String huabaopath = "";
	/**
	 * Current page counted from 1. It starts from the intent extra, follows the pager's selection,
	 * and PageThread reads it to choose neighbouring pages.
	 */
	int page = 1;
	int lastX;
	int lastY;
	int flag = 0;	
	boolean big = false;
	
	/**
	 * Slots 0, 1 and 2 hold the previous, current and next page renders; the adapter writes only
	 * slot 1.
	 */
	BitmapDao[] bitmapArray = new BitmapDao[3];
	
	Paint p = null;
	Canvas canvasTemp = null;
	
	RelativeLayout show_image = null;
	Bitmap mbmpTest = null;
	BitmapDao temp_bitmap = null;

	private int drag_type = 0;
	int thread_count = 0;
	
	Bitmap resizedBitmap;
	
	private int isinitsucc_flag = 1;
	
	ImageView bigView = null;
	int deltax = 0;
	int deltay = 0;
	
	private int LOAD_ERROR = 0;
	
	int first = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_detail);
		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener());
		
		Display display = this.getWindowManager().getDefaultDisplay();
		windowWidth = display.getWidth();
		windowHeight = display.getHeight();
		array = new int[windowWidth*windowHeight*3];
		
		// ARGB_8888 takes four bytes per pixel, so a 480x800 window needs 1,536,000 bytes.
		// finish() does not return early, so onCreate goes on to InitFile even after this catch.
		try{
			mbmpTest = Bitmap.createBitmap( windowWidth, windowHeight , Bitmap.Config.ARGB_8888 );
		}catch (OutOfMemoryError e) {
			recyleBitmap();
			finish();
		}		
		
		// Must run before InitViewPager, because the pager's item count comes from the opened
		// document.
		InitFile();
		// PDF 打开失败时 InitFile 已调用 finish()
		if (bit == null) {
			return;
		}
		InitViewPager();
		
	}
	
	/**
	 * Inflates all placeholder views up front; actual rendering waits until the adapter
	 * instantiates each item. The pager always opens at item 0, whatever page the intent asked
	 * for.
	 */
	private void InitViewPager(){
		pagenum = bit.getPageNum();//获取PDF页数
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		views = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		//每页加载dengdai.xml
		for(int i=0;i<pagenum;i++){
			views.add(inflater.inflate(R.layout.dengdai, null));
		}
		viewPager.setAdapter(new MyViewPagerAdapter(views));
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
	}
	
	/**
	 * Shows an indeterminate progress dialog (the one mHandler dismisses later), and inflates the
	 * page bar with its seek bar, page label and title.
	 */
	private void InitDialog(){
		dialog = ProgressDialog.show(this, "",
				"加载中.....", true);
		Window window = dialog.getWindow();
		  WindowManager.LayoutParams lp = window.getAttributes();
		  // 设置透明度
		  lp.alpha = 0.8f;
		  // Darkens the content behind the dialog by 30 percent, while the dialog itself is drawn
		  // at 80 percent opacity.
		  lp.dimAmount = 0.3f;
		   window.setAttributes(lp);		   
		   lay_loading = (RelativeLayout)getLayoutInflater().inflate(R.layout.loading, null);

		pagenum = bit.getPageNum();
		lay = (RelativeLayout) getLayoutInflater().inflate(R.layout.pagebar,
				null);
		bar = (SeekBar) lay.findViewById(R.id.bar);
		
		
		text = (TextView) lay.findViewById(R.id.page);
		TextView head_title = (TextView)lay.findViewById(R.id.head_title);
		head_title.setText(huabaoName);
	}
	
	private void InitFile(){
		// Joins the storage root from getPath with a fixed relative file name.
		huabaopath = getPath()+"/ytfile/Android开发教程.pdf";
		huabaoName = "test";
		// Falls back to page 1 when the intent carries no "pageNO" extra.
		page = (getIntent().getIntExtra("pageNO", 1));		
        try{
        	// Any exception from opening the document leaves bit null, which is what onCreate
        	// checks afterwards.
        	bit = new Pdf2Bitmap(huabaopath);
        }catch (Exception e) {
        	Toast.makeText(this, "未在sd卡根目录找到liushen.pdf,读取pdf文件出错", Toast.LENGTH_SHORT).show();
        	finish();			
		}
	}	
	
    /**
     * Uses the external storage directory when it is mounted, otherwise a fixed mount path, and
     * creates that directory if it does not exist.
     */
    public String getPath(){   	   
        String dir = "";  	   
        dir = "/mnt/sdcard/";  	  
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  	   
            dir =  Environment.getExternalStorageDirectory().getAbsolutePath();
        }   	   
        File d = new File(dir);  	   
        if(!d.exists()){
            d.mkdirs();
        }
        Log.i("file.getName()", d.getName()+","+d.getPath());
        return dir;  	  
    } 	
    
	/**
	 * Every step checks for null or an already recycled bitmap, so both the back key and the
	 * out-of-memory handlers can call this safely more than once. System.gc is only a hint to the
	 * runtime.
	 */
	private void recyleBitmap() {
		array = null;

		recylebitarray(bitmapArray);
		if (mbmpTest != null && !mbmpTest.isRecycled()) {
			mbmpTest.recycle();
		}
		if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
			resizedBitmap.recycle();
		}
		System.gc();
	}	
	
	/**
	 * Slots keep their references after recycling; a later call reaches BitmapDao.recyle again,
	 * which skips bitmaps that are already recycled.
	 */
	private void recylebitarray(BitmapDao[] bid) {
		if (bid != null) {
			if (bid[0] != null)
				bid[0].recyle();
			if (bid[1] != null)
				bid[1].recyle();
			if (bid[2] != null)
				bid[2].recyle();
		}
	}	
	

	/**
	 * Draws resizedBitmap into the scratch bitmap at an offset clamped to the range [window -
	 * bitmap size, 0], then shows the result in bigView. For a 480-wide window and a 960-wide
	 * bitmap, posx -600 becomes -480 and posx 20 becomes 0. When the bitmap is narrower than the
	 * window, the first clamp pushes posx above 0, and the second then sets it to 0.
	 */
	public void OnUpdateImage(int posx, int posy) {
		canvasTemp = new Canvas(mbmpTest);

		if (p != null) {
			p = null;
		}
		p = new Paint();
		p.setAntiAlias(true);
		p.setAlpha(255);

		if (posx < windowWidth - resizedBitmap.getWidth())
			posx = windowWidth - resizedBitmap.getWidth();
		if (posy < windowHeight - resizedBitmap.getHeight())
			posy = windowHeight - resizedBitmap.getHeight();
		if (posx >= 0)
			posx = 0;
		if (posy >= 0)
			posy = 0;

		Log.i("x", posx+"");
		Log.i("y", posy+"");
		// Drawing a recycled bitmap throws, so the frame is skipped once the image has been freed.
		if (!resizedBitmap.isRecycled()) {
			canvasTemp.drawBitmap(resizedBitmap, posx, posy, p);
			bigView.setImageBitmap(mbmpTest);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Records the raw screen position of each press; every event is then handed to the gesture
		// detector, which has only the default listener.
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = (int) me.getRawX();
			lastY = (int) me.getRawY();
				
			
		}
		return detector.onTouchEvent(me);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Frees the bitmaps before finishing and consumes the key; every other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			recyleBitmap();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {		
		
		
		return true;
	}
	
	public void onLongPress(MotionEvent e) {

	}
	
	/**
	 * Sets pan to 0.5 on both axes and zoom to 1 on whichever ZoomState is current, then notifies
	 * its observers so the view picks up the change.
	 */
	private void resetZoomState() {
    	mZoomState.setPanX(0.5f);
        mZoomState.setPanY(0.5f);
        mZoomState.setZoom(1f);
        mZoomState.notifyObservers();
    }	
	
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		 
	        public void onPageSelected(int arg0) {
	    		// page is derived from the pager's current item, not from the callback argument.
	    		page = viewPager.getCurrentItem() + 1;// 页码从1起，ViewPager从0起
	        }
	
	        public void onPageScrolled(int arg0, float arg1, int arg2) {
	        	
	        }
	
	        public void onPageScrollStateChanged(int arg0) {
	
	        }
	    }	
	
	public class MyViewPagerAdapter extends PagerAdapter{

		private List<View> mListViews;
		private Bitmap bitmap;
		public MyViewPagerAdapter(List<View> mListViews) {
		        this.mListViews = mListViews;
		}
		
		/**
		 * The tag read here was set in instantiateItem, so each destroyed item carries its
		 * thumbnail.
		 */
		public void destroyItem(ViewGroup container, int position, Object object)    {
	        container.removeView(mListViews.get(position));
	        // The page left the pager, so its thumbnail is shown no more.
	        ((Bitmap) mListViews.get(position).getTag()).recycle();
		}
		
		/**
		 * Renders the page at position (pages count from 1). Each call replaces the shared img_show,
		 * mZoomState and mZoomListener with those of the newest item.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
	        View view = mListViews.get(position);
	        // Inserting at index 0 puts the new view beneath views already in the container.
	        container.addView(view, 0);
	        img_show = (ImageZoomView) view.findViewById(R.id.img_show);
	
	        Log.i("----", "77777");
			bitmapArray[1] = bit.pdf2bitmap2(position + 1);
			Log.i("----", bitmapArray[1].getNormal_img().toString());
			// The thumbnail is scaled and cropped to exactly the window size. The page's renders are
			// freed once it is taken, unless the thumbnail is the render itself.
			bitmap = ThumbnailUtils.extractThumbnail(bitmapArray[1].getNormal_img(), windowWidth, windowHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			if (bitmapArray[1].getBit_img() != bitmap) {
				bitmapArray[1].getBit_img().recycle();
			}
	        // The tag keeps the thumbnail with its view so destroyItem can free it later.
	        view.setTag(bitmap);
	        
			img_show.setImage(bitmap);

			// Each page gets its own zoom state and touch listener. ViewPager also instantiates
			// neighbouring pages, so the shared fields end up on whichever page was created last,
			// which need not be the one on screen.
			mZoomState = new ZoomState();
			img_show.setZoomState(mZoomState);
			mZoomListener = new SimpleZoomListener();
	        mZoomListener.setZoomState(mZoomState);
	        img_show.setOnTouchListener(mZoomListener);
	        resetZoomState();
	        
	        return view;
		}
		
		public int getCount() {
		        return mListViews.size();
		}
		
		public boolean isViewFromObject(View arg0, Object arg1) {
		        return arg0 == arg1;
		}		
		
	}
	
	/**
	 * Renders one page off the UI thread into the shared temp_bitmap and sets isinitsucc_flag. On
	 * OutOfMemoryError it frees all bitmaps and finishes the activity.
	 */
	public class initPageThread extends Thread{
		
		private int get_page = 0;
		
		initPageThread(int page){
			get_page = page;
		}
		
		public void run(){
			super.run();
			try{
			temp_bitmap = bit.pdf2bitmap2( get_page );	
	        android.os.Message message=new android.os.Message();
	        message.what= 1;          
            isinitsucc_flag = 1;
			}catch (OutOfMemoryError e) {
				recyleBitmap();
				finish();				
			}
		}
	}	
	
	/**
	 * Renders the window of pages around page off the UI thread, then posts what=2 to mHandler
	 * with flag_jindu in arg1.
	 */
	public class PageThread extends Thread {
		private int flag_jindu;

		PageThread(int flag_jindu) {
			this.flag_jindu = flag_jindu;
		}

		public void run() {
			try {
				
				Log.i("----", "22222");
				// Old slots are freed before new renders, so at most three page renders are held
				// at once.
				recylebitarray(bitmapArray);
				
				// With 10 pages: page 5 fills slots 0 to 2 with pages 4, 5 and 6; page 1 fills
				// slots 1 and 2 with pages 1 and 2; page 10 fills slots 0 and 1 with pages 9 and
				// 10.
				if (page > 1 && page < pagenum) {
					Log.i("----", "3333");
					bitmapArray[0] = bit.pdf2bitmap2(page - 1);
					bitmapArray[1] = bit.pdf2bitmap2(page);
					bitmapArray[2] = bit.pdf2bitmap2(page + 1);
				} else if (page == 1) {
					Log.i("----", "4444");
					bitmapArray[1] = bit.pdf2bitmap2(page);
					bitmapArray[2] = bit.pdf2bitmap2(page + 1);
				} else if (page == pagenum) {
					Log.i("----", "5555");
					bitmapArray[0] = bit.pdf2bitmap2(page - 1);
					bitmapArray[1] = bit.pdf2bitmap2(page);
				}

				android.os.Message message = new android.os.Message();
				message.what = 2;
				message.arg1 = flag_jindu;
				
				// mHandler was created on the activity's thread, so the reply is handled on the UI
				// thread, where the dialog may be touched.
				mHandler.sendMessage(message);
			} catch (OutOfMemoryError e) {
				Log.i("----", "66666");
				recyleBitmap();
				finish();
			}
		}
	}	
	
	/**
	 * Handles only what=2. It logs when arg1 is 0 and the current page is not the last one, and it
	 * dismisses the progress dialog for any arg1.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Log.i("----", "1111");
			switch (msg.what) {
			
			case 2:
				switch (msg.arg1) {
				case 0:

					if (page != pagenum){
						Log.i("----", "7777");
						Log.i("----", bitmapArray.toString());
					}
						

					break;

				}
				dialog.dismiss();
				break;
			}
		};
	};	
	
}
