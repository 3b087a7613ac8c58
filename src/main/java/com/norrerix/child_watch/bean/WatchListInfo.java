/*
 * Describes one watch in a list: a boxed wristband id, a remark string, SIM and machine number
 * strings, and an int unread count that starts at 0.
 */
package com.norrerix.child_watch.bean;

public class WatchListInfo{

	//手环ID
	private Integer wristbandId;
	//在手环中的昵称
	private String wristbandRemark;
	private String simNO;
	private String machineNO;
	/**
	 * A plain int, so it starts at 0 and can never be null, unlike wristbandId.
	 */
	private int unreadSum;
	
	
	
	public WatchListInfo() {
		
	}
	/**
	 * Of the four arguments, only wristbandId and wristbandRemark are stored. simNO and machineNO
	 * stay null and unreadSum stays 0 until their setters run.
	 */
	public WatchListInfo(Integer wristbandId, Integer guardianId, String wristbandRemark, String guardianRemark) {
		super();
		this.wristbandId = wristbandId;
		this.wristbandRemark = wristbandRemark;
	}
	public Integer getWristbandId() {
		return wristbandId;
	}
	public void setWristbandId(Integer wristbandId) {
		this.wristbandId = wristbandId;
	}
	public String getWristbandRemark() {
		return wristbandRemark;
	}
	public void setWristbandRemark(String wristbandRemark) {
		this.wristbandRemark = wristbandRemark;
	}
	public String getSimNO() {
		return simNO;
	}
	public void setSimNO(String simNO) {
		this.simNO = simNO;
	}
	public String getMachineNO() {
		return machineNO;
	}
	public void setMachineNO(String machineNO) {
		this.machineNO = machineNO;
	}
	public int getUnreadSum() {
		return unreadSum;
	}
	public void setUnreadSum(int unreadSum) {
		this.unreadSum = unreadSum;
	}
	@Override
	public String toString() {
		return "WatchListInfo [wristbandId=" + wristbandId + ", wristbandRemark=" + wristbandRemark + ", simNO="
				+ simNO + ", machineNO=" + machineNO + ", unreadSum=" + unreadSum + "]";
	}
	
	
}
