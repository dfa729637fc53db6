package com.galnoren.tdb;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

/**
 * Initializes the map SDK once per process, before any activity starts.
 */
public class TDBApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// 在使用 SDK 各组间之前初始化 context 信息，传入 ApplicationContext
		SDKInitializer.initialize(this);
	}
}
