/*
 * One row of a voice drop-down list: a name, an icon resource id and an unread count, all stored
 * as given.
 */
package com.norrerix.child_watch.bean;

public class VoiceSpinner {
	private String name;
	private int iconResId;
	private int unread;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}
}
