/*
 * Plain advertisement bean holding an external-link flag, a link address and a phone advertisement
 * URL, each stored exactly as set with no checks.
 */
package com.hk515.entity;

/**
 * 	  广告
 */
public class AdvertisementInfo {
	/**
	 *是否外部链接
	 */
	private boolean IsOutSideLink;
	/**
	 * Bean naming turns this getter into property isOutSideLink, paired with setIsOutSideLink.
	 */
	public boolean isIsOutSideLink() {
		return IsOutSideLink;
	}

	public void setIsOutSideLink(boolean isOutSideLink) {
		IsOutSideLink = isOutSideLink;
	}

	/**
	 * 链接地址
	 */
	private String LinkUrl;
	private String PhoneAdvertisementUrl;
	
	public String getPhoneAdvertisementUrl() {
		return PhoneAdvertisementUrl;
	}

	public void setPhoneAdvertisementUrl(String pPhoneAdvertisementUrl) {
		PhoneAdvertisementUrl = pPhoneAdvertisementUrl;
	}

	public String getLinkUrl() {
		return LinkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		LinkUrl = linkUrl;
	}

}
