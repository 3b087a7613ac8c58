/*
 * Plain data holder for one charge record. money and both times are kept as text exactly as set
 * and are never parsed. state is a bare int with no range check and defaults to 0.
 */
package com.norrerix.child_watch.bean;

public class ChargeRecord {
	private String orderNumber;
	private String money;
	private String createTime;
	private String handleTime;
	private int state;

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getHandleTime() {
		return handleTime;
	}

	public void setHandleTime(String handleTime) {
		this.handleTime = handleTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
