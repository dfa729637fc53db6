/*
 * Checks MainActivity's tab bar: it opens on the first tab with four labels and an orange first
 * button. Clicking the fourth and then the second button must each change the TabHost's current
 * tab, the title and the hosted page activity, and leave only the clicked button's label orange
 * while the others turn gray.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnoren.tdb.activity.DefaultPageActivity;
import com.galnoren.tdb.activity.MainActivity;
import com.galnoren.tdb.activity.MineActivity;
import com.galnoren.tdb.activity.TaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 工作1：启动后四个tab，点击tab按钮切换并只高亮该按钮 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestBase {

	/**
	 * Assumes each tab button is a LinearLayout whose child at index 1 is its TextView label; any
	 * other layout throws ClassCastException here.
	 */
	private static int labelColor(MainActivity main, int buttonId) {
		return ((TextView) ((LinearLayout) main.findViewById(buttonId)).getChildAt(1)).getCurrentTextColor();
	}

	@Test
	public void startShowsFourTabsAndSwitches() {
		MainActivity main = start(MainActivity.class, null);
		int orange = main.getResources().getColor(R.color.orange_text);
		int gray = main.getResources().getColor(R.color.gray_split);
		int[] buttons = { R.id.tabButton1, R.id.tabButton2, R.id.tabButton3, R.id.tabButton4 };

		assertEquals("首页\n发现\n消息\n我\n", shownText((View) main.findViewById(R.id.tabButton1).getParent()));
		assertEquals("首页", text(main, R.id.txtTitle));
		assertTrue(main.getLocalActivityManager().getActivity("app_default") instanceof DefaultPageActivity);
		assertEquals(orange, labelColor(main, R.id.tabButton1));

		MineActivity mine = (MineActivity) tab(main, R.id.tabButton4, "app_setting");
		assertEquals(3, main.getTabHost().getCurrentTab());
		assertEquals("个人中心", text(main, R.id.txtTitle));
		// Identity, not equality: the TabHost must show the page activity's own decor view, which
		// holds only when the real framework hosted the activity.
		assertTrue(main.getTabHost().getCurrentView() == mine.getWindow().getDecorView());
		assertTrue(shownText(mine).contains("您还没有登录哦~"));
		// Every button is checked, so a previously selected button that stays orange fails the
		// test, not just a clicked one that never turns orange.
		for (int b : buttons)
			assertEquals(b == R.id.tabButton4 ? orange : gray, labelColor(main, b));

		TaskActivity task = (TaskActivity) tab(main, R.id.tabButton2, "app_find");
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertEquals("发现", text(main, R.id.txtTitle));
		assertTrue(main.getTabHost().getCurrentView() == task.getWindow().getDecorView());
		assertTrue(shownText(task).contains("发布任务"));
		for (int b : buttons)
			assertEquals(b == R.id.tabButton2 ? orange : gray, labelColor(main, b));
	}
}
