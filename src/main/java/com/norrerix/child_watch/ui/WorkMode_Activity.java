/*
 * Shows and changes a wristband's work mode, where 0 is power saving, 1 experience and 2 tracking.
 * onCreate fetches the current "WMODE" parameter on a worker thread through SBHttpClient, and the
 * handler draws it on screen. Tapping a mode button only changes the on-screen selection, kept in
 * lastModeNum. The confirm button starts a second worker that sends the selection only if it
 * differs from workModeNum. Workers pass results to the main thread as Messages whose Bundle holds
 * code, isChange and msg; the handler dismisses the progress dialog and shows success or routes
 * errors to handleConnectionNotSuc.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

/**
 * SBB工作模式设置界面
 * 
 */
public class WorkMode_Activity extends BaseActivity {

	private final int HANDLER_SET_MODE = 1, HANDLER_GET_MODE = 2;
	private final int MODE_SAVE_POWER = 0, MODE_EXPERIENCE = 1, MODE_TRACK = 2;
	/**
	 * workModeNum is the mode the server last reported or accepted, and lastModeNum is the mode on
	 * screen. lastModeNum starts at -1 so the first setWorkMode always redraws. param holds the
	 * value sent by the last set request.
	 */
	private int workModeNum, lastModeNum = -1, param;

