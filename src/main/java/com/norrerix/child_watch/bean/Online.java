/*
 * Pairs an int wristband id with an online flag; they default to 0 and false.
 */
package com.norrerix.child_watch.bean;

public class Online {

	private int wristbandId;
	private boolean online;

	public int getWristbandId() {
		return wristbandId;
	}

	public void setWristbandId(int wristbandId) {
		this.wristbandId = wristbandId;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
	
	


}
