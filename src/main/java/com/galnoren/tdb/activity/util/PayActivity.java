/*
 * Pays for a task by one of three routes and then marks the task as paid. The title, amount and
 * task id come from the launching intent, and the account balance is loaded into the screen.
 * setType records the chosen route in payType, and doPay starts it. The Alipay route returns
 * through mHandler, and the account and offline routes go through a confirmation dialog. Every
 * route then runs PayTask. On success, PayTask schedules UpdateTaskStatusTask, which sets
 * RESULT_OK and finishes.
 */
package com.galnoren.tdb.activity.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.task.LoadAccountAndScoreTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.util.alipay.AlipayUtil;
import com.galnoren.tdb.util.alipay.Result;

import java.util.HashMap;
import java.util.Map;

public class PayActivity extends BaseActivity {
	/**
	 * 支付结果
	 */
	public static final int PAY_RESULT_CODE_ERROR = 101;

	UserInfo userInfo;

	String money = "";
	String title = "";

	/**
	 * Set from the loaded balance text. It stays 0 when that text is not a number, so account
	 * payment then reports an insufficient balance.
	 */
	Double account = Double.valueOf("0"); //账户余额
	String payType = "alipay";
	String memberId = "";
	AlipayUtil alipayUtil = null;
	/**
	 * Set only after a successful Alipay payment. Account and offline payments send it empty.
	 */
	String orderNo = ""; //付款交易号

	/**
	 * 支付宝结果处理
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				Result result = new Result((String) msg.obj);
				String resultStatus = result.resultStatus;
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					showTip("支付成功，正在确认..."); //存入账户，并更新任务状态
					// orderNo is read before PayTask starts, so the confirmation request carries
					// it.
					orderNo = alipayUtil.getOrderNo();
					PayTask task = new PayTask();
					showWaitTranslate("正在跳转，请稍后...", task);
					task.execute("alipay"); //支付宝支付完成，并检测支付结果
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						showTip("支付结果确认中");
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						showTip("支付失败");
					}
				}
				break;
			}
			case 2: {
				// A what of 2 just shows msg.obj as the check result.
				showTip("检查结果为：" + msg.obj);
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_pay);
		title = getIntent().getStringExtra("title");
		money = getIntent().getStringExtra("money");
		setTextView(R.id.txtTitle, "支付项目：" + title);
		setTextView(R.id.txtMoney, money);
		new LoadAccountAndScoreTask(this, new LoadAccountAndScoreTask.OnLoadListener() {
			@Override
			public void onComplete(String account, String score) {
				setTextView(R.id.txtAccount, "您的账户余额是：" + account);
				try {
					PayActivity.this.account = Double.parseDouble(account);
				} catch (Exception e) {
				}
			}
		}).execute();
		userInfo = getCurrentUser();
		// The user id as text, passed to AlipayUtil with each payment.
		memberId = "" + userInfo.getId();
	}

	public void setType(View view) {
		// All three marks are cleared first, so only the one matching the clicked view's tag
		// shows. An unknown tag clears them all, and doPay then does nothing.
		findViewById(R.id.imgSelect1).setVisibility(View.GONE);
		findViewById(R.id.imgSelect2).setVisibility(View.GONE);
		findViewById(R.id.imgSelect3).setVisibility(View.GONE);
		payType = view.getTag().toString();
		if (payType.equals("alipay")) {
			findViewById(R.id.imgSelect1).setVisibility(View.VISIBLE);
		} else if (payType.equals("zhanghu")) {
			findViewById(R.id.imgSelect2).setVisibility(View.VISIBLE);
		} else if (payType.equals("offline")) {
			findViewById(R.id.imgSelect3).setVisibility(View.VISIBLE);
		}
	}

	public void doPay(View view) {
		if (payType.equals("alipay")) {
			String subject = "腾达帮-任务付款" + title;
			String content = "任务付款，付款金额" + money + "元";
			// A new AlipayUtil is made for each attempt, and its result arrives in mHandler.
			alipayUtil = new AlipayUtil(this, memberId, "T");
			alipayUtil.pay(subject, content, money, mHandler);
		} else if (payType.equals("zhanghu")) {
			// The balance must cover the amount before the confirmation dialog opens.
			if (account < Double.parseDouble(money)) {
				showTip("账户余额不足");
			} else {
				this.showDialog("提示", "确定支付？", new onDialogClick() {
					@Override
					public void onClick() {
						PayTask task = new PayTask();
						showWaitTranslate("正在跳转，请稍后...", task);
						task.execute("zhanghu");
					}
				});
			}
		} else if (payType.equals("offline")) {
			this.showDialog("提示", "确定支付？", new onDialogClick() {
				@Override
				public void onClick() {
					PayTask task = new PayTask();
					showWaitTranslate("正在跳转，请稍后...", task);
					task.execute("offline");
				}
			});
		}
	}

	/**
	 * 支付操作
	 */
	class PayTask extends AsyncTask {

