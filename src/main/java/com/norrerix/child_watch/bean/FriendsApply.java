/*
 * Plain data holder for one friend request between two wristbands, holding both ids and nicknames,
 * state and result codes, the sending and handling guardian ids, and the message and time strings.
 * It has only getters, setters and toString, with no validation. All ids and codes are primitive
 * ints that default to 0, so an unset field cannot be told apart from a real 0.
 */
package com.norrerix.child_watch.bean;

public class FriendsApply {
	private int friendApplyId;
	private int wristbandId;
	private String nickname;
	private int friendWristbandId;
	private String friendNickname;
	private int state;
	private int result;
	private int sendGuardId;
	/**
	 * Times are kept as raw strings. Nothing here parses or checks them, so any formatting or
	 * comparison falls to the caller.
	 */
	private String applyTime;
	private String sendMsg;
	private String handleTime;
	private int handleGuardId;
	
	public int getFriendApplyId() {
		return friendApplyId;
	}
	public void setFriendApplyId(int friendApplyId) {
		this.friendApplyId = friendApplyId;
	}
	public int getWristbandId() {
		return wristbandId;
	}
	public void setWristbandId(int wristbandId) {
		this.wristbandId = wristbandId;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public int getFriendWristbandId() {
		return friendWristbandId;
	}
	public void setFriendWristbandId(int friendWristbandId) {
		this.friendWristbandId = friendWristbandId;
	}
	public String getFriendNickname() {
		return friendNickname;
	}
	public void setFriendNickname(String friendNickname) {
		this.friendNickname = friendNickname;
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
	public String getApplyTime() {
		return applyTime;
	}
	public void setApplyTime(String applyTime) {
		this.applyTime = applyTime;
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
		return "FriendsApply [friendApplyId=" + friendApplyId
				+ ", wristbandId=" + wristbandId + ", nickname=" + nickname
				+ ", friendWristbandId=" + friendWristbandId
				+ ", friendNickname=" + friendNickname + ", state=" + state
				+ ", result=" + result + ", sendGuardId=" + sendGuardId
				+ ", applyTime=" + applyTime + ", sendMsg=" + sendMsg
				+ ", handleTime=" + handleTime + ", handleGuardId="
				+ handleGuardId + "]";
	}
	
}
