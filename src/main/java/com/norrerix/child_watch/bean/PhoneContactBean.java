/*
 * One phone contact with a selection flag that a list can toggle. getIsSelect follows the same
 * naming, so JavaBeans tools see a property called isSelect.
 */
package com.norrerix.child_watch.bean;

public class PhoneContactBean {
	private String name;
	private String phone;
	private boolean isSelect;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean getIsSelect() {
		return isSelect;
	}

	public void setIsSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
}
