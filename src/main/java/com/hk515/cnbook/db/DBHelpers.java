/*
 * Stores and reads bookshelf entries (BookInfo rows holding a book ID and user ID) through an
 * xUtils DbUtils database made from the given Context. save inserts one row, selectBookShelfInfo
 * returns every row, and delects removes repeated book/user pairs while keeping the smallest id.
 * Database errors are printed and swallowed, so callers see no failure.
 */
package com.hk515.cnbook.db;

import android.content.Context;

import com.hk515.cnbook.download.BookInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class DBHelpers {
	Context context;
	DbUtils dbUtils;
	public DBHelpers(Context contexts) {
		this.context = contexts;
		dbUtils = DbUtils.create(this.context);
	}

	public void save(int bookID,String userID) {
		BookInfo bookInfo =new BookInfo();
		bookInfo.setBookID(bookID);
		bookInfo.setUserID(userID);
		try {
			dbUtils.saveBindingId(bookInfo);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Keeps the last query result, so if findAll throws, the previous list (or a new empty one) is
	 * returned.
	 */
	public List<BookInfo> list;
	public List<BookInfo> selectBookShelfInfo() {
		try {
			//查询所有
			list = dbUtils.findAll(BookInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (list == null) {
			list = new ArrayList<BookInfo>();
		}
		return list;
	}

	
	
	/** 删除BookInfo表中bookID和userID都相同的重复数据，只保留id最小的一条 */
	public void delects(){
		try {
			String sql = "delete from com_hk515_cnbook_download_BookInfo where exists(select 1 from com_hk515_cnbook_download_BookInfo a where a.bookID=com_hk515_cnbook_download_BookInfo.bookID and a.userID=com_hk515_cnbook_download_BookInfo.userID and a.id<com_hk515_cnbook_download_BookInfo.id)";
			dbUtils.execNonQuery(sql);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
