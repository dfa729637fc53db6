/*
 * Lists the comments of the task whose id arrives as the taskId extra, each shown with its author
 * and the task it belongs to. onCreate builds an adapter whose getView fills every field by hand
 * from the nested user and task JSON strings, then starts DataTask with the loading view showing.
 * DataTask posts taskId and keeps the returned rows, and onPostExecute appends them to dataList
 * and notifies the adapter. A tap on the author's area or head image opens the user's profile, and
 * a tap on the task area opens TaskInfoActivity.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskCommentActivity extends BaseActivity {

	ListView listView;
	AsyncLoader loader;
	String taskId;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	LoadAndResultView loadAndResultView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_comment_list);
		taskId = getIntent().getStringExtra("taskId");
		loader = new AsyncLoader(this,R.drawable.user_head_normal);
		listView = (ListView) findViewById(R.id.listView);
		// Both mapping arrays are empty, so SimpleAdapter binds nothing itself: it only inflates
		// the row layout, and getView sets every view.
		adapter = new SimpleAdapter(this, dataList,
				R.layout.user_comment_list_render, new String[] {

				}, new int[] {

				}) {

			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Map<String, String> extra = dataList.get(position);
				// user and task are JSON object strings in each row and are parsed again on every
				// getView call.
				Map<String, String> user = ToolUtil.jsonToMap(extra.get("user"));
				Map<String, String> task = ToolUtil.jsonToMap(extra.get("task"));
				ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
				String pic = user.get("headFilePath");
				loader.displayImage(pic, imgHead);
				
				setTextView(view, R.id.txtNickName, user.get("nickName"));
				setTextView(view, R.id.txtCompanyName, user.get("companyName"));
				String timeStr = ToolUtil.timeToStr(extra.get("createDate"), "yyyy-MM-dd HH:mm:ss");
				setTextView(view, R.id.txtCreateDateStr, timeStr);
				setTextView(view, R.id.txtContent, extra.get("content"));
				setTextView(view, R.id.txtName, task.get("name"));
			
				// The author area and the head image both lead to toUserActivity with the same
				// user id.
				view.findViewById(R.id.contentUser).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String userId = user.get("id");
						toUserActivity(userId);
					}
				});
				
				imgHead.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String userId = user.get("id");
						toUserActivity(userId);
					}
				});
				
				view.findViewById(R.id.contentTask).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TaskCommentActivity.this,TaskInfoActivity.class);
						// Only the task id is passed, under the asyId key, whereas the recommend
						// list copies every field of its row.
						intent.putExtra("asyId", task.get("id"));
						startActivity(intent);
					}
				});
				return view;
			}
			
			private void toUserActivity(String userId) {
				Intent intent = new Intent(TaskCommentActivity.this, UserInfoActivity.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
		};
		listView.setAdapter(adapter);
		loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载任务评论...", listView);

		DataTask task = new DataTask();
		loadAndResultView.showAndStart();
		task.execute();
	}
	class DataTask extends AsyncTask {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String,String> map = new HashMap<String, String>();
				map.put("taskId", taskId);
				
				String json = HttpUtil.doPost(TaskCommentActivity.this, "task.do?method=queryComment", map);
				ActionResult result  = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					List<Map<String, String>> extras = result.getResultList();
					// Rows are appended without clearing, in onPostExecute on the main thread. The
					// task runs once per onCreate, so the list starts empty.
					rows.addAll(extras);
					return "success";
				}else{
					return result.getMessage();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception from the request or parsing lands here and yields error.
			return "error";
		}

		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			// Rows are appended even when the result is not success, but the task adds rows only
			// on success, so in those cases the list is unchanged.
			dataList.addAll(rows);
			if (result.equals("success")) {
				// An empty successful result shows the no-result message. Error and server
				// messages appear as tips and leave the list as it was.
				if (dataList.size() == 0) {
					loadAndResultView.showNoneResult("没有找到任务评论信息~");
				}else{
					adapter.notifyDataSetChanged();
				}
			} else if (result.equals("error")) {
				showTip("加载任务评论失败！");
			} else {
				showTip(result);
			}
		}

	}
}
