/*
 * Provisions a purifier module onto the phone's current Wi-Fi through EasyLink and then sends it
 * the network settings. Clicking next starts P2PEasyLinkStart on a plain thread and runs
 * EasyLinkTask, which waits, searches the LAN once, and then retries configuration until it
 * succeeds or its 100 iterations run out. A second, timer-driven path is also present.
 * startEasyLink starts EasyLinkThread and schedules ticks that mTimerHandler turns into
 * updateEasyLinkProgress calls on the UI thread. bEasyLinkStartFlag records whether that path is
 * running, and stopEasyLink resets it.
 */
package com.obdevan.purifiers.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovik.p2papi;
import com.obdevan.purifiers.ActivityBase;
import com.obdevan.purifiers.AsyncTask;
import com.obdevan.purifiers.PruifiersApplication;
import com.obdevan.purifiers.R;
import com.obdevan.purifiers.util.MyLog;
import com.obdevan.purifiers.util.SharePreUtil;

import java.util.Timer;
import java.util.TimerTask;

public class IntrointoYLWifiActivity extends ActivityBase{

	private EditText et_wifi_pass = null;
	private Button btn_next =null;
	private TextView tv_curr_wifi = null;
	private String WifiMac;
	
	private WifiManager mWifi;
	private WifiInfo wifiInfo;
	private SharePreUtil preUtil;
	private PruifiersApplication pruifiersApplication;
	
	private Timer mTimer;
	private TimerTask mEasylinkTask;
	private ProgressDialog progressDialog = null;

