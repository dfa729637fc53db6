/*
 * Drives posting a task and running it: the release form, the place picker, the poster's and
 * worker's lists, choosing workers and ending a task. Each test checks both the screens and the
 * server's task, sign and user records. The form helpers at the end fill fields the way a user
 * would: dates through a DatePickerDialog, work hours by item index in an alert list, and the
 * place by feeding the picker's result back to the form. Tasks, sign-ups and starts are set up
 * with direct calls before a screen opens, so each list loads a fixed state.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.galnoren.tdb.activity.task.MyRecvTaskActivity;
import com.galnoren.tdb.activity.task.MySendTaskActivity;
import com.galnoren.tdb.activity.task.SetLocationActivity;
import com.galnoren.tdb.activity.task.TaskInfoActivity;
import com.galnoren.tdb.activity.task.TaskReleaseActivity;
import com.galnoren.tdb.activity.task.TaskSelectUserActivity;
import com.galnoren.tdb.activity.task.TaskStopActivity;
import com.galnoren.tdb.activity.task.UserReleaseTaskActivity;
import com.galnoren.tdb.activity.task.UserSignTaskActivity;
import com.galnoren.tdb.activity.util.PayActivity;
import com.galnoren.tdb.shadows.RealTabShadows.SharedGeocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 8, 9, 11-15: posting a task and running it, through the app's screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PostTaskJobsTest extends TestBase {

	@Test
	public void releaseFormSavesTheTaskThenOpensPayingAndClosesOnItsResult() {
		int me = loginApp("13900000001", "123456", "老板");
		TaskReleaseActivity a = start(TaskReleaseActivity.class, null);
		// After the shared fill, the two clicks pick the second pay-unit choice and the third
		// settlement choice. The saved record below shows them as 元/小时 and 2.
		fillForm(a);
		((ViewGroup) a.findViewById(R.id.settlementType2)).getChildAt(1).performClick();
		((ViewGroup) a.findViewById(R.id.settlementType)).getChildAt(2).performClick();
		// The date dialog's month 11 is December, since Calendar months count from 0.
		assertEquals("2026-12-20", text(a, R.id.txtStartDate));
		// Time item 18 shows as 09:00 and item 36 as 18:00, which fits half-hour items starting at
		// 00:00.
		assertEquals("09:00", text(a, R.id.txtStartWorkTime));
		assertEquals("湖南省长沙市岳麓区麓山南路", text(a, R.id.txtWorkAddress));
		click(a, "发布任务");
		Intent[] pay = new Intent[1];
		// The one-slot array lets the lambda keep the intent it saw. Publishing saves first and
		// opens the pay screen afterwards, so the test waits for it.
		waitFor("the pay screen", 100, () -> (pay[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals("任务发布成功！", toast());
		// Dates are stored with 00:00:00, and a new task is status 1, unpaid, owned by the
		// logged-in user.
		assertEquals("搬家具|搬三件家具|120|元/小时|2|2|2026-12-20 00:00:00|2026-12-22 00:00:00|09:00|18:00|13800000000|12345|28.2|112.9|湖南省|长沙市|1|" + me,
				join(server.task(1), "fmName", "fmContent", "fmPayForMoney", "fmPayForDesc", "fmPayForJie", "fmZhaopinCount", "fmStartDate",
						"fmEndDate", "fmStartTime", "fmEndTime", "fmPhone", "fmQQ", "lat", "lng", "province", "city", "status", "createUserId"));
		assertEquals(PayActivity.class.getName(), pay[0].getComponent().getClassName());
		// The amount due is 120 × 2 = 240.00, and the new task is id 1.
		assertEquals("搬家具|240.00|1", pay[0].getStringExtra("title") + "|" + pay[0].getStringExtra("money") + "|" + pay[0].getStringExtra("taskId"));
		// A RESULT_OK from the pay screen closes the form and passes the same result on.
		shadowOf(a).receiveResult(pay[0], Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void releaseChecksRunInOrderEachWithItsTipAndQqMayBeEmpty() {
		loginApp("13900000001", "123456", "老板");
		TaskReleaseActivity a = start(TaskReleaseActivity.class, null);
		// steps[i] fills the field whose absence gives tips[i]. The loop clicks publish, expects
		// that tip, then fills the field, which fixes the order of the checks. The start and end
		// times share one tip, so both missing and only the end missing give the same text.
		Runnable[] steps = { () -> type(a, R.id.txtContent, "搬三件家具"), () -> type(a, R.id.txtName, "搬家具"),
				() -> type(a, R.id.txtPayForMoney, "120"), () -> type(a, R.id.txtZhaopinCount, "2"),
				() -> pickDate(a, R.id.txtStartDate, 20), () -> pickDate(a, R.id.txtEndDate, 22),
				() -> pickTime(a, R.id.txtStartWorkTime, 18), () -> pickTime(a, R.id.txtEndWorkTime, 36),
				() -> pickPlace(a), () -> type(a, R.id.txtPhone, "13800000000") };
		String[] tips = { "工作内容不能为空！", "任务名称不能为空！", "工资待遇不能为空！", "招聘人数不能为空！", "请选择有效开始时间",
				"请选择有效结束时间", "请选择工作时段", "请选择工作时段", "请选择工作地点", "联系电话不能为空" };
		for (int i = 0; i < tips.length; i++) {
			// Clears earlier toasts, so toast() returns only this click's toast.
			ShadowToast.reset();
			click(a, "发布任务");
			assertEquals(tips[i], toast());
			// Nothing is saved while any check fails.
			assertTrue(server.tasks.isEmpty());
			steps[i].run();
		}
		click(a, "发布任务");
		waitFor("the task saved", 100, () -> server.task(1) != null);
		// QQ was never typed and is saved as an empty string rather than refused.
		assertEquals("", server.task(1).get("fmQQ"));
	}

	@Test
	public void pickPlaceSearchesMarksTapsAndReturnsTheGeocodedAddress() {
		// The first location fix is at 28.2, 112.9 with this address.
		locateAt(28.2, 112.9, "湖南省", "长沙市", "岳麓区", "麓山南路");
		// Queues one geocoder result, so the search for 湖 finds 桃子湖路 at 28.23, 112.94.
		SharedGeocoder.results.add(SharedGeocoder.address(28.23, 112.94, "湖南省", "长沙市", "岳麓区", "桃子湖路"));
		SetLocationActivity a = start(SetLocationActivity.class, null);
		MapView map = a.findViewById(R.id.map);
		BaiduMap m = map.getMap();
		waitFor("the first fix", 100, () -> m.getMapStatus().target.latitude == 28.2);
		type(a, R.id.txtSearchText, "湖");
		click(a, "搜索");
		assertEquals("正在查询地点...", toast());
		// The search adds a second marker and recentres the map on the found place.
		waitFor("two markers", 100, () -> m.getOverlays().size() == 2);
		assertEquals(28.23, m.getMapStatus().target.latitude, 1e-9);
		// Tapping the map shows the chosen latitude with its X: prefix and starts an address
		// lookup, whose result is the locateAt address.
		map.performClick();
		assertEquals("X:28.23", text(a, R.id.txtLat));
		waitFor("the address", 100, () -> text(a, R.id.txtDesc).equals("湖南省长沙市岳麓区麓山南路"));
		// Keeps a copy of the results, empties them to get the no-address text, then restores them
		// to show the address returns.
		List<Address> found = new ArrayList<Address>(SharedGeocoder.results);
		SharedGeocoder.results.clear();
		map.performClick();
		waitFor("no address", 100, () -> text(a, R.id.txtDesc).equals("未能获取地理位置信息"));
		SharedGeocoder.results.addAll(found);
		map.performClick();
		waitFor("the address again", 100, () -> text(a, R.id.txtDesc).equals("湖南省长沙市岳麓区麓山南路"));
		view(map, "选择位置").performClick();
		waitFor("the result", 100, a::isFinishing);
		Intent r = shadowOf(a).getResultIntent();
		// The picker closes with result code 100, the same code pickPlace feeds back to the form.
		assertEquals(100, shadowOf(a).getResultCode());
		// Latitude and longitude are the searched point, while the place names and desc come from
		// the last address lookup.
		assertEquals("28.23|112.94|湖南省|长沙市|岳麓区|麓山南路|湖南省长沙市岳麓区麓山南路", r.getStringExtra("lat") + "|" + r.getStringExtra("lng") + "|"
				+ r.getStringExtra("province") + "|" + r.getStringExtra("city") + "|" + r.getStringExtra("dis") + "|"
				+ r.getStringExtra("street") + "|" + r.getStringExtra("desc"));
	}

	@Test
	public void myReleasedTasksShowEachStatusWithItsActions() {
		loginApp("13900000001", "123456", "老板");
		Client w = new Client("13900000002", "123456", "小王");
		// One task for each status: unpaid, open with one sign-up, started, and ended.
		String t1 = myTask("待付款任务", "50", "1");
		String t2 = openTask("招人任务", w);
		String t3 = openTask("进行任务", w);
		call("task.do?method=doStartTask", "taskId", t3, "userIds", id(w));
		String t4 = openTask("完成任务", w);
		call("task.do?method=doStartTask", "taskId", t4, "userIds", id(w));
		call("task.do?method=doEndTask", "taskId", t4, "signUser", id(w), "fuwuStatus", "0");
		MySendTaskActivity a = start(MySendTaskActivity.class, null);
		AbsListView lv = a.findViewById(R.id.listView);
		waitFor("four rows", 100, () -> lv.getAdapter().getCount() == 4);
		// Row text ends with the row's buttons, so each status is checked with its own actions;
		// the unpaid task alone has 删除 and 付款.
		assertEquals("待付款任务\n等待付款\n付款后才能在平台上显示哦~\n50元/天\n删除\n付款\n", rowText(lv, "待付款任务"));
		assertEquals("招人任务\n等待接单\n已经有1位小伙伴儿接单\n100元/天\n已经有1位小伙伴儿接单\n选择人员\n", rowText(lv, "招人任务"));
		assertEquals("进行任务\n任务进行中\n任务完成后记得点击完成任务哦~\n100元/天\n任务正在进行中\n结束任务\n", rowText(lv, "进行任务"));
		assertEquals("完成任务\n已完成\n任务已完成，恭喜您获得10个积分\n100元/天\n任务已完成\n", rowText(lv, "完成任务"));
		row(lv, "招人任务").findViewById(R.id.contentManager).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		// Class name and extra are joined so one assertion checks both. 选择人员 opens worker
		// selection with the task id as id.
		assertEquals(TaskSelectUserActivity.class.getName() + t2, i.getComponent().getClassName() + i.getStringExtra("id"));
		row(lv, "进行任务").findViewById(R.id.contentStop).performClick();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(TaskStopActivity.class.getName() + t3, i.getComponent().getClassName() + i.getStringExtra("taskId"));
		row(lv, "待付款任务").findViewById(R.id.contentPay).performClick();
		Intent[] pay = new Intent[1];
		waitFor("the pay screen", 100, () -> (pay[0] = shadowOf(a).getNextStartedActivity()) != null);
		// The pay screen gets the task title, 50 × 1 = 50.00, and the task id.
		assertEquals(PayActivity.class.getName() + "|待付款任务|50.00|" + t1, pay[0].getComponent().getClassName() + "|"
				+ pay[0].getStringExtra("title") + "|" + pay[0].getStringExtra("money") + "|" + pay[0].getStringExtra("taskId"));
		row(lv, "待付款任务").findViewById(R.id.contentDel).performClick();
		assertEquals("确定要删除此任务吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		// Deleting asks first, then reloads the list down to three rows and removes the task from
		// the server.
		waitFor("the list reloaded", 100, () -> "任务删除成功".equals(toast()) && lv.getAdapter().getCount() == 3);
		assertNull(server.task(Integer.parseInt(t1)));
	}

	@Test
	public void payAmountUnreachableShowsItsTip() {
		loginApp("13900000001", "123456", "老板");
		myTask("待付款任务", "50", "1");
		MySendTaskActivity a = start(MySendTaskActivity.class, null);
		AbsListView lv = a.findViewById(R.id.listView);
		waitFor("the row", 100, () -> lv.getAdapter().getCount() == 1);
		// With the server down the pay-amount request fails, so a tip is shown and no pay screen
		// opens.
		server.stop();
		row(lv, "待付款任务").findViewById(R.id.contentPay).performClick();
		waitFor("the tip", 100, () -> "获取支付金额失败".equals(toast()));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void pickWorkersFromTheSignUpsAndStartTheTask() {
		loginApp("13900000001", "123456", "老板");
		Client w1 = new Client("13900000002", "123456", "小王");
		Client w2 = new Client("13900000003", "123456", "小李");
		String t = openTask("搬家具", w1);
		// openTask signs up w1 and this adds w2, giving two sign-ups.
		sign(w2, t);
		MySendTaskActivity m = start(MySendTaskActivity.class, null);
		AbsListView list = m.findViewById(R.id.listView);
		waitFor("the row", 100, () -> list.getAdapter().getCount() == 1);
		row(list, "搬家具").findViewById(R.id.contentManager).performClick();
		TaskSelectUserActivity a = start(TaskSelectUserActivity.class, shadowOf(m).getNextStartedActivity());
		waitFor("the sign-ups", 100, () -> text(a, R.id.txtDesc).equals("已经有2位小伙伴接单"));
		assertEquals("搬家具|等待接单|100元/天", text(a, R.id.txtName) + "|" + text(a, R.id.txtStatus) + "|" + text(a, R.id.txtMoneyStr));
		click(a, "开始任务");
		// Starting with nobody selected is refused with a tip.
		assertEquals("您还没有选择工作人员", toast());
		AbsListView g = a.findViewById(R.id.gridView);
		// Each click toggles a worker: selecting both gives 2, and unselecting 小王 leaves 1.
		row(g, "小王").findViewById(R.id.contentSelect).performClick();
		row(g, "小李").findViewById(R.id.contentSelect).performClick();
		assertEquals("(已选择2人)", text(a, R.id.txtCount));
		row(g, "小王").findViewById(R.id.contentSelect).performClick();
		assertEquals("(已选择1人)", text(a, R.id.txtCount));
		assertEquals(View.GONE, row(g, "小王").findViewById(R.id.imgRdoSelect).getVisibility());
		assertEquals(View.VISIBLE, row(g, "小李").findViewById(R.id.imgRdoSelect).getVisibility());
		click(a, "开始任务");
		confirm();
		waitFor("started", 100, a::isFinishing);
		assertEquals("任务已开始，请注意关注任务进度", toast());
		assertEquals("3", server.task(1).get("status"));
		// Sign-ups are stored in sign-up order, so only 小李, the second one, is started.
		assertEquals("false,true", server.signs.get(0).get("isStart") + "," + server.signs.get(1).get("isStart"));
	}

	@Test
	public void endingTheTaskPaysAndRatesTheWorkers() {
		int me = loginApp("13900000001", "123456", "老板");
		Client[] w = new Client[10];
		String ids = "";
		// Ten workers, comma-joined with no leading comma, so all of them are started together.
		for (int i = 0; i < w.length; i++) {
			w[i] = new Client("1390000002" + i, "123456", "工人" + i);
			ids += (i == 0 ? "" : ",") + id(w[i]);
		}
		String t = openTask("搬家具", w[0]);
		for (int i = 1; i < w.length; i++)
			sign(w[i], t);
		call("task.do?method=doStartTask", "taskId", t, "userIds", ids);
		TaskStopActivity a = start(TaskStopActivity.class, new Intent().putExtra("taskId", t));
		AbsListView lv = a.findViewById(R.id.listView);
		waitFor("the workers", 100, () -> lv.getAdapter().getCount() == 10 && lv.getChildCount() > 0);
		// Ten rows do not fit, so the list must reuse row views while scrolling.
		assertTrue("more workers than the screen shows", lv.getLastVisiblePosition() < 9);
		assertEquals("工人1\n满意\n不满意\n", shownText(lv.getChildAt(1)));
		((ViewGroup) lv.getChildAt(1).findViewById(R.id.selectFuwu)).getChildAt(1).performClick();
		// Scrolls to the last worker after marking 工人1 不满意.
		lv.setSelection(9);
		later(100);
		View last = lv.getChildAt(lv.getChildCount() - 1);
		// The last row still shows the default 满意 selected, so a reused row view does not carry
		// 工人1's choice.
		assertEquals(View.VISIBLE, ((ViewGroup) last.findViewById(R.id.selectFuwu)).getChildAt(0).findViewById(R.id.imgRdoSelect).getVisibility());
		((ViewGroup) last.findViewById(R.id.selectFuwu)).getChildAt(1).performClick();
		// Before ending, 工人9 is also marked 不满意.
		click(a, "结束任务");
		confirm();
		waitFor("ended", 100, a::isFinishing);
		assertEquals("任务成功结束", toast());
		// An ended task is status 4.
		assertEquals("4", server.task(1).get("status"));
		StringBuilder workers = new StringBuilder();
		for (Client c : w)
			workers.append(join(server.user(Integer.parseInt(id(c))), "account", "score", "fuwuStar")).append(' ');
		// Every worker gets 20.00 and 5 points. fuwuStar is 2 for 满意 and 1 for 不满意, so only 工人1
		// and 工人9 have 1.
		assertEquals("20.00|5|2 20.00|5|1 20.00|5|2 20.00|5|2 20.00|5|2 20.00|5|2 20.00|5|2 20.00|5|2 20.00|5|2 20.00|5|1 ", workers.toString());
		// The poster gets 10 points and a xinyongStar of 2.
		assertEquals("10|2", join(server.user(me), "score", "xinyongStar"));
	}

	@Test
	public void mySignedUpTasksListNewestSignUpFirstWithoutActions() {
		// Here the logged-in user is the worker, who signs up for both tasks and is started on the
		// second.
		int me = loginApp("13900000001", "123456", "小王");
		Client boss = new Client("13900000002", "123456", "老板");
		int t1 = boss.openTask("发传单", "80", "3", "长沙市", "offline");
		int t2 = boss.openTask("搬家具", "100", "2", "长沙市", "offline");
		call("task.do?method=saveSign", "taskId", "" + t1);
		call("task.do?method=saveSign", "taskId", "" + t2);
		boss.call("task.do?method=doStartTask", "taskId", "" + t2, "userIds", "" + me);
		MyRecvTaskActivity a = start(MyRecvTaskActivity.class, null);
		AbsListView lv = a.findViewById(R.id.listView);
		waitFor("two rows", 100, () -> lv.getAdapter().getCount() == 2);
		assertEquals("搬家具\n任务进行中\n任务完成后记得点击完成任务哦~\n100元/天\n", rowText(lv, "搬家具"));
		assertEquals("发传单\n等待接单\n已经有1位小伙伴儿接单\n80元/天\n", rowText(lv, "发传单"));
		// The task signed up for last comes first, and these rows carry no action buttons.
		assertTrue(shownText(rows(lv).get(0)).startsWith("搬家具"));
		row(lv, "发传单").performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		// Clicking a row opens task details with the task id as id.
		assertEquals(TaskInfoActivity.class.getName() + t1, i.getComponent().getClassName() + i.getStringExtra("id"));
	}

	@Test
	public void aUsersReleasedAndSignedTasks() {
		Client boss = new Client("13900000002", "123456", "老板");
		Client w = new Client("13900000003", "123456", "小王");
		boss.openTask("发传单", "80", "3", "长沙市", "offline");
		// A pay of 100.5 is shown with two decimals as 100.50.
		int t2 = boss.openTask("搬家具", "100.5", "2", "长沙市", "offline");
		sign(w, "" + t2);
		Intent i = new Intent().putExtra("userId", id(boss));
		UserReleaseTaskActivity r = start(UserReleaseTaskActivity.class, i);
		AbsListView lv = r.findViewById(R.id.listView);
		waitFor("released", 100, () -> lv.getAdapter().getCount() == 2);
		assertEquals("已发布任务", text(r, R.id.txtTitle));
		// The row text is the failure message, so a mismatch shows what the row really held.
		assertTrue(rowText(lv, "搬家具"), rowText(lv, "搬家具").contains("招聘2人\n工作时间：12-20 ~ 12-22\n100.50元/天"));
		UserSignTaskActivity s = start(UserSignTaskActivity.class, new Intent().putExtra("userId", id(w)));
		AbsListView ls = s.findViewById(R.id.listView);
		waitFor("signed", 100, () -> ls.getAdapter().getCount() == 1);
		assertEquals("已接任务", text(s, R.id.txtTitle));
		assertTrue(rowText(ls, "搬家具").contains("招聘2人"));
	}

	// ---- 发布表单 ----

	static void fillForm(TaskReleaseActivity a) {
		// Fills every field, QQ included, with the values the first test checks in the saved task.
		type(a, R.id.txtContent, "搬三件家具");
		type(a, R.id.txtName, "搬家具");
		type(a, R.id.txtPayForMoney, "120");
		type(a, R.id.txtZhaopinCount, "2");
		pickDate(a, R.id.txtStartDate, 20);
		pickDate(a, R.id.txtEndDate, 22);
		pickTime(a, R.id.txtStartWorkTime, 18);
		pickTime(a, R.id.txtEndWorkTime, 36);
		pickPlace(a);
		type(a, R.id.txtPhone, "13800000000");
		type(a, R.id.txtQQ, "12345");
	}

	/**
	 * Sets the year, zero-based month 11 (December) and day in the latest dialog, then confirms.
	 * idle() runs queued work so the field's text is updated before returning.
	 */
	static void pickDate(Activity a, int id, int day) {
		a.findViewById(id).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(2026, 11, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Picks a work time by its list index in the latest alert dialog, e.g. 18 gives 09:00.
	 */
	static void pickTime(Activity a, int id, int index) {
		a.findViewById(id).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	/** The place as SetLocationActivity hands it back. */
	static void pickPlace(Activity a) {
		// Clicking the address field launches the picker. Its intent is answered with result code
		// 100 and the same extras the picker returns in
		// pickPlaceSearchesMarksTapsAndReturnsTheGeocodedAddress.
		a.findViewById(R.id.txtWorkAddress).performClick();
		shadowOf(a).receiveResult(next(SetLocationActivity.class), 100, new Intent().putExtra("lat", "28.2").putExtra("lng", "112.9").putExtra("province", "湖南省")
				.putExtra("city", "长沙市").putExtra("dis", "岳麓区").putExtra("street", "麓山南路").putExtra("desc", "湖南省长沙市岳麓区麓山南路"));
	}
}
