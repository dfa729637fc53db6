package com.galnoren.tdb.activity.common;

import android.app.TabActivity;

/**
 * Tab页基类
 */
@SuppressWarnings("deprecation")
public class BaseTabActivity extends TabActivity {
}
