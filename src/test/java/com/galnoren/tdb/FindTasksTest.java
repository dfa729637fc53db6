/*
 * Robolectric tests for finding tasks: the home tab listing by the located city, the back-key quit
 * prompt, the all-tasks tab with pages of twenty, pull to refresh and load more, the order and
 * status popups, recommended tasks, and the task detail with sign-up, comments, complaints,
 * calling and links. They also cover loading a task by id, the map page and the city picker. Tasks
 * are opened on the shared server through Client objects, and the location is set with locateAt
 * before MainActivity starts. Child activities are reached through MainActivity's
 * LocalActivityManager or through the intents they start. Private helpers build list rows through
 * their adapters, count rows without footers, send drag gestures and pick popup entries.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.galnoren.tdb.activity.MainActivity;
import com.galnoren.tdb.activity.task.RecommendListActivity;
import com.galnoren.tdb.activity.task.TaskCommentActivity;
import com.galnoren.tdb.activity.task.TaskInfoActivity;
import com.galnoren.tdb.activity.task.TaskMapInfoActivity;
import com.galnoren.tdb.activity.task.TaskReleaseActivity;
import com.galnoren.tdb.activity.task.UserReleaseTaskActivity;
import com.galnoren.tdb.activity.task.UserSignTaskActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.activity.util.AreaSelectActivity;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.view.pull.PullToRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2-7 and 32: finding tasks, from the home tab to a task's detail, comments, map and the city picker. */
@RunWith(RobolectricTestRunner.class)
public class FindTasksTest extends TestBase {

	private static Activity home(MainActivity main) {
		// The home tab is looked up under the id app_default in MainActivity's
		// LocalActivityManager rather than started, so it is the same instance the tab host shows.
		return main.getLocalActivityManager().getActivity("app_default");
	}

