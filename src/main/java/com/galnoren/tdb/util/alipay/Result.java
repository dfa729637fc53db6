package com.galnoren.tdb.util.alipay;

/**
 * 支付宝返回结果，如 resultStatus={9000};memo={...};result={...}
 */
public class Result {
	public String resultStatus;

	public Result(String rawResult) {
		if (rawResult == null) return;
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus=")) {
				resultStatus = part.substring(part.indexOf('{') + 1, part.lastIndexOf('}'));
			}
		}
	}
}
