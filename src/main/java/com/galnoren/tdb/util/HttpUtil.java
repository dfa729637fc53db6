package com.galnoren.tdb.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求，保持会话cookie
 */
public class HttpUtil {
	private static String cookie = null;

	/**
	 * 以表单方式POST到 SERVER_URL + url，返回结果文本，失败返回null
	 */
	public static String doPost(Context context, String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			byte[] data = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(SysConstant.SERVER_URL + url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (cookie != null) conn.setRequestProperty("Cookie", cookie);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			String setCookie = conn.getHeaderField("Set-Cookie");
			if (setCookie != null) cookie = setCookie.split(";")[0];
			String result = readText(conn.getInputStream());
			SysConstant.isNetWork = true;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			SysConstant.isNetWork = false;
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	static String readText(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
		in.close();
		return bos.toString("UTF-8");
	}
}
