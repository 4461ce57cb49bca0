/*
 * Provisions a purifier module onto the phone's current Wi-Fi, then registers and binds it on the
 * server. Clicking next starts EasyLink with the SSID and typed password, shows a blocking
 * progress dialog, and runs SearchModulesFromLANTask. That task polls the LAN until a module
 * answers and pushes the Wi-Fi settings to it. It then posts the module ID to the register and
 * bind services, storing the ID and password in SharePreUtil and Configuration.DEVICE_ID on the
 * way. onPostExecute opens the main screen on a successful bind and shows a retry toast otherwise.
 */
package com.obdevan.purifiers.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovik.p2papi;
import com.obdevan.purifiers.ActivityBase;
import com.obdevan.purifiers.R;
import com.obdevan.purifiers.util.SharePreUtil;
import com.obdevan.purifiers.webservice.Configuration;
import com.obdevan.purifiers.webservice.HttpClient;
import com.obdevan.purifiers.webservice.SocketLanUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IntrointoWifiActivity extends ActivityBase{

	private EditText et_wifi_pass = null;
	private Button btn_next =null;
	private TextView tv_curr_wifi = null;
	private String WifiMac;
	private WifiManager mWifi;
	private WifiInfo wifiInfo;
	private SharePreUtil sharePreferenceUtil;
	
	/**
	 * Created anew on every click of next; the back-key handler of the progress dialog cancels the
	 * most recent one.
	 */
	private SearchModulesFromLANTask searchModulesFromLANTask;
	private ProgressDialog progressDialog = null;

	private ImageView back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro_intowifi);
		mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IntrointoWifiActivity.this.finish();
			}
		});
		sharePreferenceUtil = new SharePreUtil(IntrointoWifiActivity.this);
		// Wi-Fi is switched on before getConnectionInfo is read, because that info fills the SSID
		// label and the MAC check below.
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
				Log.d("btn_next", "onClick");
				// Android reports the SSID wrapped in double quotes, so they are stripped before
				// the SSID is handed to EasyLink.
				String ssid = wifiInfo.getSSID() == null ? null : wifiInfo.getSSID().replace("\"", "");
				String pass = et_wifi_pass.getText().toString();
				if (ssid == null) {
					showToastLong("Wifi设备不可用请检查手机的wifi");
					return;
				}
				if (pass == null) {
					showToastLong("密码不正确");
					return;
				}
				showToastShort("ssid:"+ssid +" pass:"+pass);
				
				
				// Static flag in SocketLanUtil, raised before EasyLink starts.
				SocketLanUtil.taskSearchWlanState = true;
				SocketLanUtil.P2PEasyLinkStart(ssid, pass, IntrointoWifiActivity.this.getApplicationContext());
				
				// The dialog title and the task share the same budget: 120 polls with a 500 ms
				// sleep come to about 60 seconds.
				progressDialog = ProgressDialog.show(IntrointoWifiActivity.this, "请等待大约1分钟", "正在寻找配置净化器中，请稍候", true);
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back cancels the dialog, interrupts the search task and stops the
						// EasyLink broadcast, in that order. Returning false leaves the key
						// unconsumed.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (progressDialog.isShowing()) {
								progressDialog.cancel();
								searchModulesFromLANTask.cancel(true);
								p2papi.P2PEasyLinkStop();
							}
						}
						return false;
					}
				});
				searchModulesFromLANTask = new SearchModulesFromLANTask();
				String strTmp = new String();
				searchModulesFromLANTask.execute(strTmp);
			}
		});
		
		// A null MAC means Wi-Fi info is unavailable; the SSID label is then left empty.
		WifiMac = wifiInfo.getMacAddress();
		if (WifiMac == null) {
			showToastLong("Wifi设备不可用请检查手机的wifi");
			return;
		} else {
			tv_curr_wifi.setText(wifiInfo.getSSID().replace("\"", ""));
		}
		
	}

	/**
	 * The Boolean result has three meanings: true when the module was bound to the user, false on
	 * timeout or when binding did not succeed, and null when P2PConfigModuleFromLAN returned
	 * nonzero.
	 */
	class SearchModulesFromLANTask extends AsyncTask<String, Object, Boolean> {	
		@Override
		protected Boolean doInBackground(String... params) {
			int i = 0;
			// isCancelled is checked on every pass so that back in the dialog ends polling within
			// one sleep.
			while (i < 120 && !isCancelled()) {
				p2papi.SearchResult localSearchResult = p2papi.P2PSearchModulesFromLAN();
				// A search result counts as a hit only when it carries a MID1.
				if ((localSearchResult != null) && (localSearchResult.MID1 != null) ) {
					HttpClient httpClient = new HttpClient();
					sharePreferenceUtil.setMid1(localSearchResult.MID1);
					Configuration.DEVICE_ID = localSearchResult.MID1;
					sharePreferenceUtil.setPass1(localSearchResult.MPass1);
					// EasyLink is stopped as soon as a module is found, before the configuration
					// is sent.
					p2papi.P2PEasyLinkStop();
					
					new p2papi();
					p2papi.ConfigParameter localConfigParameter = new p2papi.ConfigParameter();
					localConfigParameter.strMID = localSearchResult.MID1;
					localConfigParameter.strMPass = localSearchResult.MPass1;
					// The SSID is read from the label, which already has the quotes stripped, so
					// it matches what EasyLink was given.
					localConfigParameter.strSSID = tv_curr_wifi.getText().toString();
					localConfigParameter.nChannel = 1;
					localConfigParameter.nAuthMode = 0;// WPA2
					localConfigParameter.nEncryType = 4;// 0:NONE 4:TKP 6:CCMP
					localConfigParameter.strKey = et_wifi_pass.getText().toString();
					localConfigParameter.nKeyFomrat = 0;//密码类型  0：字符串  1：16进制
					localConfigParameter.strP2PServerAddr1 = "203.0.113.10";
					localConfigParameter.strP2PServerAddr2 = "203.0.113.11";
					localConfigParameter.strP2PServerAddr3 = "192.168.18.25";
					localConfigParameter.strP2PServerAddr4 = "192.168.18.26";
					localConfigParameter.nP2PServerPort = 7755;
					int j = p2papi.P2PConfigModuleFromLAN(localConfigParameter);
					// Zero from P2PConfigModuleFromLAN means the module accepted the settings;
					// anything else ends the task with null.
					if (j == 0) {
						Log.d("P2PConfigModuleFromLAN ===", j+"");
						boolean state = false;
						boolean bound = false;
						int i1 = 0;
						// register the machine until the server reports success, at most 7 times
						while (!state && i1++ < 7) {
							try {
								Map<String, String> parameter = new HashMap<String, String>();
								parameter.put("machineno", sharePreferenceUtil.getMid1());// 传入的参数：第一步总的mid换成子mid登陆
								parameter.put("pushId", sharePreferenceUtil.getMid1());// 传入的参数：第一步总的mid换成子mid登陆
								String url = "http://203.0.113.10:9090/AirFilter/service/machineregister.do";
								httpClient.post(url, parameter);
								JSONObject jsonObject = httpClient.getRes().getJSONBody();
									Log.i("bai",jsonObject.getString("status"));
								if (jsonObject.getString("status").equals("success")) {
									Log.i("bai注册",jsonObject.getString("status"));
									state = true;
									break;
								} else {
									Log.i("bai注册",jsonObject.getString("status"));
								}
			
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("bai", String.valueOf(e.getMessage()));
								break;
							}
						}
						// The flag and counter are reset so the bind loop starts with its own
						// budget of retries.
						state = false;
						i1 = 0;
						while (!state) {
							try {
								Map<String, String> parameter = new HashMap<String, String>();
								parameter.put("machineNo", sharePreferenceUtil.getMid1());
								parameter.put("userId", Configuration.USER_ID);
								String url = "http://203.0.113.10:9090/AirFilter/service/machinebind.do";
								httpClient.post(url, parameter);
								JSONObject jsonObject = httpClient.getRes().getJSONBody();
									Log.i("bai",jsonObject.getString("status"));
								// "success" and "existbind" both count as bound. "useridisnull",
								// "machinenotexist" and "usernotexist" end the loop unbound.
								if (jsonObject.getString("status").equals("success")) {
									state = bound = true;
									break;
								} else if (jsonObject.getString("status").equals("existbind")) {
									state = bound = true;
									Log.i("bai",jsonObject.getString("status"));
									break;
								} else if (jsonObject.getString("status").equals("useridisnull")) {
									state = true;
									Log.i("bai",jsonObject.getString("status"));
									break;
								} else if (jsonObject.getString("status").equals("machinenotexist")) {
									state = true;
									Log.i("bai",jsonObject.getString("status"));
									break;
								} else if (jsonObject.getString("status").equals("fail")) {
									// For "fail" and unknown statuses, i1 goes 0→6 over six
									// responses; the seventh finds i1 > 5 and ends the loop, so at
									// most seven attempts.
									if (i1 > 5) {
										state = true;
									}
									i1++;
									Log.i("bai",jsonObject.getString("status"));
								}else if( jsonObject.getString("status").equals("usernotexist") ){
									state = true;
									Log.i("bai",jsonObject.getString("status"));
									break;
								}else {
									if (i1 > 5) {
										state = true;
									}
									i1++;
									Log.i("bai",jsonObject.getString("status"));
								}
								
			
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("bai", String.valueOf(e.getMessage()));
								break;
							}
						}
						
						return bound;
					}
					Log.d("P2PConfigModuleFromLAN", j + "");
					return null;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException localInterruptedException) {
					localInterruptedException.printStackTrace();
				}
				i++;
			} 
			// Reached only on timeout or cancellation, so EasyLink is stopped here as well.
			p2papi.P2PEasyLinkStop();
			return false;
		}

		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			// The null check is needed because doInBackground returns null on a configuration
			// failure, and unboxing null would throw.
			if (result != null && result) {
				Intent intent = new Intent(IntrointoWifiActivity.this, AirPurifiersMainActivity.class);
				startActivity(intent);
				showToastLong("注册机器成功");
				finish();
			} else {
				showToastLong("请复位后再试一次");
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Returning true reports every key as handled after the base class has seen it.
		super.onKeyDown(keyCode, event);
		
		return true;
	}
	
}
