/*
 * Plain data holder for one contact of a wristband: its id, the wristband id, a phone number, a
 * short number and a nickname. Every value is stored as given, with no validation.
 */
package com.norrerix.child_watch.bean;

public class ContactsBean {
	private int contactsId;
	private int wristbandId;
	private String phone;
	private String shortphone;
	private String nick;

	public int getContactsId() {
		return contactsId;
	}

	public void setContactsId(int contactsId) {
		this.contactsId = contactsId;
	}

	public int getWristbandId() {
		return wristbandId;
	}

	public void setWristbandId(int wristbandId) {
		this.wristbandId = wristbandId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getShortphone() {
		return shortphone;
	}

	public void setShortphone(String shortphone) {
		this.shortphone = shortphone;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}
}
