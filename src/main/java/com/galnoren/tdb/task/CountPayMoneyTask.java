/*
 * Posts the task id to the countPayMoney action off the main thread and turns the reply into an
 * ActionResult for the listener. doInBackground reduces the outcome to a status string (success,
 * error or the server's message) and keeps the amount in money. onPostExecute then maps that
 * string back into an ActionResult.
 */
package com.galnoren.tdb.task;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.common.IResultCode;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

public class CountPayMoneyTask extends AsyncTask implements IResultCode {
	BaseActivity baseActivity;

	public CountPayMoneyTask( BaseActivity baseActivity, String taskId, OnCountPayMoneyListener onCountPayMoneyListener) {
		this.taskId = taskId;
		this.baseActivity = baseActivity;
		this.onCountPayMoneyListener = onCountPayMoneyListener;
	}

	String taskId = "";	
	/**
	 * Set only on success, from the server message, and read later by onPostExecute on the
	 * handler's thread.
	 */
	String money = "";	
	OnCountPayMoneyListener onCountPayMoneyListener;
	public interface OnCountPayMoneyListener {
		void onComplete(ActionResult atr);
	}
	
	@Override
	public String doInBackground(String[] params) {
		String r = "";
		try {		
			Map<String, String> ps = new HashMap<String, String>();	
			ps.put("taskId", taskId);
				
			String re = HttpUtil.doPost(baseActivity, "task.do?method=countPayMoney", ps);
			ActionResult result = ToolUtil.parseResult(re);
			if (result.isSuccess()) {
				money = result.getMessage();
				r = "success";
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
		ActionResult atr = new ActionResult();
		if (result.equals("success")) {
			atr.setSuccess(true);			
			atr.setMessage(money);
		} else if (result.equals("error")) {
			atr.setSuccess(false);
			atr.setMessage("error");
		} else {
			// Any other string is the server's failure message, passed through unchanged.
			atr.setSuccess(false);			
			atr.setMessage(result);
		}
		// With a null listener the result is dropped and nothing is shown.
		if (onCountPayMoneyListener!=null) onCountPayMoneyListener.onComplete(atr);
	}
}
