/*
 * Lets the user change their password. submit requires the old password and both new entries to be
 * non-empty and the new entries to match. DataTask then posts oldPwd and newPwd to
 * user.do?method=updatePwd and reduces the reply to "success", a server message or "error".
 * onPostExecute shows the matching tip and closes the screen only on success.
 */
package com.galnoren.tdb.activity.user;

import android.os.Bundle;
import android.view.View;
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
 * 修改密码
 * 
 */
public class UpdatePwdActivity extends BaseActivity {

	EditText txtOldPwd, txtNewPwd1, txtNewPwd2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_update_pwd);
		// 绑定对象
		txtOldPwd = (EditText) this.findViewById(R.id.txtOldPwd);
		txtNewPwd1 = (EditText) this.findViewById(R.id.txtNewPwd1);
		txtNewPwd2 = (EditText) this.findViewById(R.id.txtNewPwd2);
	}

	/**
	 * Checks run in field order and stop at the first failure; no request is made unless all four
	 * checks pass.
	 */
	public void submit(View view) {
		// 校验
		String oldPwd = txtOldPwd.getText().toString();
		String newPwd1 = txtNewPwd1.getText().toString();
		String newPwd2 = txtNewPwd2.getText().toString();

		if (!StringUtil.stringNotNull(oldPwd)) {
			showTip("原密码不能为空");
			return;
		}

		if (!StringUtil.stringNotNull(newPwd1)) {
			showTip("新密码不能为空");
			return;
		}

		if (!StringUtil.stringNotNull(newPwd2)) {
			showTip("确认密码不能为空");
			return;
		}

		if (!newPwd1.equals(newPwd2)) {
			showTip("两次输入的密码不一致");
			return;
		}

		// 提交修改密码
		DataTask task = new DataTask();
		showWaitTranslate("正在修改密码，请稍后...", task);
		task.execute();
	}

	class DataTask extends AsyncTask {

		@Override
		public String doInBackground(String[] params) {
			String result = "";
			try {
				Map<String, String> param = new HashMap<String, String>();
				// 密码参数
				param.put("newPwd", txtNewPwd1.getText().toString());
				param.put("oldPwd", txtOldPwd.getText().toString());

				String resultStr = HttpUtil.doPost(UpdatePwdActivity.this, "user.do?method=updatePwd", param);

				// 封装返回结果
				ActionResult actionResult = ToolUtil.parseResult(resultStr);
				if (actionResult.isSuccess()) {
					result = "success";
				} else {
					result = actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception during posting or parsing is collapsed to "error", which
				// onPostExecute shows as a generic failure tip.
				result = "error";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("密码修改成功，下次请使用新密码登录");
				finish();
			} else if (result.equals("error")) {
				showTip("密码修改失败");
			} else {
				showTip(result);
			}
		}
	}
}
