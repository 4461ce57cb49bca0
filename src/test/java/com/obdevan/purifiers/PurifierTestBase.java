package com.obdevan.purifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import airfilter.AirFilterServer;

import com.calvovik.p2papi;
import com.obdevan.purifiers.activity.AirPurifiersMainActivity;
import com.obdevan.purifiers.activity.AirPurifiersMainNewActivity;
import com.obdevan.purifiers.util.MD5;
import com.obdevan.purifiers.util.SharePreUtil;
import com.obdevan.purifiers.webservice.Configuration;
import com.obdevan.purifiers.webservice.HttpClient;
import com.obdevan.purifiers.webservice.SocketLanUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app on Robolectric with both stand-ins: the AirFilter server in-process (the setting
 * purifiers.server points at it) and the P2P library with its purifier.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PurifierTestBase {
	/** the stand-in purifier's MID */
	protected static final String MID = "PURIFIER0001";
	protected static AirFilterServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AirFilterServer(0, 1);
		System.setProperty("purifiers.server", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void resetSharedState() {
		for (String key : new String[] { "mid", "pass", "pm", "temp", "humidity", "tvoc", "filter", "wifi.ssid",
				"wifi.key", "easylink.ssid", "easylink.key" }) {
			System.clearProperty("purifier." + key);
		}
		Configuration.CONN_STATE = false;
		Configuration.P2P_CONNECT_ID = -1;
		Configuration.DEVICE_ID = null;
		Configuration.CONN_MODULE_MODE = -1;
		Configuration.CONN_MODULE_STATE = 0;
		Configuration.MACHINE_CONN_STATE = false;
		Configuration.MACHINE_LOCKED = false;
		Configuration.USER_ID = null;
		SharePreUtil.midList.clear();
		// a new process: the control screens' polling flags start set
		AirPurifiersMainActivity.getMachineState = true;
		AirPurifiersMainNewActivity.getMachineState = true;
		PruifiersApplication.activities.clear();
	}

	/** Lets the background work of the test end, as it would with its process. */
	@After
	public void endBackgroundWork() throws Exception {
		AirPurifiersMainActivity.getMachineState = false;
		AirPurifiersMainNewActivity.getMachineState = false;
		FutureTask<Void> marker = new FutureTask<>(() -> null);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(90, TimeUnit.SECONDS);
	}

	/** Closes a screen; its timers must have stopped with it. */
	protected static void close(ActivityController<? extends Activity> screen) throws Exception {
		screen.pause().stop().destroy();
		for (Field field : screen.get().getClass().getDeclaredFields()) {
			if (field.getType() == Timer.class) {
				field.setAccessible(true);
				try {
					((Timer) field.get(screen.get())).schedule(new TimerTask() {
						@Override
						public void run() {
						}
					}, 0);
					fail(field.getName() + " still runs after the screen closed");
				} catch (IllegalStateException cancelled) {
					// what a stopped timer answers
				}
			}
		}
	}

	/** Runs the main looper for the given seconds. */
	protected static void idle(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Runs the main looper until the condition holds, at most the given seconds. */
	protected static void waitFor(String what, int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	protected static void waitForToast(int seconds, String text) {
		waitFor("toast " + text, seconds, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until the activity starts the given screen, and starts it from that intent. */
	protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> to, int seconds) {
		Intent[] next = new Intent[1];
		waitFor(to.getSimpleName(), seconds, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
				&& to.getName().equals(next[0].getComponent().getClassName()));
		return Robolectric.buildActivity(to, next[0]).setup();
	}

	protected static void assertNextActivity(Activity from, Class<?> to) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), next == null ? null : next.getComponent().getClassName());
	}

	/** The bytes given, followed by their XOR as the check byte. */
	protected static byte[] frame(int... bytes) {
		byte[] frame = new byte[bytes.length + 1];
		for (int i = 0; i < bytes.length; i++) {
			frame[i] = (byte) bytes[i];
			frame[bytes.length] ^= frame[i];
		}
		return frame;
	}

	/** Sends a command to the stand-in purifier on a connection of the test's own; returns the reply. */
	protected static int[] sendToPurifier(int command) {
		int id = p2papi.P2PGetConnID();
		try {
			p2papi.P2PConnectModule((short) 0, MID, "admin", id);
			byte[] frame = frame(0xAA, 0x55, 2, command);
			p2papi.P2PWrite(id, frame, frame.length);
			byte[] reply = new byte[60];
			int length = p2papi.P2PRead(id, reply, reply.length, 1000);
			return SocketLanUtil.receiverMes(Arrays.copyOf(reply, Math.max(length, 0)));
		} finally {
			p2papi.P2PFreeConnID(id);
		}
	}

	/** The stand-in's state: [24, power, mode, speed, grade, sign, temperature, humidity, lock]. */
	protected static int[] purifierState() {
		return sendToPurifier(Configuration.CMD_GET_ALL_MACHINE_STATE);
	}

	/** Registers a user on the server, binds the machines to it and returns the user's id. */
	protected static String registerUser(String phone, String password, String... machines) throws Exception {
		HttpClient http = new HttpClient();
		Map<String, String> form = new HashMap<>();
		form.put("phone", phone);
		http.post(server.url() + "/AirFilter/sendvalidatecode.do", form);
		form.put("validateCode", http.getRes().getJSONBody().getString("validateCode"));
		form.put("username", phone);
		form.put("password", MD5.getMD5String(MD5.getMD5String(password)));
		http.post(server.url() + "/AirFilter/saveAppUser.do", form);
		form.put("password", MD5.getMD5String(password));
		http.post(server.url() + "/AirFilter/applogin.do", form);
		String userId = http.getRes().getJSONBody().getJSONObject("user").getString("id");
		for (String machine : machines) {
			form.put("machineno", machine);
			http.post(server.url() + "/AirFilter/service/machineregister.do", form);
			form.put("machineNo", machine);
			form.put("userId", userId);
			http.post(server.url() + "/AirFilter/service/machinebind.do", form);
		}
		return userId;
	}
}
