/*
 * Fetches the account balance and score from getAccount in the background and hands both to the
 * listener on success. On failure it shows a tip through the activity instead. doInBackground
 * stores the two values in fields and returns a status code that onPostExecute branches on.
 */
package com.galnoren.tdb.task;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.common.IResultCode;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class LoadAccountAndScoreTask extends AsyncTask implements IResultCode {
	BaseActivity baseActivity;
	String account = "";
	String score = "";

	public LoadAccountAndScoreTask(BaseActivity baseActivity,OnLoadListener onLoadListener) {
		this.baseActivity = baseActivity;
		this.onLoadListener = onLoadListener;
	}

	private OnLoadListener onLoadListener;

	public interface OnLoadListener {
		void onComplete(String account, String score);
	}

	@Override
	public String doInBackground(String[] params) {
		String r = "";
		try {
			Map<String, String> ps = new HashMap<String, String>();
			String re = HttpUtil.doPost(baseActivity, "account.do?method=getAccount", ps);
			ActionResult result = ToolUtil.parseResult(re);
			if (result.isSuccess()) {
				account = result.getMapList().get("account");
				score = result.getMapList().get("score");
				r = "success";
			} else {
				// Every server failure becomes error here, so the last branch of onPostExecute is
				// never reached from this method.
				r = "error";
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = "error";
		}
		return r;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result.equals("success")) {
			// The listener is called without a null check, so one must be supplied to the
			// constructor.
			onLoadListener.onComplete(account, score);
		} else if (result.equals("error")) {
			baseActivity.showTip("加载账户余额和积分出错");
		} else {
			baseActivity.showTip(result);
		}
	}
}
