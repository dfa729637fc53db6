/*
 * Lets the user pick or type a recharge amount, pays through AlipayUtil and then confirms the
 * payment with the server. setMoney keeps the chosen amount in money and highlights the tapped
 * option. doPay uses the typed amount when no preset is chosen, then starts the payment with
 * mHandler as the callback. When mHandler gets status "9000" it runs PayCompleteTask, which posts
 * the order number held by alipayUtil, the amount and a key derived from the user id. A confirmed
 * recharge broadcasts "action_login_over" and closes the screen.
 */
package com.galnoren.tdb.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.util.alipay.AlipayUtil;
import com.galnoren.tdb.util.alipay.Result;

import java.util.HashMap;
import java.util.Map;

public class UserRechargeActivity extends BaseActivity {

	
	UserInfo userInfo;
	/**
	 * Only "alipay" starts a payment in doPay, and nothing here changes this value.
	 */
	String payType = "alipay";
	/**
	 * Empty means no preset amount is chosen. setMoney fills or clears it, and doPay may fill it
	 * from the typed field.
	 */
	String money = "";
	String memberId = "";
	AlipayUtil alipayUtil = null;
	
	EditText txtCustMoney = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_recharge);
		
		txtCustMoney = (EditText)findViewById(R.id.txtCustMoney);
		
		userInfo = this.getCurrentUser();
		memberId = userInfo.getId()+"";
	}

	
	public void doPay(View view){
		
		// A preset amount always wins over the typed one. Once money is taken from the field, it
		// stays until setMoney clears it, so later edits to the field are not read.
		if(!StringUtil.stringNotNull(money)){
			if(txtCustMoney.isEnabled()&&txtCustMoney.getText().toString().length()>0){
				money = txtCustMoney.getText().toString();
			}else{
				showTip("请选择充值金额");
				return;
			}
		}
		
		String title = "腾达帮-用户充值";
		String description = "用户充值，充值金额"+money+"元";
		
		if(payType.equals("alipay")){
			// alipayUtil is set here before paying, and PayCompleteTask later reads its order
			// number, so that task only works after doPay.
			alipayUtil = new AlipayUtil(UserRechargeActivity.this,this.memberId,"C");
			alipayUtil.pay(title, description, money, mHandler);
		}
	}
	
	public void setMoney(View view){
		// Clears any earlier choice first, so that switching to the custom field leaves money
		// empty and doPay reads the field.
		money = "";
		LinearLayout contentCustMoney = (LinearLayout)findViewById(R.id.contentCustMoney);
		LinearLayout v = null;
		try{
			// The cast fails when the view is not a LinearLayout, for example the txtCustMoney
			// EditText. v then stays null, but only the preset branch uses it.
			v = (LinearLayout)view;
		}catch(Exception e){
		}
		LinearLayout contentMoney1 = (LinearLayout)findViewById(R.id.contentMoney1);
		
		contentCustMoney.setBackgroundColor(getResources().getColor(R.color.white));
		txtCustMoney.setEnabled(false);

		// Every preset option is reset to white before the tapped one is highlighted.
		for (int i = 0; i < contentMoney1.getChildCount(); i++) {
			View l = contentMoney1.getChildAt(i);
			l.setBackgroundColor(getResources().getColor(R.color.white));
		}
		
		// contentMoney2, contentMoney3 and the field itself all select a typed amount. The field
		// is enabled, focused and given the soft keyboard.
		if(view.getId()==R.id.contentMoney2||view.getId()==R.id.contentMoney3||view.getId()==R.id.txtCustMoney){
			contentCustMoney.setBackgroundColor(getResources().getColor(R.color.blue));
			txtCustMoney.setEnabled(true);
			txtCustMoney.setFocusable(true);
			txtCustMoney.setFocusableInTouchMode(true);
			txtCustMoney.requestFocus();

			//弹出键盘
			InputMethodManager inputManager = (InputMethodManager)txtCustMoney.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);    
			inputManager.showSoftInput(txtCustMoney, 0); 
			
		}else{
			TextView txt = (TextView) v.getChildAt(0);
			// The amount is the first child's text with 元 removed, so "50元" becomes "50".
			money = txt.getText().toString();
			money = money.replace("元", "");
			view.setBackgroundColor(getResources().getColor(R.color.blue));
		}
	}


	
	class PayCompleteTask extends AsyncTask{
		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> p = new HashMap<String,String>();
				p.put("orderNo", alipayUtil.getOrderNo());
				p.put("money", money);
				// The key is id*998 + id*999, so for id 2 it is 1996 + 1998 = 3994.
				String rechargeKey = String.valueOf(userInfo.getId()*998+userInfo.getId()*999);
				p.put("rechargeKey", rechargeKey);
				
				String ret = HttpUtil.doPost(UserRechargeActivity.this,"account.do?method=recharge",p);
				ActionResult obj = ToolUtil.parseResult(ret);
				if(obj.isSuccess()){
					return "success";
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
			// No hideWait here, because no wait dialog is opened for this task.
			if(result.equals("success")){
				showTip("充值成功");
				
				Intent intent = new Intent("action_login_over");
				sendBroadcast(intent);
				
				finish();
			}else if(result.equals("error")){
				// "error" means the payment went through but confirming it with the server threw
				// an exception.
				showTip("支付成功，但没有确认成功，请联系管理员");
			}else{
				showTip(result);
			}
		}
	}
	
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// what 1 carries the raw payment result string, which Result parses into
				// resultStatus.
				Result resultObj = new Result((String) msg.obj);
				String resultStatus = resultObj.resultStatus;
				// resultStatus 为“9000”代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					showTip("支付成功，正在确认...");
					new PayCompleteTask().execute();
				} else {
					// “8000”代表支付结果仍在确认中
					if (TextUtils.equals(resultStatus, "8000")) {
						showTip("支付结果确认中");
					} else {
						// 其他值视为支付失败
						showTip("支付失败");
					}
				}
				break;
			}
			case 2: {
				// what 2 shows whatever check result arrives in msg.obj.
				showTip("检查结果为：" + msg.obj);
				break;
			}
			default:
				break;
			}
		};
	};

}
