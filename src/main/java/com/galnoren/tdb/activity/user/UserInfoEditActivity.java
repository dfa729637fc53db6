/*
 * Loads the signed-in user's profile from the server into a shared map, fills the edit form from
 * it, checks the form on submit and posts the edited fields back. onCreate starts DataTask behind
 * a wait dialog. Its background step fills data, and its onPostExecute copies those values into
 * the text fields and the sex selector. submit checks the required fields in order, then
 * SubmitTask posts them, fetches the current user again, broadcasts "action_login_over" and closes
 * the screen. Both tasks return "success", "error" after an exception, or the server's message,
 * and onPostExecute picks its tip from that string.
 */
package com.galnoren.tdb.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.RadioButtonView;

import java.util.HashMap;
import java.util.Map;

public class UserInfoEditActivity extends BaseActivity {

	
	/**
	 * Sex selector: index 0 is the first label given to init and index 1 is the second, and
	 * SubmitTask sends that index as "0" or "1".
	 */
	RadioButtonView selectSex;
	/**
	 * Holds the loaded user's fields. DataTask fills it on the background thread and reads it on
	 * the UI thread in onPostExecute.
	 */
	Map<String,String> data = new HashMap<String,String>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_info_edit);
		
		selectSex = (RadioButtonView)findViewById(R.id.selectSex);
		selectSex.init("  男  ", "  女  ");
		
		DataTask task = new DataTask();
		// The wait dialog opens before execute, and each onPostExecute closes it with hideWait
		// before anything else.
		showWaitTranslate("正在加载用户信息...", task);
		task.execute();
		
	}
	
	


	
	class DataTask extends AsyncTask{
		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> p = new HashMap<String,String>();
				String ret = HttpUtil.doPost(UserInfoEditActivity.this,"user.do?method=getCurrentUserInfo",p);
				ActionResult obj = ToolUtil.parseResult(ret);
				if(obj.isSuccess()){
					// Merges the result's map into data, so a key already present is overwritten
					// by the server value.
					data.putAll(obj.getMapList());
					return "success";
				}else{
					// The server message goes back as the result and is shown as a tip, unless it
					// reads "success" or "error".
					return obj.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only when an exception was thrown above.
			return "error";
		}
		
		@Override
        protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				setTextView(R.id.txtNickNameStr,data.get("nickName"));
				setTextView(R.id.txtPhoneStr,"手机号："+data.get("tel"));
				
				setTextView(R.id.txtPhone,data.get("tel"));
				// Once a non-empty tel is loaded, the phone field is disabled so the number can't
				// be edited, though submit still reads and sends it.
				if(StringUtil.stringNotNull(data.get("tel"))){
					getTextView(R.id.txtPhone).setEnabled(false);
				}
				setTextView(R.id.txtNickName,data.get("nickName"));
				// An age of "0" is shown as an empty field, so submit will ask for an age before
				// saving.
				setTextView(R.id.txtAge,data.get("age").equals("0")?"":data.get("age"));
				setTextView(R.id.txtCompanyName,data.get("companyName"));
				setTextView(R.id.txtUserDesc,data.get("userDesc"));
				
				
				setTextView(R.id.txtNickName,data.get("nickName"));
				
				// "1" checks index 1, and any other value, including "0", checks index 0.
				if(data.get("sex").equals("1")){
					selectSex.setChecked(1);
				}else{
					selectSex.setChecked(0);
				}
			}else if(result.equals("error")){
				showTip("加载用户信息失败！");
			}else{
				showTip(result);
			}
		}
	}
	
	public void submit(View view){
		// Fields are checked top to bottom and the first empty one stops with its tip. SubmitTask
		// runs only when all five have text.
		if(!StringUtil.stringNotNull(getTextView(R.id.txtPhone).getText().toString())){
			showTip("请输入您的手机号码");
		}else if(!StringUtil.stringNotNull(getTextView(R.id.txtNickName).getText().toString())){
			showTip("请输入您的姓名");
		}else if(!StringUtil.stringNotNull(getTextView(R.id.txtAge).getText().toString())){
			showTip("请输入您的年龄");
		}else if(!StringUtil.stringNotNull(getTextView(R.id.txtCompanyName).getText().toString())){
			showTip("请输入公司名称");
		}else if(!StringUtil.stringNotNull(getTextView(R.id.txtUserDesc).getText().toString())){
			showTip("请输入自我描述");
		}else{
			SubmitTask task = new SubmitTask();
			showWaitTranslate("正在提交用户信息，请稍后...", task);
			task.execute();
		}
		
	}
	
	
	class SubmitTask extends AsyncTask{
		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> p = new HashMap<String,String>();
				// Index 0 sends "0" and any other index sends "1".
				p.put("sex", selectSex.getCheckIndex()==0?"0":"1");
				p.put("age", getTextView(R.id.txtAge).getText().toString());
				p.put("tel", getTextView(R.id.txtPhone).getText().toString());
				p.put("nickName", getTextView(R.id.txtNickName).getText().toString());
				p.put("companyName", getTextView(R.id.txtCompanyName).getText().toString());
				p.put("userDesc", getTextView(R.id.txtUserDesc).getText().toString());
				
				String ret = HttpUtil.doPost(UserInfoEditActivity.this,"user.do?method=saveUser",p);
				ActionResult obj = ToolUtil.parseResult(ret);
				// The save succeeded, so the current user info is fetched again.
				if(obj.isSuccess()){
					String ret2 = HttpUtil.doPost(UserInfoEditActivity.this,"user.do?method=getCurrentUserInfo",p);
					ActionResult userObj = ToolUtil.parseResult(ret2);
					if(userObj.isSuccess()){
						// Stores the refetched result's message through DataUtil under
						// "userInfoKey". Both branches report success because the save itself
						// already went through.
						DataUtil.putString(UserInfoEditActivity.this, "userInfoKey", userObj.getMessage());
						return "success";
					}else{
						data.putAll(obj.getMapList());
						return "success";
					}
				}else{
					return obj.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "error";
		}
		
		@Override
        protected void onPostExecute(String result) {
			hideWait();
			if(result.equals("success")){
				showTip("用户信息保存成功");
				
				// The broadcast is sent before finish so that receivers elsewhere learn the user
				// data changed.
				Intent intent = new Intent("action_login_over");
				sendBroadcast(intent);
				
				finish();
			}else if(result.equals("error")){
				showTip("保存用户信息失败！");
			}else{
				showTip(result);
			}
		}
	}
}
