/*
 * Plain data holder for one alarm entry: a database id, a wristband id, time and content as text,
 * and an online flag. No value is checked, and the ints default to 0.
 */
package com.norrerix.child_watch.bean;

public class AlarmMessage {
	private int dbId;
	private int wristbandId;
	private String time;
	private String content;
	private boolean online;

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public int getWristbandId() {
		return wristbandId;
	}

	public void setWristbandId(int wristbandId) {
		this.wristbandId = wristbandId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
}
