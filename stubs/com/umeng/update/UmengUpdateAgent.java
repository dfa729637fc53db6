// Stand-in for the Umeng update SDK (友盟自动更新): there is never a newer version, so nothing is shown.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	/**
	 * Empty: never checks for updates.
	 */
	public static void update(Context context) {
	}
}
