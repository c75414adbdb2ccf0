package com.hk515.cnbook.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 列表项控件缓存
 */

class ViewHolder{

	//期刊图片
	ImageView imageview;
	//更新图标
	ImageView imagenew;
	//免费图标
	ImageView imagefree;
	//年名
	TextView txtname;
	//简介
	TextView txtintroduction;
	//期刊时间
	TextView txtpostdate;
	//期刊价格
	TextView txtprice;
	//预览(目录)
	Button preview;
	//订阅
	Button reservation;
	//全年订阅
	Button experience;
	//已订阅XX年全年
	TextView haveorder;
}
