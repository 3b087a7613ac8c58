/*
 * Mutable record of one voice message with a voice id, guardian and wristband ids, a time text, a
 * length, a type, a status and a read flag.
 */
package com.norrerix.child_watch.bean;

public class VoiceMessage {
	private int voiceId;
	/**
	 * guardId, wristbandId and length are boxed Integers that may be null when unset, and unboxing
	 * a null one into an int throws NullPointerException. The primitive fields instead default to
	 * 0 or false.
	 */
	private Integer guardId;
	private Integer wristbandId;
	private String time;
	private Integer length;
	private int type;
	private int status;
	private boolean read;

	public int getVoiceId() {
		return voiceId;
	}

	public void setVoiceId(int voiceId) {
		this.voiceId = voiceId;
	}

	public Integer getGuardId() {
		return guardId;
	}

	public void setGuardId(Integer guardId) {
		this.guardId = guardId;
	}

	public Integer getWristbandId() {
		return wristbandId;
	}

	public void setWristbandId(Integer wristbandId) {
		this.wristbandId = wristbandId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
