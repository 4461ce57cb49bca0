/*
 * Shows an intro screen: the ok image opens the Wi-Fi intro step, and the back image or the Back
 * key closes this screen. On creation the activity stores itself in the static IntroStartActivity
 * field and adds itself to PruifiersApplication.activities.
 */
package com.obdevan.purifiers.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obdevan.purifiers.ActivityBase;
import com.obdevan.purifiers.PruifiersApplication;
import com.obdevan.purifiers.R;

public class YLIntroStartActivity extends ActivityBase {
    public static Activity IntroStartActivity;

    private ImageView ok_btn;
    private ImageView back;
    private PruifiersApplication pruifiersApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introstart);
        // Overwritten on every onCreate, so the static field always points at the most recently
        // created instance.
        IntroStartActivity = this;
        pruifiersApplication = PruifiersApplication.getInstance();
        // Added on each creation; nothing in this class removes it from the list.
        PruifiersApplication.activities.add(this);

        ok_btn = (ImageView) findViewById(R.id.ok_btn);
        back = (ImageView) findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This screen is not finished here, so it stays under the Wi-Fi step on the back
                // stack.
                openActivity(IntrointoYLWifiActivity.class);
            }
        });
    }

    private long mExitTime;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
