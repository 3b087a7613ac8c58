/*
 * Plain data holder for one binding between a guardian and a watch, with ids, phone numbers,
 * remarks and an order value, exposed through getters and setters with no logic. The boxed Integer
 * fields start as null, while guardianOrder, a primitive int, starts at 0. Unboxing a null
 * getIsMain, getGuardianId or getWristbandId into an int throws NullPointerException, so callers
 * must check for null first.
 */
package com.norrerix.child_watch.bean;

public class Bound {
	private Integer guardianId;
	private String machineNO;
	private String shortPhone;
	private String watchShortPhone;
	private Integer wristbandId;
	private String wristbandRemark;
	private String simNO;
	private Integer isMain;
	private String guardianRemark;
	private int guardianOrder;
	public int getGuardianOrder() {
		return guardianOrder;
	}
	public void setGuardianOrder(int guardianOrder) {
		this.guardianOrder = guardianOrder;
	}
	public Integer getWristbandId() {
		return wristbandId;
	}
	public void setWristbandId(Integer wristbandId) {
		this.wristbandId = wristbandId;
	}
	public Integer getGuardianId() {
		return guardianId;
	}
	public void setGuardianId(Integer guardianId) {
		this.guardianId = guardianId;
	}
	public Integer getIsMain() {
		return isMain;
	}
	public void setIsMain(Integer isMain) {
		this.isMain = isMain;
	}
	public String getWristbandRemark() {
		return wristbandRemark;
	}
	public void setWristbandRemark(String wristbandRemark) {
		this.wristbandRemark = wristbandRemark;
	}
	public String getGuardianRemark() {
		return guardianRemark;
	}
	public void setGuardianRemark(String guardianRemark) {
		this.guardianRemark = guardianRemark;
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
	public String getShortPhone() {
		return shortPhone;
	}
	public void setShortPhone(String shortPhone) {
		this.shortPhone = shortPhone;
	}
	public String getWatchShortPhone() {
		return watchShortPhone;
	}
	public void setWatchShortPhone(String watchShortPhone) {
		this.watchShortPhone = watchShortPhone;
	}
	
	
}
