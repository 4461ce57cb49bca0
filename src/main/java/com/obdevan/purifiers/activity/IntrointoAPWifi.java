/*
 * Pairs a device with the phone's current Wi-Fi network. The user types that network's password.
 * The code looks in the last scan for an access point whose name starts with WFM, joins it as an
 * open network, and then polls the LAN once a second through p2papi for a module. When a module
 * answers with an ID, the task sends it the home network's SSID and password, rejoins the home
 * network, and posts register and bind requests to the server. The timer thread reports the
 * outcome to a main-thread Handler, which stops the timer and dismisses the progress dialog. The
 * SSID, password and cipher type pass from the click handler to the timer task through static
 * fields of Configuration.
 */
package com.obdevan.purifiers.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovik.p2papi;
import com.obdevan.purifiers.ActivityBase;
import com.obdevan.purifiers.PruifiersApplication;
import com.obdevan.purifiers.R;
import com.obdevan.purifiers.model.UIHelper;
import com.obdevan.purifiers.util.MyLog;
import com.obdevan.purifiers.util.SharePreUtil;
import com.obdevan.purifiers.util.WifiAdmin;
import com.obdevan.purifiers.webservice.Configuration;
import com.obdevan.purifiers.webservice.HttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class IntrointoAPWifi extends ActivityBase {

	private EditText et_wifi_pass = null;
	private Button btn_next = null;
	private TextView tv_curr_wifi = null;

	/**
	 * Filled at the end of onCreate; if the connection info has no MAC, a toast is shown instead
	 * of the current network name.
	 */
	private String WifiMac;
	private ProgressDialog progressDialog = null;
	private SearchModulesFromLANTask searchModulesFromLANTask;
	private WifiInfo wifiInfo;
	private WifiAdmin wifiAdmin;
	private WifiManager mWifiManager;
	private ImageView back;
	private SharePreUtil sharePreferenceUtil;
	private PruifiersApplication pruifiersApplication;
	private Handler handler;
	/**
	 * Each run of this Timer cancels the same instance, and a cancelled Timer cannot schedule
	 * again, so searchandConfigMachine replaces it when scheduling throws.
	 */
	private Timer timer = new Timer();
	private TimerTask timerTask;
	/**
	 * Counts timer ticks; at one tick per second the limit of 60 is about a minute, which matches
	 * the dialog title; every handler case and the back key reset it to 0.
	 */
	private int searchWifi_Count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro_intowifi);

		pruifiersApplication = PruifiersApplication.getInstance();
		PruifiersApplication.activities.add(this);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		/* 获取WifiManager */
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		sharePreferenceUtil = new SharePreUtil(getApplicationContext());
		/* 判断wifi是否开启 */
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
		wifiInfo = mWifiManager.getConnectionInfo();
		wifiAdmin = new WifiAdmin(getApplicationContext());
		et_wifi_pass = (EditText) findViewById(R.id.et_wifi_pass);
		btn_next = (Button) findViewById(R.id.btn_next);
		tv_curr_wifi = (TextView) findViewById(R.id.tv_curr_wifi);
		// Created on the main thread in onCreate, so it runs UI work for the timer task; codes are
		// 100 when bound, 10 when cancelled from the dialog, and 1000 on timeout or when binding
		// did not succeed.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 100:
					p2papi.P2PEasyLinkStop();
					timer.cancel();
					progressDialog.dismiss();
					openActivity(AirPurifiersOpenActivity.class);
					searchWifi_Count = 0;
					UIHelper.ToastMessage(getApplicationContext(), "注册机器成功");
					// Closes the intro screen as well, so the user does not come back to it after
					// a successful pairing.
					if(IntroStartActivity.instance != null){
						IntroStartActivity.instance.finish();
					}
				
					finish();
					break;
				case 10:
					searchWifi_Count = 0;
					p2papi.P2PEasyLinkStop();
					timer.cancel();
					progressDialog.dismiss();
					UIHelper.ToastMessage(getApplicationContext(), "取消配置");
					break;
				case 1000:
					searchWifi_Count = 0;
					p2papi.P2PEasyLinkStop();
					timer.cancel();
					progressDialog.dismiss();
					UIHelper.ToastMessage(getApplicationContext(), "请将机器复位后再试一次");
					break;
				default:
					break;
				}
			}

		};
		/* 调用查找并配置机器方法 */
		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click does nothing unless the end of onCreate filled tv_curr_wifi with a
				// network name.
				if (tv_curr_wifi.getText().toString() != null
						&& !tv_curr_wifi.getText().toString().equals("")) {
					Log.d("btn_next", "onClick");
					wifiInfo = mWifiManager.getConnectionInfo();
					wifiAdmin = new WifiAdmin(getApplicationContext());
					// getSSID returns the name wrapped in double quotes; they are removed so the
					// stored SSID matches the plain names in scan results.
					String connectedWifiName = wifiInfo.getSSID().replace(
							"\"", "");
					String passWifi = et_wifi_pass.getText().toString();
					// Stored statically because the timer task reads them later to rejoin this
					// network.
					Configuration.WIFI_SSID = connectedWifiName;
					Configuration.WIFI_PASSWORD = passWifi;
					if (connectedWifiName != null) {
						if (passWifi != null) {
							List<ScanResult> scanResults = mWifiManager
									.getScanResults();

							wifiInfo = mWifiManager.getConnectionInfo();
							Log.d("wifiInfo",
									"wifiInfo:" + wifiInfo.getSSID());
							String wfmWifiName = null;
							String  ssidString = null;
							String capabilities = null;
							Pattern p = Pattern.compile("^WFM.*$");
							for (ScanResult scanResult : scanResults) {
								// 通过ScanResult获取Wifi的名字和加密方式
								ssidString = scanResult.SSID;
								capabilities = scanResult.capabilities;
								Log.d("ScanResult", "ssidString: \""
										+ ssidString + "\"" + "      ;"
										+ capabilities);
								// The connection SSID is still quoted here, so the scan name is
								// quoted before comparing.
								if (wifiInfo
										.getSSID()
										.equals("\"" + ssidString + "\"")) {
									Log.d("wifiInfo.getSSID()", "ssssid:\""
											+ ssidString + "\"");
									// Checks run in this order, so "[WPA2-PSK-CCMP][ESS]" gives
									// WPA, while "[ESS]" alone gives NOPASS.
									if (capabilities.contains("WPA")) {
										Configuration.JIA_MI = WifiAdmin.WifiCipherType.WIFICIPHER_WPA;
									} else if (capabilities.contains("WEP")) {
										Configuration.JIA_MI = WifiAdmin.WifiCipherType.WIFICIPHER_WEP;
									} else if (capabilities.contains("ESS")) {
										Configuration.JIA_MI = WifiAdmin.WifiCipherType.WIFICIPHER_NOPASS;
									} else {
										Configuration.JIA_MI = WifiAdmin.WifiCipherType.WIFICIPHER_INVALID;
									}
									Log.d("Configuration.JIA_MI",
											"Configuration.JIA_MI"
													+ Configuration.JIA_MI);
								}
								// Only the first WFM name is kept, and the search timer starts
								// inside the loop, before the phone is pointed at that access
								// point below.
								if (p.matcher(ssidString).matches() && wfmWifiName == null) {
									wfmWifiName = ssidString;
									searchandConfigMachine();
								}
							}

							if (wfmWifiName != null && wfmWifiName != "") {
								WifiConfiguration netConfig = wifiAdmin
										.createWifiInfo(wfmWifiName, null,
												WifiAdmin.WifiCipherType.WIFICIPHER_NOPASS);

								// addNetwork returns the new network ID; enableNetwork with true
								// asks the system to connect to it, and reconnect pushes the
								// switch.
								int ret = mWifiManager
										.addNetwork(netConfig);
								mWifiManager.enableNetwork(ret, true);
								mWifiManager.reconnect();
								UIHelper.ToastMessage(
										getApplicationContext(), "wifi名称:"
												+ connectedWifiName + "\n"
												+ "WiFi密码:" + passWifi);
								progressDialog = ProgressDialog
										.show(IntrointoAPWifi.this,
												"请等待大约1分钟",
												"正在寻找配置净化器中，请稍候", true);
								// Back while the dialog shows posts code 10; returning false lets
								// the key go on to normal handling.
								progressDialog
										.setOnKeyListener(new DialogInterface.OnKeyListener() {
											@Override
											public boolean onKey(
													DialogInterface dialog,
													int keyCode,
													KeyEvent event) {
												if (keyCode == KeyEvent.KEYCODE_BACK) {
													if (progressDialog
															.isShowing()) {
														Message msg = new Message();
														msg.what = 10;
														handler.sendMessage(msg);
													}
												}
												return false;
											}
										});
								// Returns so that no error toast follows; the rest of the work
								// happens in the timer task.
								return;
							} else {
								UIHelper.ToastMessage(
										getApplicationContext(),
										"请确认Wifi正确复位，正确复位将可以看到以WFM开头的Wifi");
							}
						} else {
							UIHelper.ToastMessage(getApplicationContext(),
									"密码不正确");
						}
					} else {
						UIHelper.ToastMessage(getApplicationContext(),
								"Wifi设备不可用请检查手机的wifi");
					}
					
				}
			}

		});

		if ((WifiMac = wifiInfo.getMacAddress()) == null)
			UIHelper.ToastMessage(getApplicationContext(), "Wifi设备不可用请检查手机的wifi");
		else {
			String s=wifiInfo
					.getSSID().replace(
							"\"", "");
			if(s!=null&&!s.equals("")){
				tv_curr_wifi.setText(s);
			}else {
				UIHelper.ToastMessage(getApplicationContext(), "Wifi设备不可用请检查手机的wifi");
			}
			
		}

	}

	// 每秒在局域网中搜索一次设备，找到后下发wifi配置并向服务器注册、绑定
	private void searchandConfigMachine() {
		// Runs on the Timer's own thread, so it touches the UI only through handler messages.
		timerTask = new TimerTask() {
			p2papi.SearchResult localSearchResult;

			@Override
			public void run() {
				searchWifi_Count++;
				if (searchWifi_Count >= 60) {
					Message msg = new Message();
					msg.what = 1000;
					handler.sendMessage(msg);
				} else {
					// If no module answers with an ID, this tick ends and the next one, a second
					// later, polls again.
					localSearchResult = p2papi.P2PSearchModulesFromLAN();
					if (localSearchResult != null
							&& localSearchResult.MID1 != null) {
						HttpClient httpClient = new HttpClient();
						// 储存多一份mid在本地
						sharePreferenceUtil.setMid1(localSearchResult.MID1);
						Configuration.DEVICE_ID = localSearchResult.MID1;
						sharePreferenceUtil.setPass1(localSearchResult.MPass1);

						p2papi.P2PEasyLinkStop();
						p2papi.ConfigParameter localConfigParameter = new p2papi.ConfigParameter();
						localConfigParameter.strMID = localSearchResult.MID1;
						localConfigParameter.strMPass = localSearchResult.MPass1;
						localConfigParameter.strSSID = tv_curr_wifi.getText()
								.toString();
						// Channel, auth, encryption type and key format are fixed values here;
						// they do not depend on the cipher type found in the scan.
						localConfigParameter.nChannel = 1;
						localConfigParameter.nAuthMode = 0;
						localConfigParameter.nEncryType = 4;
						localConfigParameter.strKey = et_wifi_pass.getText()
								.toString();
						localConfigParameter.nKeyFomrat = 0;
						localConfigParameter.strP2PServerAddr1 = "203.0.113.1";
						localConfigParameter.strP2PServerAddr2 = "203.0.113.2";
						localConfigParameter.strP2PServerAddr3 = "192.168.18.24";
						localConfigParameter.strP2PServerAddr4 = "192.168.18.26";
						localConfigParameter.nP2PServerPort = 7755;
						int re = p2papi
								.P2PConfigModuleFromLAN(localConfigParameter);
						// The result is only logged; registration goes ahead whether or not the
						// module accepted the settings.
						if (re == 0) {
							Log.d("P2PConfigModuleFromLAN ===",
									String.valueOf(re));
						} else {
							Log.d("P2PConfigModuleFromLAN",
									String.valueOf(re));

						}

						// Rejoins the home network using the SSID, password and cipher saved by
						// the click handler, so the server below can be reached.
						WifiConfiguration wcg = wifiAdmin.createWifiInfo(
								Configuration.WIFI_SSID,
								Configuration.WIFI_PASSWORD,
								Configuration.JIA_MI);
						int netID = mWifiManager.addNetwork(wcg);
						mWifiManager.enableNetwork(netID, true);
						mWifiManager.reconnect();
						int i = 0;
						boolean state = false;
						boolean bound = false;
						// 注册失败时重试，第7次失败后放弃
						while (!state && i++ < 7) {
							try {
								Map<String, String> parameter = new HashMap<String, String>();
								parameter.put("machineno",
										sharePreferenceUtil.getMid1());
								parameter.put("pushId",
										sharePreferenceUtil.getMid1());
								MyLog.i("login Gson machineregister machineno"
										+ sharePreferenceUtil.getMid1());
								MyLog.i("login Gson machineregister pushId"
										+ sharePreferenceUtil.getMid1());
								JSONObject jsonObject = null;
								try {
									httpClient
											.post("http://203.0.113.1:9090/AirFilter/service/machineregister.do",
													parameter);
									jsonObject = httpClient.getRes()
											.getJSONBody();
									MyLog.i("login Gson machineregister jsonObject"
											+ jsonObject);
								} catch (Exception e) {
									continue;
								}
								if (jsonObject.getString("status").equals(
										"success")) {
									state = true;
								} else {
									state = false;
								}
							} catch (Exception e) {
								e.printStackTrace();
								break;
							}
						}
						// Binding runs whatever the registration result was, with its own counter
						// starting again at 0.
						try {
							state = false;
							i = 0;
							// Network errors, "fail" and unknown statuses each raise i by one;
							// when i becomes 7 (more than 6), the loop stops without binding.
							while (!state) {
								Map<String, String> parameter = new HashMap<String, String>();
								parameter.put("machineNo",
										sharePreferenceUtil.getMid1());
								parameter.put("userId",
										Configuration.USER_ID);
								JSONObject jsonObject = null;

								try {
									httpClient
											.post("http://203.0.113.1:9090/AirFilter/service/machinebind.do",
													parameter);
									jsonObject = httpClient.getRes()
											.getJSONBody();
								} catch (Exception e) {
									if (++i > 6) {
										state = true;
									}
									continue;
								}

								if (jsonObject.getString("status").equals(
										"success")) {
									// Only "success" and "existbind" count as bound.
									// "useridisnull", "machinenotexist" and "usernotexist" end the
									// loop unbound, which leads to code 1000.
									state = bound = true;
								} else if (jsonObject.getString("status")
										.equals("existbind")) {
									state = bound = true;
								} else if (jsonObject.getString("status")
										.equals("useridisnull")) {
									state = true;
								} else if (jsonObject.getString("status")
										.equals("machinenotexist")) {
									state = true;
								} else if (jsonObject.getString("status")
										.equals("fail")) {
									// 绑定失败时重试，第7次失败后放弃（网络错误和其他结果也一样）
									i++;
									if (i > 6) {
										state = true;
									}
								} else if (jsonObject.getString("status")
										.equals("usernotexist")) {
									state = true;
								} else if (++i > 6) {
									state = true;
								}
							}
							Message msg = new Message();
							// The task does not cancel the timer itself; the handler does that for
							// both codes.
							msg.what = bound ? 100 : 1000;
							handler.sendMessage(msg);

						} catch (Exception e1) {
							// If this is reached, no message is sent and the timer keeps ticking,
							// so the next tick polls the LAN again until the 60-tick limit.
							e1.printStackTrace();
						}
					}
				}
			}
		};
		try {
			// The first run is after 100 ms, then runs are spaced 1000 ms apart. Timer runs tasks
			// one at a time with a fixed delay, so the HTTP retries in one run push later ticks
			// back.
			timer.schedule(timerTask, 100, 1000);
		} catch (Exception e) {
			// Scheduling on a cancelled Timer throws IllegalStateException, so a fresh Timer takes
			// the task.
			timer = null;
			timer = new Timer();
			timer.schedule(timerTask, 100, 1000);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancels only if a search was ever scheduled; the dialog is dismissed only if it was
			// created.
			if (timerTask != null)
				timer.cancel();
			if (progressDialog != null)
				progressDialog.dismiss();
			searchWifi_Count = 0;
			finish();
		}
		super.onKeyDown(keyCode, event);
		// Returns true for every key, after the base handling has run.
		return true;
	}

	/**
	 * Would show the result of a LAN search: true opens the purifier screen and closes this one,
	 * anything else asks the user to reset the device and try again.
	 */
	class SearchModulesFromLANTask extends
			AsyncTask<String, Object, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();

			if (result == true) {
				openActivity(AirPurifiersOpenActivity.class);
				UIHelper.ToastMessage(getApplicationContext(), "注册机器成功");
				finish();
			} else {
				UIHelper.ToastMessage(getApplicationContext(), "请复位后再试一次");
			}

		}

	}

}
