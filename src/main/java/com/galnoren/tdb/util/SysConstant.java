package com.galnoren.tdb.util;

/**
 * 系统常量
 */
public class SysConstant {
	/** 服务器地址 */
	public static String SERVER_URL = "http://127.0.0.1:8080/tdb/";
	/** 是否已登录 */
	public static boolean isLogin = false;
	/** 是否正在定位 */
	public static boolean isLocationing = false;
	/** 网络是否正常 */
	public static boolean isNetWork = true;
	/** 选择的省份、城市 */
	public static String selectProvince;
	public static String selectCity;
}
