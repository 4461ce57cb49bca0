/*
 * Shows and controls one air purifier: the screen displays PM2.5, air level, temperature,
 * humidity, fan speed, mode, timer and lock state, and its buttons send commands to the device.
 * Readings arrive through a chain of tasks. refresh() starts the full-status task, its completion
 * starts the PM task, that one starts the remaining-time task, and that one may start a one-off
 * remaining-time poll; a Timer repeats refresh(). Button handlers send commands on worker threads
 * through SocketLanUtil.initMes_5 and post the reply's first value to backHandler, which updates
 * the UI and then redraws the lock icon. The static getMachineState flag, cleared in onPause and
 * onDestroy, stops the status tasks, the upload loop and the unlock loop. Connection, lock and
 * loss-count state live in static Configuration fields shared with other code.
 */
package com.obdevan.purifiers.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvovik.p2papi;
import com.obdevan.purifiers.ActivityBase;
import com.obdevan.purifiers.AsyncTask;
import com.obdevan.purifiers.PruifiersApplication;
import com.obdevan.purifiers.R;
import com.obdevan.purifiers.model.UIHelper;
import com.obdevan.purifiers.util.MyLog;
import com.obdevan.purifiers.util.SharePreUtil;
import com.obdevan.purifiers.util.SkinSettingManager;
import com.obdevan.purifiers.webservice.Configuration;
import com.obdevan.purifiers.webservice.HttpClient;
import com.obdevan.purifiers.webservice.SocketLanUtil;
import com.obdevan.purifiers.widget.SelectTimePopupWindow;
import com.obdevan.purifiers.widget.SelectWspeedPopupWindow;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The handler and tasks are inner classes that reach straight into this activity's views and
 * fields, so they must only touch them while the activity is alive; getMachineState is the guard
 * they check.
 */
