/*
 * Mutable row data for one warning entry: a database id, a name, an int icon, a message, date and
 * time texts, an originTime text and an online flag. Nothing links date, time and originTime to
 * each other. Each is stored exactly as set, so keeping them consistent is up to whoever fills
 * them in.
 */
package com.norrerix.child_watch.bean;

public class WarnBean {
	private int dbId;
	private String name;
	private int icon;
	private String message;
	private String date;
	private String time;
	private String originTime;
	private boolean online;

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getOriginTime() {
		return originTime;
	}

	public void setOriginTime(String originTime) {
		this.originTime = originTime;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
}
