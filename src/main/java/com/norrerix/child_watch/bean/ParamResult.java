/*
 * One text key and value reported for a wristband, plus a charge text. Values are kept as given
 * and are never parsed here.
 */
package com.norrerix.child_watch.bean;

public class ParamResult {
	private int wristbandId;
	private String key;
	private String value;
	private String charge;

	public int getWristbandId() {
		return wristbandId;
	}

	public void setWristbandId(int wristbandId) {
		this.wristbandId = wristbandId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCharge() {
		return charge;
	}

	public void setCharge(String charge) {
		this.charge = charge;
	}
}
