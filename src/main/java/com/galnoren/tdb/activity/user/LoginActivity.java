/*
 * Logs the user in either with the typed name and password or through QQ authorization via the
 * social SDK. Both paths end in a UserLoginTask. Its listener hides the wait dialog, sets
 * SysConstant.isLogin, broadcasts "action_login_over" and closes the screen on success, or shows
 * the server message on failure. The QQ path chains three callbacks: authorization supplies uid
 * and access_token, the platform profile request fills avatar, nickname and sex, and only then is
 * the task started. The qqUser field carries data between those callbacks.
 */
package com.galnoren.tdb.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.UserLoginTask;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;

import java.util.Map;

public class LoginActivity extends BaseActivity {

	/**
	 * One service instance, keyed by "com.umeng.login", serves both doOauthVerify and the later
	 * getPlatformInfo call.
	 */
	UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	EditText txtLoginName, txtLoginPwd;
	/**
	 * Filled in stages across the nested callbacks and then handed to the login task, so it must
	 * outlive doQQLogin.
	 */
	UserInfo qqUser = new UserInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login);

		txtLoginName = (EditText) this.findViewById(R.id.txtLoginName);
		txtLoginPwd = (EditText) this.findViewById(R.id.txtLoginPwd);

	}

	public void toRegister(View view) {
		this.startActivity(new Intent(this, RegisterActivity.class));
	}

	public void doQQLogin(View view) {

		// The QQ SSO handler is created and registered with addToSocialSDK on every tap, before
		// doOauthVerify asks for QQ authorization.
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID",
				"YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
		mController.doOauthVerify(this, SHARE_MEDIA.QQ,
				new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA platform) {
						showTip("授权开始");
					}

					@Override
					public void onError(SocializeException e, SHARE_MEDIA platform) {
						showTip("授权失败");
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {

						showTip("授权完成");
						// The QQ uid becomes the login name and the access_token becomes the
						// password; these two values are later the execute arguments.
						qqUser.setLoginName(value.getString("uid"));
						qqUser.setLoginPwd(value.getString("access_token"));
						// 获取相关授权信息
						mController.getPlatformInfo(LoginActivity.this,
								SHARE_MEDIA.QQ,
								new SocializeListeners.UMDataListener() {
									@Override
									public void onStart() {
										showTip("获取平台数据开始...");
									}

									@Override
									public void onComplete(int status, Map<String, Object> info) {
										// Login only continues on status 200 with a non-null map;
										// any other status is only printed, and no login runs.
										if (status == 200 && info != null) {

											qqUser.setHeadFilePath(info.get("profile_image_url").toString());
											qqUser.setNickName(info.get("screen_name").toString());
											qqUser.setSex(info.get("gender").toString());

											// 执行登录
											UserLoginTask loginTask = new UserLoginTask(
													LoginActivity.this,
													new UserLoginTask.OnLoginListener() {
														@Override
														public void onComplete(
																ActionResult result) {
															hideWait();
															if (result.isSuccess()) {
																showTip("登录成功");
																SysConstant.isLogin = true;
																Intent intent = new Intent("action_login_over");
																sendBroadcast(intent);
																finish();
															} else {
																showTip(result.getMessage());
															}
														}
													});
											// execute receives only uid and token, so the profile
											// fields reach the task through setQqUser.
											loginTask.setQqUser(qqUser);
											// The wait dialog is bound to the task before execute;
											// hideWait in the listener closes it on both outcomes.
											showWaitTranslate("正在登录，请稍后...", loginTask);
											loginTask.execute(qqUser.getLoginName(),qqUser.getLoginPwd());
										} else {
											System.out.println("发生错误：" + status);
										}
									}
								});
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						showTip("授权取消");
					}
				});
	}

	/**
	 * The name is checked before the password; the first empty field shows its tip and returns
	 * without creating a task.
	 */
	public void doLogin(View view) {
		String loginName = txtLoginName.getText().toString();
		String loginPwd = txtLoginPwd.getText().toString();

		if (!StringUtil.stringNotNull(loginName)) {
			showTip("请输入登录名");
			return;
		}

		if (!StringUtil.stringNotNull(loginPwd)) {
			showTip("请输入登录密码");
			return;
		}
		// 提交登录信息
		UserLoginTask loginTask = new UserLoginTask(this,
				new UserLoginTask.OnLoginListener() {
					@Override
					public void onComplete(ActionResult result) {
						hideWait();
						if (result.isSuccess()) {
							showTip("登录成功");
							// The global login flag is set before the broadcast so any receiver
							// reacting to "action_login_over" sees the logged-in state.
							SysConstant.isLogin = true;
							Intent intent = new Intent("action_login_over");
							sendBroadcast(intent);
							finish();
						} else {
							showTip(result.getMessage());
						}
					}
				});
		showWaitTranslate("正在登录，请稍后...", loginTask);
		loginTask.execute(loginName, loginPwd);
	}
}
