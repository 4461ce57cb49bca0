/*
 * Connects the phone to the bound air purifier over a P2P link, reads whether it is running, and
 * opens the main screen once it is on. The connect tasks store the connection ID, mode and state
 * in static Configuration fields that the other tasks and screens share. A failed first attempt
 * starts a timer that posts to the handler, and each message starts one connect-only attempt.
 * Every attempt raises getPurifiersTimes; when it passes 3 the screen goes offline and the button
 * reconnects instead of sending the start command. A successful connect runs
 * GetAirPurifiersStatusTask, and a running machine opens the main screen.
 */
package com.obdevan.purifiers.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovik.p2papi;
import com.obdevan.purifiers.ActivityBase;
import com.obdevan.purifiers.AsyncTask;
import com.obdevan.purifiers.PruifiersApplication;
import com.obdevan.purifiers.R;
import com.obdevan.purifiers.util.MyLog;
import com.obdevan.purifiers.util.SharePreUtil;
import com.obdevan.purifiers.webservice.Configuration;
import com.obdevan.purifiers.webservice.SocketLanUtil;

import java.util.Timer;
import java.util.TimerTask;

 /**连接空气净化器页面
 *
 */
public class AirPurifiersOpenActivity extends ActivityBase implements
		View.OnClickListener {

	/**
	 * The views are bound in initView before any task starts, because the tasks' result handlers
	 * restyle the button and set the status text.
	 */
	private ImageView airpurifiersopen_btn,back,airpurifiers_bound;
	private TextView airpurifiers_statue;
	PruifiersApplication pruifiersApplication;
	/**
	 * Static, so the count is shared by every instance. It is reset when the screen opens and
	 * when the button is tapped while offline.
	 */
	private static int getPurifiersTimes = 0;
	/** 是否离线状态    默认在线 */
	private boolean 							isLixian=false;

	/**
	 * The views must be bound before init, since init starts the first connect task at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airpurifiersopen);
		pruifiersApplication = PruifiersApplication.getInstance();
		PruifiersApplication.activities.add(this);
		initView();

		init();
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.back);
		airpurifiersopen_btn = (ImageView) findViewById(R.id.airpurifiersopen_btn);
		airpurifiers_bound = (ImageView) findViewById(R.id.airpurifiers_bound);
		airpurifiers_statue = (TextView) findViewById(R.id.airpurifiers_statue); 
		back.setOnClickListener(this);
		airpurifiersopen_btn.setOnClickListener(this);
		airpurifiers_bound.setOnClickListener(this);
	}

	/**
	 * The open button is used in two ways: while offline it retries the connection, otherwise it
	 * sends the start command.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.airpurifiersopen_btn: 
				
				if (isLixian) {
					// The counter is reset so that this reconnect gets the same three timed
					// retries as the first one.
					getPurifiersTimes=0;
					//离线  
					AirPurifiersConnectTask airPurifiersStartTask= new AirPurifiersConnectTask();
					airPurifiersStartTask.execute();
				}else {
					//非离线
					OpenAirPurifiersTask airPurifiersTask = new OpenAirPurifiersTask();
					airPurifiersTask.execute();
				}
				
				break;
			case R.id.back:
				// The connection ID is freed before leaving, as onBackPressed also does.
				SocketLanUtil.FreeConnID(Configuration.P2P_CONNECT_ID);
				finish();
				break;
			case R.id.airpurifiers_bound:
				openActivity(AipPurifierBoundDetialActivity.class);
				break;
			default:
				break;
		}
	}
		
		
	@Override
	protected void onDestroy() {
		// no reconnect is started for a screen that has gone
		task.cancel();
		// A null token removes every pending message, including any the timer queued before it was
		// cancelled. Each such message would otherwise start a connect attempt.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void init() {
		// The counter is static and outlives earlier instances, so it must start from zero here.
		getPurifiersTimes = 0;
		//1. 获取id 
		SocketLanUtil.GetConnID();
		//2. 连接空气净化器
		AirPurifiersConnectTask airPurifiersStartTask= new AirPurifiersConnectTask();
		airPurifiersStartTask.execute();
		// task is given a value here so onDestroy always has a TimerTask to cancel, even when no
		// retry was scheduled.
		task = newConnectRetryTask();
	}

	/** 定时通知handler重新连接空气净化器 */
	private TimerTask newConnectRetryTask() {
		// A TimerTask can be scheduled only once, and Timer.schedule rejects a task that was
		// cancelled, so every retry round needs a new one.
		return new TimerTask() {
			@Override
			public void run() {
				// The handler does not check what, so each message starts one connect-only
				// attempt. The message is sent from the Timer thread, and the handler runs it on
				// the thread that created it.
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		SharePreUtil preUtil = new SharePreUtil(this);
		// If no purifier is bound, the connection is freed, all modules are disconnected and the
		// screen closes, even though onCreate has already started connecting.
		if (preUtil.getMid1() == null) {
			showToastLong("当前净化器为空,请先绑定净化器");
			p2papi.P2PFreeConnID(Configuration.P2P_CONNECT_ID);
			p2papi.P2PDisconnectAllModules();
			Configuration.CONN_STATE = false;
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super finishes the screen first, and the connection ID is then freed.
		SocketLanUtil.FreeConnID(Configuration.P2P_CONNECT_ID);
	}
	
	
	/** 通过连接  4. 获取净化器状态 */
    public class GetAirPurifiersStatusTask extends AsyncTask<String, Void, int[]>{

    	/**
    	 * Each pass sends the get-all-state command. A non-null reply sets i to 5, so the loop
    	 * ends after that pass's one-second sleep. For example, a reply on the first try returns
    	 * after about 1 s, and five failures return null after about 5 s.
    	 */
    	@Override
		protected int[] doInBackground(String... params) {

			int[] deviceCurrentType = null;
			// 5次重试
			for (int i = 0; i < 5; i++) {
				deviceCurrentType = SocketLanUtil.initMes_5(Configuration.CMD_GET_ALL_MACHINE_STATE);
				if (deviceCurrentType != null) {
					i = 5;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return deviceCurrentType;
		}

		@Override
		protected void onPostExecute(int[] result) {
			super.onPostExecute(result);
			MyLog.i("tao"+result);
			if (result != null && result.length > 1) {
				MyLog.i("tao  result[0]"+result[0]);
				MyLog.i("tao  result[1]"+result[1]);
			}

			// Index 1 is read below, so at least two values are needed. 1 means running, 0 means
			// stopped, and any other value leaves the screen as it is.
			if (result != null && result.length > 1) {
				if (result[1] == 1) {
					// run
					Configuration.MACHINE_CONN_STATE = true;
					Configuration.MESSAGE_LOST_COUNT = 0;
					showToastLong("空气净化器已打开");
					airpurifiers_statue.setText("空气净化器已打开");
					//进入主页面
					openActivity(AirPurifiersMainNewActivity.class);
					
				} else if (result[1] == 0) {
					// not run
					showToastLong("空气净化器已关闭");
					airpurifiers_statue.setText("空气净化器已关闭");
				}
			}
			
		}

    }
    
    /** 开机 0. */
	public class OpenAirPurifiersTask extends AsyncTask<String, Void, int[]> {
		@Override
		protected void onPreExecute() {
			
			showProgressDialog("提示", "正在开启净化器...");
			super.onPreExecute();
			
		}
		/**
		 * The same five-try loop as the status task, but it sends the start command.
		 */
		@Override
		protected int[] doInBackground(String... params) {
			
			int[] deviceCurrentType = null;
			// 5次重试
			for (int i = 0; i < 5; i++) {
				deviceCurrentType = SocketLanUtil.initMes_5(Configuration.CMD_START);
				if (deviceCurrentType != null) {
					i = 5;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return deviceCurrentType;
		}
		@Override
		protected void onPostExecute(int[] result) {
			super.onPostExecute(result);
			hideProgressDialog();
			MyLog.i("tao"+result);
			if (result != null) {
				for (int i = 0; i < result.length; i++) {
					MyLog.i("tao  result[" + i + "]" + result[i]);
				}
			}
			// Only a first value of 1 counts as started. A null result, or any other first value,
			// shows the failure toast.
			if (result != null && result[0] == 1) {
				// 开机成功
				Configuration.MACHINE_CONN_STATE = true;
				Configuration.MESSAGE_LOST_COUNT = 0;
				showToastLong("机器已打开");
				//进入主页面
				openActivity(AirPurifiersMainNewActivity.class);
			} else {
				showToastLong("机器打开失败");
			}
		}
	}
	
	    /** 3.（连接上空气净化器之后的操作）并获取空气净化器状态 */
	    public class AirPurifiersConnectTask extends AsyncTask<String, Void, Boolean> {
	    	
	    	@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressDialog("提示", "正在获取空气净化器连接状态...");
			}
	    	
			@Override
			protected Boolean doInBackground(String... params) {
				// Because CONN_STATE is cleared here, the branch below always runs and each
				// execution makes a fresh attempt.
				Configuration.CONN_STATE = false;
				if (!Configuration.CONN_STATE) {
					// 如果没有连上 
					// Reset first so a stale mode from an earlier connection is not taken as
					// success when no connection ID was obtained.
					Configuration.CONN_MODULE_MODE = -1;
					// The ID taken before (by init) is freed, so that each attempt holds one ID.
					if (Configuration.P2P_CONNECT_ID >= 0) {
						SocketLanUtil.FreeConnID(Configuration.P2P_CONNECT_ID);
					}
					// 0.获取连接id
					SocketLanUtil.GetConnID();
					// A negative ID means none was obtained. The connect call is skipped, the mode
					// stays -1 and the task returns false.
					if (Configuration.P2P_CONNECT_ID >= 0) {
						Configuration.CONN_MODULE_MODE = -1;
						
						// The returned mode decides success through the 1 to 3 check below.
						Configuration.CONN_MODULE_MODE = p2papi.P2PConnectModule((short) 7755,
						Configuration.DEVICE_ID, 
						Configuration.DEVICE_PASS,
						Configuration.P2P_CONNECT_ID);
						MyLog.i("Configuration.7755  =7755");
						MyLog.i("Configuration.DEVICE_ID ="+ Configuration.DEVICE_ID);
						MyLog.i("Configuration.P2P_CONNECT_ID ="+ Configuration.P2P_CONNECT_ID);
						MyLog.i("Configuration.CONN_MODULE_MODE ="+ Configuration.CONN_MODULE_MODE);
					}
					// 返回1~3表示连接成功
					if (Configuration.CONN_MODULE_MODE >= 1
							&& Configuration.CONN_MODULE_MODE <= 3) {
						Configuration.CONN_STATE = true;
						Configuration.MACHINE_CONN_STATE = true;

					}
				} 
				return Configuration.CONN_STATE;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				MyLog.i("tao"+result);
				
				// The count rises on success and on failure alike.
				getPurifiersTimes = getPurifiersTimes + 1;
				hideProgressDialog();
				
				if (result) {
					isLixian=false;
					airpurifiersopen_btn.setBackgroundResource(R.drawable.airpurifiersopen_btn_style);
					
					 // 4.获取空气净化器状态
					GetAirPurifiersStatusTask airPurifiersStatusTask= new GetAirPurifiersStatusTask();
					airPurifiersStatusTask.execute();

	
				} else {
					// Timer fires at 2, 4 and 6 seconds and is cancelled at 7 seconds, so three
					// reconnects run. Each of them increases the counter.
					if (getPurifiersTimes <= 3) {
					// 每2秒重新连接一次，6秒后停止
					try {
						task = newConnectRetryTask();
						// Each round uses its own Timer, and the thread below cancels it after 7
						// seconds, which ends the periodic runs.
						final Timer timer = new Timer();
						timer.schedule(task, 2000L, 2000L);
						new Thread() {
							@Override
							public void run() {
								try {
									sleep(7000L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								timer.cancel();
							}
						}.start();
					} catch (Exception e1) {
					}
					} else {
					// Offline mode: isLixian makes the open button reconnect, and the button gets
					// the offline image.
					showToastLong("空气净化器已离线");
					airpurifiers_statue.setText("重新连接净化器");
					isLixian=true;
					SocketLanUtil.FreeConnID(Configuration.P2P_CONNECT_ID);
					airpurifiersopen_btn.setBackgroundResource(R.drawable.airpurifiersopen_btn_btn);
				
					}
				}
			}
		}

	    /** 通过连接  2. 获取净化器状态 */
	    public class AirPurifiersConnectOnlyTask extends AsyncTask<String, Void, Boolean> {
	    	
	    	@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressDialog("提示", "正在获取空气净化器连接状态...");
			}
	    	
			/**
			 * Runs the same connect steps as AirPurifiersConnectTask. It is started only by the
			 * handler, and its result handler never schedules another timer.
			 */
			@Override
			protected Boolean doInBackground(String... params) {
					//获取p2p连接ID

				Configuration.CONN_STATE = false;
				MyLog.i("Configuration.7755111  =775511");
				if (!Configuration.CONN_STATE) {
					// 如果没有连上 
					Configuration.CONN_MODULE_MODE = -1;
					if (Configuration.P2P_CONNECT_ID >= 0) {
						SocketLanUtil.FreeConnID(Configuration.P2P_CONNECT_ID);
					}
					// 0.获取连接id
					SocketLanUtil.GetConnID();
					if (Configuration.P2P_CONNECT_ID >= 0) {
						Configuration.CONN_MODULE_MODE = -1;
						
						Configuration.CONN_MODULE_MODE = p2papi.P2PConnectModule((short) 7755,
						Configuration.DEVICE_ID,
						Configuration.DEVICE_PASS,
						Configuration.P2P_CONNECT_ID);
						MyLog.i("Configuration.7755  =7755");
						MyLog.i("Configuration.DEVICE_ID ="+ Configuration.DEVICE_ID);
						MyLog.i("Configuration.P2P_CONNECT_ID ="+ Configuration.P2P_CONNECT_ID);
						MyLog.i("Configuration.CONN_MODULE_MODE ="+ Configuration.CONN_MODULE_MODE);
					}
					// 返回1~3表示连接成功
					if (Configuration.CONN_MODULE_MODE >= 1
							&& Configuration.CONN_MODULE_MODE <= 3) {
						Configuration.CONN_STATE = true;
						Configuration.MACHINE_CONN_STATE = true;

					}
				} 
				return Configuration.CONN_STATE;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				MyLog.i("tao"+result);
				
				// This is the same counter that AirPurifiersConnectTask raises, so the retries
				// continue the count from the first attempt.
				getPurifiersTimes = getPurifiersTimes + 1;
				hideProgressDialog();
				
				if (result) {
					isLixian=false;
					airpurifiersopen_btn.setBackgroundResource(R.drawable.airpurifiersopen_btn_style);
					
					 // 4.获取空气净化器状态
					GetAirPurifiersStatusTask airPurifiersStatusTask= new GetAirPurifiersStatusTask();
					airPurifiersStatusTask.execute();

	
				} else {
					// At 3 or less nothing more is done here, because the timer already running
					// sends the next attempt.
					if (getPurifiersTimes <= 3) {
					hideProgressDialog();
					} else {
					showToastLong("空气净化器已离线");
					airpurifiers_statue.setText("重新连接净化器");
					isLixian=true;
					SocketLanUtil.FreeConnID(Configuration.P2P_CONNECT_ID);
					airpurifiersopen_btn.setBackgroundResource(R.drawable.airpurifiersopen_btn_btn);

					}
				}
			}
	    }

    /**
     * Holds the latest retry task. Each failed connect replaces it, and onDestroy cancels the one
     * held here.
     */
    private TimerTask task;
    /**
     * The handler is created when the activity object is built, so it is bound to that thread.
     * handleMessage starts the connect-only task from there.
     */
    Handler handler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		AirPurifiersConnectOnlyTask airPurifiersConnectOnlyTask= new AirPurifiersConnectOnlyTask();
    		airPurifiersConnectOnlyTask.execute();
    	}
    };
    
}