	/** Row pos of a list, built by its adapter as the list shows it. */
	private static View row(ListView lv, int pos) {
		// A null convertView makes the adapter inflate a new row on every call, so a row can be
		// read even if the list has not laid it out.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static int rowCount(ListView lv) {
		// The ListView wraps its adapter once footers are added, so the count includes them. For
		// example, 20 tasks plus one footer count 21, which gives 20.
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	private static void drag(View v, float dy) {
		// Sends a down at y 400, ten moves each dy/10 further and 10 ms apart, then an up at 400 +
		// dy. With dy -600 the finger goes up through 340, 280 and on to -200, which loads more. A
		// positive dy drags down, which refreshes.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 400 + dy * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400 + dy, 0));
		idle();
	}

	@Test
	public void homeListsTasksOfTheLocatedCityRenewsLoginAndOpensOne() {
		Client boss = new Client("13900000001", "123456", "老板");
		boss.openTask("搬家", "120.5", "3", "长沙", "offline");
		boss.openTask("发传单", "50", "3", "广州", "offline");
		int me = loginApp("13900000002", "123456", "小王");
		server.user(me).put("nickName", "王小二");
		locateAt(28.2, 112.9, "湖南省", "长沙市", "岳麓区", "麓山南路");
		MainActivity main = start(MainActivity.class, null);
		Activity home = home(main);
		// Only the task in the located city is listed; the task in another city is left out.
		waitFor("home rows", () -> shownText(home).contains("搬家"));
		String shown = shownText(home);
		assertEquals("长沙市", text(home, R.id.txtCity));
		assertFalse(shown.contains("发传单"));
		// 120.5 is listed as 120.50元/天, with two decimals, and the dates are shown as month-day.
		assertTrue(shown, shown.contains("招聘3人\n工作时间：12-20 ~ 12-22\n120.50元/天\n"));
		// The located city is also saved under temp_city.
		assertEquals("长沙市", DataUtil.getString(home, "temp_city"));
		// The nickname was changed on the server before MainActivity started, so the stored
		// userInfoKey must pick it up through a login the app makes on its own.
		waitFor("silent login", () -> DataUtil.getString(home, "userInfoKey").contains("王小二"));

		View row = ((LinearLayout) home.findViewById(R.id.contentList)).getChildAt(0);
		// The first row's status image must come from the drawable for tasks still taking
		// sign-ups.
		assertEquals(R.drawable.icon_task_status_baoming_ing,
				shadowOf(((ImageView) row.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId());
		row.performClick();
		// The row's click starts TaskInfoActivity with the task's name and the same money text as
		// an extra.
		Intent detail = next(TaskInfoActivity.class);
		assertEquals("搬家", detail.getStringExtra("name"));
		assertEquals("120.50元/天", detail.getStringExtra("moneyStr"));

		opens(home, "全部任务", com.galnoren.tdb.activity.TaskActivity.class);
		opens(home, "推荐任务", RecommendListActivity.class);
		assertEquals("" + me, opens(home, "我的资料", UserInfoActivity.class).getStringExtra("userId"));
	}

	@Test
	public void backOnEachTabAsksBeforeQuittingAndCancelKeepsTheAppRunning() {
		MainActivity main = start(MainActivity.class, null);
		int[] buttons = { R.id.tabButton1, R.id.tabButton2, R.id.tabButton3, R.id.tabButton4 };
		String[] tags = { "app_default", "app_find", "app_msg", "app_setting" };
		// For every tab, a back key press and release sent to MainActivity must raise the quit
		// prompt without finishing anything. The negative button must close the prompt and leave
		// both the host and the tab running.
		for (int i = 0; i < buttons.length; i++) {
			Activity page = tab(main, buttons[i], tags[i]);
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(tags[i], ask.isShowing());
			assertEquals("确定退出系统？", shadowOf(ask).getMessage().toString());
			assertFalse(tags[i], main.isFinishing() || page.isFinishing());
			ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			assertFalse(tags[i], ask.isShowing() || main.isFinishing() || page.isFinishing());
		}
	}

	@Test
	public void homeWithoutALocationSaysSoAndListsAnyCity() {
		Client boss = new Client("13900000001", "123456", "老板");
		boss.openTask("搬家", "120", "3", "长沙", "offline");
		boss.openTask("发传单", "50", "3", "广州", "offline");
		Activity home = home(start(MainActivity.class, null));
		waitFor("home rows", () -> shownText(home).contains("发传单"));
		// Without a location the city label reads 定位失败, and tasks from every city are listed.
		assertEquals("定位失败", text(home, R.id.txtCity));
		assertTrue(shownText(home).contains("搬家"));
	}

	@Test
	public void allTasksComeInPagesOfTwentyAndPullingLoadsMore() {
		Client boss = new Client("13900000001", "123456", "老板");
		// Opens 25 tasks paying 101 to 125. The list is newest first, so row 0 is 任务25 and row 24
		// is 任务1.
		for (int i = 1; i <= 25; i++)
			boss.openTask("任务" + i, "" + (100 + i), "3", "长沙", "offline");
		locateAt(28.2, 112.9, "湖南省", "长沙市", "岳麓区", "麓山南路");
		MainActivity main = start(MainActivity.class, null);
		Activity all = tab(main, R.id.tabButton2, "app_find");
		later(2000);
		ListView list = (ListView) all.findViewById(R.id.listView);
		PullToRefreshLayout pull = (PullToRefreshLayout) all.findViewById(R.id.refresh_view);
		waitFor("first page", () -> rowCount(list) == 20);
		later(2000);
		// The first page holds 20 rows, and the footer reports the 5 left (25 - 20).
		assertTrue(shownText(pull).contains("上拉加载剩余5条数据"));
		assertEquals("长沙市", text(all, R.id.txtCity));
		assertTrue(shownText(row(list, 0)).contains("任务25"));

		// Selecting row 19 scrolls the list to its bottom, so the upward drag loads more. All 25
		// rows are then shown, and the footer says there is no more.
		list.setSelection(19);
		later(2000);
		drag(pull, -600);
		waitFor("second page", () -> rowCount(list) == 25);
		later(2000);
		// The trailing newline keeps "任务1" from also matching 任务10 to 任务19.
		assertTrue(shownText(row(list, 24)).contains("任务1\n"));
		assertTrue(shownText(pull).contains("没有更多数据了~"));

		boss.openTask("新任务", "300", "3", "长沙", "offline");
		list.setSelection(0);
		later(2000);
		// Back at the top, a downward drag reloads page one: 20 rows with the task opened last at
		// the top.
		drag(pull, 900);
		waitFor("page 1 again", () -> rowCount(list) == 20 && shownText(row(list, 0)).contains("新任务"));

		opens(all, "发布任务", TaskReleaseActivity.class);
		// The city label opens the picker, and its answer is fed back as result code 1001 with
		// province and city extras. With no task in the new city, the list shows only the empty
		// message.
		shadowOf(all).receiveResult(opens(all, "长沙市", AreaSelectActivity.class), 1001,
				new Intent().putExtra("province", "广东").putExtra("city", "广州"));
		waitFor("none in 广州", 2000, () -> shownText(list).equals("没有数据了~\n"));
		assertEquals("广州", text(all, R.id.txtCity));
	}

	@Test
	public void theOrderAndStatusPopupsFilterThroughTheServerAndLabelTheChoice() {
		Client boss = new Client("13900000001", "123456", "老板");
		Client worker = new Client("13900000003", "123456", "小李");
		boss.openTask("便宜", "50", "3", "长沙", "offline");
		int started = boss.openTask("最贵", "200", "3", "长沙", "offline");
		boss.openTask("中间", "100", "3", "长沙", "offline");
		// The worker signs up for one task and the boss starts it with that signer, which makes it
		// the only task under way. signs.get(0) is that sign.
		worker.call("task.do?method=saveSign", "taskId", "" + started);
		boss.call("task.do?method=doStartTask", "taskId", "" + started, "userIds", "" + server.signs.get(0).get("userId"));
		MainActivity main = start(MainActivity.class, null);
		Activity all = tab(main, R.id.tabButton2, "app_find");
		ListView list = (ListView) all.findViewById(R.id.listView);
		waitFor("list", () -> rowCount(list) == 3);

		pick(all, R.id.txtOrder, "佣金最高");
		// Ordering by highest money puts the task paying 200 first and the one paying 50 last.
		waitFor("by money", () -> rowCount(list) == 3
				&& shownText(row(list, 0)).contains("最贵") && shownText(row(list, 2)).contains("便宜"));
		assertEquals("佣金最高", text(all, R.id.txtOrder));

		pick(all, R.id.txtStatus, "不限");
		waitFor("every status", () -> rowCount(list) == 3);
		// Choosing 不限 lists all three tasks and hides the status label. Choosing 进行中 leaves only
		// the started task and shows the label with the choice.
		assertEquals(View.GONE, all.findViewById(R.id.txtStatus).getVisibility());
		pick(all, R.id.txtStatus, "进行中");
		waitFor("under way only", () -> rowCount(list) == 1
				&& shownText(row(list, 0)).contains("最贵"));
		assertEquals("进行中", text(all, R.id.txtStatus));
		assertEquals(View.VISIBLE, all.findViewById(R.id.txtStatus).getVisibility());
	}

	/** Opens the popup of the bar item holding label and taps the row named choice. */
	private static void pick(Activity a, int label, String choice) {
		((View) a.findViewById(label).getParent()).performClick();
		// The popup is taken as the latest PopupWindow the application shows, and its rows are
		// built through the adapter.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView lv = (ListView) pop.getContentView().findViewById(R.id.listView);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View r = row(lv, i);
			// A row's whole text must equal the choice plus a newline, so a longer label
			// containing it does not match. The click must close the popup, and if no row matches
			// the test fails.
			if (shownText(r).equals(choice + "\n")) {
				r.performClick();
				assertFalse(pop.isShowing());
				return;
			}
		}
		throw new AssertionError("no " + choice);
	}

	@Test
	public void recommendedTasksAreOtherPeoplesInTheStoredCity() {
		Client boss = new Client("13900000001", "123456", "老板");
		boss.openTask("搬家", "120", "3", "长沙", "offline");
		boss.openTask("发传单", "50", "3", "广州", "offline");
		loginApp("13900000002", "123456", "小王");
		// A second Client with the logged-in user's phone opens a task of that user's own.
		new Client("13900000002", "123456", "小王").openTask("我的任务", "80", "3", "长沙", "offline");
		locateAt(28.2, 112.9, "湖南省", "长沙市", "岳麓区", "麓山南路");
		Activity home = home(start(MainActivity.class, null));
		waitFor("home rows", () -> shownText(home).contains("搬家"));
		click(home, "推荐任务");
		RecommendListActivity rec = startNext(RecommendListActivity.class);
		ListView list = (ListView) rec.findViewById(R.id.listView);
		waitFor("recommended", () -> list.getAdapter().getCount() > 0);
		// Of the three tasks, only the other user's task in the stored city is recommended. The
		// task in another city and the user's own task are left out. Here 120 shows as 120.00.
		assertEquals(1, list.getAdapter().getCount());
		String shown = shownText(row(list, 0));
		assertTrue(shown, shown.startsWith("搬家\n招聘3人\n工作时间：12-20 ~ 12-22\n120.00元/天\n"));
		row(list, 0).performClick();
		assertEquals("搬家", next(TaskInfoActivity.class).getStringExtra("name"));
	}

	/** The detail of the first home row, opened as the home tab opens it. */
	private TaskInfoActivity detailFromHome() {
		// The location is set so that the home list includes the tasks opened in that city. The
		// first row is clicked, and the activity is started from the intent it sent.
		locateAt(28.2, 112.9, "湖南省", "长沙市", "岳麓区", "麓山南路");
		Activity home = home(start(MainActivity.class, null));
		waitFor("home rows", () -> ((LinearLayout) home.findViewById(R.id.contentList)).getChildCount() > 0);
		((LinearLayout) home.findViewById(R.id.contentList)).getChildAt(0).performClick();
		return startNext(TaskInfoActivity.class);
	}

	@Test
	public void taskDetailShowsTheTaskAndTakesASignUpCommentAndComplaint() {
		Client boss = new Client("13900000001", "123456", "老板");
		int t = boss.openTask("搬家", "120.5", "3", "长沙", "offline");
		// User 1 is the boss, the first user made, so fuwuStar 3 gives three service stars on the
		// detail page.
		server.user(1).put("fuwuStar", 3);
		Client li = new Client("13900000003", "123456", "小李");
		li.call("task.do?method=saveSign", "taskId", "" + t);
		for (int i = 1; i <= 4; i++)
			li.call("task.do?method=saveComment", "taskId", "" + t, "content", "评论" + i);
		int me = loginApp("13900000002", "123456", "小王");
		TaskInfoActivity info = detailFromHome();
		waitFor("sign count", () -> text(info, R.id.txtZhaopinDesc).length() > 0);
		String shown = shownText(info);
		assertTrue(shown, shown.contains("老板\n"));
		// Unlike the list's 120.50, the detail shows the money as stored, 120.5. With 1 sign-up
		// out of 3 places, the remaining count is 2.
		assertTrue(shown, shown.contains("搬家\n120.5元/天   【周结】\n招聘人数：\n3人\n工作日期：\n2026-12-20 00:00:00 ~ 2026-12-22 00:00:00\n"
				+ "工作时间：\n09:00 ~ 18:00\n工作地点：\n长沙岳麓区\n搬家，要能吃苦\n报名人数：1    剩余人数：2\n"));
		assertTrue(shown, shown.contains("此工作任务佣金采用线下支付"));
		assertEquals(3, ((ViewGroup) info.findViewById(R.id.contentFuwu)).getChildCount());
		assertEquals(1, ((ViewGroup) info.findViewById(R.id.contentXinyong)).getChildCount());
		String comments = shownText(info.findViewById(R.id.contentComment));
		// Of the four comments, the newest three are shown, newest first, followed by the link to
		// see more.
		assertEquals("小李：\n评论4\n小李：\n评论3\n小李：\n评论2\n查看更多评论\n", comments);

		click(info, "我要报名");
		Dialog d = ShadowDialog.getLatestDialog();
		// The sign-up dialog shows the publisher's phone and QQ before confirming.
		assertTrue(shownText(d.getWindow().getDecorView()).contains("13800000000\n联系QQ：\n10000"));
		d.findViewById(R.id.btnOk).performClick();
		waitToast("您已成功报名！");
		// The new sign is at index 1, because index 0 is the sign the other worker made earlier.
		// The new comment is likewise at index 4, after the four earlier ones.
		assertEquals(me, server.signs.get(1).get("userId"));

		click(info, "我要评论");
		d = ShadowDialog.getLatestDialog();
		type(d, R.id.txtContent, "活不错");
		click(d, "评论");
		waitToast("评论成功");
		assertEquals("活不错", server.comments.get(4).get("content"));

		click(info, "投诉");
		d = ShadowDialog.getLatestDialog();
		type(d, R.id.txtContent, "电话打不通");
		click(d, "投诉");
		waitToast("投诉成功");
		assertEquals("电话打不通", server.complains.get(0).get("content"));

		click(info, "拨打电话");
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Calling opens the dialer with the publisher's number, not a direct call.
		assertEquals("tel:13800000000", dial.getDataString());
		assertEquals("1", opens(info, "老板", UserInfoActivity.class).getStringExtra("userId"));
		assertEquals("1", opens(info, "TA报名的任务", UserSignTaskActivity.class).getStringExtra("userId"));
		click(info, "TA发布的任务");
		UserReleaseTaskActivity released = startNext(UserReleaseTaskActivity.class);
		waitFor("released", () -> ((ListView) released.findViewById(R.id.listView)).getAdapter().getCount() == 1);
		assertEquals("已发布任务", text(released, R.id.txtTitle));
	}

	@Test
	public void signingUpForOnesOwnTaskIsRefused() {
		loginApp("13900000001", "123456", "老板");
		new Client("13900000001", "123456", "老板").openTask("搬家", "120", "3", "长沙", "offline");
		TaskInfoActivity info = detailFromHome();
		click(info, "我要报名");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		// Signing up for one's own task is refused by the server, and no sign is stored.
		waitToast("不能报名自己发布的任务");
		assertTrue(server.signs.isEmpty());
	}

	@Test
	public void anEmptyCommentShowsItsTipAndIsNotSent() {
		new Client("13900000001", "123456", "老板").openTask("搬家", "120", "3", "长沙", "offline");
		loginApp("13900000002", "123456", "小王");
		TaskInfoActivity info = detailFromHome();
		waitFor("no comments", () -> shownText(info).contains("还没有人评论~"));
		click(info, "我要评论");
		Dialog d = ShadowDialog.getLatestDialog();
		click(d, "评论");
		assertEquals("评论内容不能为空", toast());
		// An empty comment is stopped before sending: the dialog stays open and the server stores
		// no comment.
		assertTrue(d.isShowing());
		assertTrue(server.comments.isEmpty());
	}

	@Test
	public void aTasksCommentsOpenTheWriterAndTheTaskById() {
		Client boss = new Client("13900000001", "123456", "老板");
		// This task's payment type is zhanghu, not offline, which changes the safety tip checked
		// at the end.
		int t = boss.openTask("搬家", "120", "3", "长沙", "zhanghu");
		Client li = new Client("13900000003", "123456", "小李");
		server.user(2).put("companyName", "李记搬运");
		li.call("task.do?method=saveComment", "taskId", "" + t, "content", "老板人好");
		TaskInfoActivity info = detailFromHome();
		waitFor("comments", () -> shownText(info).contains("查看更多评论"));
		click(info, "查看更多评论");
		TaskCommentActivity list = startNext(TaskCommentActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.listView);
		waitFor("comment rows", () -> lv.getAdapter().getCount() == 1);
		View r = row(lv, 0);
		String shown = shownText(r);
		assertTrue(shown, shown.startsWith("小李\n李记搬运\n老板人好\n搬家\n"));
		r.findViewById(R.id.contentUser).performClick();
		assertEquals("2", next(UserInfoActivity.class).getStringExtra("userId"));
		r.findViewById(R.id.contentTask).performClick();
		Intent byId = next(TaskInfoActivity.class);
		// The task link passes only the id in asyId, and the detail then loads the task from the
		// server by that id.
		assertEquals("" + t, byId.getStringExtra("asyId"));
		TaskInfoActivity info2 = start(TaskInfoActivity.class, byId);
		waitFor("loaded by id", () -> "搬家".equals(text(info2, R.id.txtName)));
		// For a zhanghu task the tip says the money is already paid to the platform, whereas
		// offline tasks show the offline-payment notice.
		assertEquals("小提示", text(info2, R.id.txtSafeDesc));
		assertTrue(text(info2, R.id.txtSafeTip).startsWith("此工作任务佣金已支付到优工汇平台"));
	}

	@Test
	public void aTaskThatFailsToLoadByIdOpensNoListOfItsPublisher() {
		TaskInfoActivity info = start(TaskInfoActivity.class, new Intent().putExtra("asyId", "99"));
		// When loading by id fails, the publisher's task list reports that no user was found, and
		// the sign-up list opens nothing.
		waitToast("没有找到该任务");
		click(info, "TA发布的任务");
		assertEquals("没有找到用户", toast());
		click(info, "TA报名的任务");
		assertEquals(null, shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void aTasksPlaceIsShownOnTheMap() {
		new Client("13900000001", "123456", "老板").openTask("搬家", "120", "3", "长沙", "offline");
		TaskInfoActivity info = detailFromHome();
		click(info, "长沙岳麓区");
		TaskMapInfoActivity map = startNext(TaskMapInfoActivity.class);
		// Coordinates are shown with X: and Y: prefixes. The map must be centred on them within
		// 1e-9 and show the task name as its only text.
		assertEquals("X:28.2", text(map, R.id.txtLat));
		assertEquals("Y:112.9", text(map, R.id.txtLng));
		assertEquals("湖南长沙岳麓区麓山南路", text(map, R.id.txtDesc));
		MapView mv = (MapView) map.findViewById(R.id.map);
		assertEquals(28.2, mv.getMap().getMapStatus().target.latitude, 1e-9);
		assertEquals(112.9, mv.getMap().getMapStatus().target.longitude, 1e-9);
		assertEquals("搬家\n", shownText(mv));
	}

	@Test
	public void theCityPickerGroupsByLetterFiltersAndHandsBackTheCity() {
		Client boss = new Client("13900000001", "123456", "老板");
		boss.openTask("搬家", "120", "3", "长沙", "offline");
		boss.openTask("发传单", "50", "3", "广州", "offline");
		locateAt(28.2, 112.9, "湖南省", "长沙市", "岳麓区", "麓山南路");
		Activity home = home(start(MainActivity.class, null));
		waitFor("home rows", () -> shownText(home).contains("搬家"));
		click(home, "长沙市");
		AreaSelectActivity pickCity = startNext(AreaSelectActivity.class);
		ListView lv = (ListView) pickCity.findViewById(R.id.listView);
		waitFor("cities", () -> lv.getAdapter().getCount() > 40);
		// Row 0 holds the entries above the letter groups, 广州 among them, as the click further on
		// shows. Letter headers come next with their cities under them: A at 1, 鞍山 at 2 and B at
		// 4.
		assertEquals("A\n", shownText(row(lv, 1)));
		assertEquals("鞍山\n", shownText(row(lv, 2)));
		assertEquals("B\n", shownText(row(lv, 4)));

		later(2000);
		View bar = pickCity.findViewById(R.id.slideBar);
		TextView letter = (TextView) pickCity.findViewById(R.id.float_letter);
		long t = SystemClock.uptimeMillis();
		// Touching at 6.5/26 of the bar's height hits the middle of slot 6 out of 26 equal letter
		// slots. Counting A as 0, that is G. The floating letter shows G, and the list jumps so
		// the G header is the first visible row.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 6.5f / 26, 0));
		assertEquals("G", letter.getText().toString());
		assertEquals(View.VISIBLE, letter.getVisibility());
		later(2000);
		int g = 0;
		while (!shownText(row(lv, g)).equals("G\n"))
			g++;
		assertEquals(g, lv.getFirstVisiblePosition());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, bar.getHeight() * 6.5f / 26, 0));
		later(2000);
		// Lifting the finger hides the floating letter again.
		assertEquals(View.GONE, letter.getVisibility());

		EditText search = (EditText) pickCity.findViewById(R.id.txtSearch);
		ListView tips = (ListView) pickCity.findViewById(R.id.listViewTip);
		search.setText("州");
		assertEquals(View.VISIBLE, tips.getVisibility());
		StringBuilder found = new StringBuilder();
		for (int i = 0; i < tips.getAdapter().getCount(); i++)
			found.append(shownText(row(tips, i)));
		// Searching 州 lists the nine cities containing it, in letter order. Tapping index 3, 杭州,
		// finishes the picker with result code 1001 and province 浙江.
		assertEquals("常州\n福州\n广州\n杭州\n兰州\n泉州\n苏州\n温州\n郑州\n", found.toString());
		tips.performItemClick(row(tips, 3), 3, 3);
		assertTrue(pickCity.isFinishing());
		assertEquals(1001, shadowOf(pickCity).getResultCode());
		assertEquals("浙江", shadowOf(pickCity).getResultIntent().getStringExtra("province"));
		assertEquals("杭州", shadowOf(pickCity).getResultIntent().getStringExtra("city"));
		search.setText("纽约");
		// A search with no match, and an empty search, both hide the suggestion list.
		assertEquals(View.GONE, tips.getVisibility());
		search.setText("");
		assertEquals(View.GONE, tips.getVisibility());

		// Tapping a city row in the main list returns that city as well, and a 广州 entry in row 0
		// returns province 广东.
		row(lv, 2).findViewById(R.id.contentCity).performClick();
		assertEquals("辽宁", shadowOf(pickCity).getResultIntent().getStringExtra("province"));
		assertEquals("鞍山", shadowOf(pickCity).getResultIntent().getStringExtra("city"));
		click(row(lv, 0), "广州");
		Intent chosen = shadowOf(pickCity).getResultIntent();
		assertEquals("广东", chosen.getStringExtra("province"));
		// Feeding that result to the home tab reloads it for 广州, so only the task there remains
		// listed.
		shadowOf(home).receiveResult(new Intent(home, AreaSelectActivity.class), 1001, chosen);
		waitFor("reloaded", () -> shownText(home).contains("发传单") && !shownText(home).contains("搬家"));
		assertEquals("广州", text(home, R.id.txtCity));
	}
}
