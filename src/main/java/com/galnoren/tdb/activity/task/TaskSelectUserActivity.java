/*
 * Shows a task passed in the intent, together with a grid of the users who have signed up for it.
 * DataTask loads those users from task.do?method=querySign into dataList. Tapping a cell's
 * selection area toggles that cell's position in selectUserIds and redraws the grid. submit asks
 * for confirmation, then SubmitTask sends the userId values of the selected rows to
 * task.do?method=doStartTask and closes the screen on success. Selections are stored as positions
 * in dataList, so they only stay valid while the list keeps its order.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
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

public class TaskSelectUserActivity extends BaseActivity{
	GridView gridView= null;
	
	SimpleAdapter adapter;
	/**
	 * getView uses the loader, but it is created after setAdapter; that works because the list is
	 * empty until DataTask adds rows, by which time the loader exists.
	 */
	private AsyncLoader loader;
	List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
	LoadAndResultView loadAndResultView = null;
	List<Integer> selectUserIds = new ArrayList<Integer>();//已选人员在列表中的位置
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_select_user);
		gridView = (GridView)findViewById(R.id.gridView);
		adapter = new SimpleAdapter(this, dataList, R.layout.task_select_user_render,
				new String[]{"nickName"},new int[]{R.id.txtNickName}){
			
			@Override
			public View getView(final int position, View convertView,ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Each row stores its user as a JSON string under "user", and it is parsed again
				// on every getView call.
				final Map<String, String> user = ToolUtil.jsonToMap(dataList.get(position).get("user"));
				setTextView(view, R.id.txtNickName,user.get("nickName"));
				String url = user.get("headFilePath");
				ImageView imageView =  (ImageView)view.findViewById(R.id.imgHead);
				loader.displayImage(url, imageView);
				
				// The listener is set again on each getView because grid views are recycled; it
				// captures this call's position.
				view.findViewById(R.id.contentSelect).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(selectUserIds.contains(new Integer(position))){
								// Passing an Integer selects remove(Object), which removes the
								// entry equal to position; remove(int) would remove the element at
								// that index instead.
								selectUserIds.remove((new Integer(position) ));
							}else{
								selectUserIds.add(new Integer(position));
							}
							if(selectUserIds.size() > 0)
								setTextView(R.id.txtCount, "(已选择" + selectUserIds.size() +"人)");
							else
								setTextView(R.id.txtCount, "");
							// Redrawing all cells lets getView show the changed selection icon.
							adapter.notifyDataSetChanged();
							
						}
				});
				
				// Both icons are reset first because a recycled view may still show the previous
				// row's selected state.
				view.findViewById(R.id.imgRdoNormal).setVisibility(View.VISIBLE);
				view.findViewById(R.id.imgRdoSelect).setVisibility(View.GONE);
				if(selectUserIds.contains(new Integer(position)) ){
					view.findViewById(R.id.imgRdoNormal).setVisibility(View.GONE);
					view.findViewById(R.id.imgRdoSelect).setVisibility(View.VISIBLE);
				}
				
				//查看用户详细信息
				view.findViewById(R.id.contentUser).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TaskSelectUserActivity.this, UserInfoActivity.class);
						// The detail screen gets the nested user map's "id", while SubmitTask
						// sends the row's top-level "userId".
						intent.putExtra("userId", user.get("id"));
						startActivity(intent);
					}
				});
				
				return view;
			}
		};
		gridView.setAdapter(adapter);
		// The drawable is the default head image the loader uses.
		loader = new AsyncLoader(this, R.drawable.user_head_normal);
		
		loadAndResultView = (LoadAndResultView)findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载人员信息...", findViewById(R.id.gridView));
		
		DataTask task = new DataTask();
		// The loading view is told to cover the grid before the request starts, and onPostExecute
		// hides it.
		loadAndResultView.showAndStart();
		task.execute();
		
		// initView fills the header from intent extras; "createUser" is a JSON string whose
		// "headFilePath" gives the creator's image.
		initView();
	}
	
	private void initView(){
		setTextView(R.id.txtName, getIntent().getStringExtra("name"));
		setTextView(R.id.txtStatus, getIntent().getStringExtra("statusStr"));
		setTextView(R.id.txtContent, getIntent().getStringExtra("contentTemp"));
		setTextView(R.id.txtMoneyStr, getIntent().getStringExtra("moneyStr"));
		setTextView(R.id.txtCreateDateStr, getIntent().getStringExtra("createDateStr"));
		
		String imageUrl = ToolUtil.jsonToMap(getIntent().getStringExtra("createUser")).get("headFilePath");
		loader.displayImage(imageUrl, ((ImageView)findViewById(R.id.imgHead)));
		
	}
	
	public void submit(View view){
		// This check keeps selectUserIds non-empty, which the comma trimming in SubmitTask relies
		// on.
		if(selectUserIds.size() == 0){
			showTip("您还没有选择工作人员");
		}else{
			//开始任务
			showDialog("提示","确定要开始任务吗？",new onDialogClick() {
				public void onClick() {
					SubmitTask task = new SubmitTask();
					showWaitTranslate("正在处理任务信息，请稍后...",task);
					task.execute();
				}
			});
		}
	}
	
	class DataTask extends AsyncTask{
		List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
		@Override
		public String doInBackground(String... params) {
			String result = "success";
			try {
				Map<String,String> map = new HashMap<String, String>();
				// The task id comes from the intent's "id" extra, as it does in SubmitTask.
				map.put("taskId",getIntent().getStringExtra("id"));
				String json = HttpUtil.doPost(TaskSelectUserActivity.this, "task.do?method=querySign" , map);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if(!actionResult.isSuccess())
					result = actionResult.getMessage();
				else{
					// Rows reach the adapter's list in onPostExecute, on the main thread, before it
					// is notified.
					rows.addAll(actionResult.getResultList());
				}
			}catch(Exception e){
				//加载人员列表失败
				e.printStackTrace();
				result= "error";
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			// rows stays empty when the request fails, so this adds nothing in that case.
			dataList.addAll(rows);
			
			if(result.equals("success")){
				// A successful load that returns no rows shows the empty-result message in place
				// of the grid.
				if(dataList.size() == 0)
					loadAndResultView.showNoneResult("暂时没有人接单~");
				else{
					setTextView(R.id.txtDesc, "已经有" + dataList.size() +"位小伙伴接单" );
					adapter.notifyDataSetChanged();
				}
			}else{
				if(result.equals("error") )
					loadAndResultView.showNoneResult("加载任务信息失败！");
				else
					showTip(result);
			}
		}
	}
	
	
	class SubmitTask extends AsyncTask{
		@Override
		public String doInBackground(String... p) {
			String result = "success";
			try {
				Map<String,String> map = new HashMap<String, String>();
				map.put("taskId",getIntent().getStringExtra("id"));
				
				String userIds = "";
				// Ids are joined in the order they were selected. Example: positions [2, 0] whose
				// rows hold userId 7 and 3 build "7,3," and then, after trimming, "7,3".
				for (int i = 0; i < selectUserIds.size(); i++) {
					userIds += dataList.get(selectUserIds.get(i)).get("userId") + ",";
				}
				// Drops the trailing comma; submit only runs this task when at least one user is
				// selected, so the string is never empty here.
				userIds = userIds.substring(0, userIds.length()-1);
				
				map.put("userIds", userIds);
				String json = HttpUtil.doPost(TaskSelectUserActivity.this, "task.do?method=doStartTask" , map);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if(!actionResult.isSuccess())
					result = actionResult.getMessage();
			}catch(Exception e){
				//开始任务失败
				e.printStackTrace();
				result= "error";
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			
			if(result.equals("success")){
				showTip("任务已开始，请注意关注任务进度");
				// The screen closes only after the server accepts the start.
				finish();
			}else{
				if(result.equals("error") )
					showTip("未能开始任务，系统错误");
				else
					showTip(result);
			}
		}
	}
}
