/*
 * Holds one welcome ad: an int image id, create, start and end times as strings, an image URL and
 * a link URL, each with a plain setter and getter.
 */
package com.norrerix.child_watch.bean;

public class WelcomeAd {
	
	/**
	 * Starts at 0. The times and URLs are stored as given, with no parsing and no check that start
	 * comes before end.
	 */
	private int adImageId;
	private String createTime;
	private String endTime;
	private String imageURL;
	private String linkURL;
	private String startTime;
	public void setAdImageId(int adImageId) {
		this.adImageId = adImageId;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public int getAdImageId() {
		return adImageId;
	}
	public String getCreateTime() {
		return createTime;
	}
	public String getEndTime() {
		return endTime;
	}
	
	public String getImageURL() {
		return imageURL;
	}
	public String getLinkURL() {
		return linkURL;
	}
	public String getStartTime() {
		return startTime;
	}

}
