/*
 * Drives the screens behind the message tab's entries (friends, private messages, comments,
 * complaints, notices and feedback) through Robolectric. Each test first seeds the server by
 * logging in and making Client calls as other users, then opens a screen and checks both what it
 * shows and what the server recorded. Most screens are reached through open(), which clicks a
 * labelled entry on the tab. Several checks rely on server user ids counting up in creation order:
 * the logged-in user comes first and each new Client takes the next id.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnoren.tdb.activity.MainActivity;
import com.galnoren.tdb.activity.msg.FeedBackActivity;
import com.galnoren.tdb.activity.msg.FriendAddActivity;
import com.galnoren.tdb.activity.msg.FriendListActivity;
import com.galnoren.tdb.activity.msg.FriendMessageActivity;
import com.galnoren.tdb.activity.msg.UserComplainListActivity;
import com.galnoren.tdb.activity.msg.UserNoticeListActivity;
import com.galnoren.tdb.activity.task.TaskInfoActivity;
import com.galnoren.tdb.activity.user.UserCommentActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** 工作17-21：好友、私信、评论、投诉、公告、反馈，从“消息”tab的入口进入 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends TestBase {

	/**
	 * The MainActivity switched to the message tab. It is created on first use, so a second open()
	 * in the same test reuses that tab. JUnit builds a fresh test object for every test, so this
	 * starts null each time.
	 */
	private Activity messages;

	/** 点“消息”tab上的入口，打开它启动的页面 */
	private <T extends Activity> T open(String label, Class<T> cls) {
		// Only the first call starts MainActivity and switches to tabButton3. Later calls only
		// click another entry on the same tab.
		if (messages == null)
			messages = tab(start(MainActivity.class, null), R.id.tabButton3, "app_msg");
		click(messages, label);
		// Returns the activity the click launched, started as cls, so the caller gets the real
		// screen and not just its intent.
		return startNext(cls);
	}

	private static void waitShown(Activity a, String text) {
		// The text is used both as the wait's label and as the string searched for in everything
		// the activity shows, so a failed wait names the missing text.
		waitFor(text, () -> shownText(a).contains(text));
	}

	@Test
	public void job17_friendListMessagesAndSend() {
		// me is the logged-in user's id; b registers next, friends me and sends one message.
		int me = loginApp("13900000001", "123456", "小明");
		Client b = new Client("13900000002", "123456", "阿强");
		b.call("message.do?method=saveFriend", "friendId", "" + me);
		b.call("message.do?method=sendMessage", "friendId", "" + me, "content", "明天一起去吗");
		// b was the last user created, so its id equals the user count; with me = 1 this gives 2.
		int bId = server.users.size();

		FriendListActivity list = open("我的好友", FriendListActivity.class);
		waitShown(list, "阿强");
		ListView lv = (ListView) list.findViewById(R.id.listView);
		// The only friend is in the first row, and clicking it opens the private-message screen
		// for that friend.
		lv.getChildAt(0).performClick();
		FriendMessageActivity chat = startNext(FriendMessageActivity.class);
		waitShown(chat, "明天一起去吗");
		assertEquals("和   阿强  的私信", text(chat, R.id.txtTitle));

		click(chat, "发私信");
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.txtContent, "好的，九点见");
		click(dialog, "发送");
		// A successful send closes the whole chat screen, not only the dialog, so the test waits
		// for finishing.
		waitFor("发送后关闭", chat::isFinishing);
		assertEquals("发送成功", toast());
		// The newest stored message is the reply. Its fromId and toId show it went from the
		// logged-in user to the friend.
		Map<String, Object> last = server.messages.get(server.messages.size() - 1);
		assertEquals("好的，九点见", last.get("content"));
		assertEquals(me, last.get("fromId"));
		assertEquals(bId, last.get("toId"));
	}

	@Test
	public void job17_addFriendByPhoneOpensProfileAndAdds() {
		int me = loginApp("13900000001", "123456", "小明");
		new Client("13900000002", "123456", "阿强");
		FriendListActivity list = open("我的好友", FriendListActivity.class);
		// The second user exists but is not yet a friend, so the list shows its empty-state tip.
		waitShown(list, "您还没有好友，点击上方按钮可以添加~");

		click(list, "添加好友");
		FriendAddActivity add = startNext(FriendAddActivity.class);
		type(add, R.id.txtPhone, "13900000002");
		click(add, "查找");
		waitFor("打开资料", add::isFinishing);
		UserInfoActivity info = startNext(UserInfoActivity.class);
		// The found user is the one created right after me, and the profile gets its id as a
		// string extra.
		assertEquals("" + (me + 1), info.getIntent().getStringExtra("userId"));
		waitShown(info, "阿强");
		click(info, "加为好友");
		waitToast("好友添加成功");
		// server.friends is keyed by user id; the new friend's id goes into the logged-in user's
		// set.
		assertTrue(server.friends.get(me).contains(me + 1));
	}

	@Test
	public void job17_letterBarMovesList() {
		int me = loginApp("13900000001", "123456", "小明");
		// Sixteen friends named A-P followed by "lex", so each letter has exactly one row and Alex
		// through Plex fill positions 0 to 15.
		String letters = "ABCDEFGHIJKLMNOP";
		for (int i = 0; i < letters.length(); i++)
			new Client("1390000010" + i, "123456", letters.charAt(i) + "lex").call("message.do?method=saveFriend", "friendId", "" + me);
		FriendListActivity list = open("我的好友", FriendListActivity.class);
		waitShown(list, "Alex");
		View bar = list.findViewById(R.id.slideBar);
		// The bar is treated as 26 equal letter slots, so 7.5/26 of its height is the middle of
		// slot 7. For a 260 px bar, y = 75, which falls in slot 7, the letter H.
		float y = bar.getHeight() * 7.5f / 26;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		TextView letter = (TextView) list.findViewById(R.id.float_letter);
		assertEquals("H", letter.getText().toString());
		assertEquals(View.VISIBLE, letter.getVisibility());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
		// Lets the delayed hide of the floating letter run after the finger lifts.
		later(200);
		assertEquals(View.GONE, letter.getVisibility());
		// Hlex is the eighth friend in sorted order, so jumping to H puts position 7 at the top.
		assertEquals(7, ((ListView) list.findViewById(R.id.listView)).getFirstVisiblePosition());
	}

	@Test
	public void job18_commentsOnMyTasksAndMine() {
		loginApp("13900000001", "123456", "小明");
		// The save call's id is kept as a string because the comment calls and intent extras all
		// pass it as a string.
		String myTask = call("task.do?method=save", "fmName", "搬家帮手").getMapList().get("id");
		Client b = new Client("13900000002", "123456", "阿强");
		int bTask = b.openTask("发传单", "80", "2", "长沙", "offline");
		// Each user comments on the other's task. The two lists must therefore each show exactly
		// one comment and never the other.
		b.call("task.do?method=saveComment", "taskId", myTask, "content", "老板人很好");
		call("task.do?method=saveComment", "taskId", "" + bTask, "content", "我周末有空");

		UserCommentActivity onMine = open("评论我的", UserCommentActivity.class);
		waitShown(onMine, "老板人很好");
		String shown = shownText(onMine);
		assertTrue(shown.contains("阿强") && shown.contains("搬家帮手"));
		assertFalse(shown.contains("我周末有空"));
		View row = ((ListView) onMine.findViewById(R.id.listView)).getChildAt(0);
		row.findViewById(R.id.contentTask).performClick();
		// The task link passes the task id under the extra name asyId.
		assertEquals(myTask, startNext(TaskInfoActivity.class).getIntent().getStringExtra("asyId"));
		row.findViewById(R.id.contentUser).performClick();
		// The commenter is the latest user created, so its id equals the user count.
		assertEquals("" + (server.users.size()), shadowOf(onMine).getNextStartedActivity().getStringExtra("userId"));

		// Reuses the message tab opened above and switches to the comments written by the
		// logged-in user.
		UserCommentActivity byMe = open("我的评论", UserCommentActivity.class);
		waitShown(byMe, "我周末有空");
		assertTrue(shownText(byMe).contains("发传单"));
		assertFalse(shownText(byMe).contains("老板人很好"));
	}

	@Test
	public void job19_complaintsOnMyTasksPaged() {
		loginApp("13900000001", "123456", "小明");
		String myTask = call("task.do?method=save", "fmName", "搬家帮手").getMapList().get("id");
		Client b = new Client("13900000002", "123456", "阿强");
		// Twenty-one complaints make a first page of 20 plus one left over for the second page.
		for (int i = 1; i <= 21; i++)
			b.call("task.do?method=saveComplain", "taskId", myTask, "content", "投诉" + i);

		UserComplainListActivity list = open("投诉建议", UserComplainListActivity.class);
		// Newest first, so the last complaint sent appears on the first page.
		waitShown(list, "投诉21");
		String shown = shownText(list);
		assertTrue(shown.contains("阿强") && shown.contains("搬家帮手"));
		ListView lv = (ListView) list.findViewById(R.id.listView);
		lv.getChildAt(0).findViewById(R.id.contentTask).performClick();
		assertEquals(myTask, startNext(TaskInfoActivity.class).getIntent().getStringExtra("asyId"));

		// Scrolling to the end shows the footer, which reports how many rows remain to load.
		lv.setSelection(lv.getCount() - 1);
		later(2000);
		assertTrue(shownText(list).contains("上拉加载剩余1条数据"));
		View pull = list.findViewById(R.id.refresh_view);
		long t = SystemClock.uptimeMillis();
		// A drag from y=400 up to y=100 on the refresh view is the pull-up gesture that loads the
		// next page.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 100, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 100, 0));
		// The list is wrapped in a HeaderViewListAdapter, so counting the wrapped adapter leaves
		// out the footer; 20 + 1 = 21 once page two is in.
		waitFor("第二页", () -> ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount() == 21);
		// Item 20, the last data row, is the oldest complaint, which shows the newest-first order
		// holds across pages.
		assertEquals("投诉1", ((Map<?, ?>) lv.getAdapter().getItem(20)).get("content"));
	}

	@Test
	public void job20_noticesNewestFirst() {
		// No login is done; the notices come from the server's own data.
		UserNoticeListActivity list = open("系统公告", UserNoticeListActivity.class);
		waitShown(list, "腾达帮上线啦");
		String shown = shownText(list);
		// Smaller indexOf means higher on screen, so these two checks prove newest-first order for
		// the three notices.
		assertTrue(shown.indexOf("安全提醒") < shown.indexOf("提现说明"));
		assertTrue(shown.indexOf("提现说明") < shown.indexOf("腾达帮上线啦"));
		assertTrue(shown.contains("2015-05-20 14:00:00"));
	}

	@Test
	public void job21_feedbackSentAndClosed() {
		int me = loginApp("13900000001", "123456", "小明");
		FeedBackActivity fb = open("意见反馈", FeedBackActivity.class);
		type(fb, R.id.txtDesc, "希望增加夜间模式");
		click(fb, "提交");
		waitFor("提交后关闭", fb::isFinishing);
		assertEquals("提交成功", toast());
		// Exactly one feedback row, holding the typed text and the sender's id.
		assertEquals(1, server.feedbacks.size());
		assertEquals("希望增加夜间模式", server.feedbacks.get(0).get("desc"));
		assertEquals(me, server.feedbacks.get(0).get("userId"));
	}

	@Test
	public void addFriendEmptyNumberTipAndUnknownNumberServerMessage() {
		loginApp("13900000001", "123456", "小明");
		// Started directly, without the tab, since only the screen's own checks are under test.
		FriendAddActivity add = start(FriendAddActivity.class, null);
		click(add, "查找");
		// The empty-number tip is read at once, with no wait, so it is raised before any request
		// is made.
		assertEquals("请输入手机号", toast());
		type(add, R.id.txtPhone, "13999999999");
		click(add, "查找");
		// An unknown number produces the server's message, and the screen stays open without
		// launching a profile.
		waitToast("没有找到该用户");
		assertFalse(add.isFinishing());
		assertEquals(null, shadowOf(add).getNextStartedActivity());
	}

	@Test
	public void emptyPrivateMessageShowsTipAndSendsNothing() {
		loginApp("13900000001", "123456", "小明");
		new Client("13900000002", "123456", "阿强");
		// friendId "2" is the second user created, the Client above.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendMessageActivity.class)
				.putExtra("friendId", "2").putExtra("nickName", "阿强");
		FriendMessageActivity chat = start(FriendMessageActivity.class, intent);
		waitShown(chat, "没有好友私信~");
		click(chat, "发私信");
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog, "发送");
		// An empty send keeps the dialog open and the chat alive, and stores no message.
		assertEquals("请输入私信内容", toast());
		assertTrue(dialog.isShowing());
		assertFalse(chat.isFinishing());
		assertTrue(server.messages.isEmpty());
	}

	@Test
	public void emptyFeedbackShowsTipAndStays() {
		// No login here, since an empty description is refused before anything is sent.
		FeedBackActivity fb = start(FeedBackActivity.class, null);
		click(fb, "提交");
		assertEquals("建议内容不能为空", toast());
		assertFalse(fb.isFinishing());
		assertTrue(server.feedbacks.isEmpty());
	}
}
