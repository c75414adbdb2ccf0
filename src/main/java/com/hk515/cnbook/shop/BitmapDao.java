/*
 * Holds two bitmaps for one page, bit_img and normal_img, behind getters and setters. recyle frees
 * whichever of them is set and not yet recycled. Because each bitmap is checked first, recyle can
 * be called any number of times without error.
 */
package com.hk515.cnbook.shop;

import android.graphics.Bitmap;

public class BitmapDao {


    
    private Bitmap bit_img;
    private Bitmap normal_img;
	public Bitmap getBit_img() {
		return bit_img;
	}
	public void setBit_img(Bitmap bit_img) {
		this.bit_img = bit_img;
	}
	public Bitmap getNormal_img() {
		return normal_img;
	}
	public void setNormal_img(Bitmap normal_img) {
		this.normal_img = normal_img;
	}    
	/**
	 * Null and isRecycled checks keep a second call harmless, and also cover a slot that was never
	 * filled.
	 */
	public void recyle(){
		if(bit_img!=null && !bit_img.isRecycled()){
			bit_img.recycle();
		}
		if(normal_img!=null && !normal_img.isRecycled()){
			normal_img.recycle();
		}
		
	}
    
}
