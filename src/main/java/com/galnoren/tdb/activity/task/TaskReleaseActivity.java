/*
 * Collects a task-release form and posts it to the server. The date pickers, the work-time dialogs
 * and the location screen each write their value into the shared params map as it is chosen.
 * submit checks that the required values are present, adds the text fields and the settlement
 * choice, then runs SubmitTask against task.do?method=save. On success it waits 400 ms, asks
 * CountPayMoneyTask for the amount owed on the new task id and opens PayActivity. Any return from
 * that pay screen closes this form with RESULT_OK.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.util.PayActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.task.CountPayMoneyTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.RadioButtonView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskReleaseActivity extends BaseActivity{
	TextView txtStartDate;//有效开始时间
	TextView txtEndDate;//有效结束时间
	
	/**
	 * Request codes that onActivityResult uses to tell the location screen's result from the pay
	 * screen's.
	 */
	int REQUEST_SET_LOCATION = 100;
	int REQUEST_PAY_TASK = 101;
	/**
	 * Form values keyed by the names the server expects. The pickers, onActivityResult and submit
	 * all add to it, and SubmitTask posts the whole map.
	 */
	Map<String,String> params = new HashMap<String, String>();
	/**
	 * The calendars only seed the date dialogs' initial values; the server receives the dateStr
	 * text stored in params.
	 */
	Calendar startDate = Calendar.getInstance();
	Calendar endDate = Calendar.getInstance();
	
	RadioButtonView settlementType;
	RadioButtonView settlementType2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_release);
		settlementType = (RadioButtonView) findViewById(R.id.settlementType);
		// The index of the checked option, 0 to 3 in this order, is sent as fmPayForJie.
		settlementType.init("日结", "周结", "月结","完工结算");
		
		settlementType2 = (RadioButtonView) findViewById(R.id.settlementType2);
		settlementType2.init("元/天", "元/小时");
		
		txtStartDate = (TextView)findViewById(R.id.txtStartDate);
		txtEndDate = (TextView)findViewById(R.id.txtEndDate);
		//默认从月初开始
		startDate.set(Calendar.DAY_OF_MONTH, 1);
	}
	
	/**
	 * 有效开始日期
	 * @param view
	 */
	public void selectStartDate(View view){
		// The dialog is seeded with the Calendar's 0-based month, while the callback's month is
		// treated as 1-based: picking March arrives as 3 and is stored as 2, which is
		// Calendar.MARCH.
		showDatePickerDialog(startDate.get(Calendar.YEAR), 
				startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH),
				new OnDateSelected() {
					public void onSelect(int year, int month, int day,
							String dateStr) {
						startDate.set(Calendar.YEAR, year);
						startDate.set(Calendar.MONTH, month-1);
						startDate.set(Calendar.DAY_OF_MONTH, day);
						txtStartDate.setText(dateStr);
						// submit requires this key, so the form cannot be sent until a start date
						// has been picked.
						params.put("fmStartDate", dateStr);
					}
				});
	}
	
	/**
	 * 有效结束日期
	 * @param view
	 */
	public void selectEndDate(View view){
		
		showDatePickerDialog(endDate.get(Calendar.YEAR), 
				endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH),
				new OnDateSelected() {
					public void onSelect(int year, int month, int day,
							String dateStr) {
						endDate.set(Calendar.YEAR, year);
						endDate.set(Calendar.MONTH, month-1);
						endDate.set(Calendar.DAY_OF_MONTH, day);
						txtEndDate.setText(dateStr);
						params.put("fmEndDate", dateStr);
					}
				});
		
	}
	
	
	public void selectStartWorkTime(View view){
		// The start-time and end-time dialogs are built from the same list of work times.
		List<Map<String,String>> list = ToolUtil.getWorkTimeList();
		showSelectDialog("选择工作开始时间", "name", list, null, true, new OnSelectListener() {

			@Override
			public void itemClick(int index, String result) {
				setTextView(R.id.txtStartWorkTime, result);
				// The chosen entry's text is stored unchanged as fmStartTime.
				params.put("fmStartTime", result);
			}
		});
	}
	
	public void selectEndWorkTime(View view){
		List<Map<String,String>> list = ToolUtil.getWorkTimeList();
		showSelectDialog("选择工作结束时间", "name", list, null, true, new OnSelectListener() {

			@Override
			public void itemClick(int index, String result) {
				setTextView(R.id.txtEndWorkTime, result);
				params.put("fmEndTime", result);
			}
		});
	}
	
	public void selectWorkAddr(View view){
		Intent intent = new Intent(this,SetLocationActivity.class);
		// The chosen location arrives in onActivityResult, which fills the lat, lng and address
		// keys of params.
		startActivityForResult(intent, REQUEST_SET_LOCATION);
	}
	
	public void submit(View view){
		String content = getTextView(R.id.txtContent).getText().toString();
		String name = getTextView(R.id.txtName).getText().toString();
		String payForMoney = getTextView(R.id.txtPayForMoney).getText().toString();
		// Index 0 maps to the per-day label and any other index to the per-hour label, matching
		// the two options given to init.
		String payForDesc ;
		if(settlementType2.getCheckIndex() == 0)
			payForDesc = "元/天";
		else 
			payForDesc = "元/小时";
		String zhaopinCount = getTextView(R.id.txtZhaopinCount).getText().toString();
		String phone = getTextView(R.id.txtPhone).getText().toString();
		String qq = getTextView(R.id.txtQQ).getText().toString();
		
		// The checks run in this order, and only the first failing one shows its tip; nothing is
		// sent until all pass. Each check only tests that the value is present, not its format.
		// The QQ field is not checked and is sent even when empty.
		if(!StringUtil.stringNotNull(content))
			showTip("工作内容不能为空！");
		else if(!StringUtil.stringNotNull(name))
			showTip("任务名称不能为空！");
		else if(!StringUtil.stringNotNull(payForMoney))
			showTip("工资待遇不能为空！");
		else if(!StringUtil.stringNotNull(zhaopinCount))
			showTip("招聘人数不能为空！");
		else if(!StringUtil.stringNotNull(params.get("fmStartDate")))
			showTip("请选择有效开始时间");
		else if(!StringUtil.stringNotNull(params.get("fmEndDate")))
			showTip("请选择有效结束时间");
		else if(!StringUtil.stringNotNull(params.get("fmStartTime")) || !StringUtil.stringNotNull(params.get("fmEndTime")))
			showTip("请选择工作时段");
		else if(!StringUtil.stringNotNull(params.get("lat")) || !StringUtil.stringNotNull(params.get("lat")))
			showTip("请选择工作地点");
		else if(!StringUtil.stringNotNull(phone))
			showTip("联系电话不能为空");
		else{
			// Example: choosing the third settlement option sends "2".
			params.put("fmPayForJie", settlementType.getCheckIndex() +"");
			params.put("fmName", name);
			params.put("fmContent", content);
			params.put("fmPayForMoney", payForMoney);
			params.put("fmPayForDesc", payForDesc);
			params.put("fmZhaopinCount", zhaopinCount);
			params.put("fmPhone", phone);
			params.put("fmQQ", qq);
			// The task is handed to the wait overlay as well as executed, which ties the overlay
			// to this request.
			SubmitTask task = new SubmitTask();
			showWaitTranslate("正在发布任务信息...", task);
			task.execute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the location screen returns without setting a result, so the location
		// keys from any earlier pick stay as they were.
		if(requestCode == REQUEST_SET_LOCATION  && data != null){
			params.put("lat", data.getStringExtra("lat"));
			params.put("lng", data.getStringExtra("lng"));
			params.put("province", data.getStringExtra("province"));
			params.put("city", data.getStringExtra("city"));
			params.put("dis", data.getStringExtra("dis"));
			params.put("street", data.getStringExtra("street"));
			
			setTextView(R.id.txtWorkAddress, data.getStringExtra("desc"));
		}else if (requestCode == REQUEST_PAY_TASK ) {
			//成功返回
			this.setResult(RESULT_OK);
			// The pay screen's result code is not checked, so this form closes whatever the
			// outcome there.
			this.finish();
		}
	}
	/**
	 * Filled in the background by SubmitTask with the saved task's server map. The delayed handler
	 * then reads its "id" and "name" on the main thread.
	 */
	Map<String,String> data = null;
	class SubmitTask extends AsyncTask{
		@Override
		public String doInBackground(String... params) {
			String result = "success";
			try {
				// The field has to be qualified because the doInBackground parameter named params
				// shadows it; the varargs themselves are not used.
				String json = HttpUtil.doPost(TaskReleaseActivity.this, "task.do?method=save" , TaskReleaseActivity.this.params);
				ActionResult actionResult = ToolUtil.parseResult(json);
				// A server refusal returns the server's own message; "error" is returned only when
				// the request or parsing throws.
				if(!actionResult.isSuccess())
					result = actionResult.getMessage();
				else{
					data = actionResult.getMapList();
				}
			}catch(Exception e){
				//发布任务失败
				e.printStackTrace();
				result= "error";
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// Three outcomes: "success" moves on to payment, "error" shows a generic failure, and
			// any other string is a server message shown as it is.
			if(result.equals("success")){
				//进入付款界面
				showTip("任务发布成功！");
				
				// The Handler is created in onPostExecute on the main thread, so handleMessage
				// runs there 400 ms after sendEmptyMessageDelayed(0, 400).
				new Handler(){
					public void handleMessage(Message msg) {
						// On success the fetched amount arrives as the result's message, and the
						// message "error" marks a failed lookup.
						CountPayMoneyTask task = new CountPayMoneyTask(TaskReleaseActivity.this, data.get("id"), 
								new CountPayMoneyTask.OnCountPayMoneyListener() {
									public void onComplete(ActionResult result ) {
										//显示获取到的支付金额
										hideWait();
										if(result.isSuccess()){
											Intent intent = new Intent(TaskReleaseActivity.this,PayActivity.class);
											intent.putExtra("title", data.get("name"));
											intent.putExtra("money",result.getMessage());
											intent.putExtra("taskId", data.get("id") );
											// Returning from PayActivity reaches onActivityResult
											// with REQUEST_PAY_TASK, which finishes this activity.
											startActivityForResult(intent , REQUEST_PAY_TASK );
										}else if("error".equals(result.getMessage())){
											showTip("获取支付金额失败");
										}else{
											showTip(result.getMessage());
										}
									}
								});
						//查询要支付的金额
						showWaitTranslate("正在获取支付信息...", task);
						task.execute();
					};
				}.sendEmptyMessageDelayed(0, 400);
			}else{
				if(result.equals("error") )
					showTip("任务发布失败！");
				else
					showTip(result);
			}
		}
		
		
	}
}
