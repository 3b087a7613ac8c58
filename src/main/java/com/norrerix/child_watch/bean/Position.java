/*
 * Mutable record of one position report for a wristband. It implements Serializable so it can be
 * passed whole, for example as an Intent extra. No field is checked when set.
 */
package com.norrerix.child_watch.bean;

import java.io.Serializable;

public class Position implements Serializable {
	private int wristbandId;
	private double latitude;
	private double longitude;
	/**
	 * A boxed Double, unlike latitude and longitude, so this pair can be null when absent.
	 * Unboxing a null value into a double throws NullPointerException.
	 */
	private Double clatitude;
	private Double clongitude;
	private String pointTime;
	/**
	 * pointType, signal and alarm are stored exactly as given and are not interpreted anywhere in
	 * this class.
	 */
	private int pointType;
	private String signal;
	private String alarm;

	public int getWristbandId() {
		return wristbandId;
	}

	public void setWristbandId(int wristbandId) {
		this.wristbandId = wristbandId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Double getClatitude() {
		return clatitude;
	}

	public void setClatitude(Double clatitude) {
		this.clatitude = clatitude;
	}

	public Double getClongitude() {
		return clongitude;
	}

	public void setClongitude(Double clongitude) {
		this.clongitude = clongitude;
	}

	public String getPointTime() {
		return pointTime;
	}

	public void setPointTime(String pointTime) {
		this.pointTime = pointTime;
	}

	public int getPointType() {
		return pointType;
	}

	public void setPointType(int pointType) {
		this.pointType = pointType;
	}

	public String getSignal() {
		return signal;
	}

	public void setSignal(String signal) {
		this.signal = signal;
	}

	public String getAlarm() {
		return alarm;
	}

	public void setAlarm(String alarm) {
		this.alarm = alarm;
	}
}
