// Stand-in for the Getui push SDK's PushManager: records each call in calls (e.g. "initialize", "setHeartbeatInterval 60") and does nothing else; no push ever arrives.
package com.igexin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	/** The calls made, oldest first; filled from any thread. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private PushManager() {
	}

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		calls.add("initialize");
	}

	public void stopService(Context context) {
		calls.add("stopService");
	}

	public void setHeartbeatInterval(Context context, int seconds) {
		calls.add("setHeartbeatInterval " + seconds);
	}
}
