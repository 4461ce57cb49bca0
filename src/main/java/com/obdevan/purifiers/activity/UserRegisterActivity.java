/*
 * Runs a registration form with two background actions, each on its own Thread that hands a
 * Message to a Handler built with the activity. The "get code" button asks the server to send a
 * validation code to the number typed as user name. The register button checks the inputs locally,
 * then submits the account. onClick copies every input into fields before branching, so each
 * thread works on the values from that click. Both threads share one HttpClient.
 */
package com.obdevan.purifiers.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdevan.purifiers.ActivityBase;
import com.obdevan.purifiers.AsyncTask;
import com.obdevan.purifiers.R;
import com.obdevan.purifiers.util.MD5;
import com.obdevan.purifiers.util.SharePreUtil;
import com.obdevan.purifiers.webservice.Configuration;
import com.obdevan.purifiers.webservice.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserRegisterActivity extends ActivityBase implements
		View.OnClickListener {

	private EditText user_regist_input_username, user_regist_input_password,
			user_regist_input_passwordsure;
	private EditText user_regist_input_mail;
	private Button user_regist_btn, user_regist_getmsg;
	private ImageView user_register_back;

	private String username;
	private String password;
	private String passwordSure;
	private String phonenumber;
	private String mail;
	private HttpClient httpClient;
	private SharePreUtil sharePreferenceUtil;

	/**
	 * 发送验证码
	 */
	final Handler handler = new Handler() {
		// Shows the server's message text when the worker thread put one in obj. A null obj, as
		// when the request throws before the message is read, gives the generic failure toast.
		public void handleMessage(Message msg) {
			String object = (String) msg.obj;
			msg.what = 1;
			if (msg.what == 1 && object != null) {
				showToastShort("" + object);
			} else {
				showToastShort("发送失败,请重试");
			}
		};
	};

	/**
	 * 注册返回
	 */
	final Handler handlerRegister = new Handler() {
		// Code 1 returns to the login screen. Any other code, including 0 when the worker's
		// exception left what unset, starts a fresh copy of this screen and finishes the current
		// one, which clears the inputs.
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Intent intent = new Intent(UserRegisterActivity.this, UserLoginActivity.class);
				showToastLong("注册成功过请直接登录");
				startActivity(intent);
				finish();
			} else {
				showToastLong("注册失败请重新注册");
				Intent intent = new Intent(UserRegisterActivity.this, UserRegisterActivity.class);
				startActivity(intent);
				finish();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
		

		// One client serves both requests, so the session id set after a successful code request
		// is held by the same client that later posts the registration.
		httpClient = new HttpClient();
		sharePreferenceUtil = new SharePreUtil(this);

	}

	private void initView() {

		user_register_back = (ImageView) findViewById(R.id.user_register_back);
		user_regist_btn = (Button) findViewById(R.id.user_regist_btn);
		user_regist_input_username = (EditText) findViewById(R.id.user_regist_input_username);
		user_regist_input_password = (EditText) findViewById(R.id.user_regist_input_password);
		user_regist_input_passwordsure = (EditText) findViewById(R.id.user_regist_input_passwordsure);
		user_regist_getmsg = (Button) findViewById(R.id.user_regist_getmsg);
		user_regist_input_mail = (EditText) findViewById(R.id.user_regist_input_mail);
		user_register_back.setOnClickListener(this);
		user_regist_getmsg.setOnClickListener(this);
		user_regist_btn.setOnClickListener(this);
	}

	
	public void onClick(View v) {
		// Read before the switch on every click, even the back button. The worker threads later
		// read these fields, not the views.
		username = user_regist_input_username.getText().toString();
		password = user_regist_input_password.getText().toString();
		passwordSure = user_regist_input_passwordsure.getText().toString();
		// The phone number is the user name itself, so the phone-number check below fails only
		// when the user-name check already has.
		phonenumber = username;
		mail = user_regist_input_mail.getText().toString();
		switch (v.getId()) {
		case R.id.user_register_back:
			finish();
			break;
		case R.id.user_regist_getmsg:

			new Thread() {
				Message msg = new Message();

				
				public void run() {
					
					Map<String, String> parameter = new HashMap<String, String>();
					// The code is requested for the text in the user-name field.
					parameter.put("phone", username);
					
					httpClient.post("http://203.0.113.10:9090/AirFilter/sendvalidatecode.do",
							parameter);
					try {
						
						JSONObject jsonObject = httpClient.getRes()
								.getJSONBody();

					
						// The message is read before the status; if it is missing, getString
						// throws, obj stays null and the handler shows its failure toast.
						msg.obj = jsonObject.getString("message");
						if (jsonObject.getString("status").equals("fail")) {
							
							msg.what = -1;
						} else if (jsonObject.getString("status").equals(
								"success")) {
							
							httpClient.setSessionId(jsonObject
									.getString("sessionid"));
							// validateCode must parse as an int. A non-numeric value throws after
							// the session id is stored but before Configuration.VALIDATECODE is
							// set.
							msg.arg1 = Integer.parseInt(jsonObject
									.getString("validateCode"));
							Configuration.VALIDATECODE = jsonObject
									.getString("validateCode");

							
							msg.what = 1;
						} else if (jsonObject.getString("status").equals(
								"smsexception")) {
							msg.what = -1;
						} else if (jsonObject.getString("status").equals(
								"phoneisnull")) {
							msg.what = -1;
						} else if (jsonObject.getString("status").equals(
								"exception")) {
							msg.what = -1;
						} else {
							msg.what = -3;
						}
					} catch (Exception e) {

						e.printStackTrace();
					}

					// Sent whether or not the try block threw, so the handler always gets a
					// message.
					handler.sendMessage(msg);
				}

			}.start();
			break;
		case R.id.user_regist_btn:
			if (isEmptyString(username)) {
				showToastShort(R.string.user_regist_username_toast);
				break;
			}
			if (isEmptyString(password)) {
				showToastShort(R.string.user_regist_password_toast);
				break;
			}
			if (isEmptyString(passwordSure)) {
				showToastShort(R.string.user_regist_passwordsure_toast);
				break;
			}
			if (isEmptyString(phonenumber)) {
				showToastShort(R.string.user_regist_phonenumber_toast);
				break;
			}

			// Accepted lengths are 6 to 12 inclusive: 5 or 13 characters are rejected, 6 and 12
			// pass.
			if (password.length() > 12) {
				showToastShort("请输入少于12位密码");
				break;
			}
			if (password.length() < 6) {
				showToastShort("请输入大于6位密码");
				break;
			}
			if (!password.equals(passwordSure)) {
				showToastShort(R.string.user_regist_pass_compare_toast);
				break;
			}
			// The text of the field named mail is what gets sent as validateCode in the request
			// below.
			if (isEmptyString(mail)) {
				showToastShort(R.string.user_regist_mail_toast);
				break;
			}

			new Thread() {
				Message msg = new Message();

				
				public void run() {
					Configuration.PHONE_NUMBER = username;
				
					Map<String, String> parameter = new HashMap<String, String>();
					parameter.put("username", Configuration.PHONE_NUMBER);
					parameter.put("phone", Configuration.PHONE_NUMBER);
					// Double hash: the MD5 helper runs on the password, '-' is stripped, then the
					// helper runs again on that string and '-' is stripped again.
					parameter.put(
							"password",
							MD5.getMD5String(
									MD5.getMD5String(password).replace("-", ""))
									.replace("-", ""));
					parameter.put("validateCode", mail);
					httpClient.post("http://203.0.113.10:9090/AirFilter/saveAppUser.do",
							parameter);
					try {
						
						JSONObject jsonObject = httpClient.getRes()
								.getJSONBody();

						// Each server status maps to its own what code; only 1 counts as success
						// in handlerRegister, every other code gives the same failure path.
						if (jsonObject.getString("status").equals("fail")) {
							
							msg.what = -9;
						} else if (jsonObject.getString("status").equals(
								"success")) {
							// On success the name and the password as typed are saved, and the
							// stored device id and first machine number are reset to null.
							sharePreferenceUtil.setUser(Configuration.PHONE_NUMBER);
							sharePreferenceUtil.setPassword(password);
							Configuration.DEVICE_ID = null;
							sharePreferenceUtil.setMid1(null);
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
						} else if (jsonObject.getString("status").equals("fail")) {
							msg.what = -8;
						} else {
							msg.what = -100;
						}

					} catch (Exception e) {

						e.printStackTrace();
					}

					// Also sent after an exception, with what still 0, which handlerRegister
					// treats as failure.
					handlerRegister.sendMessage(msg);

				}

			}.start();

			break;
		}
	}

	public class RegisterTask extends AsyncTask<String, Void, Boolean> {

		
		protected Boolean doInBackground(String... params) {
			return false;
		}

		
		protected void onPostExecute(Boolean result) {
			finish();
		}

	}
}
