/*
 * Runs the login and register screens under Robolectric against the shared test server. Each test
 * types into fields and taps buttons, then checks the latest toast, the next started activity and
 * what Configuration and SharePreUtil hold. Results that depend on a server reply are checked only
 * after waiting for the toast that reply brings; refusals the screen makes itself are checked at
 * once.
 */
package com.obdevan.purifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import airfilter.AirFilterServer;

import com.obdevan.purifiers.activity.AipPurifierBoundDetialActivity;
import com.obdevan.purifiers.activity.IntroStartActivity;
import com.obdevan.purifiers.activity.UserLoginActivity;
import com.obdevan.purifiers.activity.UserRegisterActivity;
import com.obdevan.purifiers.util.SharePreUtil;
import com.obdevan.purifiers.webservice.Configuration;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends PurifierTestBase {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static Activity logIn(String user, String password, boolean remember) {
		Activity login = Robolectric.setupActivity(UserLoginActivity.class);
		type(login, R.id.user_login_input_user, user);
		type(login, R.id.user_login_input_pwd, password);
		((CheckBox) login.findViewById(R.id.user_login_memorypass)).setChecked(remember);
		login.findViewById(R.id.user_login_loginbtn).performClick();
		return login;
	}

	/**
	 * The code goes into user_regist_input_mail and the form is not submitted, so a caller can
	 * first fetch a real code.
	 */
	private static Activity fillRegister(String phone, String password, String again, String code) {
		Activity register = Robolectric.setupActivity(UserRegisterActivity.class);
		type(register, R.id.user_regist_input_username, phone);
		type(register, R.id.user_regist_input_password, password);
		type(register, R.id.user_regist_input_passwordsure, again);
		type(register, R.id.user_regist_input_mail, code);
		return register;
	}

	/** Submits the register form as given and checks the toast that refuses it. */
	private static void assertRegisterRefused(String toast, String phone, String password, String again, String code) {
		// Nothing is awaited before the check, so each refusal must appear at once, before any
		// server call.
		fillRegister(phone, password, again, code).findViewById(R.id.user_regist_btn).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** Taps the get-code button and returns the code that reaches the phone. */
	private static String requestCode(Activity register) {
		register.findViewById(R.id.user_regist_getmsg).performClick();
		// Configuration.VALIDATECODE is read only after the code-sent toast, once the reply has
		// set it.
		waitForToast(10, "验证码已发送");
		return Configuration.VALIDATECODE;
	}

	/**
	 * Registering with the sent code returns to login; with no purifier bound, the log-in then
	 * opens the IntroStartActivity guide and sets USER_ID.
	 */
	@Test
	public void registerThenLogInOpensTheAddPurifierGuide() {
		Activity register = fillRegister("13800000001", "secret1", "secret1", "");
		type(register, R.id.user_regist_input_mail, requestCode(register));
		register.findViewById(R.id.user_regist_btn).performClick();
		waitForToast(10, "注册成功过请直接登录");
		assertNextActivity(register, UserLoginActivity.class);

		Activity login = logIn("13800000001", "secret1", false);
		waitForToast(10, "登录成功");
		assertNextActivity(login, IntroStartActivity.class);
		assertNotNull(Configuration.USER_ID);
	}

	/**
	 * Registering with MID binds a purifier, so the log-in opens the bound list; a second user
	 * without one then gets an empty saved list, so nothing of the first user's is carried over.
	 */
	@Test
	public void logInWithABoundPurifierOpensTheBoundList() throws Exception {
		String userId = registerUser("13800000002", "secret2", MID);
		Activity login = logIn("13800000002", "secret2", false);
		waitForToast(10, "登录成功");
		assertNextActivity(login, AipPurifierBoundDetialActivity.class);
		assertEquals(userId, Configuration.USER_ID);

		// another user with no purifier: the next screen finds no purifier left from the first
		registerUser("13800000012", "secret2");
		Activity other = logIn("13800000012", "secret2", false);
		waitFor("second log-in", 10, () -> shadowOf(other).getNextStartedActivity() != null);
		// The util is constructed before its static getMidList is read.
		new SharePreUtil(other);
		assertEquals(Collections.emptyList(), SharePreUtil.getMidList());
	}

	/**
	 * An empty name or password is refused on the screen, and a wrong password fails at the
	 * server; a remembered success refills name, password and checkbox on the next login screen.
	 */
	@Test
	public void logInRulesAndRememberedPassword() throws Exception {
		registerUser("13800000003", "secret3");
		logIn("", "secret3", false);
		assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
		Activity noPassword = logIn("13800000003", "", false);
		assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(noPassword).getNextStartedActivity());

		Activity wrong = logIn("13800000003", "wrong99", false);
		waitForToast(10, "登录失败");
		assertNull(shadowOf(wrong).getNextStartedActivity());

		logIn("13800000003", "secret3", true);
		waitForToast(10, "登录成功");
		Activity again = Robolectric.setupActivity(UserLoginActivity.class);
		assertEquals("13800000003", ((EditText) again.findViewById(R.id.user_login_input_user)).getText().toString());
		assertEquals("secret3", ((EditText) again.findViewById(R.id.user_login_input_pwd)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.user_login_memorypass)).isChecked());

		// a failed log-in is not remembered; one without remembering forgets the remembered one
		logIn("13800000003", "wrong99", true);
		waitForToast(10, "登录失败");
		assertEquals("secret3", ((EditText) Robolectric.setupActivity(UserLoginActivity.class)
				.findViewById(R.id.user_login_input_pwd)).getText().toString());
		// Reset so the success toast from the earlier log-in cannot satisfy the wait below.
		ShadowToast.reset();
		logIn("13800000003", "secret3", false);
		waitForToast(10, "登录成功");
		Activity forgotten = Robolectric.setupActivity(UserLoginActivity.class);
		assertEquals("", ((EditText) forgotten.findViewById(R.id.user_login_input_pwd)).getText().toString());
		assertFalse(((CheckBox) forgotten.findViewById(R.id.user_login_memorypass)).isChecked());
	}

	/**
	 * Each form changes one field of a valid one, so its toast names that check: five characters
	 * are refused as too short and thirteen as too long, while the seven-character passwords used
	 * elsewhere pass.
	 */
	@Test
	public void registerChecks() throws Exception {
		assertRegisterRefused("请输入用户名", "", "secret4", "secret4", "123456");
		assertRegisterRefused("请输入密码", "13800000004", "", "", "123456");
		assertRegisterRefused("请输入验证码", "13800000004", "secret4", "secret4", "");
		assertRegisterRefused("请输入大于6位密码", "13800000004", "abc12", "abc12", "123456");
		assertRegisterRefused("请输入少于12位密码", "13800000004", "abcdefgh12345", "abcdefgh12345", "123456");
		assertRegisterRefused("两次输入的密码不一致", "13800000004", "secret4", "secret5", "123456");

		// a wrong code, then a name that is taken: the server refuses and the screen starts again
		Activity register = fillRegister("13800000004", "secret4", "secret4", "");
		String code = requestCode(register);
		// Picks a code that cannot be the sent one: if the server sent 000000 the test types
		// 111111, otherwise 000000.
		type(register, R.id.user_regist_input_mail, code.equals("000000") ? "111111" : "000000");
		register.findViewById(R.id.user_regist_btn).performClick();
		waitForToast(10, "注册失败请重新注册");
		assertNextActivity(register, UserRegisterActivity.class);
		assertNull(new SharePreUtil(register).getPassword());

		registerUser("13800000005", "secret5");
		Activity taken = fillRegister("13800000005", "secret5", "secret5", "");
		type(taken, R.id.user_regist_input_mail, requestCode(taken));
		// Reset so the refusal toast of the wrong-code attempt cannot satisfy the wait for this
		// one.
		ShadowToast.reset();
		taken.findViewById(R.id.user_regist_btn).performClick();
		waitForToast(10, "注册失败请重新注册");
	}

	/**
	 * No dialog appears against the shared server; the sleep gives the check's thread time to
	 * post, and idling the main looper runs what it posted. A second server reporting a newer
	 * version then brings a dialog whose download button views that server's apk URL.
	 */
	@Test
	public void updateCheckOffersANewerVersionOnly() throws Exception {
		Robolectric.setupActivity(UserLoginActivity.class);
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		AirFilterServer newer = new AirFilterServer(0, 2);
		System.setProperty("purifiers.server", newer.url());
		try {
			Activity login = Robolectric.setupActivity(UserLoginActivity.class);
			waitFor("update dialog", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent view = shadowOf(login).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(newer.url() + "/download/purifiers-2.apk", view.getDataString());
		} finally {
			// Restored in finally so later tests reach the shared server even when an assertion
			// above fails.
			System.setProperty("purifiers.server", server.url());
			newer.stop();
		}
	}
}
