/*
 * Shows a paged list of comments related to the user, filtered by the "type" extra taken from the
 * launching intent. Each row holds its "user" and "task" as JSON strings, which getView parses to
 * fill the row by hand. Tapping the name area or avatar opens UserInfoActivity with that user's
 * id. Tapping the task area opens TaskInfoActivity with the task id under "asyId". getData
 * supplies 20 rows per page to the PullLoadMoreView that shares dataList and the adapter.
 */
package com.galnoren.tdb.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.task.TaskInfoActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.pull.CustListView;
import com.galnoren.tdb.view.pull.PullLoadMoreView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 用户相关评论信息 */
public class UserCommentActivity extends BaseActivity {
	/** 列表 */
	CustListView listView;
	/** 图片加载器 */
	AsyncLoader loader;
	/** 数据列表 */
	List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	/** 列表适配器 */
	SimpleAdapter adapter=null;
	/** 加载更多辅助类 */
	PullLoadMoreView loadMoreView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_comment_list);
		
		// Avatars show the user_head_normal drawable as their default image.
		loader = new AsyncLoader(this, R.drawable.user_head_normal);
		listView= (CustListView) findViewById(R.id.listView);
		// The from and to arrays are empty, so SimpleAdapter binds nothing itself and getView sets
		// every field.
		adapter=new SimpleAdapter(this, dataList, R.layout.user_comment_list_render, new String[]{}, new int[]{}){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Map<String, String> map = dataList.get(position);
				// The JSON is parsed again on every bind. The maps are final so that the click
				// listeners below can capture them.
				final Map<String, String> user = ToolUtil.jsonToMap(map.get("user"));
				final Map<String, String> task = ToolUtil.jsonToMap(map.get("task"));
				ImageView imageView = (ImageView) view.findViewById(R.id.imgHead);
				loader.displayImage(user.get("headFilePath"), imageView);
				setTextView(view, R.id.txtNickName, user.get("nickName"));
				setTextView(view, R.id.txtCompanyName, user.get("companyName"));
				String timeStr = ToolUtil.timeToStr(map.get("createDate"), "yyyy-MM-dd HH:mm:ss");
				setTextView(view, R.id.txtCreateDateStr, timeStr);
				setTextView(view, R.id.txtContent, map.get("content"));
				setTextView(view, R.id.txtName, task.get("name"));
				// 点击查看用户详情事件
				view.findViewById(R.id.contentUser).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String id = user.get("id");
						toUserActivity(id);
					}
				});
				// 点击查看用户详情事件
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String id = user.get("id");
						toUserActivity(id);
					}
				});
				// 点击查看任务详情事件
				view.findViewById(R.id.contentTask).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(UserCommentActivity.this, TaskInfoActivity.class);
						// The task id is passed under the key "asyId".
						intent.putExtra("asyId", task.get("id"));
						startActivity(intent);
					}
				});
				return view;
			}
			// The name area and the avatar both open the profile through this helper.
			private void toUserActivity(String userId) {
				Intent intent = new Intent(UserCommentActivity.this, UserInfoActivity.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
		};
		
		loadMoreView = new PullLoadMoreView(this, listView, adapter, dataList);
		loadMoreView.init();
	}
	
	@Override
	public List<Map<String, String>> getData(int pageIndex)
	{
		try 
		{
			Map<String, String > map=new HashMap<String, String>();
			map.put("page", pageIndex + "");
			map.put("rows", "20");
			// The intent's "type" extra is passed through unchanged and filters which comments the
			// server returns.
			map.put("type", getIntent().getStringExtra("type"));
			String json = HttpUtil.doPost(this, "message.do?method=findCommentList", map);
			ActionResult result = ToolUtil.parseResultForPage(json);
			if (result.isSuccess()) 
			{
				if (pageIndex == 1)
				{
					// The total count is recorded only from the first page.
					loadMoreView.setDataCount(result.getTotal());
				}
				return result.getResultList();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// null is returned after an exception or when the server reports failure.
		return null;
	}
}
