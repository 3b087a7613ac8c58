/*
 * Holds one queried voice record with a boxed id, type, sender id and length plus a send time
 * string. transToVM converts it to a VoiceMessage.
 */
package com.norrerix.child_watch.bean;

public class VoiceQuery {
	//语音ID
	private Integer voiceId;
	//类型
	private Integer type;
	//发送者手环ID
	private Integer sendId;
	//发送时间
	private String sendTime;
	//长度
	private Integer voiceLength;
	public Integer getVoiceId() {
		return voiceId;
	}
	public void setVoiceId(Integer voiceId) {
		this.voiceId = voiceId;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public Integer getSendId() {
		return sendId;
	}
	public void setSendId(Integer sendId) {
		this.sendId = sendId;
	}
	public String getSendTime() {
		return sendTime;
	}
	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
	public Integer getVoiceLength() {
		return voiceLength;
	}
	public void setVoiceLength(Integer voiceLength) {
		this.voiceLength = voiceLength;
	}
	
	/**
	 * Copies id, length, time and type across, then picks the guard id from the type: type 1 gives
	 * 0, type 2 gives -100, and any other type takes sendId, so type 3 with sendId 57 gives 57.
	 * Type must be non-null, because comparing the Integer with 1 unboxes it and a null throws
	 * NullPointerException.
	 */
	public VoiceMessage transToVM(){
		VoiceMessage voice = new VoiceMessage();
		voice.setVoiceId(this.getVoiceId());
		voice.setLength(this.getVoiceLength());
		voice.setTime(this.getSendTime());
		voice.setType(this.getType());
		if(this.getType() == 1){
			//监听语音
			voice.setGuardId(0);
		}else if(this.getType() == 2){
			//关闭语音
			voice.setGuardId(-100);
		}else{
			voice.setGuardId(this.getSendId());
		}
		return voice;
	}
	
	@Override
	public String toString() {
		return "Voice [voiveId=" + voiceId + ", type=" + type + ", sendId=" + sendId + ", sendTime=" + sendTime
				+ ", voiceLength=" + voiceLength + "]";
	}
	
	
}
