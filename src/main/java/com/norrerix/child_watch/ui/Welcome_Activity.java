/*
 * Shows a full-screen splash screen, then opens the next screen after a delay, or earlier if the
 * user taps. It first checks for mounted external storage, a network connection and whether the
 * login screen is already alive. On success it posts a delayed jump message while a background
 * thread asks UpdateManager for a new version; a found update removes that pending jump and posts
 * an update message instead. The handler acts on these messages only while isRunning is set, and
 * finish clears it. isNeedJump stops the timed jump once a tap has already navigated. While a
 * stored ad is inside its time window, the stay is longer and tapping the image navigates with
 * autoLogin cleared.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.UpdateManager;
import com.norrerix.child_watch.photoalbum.ShowPhotoActivity;
import com.norrerix.child_watch.util.DateTimeUtil;
import com.umeng.analytics.MobclickAgent;

/**
 *SBB欢迎界面。 
 */
public class Welcome_Activity extends Activity implements
		UpdateManager.OnUpdateCancleListener {
	private final int HANDLER_HAS_UPDATE = 0;// 有新版本
	private final int HANDLER_TO_NEXT = 1; // 进入下个页面
	/**
	 * Not final because onCreate raises it to 5500 ms while an ad is shown.
	 */
	private int STAY_TIME = 2000;// 停留时间 毫秒

	public static final String INTENT_COME_FROM_WELCOM = "isComeFromWelcom";

	/**
	 * Only isNeedJump starts true; isRunning stays false until onCreate sets it.
	 */
	private boolean isRunning, isNeedJump = true;

	private SBApplication application;
	private Handler handler;
	private UpdateManager manager;
	private Button skipButton;
	private ImageView welcomeImage;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_welcome);
		isRunning = true;

		application = SBApplication.getInstance();
		application.sp = getSharedPreferences(SBApplication.SP_NAME, MODE_PRIVATE);
		SBApplication.autoLogin = true;
		// After finish, only the update message is acted on, through showUpdateInOtherAct, and a
		// late jump message is dropped so no second screen is started.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (!isRunning) {
					if (msg.what == HANDLER_HAS_UPDATE)
						manager.showUpdateInOtherAct();
				} else {
					super.handleMessage(msg);
					if (msg.what == HANDLER_HAS_UPDATE) {
						if (!Welcome_Activity.this.isFinishing())
							manager.showNoticeDialog();
						else
							manager.showUpdateInOtherAct();
					} else if (msg.what == HANDLER_TO_NEXT && isNeedJump) {
						toNextActivity();
						finish();
					}
				}
			}
		};
		// Each failed check shows a dialog whose button finishes the activity; if the login screen
		// is already alive the splash just closes. Only the last branch creates manager, which the
		// update path later uses.
		if (!judgeSDcard())
			showNoSDcardDialog();
		else if (!CheckNetwork(this))
			initCheckNetwork(this);
		else if (Login_Activity.isAlive)
			finish();
		else {
			manager = new UpdateManager(this);
			manager.setUpdateCancleListener(this);
			new checkUpdateThread().start();

			boolean isAdShow = isAdShow();
			if (isAdShow)
				STAY_TIME = 5500;
			// Example: with an active ad the jump fires after 5500 ms, otherwise after 2000 ms,
			// unless the update thread removes it first.
			handler.sendMessageDelayed(
					handler.obtainMessage(HANDLER_TO_NEXT), STAY_TIME);
			welcomeImage = (ImageView) findViewById(R.id.welcome_image);
			if (isAdShow) {
				// If the file cannot be decoded, decodeFile returns null and the background is
				// left as is, but the tap listener below is still attached.
				Bitmap adBitmap = BitmapFactory.decodeFile(SBProtocol.TBIT_FILE_AD
						+ "welcomeAD.jpg");
				if (adBitmap != null)
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						welcomeImage.setBackground(new BitmapDrawable(
								getResources(), adBitmap));
					else
						welcomeImage.setBackgroundDrawable(new BitmapDrawable(
								getResources(), adBitmap));
				welcomeImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing isNeedJump keeps the pending timed message from opening the
						// next screen a second time.
						isNeedJump = false;
						SBApplication.autoLogin = false;
						SBApplication.isAdShow = true;
						toNextActivity();
						finish();
					}
				});
			}
			skipButton = (Button) findViewById(R.id.welcome_skip);
			skipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isNeedJump = false;
					toNextActivity();
					finish();
				}
			});
		}
	}

	/**
	 * Returns true only when the URL, start and end values are all non-empty and the current time
	 * is between start and end, limits included. Example: start at 9:00 and end at 18:00 give true
	 * at 12:00 and false at 8:59.
	 */
	private boolean isAdShow() {
		boolean result = false;
		String url = application.sp
				.getString("welcomeAd_url", "");
		String starTime = application.sp.getString(
				"welcomeAd_starttime", "");
		String endTime = application.sp.getString(
				"welcomeAd_endtime", "");
		if (url.length() == 0 || starTime.length() == 0
				|| endTime.length() == 0)
			;
		else if (System.currentTimeMillis() < DateTimeUtil
				.getTimeMilesByDate(starTime))
			Log.d("asd", "Not reach starttime");
		else if (System.currentTimeMillis() > DateTimeUtil
				.getTimeMilesByDate(endTime))
			Log.d("asd", "Past endtime");
		else
			result = true;
		return result;
	}

	/**
	 * Not cancelable, so the only way out is the button, which closes the dialog and the activity.
	 */
	private void showNoSDcardDialog() {
		 final Dialog dialog=new Dialog(this,R.style.AwakenDialog);
		dialog.setContentView(R.layout.dialog_relogin);
		dialog.setCancelable(false);
		((TextView)dialog.findViewById( R.id.tv_content_relogin)).setText(R.string.tip_insertSDcard);
		dialog.findViewById(R.id.btn_doAffirm_relogin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});
		dialog.show();
	}

	private boolean judgeSDcard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 跳转 Activity
	 */
	public void toNextActivity() {
		Intent intentForAutoLogin = new Intent();
		// isFirst defaults to true, so the first launch opens ShowPhotoActivity with the welcome
		// flag. The flag is committed before startActivity, so every later launch goes to
		// Login_Activity.
		if (application.sp.getBoolean("isFirst", true)) {
			application.sp.edit().putBoolean("isFirst", false).commit();
			intentForAutoLogin.setClass(this, ShowPhotoActivity.class);
			intentForAutoLogin.putExtra(INTENT_COME_FROM_WELCOM, true);
		} else
			intentForAutoLogin.setClass(this, Login_Activity.class);
		startActivity(intentForAutoLogin);
	}

	private void initCheckNetwork(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.tip));
		builder.setMessage(context.getString(R.string.tip_checkNetwork));
		builder.setNeutralButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		}).create();
		builder.show();
	}

	/**
	 * 判断网络状态
	 * 
	 * @param context
	 * @return true 网络连接， false 网络断开
	 */
	private static Boolean CheckNetwork(Context context) {
		// Stays false when there is no active network.
		Boolean hasNetwork = false;
		ConnectivityManager con = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (con.getActiveNetworkInfo() != null)
			hasNetwork = con.getActiveNetworkInfo().isAvailable();
		return hasNetwork;
	}

	/**
	 * 取消下载后执行函数
	 */
	@Override
	public void doOnCancle() {
		// Called when the user declines the update, so the normal flow continues.
		toNextActivity();
		finish();
	}

	@Override
	public void finish() {
		// Cleared before super.finish so that the handler and the update thread stop navigating
		// from this screen.
		isRunning = false;
		super.finish();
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

	/**
	 * 检查版本
	 */
	class checkUpdateThread extends Thread {
		public void run() {
			// isRunning is checked only once, before the possibly slow checkUpdate call.
			if (isRunning) {
				boolean isUpdate = manager.checkUpdate();
				if (isUpdate) {
					try {
						// If the timed jump has already fired by now, isRunning is false and the
						// handler routes the update to showUpdateInOtherAct.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.removeMessages(HANDLER_TO_NEXT);
					handler.sendEmptyMessage(HANDLER_HAS_UPDATE);
				}
			}
		}
	}
}
