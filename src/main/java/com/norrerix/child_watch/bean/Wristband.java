/*
 * Mutable record of one wristband with its id, nickname, machine number and SIM number. Setters
 * store values as given and never check whether the numbers are well formed.
 */
package com.norrerix.child_watch.bean;

/**
 * wristbandId is an Integer, so it reads null rather than 0 when unset; the other fields are text.
 */
public class Wristband{
	private Integer wristbandId;
	private String nickname;
	private String machineNO;
	private String simNO;
	public Integer getWristbandId() {
		return wristbandId;
	}
	public void setWristbandId(Integer wristbandId) {
		this.wristbandId = wristbandId;
	}
	public String getMachineNO() {
		return machineNO;
	}
	public void setMachineNO(String machineNO) {
		this.machineNO = machineNO;
	}
	public String getSimNO() {
		return simNO;
	}
	public void setSimNO(String simNO) {
		this.simNO = simNO;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	

}
