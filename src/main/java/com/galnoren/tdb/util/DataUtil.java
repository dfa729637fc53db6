package com.galnoren.tdb.util;

import android.content.Context;

/**
 * 本地数据保存
 */
public class DataUtil {
	private static final String NAME = "tdb";

	public static void putString(Context context, String key, String value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
	}
}
