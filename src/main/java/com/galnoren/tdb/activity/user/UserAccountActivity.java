/*
 * Shows the wallet: a header with the current balance above a paginated list of account records.
 * getData, an override of BaseActivity, fetches one 20-row page and derives display fields for
 * each row. The balance is loaded by LoadAccountAndScoreTask on create and again on every
 * notifyDataSet. Header buttons open the recharge and cash-out screens.
 */
package com.galnoren.tdb.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.LoadAccountAndScoreTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.pull.CustListView;
import com.galnoren.tdb.view.pull.PullLoadMoreView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的钱包
 * 
 */
public class UserAccountActivity extends BaseActivity {

	/**
	 * The same list instance backs both the SimpleAdapter and PullLoadMoreView.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	CustListView listView;
	PullLoadMoreView loadMoreView = null;
	View headView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_account);

		listView = (CustListView) this.findViewById(R.id.listView);
		// 填充数据
		adapter = new SimpleAdapter(this, dataList, R.layout.user_account_list_render,
				new String[] {"desc", "accountStr", "createDateStr","typeStr" }, 
				new int[] { R.id.txtDesc, R.id.txtAccount,R.id.txtCreateDateStr, R.id.txtType});
		//添加自定义的头部视图
		headView = getLayoutInflater().inflate(R.layout.user_account_head, null);
		listView.addHeaderView(headView);
		listView.setAdapter(adapter);
		// 实例化分页控件
		loadMoreView = new PullLoadMoreView(this, listView, adapter, dataList);
		// Built only after the adapter is attached, because it receives listView, adapter and
		// dataList.
		loadMoreView.init();
		//加载余额和星级
		LoadAccountAndScoreTask task = new LoadAccountAndScoreTask(this,new LoadAccountAndScoreTask.OnLoadListener() {
			@Override
			public void onComplete(String accountStr, String scoreStr) {
				// Only the balance is shown; scoreStr is ignored.
				setTextView(headView, R.id.txtAccount, accountStr);
			}
		});
		task.execute();

		//点击充值
		headView.findViewById(R.id.btnChongZhi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserAccountActivity.this,UserRechargeActivity.class);
				startActivity(intent);
			}
		});
		//点击提现
		headView.findViewById(R.id.btnTiXian).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserAccountActivity.this,UserCashActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public List<Map<String, String>> getData(int curPage) {
		try {
			Map<String, String> param = new HashMap<String, String>();
			param.put("page", curPage + "");
			param.put("rows", "20");

			String resultStr = HttpUtil.doPost(UserAccountActivity.this, "account.do?method=findAccountList", param);

			// 封装返回结果
			ActionResult result = ToolUtil.parseResultForPage(resultStr);
			if (result.isSuccess()) {
				// The total record count is set only from the first page.
				if (curPage == 1) {
					// 设置数据条数，将会用于计算分页个数
					loadMoreView.setDataCount(result.getTotal());
				}
				//进行数据转化
				List<Map<String,String>> resultList = result.getResultList();
				DecimalFormat df = new DecimalFormat("0.00"); 
				for(Map<String,String> m : resultList){
					// "jia" becomes a deposit label and "jian" a spending label; any other type
					// leaves typeStr unset, and SimpleAdapter then shows empty text.
					if(m.get("type").equals("jia")){
						m.put("typeStr", "存入");
					}else if(m.get("type").equals("jian")){
						m.put("typeStr", "支出");
					}
					// Money is formatted to two decimals with a yen sign, for example "12.5"
					// becomes "￥12.50" and "3" becomes "￥3.00".
					m.put("accountStr", "￥"+df.format(Double.parseDouble(m.get("money"))));
					// The timestamp is reformatted from seconds precision to minutes, dropping the
					// ":ss" part.
					m.put("createDateStr", ToolUtil.convertTime(m.get("createDate") ,"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
				}
				// The maps were changed in place, so the returned list already carries typeStr,
				// accountStr and createDateStr.
				return result.getResultList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void notifyDataSet() {
		// After the base refresh, the balance is reloaded so the header matches the refreshed
		// records.
		super.notifyDataSet();
		//加载余额和星级
		LoadAccountAndScoreTask task = new LoadAccountAndScoreTask(this,new LoadAccountAndScoreTask.OnLoadListener() {
			@Override
			public void onComplete(String accountStr, String scoreStr) {
				setTextView(headView, R.id.txtAccount, accountStr);
			}
		});
		task.execute();
	}
}
