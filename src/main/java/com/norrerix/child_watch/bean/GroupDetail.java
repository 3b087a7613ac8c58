/*
 * Plain holder for a wristband's details within a team: its ids, nickname, a maximum route count
 * and a route switch flag. Unset values default to 0 and false; the boolean getter uses the get
 * prefix instead of is.
 */
package com.norrerix.child_watch.bean;

public class GroupDetail {  
    private int wristbandId;    
    private int teamId;    
    private String wristbandNick;    
    private int maxRouteCnt;    
    private boolean routeSwitch;
	public int getWristbandId() {
		return wristbandId;
	}
	public void setWristbandId(int wristbandId) {
		this.wristbandId = wristbandId;
	}
	public int getTeamId() {
		return teamId;
	}
	public void setTeamId(int teamId) {
		this.teamId = teamId;
	}
	public String getWristbandNick() {
		return wristbandNick;
	}
	public void setWristbandNick(String wristbandNick) {
		this.wristbandNick = wristbandNick;
	}
	public int getMaxRouteCnt() {
		return maxRouteCnt;
	}
	public void setMaxRouteCnt(int maxRouteCnt) {
		this.maxRouteCnt = maxRouteCnt;
	}
	public boolean getRouteSwitch() {
		return routeSwitch;
	}
	public void setRouteSwitch(boolean routeSwitch) {
		this.routeSwitch = routeSwitch;
	}
    
}
