/*
 * Shows a login form and signs the user in against the server, remembering credentials when asked.
 * onCreate fills the form from shared preferences, but only if the remember flag and both stored
 * values are present. The login button checks both fields and starts LoginTask, which posts the
 * name, the hashed password and a fixed user type. The task then saves or clears the remembered
 * credentials, stores the user id and machine numbers, and opens the next screen. The checkbox
 * listener keeps isMemoryPassWord in step. userName and passWord are shared between onClick and
 * the task, so they are set before execute.
 */
package com.obdevan.purifiers.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.obdevan.purifiers.ActivityBase;
import com.obdevan.purifiers.AsyncTask;
import com.obdevan.purifiers.R;
import com.obdevan.purifiers.util.MD5;
import com.obdevan.purifiers.util.MyLog;
import com.obdevan.purifiers.util.SharePreUtil;
import com.obdevan.purifiers.util.UpdateManagerUtil;
import com.obdevan.purifiers.webservice.Configuration;
import com.obdevan.purifiers.webservice.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLoginActivity extends ActivityBase implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Helper used after a successful login to reset and refill the machine list and to store the
	 * user id, name and password.
	 */
	SharePreUtil sharePreUtil;

	private EditText user_login_input_pwd, user_login_input_user;
	private Button user_login_loginbtn;
	private TextView user_login_register;
	private CheckBox user_login_memorypass;
	private Context context;

	/**
	 * Mirrors the remember-password checkbox; LoginTask.onPostExecute reads it to decide whether
	 * stored credentials are written or removed.
	 */
	private boolean isMemoryPassWord = false;
	/**
	 * First filled from preferences, then overwritten from the inputs on every login click;
	 * LoginTask reads these fields, not its execute parameters.
	 */
	private String userName = "";
	private String passWord = "";
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = this;
		initviews();
		UpdateManagerUtil.getUpdateManager().checkAppUpdate(context, false);

		preferences = SharePreUtil.getSharePre(context);
		sharePreUtil = new SharePreUtil(context);
		userName = preferences.getString(SharePreUtil.SHARE_LOGIN_USERNAME, "");
		passWord = preferences.getString(SharePreUtil.SHARE_LOGIN_USERPASSWORD,	"");
		boolean isMemory = preferences.getBoolean(SharePreUtil.SHARE_LOGIN_MEMORYUSER, false);
		
		// All three conditions must hold, otherwise the form stays empty. The checkbox listener is
		// already registered by initviews, so setChecked(true) also sets isMemoryPassWord through
		// onCheckedChanged.
		if (isMemory && !isEmptyString(passWord) && !isEmptyString(userName)) {
			user_login_input_pwd.setText(passWord);
			user_login_input_user.setText(userName);
			user_login_memorypass.setChecked(true);
			isMemoryPassWord = true;

		}

	}

	private void initviews() {
		user_login_loginbtn = (Button) findViewById(R.id.user_login_loginbtn);
		user_login_input_pwd = (EditText) findViewById(R.id.user_login_input_pwd);
		user_login_input_user = (EditText) findViewById(R.id.user_login_input_user);
		user_login_memorypass = (CheckBox) findViewById(R.id.user_login_memorypass);
		user_login_register = (TextView) findViewById(R.id.user_login_register);
		
		// Paint.setFlags replaces the current paint flags rather than adding to them, so the text
		// ends up with only the underline flag.
		user_login_register.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 

		user_login_loginbtn.setOnClickListener(this);
		user_login_register.setOnClickListener(this);
		user_login_memorypass.setOnCheckedChangeListener(this);
		
		
		user_login_input_user.addTextChangedListener(new TextWatcher() {

			
			public void onTextChanged(CharSequence charSequence, int start, int before,
					int count) {

			}

			
			public void beforeTextChanged(CharSequence charSequence, int start,
					int count, int after) {

			}

			
			// Emptying the user name also empties the password box, so a prefilled password does
			// not stay next to a different name.
			public void afterTextChanged(Editable editable) {
				
				String string = editable.toString();
				
				if("".equals(string)){
					user_login_input_pwd.setText("");
				}
			}
		});

	}

	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_login_register:
			openActivity(UserRegisterActivity.class);
			break;
		case R.id.user_login_loginbtn:
			// Both fields are read at click time; an empty name or an empty password shows the
			// same long toast and stops before any request.
			userName = user_login_input_user.getEditableText().toString();
			passWord = user_login_input_pwd.getEditableText().toString();
			if (isEmptyString(userName)) {
				showToastLong("请输入用户名和密码");
				break;
			}
			if (isEmptyString(passWord)) {
				showToastLong("请输入用户名和密码");
				break;
			}
			LoginTask loginTask = new LoginTask();
			loginTask.execute();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the login request; it ignores its String parameters and reads the outer userName and
	 * passWord.
	 */
	public class LoginTask extends AsyncTask<String, Void, JSONObject> {
		HttpClient httpClient = new HttpClient();

		
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("登录", "正在登录...");
		}

		
		protected JSONObject doInBackground(String... params) {
			Map<String, String> parameter = new HashMap<String, String>();
			parameter.put("username", userName);
			// The password is sent as the MD5 helper's output with every '-' removed, not as
			// typed.
			parameter.put("password",
					MD5.getMD5String(passWord).replace("-", ""));
			MyLog.i("bai  username :"+userName);
			parameter.put("usertype", "1");
			JSONObject loginJson = null;
			// Any exception, including a missing "status" key in the getString on the log line,
			// leaves the result null, which onPostExecute reports as a server error.
			try {
				httpClient.post("http://203.0.113.10:9090/AirFilter/applogin.do",
						parameter);
				loginJson = httpClient.getRes().getJSONBody();
				MyLog.i("bai loginJson :http://203.0.113.10:9090/AirFilter/applogin.do");
				MyLog.i("bai loginJson :" + loginJson);
				MyLog.i(loginJson.getString("status"));
			} catch (Exception e) {
				MyLog.i("bai  username :"+e.getMessage());
				loginJson = null;
			}

			return loginJson;
		}

		
		protected void onPostExecute(JSONObject jsonObject) {
			hideProgressDialog();
			MyLog.i("bai login jsonObject"+jsonObject);
			// These globals are set from the typed values before the outcome is checked, so they
			// change even when the login fails.
			Configuration.USER_NAME = userName;
			Configuration.PHONE_NUMBER = userName;
			Configuration.USER_PASSWORD = passWord;
			if (jsonObject != null) {
				// Only a successful login with the checkbox on writes name, password and flag.
				// With the checkbox off, all three keys are removed whatever the status. With the
				// checkbox on but a failed login, stored values are left as they were.
				if (isMemoryPassWord && "success".equals(jsonObject.optString("status"))) {
					SharedPreferences preferences = SharePreUtil.getSharePre(context);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(SharePreUtil.SHARE_LOGIN_USERNAME, userName);
					editor.putString(SharePreUtil.SHARE_LOGIN_USERPASSWORD,	passWord);
					editor.putBoolean(SharePreUtil.SHARE_LOGIN_MEMORYUSER, isMemoryPassWord);
					editor.commit();
				} else if (!isMemoryPassWord) {
					SharePreUtil.getSharePre(context).edit().remove(SharePreUtil.SHARE_LOGIN_USERNAME)
							.remove(SharePreUtil.SHARE_LOGIN_USERPASSWORD)
							.remove(SharePreUtil.SHARE_LOGIN_MEMORYUSER).commit();
				}
			}
			if (jsonObject == null) {
				showToastLong("服务器异常请稍候重试");
			} else {
				try {
					// A missing "status", "sessionid", "user", "id" or "machines" key throws and
					// lands in the catch below, which only prints the trace, so no toast or
					// navigation follows.
					if (jsonObject.getString("status").equals("fail")) {
						showToastLong("登录失败");
					} else if (jsonObject.getString("status").equals("success")) {
						// The stored machine list is cleared before this login's machines are
						// added, so it holds only the numbers returned now.
						sharePreUtil.clearMid();
						httpClient
								.setSessionId(jsonObject.getString("sessionid"));

						JSONObject object = jsonObject.getJSONObject("user");

						Configuration.USER_ID = object.getString("id");
	                   sharePreUtil.setUserId(object.getString("id"));
						JSONArray json = jsonObject.getJSONArray("machines");
						// For example, machines [{"machineno":"A1"},{"machineno":""}] adds only
						// A1; blank numbers are skipped.
						for (int i = 0; i < json.length(); i++) {
							JSONObject mJSONObject = json.getJSONObject(i);
							String mid = mJSONObject.getString("machineno");
							if (mid == null || mid.equals("")) {
								continue;
							}
							sharePreUtil.addMid1(mid);
						}
						
						sharePreUtil.setUser(userName);
						sharePreUtil.setPassword(passWord);
						
						// If at least one machine is stored, the bound-device detail screen opens,
						// otherwise the intro start screen. Both paths finish this activity so
						// Back does not return to login.
						if (SharePreUtil.getMidList() != null && SharePreUtil.getMidList().size() > 0) {
							openActivity(AipPurifierBoundDetialActivity.class);
							showToastLong("登录成功");
							finish();
						} else {
							showToastLong("登录成功");
							openActivity(IntroStartActivity.class);
							finish();
						}

					} else if (jsonObject.getString("status").equals(
							"userisdisabled")) {
						showToastLong(R.string.message_login_userisdisabled);
					} else if (jsonObject.getString("status").equals(
							"loginexception")) {
						showToastLong(R.string.message_login_loginexception);
					} else {
						showToastLong("服务器异常请稍后重试");
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}

		}

	}

	
	/**
	 * Only the remember-password checkbox is handled; any other button id is ignored.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
		case R.id.user_login_memorypass:
			isMemoryPassWord = isChecked;
			break;

		default:
			break;
		}
	}

}
