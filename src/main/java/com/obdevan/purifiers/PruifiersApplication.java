/*
 * Application subclass that stores itself in a static singleton on creation and starts p2p, the
 * crash handler and logcat capture. A static activity list lets exitApp finish every registered
 * activity before ending the process.
 */
package com.obdevan.purifiers;

import android.app.Activity;
import android.app.Application;

import com.obdevan.purifiers.exception.CrashHandler;
import com.obdevan.purifiers.util.LogcatHelper;
import com.obdevan.purifiers.util.MyLog;
import com.obdevan.purifiers.webservice.SocketLanUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 对Application的扩展
 *
 */
public class PruifiersApplication extends Application {
	public static List<Activity> activities = new ArrayList<Activity>();

	private String TAG="PruifiersApplication";
	private boolean isDownload=false;
	    /**
	     * 保证退出应用时，将进程中的Activity都finish掉
	     */
	    public void exitApp()
	    {
	        for(int i=0;i<activities.size();i++)
	        {
	            activities.get(i).finish();
	        }
	        // Ends the process right after the finish calls, so the activity list is not cleared
	        // here.
	        System.exit(0);
	    }
	
	private static PruifiersApplication mApplication;//定义一个Application对象
	/**
	 * 获取Application的对象
	 */
	public static synchronized PruifiersApplication getInstance() {
		// Returns null until onCreate has run.
		return mApplication;
	}
	public boolean isDownload() {
		return isDownload;
	}

	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		MyLog.i("baiPruifiersApplication onCreate()");
		mApplication = (PruifiersApplication) getApplicationContext();
		
		//初始化p2p，用于局域网连接
		SocketLanUtil.initP2P();
		//连接服务器，局域网连接时要连接服务器
		SocketLanUtil.ConnectServer();
		
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		LogcatHelper.getInstance(this).start();
		
		try {
			// Class.forName loads and initialises AsyncTask here, running its static initialisers
			// during application start.
			Class.forName("com.obdevan.purifiers.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onTerminate() {
		SocketLanUtil.P2PEasyLinkStop();
	}
	

	
	

}
