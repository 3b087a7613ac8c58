/*
 * Plain data holder for a guardian account: a numeric id plus phone, password, name, email and
 * address as text. Every value is stored exactly as given, with no check or transformation, and
 * the int id defaults to 0 when unset.
 */
package com.norrerix.child_watch.bean;

public class Guardian {
	private int guardianId;
	private String phone;
	private String password;
	private String name;
	private String email;
	private String address;

	public int getGuardianId() {
		return guardianId;
	}

	public void setGuardianId(int guardianId) {
		this.guardianId = guardianId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
