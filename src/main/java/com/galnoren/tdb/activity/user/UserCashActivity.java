/*
 * Lists the user's withdrawal history as a paged list and submits new withdrawal requests. A
 * header view sits above the rows and holds the balance and the amount field. getData fetches 20
 * rows per page and adds display strings to each row, and PullLoadMoreView shares dataList and the
 * adapter with this activity. CashTask posts the typed amount. On success it reloads the list,
 * refetches the balance through LoadAccountAndScoreTask, clears the field and sends the
 * action_login_over broadcast.
 */
package com.galnoren.tdb.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.task.LoadAccountAndScoreTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.pull.CustListView;
import com.galnoren.tdb.view.pull.PullLoadMoreView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 用户余额提现 */
public class UserCashActivity extends BaseActivity{

	/** 列表 */
	CustListView listView;
	/** 头部 */
	View headView;
	/** 数据列表 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	/** 列表适配器 */
	SimpleAdapter adapter = null;
	/** 加载更多辅助类 */
	PullLoadMoreView loadMoreView = null;
	/** 金额 */
	EditText txtMoney;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_account);

		setTextView(R.id.txtTitle, "余额提现");
		
		listView = (CustListView) findViewById(R.id.listView);
		// The from keys must be added to each row by getData, since the server rows are only
		// enriched there; the raw "status" is not bound to a view and only picks the status colour
		// in getView.
		adapter = new SimpleAdapter(this, dataList, R.layout.user_cash_list_render, 
				new String[]{"content", "moneyStr", "createDateStr", "statusStr"}, 
				new int[]{R.id.txtDesc, R.id.txtAccount, R.id.txtCreateDateStr, R.id.txtStatus}){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Status "2" is the rejected case, as countStatus shows. Both branches set a
				// colour so that a recycled row view never keeps red from an earlier row.
				String status = dataList.get(position).get("status");
				TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);
				if (status.equals("2"))
				{
					txtStatus.setTextColor(getResources().getColor(R.color.red));
				}
				else
				{
					txtStatus.setTextColor(getResources().getColor(R.color.gray_text));
				}
				return view;
			}
		};
		
		// The header is added before setAdapter, which older ListView versions require for header
		// views.
		headView = getLayoutInflater().inflate(R.layout.user_cash_head, null);
		listView.addHeaderView(headView);
		listView.setAdapter(adapter);
		
		// loadMoreView is given the same dataList and adapter, so rows it loads appear in this
		// list.
		loadMoreView = new PullLoadMoreView(this, listView, adapter, dataList);
		loadMoreView.init();
		
		// The balance is loaded once when the screen opens; the score value is ignored here.
		new LoadAccountAndScoreTask(this, new LoadAccountAndScoreTask.OnLoadListener() {
			@Override
			public void onComplete(String account, String score) {
				setTextView(headView, R.id.txtAccount, account);
			}
		}).execute();
		
		txtMoney = (EditText) headView.findViewById(R.id.txtMoney);
		headView.findViewById(R.id.btnChongZhi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only emptiness is checked here; the typed text is sent unchanged as "money".
				if (!StringUtil.stringNotNull(txtMoney.getText().toString())){
					showTip("请输入提现金额");
				} else {
					CashTask task = new CashTask();
					// The wait overlay shown here is hidden in CashTask.onPostExecute on every
					// outcome.
					showWaitTranslate("正在提交申请，请稍后...", task);
					task.execute();
				}
			}
		});
	}
	
	@Override
	public List<Map<String, String>> getData(int pageIndex) {
		try 
		{
			Map<String, String > params=new HashMap<String, String>();
			// Pages are numbered from 1, as the pageIndex == 1 check below relies on.
			params.put("page", pageIndex + "");
			params.put("rows", "20");
			
			String json = HttpUtil.doPost(this, "account.do?method=findCashList", params);
			ActionResult result = ToolUtil.parseResultForPage(json);
			if (result.isSuccess()) 
			{
				// The total count comes only from the first page's response.
				if (pageIndex == 1)
				{
					loadMoreView.setDataCount(result.getTotal());
				}
				List<Map<String, String>> list = result.getResultList();
				DecimalFormat df = new DecimalFormat("0.00");
				for (Map<String, String> m : list)
				{
					// For example, a money of "12.5" becomes "￥12.50". A missing or non-numeric
					// money throws, and the catch below makes the whole page return null.
					m.put("moneyStr", "￥" + df.format(Double.parseDouble(m.get("money"))));
					// This keeps the date and drops the seconds from the server's time format.
					m.put("createDateStr", ToolUtil.convertTime(m.get("createDate"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
					m.put("statusStr", countStatus(m.get("status")));
					if (m.get("status").equals("1")){
						m.put("content", "申请已提交，等待后台人工处理");
					}
					else if (m.get("status").equals("2")){
						// Rejected rows show the server's dealDesc as their content; codes other
						// than 1, 2 and 3 leave content unset.
						m.put("content", m.get("dealDesc"));
					}
					else if (m.get("status").equals("3")){
						m.put("content", "提现成功，注意查收您的支付宝账户");
					}
				}
				return result.getResultList();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// null is returned both after an exception and when the server reports failure.
		return null;
	}
	
	/**
	 * Maps a status code to its label. A null code gives "未知状态" and an unknown non-null code gives
	 * an empty string.
	 */
	private String countStatus(String status) {
		if (status == null){
			return "未知状态";
		} else if (status.equals("1")){
			return "正在处理";
		} else if (status.equals("2")){
			return "被驳回";
		} else if (status.equals("3")){
			return "提现成功";
		} 
		return "";
	}

	class CashTask extends AsyncTask {
		
		@Override
		public String doInBackground(String[] params) {
			String r = "";
			try
			{
				UserInfo userInfo = getCurrentUser();
				Map<String, String > map=new HashMap<String, String>();
				map.put("money", txtMoney.getText().toString());
				String rechargeKey = (userInfo.getId() * 999 + userInfo.getId() * 998) + "";
				map.put("rechargeKey", rechargeKey);
				String json = HttpUtil.doPost(UserCashActivity.this, "account.do?method=cash", map);
				ActionResult result = ToolUtil.parseResult(json);
				// The result is "success", the server's message on failure, or "error" after an
				// exception, and onPostExecute branches on these three cases.
				r = result.isSuccess() ? "success" : result.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				r = "error";
			}
			return r;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")){
				showTip("提现申请成功，等待后台人工处理");
				// A successful withdrawal changes both the history and the balance, so both are
				// refetched, and the field is cleared so the same amount is not resubmitted.
				loadMoreView.reload();
				new LoadAccountAndScoreTask(UserCashActivity.this, new LoadAccountAndScoreTask.OnLoadListener() {
					@Override
					public void onComplete(String account, String score) {
						setTextView(headView, R.id.txtAccount, account);
					}
				}).execute();
				txtMoney.setText("");
				// This reuses the login-complete broadcast action, so any receiver registered for
				// it runs after a withdrawal.
				Intent intent = new Intent("action_login_over");
				sendBroadcast(intent); // 发送用户登录完成的广播
			} else if (result.equals("error")){
				showTip("提现申请失败");
			} else {
				showTip(result);
			}
		}
	}
}
