/*
 * Drives the purifier control screens under Robolectric. Before each test a fresh user is
 * registered with MID, MID is saved as the chosen purifier, and the purifier.* system properties
 * set the readings it reports. Each test reaches the connect screen with the purifier off, then
 * opens the newer controls through its power button or the older ones after CMD_START. It taps
 * controls and checks shown readings, skins, toasts and the state the purifier reports back. The
 * opened screen is kept in a field so @After can close it.
 */
package com.obdevan.purifiers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvovik.p2papi;
import com.obdevan.purifiers.activity.AipPurifierUseDetailActivity;
import com.obdevan.purifiers.activity.AirPurifiersMainActivity;
import com.obdevan.purifiers.activity.AirPurifiersMainNewActivity;
import com.obdevan.purifiers.activity.AirPurifiersOpenActivity;
import com.obdevan.purifiers.util.SharePreUtil;
import com.obdevan.purifiers.util.SkinSettingManager;
import com.obdevan.purifiers.webservice.Configuration;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ControlTest extends PurifierTestBase {
	private ActivityController<? extends Activity> screen;

	@Before
	public void boundPurifier() throws Exception {
		// A per-test number keeps registrations apart: a remainder of 12345678 gives 13612345678,
		// and a smaller remainder gives a shorter number.
		registerUser("136" + System.nanoTime() % 100000000L, "secret1", MID);
		new SharePreUtil(RuntimeEnvironment.getApplication()).setMid1(MID);
		Configuration.DEVICE_ID = MID;
		// A PM of 88 shows the grade 差 with the bad-air background, and a temperature of -3 shows
		// as -3℃.
		System.setProperty("purifier.pm", "88");
		System.setProperty("purifier.temp", "-3");
		System.setProperty("purifier.humidity", "55");
		System.setProperty("purifier.tvoc", "3");
	}

	@After
	public void closeScreen() throws Exception {
		if (screen != null) {
			close(screen);
		}
	}

	/** The connect screen, connected to the purifier, which is off. */
	private static Activity connected() {
		Activity open = Robolectric.setupActivity(AirPurifiersOpenActivity.class);
		TextView statue = open.findViewById(R.id.airpurifiers_statue);
		// The off status text means the connection is up and the purifier is off, the state both
		// helpers below start from.
		waitFor("purifier off", 15, () -> "空气净化器已关闭".equals(statue.getText().toString()));
		return open;
	}

	/** The connect screen's power button turns the purifier on and opens the controls. */
	private Activity openControls() {
		Activity open = connected();
		open.findViewById(R.id.airpurifiersopen_btn).performClick();
		// The newer controls are reached here only through the connect screen's power button, and
		// the controller is kept for closing.
		screen = follow(open, AirPurifiersMainNewActivity.class, 15);
		return screen.get();
	}

	/** A connection as the EasyLink guide leaves it, with the purifier on, then the older screen. */
	private Activity openOlderControls() {
		connected();
		sendToPurifier(Configuration.CMD_START);
		screen = Robolectric.buildActivity(AirPurifiersMainActivity.class).setup();
		return screen.get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int backgroundOf(Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void readingsAndSkinFollowThePurifier() {
		Activity main = openControls();
		waitFor("readings", 20, () -> "差".equals(text(main, R.id.air_statue_value))
				&& "88".equals(text(main, R.id.pm25_statue_value_text)));
		assertEquals("-3℃", text(main, R.id.temperature_value));
		assertEquals("55%", text(main, R.id.humidity_value));
		assertEquals(R.drawable.activity_air_bad_bg, backgroundOf(main, R.id.air_bg));

		// Lowering TVOC to 1 and PM to 12 moves the grade to 优 and the background to the best-air
		// one; the tap on the status area is what brings the new readings.
		System.setProperty("purifier.tvoc", "1");
		System.setProperty("purifier.pm", "12");
		System.setProperty("purifier.temp", "21");
		main.findViewById(R.id.air_statue_bg).performClick();
		waitFor("new readings", 20, () -> "优".equals(text(main, R.id.air_statue_value))
				&& "12".equals(text(main, R.id.pm25_statue_value_text)));
		assertEquals("21℃", text(main, R.id.temperature_value));
		assertEquals(R.drawable.activity_air_opt_bg, backgroundOf(main, R.id.air_bg));
	}

	@Test
	public void speedPopupSetsTheSpeed() {
		Activity main = openControls();
		main.findViewById(R.id.wspeed_icon).performClick();
		// Choosing speed 2 leaves index 3 of the purifier state at 2 and index 2 at 3.
		popup().getContentView().findViewById(R.id.wspeed_bgspeed2).performClick();
		waitForToast(10, "风速 2档");
		waitFor("speed shown", 5, () -> "风量2".equals(text(main, R.id.wspeed_text)));
		assertEquals(3, purifierState()[2]);
		assertEquals(2, purifierState()[3]);
	}

	@Test
	public void timerPopupSendsTheChosenHalfHoursAndShowsTheTimeLeft() {
		Activity main = openControls();
		main.findViewById(R.id.timing_icon).performClick();
		View menu = popup().getContentView();
		TextView wheelText = menu.findViewById(R.id.text);
		// The wheel starts at 1.0 hours; three taps on the right button take it to 0.5, and ten
		// taps on the left then reach 4.0.
		assertEquals("1.0", wheelText.getText().toString());
		for (int i = 0; i < 3; i++) {
			menu.findViewById(R.id.activity_airpurifiersmain_timing_right_btn).performClick();
		}
		assertEquals("0.5", ((TextView) menu.findViewById(R.id.text)).getText().toString());
		for (int i = 0; i < 10; i++) {
			menu.findViewById(R.id.activity_airpurifiersmain_timing_left_btn).performClick();
		}
		assertEquals("4.0", ((TextView) menu.findViewById(R.id.text)).getText().toString());
		menu.findViewById(R.id.sure).performClick();
		waitForToast(10, "定时成功");
		// The purifier then reports 240 for 4.0 hours, 4 × 60 minutes, allowing 1 either way.
		assertEquals(240, sendToPurifier(Configuration.CMD_GET_MACHINE_LAST_SET_TIME)[1], 1);

		main.findViewById(R.id.air_statue_bg).performClick();
		// Either 04:00 or 03:59 is accepted, since a minute may pass between setting the timer and
		// the next reading.
		waitFor("time left", 20, () -> text(main, R.id.timing_text).matches("0(4:00|3:59)"));
	}

	/**
	 * Sleep mode sets index 2 of the state to 2 and gives the sleep icon its sleep style; auto
	 * then sets it to 1, restores the plain sleep icon and shows 自动 as the speed.
	 */
	@Test
	public void sleepAndAutoModes() {
		Activity main = openControls();
		main.findViewById(R.id.activity_airpurifiersmain_sleepm_icon).performClick();
		waitForToast(10, "已进入睡眠模式");
		assertEquals(R.drawable.activity_airpurifiersmain_sleepm_icon_sleep_style,
				backgroundOf(main, R.id.activity_airpurifiersmain_sleepm_icon));
		assertEquals(2, purifierState()[2]);

		main.findViewById(R.id.activity_airpurifiersmain_auto_icon).performClick();
		waitForToast(10, "已进入自动模式");
		assertEquals(R.drawable.activity_airpurifiersmain_auto_icon_auto_style,
				backgroundOf(main, R.id.activity_airpurifiersmain_auto_icon));
		assertEquals(R.drawable.activity_airpurifiersmain_sleepm_icon_style,
				backgroundOf(main, R.id.activity_airpurifiersmain_sleepm_icon));
		assertEquals("自动", text(main, R.id.wspeed_text));
		assertEquals(1, purifierState()[2]);
	}

	@Test
	public void lockAndUnlock() {
		Activity main = openControls();
		// Each tap on the germ icon toggles the lock: locking sets MACHINE_LOCKED and index 8 to
		// 1, and unlocking clears both.
		main.findViewById(R.id.activity_airpurifiersmain_germ_icon).performClick();
		waitFor("locked", 10, () -> Configuration.MACHINE_LOCKED);
		assertEquals(1, purifierState()[8]);
		assertEquals(R.drawable.activity_airpurifiersmain_germ_icon_style,
				backgroundOf(main, R.id.activity_airpurifiersmain_germ_icon));

		main.findViewById(R.id.activity_airpurifiersmain_germ_icon).performClick();
		waitFor("unlocked", 10, () -> !Configuration.MACHINE_LOCKED);
		assertEquals(0, purifierState()[8]);
		assertEquals(R.drawable.activity_airpurifiersmain_germ_icon_lock_style,
				backgroundOf(main, R.id.activity_airpurifiersmain_germ_icon));
	}

	@Test
	public void powerOffClosesTheControlsAndFilterDetailOpens() {
		Activity main = openControls();
		main.findViewById(R.id.activity_airpurifiersmain_filter_icon).performClick();
		// The filter icon opens the use detail screen at once, without waiting; the quit button
		// then finishes the controls, and index 1 of the state reads 0.
		assertNextActivity(main, AipPurifierUseDetailActivity.class);
		main.findViewById(R.id.activity_airpurifiersmain_quit_btn).performClick();
		waitFor("closed", 10, main::isFinishing);
		assertEquals(0, purifierState()[1]);
	}

	@Test
	public void readingsAreUploadedToTheServer() {
		Activity main = openControls();
		// Opening the controls alone leads to an upload; the uploaded humidity equals the shown
		// text, so with the @Before value it is 55%.
		waitFor("upload", 10, () -> server.lastReading(MID) != null);
		Map<String, String> reading = server.lastReading(MID);
		assertEquals(MID, reading.get("machineNo"));
		assertEquals("1", reading.get("speed"));
		assertEquals(text(main, R.id.humidity_value), reading.get("humidity"));
	}

	@Test
	public void anUnreachablePurifierIsReported() {
		Activity main = openControls();
		// Cutting every p2p module and tapping the status area makes the next poll fail, which
		// clears CONN_STATE; the speed icon is then refused at once with the check-network toast.
		p2papi.P2PDisconnectAllModules();
		main.findViewById(R.id.air_statue_bg).performClick();
		waitFor("connection lost", 20, () -> !Configuration.CONN_STATE);
		main.findViewById(R.id.wspeed_icon).performClick();
		assertEquals("请检查网络和机器是否通畅", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void olderScreenShowsReadingsAndTheSleepMode() {
		// Sleep mode is sent before the older screen opens, so the sleep style shown later comes
		// from the state the screen reads, not from a tap.
		sendToPurifier(Configuration.CMD_MODE_SLEEP);
		Activity main = openOlderControls();
		waitFor("readings", 20, () -> "差".equals(text(main, R.id.air_statue_value))
				&& "55%".equals(text(main, R.id.humidity_value)));
		assertEquals("88", text(main, R.id.pm25_statue_value_text));
		assertEquals("-3℃", text(main, R.id.temperature_value));
		// After a pause and resume, the older screen picks up a humidity of 60 with no tap, so it
		// keeps polling on its own.
		screen.pause().resume();
		System.setProperty("purifier.humidity", "60");
		waitFor("a status poll", 20, () -> "60%".equals(text(main, R.id.humidity_value)));
		assertEquals("差", text(main, R.id.air_statue_value));
		assertEquals(R.drawable.activity_air_bad_bg, backgroundOf(main, R.id.air_bg));
		waitFor("sleep mode", 10, () -> backgroundOf(main, R.id.activity_airpurifiersmain_sleepm_icon)
				== R.drawable.activity_airpurifiersmain_sleepm_icon_sleep_style);
		assertEquals("风量1", text(main, R.id.wspeed_text));
	}

	@Test
	public void olderScreenControlsAndLock() {
		Activity main = openOlderControls();
		main.findViewById(R.id.wspeed_icon).performClick();
		popup().getContentView().findViewById(R.id.wspeed_bgspeedbg3).performClick();
		waitForToast(10, "风速 3档");
		assertEquals(3, purifierState()[3]);
		main.findViewById(R.id.activity_airpurifiersmain_auto_icon).performClick();
		waitForToast(10, "已进入自动模式");
		assertEquals(1, purifierState()[2]);

		main.findViewById(R.id.activity_airpurifiersmain_germ_icon).performClick();
		waitFor("locked", 10, () -> Configuration.MACHINE_LOCKED);
		assertEquals(1, purifierState()[8]);
		// While locked, a sleep tap is refused with the lock toast, and index 2 stays at 1 from
		// auto mode.
		main.findViewById(R.id.activity_airpurifiersmain_sleepm_icon).performClick();
		assertEquals("UI被锁定，请在菜单栏解锁", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(1, purifierState()[2]);
	}

	@Test
	public void olderScreenPowerOffReturnsToTheConnectScreen() {
		Activity main = openOlderControls();
		main.findViewById(R.id.activity_airpurifiersmain_quit_btn).performClick();
		// Powering off from the older screen opens the connect screen again and finishes itself,
		// with index 1 at 0.
		follow(main, AirPurifiersOpenActivity.class, 10);
		assertTrue(main.isFinishing());
		assertEquals(0, purifierState()[1]);
	}

	@Test
	public void skinIndexIsClampedToTheThreeSkins() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		RelativeLayout background = new RelativeLayout(activity);
		TextView grade = new TextView(activity);
		SkinSettingManager skins = new SkinSettingManager(activity, grade, new TextView(activity),
				new TextView(activity), background, null, null, null);
		// Skin 2 gives the bad-air background and the statue_cha colour. Toggling to 5 ends with
		// skin type 0. Type 3 maps to the opt background and statue_you, and type 1 to the good
		// background.
		skins.toggleSkins(2);
		assertEquals(R.drawable.activity_air_bad_bg, shadowOf(background.getBackground()).getCreatedFromResId());
		assertEquals(activity.getResources().getColor(R.color.statue_cha), grade.getCurrentTextColor());
		skins.toggleSkins(5);
		assertEquals(0, skins.getSkinType());
		skins.setSkinType(3);
		assertEquals(R.drawable.activity_air_opt_bg, skins.getCurrentSkinRes());
		assertEquals(R.color.statue_you, skins.getCurrentSkinColorRes());
		skins.setSkinType(1);
		assertEquals(R.drawable.activity_air_good_bg, skins.getCurrentSkinRes());
	}
}
