package com.hk515.cnbook.download;

/**
 * A series whose prompt (试读邀请码提示) the user has already seen, kept in the table
 * com_hk515_cnbook_download_BookInfo through DBHelpers.
 */
public class BookInfo {
	private int id;
	private int bookID;
	private String userID;

	public int getBookID() {
		return bookID;
	}

	public void setBookID(int bookID) {
		this.bookID = bookID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}
}
