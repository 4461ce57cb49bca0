package com.obdevan.purifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvovik.p2papi;
import com.obdevan.purifiers.activity.UserLoginActivity;
import com.obdevan.purifiers.activity.WelcomeActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends PurifierTestBase {

	@Test
	public void startInitialisesTheAppAndStartOpensTheLogin() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof PruifiersApplication);
		assertEquals(PruifiersApplication.getInstance(), RuntimeEnvironment.getApplication());
		// P2PInit has run: the stand-in's server link answers and every connection id is free
		assertEquals(0, p2papi.P2PConnectServer());
		assertEquals(0, p2papi.P2PGetConnID());

		Activity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		welcome.findViewById(R.id.welcomeStart).performClick();
		assertNextActivity(welcome, UserLoginActivity.class);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void uncaughtExceptionLeavesACrashFile() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("purifier test crash");
		});
		thread.start();
		thread.join();
		File[] crashes = files.listFiles((dir, name) -> name.startsWith("crash-"));
		assertEquals(1, crashes.length);
		String text = new String(java.nio.file.Files.readAllBytes(crashes[0].toPath()));
		assertTrue(text, text.contains("IllegalStateException: purifier test crash"));
	}
}
