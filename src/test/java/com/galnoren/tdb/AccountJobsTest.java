/*
 * Robolectric tests that drive the account screens: the message and mine tabs before and after
 * login, phone, password and QQ login, registration with an SMS code, password change, profile
 * view and edit, head photo upload, and the task that refreshes the stored user. Each test seeds
 * users through the inherited server, starts activities, types into fields and clicks labelled
 * views. It then waits for a toast, a finish or a view text before checking both the screen and
 * the server's user map. Login state lives in the static SysConstant.isLogin flag and the stored
 * user, so later steps read whatever earlier steps left there. The QQ account passed to
 * UMServiceFactory is set through a static call and is cleared after every test.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnoren.tdb.activity.MainActivity;
import com.galnoren.tdb.activity.MessageActivity;
import com.galnoren.tdb.activity.MineActivity;
import com.galnoren.tdb.activity.msg.FeedBackActivity;
import com.galnoren.tdb.activity.msg.FriendListActivity;
import com.galnoren.tdb.activity.msg.UserComplainListActivity;
import com.galnoren.tdb.activity.msg.UserNoticeListActivity;
import com.galnoren.tdb.activity.task.MyRecvTaskActivity;
import com.galnoren.tdb.activity.task.MySendTaskActivity;
import com.galnoren.tdb.activity.task.UserReleaseTaskActivity;
import com.galnoren.tdb.activity.task.UserSignTaskActivity;
import com.galnoren.tdb.activity.user.LoginActivity;
import com.galnoren.tdb.activity.user.RegisterActivity;
import com.galnoren.tdb.activity.user.UpdatePwdActivity;
import com.galnoren.tdb.activity.user.UserAccountActivity;
import com.galnoren.tdb.activity.user.UserCashActivity;
import com.galnoren.tdb.activity.user.UserCommentActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.activity.user.UserInfoEditActivity;
import com.galnoren.tdb.activity.user.UserIntegralActivity;
import com.galnoren.tdb.activity.user.UserRechargeActivity;
import com.galnoren.tdb.task.UpdateLocalUserInfoTask;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.SysConstant;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** 工作16、22-27、33：消息和我的tab、登录、注册、改密码、用户资料、修改资料、刷新本地用户 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends TestBase {

	/**
	 * Its bytes are returned as the photo picked from the album or taken by the camera in the
	 * upload tests. The path is relative, so the tests must run with the module directory as the
	 * working directory.
	 */
	private static final String PNG = "src/main/res/drawable/user_head_normal.png";

	/**
	 * Runs after every test so that a QQ account set through the static setQQAccount call cannot
	 * carry over into the next test.
	 */
	@After
	public void clearQQ() {
		UMServiceFactory.setQQAccount(null, null, null, null, null);
	}

	/** 在登录页输入手机号和密码并点击登录 */
	private static LoginActivity loginOnScreen(String tel, String pwd) {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.txtLoginName, tel);
		type(login, R.id.txtLoginPwd, pwd);
		// Toasts are cleared first so that the wait reacts only to this login's answer. The wait
		// ends on either a toast or the activity finishing, so the helper returns for both
		// accepted and refused logins, and the caller checks which one happened.
		ShadowToast.reset();
		click(login, "登录");
		waitFor("login answer", () -> toast() != null || login.isFinishing());
		return login;
	}

	@Test
	public void messagesTabFollowsLoginAndOpensEachList() {
		int id = server.addUser("13900000001", "pw1", "小明");
		server.user(id).put("userDesc", "勤快");
		MainActivity main = start(MainActivity.class, null);
		MessageActivity msg = (MessageActivity) tab(main, R.id.tabButton3, "app_msg");
		// Before login the messages tab shows the not-logged-in prompt and hides the description
		// line.
		assertTrue(shownText(msg).contains("您还没有登录哦~"));
		assertFalse(msg.findViewById(R.id.txtUserDescStr).isShown());

		assertTrue(loginOnScreen("13900000001", "pw1").isFinishing());
		// The login happens in a separate LoginActivity, and idle() lets the tab run its queued
		// refresh before the header and description are read.
		idle();
		assertEquals("欢迎您，小明", text(msg, R.id.txtHeadStr));
		assertEquals("勤快", text(msg, R.id.txtUserDescStr));
		// Tapping the greeting opens the user's own profile. The user id is passed as a string
		// extra, hence the "" + id.
		assertEquals("" + id, opens(msg, "欢迎您，小明", UserInfoActivity.class).getStringExtra("userId"));

		opens(msg, "我发出的任务", MySendTaskActivity.class);
		opens(msg, "我接收的任务", MyRecvTaskActivity.class);
		opens(msg, "我的好友", FriendListActivity.class);
		// Both comment entries open the same activity and differ only in the type extra: "1" for
		// the 评论我的 entry and "2" for 我的评论.
		assertEquals("1", opens(msg, "评论我的", UserCommentActivity.class).getStringExtra("type"));
		assertEquals("2", opens(msg, "我的评论", UserCommentActivity.class).getStringExtra("type"));
		opens(msg, "投诉建议", UserComplainListActivity.class);
		opens(msg, "系统公告", UserNoticeListActivity.class);
		opens(msg, "意见反馈", FeedBackActivity.class);
	}

	@Test
	public void mineTabShowsLoginBalanceAndLogsOut() {
		int id = server.addUser("13900000002", "pw2", "小红");
		// The balance is stored as the BigDecimal 12.50 and must show with both decimals, so the
		// text "12.50" is expected, not "12.5".
		server.user(id).put("account", new BigDecimal("12.50"));
		server.user(id).put("score", 7);
		MainActivity main = start(MainActivity.class, null);
		MineActivity mine = (MineActivity) tab(main, R.id.tabButton4, "app_setting");
		assertTrue(shownText(mine).contains("您还没有登录哦~"));
		opens(mine, "登录", LoginActivity.class);

		loginOnScreen("13900000002", "pw2");
		// The balance appears only after the login result has been handled, so it is waited for.
		// The score and header are checked once the balance shows.
		waitFor("balance", () -> "12.50".equals(text(mine, R.id.txtAccount)));
		assertEquals("7", text(mine, R.id.txtScore));
		assertEquals("欢迎您，小红", text(mine, R.id.txtHeadStr));
		assertFalse(mine.findViewById(R.id.btnLogin).isShown());

		opens(mine, "基本资料", UserInfoEditActivity.class);
		opens(mine, "我的余额", UserAccountActivity.class);
		opens(mine, "我的积分", UserIntegralActivity.class);
		opens(mine, "账户充值", UserRechargeActivity.class);
		opens(mine, "余额提现", UserCashActivity.class);
		opens(mine, "修改密码", UpdatePwdActivity.class);
		assertEquals("" + id, opens(mine, "欢迎您，小红", UserInfoActivity.class).getStringExtra("userId"));

		// Logging out asks for confirmation first. Only after confirm() is the static flag cleared
		// and the tab switched back to the login button with the logout button hidden.
		click(mine, "退出登录");
		confirm();
		assertFalse(SysConstant.isLogin);
		assertEquals("您还没有登录哦~", text(mine, R.id.txtHeadStr));
		assertTrue(mine.findViewById(R.id.btnLogin).isShown());
		assertFalse(mine.findViewById(R.id.btnLoginOut).isShown());
	}

	/** 登录后在我的tab点击头像，选择“拍照”(0)或“相册”(1)，返回发出的意图 */
	private Intent pickHeadPhoto(MineActivity[] mine, int item) {
		// The one-element array hands the MineActivity back to the caller, because the method
		// already returns the intent the tab started. The caller answers that request with
		// receiveResult.
		MainActivity main = start(MainActivity.class, null);
		mine[0] = (MineActivity) tab(main, R.id.tabButton4, "app_setting");
		mine[0].findViewById(R.id.imgHead).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(mine[0]).getNextStartedActivity();
	}

	private void assertHeadUploaded(MineActivity mine, int id) {
		// The check passes only when the server stored a path under SERVER_URL + "upload/" and the
		// activity's current user holds the same path. This covers both the upload and the local
		// refresh of the user.
		waitToast("头像上传成功");
		String head = (String) server.user(id).get("headFilePath");
		assertTrue(head, head.startsWith(SysConstant.SERVER_URL + "upload/"));
		assertEquals(head, mine.getCurrentUser().getHeadFilePath());
	}

	@Test
	public void mineTabUploadsHeadPhotoFromAlbum() throws Exception {
		int id = loginApp("13900000003", "pw3", "小华");
		MineActivity[] mine = new MineActivity[1];
		Intent pick = pickHeadPhoto(mine, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The content URI is registered with the shadow content resolver, so opening it returns
		// the PNG's bytes.
		Uri photo = Uri.parse("content://media/external/images/media/1");
		shadowOf(mine[0].getContentResolver()).registerInputStream(photo,
				new ByteArrayInputStream(Files.readAllBytes(Paths.get(PNG))));
		// Answering the GET_CONTENT request with RESULT_OK and the URI as its data is what sets
		// off the upload.
		shadowOf(mine[0]).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		assertHeadUploaded(mine[0], id);
	}

	@Test
	public void mineTabUploadsHeadPhotoFromCamera() throws Exception {
		int id = loginApp("13900000013", "pw13", "小李");
		MineActivity[] mine = new MineActivity[1];
		Intent take = pickHeadPhoto(mine, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
		// The camera intent names its output file in EXTRA_OUTPUT. The test writes the PNG to that
		// file itself, creating the parent directories, and then returns RESULT_OK with null data,
		// so the activity must read the photo from that file.
		Path file = Paths.get(((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.createDirectories(file.getParent());
		Files.copy(Paths.get(PNG), file);
		shadowOf(mine[0]).receiveResult(take, Activity.RESULT_OK, null);
		assertHeadUploaded(mine[0], id);
	}

	@Test
	public void loginWithPhoneAndPassword() {
		server.addUser("13900000004", "pw4", "阿强");
		LoginActivity login = loginOnScreen("13900000004", "pw4");
		assertTrue(login.isFinishing());
		assertEquals("登录成功", toast());
		assertTrue(SysConstant.isLogin);
		assertEquals("阿强", login.getCurrentUser().getNickName());
		// A successful login also broadcasts action_login_over. The check searches every broadcast
		// recorded on the application.
		assertTrue(shadowOf(login.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "action_login_over".equals(i.getAction())));
	}

	@Test
	public void loginWithQQ() {
		// The account is set before the tap, so the QQ button gets these values. The sex "女" must
		// reach the server as "1", and the QQ id becomes the loginName.
		UMServiceFactory.setQQAccount("QQ778899", "token1", "QQ小丽", "http://127.0.0.1/q.png", "女");
		LoginActivity login = start(LoginActivity.class, null);
		click(login, "QQ登录");
		waitFor("QQ login", login::isFinishing);
		assertTrue(SysConstant.isLogin);
		assertEquals("QQ小丽", login.getCurrentUser().getNickName());
		int id = login.getCurrentUser().getId();
		assertEquals("QQ778899", server.user(id).get("loginName"));
		assertEquals("1", server.user(id).get("sex"));

		// Clearing the flag and renaming the user on the server makes the next app start log in
		// again. Opening the home tab must restore the flag and rewrite the stored userInfoKey
		// JSON with the new nickname, keep the same id and show no toast.
		SysConstant.isLogin = false;
		server.user(id).put("nickName", "小丽");
		ShadowToast.reset();
		Activity home = tab(start(MainActivity.class, null), R.id.tabButton1, "app_default");
		waitFor("silent renewal", () -> SysConstant.isLogin && DataUtil.getString(home, "userInfoKey").contains("小丽\""));
		assertEquals(id, (int) login.getCurrentUser().getId());
		assertEquals(null, toast());
	}

	@Test
	public void loginTipsForEmptyFieldsAndWrongPassword() {
		server.addUser("13900000005", "pw5", "阿伟");
		LoginActivity login = start(LoginActivity.class, null);
		click(login, "登录");
		// These two checks run before any request, so each tip is read at once, without a wait. An
		// empty name is reported before an empty password.
		assertEquals("请输入登录名", toast());
		type(login, R.id.txtLoginName, "13900000005");
		click(login, "登录");
		assertEquals("请输入登录密码", toast());

		login = loginOnScreen("13900000005", "wrong");
		// A wrong password keeps the screen open, leaves the flag false and leaves the current
		// user without an id.
		assertEquals("用户名或密码错误", toast());
		assertFalse(login.isFinishing());
		assertFalse(SysConstant.isLogin);
		assertNull(login.getCurrentUser().getId());
	}

	@Test
	public void registerWithSmsCodeThenLogIn() {
		LoginActivity login = start(LoginActivity.class, null);
		// opens returns the intent that the login screen started, and start launches
		// RegisterActivity from it.
		RegisterActivity reg = start(RegisterActivity.class, opens(login, "没有账号？立即注册", RegisterActivity.class));
		type(reg, R.id.txtPhone, "13700000001");
		click(reg, "获取验证码");
		waitToast("已向您的手机发送验证码，注意查收");
		TextView btn = (TextView) reg.findViewById(R.id.button);
		// Once the code is sent, the button stops taking clicks and its text counts down, ending
		// in the resend suffix.
		assertFalse(btn.isClickable());
		waitFor("countdown", () -> btn.getText().toString().endsWith("秒后可重发"));

		type(reg, R.id.txtNickName, "新人");
		// The code typed in is the one the server recorded for this phone, so the registration
		// must pass the code check.
		type(reg, R.id.txtCode, server.lastCode("13700000001"));
		type(reg, R.id.txtPwd1, "abc123");
		type(reg, R.id.txtPwd2, "abc123");
		click(reg, "注册");
		waitFor("registered", reg::isFinishing);
		assertEquals("注册成功，请使用新账号登录", toast());

		assertTrue(loginOnScreen("13700000001", "abc123").isFinishing());
		// The new login happened in a fresh LoginActivity, yet the first one reports the new
		// nickname. The current user is therefore read from shared storage and is not held per
		// activity.
		assertEquals("新人", login.getCurrentUser().getNickName());
	}

	@Test
	public void registerChecksFormInOrderAndRefusesWrongCode() {
		RegisterActivity reg = start(RegisterActivity.class, null);
		// Each round clicks register with one more field filled. Round i expects tip i and then
		// fills field i, so the six tips prove the checks run in field order. The mismatch tip
		// comes last, after pwd1 "abc" and pwd2 "abd" are both in.
		int[] fields = { R.id.txtNickName, R.id.txtPhone, R.id.txtCode, R.id.txtPwd1, R.id.txtPwd2 };
		String[] values = { "新人", "13700000002", "000000", "abc", "abd" };
		String[] tips = { "请输入昵称", "请输入手机号", "请输入验证码", "请输入密码", "请输入确认密码", "两次输入的密码不一致" };
		for (int i = 0; i < tips.length; i++) {
			click(reg, "注册");
			assertEquals(tips[i], toast());
			if (i < fields.length)
				type(reg, fields[i], values[i]);
		}
		click(reg, "获取验证码");
		waitToast("已向您的手机发送验证码，注意查收");
		// Chooses a code that surely differs from the one sent: "000000", unless that was the sent
		// code, in which case "111111".
		String wrong = "000000".equals(server.lastCode("13700000002")) ? "111111" : "000000";
		type(reg, R.id.txtCode, wrong);
		// Making the confirm password equal leaves only the code wrong, so the refusal has to come
		// from the server. No user with this phone may exist afterwards.
		type(reg, R.id.txtPwd2, "abc");
		click(reg, "注册");
		waitToast("验证码错误");
		assertFalse(reg.isFinishing());
		assertTrue(server.users.values().stream().noneMatch(u -> "13700000002".equals(u.get("tel"))));
	}

	@Test
	public void changePasswordThenOnlyNewOneLogsIn() {
		int id = loginApp("13900000006", "old6", "阿明");
		UpdatePwdActivity upd = start(UpdatePwdActivity.class, null);
		type(upd, R.id.txtOldPwd, "old6");
		type(upd, R.id.txtNewPwd1, "new6");
		type(upd, R.id.txtNewPwd2, "new6");
		click(upd, "确定修改");
		waitFor("changed", upd::isFinishing);
		assertEquals("密码修改成功，下次请使用新密码登录", toast());
		// The server's loginPwd now holds the new value. After that the old password must be
		// refused and the new one accepted.
		assertEquals("new6", server.user(id).get("loginPwd"));

		assertFalse(loginOnScreen("13900000006", "old6").isFinishing());
		assertTrue(loginOnScreen("13900000006", "new6").isFinishing());
	}

	@Test
	public void changePasswordRefusesWrongOldOneAndUnequalCopies() {
		int id = loginApp("13900000007", "old7", "阿亮");
		UpdatePwdActivity upd = start(UpdatePwdActivity.class, null);
		type(upd, R.id.txtOldPwd, "bad7");
		type(upd, R.id.txtNewPwd1, "new7");
		type(upd, R.id.txtNewPwd2, "new8");
		click(upd, "确定修改");
		// The check that the two copies match is local and comes before the old-password check.
		// The wrong old password is reported only once the copies match, and the stored password
		// stays "old7".
		assertEquals("两次输入的密码不一致", toast());
		type(upd, R.id.txtNewPwd2, "new7");
		click(upd, "确定修改");
		waitToast("原密码错误");
		assertFalse(upd.isFinishing());
		assertEquals("old7", server.user(id).get("loginPwd"));
	}

	@Test
	public void userProfileShowsStarsAndAddsFriend() {
		int me = loginApp("13900000008", "pw8", "我自己");
		new Client("13900000009", "pw9", "老王");
		// The second user is created through Client, and the test takes its id as me + 1.
		int other = me + 1;
		server.user(other).put("fuwuStar", 3);
		server.user(other).put("xinyongStar", 2);
		server.user(other).put("sex", "1");
		server.user(other).put("age", "35");
		server.user(other).put("companyName", "王家铺子");
		UserInfoActivity info = start(UserInfoActivity.class,
				new Intent().putExtra("userId", "" + other));
		waitFor("profile", () -> "老王".equals(text(info, R.id.txtTitle)));
		String shown = shownText(info);
		// The stored sex "1" shows as 女, the same mapping the QQ login test checks. Each checked
		// value ends with a newline, so only whole view texts match.
		assertTrue(shown, shown.contains("13900000009\n") && shown.contains("35\n") && shown.contains("女\n")
				&& shown.contains("王家铺子\n"));
		// One child view is added per star: fuwuStar 3 gives 3 children in contentFuwu, and
		// xinyongStar 2 gives 2 in contentXinyong.
		assertEquals(3, ((LinearLayout) info.findViewById(R.id.contentFuwu)).getChildCount());
		assertEquals(2, ((LinearLayout) info.findViewById(R.id.contentXinyong)).getChildCount());

		click(info, "加为好友");
		waitToast("好友添加成功");
		assertTrue(server.friends.get(me).contains(other));
		// Adding the same friend again is refused with its own toast.
		click(info, "加为好友");
		waitToast("该用户已经是您的好友");

		assertEquals("" + other, opens(info, "TA发布的任务", UserReleaseTaskActivity.class).getStringExtra("userId"));
		assertEquals("" + other, opens(info, "TA报名的任务", UserSignTaskActivity.class).getStringExtra("userId"));
	}

	@Test
	public void editProfileSavesAndMineTabFollows() {
		int id = loginApp("13900000010", "pw10", "旧名字");
		MainActivity main = start(MainActivity.class, null);
		MineActivity mine = (MineActivity) tab(main, R.id.tabButton4, "app_setting");
		UserInfoEditActivity edit = start(UserInfoEditActivity.class, opens(mine, "基本资料", UserInfoEditActivity.class));
		waitFor("loaded", () -> "旧名字".equals(text(edit, R.id.txtNickName)));
		assertEquals("13900000010", text(edit, R.id.txtPhone));
		// The phone number is shown but cannot be edited. An age that was never set shows as an
		// empty field.
		assertFalse(edit.findViewById(R.id.txtPhone).isEnabled());
		assertEquals("", text(edit, R.id.txtAge));

		type(edit, R.id.txtNickName, "新名字");
		type(edit, R.id.txtAge, "28");
		type(edit, R.id.txtCompanyName, "某公司");
		type(edit, R.id.txtUserDesc, "能干活");
		((ViewGroup) edit.findViewById(R.id.selectSex)).getChildAt(1).performClick();
		click(edit, "保存");
		waitFor("saved", edit::isFinishing);
		assertEquals("用户信息保存成功", toast());
		assertEquals("新名字", server.user(id).get("nickName"));
		assertEquals("28", server.user(id).get("age"));
		assertEquals("1", server.user(id).get("sex"));
		assertEquals("某公司", server.user(id).get("companyName"));
		// idle() lets the mine tab run its refresh, so it shows the saved nickname and
		// description.
		idle();
		assertEquals("欢迎您，新名字", text(mine, R.id.txtHeadStr));
		assertEquals("能干活", text(mine, R.id.txtUserDescStr));
	}

	@Test
	public void editProfileChecksFieldsInOrder() {
		loginApp("13900000011", "pw11", "阿飞");
		UserInfoEditActivity edit = start(UserInfoEditActivity.class, null);
		waitFor("loaded", () -> "阿飞".equals(text(edit, R.id.txtNickName)));
		// Emptying the name and then filling fields one by one shows the checks run in this order:
		// name, age, company, description.
		type(edit, R.id.txtNickName, "");
		click(edit, "保存");
		assertEquals("请输入您的姓名", toast());
		type(edit, R.id.txtNickName, "阿飞");
		click(edit, "保存");
		assertEquals("请输入您的年龄", toast());
		type(edit, R.id.txtAge, "20");
		click(edit, "保存");
		assertEquals("请输入公司名称", toast());
		type(edit, R.id.txtCompanyName, "飞飞");
		click(edit, "保存");
		assertEquals("请输入自我描述", toast());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void updateLocalUserInfoTaskRefreshesStoredUser() {
		int id = loginApp("13900000012", "pw12", "原名");
		LoginActivity any = start(LoginActivity.class, null);
		assertEquals("原名", any.getCurrentUser().getNickName());
		server.user(id).put("nickName", "服务器上的新名");
		// The task runs with any activity as its context. The wait ends once that activity's
		// current user carries the nickname now held on the server.
		new UpdateLocalUserInfoTask(any).execute();
		waitFor("refreshed", () -> "服务器上的新名".equals(any.getCurrentUser().getNickName()));
	}
}
