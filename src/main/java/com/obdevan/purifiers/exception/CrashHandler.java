/*
 * Installs itself once as the default handler for uncaught exceptions and writes each crash's
 * time, thread name and stack trace to a file of its own in the app's files folder. It then passes
 * the exception to the handler that was default before, when there was one. init must run before
 * any crash, since the file location comes from the context it stores.
 */
package com.obdevan.purifiers.exception;

import android.content.Context;

import com.obdevan.purifiers.util.MyLog;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records an uncaught exception with its time in a crash file in the app's files folder, then
 * hands it to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler previousHandler;
	private Context context;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
		// Skipping a repeat init keeps previousHandler from pointing at this instance, which would
		// make uncaughtException call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(new Date());
		File file = new File(context.getFilesDir(), "crash-" + time + ".log");
		try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
			writer.println(time + " " + thread.getName());
			ex.printStackTrace(writer);
		} catch (Exception e) {
			MyLog.i("crash file not written: " + e.getMessage());
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
