/*
 * Lists the purifier ids stored through SharePreUtil and lets the user open, unbind or add a
 * device. onCreate and onResume both rebuild machineList from SharePreUtil.getMidList(), and
 * MachineAdapter is built over that list, so notifyDataSetChanged redraws rows after it changes.
 * Tapping a row stores the id in Configuration.DEVICE_ID and the preferences before opening the
 * device screen. Tapping a row's unbind icon calls freeMachine, which posts to the server on a
 * worker thread and passes a status code back to a Handler that edits the list and shows a toast.
 */
package com.obdevan.purifiers.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdevan.purifiers.ActivityBase;
import com.obdevan.purifiers.AdapterBase;
import com.obdevan.purifiers.PruifiersApplication;
import com.obdevan.purifiers.R;
import com.obdevan.purifiers.util.MyLog;
import com.obdevan.purifiers.util.NetUtil;
import com.obdevan.purifiers.util.SharePreUtil;
import com.obdevan.purifiers.webservice.Configuration;
import com.obdevan.purifiers.webservice.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 已绑定的净化器详情
 *
 */
public class AipPurifierBoundDetialActivity extends ActivityBase{
	private ImageView back;
	private ListView airpurifiers_list;
	/**
	 * One model per stored id; onResume clears and refills this list, and the unbind handler
	 * removes entries from it.
	 */
	private List<MachineModel> machineList = new ArrayList<MachineModel>();
	MachineAdapter machineAdapter;
	private TextView addNewPur;
	private PruifiersApplication pruifiersApplication;
	private SharePreUtil preUtil;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_airpurifiersuse_bound_detail);
		pruifiersApplication = PruifiersApplication.getInstance();
		// Registers this screen in the application-wide activity list.
		PruifiersApplication.activities.add(AipPurifierBoundDetialActivity.this);	
		context = this; 
		preUtil=new SharePreUtil(this);
		airpurifiers_list=(ListView) findViewById(R.id.airpurifiers_list);
		addNewPur = (TextView) findViewById(R.id.addNewPur);
		addNewPur.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openActivity(IntroStartActivity.class);
			}
		});
		back=(ImageView) findViewById(R.id.back);     

		// Each stored id becomes a model holding only its id; no note is set here, so the note
		// field in each row starts empty.
		List<String> midList =SharePreUtil.getMidList();
		for(int i=0;i<midList.size();i++){
			MachineModel machineModel=new MachineModel();
			machineModel.setId(midList.get(i));
			machineList.add(machineModel);
		}
    	machineAdapter=new MachineAdapter(context,machineList);
    	airpurifiers_list.setAdapter(machineAdapter);
		
    	airpurifiers_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A valid row opens the device screen only when its id is non-empty; a null model
				// clears the selected device instead.
				if(machineList.get(position)!=null){
					
				 String machineno =machineList.get(position).getId();
				if(machineno!=null&&!machineno.equals("")){
					// The selected id goes into the shared Configuration field and into
					// preferences before the device screen opens.
					Configuration.DEVICE_ID = machineno;
					preUtil.setMid1(machineno);
					openActivity(AirPurifiersOpenActivity.class);
				}
				}else{
					Configuration.DEVICE_ID = null;
					preUtil.setMid1(null);
				}
				
			}
    		
		});
		
		back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
    
	}
	@Override
	protected void onResume() {
		super.onResume();
		new SharePreUtil(AipPurifierBoundDetialActivity.this);
		// Rebuilding here makes the list show the stored ids again each time the screen returns to
		// the foreground.
		List<String> midList =SharePreUtil.getMidList();
		machineList.clear();
		for(int i=0;i<midList.size();i++){
			MachineModel machineModel=new MachineModel();
			machineModel.setId(midList.get(i));
			machineList.add(machineModel);
		}
		
		machineAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Unbinds one machine id on the server; the result is applied on the thread that created the
	 * Handler.
	 */
	private void freeMachine(final String machine){
		
		// A Handler built with no Looper argument attaches to the calling thread's Looper, here
		// the UI thread, so list and toast changes run there.
		final Handler handler = new Handler() {

			@SuppressWarnings("unused")
			@Override
			public void handleMessage(Message msg) {
				// Code 1 is set only after the server answered "success" and the id was already
				// removed from stored preferences; the matching id is then dropped from the
				// in-memory list.
				if (msg.what == 1) {
					preUtil.setMid1(null);
					for(int i = 0;i<machineList.size();i++){
						MyLog.i("bai" +machineList.get(i).getId());
						MyLog.i("bai" +machine);
						if(machine.equals(machineList.get(i).getId())){
							machineList.remove(i);
						}
					}
					for(int j =0;j<machineAdapter.getList().size();j++){
						MyLog.i("bai +6+" +machineAdapter.getList().get(j).getId());
					}
					for(int j =0;j<machineList.size();j++){
						MyLog.i("bai +2+" +machineList.get(j).getId());
					}
					
					showToastLong("解除绑定成功");
					machineAdapter.notifyDataSetChanged();
				} else if (msg.what == -1) {
					showToastLong("解除机器绑定失败,请稍候重试");
				} else if (msg.what == -2) {
					showToastLong("解除机器ID为空，请重新登录");
				} else if (msg.what == -3) {
					showToastLong("用户ID为空，请重新登录");
				} else if (msg.what == -4) {
					showToastLong("用户不存在，请重新登录");
				} else if (msg.what == -5) {
					showToastLong("机器ID不存在，重新登录");
				} else {
					showToastLong("解除机器绑定失败，请重新登录");
				}
			}
		};

		new Thread() {
			public void run() {
				HttpClient httpClient = new HttpClient();
				// what starts at 0; if post or JSON parsing throws, it stays 0 and the handler
				// shows the generic failure toast.
				Message msg = new Message();
				//向服务器发送用户ID和机器编号
				Map<String, String> parameter = new HashMap<String, String>();
				parameter.put("userId", preUtil.getUserId());
				parameter.put("machineNo", machine);

				try {
					
					httpClient.post("http://203.0.113.1:9090//AirFilter/service/machineunbind.do", parameter);
					JSONObject jsonObject = httpClient.getRes().getJSONBody();
					if (jsonObject.getString("status").equals("fail")) {
						msg.what = -1;
					} else if (jsonObject.getString("status").equals("success")) {
						// On success the current device selection is cleared and the id is removed
						// from the stored list before the UI is told.
						Configuration.DEVICE_ID = null;
						preUtil.setMid1(null);
						SharePreUtil.removeMID(machine);
						msg.what = 1;
					} else if (jsonObject.getString("status").equals("noisnull")) {
						msg.what = -2;
					} else if (jsonObject.getString("status").equals("useridisnull")) {
						msg.what = -3;
					} else if (jsonObject.getString("status").equals("usernotexist")) {
						msg.what = -4;
					} else if (jsonObject.getString("status").equals("machinenotexist")) {
						msg.what = -5;
					} else {
						msg.what = -100;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent on every path, including after an exception, so the UI always gets one
				// reply per request.
				handler.sendMessage(msg);
			}
		}.start();
	
		
	
	}
	
	
	private class MachineAdapter extends AdapterBase<MachineModel> {

		public MachineAdapter(Context pContext, List<MachineModel> pList) {
			super(pContext, pList);

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Views are inflated once per recycled row; the holder caches lookups so rebinding
				// only sets text and the listener.
				convertView = LayoutInflater.from(context).inflate(R.layout.activity_airpurifiersuse_bound_detail_item, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.sequence=(TextView) convertView.findViewById(R.id.sequence);
				holder.airpurifiers_ids_value=(TextView) convertView.findViewById(R.id.airpurifiers_ids_value);
				holder.unbound=(ImageView) convertView.findViewById(R.id.unbound);
				holder.beizhu_ids_value=(EditText) convertView.findViewById(R.id.beizhu_ids_value);
			} else {
				holder=(ViewHolder) convertView.getTag();
			}
			// Rows are numbered from one, so position 0 shows "1".
			holder.sequence.setText(position+1+"");
			holder.airpurifiers_ids_value.setText(getList().get(position).getId()+"");
			holder.beizhu_ids_value.setText(getList().get(position).getBeiZhu());
			// The listener is replaced on every bind so it captures the current position rather
			// than the one the recycled view last showed.
			holder.unbound.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					String machine = getList().get(position).getId();
					if(machine != null){
						// With no network the tap does nothing and gives the user no message.
						if(NetUtil.isNetworkConnected(context) == false){
							return;
						}
						freeMachine(machine);						
					}
					
				}
				
				
			});
			return convertView;
		}
		
		class ViewHolder {
			TextView sequence;
			TextView airpurifiers_ids_value;
			ImageView unbound;
			EditText beizhu_ids_value;
		}
		
	}
	
	private class MachineModel{
		String id;
		String beiZhu;
		public String getId() {
			return id;
		}
		
		public void setId(String id) {
			this.id = id;
		}
		public String getBeiZhu() {
			return beiZhu;
		}
		public void setBeiZhu(String beiZhu) {
			this.beiZhu = beiZhu;
		}
		
		
		
	}
	
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	

}
