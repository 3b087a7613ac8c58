/*
 * Base activity for the app's screens. On creation it finishes itself when a login check is active
 * and the application has no global data; otherwise it registers with AppManager, which it also
 * notifies on destroy. It supplies toast helpers, Handler bundle key names, shared reporting of
 * failed server calls, Umeng session tracking in onResume and onPause, and optional interception
 * of the back key.
 */
package com.norrerix.child_watch.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
	private SBApplication application;
	/**
	 * Bundle keys subclasses use to pass results from worker threads to their handlers.
	 */
	public String HANDLER_CODE = "code";
	public String HANDLER_DATA = "data";
	public String HANDLER_PARAM = "param";
	public String HANDLER_MSG = "msg";
	public String SWITCH_ON = "1";
	public String SWITCH_OFF = "0";
	private boolean allowFullScreen = true;
	private View view;
	protected LongTimeHandleDialog longTimeHandleDialog;

	private boolean allowDestroy = true; // 是否允许关闭activity

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置全屏
		setAllowFullScreen(true);
		application = SBApplication.getInstance();
		// finish() only schedules closing, so a subclass's onCreate still runs its remaining code
		// after super.onCreate returns.
		if (Login_Activity.isNeedCheck && application.getOnGlobal() == null) {
			Log.e("watch map", "null|" + application.watchs);
			this.finish();
		} else {
			AppManager.getAppManager().addActivity(this);
		}
	}

	public void showTip(String tip) {
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
	}

	public void showTip(int tipId) {
		Toast.makeText(this, this.getString(tipId), Toast.LENGTH_SHORT).show();
	}

	public void enterActivity(Class<?> clz) {
		Intent intent = new Intent(this, clz);
		this.startActivity(intent);
	}

	public void handleConnectionNotSuc(int code, String msg, boolean customError, Runnable doAgain, int retryTipId) {
		handleConnectionNotSuc(code, msg, customError, doAgain, getResources().getString(retryTipId));
	}

	/**
	 * FAIL shows the server message, translated through SBProtocol.getErrorInfo when customError
	 * is true; CON_FAIL shows a retry dialog when doAgain is given, else a connectFail toast; any
	 * other code, OK included, shows nothing.
	 */
	public void handleConnectionNotSuc(int code, String msg, boolean customError, Runnable doAgain, String retryTip) {
		if (code == SBProtocol.FAIL) {
			if (customError) {
				showTip(SBProtocol.getErrorInfo(msg, getResources()));
			} else {
				showTip(msg);
			}
		} else if (code == SBProtocol.CON_FAIL) {
			// 显示提示弹窗
			if (doAgain != null)
				application.showErrorDialog(this, doAgain, retryTip);
			else
				showTip(R.string.connectFail);
		}
	}

	/**
	 * These short forms pass no retry action, so a connection failure always ends in the
	 * connectFail toast.
	 */
	public void handleConnectionNotSuc(int code, int msgId) {
		handleConnectionNotSuc(code, this.getString(msgId), false, null, R.string.empty);
	}

	public void handleConnectionNotSuc(int code, String msg, boolean customError) {
		handleConnectionNotSuc(code, msg, customError, null, R.string.empty);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	public boolean isAllowFullScreen() {
		return allowFullScreen;
	}

	public void setAllowFullScreen(boolean allowFullScreen) {
		this.allowFullScreen = allowFullScreen;
	}

	public void setAllowDestroy(boolean allowDestroy) {
		this.allowDestroy = allowDestroy;
	}

	public void setAllowDestroy(boolean allowDestroy, View view) {
		this.allowDestroy = allowDestroy;
		this.view = view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is forwarded only when a view was registered through
		// setAllowDestroy(boolean, View); then allowDestroy false returns false without calling
		// super, so the activity stays open, and without a view the flag has no effect.
		if (keyCode == KeyEvent.KEYCODE_BACK && view != null) {
			view.onKeyDown(keyCode, event);
			if (!allowDestroy) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	public String getClassName() {
		return this.getClass().getSimpleName();
	}

	protected void makeLongtimehandleDialog(int dialogTlitleRes, int dialogTextRes, OnClickListener confirmListener,
			OnClickListener cancleListener) {
		longTimeHandleDialog = new LongTimeHandleDialog(this, dialogTlitleRes);
		longTimeHandleDialog.showAndHideView(true, false);
		longTimeHandleDialog.setDialogText(dialogTextRes);
		longTimeHandleDialog.setCancleable(false);
		longTimeHandleDialog.setConfirmListener(confirmListener);
		longTimeHandleDialog.setCancleListener(cancleListener);
		longTimeHandleDialog.show();
	}

}
