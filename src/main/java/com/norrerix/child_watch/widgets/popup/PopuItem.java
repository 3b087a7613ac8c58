/*
 * Holds one popup action's id, title and icon, all fixed at construction. The getters are
 * package-private, so only classes in this package, such as PopuJar, can read them.
 */
package com.norrerix.child_watch.widgets.popup;

import android.graphics.drawable.Drawable;

/**
 * One action of a PopuJar: its id, its title and an optional icon.
 */
public class PopuItem {
	private int actionId;
	private String title;
	private Drawable icon;

	public PopuItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	int getActionId() {
		return actionId;
	}

	String getTitle() {
		return title;
	}

	Drawable getIcon() {
		return icon;
	}
}
