package com.galnoren.tdb.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.galnoren.tdb.model.ActionResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 工具类
 */
public class ToolUtil {

	/**
	 * 解析服务器返回结果，文本不是JSON时抛出异常
	 */
	public static ActionResult parseResult(String str) {
		try {
			JSONObject json = new JSONObject(str);
			ActionResult result = new ActionResult();
			result.setSuccess(json.optBoolean("success"));
			result.setMessage(value(json, "message"));
			JSONObject mapList = json.optJSONObject("mapList");
			if (mapList != null) result.setMapList(toMap(mapList));
			JSONArray array = json.optJSONArray("resultList");
			if (array != null) {
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				for (int i = 0; i < array.length(); i++) {
					list.add(toMap(array.getJSONObject(i)));
				}
				result.setResultList(list);
			}
			return result;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 解析分页结果（带总条数）
	 */
	public static ActionResult parseResultForPage(String str) {
		ActionResult result = parseResult(str);
		try {
			result.setTotal(new JSONObject(str).optInt("total"));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * JSON文本转Map，值都为文本，嵌套对象为其JSON文本
	 */
	public static Map<String, String> jsonToMap(String str) {
		if (str == null || str.length() == 0) return new HashMap<String, String>();
		try {
			return toMap(new JSONObject(str));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private static Map<String, String> toMap(JSONObject json) {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			map.put(key, value(json, key));
		}
		return map;
	}

	private static String value(JSONObject json, String key) {
		Object o = json.opt(key);
		return o == null || o == JSONObject.NULL ? null : o.toString();
	}

	/**
	 * 毫秒时间转为指定格式文本
	 */
	public static String timeToStr(String time, String pattern) {
		try {
			return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(time)));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 时间文本从一种格式转为另一种，无法解析时原样返回
	 */
	public static String convertTime(String time, String fromPattern, String toPattern) {
		try {
			return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(time));
		} catch (Exception e) {
			return time;
		}
	}

	private static List<Map<String, String>> keyValueList(String... kv) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < kv.length; i += 2) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("key", kv[i]);
			map.put("value", kv[i + 1]);
			list.add(map);
		}
		return list;
	}

	/**
	 * 距离筛选（公里）
	 */
	public static List<Map<String, String>> getSearchType1() {
		return keyValueList("不限", "", "1公里内", "1", "3公里内", "3", "5公里内", "5", "10公里内", "10");
	}

	/**
	 * 状态筛选
	 */
	public static List<Map<String, String>> getSearchType2() {
		return keyValueList("不限", "", "报名中", "2", "进行中", "3", "已完成", "4");
	}

	/**
	 * 排序方式
	 */
	public static List<Map<String, String>> getSearchType3() {
		return keyValueList("最新发布", "", "佣金最高", "money", "距离最近", "distance");
	}

	/**
	 * 工作时段，每半小时一个
	 */
	public static List<Map<String, String>> getWorkTimeList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < 48; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", String.format("%02d:%02d", i / 2, i % 2 * 30));
			list.add(map);
		}
		return list;
	}

	/**
	 * 图片裁成圆形
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}
}
