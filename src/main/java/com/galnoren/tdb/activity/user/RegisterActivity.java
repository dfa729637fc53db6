/*
 * Handles registration. getCode posts the phone number to user.do?method=getCode and, on success,
 * locks the code button for a 60-second countdown. doRegister validates five fields and then posts
 * them to user.do?method=doRegister. Both tasks read the EditText values themselves in
 * doInBackground and reduce the server reply to "success", the server message, or "error" for any
 * exception. onPostExecute switches on that string. The countdown thread drives textHandler once
 * per second to update and finally re-enable the button.
 */
package com.galnoren.tdb.activity.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户注册
 * 
 */
public class RegisterActivity extends BaseActivity {
	
	EditText txtNickName, txtCode, txtPhone, txtPwd1, txtPwd2;
	Button btncode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_register);

		txtCode = (EditText) this.findViewById(R.id.txtCode);
		btncode = (Button) this.findViewById(R.id.button);

		txtPhone = (EditText) this.findViewById(R.id.txtPhone);

		txtPwd1 = (EditText) this.findViewById(R.id.txtPwd1);
		txtPwd2 = (EditText) this.findViewById(R.id.txtPwd2);

		txtNickName = (EditText) this.findViewById(R.id.txtNickName);
	}

	/**
	 * Only checks that the phone is non-empty; the task reads txtPhone again itself, so execute is
	 * called with no arguments.
	 */
	public void getCode(View view) {
		// 发送验证码
		String phone = txtPhone.getText().toString();
		if (StringUtil.stringNotNull(phone)) {
			GetCodeTask task = new GetCodeTask();
			showWaitTranslate("正在发送验证码...", task);
			task.execute();
		} else {
			showTip("请输入手机号");
		}
	}

	public void doRegister(View view) {
		String nickName = txtNickName.getText().toString();
		String phone = txtPhone.getText().toString();
		String code = txtCode.getText().toString();
		String pwd1 = txtPwd1.getText().toString();
		String pwd2 = txtPwd2.getText().toString();

		// Checks run in field order and stop at the first empty one; after that the two passwords
		// must be exactly equal.
		if (!StringUtil.stringNotNull(nickName)) {
			showTip("请输入昵称");
			return;
		}

		if (!StringUtil.stringNotNull(phone)) {
			showTip("请输入手机号");
			return;
		}

		if (!StringUtil.stringNotNull(code)) {
			showTip("请输入验证码");
			return;
		}

		if (!StringUtil.stringNotNull(pwd1)) {
			showTip("请输入密码");
			return;
		}

		if (!StringUtil.stringNotNull(pwd2)) {
			showTip("请输入确认密码");
			return;
		}

		if (!pwd1.equals(pwd2)) {
			showTip("两次输入的密码不一致");
			return;
		}

		// 提交注册
		RegisterTask task = new RegisterTask();
		showWaitTranslate("正在注册，请稍后...", task);
		task.execute();
	}

	// 获取验证码
	class GetCodeTask extends AsyncTask {

		@Override
		public String doInBackground(String[] params) {
			// The returned string is a small protocol: "success", a server message to show as is,
			// or "error" when posting or parsing threw.
			String result = "";
			try {
				Map<String, String> param = new HashMap<String, String>();

				param.put("phone", txtPhone.getText().toString());

				String resultStr = HttpUtil.doPost(RegisterActivity.this, "user.do?method=getCode", param);

				// 封装返回结果
				ActionResult actionResult = ToolUtil.parseResult(resultStr);
				if (actionResult.isSuccess()) {
					result = "success";
				} else {
					result = actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		/**
		 * hideWait comes first so the dialog opened in getCode closes whatever the result.
		 */
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("已向您的手机发送验证码，注意查收");

				// 倒数60秒后才可重新获取
				new Thread() {
					// Starting at 60, each pass sleeps one second and then sends the current
					// count, so the handler receives 60, 59, … 1 about one second apart; an
					// interrupted sleep is ignored.
					private int count = 60;

					@Override
					public void run() {
						while (count > 0) {
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
							}
							textHandler.sendEmptyMessage(count);
							count--;
						}
					}
				}.start();
				// Disabled right after the countdown starts; only the handler's final message
				// makes it clickable again.
				btncode.setClickable(false);// 关闭点击事件

			} else if (result.equals("error")) {
				showTip("获取短信验证码失败");
			} else {
				showTip(result);
			}
		}
	}

	/**
	 * msg.what is the seconds left. For example, 60 shows "60秒后可重发", and 1, the last value sent,
	 * restores "重新发送" and clickability. Created as a field, so it is bound to the looper of the
	 * thread that builds the activity.
	 */
	Handler textHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 判断秒数
			if (msg.what <= 1) {
				btncode.setText("重新发送");
				btncode.setClickable(true);// 重新开启点击事件
			} else {
				btncode.setText(msg.what + "秒后可重发");
			}
		}
	};

	class RegisterTask extends AsyncTask {

		@Override
		public String doInBackground(String[] params) {
			String result = "";
			try {
				Map<String, String> param = new HashMap<String, String>();
				// 注册参数
				param.put("phone", txtPhone.getText().toString());
				param.put("code", txtCode.getText().toString());
				// Only txtPwd1 is sent, since doRegister already required it to equal txtPwd2.
				param.put("pwd", txtPwd1.getText().toString());
				param.put("nickName", txtNickName.getText().toString());

				String resultStr = HttpUtil.doPost(RegisterActivity.this,
						"user.do?method=doRegister", param);

				ActionResult actionResult = ToolUtil.parseResult(resultStr);
				if (actionResult.isSuccess()) {
					result = "success";
				} else {
					result = actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("注册成功，请使用新账号登录");
				// Closes the registration screen so the user returns to log in with the new
				// account.
				finish();
			} else if (result.equals("error")) {
				showTip("注册失败");
			} else {
				showTip(result);
			}
		}
	}
}
