package com.obdevan.purifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.obdevan.purifiers.activity.AirPurifiersMainActivity;
import com.obdevan.purifiers.activity.AirPurifiersOpenActivity;
import com.obdevan.purifiers.activity.IntroStartActivity;
import com.obdevan.purifiers.activity.IntrointoAPWifi;
import com.obdevan.purifiers.activity.IntrointoWifiActivity;
import com.obdevan.purifiers.activity.IntrointoYLWifiActivity;
import com.obdevan.purifiers.activity.YLIntroStartActivity;
import com.obdevan.purifiers.util.SharePreUtil;
import com.obdevan.purifiers.webservice.Configuration;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** The add-purifier guides, with the phone on the home Wi-Fi "Home". */
public class GuideTest extends PurifierTestBase {
	private String phone;

	@Before
	public void phoneOnHomeWifi() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(info).setMacAddress("02:00:00:00:00:01");
		shadowOf(wifi).setConnectionInfo(info);
		scan("Home");
		phone = "137" + System.nanoTime() % 100000000L;
		Configuration.USER_ID = registerUser(phone, "secret1");
	}

	private static void scan(String... ssids) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412));
		}
		shadowOf(wifi).setScanResults(results);
	}

	private static void next(Activity guide, String password) {
		((EditText) guide.findViewById(R.id.et_wifi_pass)).setText(password);
		guide.findViewById(R.id.btn_next).performClick();
	}

	@Test
	public void apModeConfiguresRegistersAndBindsThePurifier() {
		scan("Home", "WFM-12AB");
		Activity intro = Robolectric.setupActivity(IntroStartActivity.class);
		intro.findViewById(R.id.ok_btn).performClick();
		Activity guide = follow(intro, IntrointoAPWifi.class, 5).get();
		next(guide, "homepass");
		waitForToast(20, "注册机器成功");
		assertNextActivity(guide, AirPurifiersOpenActivity.class);
		assertEquals("Home", System.getProperty("purifier.wifi.ssid"));
		assertEquals("homepass", System.getProperty("purifier.wifi.key"));
		assertEquals(MID, new SharePreUtil(guide).getMid1());
		assertEquals(MID, Configuration.DEVICE_ID);
		assertEquals(Collections.singletonList(MID), server.bindsOf(phone));
	}

	@Test
	public void apModeWithTheServerUnreachableEndsInFailure() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("purifiers.server", "http://127.0.0.1:" + closedPort);
		try {
			scan("Home", "WFM-12AB");
			Activity guide = Robolectric.setupActivity(IntrointoAPWifi.class);
			next(guide, "homepass");
			waitForToast(20, "请将机器复位后再试一次");
			assertNull(shadowOf(guide).getNextStartedActivity());
		} finally {
			System.setProperty("purifiers.server", server.url());
		}
	}

	@Test
	public void apModeWithoutAResetPurifierSendsNothing() {
		Activity guide = Robolectric.setupActivity(IntrointoAPWifi.class);
		next(guide, "homepass");
		waitForToast(5, "请确认Wifi正确复位，正确复位将可以看到以WFM开头的Wifi");
		assertNull(System.getProperty("purifier.wifi.ssid"));
		assertEquals(Collections.emptyList(), server.bindsOf(phone));
	}

	@Test
	public void easyLinkConfiguresRegistersBindsAndOpensTheControls() {
		Activity guide = Robolectric.setupActivity(IntrointoWifiActivity.class);
		next(guide, "homepass");
		waitForToast(20, "注册机器成功");
		assertNextActivity(guide, AirPurifiersMainActivity.class);
		assertEquals("Home", System.getProperty("purifier.easylink.ssid"));
		assertEquals("homepass", System.getProperty("purifier.easylink.key"));
		assertEquals("Home", System.getProperty("purifier.wifi.ssid"));
		assertEquals(Collections.singletonList(MID), server.bindsOf(phone));
	}

	@Test
	public void easyLinkBindRefusedAsksForAReset() {
		Configuration.USER_ID = "999999";
		Activity guide = Robolectric.setupActivity(IntrointoWifiActivity.class);
		next(guide, "homepass");
		waitForToast(20, "请复位后再试一次");
		assertNull(shadowOf(guide).getNextStartedActivity());
		assertEquals(Collections.emptyList(), server.bindsOf(phone));
	}

	@Test
	public void easyLinkFindingNoPurifierAsksForAReset() {
		System.setProperty("purifier.mid", "");
		Activity guide = Robolectric.setupActivity(IntrointoWifiActivity.class);
		next(guide, "homepass");
		waitForToast(75, "请复位后再试一次");
		assertEquals(Collections.emptyList(), server.bindsOf(phone));
	}

	@Test
	public void secondEasyLinkGuideConfiguresThePurifierAndStoresItsMid() {
		Activity intro = Robolectric.setupActivity(YLIntroStartActivity.class);
		intro.findViewById(R.id.ok_btn).performClick();
		Activity guide = follow(intro, IntrointoYLWifiActivity.class, 5).get();
		next(guide, "homepass");
		waitFor("purifier configured", 40, () -> System.getProperty("purifier.wifi.ssid") != null);
		waitFor("progress closed", 10, () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Home", System.getProperty("purifier.wifi.ssid"));
		assertEquals(MID, new SharePreUtil(guide).getMid1());
		assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondEasyLinkGuideFindingNoPurifierFails() {
		System.setProperty("purifier.mid", "");
		Activity guide = Robolectric.setupActivity(IntrointoYLWifiActivity.class);
		next(guide, "homepass");
		waitForToast(60, "连接失败");
		assertNull(new SharePreUtil(guide).getMid1());
	}
}
