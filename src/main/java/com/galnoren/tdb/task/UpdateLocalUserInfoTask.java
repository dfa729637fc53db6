/*
 * Refreshes the cached user profile by requesting getCurrentUserInfo in the background. On success
 * it stores the server's message string under userInfoKey through DataUtil. Failures are only
 * printed, nothing is reported back, and onPostExecute does nothing.
 */
package com.galnoren.tdb.task;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.common.IResultCode;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class UpdateLocalUserInfoTask extends AsyncTask implements IResultCode {

	public UpdateLocalUserInfoTask(BaseActivity activity) {
		baseActivity = activity;
	}

	BaseActivity baseActivity;

	@Override
	public String doInBackground(String[] params) {

		try {
			Map<String, String> ps = new HashMap<String, String>();
			String re = HttpUtil.doPost(baseActivity, "user.do?method=getCurrentUserInfo", ps);
			ActionResult userActionResult = ToolUtil.parseResult(re);
			if (userActionResult.isSuccess()) {
				DataUtil.putString(baseActivity, "userInfoKey", userActionResult.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The null return is never read, because onPostExecute is empty.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		
	}
}
