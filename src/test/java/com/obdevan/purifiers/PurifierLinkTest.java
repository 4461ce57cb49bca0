package com.obdevan.purifiers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovik.p2papi;
import com.obdevan.purifiers.activity.AipPurifierBoundDetialActivity;
import com.obdevan.purifiers.activity.AipPurifierUseDetailActivity;
import com.obdevan.purifiers.activity.AirPurifiersMainNewActivity;
import com.obdevan.purifiers.activity.AirPurifiersOpenActivity;
import com.obdevan.purifiers.activity.UserLoginActivity;
import com.obdevan.purifiers.util.SharePreUtil;
import com.obdevan.purifiers.webservice.Configuration;
import com.obdevan.purifiers.webservice.SocketLanUtil;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PurifierLinkTest extends PurifierTestBase {
	private static final String OTHER = "PURIFIER0002";

	private static Activity boundListAfterLogIn(String phone) throws Exception {
		registerUser(phone, "secret1", MID, OTHER);
		Activity login = Robolectric.setupActivity(UserLoginActivity.class);
		((EditText) login.findViewById(R.id.user_login_input_user)).setText(phone);
		((EditText) login.findViewById(R.id.user_login_input_pwd)).setText("secret1");
		login.findViewById(R.id.user_login_loginbtn).performClick();
		return follow(login, AipPurifierBoundDetialActivity.class, 10).get();
	}

	private static String machineAt(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.airpurifiers_ids_value))
				.getText().toString();
	}

	@Test
	public void boundListThenConnectAndPowerOn() throws Exception {
		Activity bound = boundListAfterLogIn("13900000001");
		ListView list = bound.findViewById(R.id.airpurifiers_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(MID, machineAt(list, 0));
		assertEquals(OTHER, machineAt(list, 1));

		shadowOf(list).performItemClick(0);
		Activity open = follow(bound, AirPurifiersOpenActivity.class, 5).get();
		TextView statue = open.findViewById(R.id.airpurifiers_statue);
		waitFor("purifier off", 15, () -> "空气净化器已关闭".equals(statue.getText().toString()));

		open.findViewById(R.id.airpurifiersopen_btn).performClick();
		ActivityController<AirPurifiersMainNewActivity> main = follow(open, AirPurifiersMainNewActivity.class, 15);
		assertEquals(1, purifierState()[1]);
		close(main);
	}

	@Test
	public void aPurifierThatDoesNotAnswerEndsOffline() throws Exception {
		new SharePreUtil(RuntimeEnvironment.getApplication()).setMid1("NOTHERE0001");
		Configuration.DEVICE_ID = "NOTHERE0001";
		ActivityController<AirPurifiersOpenActivity> screen = Robolectric.buildActivity(AirPurifiersOpenActivity.class)
				.setup();
		Activity open = screen.get();
		waitForToast(20, "空气净化器已离线");
		assertEquals("重新连接净化器", ((TextView) open.findViewById(R.id.airpurifiers_statue)).getText().toString());

		// tapping tries again; leaving after that failure stops the retries
		open.findViewById(R.id.airpurifiersopen_btn).performClick();
		waitFor("attempt failed", 10, () -> !ShadowDialog.getLatestDialog().isShowing());
		int dialogs = ShadowDialog.getShownDialogs().size();
		close(screen);
		idle(7);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	/** Opens the connect screen for the purifier and waits for the outcome. */
	private static ActivityController<AirPurifiersOpenActivity> openConnectScreen(String outcome) {
		ActivityController<AirPurifiersOpenActivity> screen = Robolectric.buildActivity(AirPurifiersOpenActivity.class)
				.setup();
		waitForToast(20, outcome);
		ShadowToast.reset();
		return screen;
	}

	@Test
	public void eachVisitHoldsOneConnectionAndNoFreeConnectionMeansOffline() throws Exception {
		new SharePreUtil(RuntimeEnvironment.getApplication()).setMid1(MID);
		Configuration.DEVICE_ID = MID;
		// the stand-in has eight connection ids
		for (int visit = 0; visit < 9; visit++) {
			ActivityController<AirPurifiersOpenActivity> screen = openConnectScreen("空气净化器已关闭");
			screen.get().onBackPressed();
			close(screen);
		}
		// other links hold every id: the screen must not take the earlier connection for this one
		while (p2papi.P2PGetConnID() >= 0) {
		}
		openConnectScreen("空气净化器已离线");
	}

	@Test
	public void unbindingEachPurifierEmptiesTheList() throws Exception {
		Activity bound = boundListAfterLogIn("13900000002");
		ListView list = bound.findViewById(R.id.airpurifiers_list);
		for (int left = 1; left >= 0; left--) {
			list.getAdapter().getView(left, null, list).findViewById(R.id.unbound).performClick();
			final int expected = left;
			waitFor("unbound", 10, () -> list.getAdapter().getCount() == expected);
		}
		assertEquals(Collections.emptyList(), server.bindsOf("13900000002"));
		assertEquals(Collections.emptyList(), SharePreUtil.getMidList());
	}

	@Test
	public void filterDetailShowsTheHoursLeft() {
		System.setProperty("purifier.filter", "777");
		new SharePreUtil(RuntimeEnvironment.getApplication()).setMid1(MID);
		Configuration.DEVICE_ID = MID;
		Activity open = Robolectric.setupActivity(AirPurifiersOpenActivity.class);
		TextView statue = open.findViewById(R.id.airpurifiers_statue);
		waitFor("connected", 15, () -> "空气净化器已关闭".equals(statue.getText().toString()));

		Activity detail = Robolectric.setupActivity(AipPurifierUseDetailActivity.class);
		TextView hours = detail.findViewById(R.id.airpurifiersuserdetail_time_value);
		waitFor("filter hours", 10, () -> "剩余777小时".equals(hours.getText().toString()));
	}

	@Test
	public void repliesAreReadByLengthAndSign() {
		assertArrayEquals(new int[] { 1 }, SocketLanUtil.receiverMes(frame(0xAA, 0x55, 2, 1)));
		assertArrayEquals(new int[] { 14, 45 }, SocketLanUtil.receiverMes(frame(0xAA, 0x55, 3, 14, 45)));
		assertArrayEquals(new int[] { 12, -5 }, SocketLanUtil.receiverMes(frame(0xAA, 0x55, 4, 12, 1, 5)));
		assertArrayEquals(new int[] { 12, 5 }, SocketLanUtil.receiverMes(frame(0xAA, 0x55, 4, 12, 0, 5)));
		assertArrayEquals(new int[] { 10, 456 }, SocketLanUtil.receiverMes(frame(0xAA, 0x55, 4, 10, 1, 200)));
		assertArrayEquals(new int[] { 24, 1, 3, 2, 1, 1, 4, 40, 0 },
				SocketLanUtil.receiverMes(frame(0xAA, 0x55, 10, 24, 1, 3, 2, 1, 1, 4, 40, 0)));
		byte[] badXor = frame(0xAA, 0x55, 2, 1);
		badXor[4] ^= 1;
		assertNull(SocketLanUtil.receiverMes(badXor));
		assertNull(SocketLanUtil.receiverMes(frame(0xAA, 0x55, 9, 1)));
	}
}
