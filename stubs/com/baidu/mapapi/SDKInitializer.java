// Stand-in for the Baidu Map SDK (百度地图 SDK): keeps the application context for GeoCoder and PoiSearch.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static Context context;

	public static void initialize(Context ctx) {
		context = ctx.getApplicationContext();
	}
}
