/*
 * Shows one user's profile, chosen by the "userId" extra. DataTask loads it behind a wait overlay
 * and then initView fills the layout. DataTask writes the shared fields data, fuwuStar and
 * xinyongStar, and initView only reads them, so initView runs only after a successful load with
 * non-null data. Other actions open that user's released or signed-up task lists with the same
 * userId, or send a friend request through AddFriendTask.
 */
package com.galnoren.tdb.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.task.UserReleaseTaskActivity;
import com.galnoren.tdb.activity.task.UserSignTaskActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/** 用户信息详情页面 */
public class UserInfoActivity extends BaseActivity {

	/** 服务星级显示内容 */
	LinearLayout contentFuwu;
	/** 信用星级显示内容 */
	LinearLayout contentXinyong;
	/** 图片加载器 */
	AsyncLoader loader;
	/** 用户ID */
	String userId = "";
	/**
	 * Null until DataTask succeeds; it then holds the user's fields as strings.
	 */
	Map<String, String> data;
	/**
	 * Both star counts stay at 1 when the server value is missing or not an integer.
	 */
	int fuwuStar = 1;
	int xinyongStar = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		
		contentFuwu = (LinearLayout) findViewById(R.id.contentFuwu);
		contentXinyong = (LinearLayout) findViewById(R.id.contentXinyong);
		loader = new AsyncLoader(this, R.drawable.user_head_normal);
		
		// The extra is sent to the server as is, even when it is absent.
		userId = getIntent().getStringExtra("userId");
		
		DataTask task = new DataTask();
		showWaitTranslate("正在加载用户信息...", task);
		task.execute();
	}
	
	/** 初始化页面 */
	private void initView() {
		setTextView(R.id.txtTitle, data.get("nickName"));
		setTextView(R.id.txtUserDescStr, data.get("userDesc"));
		setTextView(R.id.txtPhone, data.get("tel"));
		setTextView(R.id.txtNickName, data.get("nickName"));
		setTextView(R.id.txtAge, data.get("age"));
		// Only "1" shows 女; any other value shows 男.
		setTextView(R.id.txtSex, data.get("sex").equals("1") ? "女" : "男");
		setTextView(R.id.txtCompanyName, data.get("companyName"));
		setTextView(R.id.txtUserDesc, data.get("userDesc"));
		
		ImageView imgHead = (ImageView) findViewById(R.id.imgHead);
		loader.displayImage(data.get("headFilePath"), imgHead);
		
		// One public_star view is added per star: 3 gives three stars, and 0 or a negative count
		// gives none. Views are appended without clearing, so initView is called once per load.
		for (int i = 0; i < fuwuStar; i ++)
		{
			View imageView = getLayoutInflater().inflate(R.layout.public_star, null);
			contentFuwu.addView(imageView);
		}
		
		for (int i = 0; i < xinyongStar; i ++)
		{
			View imageView = getLayoutInflater().inflate(R.layout.public_star, null);
			contentXinyong.addView(imageView);
		}
	}
	
	/** 跳转到用户发布任务列表 */
	public void toUserReleaseTask(View view) {
		Intent intent = new Intent(this, UserReleaseTaskActivity.class);
		// The profile's userId is passed on, so the list shows this user's tasks.
		intent.putExtra("userId", userId);
		startActivity(intent);
	}
	
	/** 跳转到用户报名任务列表 */
	public void toUserSignTask(View view) {
		Intent intent = new Intent(this, UserSignTaskActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}
	
	/** 添加好友 */
	public void addFriend(View view) {
		AddFriendTask task = new AddFriendTask();
		showWaitTranslate("正在添加，请稍后...", task);
		task.execute();
	}
	
	/** 添加好友任务 */
	class AddFriendTask extends AsyncTask {
		
		@Override
		public String doInBackground(String[] params) {
			String r = "";
			try
			{
				Map<String, String > map=new HashMap<String, String>();
				// The viewed profile's userId is sent as the friend's id.
				map.put("friendId", userId);
				String json=HttpUtil.doPost(UserInfoActivity.this, "message.do?method=saveFriend", map);
				ActionResult result = ToolUtil.parseResult(json);
				// The result is "success", the server message or "error", which onPostExecute
				// turns into a tip.
				r = result.isSuccess() ? "success" : result.getMessage();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				r = "error";
			}
			return r;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")){
				showTip("好友添加成功");
			} else if (result.equals("error")){
				showTip("好友添加失败！");
			} else {
				showTip(result);
			}
		}
	}
	
	class DataTask extends AsyncTask {
		
		@Override
		public String doInBackground(String[] params) {
			try {
				Map<String, String > map=new HashMap<String, String>();
				map.put("userId", userId);
				String json=HttpUtil.doPost(UserInfoActivity.this, "user.do?method=getById", map);
				ActionResult result = ToolUtil.parseResult(json);
				if (result.isSuccess()) {
					// data is set only when the server reports success; a failure message is
					// returned at once.
					data = result.getMapList();
				} else {
					return result.getMessage();
				}
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				return "error";
			}
			// Each star field has its own try block, so a bad fuwuStar does not skip xinyongStar.
			// A null data makes the get throw, which is caught here too, and the default of 1
			// stays.
			try {
				fuwuStar = Integer.parseInt(data.get("fuwuStar"));
			} catch (Exception e) {
				// 解析失败时保留默认星级
			}
			try {
				xinyongStar = Integer.parseInt(data.get("xinyongStar"));
			} catch (Exception e) {
				// 解析失败时保留默认星级
			}
			// "success" is returned even when data is null, and onPostExecute checks for that
			// case.
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")){
				// A successful reply without user data shows "没有找到用户信息" instead of filling the
				// page.
				if (data != null) {
					initView();
				} else {
					showTip("没有找到用户信息");
				}
			} else if (result.equals("error")){
				showTip("加载用户信息失败！");
			} else {
				showTip(result);
			}
		}
	}
}
