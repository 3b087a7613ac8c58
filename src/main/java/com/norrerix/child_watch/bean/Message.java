/*
 * Bundles arrays of voice, alarm and parameter messages with two int fields, and prints them all
 * through toString; the arrays stay null until set and the ints start at 0.
 */
package com.norrerix.child_watch.bean;

import java.util.Arrays;

public class Message {

	/**
	 * The three arrays are stored as given, not copied, so editing an array after setting it
	 * changes what this object holds.
	 */
	private VoiceMessage[] voiceMessages;
	private AlarmMessage[] alarmMessages;
	private ParamMessage[] paramMessages;
    private int applyMessages;
    private int friendApplyMessages;
    public int getFriendApplyMessages() {
		return friendApplyMessages;
	}
	public void setFriendApplyMessages(int friendApplyMessages) {
		this.friendApplyMessages = friendApplyMessages;
	}
	public VoiceMessage[] getVoiceMessages() {
		return voiceMessages;
	}
	public void setVoiceMessages(VoiceMessage[] voiceMessages) {
		this.voiceMessages = voiceMessages;
	}
	
	public AlarmMessage[] getAlarmMessages() {
		return alarmMessages;
	}
	public void setAlarmMessages(AlarmMessage[] alarmMessages) {
		this.alarmMessages = alarmMessages;
	}
	
	public ParamMessage[] getParamMessages() {
		return paramMessages;
	}
	public void setParamMessages(ParamMessage[] paramMessages) {
		this.paramMessages = paramMessages;
	}
	
	public int getApplyMessages() {
		return applyMessages;
	}
	public void setApplyMessages(int applyMessages) {
		this.applyMessages = applyMessages;
	}
	@Override
	public String toString() {
		return "Message [voiceMessages=" + Arrays.toString(voiceMessages)
				+ ", alarmMessages=" + Arrays.toString(alarmMessages)
				+ ", paramMessages=" + Arrays.toString(paramMessages)
				+ ", applyMessages=" + applyMessages + ", friendApplyMessages="
				+ friendApplyMessages + "]";
	}
	
}
