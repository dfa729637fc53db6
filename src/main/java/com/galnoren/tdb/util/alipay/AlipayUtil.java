package com.galnoren.tdb.util.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 支付宝支付：生成订单号，调用支付宝SDK，结果以 what=1 发给handler
 */
public class AlipayUtil {
	/** 商户PID和收款账号，上线前填写 */
	private static final String PARTNER = "YOUR_ALIPAY_PARTNER";
	private static final String SELLER = "YOUR_ALIPAY_SELLER";

	private Activity activity;
	private String orderNo;

	/**
	 * @param type 订单类型前缀，如 T 任务付款、C 充值
	 */
	public AlipayUtil(Activity activity, String memberId, String type) {
		this.activity = activity;
		this.orderNo = type + memberId + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void pay(String subject, String body, String price, final Handler handler) {
		final String orderInfo = "partner=\"" + PARTNER + "\"&seller_id=\"" + SELLER + "\"&out_trade_no=\"" + orderNo
				+ "\"&subject=\"" + subject + "\"&body=\"" + body + "\"&total_fee=\"" + price
				+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
		new Thread() {
			@Override
			public void run() {
				String result = new com.alipay.sdk.app.PayTask(activity).pay(orderInfo);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}.start();
	}
}
