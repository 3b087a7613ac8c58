/*
 * Installs itself in init as the process-wide default uncaught-exception handler and keeps the
 * previous handler in defaultHandler. On a crash, uncaughtException builds a text report with
 * buildReport and writes it with saveReport. It then shows the report or sends it, depending on
 * BuildConfig.DEBUG. All of these steps sit inside one catch, so a failure while reporting still
 * lets the crash reach defaultHandler. getInstance returns the single shared instance, and calling
 * init again only replaces context.
 */
package com.norrerix.child_watch;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norrerix.child_watch.ui.BugShowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records an uncaught crash: the report (time, device, app version and stack trace) is written
 * to SBProtocol.TBIT_FILE_LOG; a debug build then shows it in BugShowActivity, a release build
 * sends it to the server (SBHttpClient.sendLog). The handler that was set before then ends the
 * app as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/** How long a release build waits for the report to be sent. */
	private static final long SEND_WAIT = 3000;
	private static CrashHandler instance;
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		// Installed once: taken again, the handler would pass each crash on to itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			final String report = buildReport(ex);
			saveReport(report);
			if (BuildConfig.DEBUG) {
				Intent intent = new Intent(context, BugShowActivity.class);
				intent.putExtra("bug", report);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				// The send runs on its own thread, and join waits at most SEND_WAIT (3000 ms), so
				// a slow or stuck send delays the end of the app by no more than that.
				Thread sender = new Thread(new Runnable() {
					@Override
					public void run() {
						SBHttpClient.sendLog(report, context);
					}
				});
				sender.start();
				sender.join(SEND_WAIT);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// When no handler was set before init, nothing further is done with the crash here.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private String buildReport(Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Locale.US keeps the format and digits the same whatever the device language is. The
		// report's lines are time=, model=, android= and version=, followed by the stack trace.
		pw.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		pw.println("model=" + Build.MODEL);
		pw.println("android=" + Build.VERSION.RELEASE);
		pw.println("version=" + context.getString(R.string.app_version));
		ex.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/** Writes the report to crash-<time>.log in the log folder. */
	private void saveReport(String report) {
		FileOutputStream out = null;
		try {
			File dir = new File(SBProtocol.TBIT_FILE_LOG);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Names have one-second resolution. A second crash within the same second opens the
			// same file and, because nothing is appended, replaces the earlier report.
			String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".log";
			out = new FileOutputStream(new File(dir, name));
			out.write(report.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
