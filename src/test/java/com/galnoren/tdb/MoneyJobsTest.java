/*
 * Covers paying for a task, the wallet list, withdrawals, points and recharges. Money is seeded
 * with direct server calls, the app's screens are driven, and then the server's users, tasks,
 * accounts and cashes are checked as two-decimal strings. PayTask.setPaid decides whether an
 * Alipay call reports success, so tests that need a paid answer switch it on. The helpers at the
 * end build the pay and withdraw screens and read the list header, which every list here keeps as
 * its row 0.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.galnoren.tdb.activity.MainActivity;
import com.galnoren.tdb.activity.user.UserAccountActivity;
import com.galnoren.tdb.activity.user.UserCashActivity;
import com.galnoren.tdb.activity.user.UserIntegralActivity;
import com.galnoren.tdb.activity.user.UserRechargeActivity;
import com.galnoren.tdb.activity.util.PayActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Jobs 10, 28-31: paying for a task, the wallet, withdrawing, points and recharging. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest extends TestBase {

	/**
	 * PayTask's paid flag is static and outlives a single test, so it is reset after each one and
	 * every test starts with Alipay unpaid.
	 */
	@After
	public void unpaid() {
		PayTask.setPaid(false);
	}

	@Test
	public void payForATaskFromTheWalletOpensItForSignUps() {
		int me = loginApp("13900000001", "123456", "老板");
		recharge(me, "300");
		String t = myTask("搬家具", "100", "2");
		PayActivity p = payScreen(t);
		// The pay screen loads the balance asynchronously; 300 was recharged just before.
		waitFor("the balance", 100, () -> text(p, R.id.txtAccount).equals("您的账户余额是：300.00"));
		// The amount due is the pay times the head count, 100 × 2 = 200.00.
		assertEquals("支付项目：搬家具|200.00", text(p, R.id.txtTitle) + "|" + text(p, R.id.txtMoney));
		// The option views are found by tag: zhanghu is the wallet, offline is pay offline, and
		// Alipay is the default.
		p.getWindow().getDecorView().findViewWithTag("zhanghu").performClick();
		assertEquals(View.GONE, p.findViewById(R.id.imgSelect1).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.imgSelect2).getVisibility());
		click(p, "确认支付");
		// Accepts the confirmation dialog that a wallet payment asks for.
		confirm();
		waitFor("paid", 100, p::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		// A paid task moves from status 1 to 2 and records how it was paid.
		assertEquals("2|zhanghu", join(server.task(1), "status", "payType"));
		// 300 - 200 leaves 100.00.
		assertEquals("100.00", server.user(me).get("account").toString());
		// A payment is stored as an account row of type jian with the amount and the task name.
		assertEquals("jian|200.00|搬家具", join(last(), "type", "money", "desc"));
	}

	@Test
	public void offlinePayOpensTheTaskWithoutMovingMoney() {
		int me = loginApp("13900000001", "123456", "老板");
		PayActivity p = payScreen(myTask("搬家具", "100", "2"));
		p.getWindow().getDecorView().findViewWithTag("offline").performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.imgSelect3).getVisibility());
		click(p, "确认支付");
		confirm();
		waitFor("paid", 100, p::isFinishing);
		// Paying offline still opens the task, but moves no money and writes no account row.
		assertEquals("2|offline", join(server.task(1), "status", "payType"));
		assertEquals("0.00", server.user(me).get("account").toString());
		assertTrue(server.accounts.isEmpty());
	}

	@Test
	public void walletPayAboveTheBalanceIsRefused() {
		int me = loginApp("13900000001", "123456", "老板");
		recharge(me, "100");
		String t = myTask("搬家具", "100", "2");
		PayActivity p = payScreen(t);
		// The balance is 100 while 200 is due.
		waitFor("the balance", 100, () -> text(p, R.id.txtAccount).equals("您的账户余额是：100.00"));
		p.getWindow().getDecorView().findViewWithTag("zhanghu").performClick();
		click(p, "确认支付");
		// The shortfall is caught before any confirmation dialog, so none is shown and the task
		// and balance are unchanged.
		assertEquals("账户余额不足", toast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("1|100.00", server.task(1).get("status") + "|" + server.user(me).get("account"));
	}

	@Test
	public void alipayUnpaidShowsFailureAndOnlyAPaidAnswerOpensTheTask() {
		loginApp("13900000001", "123456", "老板");
		String t = myTask("搬家具", "100", "2");
		PayActivity p = payScreen(t);
		// Only waits for the balance line, so the default Alipay option stays selected.
		waitFor("the balance", 100, () -> text(p, R.id.txtAccount).startsWith("您的账户余额是"));
		click(p, "确认支付");
		// With paid off, the Alipay attempt fails and changes neither the task nor the accounts.
		waitFor("the failure", 100, () -> "支付失败".equals(toast()));
		assertEquals("1", server.task(1).get("status"));
		assertTrue(server.accounts.isEmpty());
		// A second attempt on the same screen succeeds once the SDK answers paid.
		PayTask.setPaid(true);
		click(p, "确认支付");
		waitFor("paid", 100, p::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals("2|alipay", join(server.task(1), "status", "payType"));
		assertEquals("jian|200.00|搬家具", join(last(), "type", "money", "desc"));
	}

	@Test
	public void walletShowsTheBalanceAndItsRowsAPageAtATime() {
		int me = loginApp("13900000001", "123456", "老板");
		recharge(me, "100");
		// Twenty payments of 1.50 take 30 from the 100 recharged, leaving 70.00. With the recharge
		// row that makes 21 account rows: a first page of 20 and one left over.
		for (int i = 1; i <= 20; i++)
			call("account.do?method=payForAccount", "money", "1.5", "rechargeKey", "" + me * 1997, "desc", "付款" + i, "orderNo", "T" + i);
		UserAccountActivity a = start(UserAccountActivity.class, null);
		AbsListView lv = a.findViewById(R.id.listView);
		waitFor("the first page", 100, () -> ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount() == 20
				&& "70.00".equals(head(lv, R.id.txtAccount)));
		// The newest row comes first, and a payment is labelled 支出.
		assertEquals("付款20\n￥1.50\n支出\n", rowText(lv, "付款20"));
		waitFor("the rest counted", 100, () -> "上拉加载剩余1条数据".equals(text(a, R.id.loadstate_tv)));
		// The recharge and withdraw buttons live in the header row.
		rows(lv).get(0).findViewById(R.id.btnChongZhi).performClick();
		next(UserRechargeActivity.class);
		rows(lv).get(0).findViewById(R.id.btnTiXian).performClick();
		next(UserCashActivity.class);
	}

	@Test
	public void withdrawLowersTheBalanceAndListsTheRequest() {
		int me = loginApp("13900000001", "123456", "老板");
		recharge(me, "100");
		UserCashActivity c = cashScreen();
		AbsListView lv = c.findViewById(R.id.listView);
		((TextView) rows(lv).get(0).findViewById(R.id.txtMoney)).setText("40");
		rows(lv).get(0).findViewById(R.id.btnChongZhi).performClick();
		// 100 - 40 leaves 60.00, and the new request appears below the header as still being
		// processed.
		waitFor("the request listed", 100, () -> "60.00".equals(head(lv, R.id.txtAccount)) && rows(lv).size() > 1
				&& shownText(lv).contains("正在处理"));
		assertEquals("提现申请成功，等待后台人工处理", toast());
		assertEquals("申请已提交，等待后台人工处理\n￥40.00\n正在处理\n", rowText(lv, "正在处理"));
		// Status 1 on the cash row marks a request still waiting to be handled.
		assertEquals("60.00|40.00|1", server.user(me).get("account") + "|" + join(server.cashes.get(0), "money", "status"));
	}

	@Test
	public void withdrawNeedsAnAmountAndNoMoreThanTheBalance() {
		int me = loginApp("13900000001", "123456", "老板");
		recharge(me, "100");
		UserCashActivity c = cashScreen();
		AbsListView lv = c.findViewById(R.id.listView);
		// No amount is typed, so the tip comes at once.
		rows(lv).get(0).findViewById(R.id.btnChongZhi).performClick();
		assertEquals("请输入提现金额", toast());
		((TextView) rows(lv).get(0).findViewById(R.id.txtMoney)).setText("150");
		rows(lv).get(0).findViewById(R.id.btnChongZhi).performClick();
		// Unlike the empty-amount tip, this refusal is waited for. Balance and cash requests stay
		// untouched.
		waitFor("the refusal", 100, () -> "账户余额不足".equals(toast()));
		assertEquals("100.00", server.user(me).get("account").toString());
		assertTrue(server.cashes.isEmpty());
	}

	@Test
	public void pointsShowTheTotalAndItsRows() {
		loginApp("13900000001", "123456", "老板");
		Client w = new Client("13900000002", "123456", "小王");
		String t = openTask("搬家具", w);
		// Starting and then ending the task with fuwuStatus 0 earns the poster 10 points, shown as
		// the header total and as one 增加 row.
		call("task.do?method=doStartTask", "taskId", t, "userIds", id(w));
		call("task.do?method=doEndTask", "taskId", t, "signUser", id(w), "fuwuStatus", "0");
		UserIntegralActivity a = start(UserIntegralActivity.class, null);
		AbsListView lv = a.findViewById(R.id.listView);
		waitFor("the points", 100, () -> "10".equals(head(lv, R.id.txtScore)) && rows(lv).size() > 1 && shownText(lv).contains("增加"));
		assertEquals("完成任务\n10\n增加\n", rowText(lv, "增加"));
	}

	@Test
	public void rechargeByAlipayFailsUnpaidAndRaisesTheBalanceWhenPaid() {
		int me = loginApp("13900000001", "123456", "老板");
		UserRechargeActivity r = start(UserRechargeActivity.class, null);
		click(r, "立即充值");
		// No amount is chosen, so nothing is attempted.
		assertEquals("请选择充值金额", toast());
		click(r, "100元");
		click(r, "立即充值");
		// With Alipay unpaid the 100 yuan recharge fails and the balance stays 0.00.
		waitFor("the failure", 100, () -> "支付失败".equals(toast()));
		assertEquals("0.00", server.user(me).get("account").toString());
		PayTask.setPaid(true);
		click(r, "其他金额");
		// Choosing 其他金额 enables the custom amount field.
		assertTrue(r.findViewById(R.id.txtCustMoney).isEnabled());
		type(r, R.id.txtCustMoney, "25");
		click(r, "立即充值");
		waitFor("recharged", 100, r::isFinishing);
		assertEquals("充值成功", toast());
		assertEquals("25.00", server.user(me).get("account").toString());
		// A recharge is stored as an account row of type jia.
		assertEquals("jia|25.00|充值", join(last(), "type", "money", "desc"));
	}

	@Test
	public void rechargeBeforeAnyLoginOpensAndFailsUnpaid() {
		// No login at all. The recharge screen is opened from the fourth tab's entry and fails
		// like any unpaid attempt.
		Activity mine = tab(start(MainActivity.class, null), R.id.tabButton4, "app_setting");
		UserRechargeActivity r = start(UserRechargeActivity.class, opens(mine, "账户充值", UserRechargeActivity.class));
		click(r, "100元");
		click(r, "立即充值");
		waitFor("the failure", 100, () -> "支付失败".equals(toast()));
		assertFalse(r.isFinishing());
	}

	/**
	 * rechargeKey is derived from the user id as me * 1997, so user 1 sends 1997. The call must
	 * succeed or the test stops here.
	 */
	static void recharge(int me, String money) {
		assertTrue(call("account.do?method=recharge", "orderNo", "C1", "money", money, "rechargeKey", "" + me * 1997).isSuccess());
	}

	/** The pay screen with the extras the release form and my tasks put. */
	static PayActivity payScreen(String taskId) {
		// The money extra is the server's own countPayMoney message for the task, e.g. 100 × 2
		// gives 200.00.
		return start(PayActivity.class, new Intent().putExtra("title", "搬家具").putExtra("money", call("task.do?method=countPayMoney", "taskId", taskId).getMessage())
				.putExtra("taskId", taskId));
	}

	/**
	 * Expects a balance of 100.00, so it must follow recharge(me, "100").
	 */
	static UserCashActivity cashScreen() {
		UserCashActivity c = start(UserCashActivity.class, null);
		assertEquals("余额提现", text(c, R.id.txtTitle));
		waitFor("the balance", 100, () -> "100.00".equals(head(c.findViewById(R.id.listView), R.id.txtAccount)));
		return c;
	}

	/** A text in the list's header. */
	static String head(AbsListView lv, int id) {
		// Row 0 is the list header, which holds the balance or points total and the action
		// buttons.
		return ((TextView) rows(lv).get(0).findViewById(id)).getText().toString();
	}

	Map<String, Object> last() {
		// Most recent account row, since new rows are appended at the end.
		return server.accounts.get(server.accounts.size() - 1);
	}
}
