/*
 * Mutable coordinate pair. The no-argument constructor leaves both values at 0.0, and the setters
 * accept any double without a range check.
 */
package com.norrerix.child_watch.bean;

/**
 * x is the longitude and y the latitude.
 */
public class Point {
	private double x;
	private double y;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}
}
