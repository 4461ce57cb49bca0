/*
 * Shows an air purifier's live readings and controls on one screen, and talks to the machine
 * through SocketLanUtil.initMes_5, whose int[] reply carries a reply code in element 0 or is null
 * when nothing came back. Two Timers poll every 10 seconds. One reads power, mode, lock and
 * remaining time and posts to backHandler. The other reads air quality, temperature, humidity,
 * PM2.5 and lock and posts to freshhandler. Button taps start short worker threads that send one
 * command up to five times and forward the reply code to backHandler, so that code picks the
 * handler case. Static Configuration flags (connection, lock, lost-reply count) are shared state:
 * the pollers and handlers write them and the click guard reads them.
 */
package com.obdevan.purifiers.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The anonymous Handler subclasses made in init and freeMachine hold a reference to this activity;
 * the annotation silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class AirPurifiersMainActivity extends ActivityBase implements
		View.OnClickListener {

	/**
	 * 点击物理键的时间戳
	 */
	private long mExitTime;

	private ImageView activity_airpurifiersmain_auto_icon;
	private ImageView activity_airpurifiersmain_filter_icon;
	private ImageView activity_airpurifiersmain_germ_icon;
	private ImageView activity_airpurifiersmain_quit_btn;
	private ImageView activity_airpurifiersmain_sleepm_icon;
	private ImageView air_statue_bg;
	private TextView air_statue_value;
	private TextView air_statue_value_text;
	private TextView auto_model;
	private TextView germ_model;
	private TextView humidity_value;
	private RelativeLayout air_bg;

	private ImageView timing_icon;
	private TextView pm25_statue_value_text;
	private TextView sleep_model;
	private TextView temperature_value;
	private ImageView wspeed_icon;
	private TextView wspeed_text;
	private boolean isSleepNow = false;
	/**
	 * Last fan speed shown, 1 to 3 as set by the speed cases; passed to SelectWspeedPopupWindow so
	 * it opens on the current speed, and forced back to 1 whenever sleep mode is shown.
	 */
	private int currentSpeed = 1;

	/**
	 * Passed to SelectTimePopupWindow so it opens on the last pick; updated only from the TimeFlag
	 * message.
	 */
	private int currentSelectTime = 1;
	/**
	 * Static, so every instance shares it; it gates both timer tasks and the status section of
	 * RefreshGetParameterandfresh.
	 */
	public static Boolean getMachineState = true;

	/**
	 * Message code for freshhandler that only redraws the lock icon; it must differ from the R.id
	 * values that handler also uses as codes.
	 */
	private final int FRESHHANDLERLOCK_FLAG = 10023;

	private Animation operatingAnim;

	/**
	 * Stays null until init assigns it; the timer tasks send to it, so they must not run before
	 * init.
	 */
	private Handler freshhandler = null;
	private TimerTask freshtimerTask = null;
	/**
	 * Created with the instance and cancelled in onDestroy; a cancelled java.util.Timer cannot
	 * take new tasks, so init can schedule on it only once per instance.
	 */
	private Timer freshtimer = new Timer();

	/**
	 * True while the screen is in the foreground; gates the lock-state check at the end of each
	 * poll.
	 */
	private Boolean lock_flag = true;
	/**
	 * The app's last known lock state, "已锁定" or "已解锁", or empty before the first lock or unlock
	 * reply. The lock check posts message 21 only when the device's lock byte disagrees with this
	 * text, so nothing is posted while it is still empty.
	 */
	private String suodingText = "";
	/**
	 * Holds the remaining-time value from the last remaining-time message, kept as text.
	 */
	private String remainingTime = "";
	private SkinSettingManager mSettingManager;

	/**
	 * Activity基对象
	 */
	private Context context;
	/**
	 * 用户SharedPreferences对象
	 */
	private SharePreUtil sharePreUtil;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before initView, whose findViewById calls need the inflated
		// layout. initView must come before init, which animates air_statue_bg.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airpurifiersmain);
		context = this;
		initView();
		init();
		// Assigned after init has started the timers and the refresh task. Their results reach the
		// views only through handler messages and onPostExecute, which run on the main thread
		// after onCreate returns, so they see this field already set.
		mSettingManager = new SkinSettingManager(AirPurifiersMainActivity.this,
				air_statue_value, pm25_statue_value_text, air_statue_value_text,
				air_bg, auto_model,sleep_model, germ_model
				);
		mSettingManager.initSkins();
	}

	private void init() {
		// Must exist before any handler message arrives, because every reading is also saved
		// through it.
		sharePreUtil = new SharePreUtil(AirPurifiersMainActivity.this);
		// 开始旋转动画
		operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.air_statue_bg_anim);
		// A linear interpolator keeps the spin at a constant rate instead of easing in and out on
		// each cycle.
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {
			air_statue_bg.startAnimation(operatingAnim);
		}
		// The first full refresh; its onPostExecute clears the animation started above, so the
		// spinning marks loading in progress.
		RefreshGetParameterandfresh getParameterandfresh = new RefreshGetParameterandfresh();
		getParameterandfresh.execute();

		// Created on each init call and cancelled in onDestroy.
		getMachineStateTimer = new Timer();
		getMachineStateTimerTask = new TimerTask() {
			@Override
			public void run() {
				// 定时获取机器状态（模式、风速、锁定）
				int[] data = null;
				// The timer keeps firing after onPause. This static flag, cleared in onPause and
				// onDestroy and set again in onResume, is what stops the polling requests.
				if (getMachineState) {
					// Counts null replies in this run only; it starts again at zero every 10
					// seconds.
					int lostCount = 0;
					// g = 0 asks for the full machine state and g = 1 for the remaining set time;
					// the reply code, not g, picks the branch below.
					for (int g = 0; g < 2; g++) {
						// Sent only when the lost-reply limit is reached.
						Message msg1 = new Message();
						switch (g) {
						case 0:
							/**
							 * 根据机器的状态，更新APP
							 */
							data = SocketLanUtil.initMes_5(Configuration.CMD_GET_ALL_MACHINE_STATE);
							break;
						case 1:
							// 关机时间
							data = SocketLanUtil.initMes_5(Configuration.CMD_GET_MACHINE_LAST_SET_TIME);
							break;
						}
						if (data != null) {
							// Any reply at all proves the link is alive, so the shared failure
							// counter starts over.
							Configuration.MESSAGE_LOST_COUNT = 0;
							switch (data[0]) {
							case 24:
								// 机器全部状态
								for (int j = 0; j < 3; j++) {
									switch (j) {
									case 0:
										// MACHINE_CONN_STATE
										if (data[1] == 0 || data[1] == 1) {
											Message msg2 = new Message();
											msg2.what = 15;
											msg2.arg1 = data[1];
											backHandler.sendMessage(msg2);
										}
										break;

										case 1:
										//自动和睡眠模式
										if ((data[2] == 1) || (data[2] == 2)) {
											Message msg2 = new Message();
											msg2.what = 16;
											// Packs the mode into the high four bits for the
											// handler: mode 1 gives 16 and mode 2 gives 32.
											msg2.arg1 = data[2] << 4;
											backHandler.sendMessage(msg2);
										}else if ((data[2] == 3)) {
											// 定时模式
											Message msg2 = new Message();
											msg2.what = 16;
											// Timed mode also adds data[3] in the low bits. For
											// example, mode 3 with data[3] = 2 gives 48 + 2 = 50,
											// and the handler shifts 50 right by 4 to get mode 3
											// back, as long as data[3] stays below 16.
											msg2.arg1 = (data[2] << 4)
													+ data[3];
											backHandler.sendMessage(msg2);
										}
										break;

									case 2:
										// The lock flag is written here on the timer thread. The
										// icon is redrawn on the main thread through freshhandler,
										// because views may only be touched there.
										if (data[8] == 0) {
											Configuration.MACHINE_LOCKED = false;
										} else if (data[8] == 1) {
											Configuration.MACHINE_LOCKED = true;
										}
										Message msg = new Message();
										msg.what = FRESHHANDLERLOCK_FLAG;
										freshhandler.sendMessage(msg);
										break;
									}
								}
								break;
							case 20:
								// 上次设置的剩余时间
								if (data[1] > 0) {
									Message msg2 = new Message();
									msg2.what = 20;
									msg2.arg1 = data[1];
									backHandler.sendMessage(msg2);
								}

								break;

							}
						} else {
							// 两个请求都无响应时累计丢包次数，累计达到4次则提示未获取到机器状态
							if (++lostCount == 2) {
								Configuration.MESSAGE_LOST_COUNT++;
								if (Configuration.MESSAGE_LOST_COUNT >= 4) {
									msg1.what = -100;
									Configuration.MESSAGE_LOST_COUNT = 0;
									backHandler.sendMessage(msg1);
								}
							}
						}

					}

				}
				// 页面在前台时，定时检查锁定状态
				if (lock_flag) {
					data = SocketLanUtil.initMes_5(Configuration.CMD_GET_ALL_MACHINE_STATE);
					if (data != null) {
						if (data[0] == Configuration.CMD_GET_ALL_MACHINE_STATE) {
							Message msg = new Message();
							msg.what = 21;
							msg.arg1 = data[8];

							// Posts only when the device's lock byte disagrees with suodingText.
							// For example, device byte 1 with the text "已解锁" sends 21 with arg1 1,
							// and the handler switches the text to "已锁定".
							if (data[8] == 1) {
								if (suodingText.equals("已解锁")) {
									backHandler.sendMessage(msg);
								}
							} else if (data[8] == 0) {
								if (suodingText.equals("已锁定")) {
									backHandler.sendMessage(msg);
								}
							}
						}
					}

				}
			}
		};
		/**
		 * 每10秒获取一次机器状态
		 */
		getMachineStateTimer.schedule(getMachineStateTimerTask, 2000, 10000);

		// Created without a Looper argument on the main thread, so handleMessage runs there. Every
		// case ends in the lock-icon redraw after the switch.
		backHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Marks the machine disconnected, so onClick refuses commands until a later reply
				// sets the flag again.
				case -100:
					// 未获取到机器状态
					Configuration.MACHINE_CONN_STATE = false;
					showToastLong("未获取到机器状态，请刷新");
					break;

				case Configuration.CMD_START:
					Configuration.MACHINE_CONN_STATE = true;
					Configuration.MESSAGE_LOST_COUNT = 0;
					showToastLong("机器已打开");
					break;

				case -1000:
					showToastLong("连接机器失败，请机器离线请检查网络或设备已经通电");
					break;

				// The close reply resets the shared flags, then opens the power-on screen and
				// finishes this one; the resulting onDestroy cancels both timers.
				case Configuration.CMD_CLOSE:
					Configuration.MACHINE_CONN_STATE = true;
					Configuration.MESSAGE_LOST_COUNT = 0;
					Configuration.MACHINE_LOCKED = false;
					openActivity(AirPurifiersOpenActivity.class);
					AirPurifiersMainActivity.this.finish();
					break;

				case 3:
					changeStateOfSleepBtn(false);
					changeStateOfAutoBtn(false);
					break;

				// Stores the value as text; setMachineisOpen also counts the message as proof the
				// link is alive.
				case Configuration.CMD_GET_MACHINE_LAST_SET_TIME:
					// 剩余时间
					int get_left_set_time = msg.arg1;
					remainingTime = get_left_set_time + "";
					setMachineisOpen();
					break;

				// Any fixed speed cancels auto and sleep, both in the skin and in the icons.
				// changeStateOfAutoBtn(false) writes "手动", which the speed text below then
				// overwrites.
				case Configuration.CMD_SPEECH_1:
					// 风速1档
					mSettingManager.toggleSkinsAutoModel(false);
					mSettingManager.toggleSkinsSleepModel(false);
					changeStateOfSleepBtn(false);
					changeStateOfAutoBtn(false);
					setMachineisOpen();
					currentSpeed = 1;
					UIHelper.ToastMessage(getApplicationContext(), "风速 1档");
					// 风量状态修改
					wspeed_text.setText("风量" + currentSpeed);
					break;
				case Configuration.CMD_SPEECH_2:
					// 风速2档
					mSettingManager.toggleSkinsAutoModel(false);
					mSettingManager.toggleSkinsSleepModel(false);
					changeStateOfSleepBtn(false);
					changeStateOfAutoBtn(false);
					setMachineisOpen();
					currentSpeed = 2;
					UIHelper.ToastMessage(getApplicationContext(), "风速 2档");
					// 风量状态修改
					wspeed_text.setText("风量" + currentSpeed);
					break;
				case Configuration.CMD_SPEECH_3:
					// 风速3档
					mSettingManager.toggleSkinsAutoModel(false);
					mSettingManager.toggleSkinsSleepModel(false);
					changeStateOfSleepBtn(false);
					changeStateOfAutoBtn(false);
					setMachineisOpen();
					currentSpeed = 3;
					UIHelper.ToastMessage(getApplicationContext(), "风速 3档");
					// 风量状态修改
					wspeed_text.setText("风量" + currentSpeed);
					break;
				// Comes from the lock check; arg1 is the device's lock byte. The senders shown
				// never set arg2, so it stays 0 and any arg1 other than 1 unlocks.
				case 21:
					Configuration.MESSAGE_LOST_COUNT = 0;
					Configuration.MACHINE_CONN_STATE = true;
					if (msg.arg1 == 1) {
						// 锁定
						suodingText = "已锁定";
						Configuration.MACHINE_LOCKED = true;
					} else {
						if (msg.arg2 == 0) {
							suodingText = "已解锁";
							Configuration.MACHINE_LOCKED = false;
						}
					}
					break;
				// 22 and 23 are the reply codes from lockPurifiers; they update the text and the
				// flag the same way the lock check does.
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
				case Configuration.CMD_MODE_SLEEP:
					// 睡眠模式
					mSettingManager.toggleSkinsSleepModel(true);
					mSettingManager.toggleSkinsAutoModel(false);
					changeStateOfSleepBtn(true);
					setMachineisOpen();
					UIHelper.ToastMessage(getApplicationContext(), "已进入睡眠模式");
					break;
				
				// Only the auto icon and text change here; the skin's auto and sleep states are
				// left as they were.
				case Configuration.CMD_MODE_AUTO:
					// 自动模式
					changeStateOfAutoBtn(true);
					setMachineisOpen();
					UIHelper.ToastMessage(getApplicationContext(), "已进入自动模式");
					break;
				case Configuration.CMD_SET_TIME:
					// 定时
					setMachineisOpen();
					UIHelper.ToastMessage(getApplicationContext(), "定时成功");
					break;

				// Falls through to case 16 on purpose. Here arg1 is 0 or 1, so the shift there
				// gives 0 and the inner switch takes its empty default; after a power-off value
				// the activity is already finishing.
				case 15:
					// 机器未开机时回到开机页面，之后继续按模式处理
					if (msg.arg1 == 0) {
						openActivity(AirPurifiersOpenActivity.class);
						AirPurifiersMainActivity.this.finish();
					}
				case 16:
					
					// Recovers the mode from the packed value: arg1 50 becomes the text "50", then
					// byte 50, and 50 >> 4 gives 3.
					int modeState = Byte.valueOf(String.valueOf(msg.arg1)).byteValue() >> 4;
					switch (modeState) {
					case 0x01:
						// 自动模式
						 changeStateOfAutoBtn(true);
						 setMachineisOpen();
	
						break;
					case 0x02:
						// 睡眠模式
						 changeStateOfSleepBtn(true);
						 mSettingManager.toggleSkinsSleepModel(true);
						 mSettingManager.toggleSkinsAutoModel(false);
						 setMachineisOpen();
						break;
					// Timed mode shows neither auto nor sleep, so both icons and both skin states
					// are cleared.
					case 0x03:
						
						// 停止睡眠模式状态显示，显示等级状态。
						changeStateOfSleepBtn(false);
						changeStateOfAutoBtn(false);
						mSettingManager.toggleSkinsSleepModel(false);
						mSettingManager.toggleSkinsAutoModel(false);
						setMachineisOpen();
						break;

					default:
						break;
					}
					break;
				// The speed popup sends the chosen speed as an Integer in obj. This case only
				// updates local state and the text.
				case SelectWspeedPopupWindow.SpeedFlag:
					// 风速弹出框选择的风速
					currentSpeed = (Integer) msg.obj;
					changeStateOfAutoBtn(false);
					changeStateOfSleepBtn(false);
					wspeed_text.setText("风量" + currentSpeed);
					break;
				case SelectTimePopupWindow.TimeFlag:
					// 定时弹出框选择的时间
					currentSelectTime = (Integer) msg.obj;
					break;
				}
				//更新锁定的UI
                changeStateOfLockBtn(Configuration.MACHINE_LOCKED);
			}
		};
		// Built only once, so a second init call would keep the existing handler.
		if (freshhandler == null) {
			freshhandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// Here the message codes are the ids of the views they update, and arg1
					// carries the reading. Each reading is shown and also saved through
					// SharePreUtil.
					case R.id.temperature_value:
						temperature_value.setText(msg.arg1 + "℃");
						sharePreUtil.setRoomTemp(msg.arg1 + "");
						
						break;

					case R.id.pm25_statue_value_text:
						pm25_statue_value_text.setText(msg.arg1 + "");
						sharePreUtil.setRoomPm(msg.arg1 + "");
						
						break;

					case R.id.humidity_value:
						humidity_value.setText(msg.arg1 + "%");
						sharePreUtil.setRoomHumi(msg.arg1 + "");
						
						break;
					// Quality 1, 2 or 3 maps to the text 优, 良 or 差 and to skin index 0, 1 or 2.
					// Every branch, the default included, redraws the lock icon afterwards.
					case R.id.air_statue_value:
						switch (msg.arg1) {
						case 1:
							air_statue_value.setText("优");
							sharePreUtil.setRoomTvoc("优");
							MyLog.i("mSettingManager air_statue_value"+"优");
							MyLog.i("mSettingManager air_statue_value:"+msg.arg1);
							mSettingManager.toggleSkins(0);
							changeStateOfLockBtn(Configuration.MACHINE_LOCKED);
							break;

						case 2:
							air_statue_value.setText("良");
							sharePreUtil.setRoomTvoc("良");
							MyLog.i("mSettingManager air_statue_value"+"优");
							MyLog.i("mSettingManager air_statue_value:"+msg.arg1);
							mSettingManager.toggleSkins(1);
							changeStateOfLockBtn(Configuration.MACHINE_LOCKED);
							break;

						case 3:
							air_statue_value.setText("差");
							sharePreUtil.setRoomTvoc("差");
							MyLog.i("mSettingManager air_statue_value"+"优");
							MyLog.i("mSettingManager air_statue_value:"+msg.arg1);
							mSettingManager.toggleSkins(2);
							changeStateOfLockBtn(Configuration.MACHINE_LOCKED);
							break;

						default:
							changeStateOfLockBtn(Configuration.MACHINE_LOCKED);
							break;
						}
						break;

					case FRESHHANDLERLOCK_FLAG:
						changeStateOfLockBtn(Configuration.MACHINE_LOCKED);
						break;
					default:
						break;
					}
				}
			};
		}

		// Reads the full state and PM2.5 and forwards the sensor values to freshhandler. Like the
		// other task, it does nothing while getMachineState is false.
		freshtimerTask = new TimerTask() {
			@Override
			public void run() {
				int[] data = null;
				if (getMachineState) {
					for (int g = 0; g < 4; g++) {
						switch (g) {
						case 0:
							/**
							 * 根据机器的状态，更新APP
							 */
							data = SocketLanUtil.initMes_5(Configuration.CMD_GET_ALL_MACHINE_STATE);
							MyLog.i("sendThreadCMD_GET_HUM");
							break;
						
						case 1:
							data = SocketLanUtil.initMes_5(Configuration.CMD_GET_PM);
							break;
						
						}
						if (data != null) {
							// In the full-state reply, data[4] is the quality level, data[5] the
							// temperature sign, data[6] its size, data[7] humidity and data[8] the
							// lock byte.
							if (data[0] == Configuration.CMD_GET_ALL_MACHINE_STATE) {
								if (data[4] == 1) {
									// VOC检测结果为优，绿色
									Message msg = new Message();
									msg.what = R.id.air_statue_value;
									msg.arg1 = data[4];
									freshhandler.sendMessage(msg);
								} else if (data[4] == 2) {
									// VOC检测结果为良，黄色
									Message msg = new Message();
									msg.what = R.id.air_statue_value;
									msg.arg1 = data[4];
									freshhandler.sendMessage(msg);
								} else if (data[4] == 3) {
									// VOC检测结果为差，红色
									Message msg = new Message();
									msg.what = R.id.air_statue_value;
									msg.arg1 = data[4];
									freshhandler.sendMessage(msg);
								}
								// The sign byte picks the sign: data[5] = 1 with data[6] = 5 posts
								// -5, which is shown as -5℃.
								if (data[5] == 0) {
									// DHT22检测结果温度为正
									Message msg = new Message();
									msg.what = R.id.temperature_value;
									msg.arg1 = data[6];
									freshhandler.sendMessage(msg);
								} else if (data[5] == 1) {
									// DHT22检测结果温度为负
									Message msg = new Message();
									msg.what = R.id.temperature_value;
									msg.arg1 = data[6] * -1;
									freshhandler.sendMessage(msg);
								}
								// A humidity of 0 is not forwarded, so the last shown value stays.
								if (data[7] > 0) {
									// 传感器湿度
									Message msg = new Message();
									msg.what = R.id.humidity_value;
									msg.arg1 = data[7];
									freshhandler.sendMessage(msg);
								}

								if (data[8] == 0) {
									// 解锁
									Configuration.MACHINE_LOCKED = false;
								} else if (data[8] == 1) {
									// 锁定
									Configuration.MACHINE_LOCKED = true;
								}
								Message msg1 = new Message();
								msg1.what = FRESHHANDLERLOCK_FLAG;
								freshhandler.sendMessage(msg1);
							}else if (data[0] == 10) {
								if(data[1]>0){
									//PM2.5
									Message msg = new Message();
									msg.what = R.id.pm25_statue_value_text;
									msg.arg1=data[1];
									freshhandler.sendMessage(msg);
								}
							}
						}
					}
				}
			}
		};
		// The first run waits 5 seconds and then repeats every 10 seconds until onDestroy cancels
		// the timer.
		freshtimer.schedule(freshtimerTask, 5000, 10000);
	}

	private void initView() {
		activity_airpurifiersmain_quit_btn = ((ImageView) findViewById(R.id.activity_airpurifiersmain_quit_btn));
		activity_airpurifiersmain_filter_icon = ((ImageView) findViewById(R.id.activity_airpurifiersmain_filter_icon));
		pm25_statue_value_text = ((TextView) findViewById(R.id.pm25_statue_value_text));
		air_statue_bg = ((ImageView) findViewById(R.id.air_statue_bg));
		auto_model = ((TextView) findViewById(R.id.auto_model));
		sleep_model = ((TextView) findViewById(R.id.sleep_model));
		germ_model = ((TextView) findViewById(R.id.germ_model));
		humidity_value = ((TextView) findViewById(R.id.humidity_value));
		temperature_value = ((TextView) findViewById(R.id.temperature_value));
		wspeed_text = ((TextView) findViewById(R.id.wspeed_text));
		activity_airpurifiersmain_sleepm_icon = ((ImageView) findViewById(R.id.activity_airpurifiersmain_sleepm_icon));
		activity_airpurifiersmain_auto_icon = ((ImageView) findViewById(R.id.activity_airpurifiersmain_auto_icon));
		activity_airpurifiersmain_germ_icon = ((ImageView) findViewById(R.id.activity_airpurifiersmain_germ_icon));
		wspeed_icon = ((ImageView) findViewById(R.id.wspeed_icon));
		timing_icon = ((ImageView) findViewById(R.id.timing_icon));
		air_statue_value = ((TextView) findViewById(R.id.air_statue_value));
		air_statue_value_text = ((TextView) findViewById(R.id.air_statue_value_text));
		air_bg  = ((RelativeLayout)findViewById(R.id.air_bg));
	
		
		// Every control routes to the single onClick below, which switches on the view id.
		activity_airpurifiersmain_sleepm_icon.setOnClickListener(AirPurifiersMainActivity.this);
		activity_airpurifiersmain_auto_icon.setOnClickListener(AirPurifiersMainActivity.this);
		activity_airpurifiersmain_germ_icon.setOnClickListener(AirPurifiersMainActivity.this);
		wspeed_icon.setOnClickListener(AirPurifiersMainActivity.this);
		timing_icon.setOnClickListener(AirPurifiersMainActivity.this);
		air_statue_bg.setOnClickListener(AirPurifiersMainActivity.this);
		activity_airpurifiersmain_filter_icon.setOnClickListener(AirPurifiersMainActivity.this);
		activity_airpurifiersmain_quit_btn.setOnClickListener(AirPurifiersMainActivity.this);
		
	
	}
	/**
	 * Stops the spinner and both polling flags, but the timers keep firing; each run then skips
	 * the machine requests.
	 */
	@Override
	protected void onPause() {
		//锁屏的时候也需要要关闭动画
		if (operatingAnim != null) {
			air_statue_bg.clearAnimation();
		}
		getMachineState = false;
		lock_flag=false;
		super.onPause();

	}
	/**
	 * Polling resumes on the next timer tick; the spinner is not restarted here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getMachineState = true;
		lock_flag = true;
	}
	@Override
	protected void onDestroy() {
		// Timer.cancel lets a task that is already running finish, and the worker threads started
		// by onClick are not stopped here.
		getMachineState = false;
		getMachineStateTimer.cancel();
		freshtimer.cancel();
		super.onDestroy();
	}



	/**
	 * Assigned in init; the timer tasks, the worker threads and the popups all post to it.
	 */
	private Handler backHandler;
	private Timer getMachineStateTimer;
	private TimerTask getMachineStateTimerTask;
	private SelectWspeedPopupWindow menuWspeedWindow;
	private SelectTimePopupWindow selectTimePopupWindow;

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The lock button is handled before the connection and lock guards, so it still works
		// while the UI is locked.
		case R.id.activity_airpurifiersmain_germ_icon:
			lockPurifiers();
			break;
		default:
			// Every other button needs both connection flags set and the machine unlocked;
			// otherwise it only shows a toast.
			if (!Configuration.CONN_STATE || !Configuration.MACHINE_CONN_STATE) {
				showToastLong("请检查网络是否正常或者机器已经通电");
				return;
			}
			if (Configuration.MACHINE_LOCKED) {
				showToastLong("UI被锁定，请在菜单栏解锁");
				return;
			}
			switch (v.getId()) {
			case R.id.activity_airpurifiersmain_filter_icon:
				openActivity(AipPurifierUseDetailActivity.class);
				break;
			// Manual refresh starts the same spinner and refresh task as init; the task's
			// onPostExecute stops the spinner.
			case R.id.air_statue_bg:
				 // 开始旋转动画并刷新数据
			        operatingAnim = AnimationUtils.loadAnimation(this,
			        		R.anim.air_statue_bg_anim);
			        LinearInterpolator lin = new LinearInterpolator();
			        operatingAnim.setInterpolator(lin);
			        if (operatingAnim != null) {
			        	air_statue_bg.startAnimation(operatingAnim);
			        }
					RefreshGetParameterandfresh getParameterandfresh = new RefreshGetParameterandfresh();
					getParameterandfresh.execute();
				break;
			 case R.id.wspeed_icon:
					// The popup gets backHandler and posts its choice back as a SpeedFlag message.
					menuWspeedWindow = new SelectWspeedPopupWindow(
							AirPurifiersMainActivity.this, itemsOnClick,
							backHandler, currentSpeed);
					// 显示窗口
					menuWspeedWindow.showAtLocation(
							(View) findViewById(R.id.air_bg),
							Gravity.BOTTOM
									| Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
				 break;
			 case R.id.timing_icon:
					selectTimePopupWindow = new SelectTimePopupWindow(AirPurifiersMainActivity.this,backHandler,currentSelectTime);
					// 显示窗口
					selectTimePopupWindow.showAtLocation((View) findViewById(R.id.air_bg),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
			 break;
			 // Sends the close command up to five times, 2 seconds apart. Setting i = 5 ends the
			 // loop after the sleep that follows a reply, so one attempt takes about 2 seconds and
			 // five take about 10.
			 case R.id.activity_airpurifiersmain_quit_btn:
				 // 关闭机器
					 new Thread(new Runnable() {
							@Override
							public void run() {
								for (int i = 0; i < 5; i++) {
									int[] data = SocketLanUtil
											.initMes_5(Configuration.CMD_CLOSE);
									if (data != null) {
										Message msg = new Message();
										msg.what = data[0];
										MyLog.i("dbg Configuration.CMD_CLOSE "+data[0]);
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
					// The icon is switched right away, before any reply; the reply code later
					// picks the matching handler case.
					changeStateOfSleepBtn(true);
					// 睡眠
					new Thread(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < 5; i++) {
								int[] data = SocketLanUtil
										.initMes_5(Configuration.CMD_MODE_SLEEP);
								if (data != null&&data.length>0) {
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
			 // Works the same way as sleep, with attempts spaced 1 second apart.
			 case R.id.activity_airpurifiersmain_auto_icon:
					changeStateOfAutoBtn(true);
					// 自动
					new Thread(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < 5; i++) {
								int[] data = SocketLanUtil
										.initMes_5(Configuration.CMD_MODE_AUTO);
								if (data != null&&data.length>0) {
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
			}  break;
		}
	
	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		MyLog.i("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		if (operatingAnim != null) {
			if (air_statue_bg != null) {
				if(operatingAnim.hasStarted()){
					air_statue_bg.clearAnimation();
					air_statue_bg.startAnimation(operatingAnim);
				}
				
			}
		}
        
	}


	/**
	 * Asks for the filter's remaining time and, when the reply code is 19, saves it and shows a
	 * toast.
	 */
	class GetParameterandfresh extends AsyncTask<Object,Object,int[]> {
		@Override
		/**
		 * 获取滤网剩余时间
		 */
		protected int[] doInBackground(Object... params) {
			int[] data = null;
			int i = 0;
			// Retries every 2 seconds. On the seventh try i++ > 5 holds (i was 6), and a zero row
			// ends the loop, which onPostExecute ignores because its code is not 19.
			while (data == null) {
				data = SocketLanUtil
						.initMes_5(Configuration.CMD_GET_LAST_TIME);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 多次尝试后返回空数据
				if (i++ > 5) {
					data = new int[2];
				}
			}
			return data;
		}

		@Override
		protected void onPostExecute(int[] data) {
			if (data[0] == 19) {
				// 滤网剩余时间
				sharePreUtil.SetLeftTime(data[1] + "");
				showToastLong("获得机器剩余时间成功:滤网剩余" + data[1] + "小时");

			}

		}
	}


	/**
	 * 刷新显示温度、湿度、PM2.5、TVOC信息
	 */
	class RefreshGetParameterandfresh extends
			AsyncTask<Object, Object, int[][]> {
		@Override
		protected int[][] doInBackground(Object... params) {
			// One row per reading, in request order. Each row is replaced by a reply or by a zero
			// row, so no row stays null.
			int[][] re_value = new int[4][2];
			int[] data = null;// 湿度
			int i = 0;
			while (data == null) {
				data = SocketLanUtil
						.initMes_5(Configuration.CMD_GET_HUM);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// After the fourth try (i was 3) the row becomes zeros; onPostExecute skips rows
				// whose code is 0.
				if (i++ > 2) {
					data = new int[2];
				}
			}
			MyLog.i("CMD_GET_HUM" + data.toString());
			re_value[0] = data;
			data = null;
			i = 0;

			while (data == null) {
				data = SocketLanUtil
						.initMes_5(Configuration.CMD_GET_TEMP);

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (i++ > 2) {
					data = new int[2];
				}
			}
			MyLog.i("CMD_GET_TEMP" + data.toString());
			re_value[1] = data;

			data = null;
			i = 0;
			while (data == null) {
				data = SocketLanUtil
						.initMes_5(Configuration.CMD_GET_PM);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (i++ > 2) {
					data = new int[2];
				}
			}
			MyLog.i("CMD_GET_PM" + data.toString());
			re_value[2] = data;

			data = null;
			i = 0;
			while (data == null) {
				data = SocketLanUtil
						.initMes_5(Configuration.CMD_GET_TVOC);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (i++ > 2) {
					data = new int[2];
				}
			}
			MyLog.i("CMD_GET_TVOC" + data.toString());
			re_value[3] = data;

			// 状态获取
			int[] data1 = null;
			// Same status logic as the timer task, run once per refresh. It shares
			// MESSAGE_LOST_COUNT with the task, so failures here count toward the -100 warning
			// too.
			if (getMachineState) {
				int lostCount = 0;
				for (int g = 0; g < 2; g++) {
					Message msg1 = new Message();
					switch (g) {
					case 0:
						/**
						 * 根据机器的状态，更新APP
						 */
						data1 = SocketLanUtil
								.initMes_5(Configuration.CMD_GET_ALL_MACHINE_STATE);
						break;
					case 1:
						// 关机时间
						data1 = SocketLanUtil
								.initMes_5(Configuration.CMD_GET_MACHINE_LAST_SET_TIME);
						break;
					}
					if (data1 != null) {
						Configuration.MESSAGE_LOST_COUNT = 0;
						switch (data1[0]) {
						case 24:
							// 机器全部状态
							for (int j = 0; j < 3; j++) {
								switch (j) {
								case 0:
									// MACHINE_CONN_STATE
									if (data1[1] == 0 || data1[1] == 1) {
										Message msg2 = new Message();
										msg2.what = 15;
										msg2.arg1 = data1[1];
										backHandler.sendMessage(msg2);
									}
									break;
								case 1:
									//自动和睡眠模式
									if ((data1[2] == 1) || (data1[2] == 2)) {
										Message msg2 = new Message();
										msg2.what = 16;
										msg2.arg1 = data1[2] << 4;
										backHandler.sendMessage(msg2);
									}else if ((data1[2] == 3)) {
										// 定时模式
										Message msg2 = new Message();
										msg2.what = 16;
										msg2.arg1 = (data1[2] << 4)
												+ data1[3];
										backHandler.sendMessage(msg2);
									}
									break;

								case 2:
									if (data1[8] == 0) {
										Configuration.MACHINE_LOCKED = false;
									} else if (data1[8] == 1) {
										Configuration.MACHINE_LOCKED = true;
									}
									Message msg = new Message();
									msg.what = FRESHHANDLERLOCK_FLAG;
									freshhandler.sendMessage(msg);
									break;
								}
							}
							break;
						case 20:
							// 上次设置的剩余时间
							if (data1[1] > 0) {
								Message msg2 = new Message();
								msg2.what = 20;
								msg2.arg1 = data1[1];
								backHandler.sendMessage(msg2);
							}

							break;

						}
					} else {
						// 两个请求都无响应时累计丢包次数，累计达到4次则提示未获取到机器状态
						if (++lostCount == 2) {
							Configuration.MESSAGE_LOST_COUNT++;
							if (Configuration.MESSAGE_LOST_COUNT >= 4) {
								msg1.what = -100;
								Configuration.MESSAGE_LOST_COUNT = 0;
								backHandler.sendMessage(msg1);
							}
						}
					}

				}

			}
			// 页面在前台时，检查锁定状态
			if (lock_flag) {
				data1 = SocketLanUtil
						.initMes_5(Configuration.CMD_GET_ALL_MACHINE_STATE);
				if (data1 != null) {
					if (data1[0] == Configuration.CMD_GET_ALL_MACHINE_STATE) {
						Message msg = new Message();
						msg.what = 21;
						msg.arg1 = data1[8];

						if (data1[8] == 1) {
							if (suodingText.equals("已解锁")) {
								backHandler.sendMessage(msg);
							}
						} else if (data1[8] == 0) {
							if (suodingText.equals("已锁定")) {
								backHandler.sendMessage(msg);
							}
						}
					}
				}

			}
			// Rows whose reading never arrived are zeros rather than null.
			return re_value;
		}

		@Override
		protected void onPostExecute(int[][] datas) {
			// 数据获取完毕，停止旋转动画
			if (operatingAnim != null) {
				air_statue_bg.clearAnimation();
			}
			 
			// Stops at the first null row. Every row set in doInBackground is non-null; a row of
			// zeros stands for a reading that did not come and is skipped.
			for (int[] data : datas) {
				if (data == null) {
					break;
				}
				if (data[0] == 0) {
					continue;
				}
				// Shown once for each row with a nonzero code, so up to four times per refresh.
				showToastLong("获取净化器的数据信息成功");
				MyLog.i("dbg datas"+data);
				MyLog.i("dbg data[0]"+data[0]);
				MyLog.i("dbg data[1]"+data[0]);
				switch (data[0]) {
				case 10:
					MyLog.i("dbg  PM2.5"+data[1]);
					pm25_statue_value_text.setText(data[1] + "");
					sharePreUtil.setRoomPm(data[1] + "");
				
					break;
				case 12:
					MyLog.i("dbg  温度:"+data[1]);
					temperature_value.setText(data[1] + "℃");
					sharePreUtil.setRoomTemp(data[1] + "");
					break;
				case 17:
					MyLog.i("dbg  TVOC:"+data[1]);
					String tvoc = null;
					// TVOC 1, 2 or 3 maps to skin index 0, 1 or 2 for toggleSkins, while
					// setSkinType gets the raw 1 to 3 value. Any other value leaves the display
					// unchanged.
					int airType = 0;//0优  1良  2 差
					if(data[1] == 1){
						tvoc = "优";
						airType = 0;
					}else if(data[1] == 2){
						tvoc = "良";
						airType = 1;
					}else if(data[1] == 3){
						tvoc = "差";
						airType = 2;
					}
					if(tvoc != null){
						MyLog.i("mSettingManager tvoc"+tvoc);
						air_statue_value.setText(tvoc);
						sharePreUtil.setRoomTvoc(tvoc);
						mSettingManager.toggleSkins(airType);
						MyLog.i("mSettingManager data[1]"+data[1]);
						mSettingManager.setSkinType(data[1]);
					}
				
					
					break;
				case 14:
					MyLog.i("dbg 湿度:"+data[1]);
					humidity_value.setText(data[1] + "%");
					sharePreUtil.setRoomHumi(data[1] + "");
					break;
				}
			}
			
		}
	}

	/**
	 * Passed to the speed popup; it does nothing on click, and the speed comes back through
	 * backHandler instead.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	/**
	 * Each handler case that reports a successful command calls this, so any such reply marks the
	 * machine connected and clears the lost-reply count.
	 */
	public void setMachineisOpen() {
		MyLog.i("setMachineisOpen");
		Configuration.MESSAGE_LOST_COUNT = 0;
		Configuration.MACHINE_CONN_STATE = true;
		Configuration.CONN_STATE = true;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Needs two presses within 2 seconds. Presses at t and t + 1500 ms exit; a second
			// press at t + 2500 ms shows the toast again and starts a new 2-second window.
			if (System.currentTimeMillis() - mExitTime > 2000) {
				UIHelper.ToastMessage(this, "再按一次退出程序");
				mExitTime = System.currentTimeMillis();
			} else {
				if (Configuration.CONN_STATE == false) {
					Configuration.CONN_STATE = true;
				}
				//注销p2papi 模块 
                p2papi.P2PDisconnectAllModules();
                // The connection id is freed only after all modules have been disconnected, and
                // CONN_STATE is cleared before the process ends.
                p2papi.P2PFreeConnID(Configuration.P2P_CONNECT_ID);
                Configuration.CONN_STATE=false;
               
				// Ends the whole process with status 1, so onPause and onDestroy do not run and
				// the timers stop with the process.
				System.exit(1);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@SuppressWarnings("unused")
	private void freeMachine(String machine) {
		// Runs on the main thread and turns the worker's result code into an action. Code 1 clears
		// the stored device id, frees the P2P connection and opens IntroStartActivity; each
		// negative code shows its own toast.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// 删除SharePre中的DeviceID;
					sharePreUtil.setMid1(null);
					
					p2papi.P2PFreeConnID(Configuration.P2P_CONNECT_ID);
					Configuration.CONN_STATE=false;
					//重新登陆
					Intent intent = new Intent(context, IntroStartActivity.class);
					startActivity(intent);
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(context, "解除机器绑定失败,请稍候重试");
				} else if (msg.what == -2) {
					UIHelper.ToastMessage(context, "解除机器ID为空，请重新登录");

				} else if (msg.what == -3) {
					UIHelper.ToastMessage(context, "用户ID为空，请重新登录");
				} else if (msg.what == -4) {
					UIHelper.ToastMessage(context, "用户不存在，请重新登录");
				} else if (msg.what == -5) {
					UIHelper.ToastMessage(context, "机器ID不存在，重新登录");
				} else {
					UIHelper.ToastMessage(context, "解除机器绑定失败，请重新登录");
				}
			}
		};

		new Thread() {
			public void run() {
				HttpClient httpClient = new HttpClient();
				// msg.what stays 0 if the request or the JSON parsing throws, and 0 falls through
				// to the handler's generic failure toast. An unknown status string gives -100,
				// which reaches the same toast.
				Message msg = new Message();
				Map<String, String> parameter = new HashMap<String, String>();
				parameter.put("userId", sharePreUtil.getUserId());
				parameter.put("machineNo", sharePreUtil.getMid1());
				try {
					httpClient.post("http://203.0.113.10:9090//AirFilter/service/machineunbind.do",
							parameter);
					JSONObject jsonObject = httpClient.getRes().getJSONBody();
					if (jsonObject.getString("status").equals("fail")) {
						msg.what = -1;
					} else if (jsonObject.getString("status").equals("success")) {
						// On success the device id is cleared here, on the worker thread, before
						// the handler clears the stored id again on the main thread.
						Configuration.DEVICE_ID=null;
						sharePreUtil.setMid1(null);
						msg.what = 1;
					} else if (jsonObject.getString("status").equals("noisnull")) {
						msg.what = -2;
					} else if (jsonObject.getString("status").equals(
							"useridisnull")) {
						msg.what = -3;

					} else if (jsonObject.getString("status").equals(
							"usernotexist")) {
						msg.what = -4;
					} else if (jsonObject.getString("status").equals(
							"machinenotexist")) {
						msg.what = -5;
					} else {
						msg.what = -100;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();

	
	
	}
	
	

	/**
	 * 睡眠
	 */
	private void changeStateOfSleepBtn(boolean isSleepNow) {
		// Showing sleep also clears auto and forces the shown speed to 1; clearing sleep only
		// resets the icon and leaves the speed text alone.
		if (isSleepNow) {
			// changeStateOfAutoBtn(false) does not call back into this method, so the two methods
			// cannot recurse. It sets the text to "手动", which the next lines then overwrite.
			changeStateOfAutoBtn(!isSleepNow);
			activity_airpurifiersmain_sleepm_icon.setBackgroundResource(R.drawable.activity_airpurifiersmain_sleepm_icon_sleep_style
					);
			wspeed_text.setText("风量"+1);
			currentSpeed = 1;
		} else {
			activity_airpurifiersmain_sleepm_icon.setBackgroundResource(R.drawable.activity_airpurifiersmain_sleepm_icon_style
					);
		}
	}
	
	/**
	 * Showing auto also clears the sleep icon; clearing auto resets the icon and sets the text to
	 * "手动".
	 */
	private void changeStateOfAutoBtn(boolean isAutoNow) {
		if (isAutoNow) {
			activity_airpurifiersmain_auto_icon.setBackgroundResource(R.drawable.activity_airpurifiersmain_auto_icon_auto_style
					);
			// Called before setting "自动" so that this text is the one left on screen.
			// changeStateOfSleepBtn(false) does not touch wspeed_text.
			changeStateOfSleepBtn(!isAutoNow);
			wspeed_text.setText("自动");
		} else {
			activity_airpurifiersmain_auto_icon.setBackgroundResource(R.drawable.activity_airpurifiersmain_auto_icon_style
					);
			wspeed_text.setText("手动");
		}
	}
	
	/**
	 * Only redraws the lock icon. The lock state itself lives in Configuration.MACHINE_LOCKED,
	 * which the handlers update before calling this.
	 */
	private void changeStateOfLockBtn(boolean isLockNow) {
		if (isLockNow) {
			activity_airpurifiersmain_germ_icon.setBackgroundResource(R.drawable.activity_airpurifiersmain_germ_icon_lock_style
					);
		} else {
			activity_airpurifiersmain_germ_icon.setBackgroundResource(R.drawable.activity_airpurifiersmain_germ_icon_style
					);
		}
	}

	private void lockPurifiers(){
		// The command is chosen from the app's current lock flag: locked sends unlock, unlocked
		// sends lock. The flag itself changes only when the reply reaches backHandler.
		if (Configuration.MACHINE_LOCKED){//解锁
			showToastLong("解锁");
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < 5; i++) {
						// 23 解锁机器
						int[] data = SocketLanUtil.initMes_5((byte)(0x17));
						if (data != null) {
							Message msg = new Message();
							msg.what = data[0];// 23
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
		}else {//锁定
			showToastLong("锁定");
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < 5; i++) {
						// 22 锁定机器
						int[] data = SocketLanUtil.initMes_5((byte)(0x16));
						if (data != null) {
							Message msg = new Message();
							msg.what = data[0];// 22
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
			
		}
	}

}
