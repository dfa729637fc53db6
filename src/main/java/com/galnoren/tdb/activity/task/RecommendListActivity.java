/*
 * Shows recommended tasks for the user's stored province and city, and opens a task's detail
 * screen when a row is tapped. onCreate builds a SimpleAdapter over dataList, sets up the loading
 * view and starts DataTask. DataTask waits briefly for a running location lookup, posts the
 * province and city, and reshapes each returned row into display strings. Rows gather in the
 * task's own list and reach dataList only in onPostExecute, which then notifies the adapter. The
 * adapter's getView adds what the plain key-to-view binding cannot: the poster's head image, a
 * status icon, a recommend badge and the click handler.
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
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecommendListActivity extends BaseActivity {

	ListView listView;
	private AsyncLoader loader;
	/**
	 * Backing list of the adapter; it changes only in DataTask.onPostExecute, by a clear followed
	 * by addAll.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	LoadAndResultView loadAndResultView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_recommend_list);
		listView = (ListView) findViewById(R.id.listView);
		loader = new AsyncLoader(this,R.drawable.default_image);
		// The five keys bind to the five text views in order. fmZhaopinCountStr, workTimeStr,
		// moneyStr and createDateStr are built by DataTask, while name is taken from the row's own
		// data.
		adapter = new SimpleAdapter(this, dataList, R.layout.task_list_render,
				new String[] { "name","fmZhaopinCountStr",
						"workTimeStr","moneyStr","createDateStr" }, 
						new int[] { R.id.txtName,R.id.txtZhaopinCount,
						R.id.txtContent,R.id.txtMoneyStr,R.id.txtCreateDateStr }) {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// createUser holds a JSON object string, and its headFilePath is handed to the
				// shared loader for this row's head image.
				String createUser = dataList.get(position).get("createUser");
				Map<String,String> map = ToolUtil.jsonToMap(createUser);
				String pic = map.get("headFilePath");
				ImageView imageView = (ImageView)view.findViewById(R.id.imgHead);
				   
				loader.displayImage(pic, imageView);
				// The listener is set again on every getView call because row views are reused
				// across positions. It copies every key of the row, including the merged and
				// derived display fields, into the intent as string extras.
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Map<String,String> dic = dataList.get(position);
						Intent intent = new Intent(RecommendListActivity.this,TaskInfoActivity.class);
						Iterator<String> iterator = dic.keySet().iterator();
						while(iterator.hasNext()){
							String key =  iterator.next();
							String value = dic.get(key);
							intent.putExtra(key, value);
						}
						startActivity(intent);
					}
				});
				// Status values 2, 3 and 4 each select a different icon, and any other value
				// leaves imgStatus as it is.
				String status = dataList.get(position).get("status");
				ImageView imgStatus = (ImageView)view.findViewById(R.id.imgStatus);
				if(status.equals("2")){
					//报名 中
					imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_baoming_ing));
				}else if(status.equals("3")){
					imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_start_ing));
				}else if(status.equals("4")){
					imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_yiwancheng));
				}
				// This is a substring test, so any commendType containing 1 or 2 shows the badge:
				// 12 or 21 shows it, while 3 or null hides it.
				String commendType = dataList.get(position).get("commendType");
				if(commendType!=null && (
					commendType.contains("1")
					||commendType.contains("2") 
				)){
					view.findViewById(R.id.imgJian).setVisibility(View.VISIBLE);
				}else{
					view.findViewById(R.id.imgJian).setVisibility(View.GONE);
				}
				return view;
			}
		};
		listView.setAdapter(adapter);
		
		loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载任务信息...", listView);

		// The loading view is shown before execute so it is visible while the task runs, and
		// onPostExecute hides it first.
		DataTask task = new DataTask();
		loadAndResultView.showAndStart();
		task.execute();
	}
	class DataTask extends AsyncTask {
		/**
		 * Rows are built here, off the main thread, and are moved into dataList only by
		 * onPostExecute.
		 */
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		@Override
		public String doInBackground(String[] params) {
			try {
				//等待定位结果
				long maxLocTime = 1000*5;
				long start = System.currentTimeMillis();
				while(SysConstant.isLocationing){
					Thread.sleep(200);
					if(System.currentTimeMillis() - start > maxLocTime){
						break;
					}
				}
				
				// The stored temp_province and temp_city are the only request parameters.
				Map<String,String> map = new HashMap<String,String>();
				map.put("province", DataUtil.getString(RecommendListActivity.this, "temp_province"));
				map.put("city", DataUtil.getString(RecommendListActivity.this, "temp_city"));
				
				String json = HttpUtil.doPost(RecommendListActivity.this, "task.do?method=queryRecommendYou", map);
				ActionResult result  = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					List<Map<String, String>> extras = result.getResultList();
					if(extras !=null && extras.size() >0){
						// The 0.00 pattern gives two decimals, so a money of 12.5 becomes 12.50
						// and then fmPayForDesc is appended. A money that fails to parse is used
						// as its raw text instead.
						DecimalFormat df = new DecimalFormat("0.00");
						for(Map<String, String> m : extras){
							Map<String,String> other = ToolUtil.jsonToMap(m.get("other"));
							String price = m.get("money");
							String timeStr = ToolUtil.timeToStr(m.get("createDate"), "yyyy-MM-dd HH:mm:ss");
							m.put("createDateStr", timeStr + " 发布");
							try {
								price = df.format(Double.parseDouble(price));
								m.put("moneyStr", price +other.get("fmPayForDesc"));
							} catch (Exception e) {
								m.put("moneyStr", m.get("money") +other.get("fmPayForDesc"));
							}
							// Fields from the other JSON are decorated and then merged into the
							// row with putAll, so any key in other overwrites a row key of the
							// same name.
							other.put("fmZhaopinCountStr", "招聘" + other.get("fmZhaopinCount") +"人");
							// Start and end dates are cut from the full timestamp pattern to MM-dd
							// and joined with a tilde.
							other.put("workTimeStr", "工作时间："+ ToolUtil.convertTime(other.get("fmStartDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd") + " ~ " + ToolUtil.convertTime(other.get("fmEndDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd"));
							m.putAll(other);
						}
					}
					// The rows reach the adapter's list in onPostExecute, on the main thread. A
					// success without a list is an empty one.
					if (extras != null)
						rows.addAll(extras);
					return "success";
				}else{
					return result.getMessage();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception from waiting, the request or parsing ends here and yields error.
			return "error";
		}

		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			// On success the whole list is replaced, and an empty result shows the no-result
			// message instead of a refresh. On error the load-failure message is shown, and any
			// other text is the server's message, shown as a tip.
			if (result.equals("success")) {
				dataList.clear();
				dataList.addAll(rows);
				if (dataList.size() == 0) {
					loadAndResultView.showNoneResult("没有找到任务列表~");
				}else{
					adapter.notifyDataSetChanged();
				}
			} else if (result.equals("error")) {
				loadAndResultView.showNoneResult("加载任务信息失败！");
			} else {
				showTip(result);
			}
		}

	}
}
