/*
 * Stores a phone number and a time-up listener, and builds Runnables that request an auth code
 * through SBHttpClient. The class starts no thread, so the caller runs the returned Runnable.
 */
package com.norrerix.child_watch.util;

import com.norrerix.child_watch.SBHttpClient;

public class EasyConn {
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
		}
	};
	
	private onTimesUpListener mListener;
	
	private boolean isRunning = false;
	
	private String phoneNum;
	
	public EasyConn(String phoneNum,onTimesUpListener listener)
	{
		this.phoneNum = phoneNum;
		this.mListener = listener;
	}
	
	
	
	/**
	 * Uses the phoneNum argument, not the stored field; each call returns a new Runnable.
	 */
	public Runnable getIdentificationCode(final String phoneNum)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run() {
				SBHttpClient.getAuthCode(phoneNum);				
			}
		};
		
		return runnable;
	}
	
	public interface onTimesUpListener{
		public void onTimsUp();
	}
	
	public void setOnTimesUpListener(onTimesUpListener mListener)
	{
		this.mListener = mListener;
	}
	
	
}
