/*
 * Holds two arrays of string ids and a last-update time string, with plain getters and setters;
 * the setters keep the caller's array itself, so later edits to it show through the getters.
 */
package com.norrerix.child_watch.bean;

public class IconList {

	private String[]  wristbandIds;
	private String[] guardianIds;
	private String lastUpdateTime;
	public String[] getWristbandIds() {
		return wristbandIds;
	}
	public void setWristbandIds(String[] wristbandIds) {
		this.wristbandIds = wristbandIds;
	}
	public String[] getGuardianIds() {
		return guardianIds;
	}
	public void setGuardianIds(String[] guardianIds) {
		this.guardianIds = guardianIds;
	}
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}
	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	
}
