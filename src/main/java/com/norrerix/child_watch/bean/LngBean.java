/*
 * Pairs a numeric language code with its display name; nothing is checked, and the code defaults
 * to 0.
 */
package com.norrerix.child_watch.bean;

public class LngBean {
	private int languageCode;
	private String languageName;

	public int getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(int languageCode) {
		this.languageCode = languageCode;
	}

	public String getLanguageName() {
		return languageName;
	}

	public void setLanguageName(String languageName) {
		this.languageName = languageName;
	}
}
