// Stand-in for the Umeng social SDK: hands out the sign-in service; the QQ account it signs in is set by a test.
package com.umeng.socialize.controller;

public class UMServiceFactory {
	static String uid, token, screenName, imageUrl, gender;

	/**
	 * Ignores the descriptor and builds a new service on every call.
	 */
	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}

	/** 测试用：设置 QQ 账号，uid 为 null 时清除（授权即取消） */
	public static void setQQAccount(String uid, String token, String screenName, String imageUrl,
			String gender) {
		UMServiceFactory.uid = uid;
		UMServiceFactory.token = token;
		UMServiceFactory.screenName = screenName;
		UMServiceFactory.imageUrl = imageUrl;
		UMServiceFactory.gender = gender;
	}
}
