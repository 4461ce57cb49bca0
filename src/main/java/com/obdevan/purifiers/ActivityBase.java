/*
 * Gives each screen shared helpers: starting an activity by class, long or short toasts from text
 * or a string resource, a blank-text check, and at most one indeterminate progress dialog held in
 * one field.
 */
package com.obdevan.purifiers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * Base of every screen: opening another screen, toasts and one progress dialog.
 */
public class ActivityBase extends Activity {

	private ProgressDialog progressDialog;

	protected void openActivity(Class<?> activityClass) {
		startActivity(new Intent(this, activityClass));
	}

	protected void showToastLong(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	protected void showToastLong(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	protected void showToastShort(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	protected void showToastShort(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	protected void showProgressDialog(String title, String message) {
		// Hiding first dismisses any dialog still up, so a second show replaces the first instead
		// of leaving it open with nothing pointing at it.
		hideProgressDialog();
		progressDialog = ProgressDialog.show(this, title, message, true);
	}

	protected void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	protected boolean isEmptyString(String value) {
		return value == null || value.trim().length() == 0;
	}
}
