package com.galnoren.tdb.activity.common;

import android.app.TabActivity;
import android.view.KeyEvent;

/**
 * Tab页基类：当前Tab页面的视图没有接到的按键（如返回键）交给该页面处理
 */
@SuppressWarnings("deprecation")
public class BaseTabActivity extends TabActivity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return getCurrentActivity().onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
