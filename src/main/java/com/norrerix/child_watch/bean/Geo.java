/*
 * Data holder for one geographic area tied to a wristband: an id, type, name, entry and exit
 * warning flags, a deviant value and its points kept as a single string. Besides getters, setters
 * and toString, it offers a copy constructor and a field-by-field equals(Geo). Callers can copy an
 * area, edit the copy, and later compare the two to see whether anything changed.
 */
package com.norrerix.child_watch.bean;

public class Geo {
	private Integer geoId;
	private Integer wristbandId;
	private Integer type;
	private String name;
	private Integer inWarn;
	private Integer outWarn;
	private Integer deviant;
	private String points;
	/**
	 * Copies each field from g, which must not be null. The fields are Integer and String, both
	 * immutable, so setting a field on the copy later never changes the source.
	 */
	public Geo(Geo g) {
		this.geoId = g.getGeoId();
		this.wristbandId = g.getWristbandId();
		this.type = g.getType();
		this.name = g.getName();
		this.inWarn = g.getInWarn();
		this.outWarn = g.getOutWarn();
		this.deviant = g.getDeviant();
		this.points = g.getPoints();
	}
	public Geo() {
	}
	public boolean equals(Geo g) {
		// && binds tighter than ||, so the same object returns true at once; otherwise all eight
		// fields must be equal. This requires g to be non-null and every field of this object to
		// be non-null, because each check calls equals on this side's value.
		return this == g ||this.geoId.equals(g.getGeoId())
				&&this.wristbandId.equals(g.getWristbandId())
				&&this.type.equals(g.getType())
				&&this.name.equals(g.getName())
				&&this.inWarn.equals(g.getInWarn())
				&&this.outWarn.equals(g.getOutWarn())
				&&this.deviant.equals(g.getDeviant())
				&&this.points.equals(g.getPoints());
	}
	public Integer getGeoId() {
		return geoId;
	}
	public void setGeoId(Integer geoId) {
		this.geoId = geoId;
	}
	public Integer getWristbandId() {
		return wristbandId;
	}
	public void setWristbandId(Integer wristbandId) {
		this.wristbandId = wristbandId;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getInWarn() {
		return inWarn;
	}
	public void setInWarn(Integer inWarn) {
		this.inWarn = inWarn;
	}
	public Integer getOutWarn() {
		return outWarn;
	}
	public void setOutWarn(Integer outWarn) {
		this.outWarn = outWarn;
	}
	public Integer getDeviant() {
		return deviant;
	}
	public void setDeviant(Integer deviant) {
		this.deviant = deviant;
	}
	public String getPoints() {
		return points;
	}
	public void setPoints(String points) {
		this.points = points;
	}
	@Override
	public String toString() {
		return "Geo [geoId=" + geoId + ", wristbandId=" + wristbandId
				+ ", type=" + type + ", name=" + name + ", inWarn=" + inWarn
				+ ", outWarn=" + outWarn + ", deviant=" + deviant + ", points="
				+ points + "]";
	}
	
	
}
