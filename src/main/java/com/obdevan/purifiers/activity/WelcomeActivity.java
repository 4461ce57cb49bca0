/*
 * Shows a title-less splash screen, logs the application instance, and waits for the start button.
 * The button opens login and finishes this screen, so Back does not return to it.
 */
package com.obdevan.purifiers.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obdevan.purifiers.ActivityBase;
import com.obdevan.purifiers.PruifiersApplication;
import com.obdevan.purifiers.R;

public class WelcomeActivity extends ActivityBase {
	private final int SPLASH_DISPLAY_LENGTH = 1500;
	private Button welcomeStart;

	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; Android throws if it is called
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		Log.i("bai", "PruifiersApplication.getInstance():" + PruifiersApplication.getInstance());
		welcomeStart = (Button) findViewById(R.id.welcomeStart);
		welcomeStart.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openActivity(UserLoginActivity.class);
				finish();
			}
		});


	}
}
