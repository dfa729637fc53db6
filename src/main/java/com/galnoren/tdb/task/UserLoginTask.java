/*
 * Logs a user in on a background thread, optionally as a QQ user whose profile fields are sent
 * along. On success it caches the credentials and the current user info locally. doInBackground
 * returns success, error or a message to show. onPostExecute hides the wait view, sets the global
 * login flag on success, shows a tip on failure and reports an ActionResult to the listener.
 */
package com.galnoren.tdb.task;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.common.IResultCode;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class UserLoginTask extends AsyncTask implements IResultCode {
	BaseActivity baseActivity;
	OnLoginListener onLoginListener;
	UserInfo qqUser = null;

	/**
	 * Must be set before execute, since doInBackground reads it on the worker thread.
	 */
	public void setQqUser(UserInfo qqUser) {
		this.qqUser = qqUser;
	}

	public UserLoginTask(BaseActivity baseActivity, OnLoginListener onLoginListener) {
		this.baseActivity = baseActivity;
		this.onLoginListener = onLoginListener;
	}

	public interface OnLoginListener {
		void onComplete(ActionResult result);
	}

	@Override
	public String doInBackground(String[] params) {
		String r = "";
		try {
			Map<String, String> ps = new HashMap<String, String>();
			ps.put("loginName", params[0]);
			ps.put("loginPwd", params[1]);
			if (qqUser != null) {
				ps.put("headFilePath", qqUser.getHeadFilePath());
				ps.put("NickName", qqUser.getNickName());
				ps.put("sex", qqUser.getSex());
				ps.put("regType", "qq");
			}
			String strJson = HttpUtil.doPost(baseActivity, "user.do?method=doLogin", ps);
			ActionResult result = ToolUtil.parseResult(strJson);
			if (result.isSuccess()) {
				// The same parameter map, credentials included, is posted again to fetch the user
				// info.
				String re = HttpUtil.doPost(baseActivity, "user.do?method=getCurrentUserInfo", ps);
				ActionResult userActionResult = ToolUtil.parseResult(re);
				if (userActionResult.isSuccess()) {
					DataUtil.putString(baseActivity, "rememberLoginName", params[0]);
					DataUtil.putString(baseActivity, "rememberLoginPwd", params[1]);
					DataUtil.putString(baseActivity, "userInfoKey", userActionResult.getMessage());
					r = "success";
				} else {
					// Login itself succeeded here, but the task still reports failure and caches
					// no credentials.
					r = "登录成功，但获取用户信息失败！";
				}
			} else {
				r = result.getMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = "error";
		}

		return r;
	}

	@Override
	protected void onPostExecute(String result) {

		baseActivity.hideWait();
		ActionResult actionResult = new ActionResult();
		if (result.equals("success")) {
			SysConstant.isLogin = true;
			actionResult.setSuccess(true);
		} else if (result.equals("error")) {
			actionResult.setSuccess(false);
			actionResult.setMessage(result);
			baseActivity.showTip("登录失败");
		} else {
			actionResult.setSuccess(false);
			actionResult.setMessage(result);
			baseActivity.showTip(result);
		}
		if (onLoginListener != null)
			onLoginListener.onComplete(actionResult);
	}
}
