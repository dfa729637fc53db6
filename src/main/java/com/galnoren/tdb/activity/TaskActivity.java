/*
 * Shows a paged list of tasks filtered by the user's location, a chosen city and three pop-up
 * filters, and opens detail or release screens from it. Every filter is collected in the shared
 * params map: the location callback fills coordinates and place names, the city picker overwrites
 * province and city, and each pop-up choice sets distance, status or order before asking the
 * load-more view to reload. getData adds page and rows to the same map, posts it to the task
 * query, and reshapes each returned row into the display keys the list adapter binds. The static
 * SysConstant.isLocationing flag links the two: onCreate raises it while location runs, and
 * getData waits up to about five seconds for it to clear.
 */
package com.galnoren.tdb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.common.BaseTabActivity;
import com.galnoren.tdb.activity.task.TaskInfoActivity;
import com.galnoren.tdb.activity.task.TaskReleaseActivity;
import com.galnoren.tdb.activity.util.AreaSelectActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.LocationMananger;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.pull.CustListView;
import com.galnoren.tdb.view.pull.PullLoadMoreView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 任务
 * 
 */
public class TaskActivity extends BaseActivity{
	
	CustListView listView;
	/**
	 * Rows behind both the list adapter and the load-more view; each map is one task with its
	 * server fields and derived display fields.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	private AsyncLoader loader;
	PullLoadMoreView loadMoreView = null;
	/**
	 * Query parameters posted by getData; values stay between reloads until a handler overwrites
	 * them.
	 */
	Map<String, String> params = new HashMap<String, String>();
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_task);
		
		loader = new AsyncLoader(this, R.drawable.default_image);//设置图片加载中的图片、加载失败的图片
		listView = (CustListView)findViewById(R.id.listView);//找到listView控件
		// Binds name, fmZhaopinCountStr, workTimeStr, moneyStr and createDateStr to the five text
		// views in that order; all but name are built in getData.
		adapter = new SimpleAdapter(TaskActivity.this, dataList, R.layout.task_list_render, new String[] {
				"name","fmZhaopinCountStr","workTimeStr","moneyStr","createDateStr" }, new int[] { 
				R.id.txtName,R.id.txtZhaopinCount,R.id.txtContent,R.id.txtMoneyStr,R.id.txtCreateDateStr}){
					@Override
					public View getView(final int position, View convertView, ViewGroup parent) {
						// After the base text binding, the head image comes from the headFilePath
						// field of the row's createUser JSON.
						View view = super.getView(position, convertView, parent);
						
						//显示用户头像
						String imgUrl = ToolUtil.jsonToMap(dataList.get(position).get("createUser")).get("headFilePath");
						loader.displayImage(imgUrl, (ImageView)view.findViewById(R.id.imgHead));

						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Every key of the row, including raw JSON fields, is copied as a
								// string extra, so the detail screen receives the whole row.
								Intent intent=new Intent(TaskActivity.this,TaskInfoActivity.class);
								
								Map<String, String> map = dataList.get(position);
								Set<String> set = map.keySet();
								for(Iterator<String> it=set.iterator();it.hasNext();){//键循环
									String key=it.next();
									String value = map.get(key);
									intent.putExtra(key, value);
								}
								startActivity(intent);
							
							}
						});
						
						//处理任务状态显示
						String status =  dataList.get(position).get("status");
						ImageView imgStatus = (ImageView)view.findViewById(R.id.imgStatus);
						// Status "2", "3" and "4" each pick one icon; no other value changes the
						// image here.
						if(status.equals("2"))
							imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_baoming_ing));
						else if(status.equals("3"))
							imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_start_ing));
						else if(status.equals("4"))
							imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_yiwancheng));
						
						//处理推荐或快捷显示
						String commendType =  dataList.get(position).get("commendType");
						// A substring test, so commendType "12" shows the mark while "3" or null
						// hides it.
						if(commendType != null && (commendType.contains("1")||commendType.contains("2")))
							//推荐或快捷
							view.findViewById(R.id.imgJian).setVisibility(View.VISIBLE);
						else
							view.findViewById(R.id.imgJian).setVisibility(View.GONE);

						return view;
					}
				};
		// Built over the same list and adapter, so loaded pages land in dataList and appear
		// through adapter.
		loadMoreView = new PullLoadMoreView(this, listView, adapter, dataList);//下拉/滚动加载
		loadMoreView.init();//初始化
		
		//定位
		LocationMananger locMan = new LocationMananger(this, new LocationMananger.OnLocationListener() {
			
			@Override
			public void onComplete(ActionResult result) {
				// On success six place fields are copied into params; on failure only the label
				// changes and params keep earlier values.
				if(result.isSuccess()){
					//成功定位
					params.put("lat", result.getMapList().get("lat"));
					params.put("lng", result.getMapList().get("lng"));
					params.put("province", result.getMapList().get("province"));
					params.put("city", result.getMapList().get("city"));
					params.put("dis", result.getMapList().get("dis"));
					params.put("street", result.getMapList().get("street"));
					setTextView(R.id.txtCity, params.get("city"));
				}else{
					setTextView(R.id.txtCity, "定位失败");
				}
				// Clearing the flag ends getData's wait loop.
				SysConstant.isLocationing = false;
			}
		});
		locMan.startLocation();
		// getData polls this flag before it queries.
		SysConstant.isLocationing = true;
	}
	
	public void toSelectCity(View v){
		Intent intent=new Intent(TaskActivity.this,AreaSelectActivity.class);
		// onActivityResult checks only the result code, not this request code 100.
		startActivityForResult(intent, 100);	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1001 is handled; the choice is also stored in the static SysConstant
		// fields, then the list reloads for the new city.
		if(resultCode == 1001){
			params.put("province", data.getStringExtra("province"));
			params.put("city", data.getStringExtra("city"));
			
			SysConstant.selectProvince = data.getStringExtra("province");
			SysConstant.selectCity = data.getStringExtra("city");
			
			setTextView(R.id.txtCity, params.get("city"));
			
			loadMoreView.reload();
		}
		
	}
	
	public void toReleaseTask(View v){
		Intent intent=new Intent(TaskActivity.this,TaskReleaseActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Option lists for the three filters; each entry has key as the shown label and value as the
	 * query value.
	 */
	List<Map<String, String>> popDataList1 = ToolUtil.getSearchType1();
	List<Map<String, String>> popDataList2 = ToolUtil.getSearchType2();
	List<Map<String, String>> popDataList3 = ToolUtil.getSearchType3();
	ListView popListView;
	SimpleAdapter popAdapter;
	private PopupWindow popupwindow;
	/**
	 * Works as a toggle: a tap while the window is open only closes it. The tapped view's tag,
	 * "1", "2" or "3", picks the list and the param it sets: distance, status or order.
	 */
	public void showPop(final View v) {   
		if (popupwindow != null && popupwindow.isShowing()) {   
			popupwindow.dismiss();   
			popupwindow = null;   
			return;   
		} else{
			View view = getLayoutInflater().inflate(R.layout.public_pop_slide_list, null);//找到布局文件
			popListView = (ListView) view.findViewById(R.id.listView);
			
			if(v.getTag().toString().equals("1")){
				popAdapter = new SimpleAdapter(this, popDataList1, R.layout.public_pop_slide_list_render, new String[] {
						"key" }, new int[] { R.id.txtDesc }) {
					@Override
					public View getView(final int index, View convertView, ViewGroup parent) {
						View view = super.getView(index, convertView, parent);

						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								//选中
								params.put("distance", popDataList1.get(index).get("value"));
								
								// Dismissed and nulled before reload, so the next showPop builds a
								// fresh window.
								popupwindow.dismiss();
								popupwindow = null;

								loadMoreView.reload();
								
								// An empty value hides the label, though params still carries that
								// empty value; otherwise the label shows the chosen key text.
								if(StringUtil.stringNotNull(popDataList1.get(index).get("value"))) {
									setTextView(R.id.txtDistance, popDataList1.get(index).get("key"));
									findViewById(R.id.txtDistance).setVisibility(View.VISIBLE);
								} else
									findViewById(R.id.txtDistance).setVisibility(View.GONE);
							}
						});
						
						
						return view;
					}
				};
			}else if(v.getTag().toString().equals("2")){
				// Same pattern as tag "1", writing status and the txtStatus label.
				popAdapter = new SimpleAdapter(this, popDataList2, R.layout.public_pop_slide_list_render, new String[] {
						"key" }, new int[] { R.id.txtDesc }) {
					@Override
					public View getView(final int index, View convertView, ViewGroup parent) {
						View view = super.getView(index, convertView, parent);

						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								//选中
								params.put("status", popDataList2.get(index).get("value"));
								
								popupwindow.dismiss();
								popupwindow = null;

								loadMoreView.reload();
								
								if(StringUtil.stringNotNull(popDataList2.get(index).get("value"))) {
									setTextView(R.id.txtStatus, popDataList2.get(index).get("key"));
									findViewById(R.id.txtStatus).setVisibility(View.VISIBLE);
								} else
									findViewById(R.id.txtStatus).setVisibility(View.GONE);
							}
						});
						
						
						return view;
					}
				};
			}else if(v.getTag().toString().equals("3")){
				// Same pattern, writing order and the txtOrder label.
				popAdapter = new SimpleAdapter(this, popDataList3, R.layout.public_pop_slide_list_render, new String[] {
						"key" }, new int[] { R.id.txtDesc }) {
					@Override
					public View getView(final int index, View convertView, ViewGroup parent) {
						View view = super.getView(index, convertView, parent);

						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								//选中
								params.put("order", popDataList3.get(index).get("value"));
								
								popupwindow.dismiss();
								popupwindow = null;

								loadMoreView.reload();
								
								if(StringUtil.stringNotNull(popDataList3.get(index).get("value"))) {
									setTextView(R.id.txtOrder, popDataList3.get(index).get("key"));
									findViewById(R.id.txtOrder).setVisibility(View.VISIBLE);
								} else
									findViewById(R.id.txtOrder).setVisibility(View.GONE);
							}
						});
						
						
						return view;
					}
				};
			}
			
			popListView.setAdapter(popAdapter);   
			
			// Fills the screen; any touch on its background layout closes it.
			popupwindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
			 
			view.setOnTouchListener(new View.OnTouchListener() {   
				@Override   
				public boolean onTouch(View touchedView, MotionEvent event) {   
					if (popupwindow != null && popupwindow.isShowing()) {   
						popupwindow.dismiss();   
						popupwindow = null;   
					}   
					// Returning false leaves the touch unconsumed for other handlers.
					return false;   
				}   
			});   
			popupwindow.showAsDropDown(findViewById(R.id.contentBar));   
		} 
	}   
	
	// 填充数据
	@Override
	public List<Map<String, String>> getData(int i) {
		// Any exception, including an interrupted sleep, is printed and ends in the null return.
		try {
			//等待是否正在定位，如果定位中，最多等待5秒
			long maxLocTime  = 5000;
			long startTime = System.currentTimeMillis();
			// Polls every 200 ms and gives up once more than 5000 ms have passed, about 25 sleeps
			// at most; no wait if the flag is already clear.
			while(SysConstant.isLocationing){
				Thread.sleep(200);
				if(System.currentTimeMillis()-startTime > maxLocTime){
					break;
				}
			}
			
			// For example i = 3 requests page "3" with 20 rows per page.
			params.put("page", i + "");
			params.put("rows", "20");

			String result = HttpUtil.doPost(TaskActivity.this, "task.do?method=query", params);
			ActionResult ar = ToolUtil.parseResultForPage(result);
			// The total count goes to the load-more view only for page 1.
			if (ar.isSuccess()) {
				
				//第一次加载的时候设置数据条数
				if(i == 1)
				loadMoreView.setDataCount(ar.getTotal());
				
				//处理一下数据
				List<Map<String, String>> list = ar.getResultList();
				if(list != null && list.size() >0){
				//任务数据处理
				DecimalFormat df = new DecimalFormat("0.00");
				for(Map<String, String> m : list){
					//首先处理other数据。
					Map<String, String> other = ToolUtil.jsonToMap(m.get("other"));
					
					//常用数据处理
					String price = m.get("money");
					// The raw createDate is formatted with this pattern and given the 发布 suffix.
					String createDateStr = ToolUtil.timeToStr(m.get("createDate"), "yyyy-MM-dd HH:mm:ss");
					m.put("createDateStr", createDateStr + " 发布");
					
					//价格处理
					try {
						// Two decimals: "12.5" gives "12.50" followed by fmPayForDesc; a price
						// that fails to parse falls to the catch and keeps its raw text.
						price = df.format(Double.parseDouble(price));
						m.put("moneyStr", price + other.get("fmPayForDesc"));
					} catch (Exception e) {
						m.put("moneyStr", m.get("money") + other.get("fmPayForDesc"));
					}
					
					//任务other处理
					other.put("fmZhaopinCountStr", "招聘" + other.get("fmZhaopinCount") + "人");
					// fmZhaopinCount "5" gives 招聘5人; start and end dates are cut to MM-dd and
					// joined with ~.
					other.put("workTimeStr", "工作时间：" + ToolUtil.convertTime(other.get("fmStartDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd")
							+ " ~ " + ToolUtil.convertTime(other.get("fmEndDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd"));
					
					// Flattening other into the row lets the adapter find the derived keys; on a
					// shared key the value from other wins.
					m.putAll(other);
				}
				}
				
				return ar.getResultList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null is returned both when the server reports failure and after an exception.
		return null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Only when hosted in BaseTabActivity does back ask for confirmation, and it returns
			// true, consuming the key, whatever the user picks; confirming ends the process.
			if (getParent() instanceof BaseTabActivity) { // 获取到这个TabActicity的统一管理
				showDialog("确定退出系统？", "确定退出系统？", new onDialogClick() {

					@Override
					public void onClick() {
						System.exit(0);
					}
				});
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);

	} 
}
