/*
 * Links a team, by id and name, to a wristband and carries maxRouteCnt as an int limit. No value
 * is checked, and the ints default to 0 when unset.
 */
package com.norrerix.child_watch.bean;

public class TeamMessageLimitBean {
	private int teamId;
	private int wristbandId;
	private String teamName;
	private int maxRouteCnt;

	public int getTeamId() {
		return teamId;
	}

	public void setTeamId(int teamId) {
		this.teamId = teamId;
	}

	public int getWristbandId() {
		return wristbandId;
	}

	public void setWristbandId(int wristbandId) {
		this.wristbandId = wristbandId;
	}

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	public int getMaxRouteCnt() {
		return maxRouteCnt;
	}

	public void setMaxRouteCnt(int maxRouteCnt) {
		this.maxRouteCnt = maxRouteCnt;
	}
}
