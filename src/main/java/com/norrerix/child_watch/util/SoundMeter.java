/*
 * Wraps one MediaRecorder at a time: start creates and starts it, getAmplitude reads its peak
 * while it runs, and stop releases it. The recorder field is the only state, and null means idle.
 * So start while recording is ignored, and stop while idle does nothing.
 */
package com.norrerix.child_watch.util;

import android.media.MediaRecorder;

import com.norrerix.child_watch.SBProtocol;

import java.io.IOException;

/**
 * Records a voice message as AMR into the app's own folder and tells how loud it is.
 */
public class SoundMeter {
	/** getMaxAmplitude() (0..32767) divided by this gives the 0..12 level the voice screen shows. */
	private static final double AMPLITUDE_STEP = 2700.0;
	private MediaRecorder mRecorder = null;

	/** Starts recording to SBProtocol.TBIT_FILE_MY + name; throws when the recorder can't start. */
	public void start(String name) throws IOException {
		if (mRecorder != null) {
			return;
		}
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(SBProtocol.TBIT_FILE_MY + name);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			// Releases the half-set-up recorder and clears the field so that a later start can try
			// again.
			mRecorder.release();
			mRecorder = null;
			throw e;
		} catch (RuntimeException e) {
			mRecorder.release();
			mRecorder = null;
			throw e;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} finally {
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	/** The loudness since the last call, 0 when not recording. */
	public double getAmplitude() {
		if (mRecorder != null) {
			return mRecorder.getMaxAmplitude() / AMPLITUDE_STEP;
		}
		return 0;
	}
}
