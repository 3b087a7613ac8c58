/*
 * Immutable key paired with an untyped value, which readers of getValue must cast themselves.
 */
package com.norrerix.child_watch.bean;

public class MenuBean {
	private String key;
	private Object value;

	public MenuBean(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