	/**
	 * Set by startEasyLink and cleared by stopEasyLink. updateEasyLinkProgress does nothing while
	 * it is false.
	 */
	private boolean bEasyLinkStartFlag = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro_intowifi);
		mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		pruifiersApplication = PruifiersApplication.getInstance();
		// The activity is added to the application-wide static activities list.
		PruifiersApplication.activities.add(this);
		preUtil = new SharePreUtil(getApplicationContext());
		if (!mWifi.isWifiEnabled()) {
			mWifi.setWifiEnabled(true);
		}
		
		
		wifiInfo = mWifi.getConnectionInfo();
		et_wifi_pass = (EditText) findViewById(R.id.et_wifi_pass);
		btn_next = (Button) findViewById(R.id.btn_next);
		tv_curr_wifi = (TextView) findViewById(R.id.tv_curr_wifi);
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ssid = wifiInfo.getSSID().replace("\"", "");
				String pass = et_wifi_pass.getText().toString();
				
				new Thread(){

					@Override
					public void run() {
						// P2PEasyLinkStart runs on its own thread, off the UI thread, while
						// EasyLinkTask waits and searches in parallel.
						p2papi.P2PEasyLinkStart(ssid, pass); 
					}
				}.start();
				
				EasyLinkTask easyLinkTask = new EasyLinkTask();
				easyLinkTask.execute(ssid,pass);
			}
		});
		WifiMac = wifiInfo.getMacAddress();
		if (WifiMac == null) {
			showToastLong("Wifi设备不可用请检查手机的wifi");
			return;
		} else {
			tv_curr_wifi.setText(wifiInfo.getSSID().replace("\"", ""));
		}
	}
	
	private void updateEasyLinkProgress() {

		// Each timer tick does one LAN search. A hit stops EasyLink and the timer, saves MID1 and
		// MPass1, and sends the settings.
		if (bEasyLinkStartFlag == true) {

			p2papi.SearchResult sr = p2papi.P2PSearchModulesFromLAN();
			int nCount = sr.nCount;
			if (nCount > 0) {
				p2papi.P2PEasyLinkStop();

				if (mTimer != null) {
					mTimer.cancel();
				}
				preUtil.setMid1(sr.MID1);
				preUtil.setPass1(sr.MPass1);
				p2papi.ConfigParameter cfg = new p2papi.ConfigParameter();
				cfg.strMID = sr.MID1;
				cfg.strMPass = sr.MPass1;
				cfg.strSSID = tv_curr_wifi.getText().toString()+"";
				cfg.nChannel = 1;
				cfg.nAuthMode = 0;
				cfg.nEncryType = 4;
				cfg.strKey = et_wifi_pass.getText().toString().trim()+"";
				cfg.nKeyFomrat = 0;
				cfg.strP2PServerAddr1 = "203.0.113.10";
				cfg.strP2PServerAddr2 = "203.0.113.11";
				cfg.strP2PServerAddr3 = "192.168.18.24";
				cfg.strP2PServerAddr4 = "192.168.18.26";
				cfg.nP2PServerPort = 7755;
			    int ret = p2papi.P2PConfigModuleFromLAN(cfg);
				if (0 == ret) {
					Intent intent = new Intent(IntrointoYLWifiActivity.this,AipPurifierBoundDetialActivity.class);
					startActivity(intent);
					IntrointoYLWifiActivity.this.finish();
				} else {
					showToastLong("易连模式失败。");
				}
				// EasyLink is stopped after any configuration attempt, whether it succeeded or
				// failed.
				stopEasyLink();
			}
		}
	}

	
	private void startEasyLink() {
		// Works as a toggle: while running, a second call stops EasyLink instead of starting it.
		// An empty SSID or password aborts before anything starts.
		if (bEasyLinkStartFlag == false) {
			String ssid = tv_curr_wifi.getText().toString() + "";
			if (ssid.length() == 0) {
				showToastLong("路由器未连接！");
				return;
			}
			String passwd = et_wifi_pass.getText().toString();
			if (passwd.equals("")) {
				showToastLong("路由器密码不能为空");
				return;
			}
			EasyLinkThread easylinkThread = new EasyLinkThread(ssid, passwd);
			easylinkThread.start();
			bEasyLinkStartFlag = true;
			mTimer = new Timer();
			mEasylinkTask = new TimerTask() {
				public void run() {// 主要是使用handler解决不能在非UI线程中更新UI的问题。
					Message message = new Message();
					message.what = 1;
					mTimerHandler.sendMessage(message);
				}
			};
			// The first tick comes after one second, then one every 500 ms until the timer is
			// cancelled.
			mTimer.schedule(mEasylinkTask, 1000, 500);// 每0.5秒执行一次，其调用的是handler

		} else {
			stopEasyLink();
		}

	}

	@SuppressLint("HandlerLeak")
	private void stopEasyLink() {
		if (mTimer != null)
			mTimer.cancel();
		bEasyLinkStartFlag = false;
		p2papi.P2PEasyLinkStop();

	}

	/**
	 * Created during field initialisation, so it posts to the thread that built the activity. This
	 * lets updateEasyLinkProgress touch views that the Timer thread cannot.
	 */
	Handler mTimerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				updateEasyLinkProgress();
			}
			super.handleMessage(msg);
		}
	};

	class EasyLinkThread extends Thread {
		private String ssid;
		private String pass;

		public EasyLinkThread(String ssid, String pass) {
			this.ssid = ssid;
			this.pass = pass;
		}

		public void run() {
			p2papi.P2PEasyLinkStart(ssid, pass);
		}
	}

	private class EasyLinkTask extends
			AsyncTask<String, Void, Integer> {
		@Override
		protected void onPreExecute(){
			showProgressDialog("提示","正在开启净化器...");
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(String... params) {
			// result is 0 while pending, 1 once configuration returned 0, and -1 after a failed
			// attempt; -1 keeps the loop sleeping and retrying.
			int result=0;
			String ssid = params[0];
			String pass = params[1];
			MyLog.i("bai ssid:"+ssid); 
			
			
			
				p2papi.ConfigParameter cfg = null;
				for (int i = 0; i < 100; i++) {
					// The LAN is searched once only, after 49 sleeps of 500 ms (about 24.5 s). If
					// no module answers then, cfg stays null and the task ends with 0.
					if (i == 49) {
						p2papi.SearchResult sr = p2papi.P2PSearchModulesFromLAN();
						int nCount = sr.nCount;
						if (nCount > 0) {
							p2papi.P2PEasyLinkStop();
							preUtil.setMid1(sr.MID1);
							preUtil.setPass1(sr.MPass1);
							cfg = new p2papi.ConfigParameter();
							cfg.strMID = sr.MID1;
							cfg.strMPass = sr.MPass1;
							cfg.strSSID = tv_curr_wifi.getText().toString()+"";
							cfg.nChannel = 1;
							cfg.nAuthMode = 0;
							cfg.nEncryType = 4;
							cfg.strKey = et_wifi_pass.getText().toString().trim()+"";
							cfg.nKeyFomrat = 0;
							cfg.strP2PServerAddr1 = "203.0.113.10";
							cfg.strP2PServerAddr2 = "203.0.113.11";
							cfg.strP2PServerAddr3 = "192.168.18.24";
							cfg.strP2PServerAddr4 = "192.168.18.26";
							cfg.nP2PServerPort = 7755;
						}
					}
					// Configuration is first tried at i = 51 and repeated on each pass up to 99
					// until it returns 0.
					if (i > 50 && cfg != null) {
						result = p2papi.P2PConfigModuleFromLAN(cfg) == 0 ? 1 : -1;
					}
					MyLog.i("bai result:"+result);
					MyLog.i("bai i:"+result);
					if (result <= 0) {
						try {
							new Thread();
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else if (result > 0) {
						stopEasyLink();
						return result;
					}
				}
				// Stopped here too, so EasyLink does not keep broadcasting after the loop runs
				// out.
				stopEasyLink();
			return 0;
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			MyLog.i("bai 2result:"+result);
			
			hideProgressDialog();
			
			// Only failure gives feedback here; on success the dialog simply closes.
			if ( result <= 0 ) {
				showToastLong("连接失败");
			} 
			
		}
	}
	
	
}
