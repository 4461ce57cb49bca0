package com.obdevan.purifiers;

/**
 * The app's own name for Android's AsyncTask, which does the work.
 */
public abstract class AsyncTask<Params, Progress, Result> extends
		android.os.AsyncTask<Params, Progress, Result> {
}
