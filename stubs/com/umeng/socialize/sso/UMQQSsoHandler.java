// Stand-in for the Umeng social SDK: the QQ sign-in handler; the stand-in needs no registration.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler {
	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}

	/**
	 * Empty: registers nothing, unlike the SDK.
	 */
	public void addToSocialSDK() {
	}
}
