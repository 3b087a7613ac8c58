/*
 * Plain data holder for one item with an id, a title, a read flag and a publish time, all set and
 * read through getters and setters with no checks.
 */
package com.norrerix.child_watch.bean;

public class ActivityBean {
	private int activityId;
	private String activityTitle;
	private boolean isRead;
	private String publicTime;

	public int getActivityId() {
		return activityId;
	}

	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}

	public String getActivityTitle() {
		return activityTitle;
	}

	public void setActivityTitle(String activityTitle) {
		this.activityTitle = activityTitle;
	}

	/**
	 * Named getIsRead rather than isRead, so JavaBeans introspection sees the property as isRead.
	 */
	public boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getPublicTime() {
		return publicTime;
	}

	public void setPublicTime(String publicTime) {
		this.publicTime = publicTime;
	}
}
