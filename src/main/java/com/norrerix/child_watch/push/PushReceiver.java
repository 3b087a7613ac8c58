/*
 * Turns push-transport intents into app broadcasts and checks whether the push link is up. A
 * "clientid" extra is bound to the guardian on a worker thread, which goAsync keeps alive. A
 * "payload" whose type is one of KINDS is sent on as "tbit.<kind>". Both extras are checked on the
 * same intent, so one intent could trigger both. isPushSuc is a plain static flag written from
 * background threads, both by the bind and by push_isOnline. Login_Activity clears this flag and
 * then calls push_isOnline.
 */
package com.norrerix.child_watch.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;

/**
 * Takes the push messages and turns them into the app's broadcasts that the screens listen to.
 *
 * Payload (the extras of the Intent that the push transport delivers to this receiver):
 * - "clientid" (String): the push client id given to this phone; it is bound to the logged-in
 *   guardian on the server (push/bound.do). A failed bind sends "tbit.linkFali", so that the
 *   map screens start push again.
 * - "payload" (String): a message from the server, JSON {"type":"<kind>"} with kind one of
 *   "position" (a watch has a new position), "online" (a watch's online state changed),
 *   "message" (new alarms or voices), "hasNewGroupApply" (a new group request) or "linkFali"
 *   (the push link was lost). It is sent on as the broadcast "tbit.<kind>" with no extras;
 *   the screens then fetch what changed. Other kinds and text that is not JSON are ignored.
 */
public class PushReceiver extends BroadcastReceiver {
	/** Whether the push link of this phone is known to be up. */
	public static boolean isPushSuc = false;

	/**
	 * Only these type values are forwarded, each as the action "tbit." plus the kind; the order
	 * only matters to the linear search below.
	 */
	private static final String[] KINDS = { "position", "online", "message", "hasNewGroupApply", "linkFali" };

	@Override
	public void onReceive(final Context context, Intent intent) {
		final String clientId = intent.getStringExtra("clientid");
		if (clientId != null) {
			// The application context is used because the receiver's own context is only valid
			// during onReceive, and the thread outlives it.
			final Context appContext = context.getApplicationContext();
			// goAsync keeps the broadcast alive after onReceive returns, so the network bind can
			// finish off the main thread; the finally block must call finish on every path, and is
			// guarded against null.
			final PendingResult result = goAsync();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						SResponse response = SBHttpClient.pushBound_getui(clientId);
						// A null response counts as failure, as does any code other than OK; a
						// failure both clears isPushSuc and sends tbit.linkFali.
						isPushSuc = response != null && response.getCode() == SBProtocol.OK;
						if (!isPushSuc) {
							appContext.sendBroadcast(new Intent("tbit.linkFali"));
						}
					} finally {
						if (result != null) {
							result.finish();
						}
					}
				}
			}).start();
		}
		String payload = intent.getStringExtra("payload");
		if (payload != null) {
			String kind;
			try {
				JSONObject json = JSON.parseObject(payload);
				// A payload that parses to null, or lacks "type", leaves kind null, which matches
				// no entry below; malformed JSON returns early. Example: {"type":"online"} sends
				// tbit.online.
				kind = json == null ? null : json.getString("type");
			} catch (JSONException e) {
				return;
			}
			for (String k : KINDS) {
				if (k.equals(kind)) {
					context.sendBroadcast(new Intent("tbit." + k));
					return;
				}
			}
		}
	}

	/**
	 * Asks the server, on a thread of its own, whether this phone's push link is up and keeps
	 * the answer in isPushSuc.
	 */
	public static void push_isOnline() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.push_isOnline();
				// The link counts as online only when the call returns OK and the result is
				// Boolean.TRUE; a null response, another code or a non-Boolean result all set
				// false.
				isPushSuc = response != null && response.getCode() == SBProtocol.OK
						&& Boolean.TRUE.equals(response.getResult());
			}
		}).start();
	}
}
