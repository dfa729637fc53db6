/*
 * Home tab page: it silently logs in with a remembered name and password, locates the device, and
 * lists recommended tasks near that place. The location callback fills the shared params map and
 * clears SysConstant.isLocationing. DataTask waits on that flag, posts params to
 * queryRecommendDefault, adds display fields to each returned row, and onPostExecute builds one
 * row view per task. Picking a city through AreaSelectActivity overwrites province and city in
 * params and runs a new DataTask. Tapping a row opens TaskInfoActivity with all of that row's
 * fields as extras.
 */
package com.galnoren.tdb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.task.RecommendListActivity;
import com.galnoren.tdb.activity.task.TaskInfoActivity;
import com.galnoren.tdb.activity.user.LoginActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.activity.util.AreaSelectActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.task.UserLoginTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.LocationMananger;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;
import com.umeng.update.UmengUpdateAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultPageActivity extends BaseActivity {

	/**
	 * Image loader for publisher heads, with default_image as the placeholder.
	 */
	private AsyncLoader loader;
	/**
	 * Rows of the latest successful query, written in doInBackground and read in onPostExecute.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	LoadAndResultView loadAndResultView = null;
	/**
	 * Request parameters shared by the location callback, onActivityResult and DataTask; each
	 * DataTask posts whatever keys are present when its wait ends.
	 */
	Map<String, String> params = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UmengUpdateAgent.update(this);
		setContentView(R.layout.app_default_page);

		getCurrentUser();
		String loginName = DataUtil.getString(DefaultPageActivity.this,
				"rememberLoginName");
		String pwd = DataUtil
				.getString(DefaultPageActivity.this, "rememberLoginPwd");
		// Auto-login runs only when both remembered values are present.
		if (StringUtil.stringNotNull(loginName)
				&& StringUtil.stringNotNull(pwd)) {
			// The login result is ignored here.
			new UserLoginTask(this, new UserLoginTask.OnLoginListener() {
				@Override
				public void onComplete(ActionResult result) {
				}
			}).execute(loginName, pwd);
		}

		loader = new AsyncLoader(this, R.drawable.default_image);
		loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载任务信息...",
				findViewById(R.id.contentList));

		// 开始定位
		new LocationMananger(DefaultPageActivity.this,
				new LocationMananger.OnLocationListener() {
					@Override
					public void onComplete(ActionResult result) {
						// On success, six location fields are copied into params, the city is
						// shown, and province and city are also saved under temp_ keys.
						if (result.isSuccess()) {
							params.put("lat",
									result.getMapList().get("lat"));
							params.put("lng",
									result.getMapList().get("lng"));
							params.put("province", result.getMapList()
									.get("province"));
							params.put("city",
									result.getMapList().get("city"));
							params.put("dis",
									result.getMapList().get("dis"));
							params.put("street", result.getMapList()
									.get("street"));
							setTextView(R.id.txtCity, params.get("city"));
							DataUtil.putString(DefaultPageActivity.this,
									"temp_province", params.get("province"));
							DataUtil.putString(DefaultPageActivity.this,
									"temp_city", params.get("city"));
						} else {
							setTextView(R.id.txtCity, "定位失败");
						}
						// Cleared in both branches, so DataTask's wait ends as soon as location
						// reports, whether it worked or not.
						SysConstant.isLocationing = false;
					}
				}).startLocation();
		// The flag is set before DataTask starts, so the task waits for location before posting.
		SysConstant.isLocationing = true;
		DataTask task = new DataTask();
		loadAndResultView.showAndStart();
		task.execute();

	}

	/**
	 * 所有任务
	 * 
	 * @param view
	 */
	public void toAllTask(View view) {
		Intent intent = new Intent(this, TaskActivity.class);
		startActivity(intent);
	}

	/**
	 * 推荐任务
	 * 
	 * @param view
	 */
	public void toRecommendTask(View view) {
		Intent intent = new Intent(this, RecommendListActivity.class);
		startActivity(intent);
	}

	public void toInfo(View view) {
		Intent intent = new Intent(this, TaskInfoActivity.class);
		startActivity(intent);
	}

	/**
	 * 用户信息，未登录时进入登录页面
	 */
	public void toUserInfo(View view) {
		Intent intent = new Intent(this, UserInfoActivity.class);
		UserInfo user = getCurrentUser();
		// With no user, or a user without an id, the target switches to LoginActivity.
		if (user == null || user.getId() == null) {
			intent.setClass(this, LoginActivity.class);
		}
		if (user != null) {
			intent.putExtra("userId", "" + user.getId());
		}
		startActivity(intent);
	}

	public void toSelectCity(View view) {
		Intent intent = new Intent(this, AreaSelectActivity.class);
		// Request code 100 is sent, but onActivityResult tests only the result code.
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1001 counts; any other result leaves the city and the list as they are.
		if (resultCode == 1001) {
			params.put("province", data.getStringExtra("province"));
			params.put("city", data.getStringExtra("city"));
			SysConstant.selectProvince = data.getStringExtra("province");
			SysConstant.selectCity = data.getStringExtra("city");
			setTextView(R.id.txtCity, params.get("city"));

			// 显示任务数据
			DataTask task = new DataTask();
			loadAndResultView.showAndStart();
			task.execute();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			showDialog("确定退出系统？", "确定退出系统？", new onDialogClick() {
				@Override
				public void onClick() {
					System.exit(0);
				}
			});

			// Super is skipped and the key consumed, so the back key itself never closes the
			// page; only the dialog does.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Returns a status string that onPostExecute interprets: "success", "error", or a server
	 * message shown as a tip.
	 */
	class DataTask extends AsyncTask {

		@Override
		public String doInBackground(String[] args) {

			try {

				// 定位超时判断
				long maxLocTime = 5 * 1000;
				long time = System.currentTimeMillis();
				// Polls every 200 ms for at most 5000 ms, about 25 checks; if location never
				// reports, the request still goes out without lat and lng.
				while (SysConstant.isLocationing) {
					Thread.sleep(200);
					if (System.currentTimeMillis() - time > maxLocTime) {
						break;
					}
				}
				String resultStr = HttpUtil
						.doPost(DefaultPageActivity.this,
								"task.do?method=queryRecommendDefault", params);

				ActionResult result = ToolUtil.parseResult(resultStr);
				if (result.isSuccess()) {

					List<Map<String, String>> list = result.getResultList();
					// 加入其他信息
					if (list != null && list.size() > 0) {
						// Prices are formatted to two decimals, so money "15" with fmPayForDesc
						// "元/天" gives "15.00元/天"; unparseable money is used raw.
						DecimalFormat df = new DecimalFormat("0.00");
						for (Map<String, String> m : list) {
							// Each row's "other" field is a JSON string whose keys are merged into
							// the row after moneyStr is built, replacing any same-named keys.
							Map<String, String> other = ToolUtil.jsonToMap(m
									.get("other"));
							String price = m.get("money");
							String timeStr = ToolUtil.timeToStr(
									m.get("createDate"), "yyyy-MM-dd HH:mm:ss");
							m.put("createDateStr", timeStr + " 发布");
							try {
								price = df.format(Double.parseDouble(price));
								m.put("moneyStr",
										price + other.get("fmPayForDesc"));
							} catch (Exception e) {
								m.put("moneyStr", m.get("money")
										+ other.get("fmPayForDesc"));
							}
							m.putAll(other);
						}
					}
					// The list is cleared before adding, so each rerun replaces the earlier rows
					// instead of appending to them.
					dataList.clear();
					dataList.addAll(list);
					return "success";
				} else {// 显示错误信息
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
		}

		// 显示数据，初始化控件
		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			if (result.equals("success")) {
				// A success with no rows shows the none-result message instead of the list.
				if (dataList.size() == 0) {
					loadAndResultView.showNoneResult("没有找到任务~");
				} else {
					LinearLayout contentList = (LinearLayout) findViewById(R.id.contentList);
					// Old rows are removed first so that reruns after a city change don't stack
					// the lists.
					contentList.removeAllViews();
					for (int i = 0; i < dataList.size(); i++) {
						Map<String, String> map = dataList.get(i);

						View view = createItemView(map);
						contentList.addView(view);

						// Separators go only between rows: 3 rows give 2 one-pixel gray lines.
						if (i < dataList.size() - 1) {
							View split = new View(DefaultPageActivity.this);
							// This local params hides the outer request map inside the loop.
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 1);
							split.setBackgroundColor(getResources().getColor(
									R.color.gray_split));
							split.setLayoutParams(params);
							contentList.addView(split);
						}
					}

				}
			} else if (result.equals("error")) {
				loadAndResultView.showNoneResult("加载任务信息失败！");
			} else {
				showTip(result);
			}

		}

		private View createItemView(final Map<String, String> map) {

			View view = getLayoutInflater().inflate(
					R.layout.task_list_render, null);
			setTextView(view, R.id.txtName, map.get("name"));
			setTextView(view, R.id.txtZhaopinCount, "招聘"
					+ map.get("fmZhaopinCount") + "人");
			setTextView(
					view,
					R.id.txtContent,
					"工作时间："
							+ ToolUtil.convertTime(map.get("fmStartDate"),
									"yyyy-MM-dd HH:mm:ss", "MM-dd")
							+ " ~ "
							+ ToolUtil.convertTime(map.get("fmEndDate"),
									"yyyy-MM-dd HH:mm:ss", "MM-dd"));
			setTextView(view, R.id.txtMoneyStr, map.get("moneyStr"));
			setTextView(view, R.id.txtCreateDateStr, map.get("createDateStr"));

			// 状态
			String status = map.get("status");
			ImageView imgStatus = (ImageView) view.findViewById(R.id.imgStatus);
			// Status "2", "3" and "4" pick an icon; any other value leaves the layout's own image.
			if (status.equals("2")) {
				imgStatus
						.setImageDrawable(getResources().getDrawable(
								R.drawable.icon_task_status_baoming_ing));
			} else if (status.equals("3")) {
				imgStatus.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_task_status_start_ing));
			} else if (status.equals("4")) {
				imgStatus.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_task_status_yiwancheng));
			}
			// 今日推荐
			String commendType = map.get("commendType");
			// Any "1" or "2" in commendType shows the recommend mark, so "12" or "21" shows it
			// too.
			if (commendType != null
					&& (commendType.contains("1") || commendType.contains("2"))) {
				view.findViewById(R.id.imgJian).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.imgJian).setVisibility(View.GONE);
			}

			// 发布者头像
			String imageUrl = ToolUtil.jsonToMap(
					map.get("createUser")).get("headFilePath");
			loader.displayImage(imageUrl, (ImageView) view
					.findViewById(R.id.imgHead));

			// 点击任务，进入任务详情页面
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DefaultPageActivity.this,
							TaskInfoActivity.class);
					// Every key of the row, including merged "other" keys and the derived moneyStr
					// and createDateStr, is passed as a string extra.
					Iterator<String> it = map.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						String value = map.get(key);
						intent.putExtra(key, value);
					}
					startActivity(intent);
				}
			});

			return view;
		}

	}

}
