/*
 * Plain data holder for one request concerning a team, holding the team id and name, the wristband
 * id and name, type, state and result codes, the sending and handling guardian ids, and message
 * and time strings. It carries no logic beyond getters, setters and toString. The int fields
 * default to 0 and the strings to null, so a freshly built instance reads as zero codes and empty
 * text until its setters are called.
 */
package com.norrerix.child_watch.bean;

public class GroupApply {
	private int teamApplyId;
	private int teamId;
	private String teamName;
	private int wristbandId;
	private String wristbandName;
	private int type;
	private int state;
	private int result;
	private int sendGuardId;
	/**
	 * Like handleTime, sendTime is stored as an unparsed string, so this class does no ordering or
	 * validation of times.
	 */
	private String sendTime;
	private String sendMsg;
	private String handleTime;
	private int handleGuardId;
	public int getTeamApplyId() {
		return teamApplyId;
	}
	public void setTeamApplyId(int teamApplyId) {
		this.teamApplyId = teamApplyId;
	}
	public int getTeamId() {
		return teamId;
	}
	public void setTeamId(int teamId) {
		this.teamId = teamId;
	}
	public String getTeamName() {
		return teamName;
	}
	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}
	public int getWristbandId() {
		return wristbandId;
	}
	public void setWristbandId(int wristbandId) {
		this.wristbandId = wristbandId;
	}
	public String getWristbandName() {
		return wristbandName;
	}
	public void setWristbandName(String wristbandName) {
		this.wristbandName = wristbandName;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public int getSendGuardId() {
		return sendGuardId;
	}
	public void setSendGuardId(int sendGuardId) {
		this.sendGuardId = sendGuardId;
	}
	public String getSendTime() {
		return sendTime;
	}
	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
	public String getSendMsg() {
		return sendMsg;
	}
	public void setSendMsg(String sendMsg) {
		this.sendMsg = sendMsg;
	}
	public String getHandleTime() {
		return handleTime;
	}
	public void setHandleTime(String handleTime) {
		this.handleTime = handleTime;
	}
	public int getHandleGuardId() {
		return handleGuardId;
	}
	public void setHandleGuardId(int handleGuardId) {
		this.handleGuardId = handleGuardId;
	}
	@Override
	public String toString() {
		return "GroupApply [teamApplyId=" + teamApplyId + ", teamId=" + teamId
				+ ", teamName=" + teamName + ", wristbandId=" + wristbandId
				+ ", wristbandName=" + wristbandName + ", type=" + type
				+ ", state=" + state + ", result=" + result + ", sendGuardId="
				+ sendGuardId + ", sendTime=" + sendTime + ", sendMsg="
				+ sendMsg + ", handleTime=" + handleTime + ", handleGuardId="
				+ handleGuardId + "]";
	}
	
}
