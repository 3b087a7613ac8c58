/*
 * Holds one SMS-related record for a wristband: a time string, a status, the message text, a phone
 * number, an IMSI and two sending flags. Status starts at 1 and both flags start false. Three int
 * constants give the status codes 0, 1 and 2.
 */
package com.norrerix.child_watch.bean;

public class PhoneChargeMessage{
	
	private int wristbandId;
	private String smsDt;
	/**
	 * Starts at 1, the value of VOICE_SEND_SUCCESS. It is boxed, so setStatus(null) is accepted
	 * and toString then shows "null".
	 */
	private Integer status = 1;
	private boolean isSend = false;
	private String  msg;
	private String phone;
	private String imsi;
	private boolean isAutoSend = false;
	
	public int getWristbandId() {
		return wristbandId;
	}
	public void setWristbandId(int wristbandId) {
		this.wristbandId = wristbandId;
	}
	public String getSmsDt() {
		return smsDt;
	}
	public void setSmsDt(String smsDt) {
		this.smsDt = smsDt;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public boolean isSend() {
		return isSend;
	}
	public void setSend(boolean isSend) {
		this.isSend = isSend;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getImsi() {
		return imsi;
	}
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
	public boolean isAutoSend() {
		return isAutoSend;
	}
	public void setAutoSend(boolean isAutoSend) {
		this.isAutoSend = isAutoSend;
	}
	public static final int VOICE_SEND_SUCCESS = 1;
	public static final int VOICE_SEND_FAIL = 2;
	public static final int VOICE_WATING_SEND = 0;
	
	@Override
	public String toString() {
		return "PhoneChargeMessage [wristbandId=" + wristbandId + ", status=" + status + ", isSend=" + isSend
				+ ", msg=" + msg + ", phone=" + phone + ", imsi=" + imsi + ", isAutoSend=" + isAutoSend + ", smsDt="
				+ smsDt + "]";
	}
	/**
	 * A static accessor for the waiting code 0 that needs no instance.
	 */
	public static int getVoiceWatingSend() {
		return VOICE_WATING_SEND;
	}
	
	
}
