/*
 * A bottom popup offering three fan-speed levels. It shows the current level by making exactly one
 * of three highlight images visible. Tapping a level starts a `SpeedThread` that sends the
 * matching command, moves the highlight and dismisses the popup. The thread passes the device's
 * reply and the chosen level to the caller's `Handler`. Touches released above the panel also
 * close it.
 */
package com.obdevan.purifiers.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.obdevan.purifiers.R;
import com.obdevan.purifiers.webservice.Configuration;
import com.obdevan.purifiers.webservice.SocketLanUtil;

public class SelectWspeedPopupWindow extends PopupWindow {
	private ImageView speedFirst,speedSecond,speedThird;
	private View mMenuView;
	/**
	 * 1-based speed level; it starts as the caller's `currentSpeed`, and each tap sets it to 1, 2
	 * or 3.
	 */
	private int initWspeed = 1;
	private Handler handler;
	private ImageView wspeed_bgspeed1,wspeed_bgspeed2,wspeed_bgspeed3;
	/**
	 * The `what` code that tells the chosen-speed message apart from the reply-code message on the
	 * caller's `Handler`.
	 */
	public static final int SpeedFlag = 100001;
	
	public SelectWspeedPopupWindow(Activity context, View.OnClickListener itemsOnClick,Handler handler,int currentSpeed) {
		super(context);
		this.handler = handler;
		this.initWspeed = currentSpeed;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.dialog_wspeedselect, null);
		speedFirst = (ImageView) mMenuView.findViewById(R.id.wspeed_bgspeedbg1_select);
		speedSecond = (ImageView) mMenuView.findViewById(R.id.wspeed_bgspeedbg2_select);
		speedThird = (ImageView) mMenuView.findViewById(R.id.wspeed_bgspeedbg3_select);
		
		wspeed_bgspeed1 = (ImageView) mMenuView.findViewById(R.id.wspeed_bgspeed1);
		wspeed_bgspeed2 = (ImageView) mMenuView.findViewById(R.id.wspeed_bgspeed2);
		wspeed_bgspeed3 = (ImageView) mMenuView.findViewById(R.id.wspeed_bgspeedbg3);
		    
		// 设置弹出窗体的View  
		this.setContentView(mMenuView);
	    // 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
	    // 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	    // 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
	    // 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

	    // mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				// The same tap-outside rule as the timer popup: an `ACTION_UP` above the top of
				// `pop_layout` dismisses, and every touch is consumed.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y=(int) event.getY();
				if(event.getAction()== MotionEvent.ACTION_UP){
					if(y<height){
						dismiss();
					}
				}				
				return true;
			}
		});
		// Runs before any tap so the popup opens with the caller's current level highlighted.
		caseSpeed(initWspeed);
		wspeed_bgspeed1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					initWspeed = 1;//第几档
					// The command goes out on its own thread, so the popup closes without waiting
					// for the device.
					SpeedThread speedThread = new SpeedThread(initWspeed);
					speedThread.start();
					caseSpeed(initWspeed);
					dismiss();
			}
		});
		
		wspeed_bgspeed2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					initWspeed = 2;//第几档
					SpeedThread speedThread = new SpeedThread(initWspeed);
					speedThread.start();
					caseSpeed(initWspeed);
					dismiss();
			}
		});

		wspeed_bgspeed3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
							initWspeed = 3;//第几档
							SpeedThread speedThread = new SpeedThread(initWspeed);
							speedThread.start();
							caseSpeed(initWspeed);
							dismiss();
			}
		});
		
	}
	
	/**
	 * Hides all three highlights, then shows one, so at most one is visible; a value outside 1..3,
	 * such as 0, falls to the default and highlights level 1.
	 */
	private void caseSpeed(int speed) {
		speedFirst.setVisibility(View.GONE);
		speedSecond.setVisibility(View.GONE);
		speedThird.setVisibility(View.GONE);
		switch (speed) {
		case 1:
			speedFirst.setVisibility(View.VISIBLE);
			break;
		case 2:
			speedSecond.setVisibility(View.VISIBLE);
			break;
		case 3:
			speedThird.setVisibility(View.VISIBLE);
			break;
		default:
			speedFirst.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	class  SpeedThread extends Thread{
		int speed =1;//第几档
		/**
		 * Indexed by `speed-1`, so level 1 maps to `CMD_SPEECH_1` and level 3 to `CMD_SPEECH_3`;
		 * `speed` must be 1..3 for the lookup in `run`.
		 */
		byte speedCommands[] ={Configuration.CMD_SPEECH_1, Configuration.CMD_SPEECH_2,Configuration.CMD_SPEECH_3};

		public SpeedThread(int initSpeed){
			this.speed = initSpeed;
		}
		@Override
		public void run() {
			// Up to five send attempts, one second apart, stopping after the first non-empty
			// reply.
			for(int i=0;i<5;i++){
				int data [] = SocketLanUtil.initMes_5(speedCommands[speed-1]);
				if(data!=null&&data.length>0){
					//success
					Message msg = new Message();
					// The first element of the reply is passed on as the `what` code.
					msg.what = data[0];
					handler.sendMessage(msg);
					// Ends the loop after this pass; the sleep below still runs once before the
					// thread ends.
					i=5;//退出
					//设定速度
					Message speedmsg = new Message();
					speedmsg.what = SelectWspeedPopupWindow.SpeedFlag;
					// `obj` carries the 1-based level as a boxed `Integer`, unlike the timer
					// popup, which posts a 0-based index.
					speedmsg.obj = speed;
					handler.sendMessage(speedmsg);
				}
				try {
					Thread.sleep(1000);
				}catch (InterruptedException e){
					e.printStackTrace();
				}
			}
		}
	}

}
