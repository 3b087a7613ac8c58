/*
 * Inflates a recording overlay with three panels (recording, cancel, too short), a length label, a
 * volume image and three wave images. start() shows the overlay and the recording panel and queues
 * handler messages that start the wave animations one second apart. hide() hides the overlay and
 * queues a message that cancels those animations. setLength and setVolume update the label and
 * image while recording runs, and all handler work runs on the looper of the thread that built the
 * view.
 */
package com.norrerix.child_watch.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrerix.child_watch.R;

@SuppressLint("HandlerLeak")
public class RecorderView extends LinearLayout {
	/**
	 * Kept so the handler can load the wave animations long after the constructor returns.
	 */
	private Context context;

	private TextView voiceLengthText;
	private RelativeLayout recorder_recording;
	private RelativeLayout recorder_cancle;
	private RelativeLayout recorder_tooShort;
	private ImageView recorder_volume;
	
	private ImageView recorder_wave_1;
	private ImageView recorder_wave_2;
	private ImageView recorder_wave_3;
	private Animation mRecordLight_1_Animation;
	private Animation mRecordLight_2_Animation;
	private Animation mRecordLight_3_Animation;
	
	public RecorderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecorderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// Inflation attaches the layout's children to this LinearLayout, so the findViewById
		// lookups below only work after this call.
		inflate(context, R.layout.custom_recording, this);
		
		voiceLengthText=(TextView) findViewById(R.id.tv_voiceLength_recording);
		recorder_recording=(RelativeLayout) findViewById(R.id.rl_recording_voiceWindow);
		recorder_cancle=(RelativeLayout) findViewById(R.id.rl_cancleRecording_voiceWindow);
		recorder_tooShort=(RelativeLayout) findViewById(R.id.rl_tooShort_voiceWindow);
		recorder_volume=(ImageView) findViewById(R.id.iv_volume_recording);
		
		recorder_wave_1=(ImageView) findViewById(R.id.recording_wave_1);
		recorder_wave_2=(ImageView) findViewById(R.id.recording_wave_2);
		recorder_wave_3=(ImageView) findViewById(R.id.recording_wave_3);
	}
	
	/**
	 * Each of these three methods sets all three panels, so exactly one is visible afterwards
	 * whatever the previous state was.
	 */
	public void recording() {
		recorder_recording.setVisibility(VISIBLE);
		recorder_tooShort.setVisibility(GONE);
		recorder_cancle.setVisibility(GONE);
	}

	public void tooShort() {
		recorder_recording.setVisibility(GONE);
		recorder_tooShort.setVisibility(VISIBLE);
		recorder_cancle.setVisibility(GONE);
	}
	
	public void cancle() {
		recorder_recording.setVisibility(GONE);
		recorder_tooShort.setVisibility(GONE);
		recorder_cancle.setVisibility(VISIBLE);
	}
	

	/**
	 * Calling start() again while showing queues another set of start messages, and each one
	 * reloads and restarts its wave animation.
	 */
	public void start() {
		setVisibility(View.VISIBLE);
		startRecordLightAnimation();
		recording();
	}

	/**
	 * The overlay is hidden at once, but the waves are stopped only when message 3 is handled on a
	 * later pass of the message loop.
	 */
	public void hide() {
		setVisibility(View.GONE);
		stopRecordLightAnimation();
	}

	/**
	 * Even message 0 is queued rather than run inline, so wave 1 starts after start() returns. A
	 * start at t=0 shows wave 1 at about 0 s, wave 2 at 1 s and wave 3 at 2 s.
	 */
	private void startRecordLightAnimation() {

		mRecordLightHandler.sendEmptyMessageDelayed(0, 0);
		mRecordLightHandler.sendEmptyMessageDelayed(1, 1000);
		mRecordLightHandler.sendEmptyMessageDelayed(2, 2000);
	}
	
	/**
	 * The stop request is queued behind any messages already due, so a start that is already due
	 * is handled before it.
	 */
	private void stopRecordLightAnimation() {
		mRecordLightHandler.sendEmptyMessage(3);
	}
	
	/**
	 * Built without an explicit Looper, so it binds to the thread that constructs the view. A
	 * msg.what of 0 to 2 starts one wave each, and 3 stops every wave that has been started.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mRecordLightHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 0: 	
				{
					recorder_wave_1.setVisibility(VISIBLE);
					// A fresh animation is loaded on each start, so the field always holds the
					// most recent instance, which case 3 cancels.
					mRecordLight_1_Animation = AnimationUtils.loadAnimation(context, R.anim.voice_anim);
					recorder_wave_1.setAnimation(mRecordLight_1_Animation);
					mRecordLight_1_Animation.startNow();
					break;
				}
				case 1: 	
				{
					recorder_wave_2.setVisibility(VISIBLE);
					mRecordLight_2_Animation = AnimationUtils.loadAnimation(context, R.anim.voice_anim);
					recorder_wave_2.setAnimation(mRecordLight_2_Animation);
					mRecordLight_2_Animation.startNow();
					break;
				}
				case 2: 	
				{
					recorder_wave_3.setVisibility(VISIBLE);
					mRecordLight_3_Animation = AnimationUtils.loadAnimation(context, R.anim.voice_anim);
					recorder_wave_3.setAnimation(mRecordLight_3_Animation);
					mRecordLight_3_Animation.startNow();
					break;
				}
				case 3: 
				{
					// The null checks cover a stop that arrives before a wave was ever started,
					// such as hide() before any start() or within the first two seconds. Setting
					// the wave GONE lets the next start make it visible again.
					if (mRecordLight_1_Animation != null) {
						recorder_wave_1.clearAnimation();
						mRecordLight_1_Animation.cancel();
						recorder_wave_1.setVisibility(GONE);
					}
					
					if (mRecordLight_2_Animation != null) {
						recorder_wave_2.clearAnimation();
						mRecordLight_2_Animation.cancel();
						recorder_wave_2.setVisibility(GONE);
					}
					
					if (mRecordLight_3_Animation != null) {
						recorder_wave_3.clearAnimation();
						mRecordLight_3_Animation.cancel();
						recorder_wave_3.setVisibility(GONE);
					}					
				}						
				default:
					break;
			}
		}
	};
	
	/**
	 * 设置录音的长度
	 * @param length 录音长度
	 */
	public void setLength(int length){
		// String.valueOf is needed because TextView.setText(int) would treat the number as a
		// string resource ID. A length of 5 shows "5".
		voiceLengthText.setText(String.valueOf(length));
	}
	/**
	 * 设置音量大小
	 * @param ResID 音量图片资源ID
	 */
	public void setVolume(int ResID){
		// ResID must name a drawable, and each call replaces the previous image.
		recorder_volume.setImageResource(ResID);
	}
}
