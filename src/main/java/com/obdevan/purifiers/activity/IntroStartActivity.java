/*
 * Opening guide screen for adding a purifier: back closes it and OK opens IntrointoAPWifi. It
 * stores itself in the static instance field and in the application's activity list.
 */
package com.obdevan.purifiers.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obdevan.purifiers.ActivityBase;
import com.obdevan.purifiers.PruifiersApplication;
import com.obdevan.purifiers.R;

/**添加净化器引导开始页面*/
public class IntroStartActivity extends ActivityBase {
	
	/**
	 * Static reference to the latest instance. It is overwritten on every onCreate and cleared
	 * when that instance is destroyed.
	 */
	public static Activity instance;
	
	private ImageView back;
	
	private ImageView ok_btn;
	
	/** 退出时间 */
	private long 				mExitTime;
	private PruifiersApplication pruifiersApplication;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introstart);
		// Overwrites any earlier instance, so the field always points to the newest screen.
		instance = this;
		pruifiersApplication = PruifiersApplication.getInstance();
		PruifiersApplication.activities.add(this);
		ok_btn = (ImageView) findViewById(R.id.ok_btn);
		back = (ImageView) findViewById(R.id.back);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			    finish();
			}
		});
		ok_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			   openActivity(IntrointoAPWifi.class);
			}
		});
	}
	
	
	
    @Override
    protected void onDestroy() {
        // The field is cleared only when it still points to this screen, so a newer instance that
        // registered first is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override  
    public void onBackPressed() {  
        super.onBackPressed();  
        finish();
    }
}
