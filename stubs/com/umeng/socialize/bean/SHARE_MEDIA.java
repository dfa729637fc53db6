// Stand-in for the Umeng social SDK (友盟社会化组件): the sign-in platforms.
package com.umeng.socialize.bean;

/**
 * Only QQ here; the SDK lists many platforms.
 */
public enum SHARE_MEDIA {
	QQ
}
