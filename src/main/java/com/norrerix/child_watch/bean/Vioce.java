/*
 * Plain holder for a voice id, its send time as an unparsed string and an int length; the numbers
 * start at 0 and the time at null.
 */
package com.norrerix.child_watch.bean;

// 请求语音ID列表的数据
public class Vioce {

	private int voiceId;
	
	private String sendTime;
	
	private int voiceLength;
	
	

	public int getVoiceId() {
		return voiceId;
	}

	public void setVoiceId(int voiceId) {
		this.voiceId = voiceId;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public int getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(int voiceLength) {
		this.voiceLength = voiceLength;
	}
	
	

	
	
}
