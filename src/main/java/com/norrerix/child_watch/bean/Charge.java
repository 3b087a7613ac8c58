/*
 * Plain holder pairing a wristband id with a charge value; both fields are boxed and so stay null
 * until set.
 */
package com.norrerix.child_watch.bean;

public class Charge {
	private Integer wristbandId;
	private Float charge;
	public Integer getWristbandId() {
		return wristbandId;
	}
	public void setWristbandId(Integer wristbandId) {
		this.wristbandId = wristbandId;
	}
	public Float getCharge() {
		return charge;
	}
	public void setCharge(Float charge) {
		this.charge = charge;
	}
	
}
