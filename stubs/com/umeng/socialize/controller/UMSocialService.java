// Stand-in for the Umeng social SDK: QQ sign-in of the account set by UMServiceFactory.setQQAccount, answered
// on the main thread after the call returns; with no account set the sign-in is cancelled.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Unlike the SDK, no QQ sign-in opens: the reply is posted to the main thread from the
	 * setQQAccount fields, cancelled when uid is null, never onError.
	 */
	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart(platform);
				if (UMServiceFactory.uid == null) {
					listener.onCancel(platform);
					return;
				}
				Bundle value = new Bundle();
				value.putString("uid", UMServiceFactory.uid);
				value.putString("access_token", UMServiceFactory.token);
				listener.onComplete(value, platform);
			}
		});
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform,
			final SocializeListeners.UMDataListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				if (UMServiceFactory.uid == null) {
					listener.onComplete(-101, null);
					return;
				}
				Map<String, Object> info = new HashMap<String, Object>();
				info.put("profile_image_url", UMServiceFactory.imageUrl);
				info.put("screen_name", UMServiceFactory.screenName);
				info.put("gender", UMServiceFactory.gender);
				listener.onComplete(200, info);
			}
		});
	}
}
