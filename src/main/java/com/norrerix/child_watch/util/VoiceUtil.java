/*
 * Plays voice files one at a time through one static MediaPlayer, and runs a bubble's frame
 * animation from the start of the sound until it ends, fails or is stopped. playMusic always calls
 * stopVoice first, so a new clip releases the old player and resets the old bubble. The completion
 * listener and the error path also go through stopVoice. Both public methods are synchronized on
 * the class, so the player, animation and handler fields change together.
 */
package com.norrerix.child_watch.util;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.File;

/**
 * Plays one voice message at a time and runs the bubble's "playing" animation while it plays.
 */
public class VoiceUtil {
	private static MediaPlayer mediaPlayer;
	private static AnimationDrawable playingAnim;
	private static Handler animHandler;

	/**
	 * A null path counts as missing and is never passed to File.
	 */
	public static boolean fileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Stops the voice playing now, then plays the file. The drawable, when it is an animation,
	 * runs until the voice ends. A handler (given by callers off the UI thread) carries the
	 * animation changes to its own thread.
	 */
	public static synchronized void playMusic(String path, Drawable drawable, Handler handler) {
		stopVoice();
		// Any other drawable leaves playingAnim null, since stopVoice has just cleared it, so the
		// sound plays without an animation.
		if (drawable instanceof AnimationDrawable) {
			playingAnim = (AnimationDrawable) drawable;
		}
		animHandler = handler;
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(path);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopVoice();
				}
			});
			// prepare is synchronous, so a bad path or file throws here and ends up in the catch.
			mediaPlayer.prepare();
			mediaPlayer.start();
			runAnimation(true);
		} catch (Exception e) {
			e.printStackTrace();
			// Releases the half-built player and resets the bubble, so the next call starts clean.
			stopVoice();
		}
	}

	/** Stops the voice playing now, if any, and resets its animation. */
	public static synchronized void stopVoice() {
		if (mediaPlayer != null) {
			try {
				// isPlaying throws IllegalStateException on a player in an error state; catching
				// it lets release still run.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		runAnimation(false);
		playingAnim = null;
		animHandler = null;
	}

	private static void runAnimation(final boolean start) {
		// Copied to a local because stopVoice nulls playingAnim right after this call, and a
		// posted runnable still needs the drawable.
		final AnimationDrawable anim = playingAnim;
		if (anim == null) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (start) {
					anim.start();
				} else {
					anim.stop();
					// Shows the first frame again, so a stopped bubble looks idle.
					anim.selectDrawable(0);
				}
			}
		};
		if (animHandler != null) {
			animHandler.post(r);
		} else {
			r.run();
		}
	}
}
