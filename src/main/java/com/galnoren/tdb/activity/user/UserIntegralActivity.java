/*
 * Shows the user's score history in a paged list, with a header that holds the current score.
 * onCreate binds a SimpleAdapter over dataList, adds the header and hands the list, adapter and
 * dataList to PullLoadMoreView, which pages through getData. LoadAccountAndScoreTask fills the
 * header score when it completes. getData posts the page number with 20 rows per page, records the
 * total count on page 1 and adds display fields to each row.
 */
package com.galnoren.tdb.activity.user;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserIntegralActivity extends BaseActivity {

	CustListView listView;
	View headView;
	
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;

	
	PullLoadMoreView loadMoreView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_integral);
		listView = (CustListView) findViewById(R.id.listView);
		
		// Keys map to view ids in order: desc to txtDesc, score to txtScore, createDateStr to
		// txtCreateDateStr and typeStr to txtType. The last two keys are only created in getData.
		adapter = new SimpleAdapter(this,dataList,R.layout.user_integral_list_render,
				new String[]{"desc","score","createDateStr","typeStr"},
				new int[]{R.id.txtDesc,R.id.txtScore,R.id.txtCreateDateStr,R.id.txtType});
		
		headView = getLayoutInflater().inflate(R.layout.user_integral_head, null);
		listView.addHeaderView(headView);
		listView.setAdapter(adapter);
		
		loadMoreView = new PullLoadMoreView(this, listView,adapter,dataList);
		loadMoreView.init();
		
		new LoadAccountAndScoreTask(UserIntegralActivity.this,new LoadAccountAndScoreTask.OnLoadListener() {
			@Override
			public void onComplete(String account, String score) {
				// Only the score is shown, and the account value is not used.
				setTextView(headView,R.id.txtScore, score);
			}
		}).execute();
		
		
	}

	@Override
	public List<Map<String, String>> getData(int page){
		try {
			Map<String, String> p = new HashMap<String,String>();
			p.put("page", page+"");
			p.put("rows", "20");
			
			String ret = HttpUtil.doPost(UserIntegralActivity.this,"account.do?method=findScoreList",p);
			
			ActionResult obj = ToolUtil.parseResultForPage(ret);
			if(obj.isSuccess()){
				// The total is set only on the first page, so later pages never change the count
				// the loader works against.
				if(page==1){
					loadMoreView.setDataCount(obj.getTotal());
				}
				List<Map<String, String>> dataList = obj.getResultList();
				
				for (Map<String, String> data : dataList) {
					// "jia" rows get the label 增加 and "jian" rows get 扣除. Any other type gets no
					// typeStr.
					if(data.get("type").equals("jia")){
						data.put("typeStr", "增加");
					}else if(data.get("type").equals("jian")){
						data.put("typeStr", "扣除");
					}
					// Reformats yyyy-MM-dd HH:mm:ss to yyyy-MM-dd HH:mm, which drops the seconds.
					data.put("createDateStr", ToolUtil.convertTime(data.get("createDate"),"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm"));
				}
				return obj.getResultList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// null is returned both when the server reports failure and after an exception.
		return null;
	}

}