	private ImageButton workMode_powerSaving, workMode_experience,
			workMode_tracking;
	private workModeListener mWorkModeListener;
	private SBApplication application;
	private CustomProgressDialog progressDialog;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workmode);

		application = SBApplication.getInstance();
		handler = createHandler();
		progressDialog = new CustomProgressDialog(this);

		initView();
		progressDialog.setMessage(getString(R.string.wm_acquiringWorkMode));
		progressDialog.show();
		new Thread(getWatchParm()).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				// getInt gives 0 when "code" is absent, as in the no-change message; code is read
				// only on the branches that put it.
				int code = bundle.getInt("code");
				switch (msg.what) {
				case HANDLER_SET_MODE:
					progressDialog.dismiss();
					if (bundle.getBoolean("isChange")) {
						if (code == SBProtocol.OK) {
							// When the mode confirmed before this change was 0, a per-wristband
							// flag keyed by the wristband id plus "tbit.workmode" is stored.
							if (workModeNum == 0)
								application.sp
										.edit()
										.putBoolean(
												application.getWristbandId()
														+ "tbit.workmode",
												true).commit();
							// On success the confirmed mode becomes the sent value, so the
							// setWorkMode below sees no difference and redraws nothing. On failure
							// workModeNum is unchanged and the screen reverts to it.
							workModeNum = param;
							showTip(R.string.tip_modificationSuc);
						} else
							handleConnectionNotSuc(code,
									R.string.tip_modificationFail);
						setWorkMode(workModeNum);
					} else
						showTip(R.string.tip_noChange);
					break;
				case HANDLER_GET_MODE:
					if (code == SBProtocol.OK) {
						progressDialog.dismiss();
						setWorkMode(workModeNum);
					} else
						handleConnectionNotSuc(code, bundle.getString("msg"),
								true, getWatchParm(),
								getString(R.string.workMode));
					break;
				}
			}
		};
	}

	private Runnable getWatchParm() {
		return new Runnable() {
			@Override
			public void run() {
				SResponse response;
				Message message;
				Bundle bundle;
				response = SBHttpClient.getSyncParam(
						application.getWristbandId(), "WMODE");
				// A null response posts no message, so the progress dialog stays up.
				if (response != null) {
					message = new Message();
					bundle = new Bundle();
					message.what = HANDLER_GET_MODE;
					bundle.putInt("code", response.getCode());
					// workModeNum is written on this worker thread before the message is posted,
					// so the handler reads the new value.
					if (response.getCode() == SBProtocol.OK)
						workModeNum = Integer.parseInt((String) response
								.getResult());
					else if (response.getCode() == SBProtocol.FAIL)
						bundle.putString("msg", response.getMsg());
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		};
	}

	private Runnable setWatchParm() {
		return new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				Bundle bundle = new Bundle();
				message.what = HANDLER_SET_MODE;

				// The selection is copied into param. If it equals the confirmed mode, a no-change
				// message is posted and no request is made.
				param = lastModeNum;
				if (param == workModeNum) {
					bundle.putBoolean("isChange", false);
					message.setData(bundle);
					handler.sendMessage(message);
				} else {
					SResponse response = SBHttpClient.setSyncParam(
							application.getWristbandId(),
							"WMODE", param + "");
					if (response != null) {
						bundle.putBoolean("isChange", true);
						bundle.putInt("code", response.getCode());
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}
			}
		};
	}

	private void initView() {
		findViewById(R.id.ib_doBack_workMode).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		mWorkModeListener = new workModeListener();
		workMode_powerSaving = (ImageButton) findViewById(R.id.ib_savePower_workMode);
		workMode_powerSaving.setOnClickListener(mWorkModeListener);
		workMode_experience = (ImageButton) findViewById(R.id.ib_experience_workMode);
		workMode_experience.setOnClickListener(mWorkModeListener);
		workMode_tracking = (ImageButton) findViewById(R.id.ib_track_workMode);
		workMode_tracking.setOnClickListener(mWorkModeListener);

		findViewById(R.id.btn_doChangeWorkMode_workMode)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								progressDialog.setMessage(getString(R.string.wm_settingWorkMode));
								progressDialog.show();
								new Thread(setWatchParm()).start();
							}
						});
	}

	/**
	 * 设置工作模式
	 */
	private void setWorkMode(int mode) {
		// Choosing the mode already on screen does nothing. Otherwise lastModeNum is updated, and
		// the confirm button sends that value.
		if (lastModeNum != mode) {
			lastModeNum = mode;
			String selectMode = "", modeExplain = "";
			if (mode == MODE_SAVE_POWER) {
				setMode(true, false, false);
				selectMode = getString(R.string.wm_powerSaving);
				modeExplain = getString(R.string.wm_savePowerDeclare);
			} else if (mode == MODE_EXPERIENCE) {
				setMode(false, true, false);
				selectMode = getString(R.string.wm_experience);

				// The experience text depends on a per-wristband "sp_supportWIFI" flag, which
				// defaults to false.
				String key = application.getWristbandId() + "sp_supportWIFI";
				if (application.sp.getBoolean(key, false))
					modeExplain = getString(R.string.wm_experienceDeclare_wifi);
				else
					modeExplain = getString(R.string.wm_experienceDeclare);
			} else {
				// Any value other than 0 or 1, including unexpected server values, is shown as
				// tracking.
				setMode(false, false, true);
				selectMode = getString(R.string.wm_tracking);
				modeExplain = getString(R.string.wm_trackDeclare);
			}
			((TextView) findViewById(R.id.tv_selectMode_workMode))
					.setText(selectMode);
			((TextView) findViewById(R.id.tv_modeExplain_workMode))
					.setText(modeExplain);
		}
	}

	private void setMode(boolean power, boolean experience, boolean tracking) {
		workMode_powerSaving.setSelected(power);
		workMode_experience.setSelected(experience);
		workMode_tracking.setSelected(tracking);
	}

	@Override
	public void finish() {
		// Dismissing here means a dialog still showing is not left open when the screen closes.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.finish();
	}

	private class workModeListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Maps each button id to its mode constant; only the on-screen selection changes until
			// the confirm button is pressed.
			switch (v.getId()) {
			case R.id.ib_savePower_workMode:
				setWorkMode(MODE_SAVE_POWER);
				break;

			case R.id.ib_experience_workMode:
				setWorkMode(MODE_EXPERIENCE);
				break;

			case R.id.ib_track_workMode:
				setWorkMode(MODE_TRACK);
				break;
			}
		}
	}
}
