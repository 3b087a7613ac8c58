/*
 * Compares the server's version number with the installed versionCode in checkUpdate, then offers
 * the update in a dialog. updateContent is static, so text fetched by one instance is shown by
 * another. SBApplication.hasUpdate carries a pending offer from a screen that could not show it to
 * the next screen that tries. The accept button opens the store page; the decline button, and a
 * store that cannot be opened, both call the cancel listener.
 */
package com.norrerix.child_watch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Checks for a new version of the app and offers it. The server's version file holds a version
 * number (SBHttpClient.getVersion); the app's own is its versionCode
 * (SBApplication.getPackageInfo). The offer names what is new (SBHttpClient.getUpdateContent) and leads to the
 * app store; declining tells the OnUpdateCancleListener.
 */
public class UpdateManager {
	private Context context;
	private OnUpdateCancleListener cancleListener;
	/** What the new version brings, from the last check. */
	private static String updateContent = "";

	public interface OnUpdateCancleListener {
		void doOnCancle();
	}

	public UpdateManager(Context context) {
		this.context = context;
	}

	public void setUpdateCancleListener(OnUpdateCancleListener listener) {
		cancleListener = listener;
	}

	/** Asks the server (call it off the main thread); true when its version is newer. */
	public boolean checkUpdate() {
		int serverVersion = SBHttpClient.getVersion();
		// Only a strictly newer version counts: server 12 against local 11 is an update, 11
		// against 11 is not. The content is fetched only in that case, so otherwise the text from
		// an earlier check stays.
		boolean hasUpdate = serverVersion > getLocalVersion();
		if (hasUpdate) {
			updateContent = SBHttpClient.getUpdateContent(SBApplication.lang);
		}
		return hasUpdate;
	}

	private int getLocalVersion() {
		return SBApplication.getInstance().getPackageInfo().versionCode;
	}

	/** Leaves the offer to the next screen that calls tryShowNoticDialog. */
	public void showUpdateInOtherAct() {
		SBApplication.hasUpdate = true;
	}

	/** Shows the offer if an earlier screen left it (showUpdateInOtherAct). */
	public void tryShowNoticDialog() {
		if (SBApplication.hasUpdate) {
			SBApplication.hasUpdate = false;
			showNoticeDialog();
		}
	}

	public void showNoticeDialog() {
		// A closing screen cannot show the dialog, so the flag is set again and the next
		// tryShowNoticDialog call shows it.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			SBApplication.hasUpdate = true;
			return;
		}
		// Null or whitespace-only content falls back to the generic new-version text.
		String message = updateContent == null || updateContent.trim().length() == 0
				? context.getString(R.string.update_newVersion) : updateContent;
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.update_title)
				.setMessage(message)
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openStore();
					}
				})
				.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (cancleListener != null) {
							cancleListener.doOnCancle();
						}
					}
				}).create();
		// Back presses and outside touches do not close the dialog, so the choice always comes
		// from one of the two buttons.
		dialog.setCancelable(false);
		dialog.show();
	}

	private void openStore() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + context.getPackageName()));
		// Starting an activity from a non-Activity context requires a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.update_noStore, Toast.LENGTH_SHORT).show();
			if (cancleListener != null) {
				cancleListener.doOnCancle();
			}
		}
	}
}
