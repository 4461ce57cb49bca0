/*
 * Keeps one instance per process, built from the context of the first getInstance call. start runs
 * logcat with time stamps on a daemon thread and appends every line it prints to logcat.log in the
 * files folder, flushing after each line so the file stays current.
 */
package com.obdevan.purifiers.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

/**
 * Appends what logcat prints to a file in the app's files folder, on a thread of its own.
 */
public class LogcatHelper {
	private static LogcatHelper instance;
	private final File logFile;
	private Thread dumper;

	private LogcatHelper(Context context) {
		logFile = new File(context.getFilesDir(), "logcat.log");
	}

	public static synchronized LogcatHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LogcatHelper(context);
		}
		return instance;
	}

	public synchronized void start() {
		// A live dumper makes start return at once, so repeated calls never run two logcat copies
		// writing to the same file.
		if (dumper != null && dumper.isAlive()) {
			return;
		}
		dumper = new Thread("LogcatHelper") {
			@Override
			public void run() {
				Process process = null;
				try {
					process = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time" });
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
							FileWriter writer = new FileWriter(logFile, true)) {
						String line;
						while ((line = reader.readLine()) != null) {
							writer.write(line + "\n");
							writer.flush();
						}
					}
				} catch (Exception e) {
					MyLog.i("logcat not captured: " + e.getMessage());
				} finally {
					if (process != null) {
						process.destroy();
					}
				}
			}
		};
		dumper.setDaemon(true);
		dumper.start();
	}
}
