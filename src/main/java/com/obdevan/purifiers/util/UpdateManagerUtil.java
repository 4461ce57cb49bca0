/*
 * Fetches the server's version record on a new thread and compares its versionCode with the
 * installed one. It hands the outcome to the main thread through a Handler: a newer version opens
 * a download dialog, and an up-to-date one shows a toast only when showWhenLatest asks for it. Any
 * failure on the way is only logged, so nothing appears on screen.
 */
package com.obdevan.purifiers.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obdevan.purifiers.webservice.HttpClient;
import com.obdevan.purifiers.webservice.UrlComponent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks the server for the newest version and offers it when it is newer than the installed one.
 */
public class UpdateManagerUtil {
	private static final UpdateManagerUtil updateManager = new UpdateManagerUtil();

	public static UpdateManagerUtil getUpdateManager() {
		return updateManager;
	}

	public void checkAppUpdate(final Context context, final boolean showWhenLatest) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new HttpClient();
					httpClient.post(UrlComponent.getVersionUrl, new HashMap<String, String>());
					final JSONObject version = httpClient.getRes().getJSONBody();
					int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					// Both conditions must hold: with installed 1, a record with status success
					// and versionCode 2 counts as newer, while versionCode 1 or any other status
					// does not; versionCode is read only after the status passes.
					final boolean newer = "success".equals(version.getString("status"))
							&& version.getInt("versionCode") > installed;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (newer) {
								showUpdateDialog(context, version.optString("versionName"), version.optString("url"));
							} else if (showWhenLatest) {
								Toast.makeText(context, "已经是最新版本", Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					MyLog.i("update check failed: " + e.getMessage());
				}
			}
		}.start();
	}

	private void showUpdateDialog(final Context context, String versionName, final String url) {
		new AlertDialog.Builder(context)
				.setTitle("软件版本更新")
				.setMessage("发现新版本 " + versionName + "，是否下载？")
				.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}
}
