/*
 * Holds a content text and a phone text, both stored as given with no checks.
 */
package com.norrerix.child_watch.bean;

public class ResponseData {
	private String content;
	private String phone;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
