// Stand-in for ShareSDK's OnekeyShare: keeps what the app sets and, on show, records the share in shown; it shows nothing and shares nothing.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OnekeyShare {

	/** The shares shown, oldest first. */
	public static final List<OnekeyShare> shown = Collections.synchronizedList(new ArrayList<OnekeyShare>());

	public boolean ssoDisabled;
	public boolean silent;
	public boolean dialogMode;
	public String title;
	public String text;
	public String titleUrl;
	public String imagePath;

	public OnekeyShare() {
	}

	public void disableSSOWhenAuthorize() {
		ssoDisabled = true;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setDialogMode() {
		dialogMode = true;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void show(Context context) {
		shown.add(this);
	}
}
