/*
 * Shows one image full screen in a pager. onCreate reads the path from the "ImgPath" intent extra
 * and gives it to a single-page FragmentStatePagerAdapter, whose only page is an
 * ImageDetailFragment built from that path.
 */
package com.hk515.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.hk515.cnbook.R;

/**
 * 简单实现大图显示
 *
 */
public class MaxImageActivity extends FragmentActivity {
    public static final String EXTRA_IMAGE_URLS = "image_urls";

    private HackyViewPager mPager;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.image_detail_pager);
        // A missing extra gives null, which is passed unchanged to the fragment.
        String imgPath=getIntent().getStringExtra("ImgPath");
        mPager = (HackyViewPager) findViewById(R.id.pager);
        ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), imgPath);
        mPager.setAdapter(mAdapter);
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public String imgPath;

        public ImagePagerAdapter(FragmentManager fm, String imgPath) {
            super(fm);
            this.imgPath=imgPath;
        }

        @Override
        public int getCount() {

            // One page, so getItem is only asked for position 0 and does not use the position.
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            String url = imgPath;
            return ImageDetailFragment.newInstance(url);
        }
    }
}