@SuppressLint("HandlerLeak")
public class AirPurifiersMainNewActivity extends ActivityBase implements
		View.OnClickListener {

	private ImageView activity_airpurifiersmain_quit_btn;
	private ImageView activity_airpurifiersmain_filter_icon;// 滤网

	private ImageView activity_airpurifiersmain_sleepm_icon;
	private ImageView activity_airpurifiersmain_auto_icon;
	private ImageView activity_airpurifiersmain_germ_icon;
	private ImageView wspeed_icon;
	private ImageView timing_icon;

	/**
	 * Besides being shown, temperature_value, humidity_value, air_statue_value and
	 * pm25_statue_value_text are read back as text by the upload thread, so whatever is displayed
	 * is what gets sent.
	 */
	private TextView pm25_statue_value_text, air_statue_value,
			air_statue_value_text, auto_model, sleep_model, germ_model,
			humidity_value, wspeed_text, temperature_value, timing_text;
	private RelativeLayout air_bg;

	// 获取数据
	private HttpClient httpClient;

	private ImageView air_statue_bg;
	private Animation operatingAnim;
	private boolean isSleepNow = false;
	/**
	 * Static, so once any instance stores a remaining time, later instances in the same process
	 * skip GetParameterandfresh; nothing in this class sets it back to false.
	 */
	private static boolean isGetTime=false;

	private int currentSpeed = 1;// 1-3 风量
	/**
	 * Passed to SelectTimePopupWindow as its starting choice and replaced when the popup replies
	 * with TimeFlag.
	 */
	private int currentSelectTime = 1;
	private Context context;

	private Handler freshhandler = null;
	private TimerTask freshtimerTask = null;
	private Timer freshtimer = new Timer();
	/**
	 * Static and overwritten in init() by network type; the state timer period is ten times this
	 * value.
	 */
	private static int freshTime=3000;// 刷新时间

	private Thread sendToServiceThread;
	private Runnable sendToService;
	private GetAirPurifiersLOCKTask airPurifiersLOCKTask;
	private Handler backHandler;
	private Boolean lock_flag = true;
	private String suodingText = "";
	private String remainingTime = "";

	/**
	 * Public static run flag: true while the activity is resumed. The upload loop, the status
	 * tasks and the unlock loop stop or return early when it is false.
	 */
	public static Boolean getMachineState = true;
	private static int getPurifiersTimes = 0;

	private final int FRESHHANDLERLOCK_FLAG = 10023;

	/**
	 * Periodically calls refresh(); it is cancelled in onDestroy so it does not outlive the
	 * activity.
	 */
	private Timer getMachineStateTimer;
	private TimerTask getMachineStateTimerTask;

	private SelectTimePopupWindow selectTimePopupWindow; // 选择时间
	private SelectWspeedPopupWindow menuWspeedWindow; // 风量选项

	private SharePreUtil sharePreUtil;

	/**
	 * Time of the last back press, used by onKeyDown to require a second press within two seconds.
	 */
	private long mExitTime;

	private PruifiersApplication pruifiersApplication;

	/**
	 * Reused while it has not run; getConnect() replaces it once it has finished, because a task
	 * instance runs only once.
	 */
	AirPurifiersConnectTask airPurifiersConnectTask;

	private SkinSettingManager mSettingManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView() must run before init(), because init() starts the animation on air_statue_bg
		// and the upload thread reads the text views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airpurifiersmain);
		context = this;
		pruifiersApplication = PruifiersApplication.getInstance();
		PruifiersApplication.activities.add(this);

		initView();
		init();
		// mSettingManager is created only after init(), so code inside init() must not use it
		// directly; the handler and task callbacks use it only when later messages and results
		// arrive.
		mSettingManager = new SkinSettingManager(this, air_statue_value,
				pm25_statue_value_text, air_statue_value_text, air_bg,
				auto_model, sleep_model, germ_model);
		mSettingManager.initSkins();
	}

	/**
	 * Given to the speed popup as its click listener; it handles no ids itself, and the chosen
	 * speed comes back through backHandler with SpeedFlag.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			default:
				break;
			}

		}

	};

	/**
	 * 初始化组件
	 */
	private void init() {
		try {
			// Picks the refresh base by network type. Wi-Fi gives 500, so the timer period is 5000
			// ms; any other type gives 1500, so 15000 ms. If there is no active network,
			// getActiveNetworkInfo returns null, the exception is swallowed, and freshTime keeps
			// its old static value (3000 → 30000 ms on first run).
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				// wifi
				freshTime = 500;
			} else {
				freshTime = 1500;
			}

		} catch (Exception e) {
		}
		sharePreUtil = new SharePreUtil(this);

		// Loads the spinning background animation with a linear interpolator so the rotation speed
		// stays constant; onPostExecute of the status task clears it once a poll completes.
		operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.air_statue_bg_anim);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);

		// Created here but started only through getConnect(), when a task result finds no P2P
		// connection id.
		airPurifiersConnectTask = new AirPurifiersConnectTask();

		if (operatingAnim != null) {
			air_statue_bg.startAnimation(operatingAnim);
		}

		airPurifiersLOCKTask = new GetAirPurifiersLOCKTask();

		// The first poll runs at once; the timer below takes over after a 2000 ms delay.
		refresh();


		getMachineStateTimer = new Timer();
		getMachineStateTimerTask = new TimerTask() {

			@Override
			public void run() {
					refresh();
			}
		};
		// refresh() is synchronized because this timer thread and the UI thread (the air_statue_bg
		// click) both call it.
		getMachineStateTimer.schedule(getMachineStateTimerTask, 2000, freshTime*10);

		// 每30分钟发送机器数据到后台服务器
		if (httpClient == null) {
			httpClient = new HttpClient();

			sendToServiceThread = new Thread(sendToService = new Runnable() {

				@Override
				public void run() {

					// The loop ends only when getMachineState is false at the top of an iteration,
					// so after onPause it can still sleep up to one full interval before exiting.
					while (getMachineState) {
						Message msg = new Message();
						Map<String, String> parameter = new HashMap<String, String>();

						// Values are read from the views as displayed, e.g. temperature "-5℃" and
						// humidity "40%" carry their unit text into the request.
						parameter.put("machineNo", sharePreUtil.getMid1());
						parameter.put("temp", temperature_value.getText()
								.toString());
						parameter.put("humidity", humidity_value.getText()
								.toString());
						parameter.put("speed", currentSpeed + "");
						parameter.put("tvoc", air_statue_value.getText()
								.toString());
						parameter.put("pm2_5", pm25_statue_value_text.getText()
								.toString());

						httpClient.post(
								"http://203.0.113.10:9090/AirFilter/service/machinedatasave.do",
								parameter);

						try {
							// Maps the server's status string to a numeric code in msg. A missing
							// or non-JSON reply throws, which is caught and printed, and the loop
							// goes on to its sleep.
							JSONObject jsonObject = httpClient.getRes()
									.getJSONBody();
							if (jsonObject.getString("status").equals("fail")) {
								msg.what = -1;
							} else if (jsonObject.getString("status").equals(
									"success")) {
								msg.what = 1;
							} else if (jsonObject.getString("status").equals(
									"nosendsms")) {
								msg.what = -1;
							} else if (jsonObject.getString("status").equals(
									"phoneisnull")) {
								msg.what = -2;
							} else if (jsonObject.getString("status").equals(
									"userisnull")) {
								msg.what = -3;
							} else if (jsonObject.getString("status").equals(
									"passwordisnull")) {
								msg.what = -4;
							} else if (jsonObject.getString("status").equals(
									"smscodeerror")) {
								msg.what = -5;
							} else if (jsonObject.getString("status").equals(
									"usernameexist")) {
								msg.what = -6;
							} else if (jsonObject.getString("status").equals(
									"exception")) {
								msg.what = -7;
							} else if (jsonObject.getString("status").equals(
									"fail")) {
								msg.what = -8;
							} else {
								msg.what = -100;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// 1000 × 60 × 30 = 1,800,000 ms, i.e. one upload every 30 minutes.
							Thread.sleep(1000 * 60 * 30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}

				}
			});
		}

		// Created on the main thread, so handleMessage runs there and may touch views. Worker
		// threads post device replies here using the reply's first value as msg.what, and the
		// popups post SpeedFlag and TimeFlag.
		backHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Auto mode confirmed: changeStateOfAutoBtn(true) also resets the sleep icon and
				// shows "自动" as the speed text.
				case Configuration.CMD_MODE_AUTO:
					changeStateOfAutoBtn(true);
					setMachineisOpen();
					UIHelper.ToastMessage(getApplicationContext(), "已进入自动模式");
					break;
				// -1000 and -100 are posted by code outside this file; -100 also marks the machine
				// as disconnected so onClick blocks commands.
				case -1000:
					showToastLong("连接机器失败，请机器离线请检查网络或设备已经通电");
					break;
				case -100:
					Configuration.MACHINE_CONN_STATE = false;
					showToastLong("未获取到机器状态，请刷新");
					break;
				// Any of these confirmations counts as proof the link is alive, so the
				// lost-message counter is reset.
				case Configuration.CMD_START:
					Configuration.MACHINE_CONN_STATE = true;
					Configuration.MESSAGE_LOST_COUNT = 0;
					showToastLong("机器已打开");
					break;

				// The machine confirmed shutdown, so the lock flag is cleared and this screen
				// closes.
				case Configuration.CMD_CLOSE:
					Configuration.MACHINE_CONN_STATE = true;
					Configuration.MESSAGE_LOST_COUNT = 0;
					Configuration.MACHINE_LOCKED = false;
					AirPurifiersMainNewActivity.this.finish();
					break;

				// Resets both the sleep and auto icons; the speed text then shows currentSpeed
				// through changeStateOfAutoBtn(false).
				case 3:

					changeStateOfSleepBtn(false);
					changeStateOfAutoBtn(false);
					break;

				// The three speed cases differ only in the value stored; each leaves both special
				// modes, updates the skins and shows e.g. "风量2" for speed 2.
				case Configuration.CMD_SPEECH_1:
					mSettingManager.toggleSkinsAutoModel(false);
					mSettingManager.toggleSkinsSleepModel(false);
					changeStateOfSleepBtn(false);
					changeStateOfAutoBtn(false);
					setMachineisOpen();
					currentSpeed = 1;
					UIHelper.ToastMessage(getApplicationContext(),
							"风速 1档");
					wspeed_text.setText("风量" + currentSpeed);
					break;

				case Configuration.CMD_SPEECH_2:
					mSettingManager.toggleSkinsAutoModel(false);
					mSettingManager.toggleSkinsSleepModel(false);
					changeStateOfSleepBtn(false);
					changeStateOfAutoBtn(false);
					setMachineisOpen();
					currentSpeed = 2;
					UIHelper.ToastMessage(getApplicationContext(),
							"风速 2档");
					wspeed_text.setText("风量" + currentSpeed);
					break;

				case Configuration.CMD_SPEECH_3:
					mSettingManager.toggleSkinsAutoModel(false);
					mSettingManager.toggleSkinsSleepModel(false);
					changeStateOfSleepBtn(false);
					changeStateOfAutoBtn(false);
					setMachineisOpen();
					currentSpeed = 3;
					UIHelper.ToastMessage(getApplicationContext(),
							"风速 3档");
					wspeed_text.setText("风量" + currentSpeed);
					break;

				// The skin manager is switched to sleep and away from auto before the buttons, and
				// changeStateOfSleepBtn(true) forces currentSpeed to 1.
				case Configuration.CMD_MODE_SLEEP: // 睡眠模式
					mSettingManager.toggleSkinsSleepModel(true);
					mSettingManager.toggleSkinsAutoModel(false);
					changeStateOfSleepBtn(true);
					setMachineisOpen();
					UIHelper.ToastMessage(getApplicationContext(), "已进入睡眠模式");
					break;

				// Only confirms the timer; currentSelectTime was already updated when the popup
				// replied with TimeFlag.
				case Configuration.CMD_SET_TIME:// 定时命令返回值
					setMachineisOpen();
					UIHelper.ToastMessage(getApplicationContext(), "定时成功");

					break;

				// arg1 of 0 closes the screen. With no break, execution then continues into case
				// 16 and parses the same arg1 as a mode byte.
				case 15:

					switch (msg.arg1) {
					case 0:
						AirPurifiersMainNewActivity.this.finish();
						break;
					default:
						break;
					}
					// 继续按 arg1 解析模式

				case 16: {
					// arg1 goes through a String into Byte.valueOf, which throws
					// NumberFormatException for values outside -128..127, so only byte-sized
					// values are parsed here.
					int value = msg.arg1;
					String value1 = value + "";
					byte value2 = Byte.valueOf(value1).byteValue();

					// 高4位为模式
					int mode = value2 >> 4;

					// The high four bits select the mode: e.g. arg1 33 (0x21) gives 33 >> 4 = 2,
					// the sleep branch. Other modes change nothing.
					switch (mode) {
					// 自动
					case 1:
						changeStateOfAutoBtn(true);
						setMachineisOpen();
						break;
					// 睡眠
					case 2:
						changeStateOfSleepBtn(true);
						mSettingManager.toggleSkinsSleepModel(true);
						mSettingManager.toggleSkinsAutoModel(false);
						setMachineisOpen();
						break;
					// 风速
					case 3:
						changeStateOfSleepBtn(false);
						changeStateOfAutoBtn(false);
						mSettingManager.toggleSkinsSleepModel(false);
						mSettingManager.toggleSkinsAutoModel(false);

						setMachineisOpen();
						break;
					}
					break;
				}

				case Configuration.CMD_GET_MACHINE_LAST_SET_TIME:// 返回值 定时剩余时间

					// Stored as text in remainingTime; the timer display itself is updated by the
					// status tasks, not here.
					int get_left_set_time = msg.arg1;
					remainingTime = get_left_set_time + "";
					setMachineisOpen();
					break;

				// arg1 of 1 means locked. Any other arg1 unlocks only when arg2 is 0, otherwise
				// the lock state is left as it was.
				case 21:
					Configuration.MESSAGE_LOST_COUNT = 0;
					Configuration.MACHINE_CONN_STATE = true;

					if (msg.arg1 == 1) {
						suodingText = "已锁定";
						Configuration.MACHINE_LOCKED = true;
					} else {
						if (msg.arg2 == 0) {
							suodingText = "已解锁";
							Configuration.MACHINE_LOCKED = false;
						}

					}

					break;
				// Lock (22) and unlock (23) replies, matching the bytes lockPurifiers sends.
				case 22:
					Configuration.MESSAGE_LOST_COUNT = 0;
					Configuration.MACHINE_CONN_STATE = true;
					suodingText = "已锁定";
					Configuration.MACHINE_LOCKED = true;
					break;
				case 23:
					Configuration.MESSAGE_LOST_COUNT = 0;
					Configuration.MACHINE_CONN_STATE = true;
					suodingText = "已解锁";
					Configuration.MACHINE_LOCKED = false;
					break;

				// msg.obj must be an Integer; any other type throws ClassCastException on the main
				// thread.
				case SelectWspeedPopupWindow.SpeedFlag:// 选择风速以后的返回值
					currentSpeed = (Integer) msg.obj;
					changeStateOfAutoBtn(false);
					changeStateOfSleepBtn(false);
					wspeed_text.setText("风量" + currentSpeed);
					break;
				case SelectTimePopupWindow.TimeFlag:// 选择定时以后的返回值
					currentSelectTime = (Integer) msg.obj;
					break;

				default:
					break;

				}
				// Runs after every message, so the lock icon always reflects
				// Configuration.MACHINE_LOCKED, even for cases that did not change it.
				changeStateOfLockBtn(Configuration.MACHINE_LOCKED);

			}
		};

		// Starts the uploader once; onResume restarts or replaces it after it has ended.
		if (!sendToServiceThread.isAlive()) {
			sendToServiceThread.start();
		}

	}

	/**
	 * Binds every view field and routes all clickable icons to onClick; it must run before
	 * anything that reads these fields.
	 */
	private void initView() {
		activity_airpurifiersmain_quit_btn = (ImageView) findViewById(R.id.activity_airpurifiersmain_quit_btn);
		activity_airpurifiersmain_filter_icon = (ImageView) findViewById(R.id.activity_airpurifiersmain_filter_icon);
		pm25_statue_value_text = (TextView) findViewById(R.id.pm25_statue_value_text);
		air_statue_bg = (ImageView) findViewById(R.id.air_statue_bg);
		auto_model = (TextView) findViewById(R.id.auto_model);
		sleep_model = (TextView) findViewById(R.id.sleep_model);
		germ_model = (TextView) findViewById(R.id.germ_model);// 除菌
		humidity_value = (TextView) findViewById(R.id.humidity_value);// 湿度
		temperature_value = (TextView) findViewById(R.id.temperature_value);
		wspeed_text = (TextView) findViewById(R.id.wspeed_text);
		timing_text = (TextView) findViewById(R.id.timing_text);// 定时
		activity_airpurifiersmain_sleepm_icon = (ImageView) findViewById(R.id.activity_airpurifiersmain_sleepm_icon);// 睡眠
		activity_airpurifiersmain_auto_icon = (ImageView) findViewById(R.id.activity_airpurifiersmain_auto_icon);// 自动
		activity_airpurifiersmain_germ_icon = (ImageView) findViewById(R.id.activity_airpurifiersmain_germ_icon);// 除菌
		wspeed_icon = (ImageView) findViewById(R.id.wspeed_icon);// 风量
		timing_icon = (ImageView) findViewById(R.id.timing_icon);// 定时
		air_statue_value = (TextView) findViewById(R.id.air_statue_value);// 空气状态
		air_statue_value_text = (TextView) findViewById(R.id.air_statue_value_text);// 空气状态
		air_bg = (RelativeLayout) findViewById(R.id.air_bg);// 空气背景
		activity_airpurifiersmain_sleepm_icon.setOnClickListener(this);
		activity_airpurifiersmain_auto_icon.setOnClickListener(this);
		activity_airpurifiersmain_germ_icon.setOnClickListener(this);
		wspeed_icon.setOnClickListener(this);
		timing_icon.setOnClickListener(this);
		air_statue_bg.setOnClickListener(this);
		activity_airpurifiersmain_filter_icon.setOnClickListener(this);
		activity_airpurifiersmain_quit_btn.setOnClickListener(this);
	}

	/**
	 * A task instance runs only once, so this keeps a single status poll at a time: execute a
	 * fresh task, replace a finished one, and skip while one is running.
	 */
	private synchronized void refresh() {

		if (AsyncTask.Status.PENDING == airPurifiersLOCKTask.getStatus()) {
			airPurifiersLOCKTask.execute();

		} else {
			if (AsyncTask.Status.RUNNING != airPurifiersLOCKTask.getStatus()) {
				if (AsyncTask.Status.FINISHED == airPurifiersLOCKTask.getStatus()) {
					airPurifiersLOCKTask = new GetAirPurifiersLOCKTask();
					airPurifiersLOCKTask.execute();
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A thread that has already ended cannot be started again, so a stopped upload thread is
		// replaced by a new one.
		try {
			if (!sendToServiceThread.isAlive()) {
				if (sendToServiceThread.getState() == Thread.State.TERMINATED) {
					sendToServiceThread = new Thread(sendToService);
				}
				sendToServiceThread.start();
			}
		} catch (Exception e) {

		}
		// Re-arms the run flag so the timer-driven tasks and restarted threads do work again.
		getMachineState = true;
		lock_flag = true;
	}

	@Override
	protected void onPause() {

		// Stops the spin and clears the run flag; pending tasks see false in onPostExecute and
		// return without touching the UI.
		if (operatingAnim != null) {
			air_statue_bg.clearAnimation();
		}

		getMachineState = false;
		lock_flag = false;

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		MyLog.i("onDestroy");

		// Cancelling the timer stops further refresh() calls; the run flag stops threads that are
		// sleeping.
		getMachineState = false;
		getMachineStateTimer.cancel();
		freshtimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The lock icon works even when the connection flags are false, because lockPurifiers runs
		// before that check.
		if (v.getId() == R.id.activity_airpurifiersmain_germ_icon) {
			lockPurifiers();
			return;
		}
		// Every other command needs both the network link and the machine link marked up;
		// otherwise only a toast is shown.
		if (!Configuration.CONN_STATE || !Configuration.MACHINE_CONN_STATE) {
			showToastLong("请检查网络和机器是否通畅");
		} else {
			switch (v.getId()) {
			case R.id.activity_airpurifiersmain_filter_icon: {
				openActivity(AipPurifierUseDetailActivity.class);
				break;
			}
			case R.id.air_statue_bg:
				// Tapping the air status area restarts the spin and asks for an immediate poll;
				// the task clears the spin when it finishes.
				operatingAnim = AnimationUtils.loadAnimation(this,
						R.anim.air_statue_bg_anim);
				LinearInterpolator lin = new LinearInterpolator();
				operatingAnim.setInterpolator(lin);

				if (operatingAnim != null) {
					air_statue_bg.startAnimation(operatingAnim);
				}
				refresh();

				break;
			case R.id.wspeed_icon:
				// The popup gets backHandler so the chosen speed comes back as a SpeedFlag message
				// with an Integer in obj.
				menuWspeedWindow = new SelectWspeedPopupWindow(
						AirPurifiersMainNewActivity.this, itemsOnClick,
						backHandler, currentSpeed);
				menuWspeedWindow.showAtLocation(
						(View) AirPurifiersMainNewActivity.this
								.findViewById(R.id.air_bg),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;

			case R.id.timing_icon:
				selectTimePopupWindow = new SelectTimePopupWindow(
						AirPurifiersMainNewActivity.this, backHandler,
						currentSelectTime);
				selectTimePopupWindow.showAtLocation(
						(View) AirPurifiersMainNewActivity.this
								.findViewById(R.id.air_bg),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			case R.id.activity_airpurifiersmain_quit_btn:
				// Sends the close command up to five times, two seconds apart. The first non-null
				// reply is posted and i = 5 ends the loop; backHandler closes the screen only if
				// data[0] is CMD_CLOSE.
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < 5; i++) {
							int[] data = SocketLanUtil
									.initMes_5(Configuration.CMD_CLOSE);
							if (data != null) {
								Message msg = new Message();
								msg.what = data[0];
								MyLog.i("dev Configuration.CMD_CLOSE "
										+ data[0]);
								backHandler.sendMessage(msg);
								i = 5;
							}
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();

				break;
			case R.id.activity_airpurifiersmain_sleepm_icon:
				// The icon changes before the device answers, and the sleep, auto and close loops
				// do not check getMachineState. Each reply's data[0] goes to backHandler as
				// msg.what.
				changeStateOfSleepBtn(true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < 5; i++) {
							int[] data = SocketLanUtil
									.initMes_5(Configuration.CMD_MODE_SLEEP);
							if (data != null && data.length > 0) {
								Message msg = new Message();
								msg.what = data[0];
								backHandler.sendMessage(msg);
								i = 5;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();

				break;

			case R.id.activity_airpurifiersmain_auto_icon:
				changeStateOfAutoBtn(true);
				new Thread(new Runnable() {

					@Override
					public void run() {
						for (int i = 0; i < 5; i++) {
							int[] data = SocketLanUtil
									.initMes_5(Configuration.CMD_MODE_AUTO);
							if (data != null && data.length > 0) {
								Message msg = new Message();
								msg.what = data[0];
								backHandler.sendMessage(msg);
								i = 5;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
				break;
			default:
				break;

			}
		}
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		MyLog.i("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// A configuration change restarts the spin only if it was already running, so a finished
		// poll does not start it again.
		if (operatingAnim != null && null != air_statue_bg
				&& operatingAnim.hasStarted()) {
			air_statue_bg.clearAnimation();
			air_statue_bg.startAnimation(operatingAnim);
		}
	}

	public void setMachineisOpen() {
		// Called whenever a reply proves the machine is reachable: it resets the loss counter and
		// marks both the network and machine links as up.
		MyLog.i("setMachineisOpen");
		Configuration.MESSAGE_LOST_COUNT = 0;
		Configuration.MACHINE_CONN_STATE = true;
		Configuration.CONN_STATE = true;
	}

	/*
	 * 返回键退出应用
	 * 
	 * @see com.obdevan.purifiers.ActivityBase#onKeyDown(int,
	 * android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back exits only on a second press within 2000 ms: a press at t shows a toast, and a
		// press at t+1500 calls exitApp. Either way the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				UIHelper.ToastMessage(AirPurifiersMainNewActivity.this,
						"再按一次退出程序");
				mExitTime = System.currentTimeMillis();
			} else {
				pruifiersApplication.exitApp();
				return true;
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This method and changeStateOfAutoBtn call each other only with false, and the false
	 * branches make no further call, so there is no recursion loop.
	 */
	private void changeStateOfSleepBtn(boolean isSleepNow2) {

		if (isSleepNow2) {
			changeStateOfAutoBtn(!isSleepNow2);
			activity_airpurifiersmain_sleepm_icon
					.setBackgroundResource(R.drawable.activity_airpurifiersmain_sleepm_icon_sleep_style);

			// This overrides the text that changeStateOfAutoBtn(false) just set. Sleep always
			// shows and stores speed 1.
			wspeed_text.setText("风量1");

			currentSpeed = 1;
		} else {
			activity_airpurifiersmain_sleepm_icon
					.setBackgroundResource(R.drawable.activity_airpurifiersmain_sleepm_icon_style);

		}

	}

	/**
	 * Auto on shows "自动" and switches the sleep icon off with false, which makes no call back.
	 * Auto off restores the "风量" + currentSpeed text.
	 */
	private void changeStateOfAutoBtn(boolean isAutoNow2) {
		if (isAutoNow2) {
			activity_airpurifiersmain_auto_icon
					.setBackgroundResource(R.drawable.activity_airpurifiersmain_auto_icon_auto_style);

			changeStateOfSleepBtn(!isAutoNow2);
			wspeed_text.setText("自动");
		} else {
			activity_airpurifiersmain_auto_icon
					.setBackgroundResource(R.drawable.activity_airpurifiersmain_auto_icon_style);
			wspeed_text.setText("风量" + currentSpeed);
		}
	}

	/**
	 * Only updates the icon; the lock state itself lives in Configuration.MACHINE_LOCKED.
	 */
	private void changeStateOfLockBtn(boolean isLockNow) {
		if (isLockNow) {
			activity_airpurifiersmain_germ_icon
					.setBackgroundResource(R.drawable.activity_airpurifiersmain_germ_icon_style);
		} else {
			activity_airpurifiersmain_germ_icon
					.setBackgroundResource(R.drawable.activity_airpurifiersmain_germ_icon_lock_style);
		}
	}

	private void lockPurifiers() {

		// The icon is flipped at once, before any reply. MACHINE_LOCKED changes only when
		// backHandler receives the 22 or 23 reply, or when a status poll reports data[8].
		changeStateOfLockBtn(!Configuration.MACHINE_LOCKED);
		if (Configuration.MACHINE_LOCKED) {
			showToastLong("正在解锁");

			// Sends byte 23 up to five times, one second apart, stopping on the first non-null
			// reply or when getMachineState turns false.
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < 5 && getMachineState; i++) {
						int[] data = SocketLanUtil
								.initMes_5((byte) 23);
						if (data != null) {
							Message msg = new Message();
							msg.what = data[0];
							MyLog.i("童锁返回值 解锁 ：" + data[0]);
							backHandler.sendMessage(msg);

							i = 5;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		} else {
			showToastLong("正在锁定");
			new Thread(new Runnable() {
				@Override
				public void run() {

					// The lock byte 22 is sent once unconditionally and once more if the activity
					// is running. That second reply is used at i = 0, and from i = 1 each null
					// reply triggers a resend, so at most six sends occur.
					SocketLanUtil.initMes_5((byte) 22);

					if (getMachineState) {
						int[] data = SocketLanUtil.initMes_5((byte) 22);
						for (int i = 0; i < 5; i++) {
							if (data == null && i > 0) {
								data = SocketLanUtil.initMes_5((byte) 22);
							}
							if (data != null) {
								Message msg = new Message();
								msg.what = data[0];
								MyLog.i("童锁返回值 加锁 ：" + data[0]);
								backHandler.sendMessage(msg);
								i = 5;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						return;
					}

				}
			}).start();
		}

	}

	/**
	 * 整数转换成16进制字符串
	 * 
	 * @param algorism
	 * @param maxLength
	 * @return
	 */
	public static String algorismToHEXString(int algorism, int maxLength) {
		// Hex digits are padded to an even count and upper-cased: e.g. 10 → "a" → "0a" → "0A".
		// With maxLength 2, 300 → "12c" → "012C" → "01", because patchHexString keeps the leading
		// characters. Negative values give the two's-complement form, e.g. -1 → "FF".
		String result = Integer.toHexString(algorism);
		if (result.length() % 2 == 1) {
			result = "0" + result;

		}
		result = patchHexString(result.toUpperCase(), maxLength);
		return result;
	}

	/**
	 * 在str前补0到maxLength的长度，超出部分截掉
	 * 
	 * @return
	 */
	public static String patchHexString(String str, int maxLength) {
		// Prepends maxLength - length zeros. When str is already longer, the loop does nothing and
		// substring keeps only the first maxLength characters; a negative maxLength throws.
		String temp = "";
		for (int i = 0; i < maxLength - str.length(); i++) {
			temp = "0" + temp;

		}
		str = (temp + str).substring(0, maxLength);
		return str;
	}

	/**
	 * Full-status poll. Its result updates every reading and then chains to GetAirPurifiersPMTask,
	 * so each refresh() walks the whole status → PM → remaining-time sequence.
	 */
	public class GetAirPurifiersLOCKTask extends
			AsyncTask<String, Void, int[]> {

		@Override
		protected int[] doInBackground(String... params) {
			if (getMachineState) {
				// The request is sent once. The loop then only waits: one second when a reply
				// arrived (i jumps to 5), five seconds when it was null, and the null is returned.
				int[] data = SocketLanUtil
						.initMes_5(Configuration.CMD_GET_ALL_MACHINE_STATE);

				for (int i = 0; i < 5; i++) {
					if (data != null) {
						i = 5;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return data;
			} else {
				return null;
			}

		}

		@Override
		protected void onPostExecute(int[] data) {
			super.onPostExecute(data);
			// Stops if the activity was paused while the request ran, so no view is touched
			// afterwards.
			if (!getMachineState) {
				return;
			}
			if (operatingAnim != null) {
				air_statue_bg.clearAnimation();
			}

			// A negative P2P_CONNECT_ID means no link, so a reconnect attempt starts; getConnect
			// skips it if one is already running.
			if (Configuration.P2P_CONNECT_ID < 0) {
				getConnect();
			}

			if (data != null) {
				// Logs the reply as a hex string, two digits per value, e.g. {10, 35} gives
				// "0A23".
				String res = "";
				for (int i = 0; i < data.length; i++) {
					MyLog.i("data[" + i + "]:" + data[i]);
					res += algorismToHEXString(data[i], 2);
				}
				MyLog.i("res:" + res);

			}

			if (data != null && data[0] == 25) {
				for (int i = 0; i < data.length; i++) {
					MyLog.i("dev  GetAirPurifiers19Task data[" + i + "]"
							+ data[i]);
				}
			}

			// The 500 ms sleep runs on the UI thread and delays drawing; the PM task starts
			// whether or not this reply was null.
			try {
				Thread.sleep(500);
				GetAirPurifiersPMTask airPurifiersPMTask = new GetAirPurifiersPMTask();
				airPurifiersPMTask.execute();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (data != null) {
				try {
					// Replies keyed by data[0] carry one value in data[1] and return early. 20 is
					// the timer in minutes, 10 is PM2.5, and 19 is the remaining time, which also
					// sets isGetTime.
					if (data != null && data.length>1) {
						if (data.length > 0 && data[0] == 20) {
							MyLog.i("定时" + data[0]);
							MyLog.i("定时" + data[1]);

							// Minutes become HH:MM, e.g. 95 → 95 / 60 = 1 and 95 % 60 = 35, shown
							// as "01:35".
							int min = data[1];
							int Hours = min / 60;
							int mins = min % 60;
							DecimalFormat df = new DecimalFormat("00");
							String hoursString = df.format(Hours);
							String minsString = df.format(mins);
							timing_text.setText(hoursString + ":" + minsString);

							return;
						} else if (data.length > 0 && data[0] == 10) {
							MyLog.i("dev  PM2.5" + data[0]);
							MyLog.i("dev  PM2.5" + data[1]);

							pm25_statue_value_text.setText(data[1] + "");
							sharePreUtil.setRoomPm(data[1] + "");
							return;
						} else if (data[0] == 19) {
							sharePreUtil.SetLeftTime(data[1]+"");
							isGetTime=true;
							return;
						}

					}

					for (int i = 0; i < data.length; i++) {
						MyLog.i("data[" + i + "] :" + data[i]);
					}

					// Any other reply is read by position: [1] power, [2] mode, [3] speed, [4] air
					// level, [5] sign, [6] temperature, [7] humidity, [8] lock. Each field is used
					// only if the array is long enough, so short replies update only the leading
					// fields.
					if (data.length > 1) {
						// 开关机
						if (data[1] == 1) {
							Configuration.MACHINE_CONN_STATE = true;
							Configuration.MESSAGE_LOST_COUNT = 0;
							MyLog.i(" moshi开机");

						} else if (data[1] == 0) {
							Configuration.MACHINE_CONN_STATE = true;
							// A power value of 0 means the machine is off: the lock flag is
							// cleared and the screen closes, but the remaining fields are still
							// processed.
							Configuration.MESSAGE_LOST_COUNT = 0;
							Configuration.MACHINE_LOCKED = false;
							AirPurifiersMainNewActivity.this.finish();
							MyLog.i(" moshi关机");
						}
					}
					if (data.length > 2) {
						// 模式
						if (data[2] == 1) {
							changeStateOfAutoBtn(true);
							setMachineisOpen();
							MyLog.i(" moshi自动");
						} else if (data[2] == 2) {
							changeStateOfSleepBtn(true);
							setMachineisOpen();
							MyLog.i(" moshi睡眠");
						} else if (data[2] == 3) {
							changeStateOfSleepBtn(false);
							changeStateOfAutoBtn(false);
							MyLog.i(" moshi手动");
						}
					}
					// Only speeds 1 to 3 are accepted; any other value leaves currentSpeed and the
					// speed text unchanged.
					if (data.length > 3) {
						// 风速
						if (data[3] == 1) {
							setMachineisOpen();
							currentSpeed = 1;
							wspeed_text.setText("风量" + currentSpeed);
						} else if (data[3] == 2) {
							setMachineisOpen();
							currentSpeed = 2;
							wspeed_text.setText("风量" + currentSpeed);
						} else if (data[3] == 3) {
							setMachineisOpen();
							currentSpeed = 3;
							wspeed_text.setText("风量" + currentSpeed);
						}
					}

					if (data.length > 4) {
						// 水平
						MyLog.i("dev  TVOC:" + data[4]);
						String tvoc = null;
						// Levels 1, 2 and 3 map to skin types 0, 1 and 2. Any other level leaves
						// tvoc null, so the text, the stored value and the skin stay unchanged.
						int airType = 0;
						if (data[4] == 1) {
							tvoc = "优";

							airType = 0;
						} else if (data[4] == 2) {
							tvoc = "良";

							airType = 1;
						} else if (data[4] == 3) {
							tvoc = "差";

							airType = 2;
						}
						if (tvoc != null) {
							MyLog.i(" tvoc" + tvoc);
							air_statue_value.setText(tvoc);
							sharePreUtil.setRoomTvoc(tvoc);
							mSettingManager.toggleSkins(airType);
							mSettingManager.setSkinType(data[4]);

						}
					}

					String fuhao = "";

					// Any non-zero data[5] makes the temperature negative: data[5] = 1 with
					// data[6] = 5 shows "-5℃" and stores "-5".
					if (data.length > 5) {
						// 正负符号
						if (data[5] == 0) {
							fuhao = "";
						} else {
							fuhao = "-";
						}

					}

					if (data.length > 6) {
						// 温度
						MyLog.i("dev  温度:" + data[6]);
						temperature_value.setText(fuhao + data[6] + "℃");
						sharePreUtil.setRoomTemp(fuhao + data[6]);
					}

					if (data.length > 7) {
						// 湿度
						MyLog.i("dev 湿度:" + data[7]);
						humidity_value.setText(data[7] + "%");
						sharePreUtil.setRoomHumi(data[7] + "");
					}
					// A lock field proves the link is alive. Values 1 and 0 set the lock state;
					// any other value keeps the previous state, but the icon is redrawn anyway.
					if (data.length > 8) {
						// 锁定
						Configuration.MESSAGE_LOST_COUNT = 0;
						Configuration.MACHINE_CONN_STATE = true;

						if (data[8] == 1) {
							suodingText = "已锁定";
							Configuration.MACHINE_LOCKED = true;
						} else if (data[8] == 0) {
							suodingText = "已解锁";
							Configuration.MACHINE_LOCKED = false;
						}
						MyLog.i(" suodingText" + suodingText);
						// The catch below covers the whole parse, so an exception stops the
						// remaining fields but earlier updates stay applied.
						changeStateOfLockBtn(Configuration.MACHINE_LOCKED);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Remaining-time poll, last in the refresh chain. It waits the same way as the status task and
	 * parses replies with the same rules.
	 */
	public class GetAirPurifiersLastTimeTask extends
			AsyncTask<String, Void, int[]> {

		@Override
		protected int[] doInBackground(String... params) {
			if (getMachineState) {
				int[] data = SocketLanUtil
						.initMes_5(Configuration.CMD_GET_MACHINE_LAST_SET_TIME);
				for (int i = 0; i < 5; i++) {
					if (data != null) {
						i = 5;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				return data;
			} else {
				return null;
			}

		}

		@Override
		protected void onPostExecute(int[] data) {
			super.onPostExecute(data);
			if (!getMachineState) {
				return;
			}
			// The remaining-time fetch runs only until one instance has stored a value; see
			// isGetTime.
			if(!isGetTime)
			{
				// Started before the reply is checked, so a one-off GetParameterandfresh can start
				// even when this task got no data.
				new GetParameterandfresh().execute();
			}

			if (Configuration.P2P_CONNECT_ID < 0) {
				getConnect();
			}

			// Same data[0]-keyed shortcuts and positional layout as the full-status task's
			// onPostExecute.
			if (data != null) {
				try {
					if (data != null && data.length>1) {
						if (data.length > 0 && data[0] == 20) {
							MyLog.i("定时" + data[0]);
							MyLog.i("定时" + data[1]);

							int min = data[1];
							int Hours = min / 60;
							int mins = min % 60;
							DecimalFormat df = new DecimalFormat("00");
							String hoursString = df.format(Hours);
							String minsString = df.format(mins);
							timing_text.setText(hoursString + ":" + minsString);

							return;
						} else if (data.length > 0 && data[0] == 10) {
							MyLog.i("dev  PM2.5" + data[0]);
							MyLog.i("dev  PM2.5" + data[1]);

							pm25_statue_value_text.setText(data[1] + "");
							sharePreUtil.setRoomPm(data[1] + "");
							return;
						}
						else if (data[0] == 19) {
							sharePreUtil.SetLeftTime(data[1]+"");
							isGetTime=true;
							return;
						}
					}

					for (int i = 0; i < data.length; i++) {
						MyLog.i("data[" + i + "] :" + data[i]);
					}

					if (data.length > 1) {
						// 开关机
						if (data[1] == 1) {
							Configuration.MACHINE_CONN_STATE = true;
							Configuration.MESSAGE_LOST_COUNT = 0;
							MyLog.i(" moshi开机");

						} else if (data[1] == 0) {
							Configuration.MACHINE_CONN_STATE = true;
							Configuration.MESSAGE_LOST_COUNT = 0;
							Configuration.MACHINE_LOCKED = false;
							AirPurifiersMainNewActivity.this.finish();
							MyLog.i(" moshi关机");
						}
					}
					if (data.length > 2) {
						// 模式
						if (data[2] == 1) {
							changeStateOfAutoBtn(true);
							setMachineisOpen();
							MyLog.i(" moshi自动");
						} else if (data[2] == 2) {
							changeStateOfSleepBtn(true);
							setMachineisOpen();
							MyLog.i(" moshi睡眠");
						} else if (data[2] == 3) {
							changeStateOfSleepBtn(false);
							changeStateOfAutoBtn(false);
							MyLog.i(" moshi手动");
						}
					}
					if (data.length > 3) {
						// 风速
						if (data[3] == 1) {
							setMachineisOpen();
							currentSpeed = 1;
							wspeed_text.setText("风量" + currentSpeed);
						} else if (data[3] == 2) {
							setMachineisOpen();
							currentSpeed = 2;
							wspeed_text.setText("风量" + currentSpeed);
						} else if (data[3] == 3) {
							setMachineisOpen();
							currentSpeed = 3;
							wspeed_text.setText("风量" + currentSpeed);
						}
					}

					if (data.length > 4) {
						// 水平
						MyLog.i("dev  TVOC:" + data[4]);
						String tvoc = null;
						int airType=0;
						if (data[4] == 1) {
							tvoc = "优";
							airType=0;
						} else if (data[4] == 2) {
							tvoc = "良";
							airType=1;
						} else if (data[4] == 3) {
							tvoc = "差";
							airType=2;
						}
						if (tvoc != null) {
							MyLog.i(" tvoc" + tvoc);
							air_statue_value.setText(tvoc);
							sharePreUtil.setRoomTvoc(tvoc);
							mSettingManager.toggleSkins(airType);
							mSettingManager.setSkinType(data[4]);
						}
					}

					String fuhao = "";

					if (data.length > 5) {
						// 正负符号
						if (data[5] == 0) {
							fuhao = "";
						} else {
							fuhao = "-";
						}

					}

					if (data.length > 6) {
						// 温度
						MyLog.i("dev  温度:" + data[6]);
						temperature_value.setText(fuhao + data[6] + "℃");
						sharePreUtil.setRoomTemp(fuhao + data[6]);
					}

					if (data.length > 7) {
						// 湿度
						MyLog.i("dev 湿度:" + data[7]);
						humidity_value.setText(data[7] + "%");
						sharePreUtil.setRoomHumi(data[7] + "");
					}
					if (data.length > 8) {
						// 锁定
						Configuration.MESSAGE_LOST_COUNT = 0;
						Configuration.MACHINE_CONN_STATE = true;

						if (data[8] == 1) {
							suodingText = "已锁定";
							Configuration.MACHINE_LOCKED = true;
						} else if (data[8] == 0) {
							suodingText = "已解锁";
							Configuration.MACHINE_LOCKED = false;
						}
						MyLog.i(" suodingText" + suodingText);
						changeStateOfLockBtn(Configuration.MACHINE_LOCKED);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * PM2.5 poll, second in the chain. It sends CMD_GET_PM once and waits like the other tasks.
	 */
	public class GetAirPurifiersPMTask extends AsyncTask<String, Void, int[]> {

		@Override
		protected int[] doInBackground(String... params) {
			if (getMachineState) {
				int[] data = SocketLanUtil.initMes_5(Configuration.CMD_GET_PM);
				for (int i = 0; i < 5; i++) {
					if (data != null) {
						i = 5;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return data;
			} else {
				return null;
			}

		}

		@Override
		protected void onPostExecute(int[] data) {
			super.onPostExecute(data);

			// Unlike the other tasks, a null reply returns here, so the remaining-time task is not
			// chained and that refresh cycle ends.
			if (!getMachineState || data == null) {
				return;
			}

			// The 500 ms sleep blocks the UI thread before the next task in the chain is started.
			try {
				Thread.sleep(500);
				GetAirPurifiersLastTimeTask getAirPurifiersLastTimeTask = new GetAirPurifiersLastTimeTask();
				getAirPurifiersLastTimeTask.execute();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (Configuration.P2P_CONNECT_ID < 0) {
				getConnect();
			}

			if (data != null) {
				try {
					// Parsed with the same data[0]-keyed shortcuts and positional layout as the
					// full-status task.
					if (data != null && data.length>1) {

						if (data.length > 0 && data[0] == 20) {
							MyLog.i("定时" + data[0]);
							MyLog.i("定时" + data[1]);

							int min = data[1];
							int Hours = min / 60;
							int mins = min % 60;
							DecimalFormat df = new DecimalFormat("00");
							String hoursString = df.format(Hours);
							String minsString = df.format(mins);
							timing_text.setText(hoursString + ":" + minsString);

							return;
						} else if (data.length > 0 && data[0] == 10) {
							MyLog.i("dev  PM2.5" + data[0]);
							MyLog.i("dev  PM2.5" + data[1]);

							pm25_statue_value_text.setText(data[1] + "");
							sharePreUtil.setRoomPm(data[1] + "");
							return;
						} else if (data[0] == 19) {
							sharePreUtil.SetLeftTime(data[1]+"");
							isGetTime=true;
							return;
						}
					}

					for (int i = 0; i < data.length; i++) {
						MyLog.i("data[" + i + "] :" + data[i]);
					}

					if (data.length > 1) {
						// 开关机
						if (data[1] == 1) {
							Configuration.MACHINE_CONN_STATE = true;
							Configuration.MESSAGE_LOST_COUNT = 0;
							MyLog.i(" moshi开机");

						} else if (data[1] == 0) {
							Configuration.MACHINE_CONN_STATE = true;
							Configuration.MESSAGE_LOST_COUNT = 0;
							Configuration.MACHINE_LOCKED = false;
							AirPurifiersMainNewActivity.this.finish();
							MyLog.i(" moshi关机");
						}
					}
					if (data.length > 2) {
						// 模式
						if (data[2] == 1) {
							changeStateOfAutoBtn(true);
							setMachineisOpen();
							MyLog.i(" moshi自动");
						} else if (data[2] == 2) {
							changeStateOfSleepBtn(true);
							setMachineisOpen();
							MyLog.i(" moshi睡眠");
						} else if (data[2] == 3) {
							changeStateOfSleepBtn(false);
							changeStateOfAutoBtn(false);
							MyLog.i(" moshi手动");
						}
					}
					if (data.length > 3) {
						// 风速
						if (data[3] == 1) {
							setMachineisOpen();
							currentSpeed = 1;
							wspeed_text.setText("风量" + currentSpeed);
						} else if (data[3] == 2) {
							setMachineisOpen();
							currentSpeed = 2;
							wspeed_text.setText("风量" + currentSpeed);
						} else if (data[3] == 3) {
							setMachineisOpen();
							currentSpeed = 3;
							wspeed_text.setText("风量" + currentSpeed);
						}
					}

					if (data.length > 4) {
						// 水平
						MyLog.i("dev  TVOC:" + data[4]);
						String tvoc = null;
						int airType = 0;
						if (data[4] == 1) {
							tvoc = "优";
							airType = 0;
						} else if (data[4] == 2) {
							tvoc = "良";
							airType = 1;
						} else if (data[4] == 3) {
							tvoc = "差";
							airType = 2;
						}
						if (tvoc != null) {
							MyLog.i(" tvoc" + tvoc);
							air_statue_value.setText(tvoc);
							sharePreUtil.setRoomTvoc(tvoc);
							mSettingManager.toggleSkins(airType);
							mSettingManager.setSkinType(data[4]);
						}
					}

					String fuhao = "";

					if (data.length > 5) {
						// 正负符号
						if (data[5] == 0) {
							fuhao = "";
						} else {
							fuhao = "-";
						}

					}

					if (data.length > 6) {
						// 温度
						MyLog.i("dev  温度:" + data[6]);
						temperature_value.setText(fuhao + data[6] + "℃");
						sharePreUtil.setRoomTemp(fuhao + data[6]);
					}

					if (data.length > 7) {
						// 湿度
						MyLog.i("dev 湿度:" + data[7]);
						humidity_value.setText(data[7] + "%");
						sharePreUtil.setRoomHumi(data[7] + "");
					}
					if (data.length > 8) {
						// 锁定
						Configuration.MESSAGE_LOST_COUNT = 0;
						Configuration.MACHINE_CONN_STATE = true;

						if (data[8] == 1) {
							suodingText = "已锁定";
							Configuration.MACHINE_LOCKED = true;
						} else if (data[8] == 0) {
							suodingText = "已解锁";
							Configuration.MACHINE_LOCKED = false;
						}
						MyLog.i(" suodingText" + suodingText);
						changeStateOfLockBtn(Configuration.MACHINE_LOCKED);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
/**
 * Polls for the remaining time until it gets a reply, then stores it and sets isGetTime so later
 * cycles skip this task. It is not an inner class of the activity, yet it reads the activity's
 * static and instance fields through its enclosing scope.
 */
class GetParameterandfresh extends AsyncTask<Object, Object, int[]>
{
	@Override
	protected int[] doInBackground(Object... params) {
		int[] data =null;
		int times=0;
		// Each pass sends CMD_GET_LAST_TIME and sleeps 2000 ms. A false getMachineState breaks out
		// with data still null, which onPostExecute ignores.
		while(data==null)
		{
			if(!getMachineState)
			{
				break;
			}
			
			data =SocketLanUtil.initMes_5(Configuration.CMD_GET_LAST_TIME);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			// 多次失败后用空结果结束等待
			if(times++>5)
			{
				// times++ > 5 first becomes true on the seventh pass (about 14 s), and data
				// becomes {0, 0}. That array fails the data[0] == 19 check, so nothing is stored
				// and isGetTime stays false.
				data =new int[2];
				break;
			}
		}
		return data;
	}

	@Override
	protected void onPostExecute(int[] data) {
		if(data!=null)
		{
			// Only a reply whose first value is 19 is stored. data[1] is kept as text through
			// sharePreUtil.SetLeftTime.
			if( data[0] == 19)
			{
				sharePreUtil.SetLeftTime(data[1]+"");
				isGetTime=true;
			}
		}
	}
}
	
	
	
	
	/**
	 * Opens the device link when Configuration.CONN_STATE is false and returns the resulting
	 * state; a link that is already up is reported without reconnecting.
	 */
	public class AirPurifiersConnectTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			if (!getMachineState) {
				return false;
			} else {

				if (!Configuration.CONN_STATE) {
					// GetConnID is expected to set Configuration.P2P_CONNECT_ID. A negative id
					// skips the module connect, so CONN_MODULE_MODE keeps its previous value.
					SocketLanUtil.GetConnID();
					if (Configuration.P2P_CONNECT_ID >= 0) {
						// Reset to -1 first so the range check below does not accept a value left
						// from an earlier attempt.
						Configuration.CONN_MODULE_MODE = -1;
						Configuration.CONN_MODULE_MODE = p2papi
								.P2PConnectModule((short) 7755,
										Configuration.DEVICE_ID,
										Configuration.DEVICE_PASS,
										Configuration.P2P_CONNECT_ID);
						MyLog.i("Configuration.DEVICE_ID ="
								+ Configuration.DEVICE_ID);
						MyLog.i("Configuration.DEVICE_PASS ="
								+ Configuration.DEVICE_PASS);
						MyLog.i("Configuration.P2P_CONNECT_ID ="
								+ Configuration.P2P_CONNECT_ID);
						MyLog.i("Configuration.CONN_MODULE_MODE ="
								+ Configuration.CONN_MODULE_MODE);
					}

					// Only results 1 to 3 count as connected: e.g. 2 sets both link flags, while 0
					// or -1 leaves CONN_STATE false.
					if (Configuration.CONN_MODULE_MODE >= 1
							&& Configuration.CONN_MODULE_MODE <= 3) {
						Configuration.CONN_STATE = true;
						Configuration.MACHINE_CONN_STATE = true;
					}
				}
				return Configuration.CONN_STATE;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!getMachineState) {
				return;
			}
			MyLog.i("dev" + result);

			// On failure the user is told the purifier is disconnected, and the current connection
			// id is released so the next getConnect starts from a fresh id.
			if (!result) {
				showToastLong("空气净化器已断开");
				SocketLanUtil.FreeConnID(Configuration.P2P_CONNECT_ID);
			}

		}
	}

	/**
	 * Follows the same one-instance rule as refresh(): execute if PENDING, replace if FINISHED,
	 * skip if RUNNING.
	 */
	private void getConnect() {
		if (AsyncTask.Status.PENDING == airPurifiersConnectTask.getStatus()) {
			airPurifiersConnectTask.execute();

		} else {
			if (AsyncTask.Status.RUNNING != airPurifiersConnectTask.getStatus()) {
				if (AsyncTask.Status.FINISHED == airPurifiersConnectTask.getStatus()) {
					airPurifiersConnectTask = new AirPurifiersConnectTask();
					airPurifiersConnectTask.execute();
				}
			}
		}
	}
}