		/**
		 * 执行支付
		 */
		@Override
		public String doInBackground(String[] type) {
			String result = "";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("money", money);
				// The key is 1997 times the user id; for example, id 5 gives 9985.
				String rechargeKey = "" + (998 * userInfo.getId() + userInfo.getId() * 999);
				params.put("rechargeKey", rechargeKey);
				params.put("desc", title);
				params.put("orderNo", orderNo);
				if (type[0].equals("offline")) {
					// The offline route sends no request: it waits one second and reports success.
					Thread.sleep(1000);
					result = "success";
				} else if (type[0].equals("zhanghu")) {
					String json = HttpUtil.doPost(PayActivity.this, "account.do?method=payForAccount", params);
					ActionResult ar = ToolUtil.parseResult(json);
					if (ar.isSuccess()) {
						result = "success";
					} else {
						result = ar.getMessage();
					}
				} else if (type[0].equals("alipay")) {
					String json = HttpUtil.doPost(PayActivity.this, "account.do?method=payForAlipay", params);
					ActionResult ar = ToolUtil.parseResult(json);
					if (ar.isSuccess()) {
						result = "success";
					} else {
						result = ar.getMessage();
					}
				} else {
					result = "支付类型错误";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception becomes "error", which shows a generic failure. Other non-success
				// strings are server messages shown as they are.
				result = "error";
			}
			return result;
		}

		// 后台操作完成
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("支付成功");

				// Only account payments send the "action_login_over" broadcast, after the
				// deduction, so the balance can be reloaded.
				if (payType.equals("zhanghu")) { //账户扣款,刷新账户余额
					Intent broadcast = new Intent("action_login_over");
					sendBroadcast(broadcast);
				}
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						UpdateTaskStatusTask task = new UpdateTaskStatusTask();
						showWaitTranslate("正在处理任务，请稍后...", task);
						task.execute();
					}
				};
				// The task status update starts 400 ms after the success tip, through a
				// main-thread handler.
				handler.sendEmptyMessageDelayed(0, 400);
			} else if (result.equals("error")) {
				showTip("支付失败");
			} else {
				showTip(result);
			}
		}
	}

	/**
	 * Posts the intent's taskId with status "2" and the current payType. Only success sets
	 * RESULT_OK and closes; a failure leaves the screen open with a message.
	 */
	class UpdateTaskStatusTask extends AsyncTask {

		@Override
		public String doInBackground(String[] args) {
			String result = "";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("taskId", getIntent().getStringExtra("taskId"));
				params.put("status", "2");
				params.put("payType", payType);
				String json = HttpUtil.doPost(PayActivity.this, "task.do?method=updateTaskStatus", params);
				ActionResult ar = ToolUtil.parseResult(json);
				if (ar.isSuccess()) {
					result = "success";
				} else {
					result = ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				setResult(RESULT_OK);
				finish();
			} else if (result.equals("error")) {
				showTip("支付成功，但系统出现异常，请联系管理员");
			} else {
				showTip(result);
			}
		}
	}

}
