/*
 * Shows the remaining filter lifetime in hours, first from the value cached in SharePreUtil and
 * then refreshed from the device by a background task. GetParameterandfresh polls the device over
 * SocketLanUtil, and on a reply with code 19 stores and displays the new hour count.
 */
package com.obdevan.purifiers.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdevan.purifiers.ActivityBase;
import com.obdevan.purifiers.AsyncTask;
import com.obdevan.purifiers.R;
import com.obdevan.purifiers.util.SharePreUtil;
import com.obdevan.purifiers.webservice.Configuration;
import com.obdevan.purifiers.webservice.SocketLanUtil;

/**
 * 设备使用详情
 *
 */
public class AipPurifierUseDetailActivity extends ActivityBase {
	private ImageView back;
	private SharePreUtil preUtil;
	private TextView airpurifiersuserdetail_time_value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_airpurifiersusedetail);
		Intent intent = getIntent();
		intent.getIntExtra("lvWangLastTime", 0);
		preUtil = new SharePreUtil(this);
		airpurifiersuserdetail_time_value = (TextView) findViewById(R.id.airpurifiersuserdetail_time_value);
		// Shows the cached value at once so the screen has a number before the device replies.
		airpurifiersuserdetail_time_value.setText("剩余" + preUtil.getLeftTime() + "小时");
		GetParameterandfresh getParameterandfresh = new GetParameterandfresh();
		getParameterandfresh.execute();
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

	}

	/**
	 * Polls the device for the filter's remaining hours and returns a two-value reply: a response
	 * code and the hour count.
	 */
	class GetParameterandfresh extends AsyncTask<Object, Object, int[]> {

		@Override
		protected int[] doInBackground(Object... params) {
			int[] data = null;
			int i = 0;
			// Retries every 2 seconds; i is checked before incrementing, so on the seventh failed
			// attempt (i = 6) a zero-filled array ends the loop after about 14 seconds.
			while (data == null) {
				data = SocketLanUtil.initMes_5(Configuration.CMD_GET_LAST_TIME);
				try {
					// The sleep also runs after a successful read, so even a first-try reply
					// arrives at least 2 seconds later.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (i++ > 5) {
					data = new int[2];

				}

			}
			return data;

		}

		@Override
		protected void onPostExecute(int[] result) {
			// The fallback array has code 0, so after a timeout the cached text stays and no toast
			// appears.
			if (result[0] == 19) {
				// Caches the new hour count as text so the next onCreate can show it before
				// polling.
				preUtil.SetLeftTime(result[1]+"");
				airpurifiersuserdetail_time_value.setText("剩余" + result[1] + "小时");
				showToastLong("获得机器滤网剩余时间成功");
			}
		}
	}
}
