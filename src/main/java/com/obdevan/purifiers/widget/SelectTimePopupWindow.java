/*
 * A bottom popup where the user picks a timer length on a wheel and the choice is sent to the
 * device on a background thread. The constructor fills the wheel from the `time` array and wires
 * the confirm button, the two step buttons and a tap-outside dismiss. Confirm reads the wheel's
 * 0-based index, hands it to a new `SpeedThread` and closes the popup at once. Only that thread
 * reports back, by posting messages to the caller's `Handler`.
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

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.obdevan.purifiers.R;
import com.obdevan.purifiers.util.MyLog;
import com.obdevan.purifiers.webservice.Configuration;
import com.obdevan.purifiers.webservice.SocketLanUtil;

public class SelectTimePopupWindow extends PopupWindow {
	private View mMenuView;
	private ImageView activity_airpurifiersmain_timing_left_btn,activity_airpurifiersmain_timing_right_btn;
	private ImageView sure;
	private AbstractWheel ampm;
	/**
	 * 0-based index into `time`, not an hour count; the constructor replaces the default with
	 * `currentSelectTime`.
	 */
	private int selectTimeLocation=1;
	private Handler handler;
	/**
	 * The `what` code that tells the chosen-time message apart from the reply-code message on the
	 * caller's `Handler`.
	 */
	public static final int TimeFlag = 100002;

	public SelectTimePopupWindow(final Activity context, Handler handler,int currentSelectTime) {
		super(context);
		this.handler = handler;
		MyLog.i("bai selectTimeLocation currentSelectTime:"+currentSelectTime);
		selectTimeLocation=currentSelectTime;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.dialog_timeselect, null);
		activity_airpurifiersmain_timing_left_btn = (ImageView) mMenuView.findViewById(R.id.activity_airpurifiersmain_timing_left_btn);
		activity_airpurifiersmain_timing_right_btn = (ImageView) mMenuView.findViewById(R.id.activity_airpurifiersmain_timing_right_btn);
		ampm   = (AbstractWheel) mMenuView.findViewById(R.id.ampm);
		sure = (ImageView) mMenuView.findViewById(R.id.sure);

		// `time` is declared further down, but instance field initializers run right after
		// `super(context)`, so the array is already filled here.
		MyArrayWheelAdapter<String> ampmAdapter = new MyArrayWheelAdapter<String>(context,time);
		ampmAdapter.setItemResource(R.layout.dialog_timeselect_wheel_text_centered);
		ampmAdapter.setItemTextResource(R.id.text);
		ampm.setViewAdapter(ampmAdapter);
		// Scrolls the wheel from index 0 by the stored index with an 800 ms animation, so the popup
		// opens on the last choice.
		ampm.scroll(selectTimeLocation, 800);

		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTimeLocation=ampm.getCurrentItem();// 保存上次选择时间。
				// The thread gets its own copy of the index, so a later change to
				// `selectTimeLocation` cannot alter what it sends.
				SpeedThread speedThread = new SpeedThread(selectTimeLocation);
				speedThread.start();
				MyLog.i("bai selectTimeLocation :"+selectTimeLocation);
				// Dismissing does not wait for the thread; the outcome reaches the caller only
				// through `handler`.
				SelectTimePopupWindow.this.dismiss();
			}
		});

		/**
		 * 左移
		 */
		activity_airpurifiersmain_timing_left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.i("bai ampm.getCurrentItem() left_btn:" + ampm.getCurrentItem());
				// Steps forward one item only while the index is below 7, so this button stops at
				// index 7 ("4.0"), e.g. from 6 it moves to 7 and at 7 it does nothing.
				if(ampm.getCurrentItem() < 7){
					ampm.scroll(1, 300);
				}
			}
		});

		/**
		 * 右移
		 */
		activity_airpurifiersmain_timing_right_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyLog.i("bai ampm.getCurrentItem() right_btn:"+ampm.getCurrentItem());
				// Steps back one item while the index is at least 1, so it stops at index 0
				// ("0.5").
				if(ampm.getCurrentItem() >= 1) {
					ampm.scroll(-1, 300);
				}
			}
		});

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
				
				// Only a touch released above the top of `pop_layout`, in the dimmed area,
				// dismisses; returning true consumes every touch on this view.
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
	}

	public void dismiss(){
		super.dismiss();

	}

	/**
	 * Eighteen entries in half-hour steps: index i shows (i+1)*0.5, e.g. index 3 shows "2.0".
	 */
	private String[] time ={"0.5","1.0","1.5","2.0","2.5","3.0","3.5","4.0","4.5","5.0","5.5","6.0","6.5","7.0","7.5","8.0","8.5","9.0"};
	private class MyArrayWheelAdapter<T>  extends ArrayWheelAdapter<T>{

		public MyArrayWheelAdapter(Context context, T[] items) {
			super(context, items);
		}
	}


	class  SpeedThread extends Thread{
		int time=1;//第几档
		public SpeedThread(int selectTime){
			time = selectTime;
		}
		@Override
		public void run() {
			for(int i=0;i<5;i++){
				// Sends the index plus one, so index 0 goes out as 1 and index 17 as 18.
				int data [] = SocketLanUtil.initMes_6(Configuration.CMD_SET_TIME, (byte)(time+1));
				if(data!=null&&data.length>0){
					//success
					Message msg = new Message();
					// The first element of the reply becomes the `what` of the first message.
					msg.what = data[0];
					SelectTimePopupWindow.this.handler.sendMessage(msg);
					// Setting i to 5 ends the loop after this pass, though the one-second sleep
					// below still runs once.
					i=5;//退出
					//设定时间
					Message timemsg = new Message();
					timemsg.what = SelectTimePopupWindow.TimeFlag;
					// `obj` carries the 0-based wheel index as a boxed `Integer`, not the value
					// sent to the device.
					timemsg.obj = time;
					MyLog.i("bai time :"+time);
					SelectTimePopupWindow.this.handler.sendMessage(timemsg);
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
