/*
 * Keeps two separate lists of the app's screens, each guarded by its own lock. activityStack runs
 * oldest to newest and changes only through addActivity and finishActivity. startedActivities is
 * filled by the lifecycle callbacks that the first getAppManager call registers. currentActivity
 * reads the top of the stack, while finishTo and toLogin choose screens from it and close each one
 * through finishActivity. Both closing methods go through runOnMain, so a call from another thread
 * only queues the work and returns before any screen is finished.
 */
package com.norrerix.child_watch;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.norrerix.child_watch.ui.Login_Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of the app's open screens (each screen adds itself in onCreate and is taken off in
 * onDestroy), and whether the app is in the foreground (some screen of it started and not
 * stopped).
 */
public class AppManager {
	/**
	 * Created lazily by getAppManager, and its constructor registers the lifecycle callbacks, so
	 * they are registered once per process.
	 */
	private static AppManager instance;
	private final List<Activity> activityStack = new ArrayList<Activity>();
	/** The screens started and not stopped since the manager exists. */
	private final List<Activity> startedActivities = new ArrayList<Activity>();

	/**
	 * If SBApplication.getInstance() is null at this point, no callbacks are registered and
	 * isForeground reports false for as long as this instance lives.
	 */
	private AppManager() {
		SBApplication application = SBApplication.getInstance();
		if (application != null) {
			application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityStarted(Activity activity) {
					synchronized (startedActivities) {
						startedActivities.add(activity);
					}
				}

				@Override
				public void onActivityStopped(Activity activity) {
					synchronized (startedActivities) {
						startedActivities.remove(activity);
					}
				}

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}

				@Override
				public void onActivityResumed(Activity activity) {
				}

				@Override
				public void onActivityPaused(Activity activity) {
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
				}
			});
		}
	}

	/**
	 * Synchronized so that two threads cannot each create an instance and register the callbacks
	 * twice.
	 */
	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/** Puts the screen on top of the stack. */
	public void addActivity(Context context) {
		// Any other kind of Context is ignored. Removing first moves a screen that is already
		// listed to the top instead of adding it twice; for example, [A, B] followed by
		// addActivity(A) gives [B, A].
		if (context instanceof Activity) {
			synchronized (activityStack) {
				activityStack.remove(context);
				activityStack.add((Activity) context);
			}
		}
	}

	/** Takes the screen off the stack and finishes it if it is still open. */
	public void finishActivity(Context context) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			synchronized (activityStack) {
				activityStack.remove(activity);
			}
			// The screen is taken off the stack in every case, but finish is only called for a
			// screen that is not already finishing.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/** True while a screen of the app is started (visible). */
	public boolean isForeground() {
		synchronized (startedActivities) {
			return !startedActivities.isEmpty();
		}
	}

	/** The screen on top of the stack, or null. */
	public static Activity currentActivity() {
		AppManager manager = getAppManager();
		synchronized (manager.activityStack) {
			int size = manager.activityStack.size();
			// Index size - 1 is the newest screen, and an empty stack gives null.
			return size == 0 ? null : manager.activityStack.get(size - 1);
		}
	}

	/** Finishes the screens above the newest screen of the given class. */
	public static void finishTo(final Class<?> cls) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				AppManager manager = getAppManager();
				// Screens are collected under the lock and finished afterwards, because
				// finishActivity removes each one from this same list.
				List<Activity> toFinish = new ArrayList<Activity>();
				synchronized (manager.activityStack) {
					// Walks from newest to oldest and stops at the first exact class match, so a
					// subclass of cls does not stop it. With [Main, List, Detail] and cls List,
					// only Detail is finished; if no screen has that class, every screen is
					// finished.
					for (int i = manager.activityStack.size() - 1; i >= 0; i--) {
						Activity activity = manager.activityStack.get(i);
						if (activity.getClass() == cls) {
							break;
						}
						toFinish.add(activity);
					}
				}
				for (Activity activity : toFinish) {
					manager.finishActivity(activity);
				}
			}
		});
	}

	/**
	 * Back to the log-in screen: every other screen is finished and the log-in screen opened
	 * when it is not open already. reLogin (logged out because the account logged in elsewhere)
	 * makes the log-in screen say so.
	 */
	public static void toLogin(final boolean reLogin) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Set before the log-in screen may be started further down.
				if (reLogin) {
					SBApplication.tipRelogin = true;
				}
				AppManager manager = getAppManager();
				List<Activity> toFinish = new ArrayList<Activity>();
				synchronized (manager.activityStack) {
					for (Activity activity : manager.activityStack) {
						// An open log-in screen stays on the stack and stays open.
						if (!(activity instanceof Login_Activity)) {
							toFinish.add(activity);
						}
					}
				}
				for (Activity activity : toFinish) {
					manager.finishActivity(activity);
				}
				if (!Login_Activity.isAlive) {
					SBApplication application = SBApplication.getInstance();
					Intent intent = new Intent(application, Login_Activity.class);
					// Needed because the start comes from the application context rather than from
					// an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					application.startActivity(intent);
				}
			}
		});
	}

	/** Screens are finished on the main thread; the server client calls toLogin from its own. */
	private static void runOnMain(Runnable r) {
		// On the main thread the work runs at once and is done before the call returns; from any
		// other thread it is posted and runs later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
