/*
 * Before each test it starts a StubServer on a free port, points SysConstant.SERVER_URL at it, and
 * clears login state and geocoder results. After each test it waits for the app's task threads,
 * drains the main looper and stops the server. Tests drive screens by visible label through view,
 * click and shownText, which walk the view tree and skip anything not VISIBLE. Results of
 * background work arrive as messages on Robolectric's paused main looper, so tests pump it with
 * idle, later and waitFor. Server data is made either in the app's own session (call, myTask,
 * openTask) or as another user through Client, which keeps its own cookie.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.galnoren.tdb.activity.MainActivity;
import com.galnoren.tdb.activity.user.LoginActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.server.StubServer;
import com.galnoren.tdb.shadows.RealTabShadows.SharedGeocoder;
import com.galnoren.tdb.task.UserLoginTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the server stand-in in the test's JVM for each test and points the app at it; helpers for
 * waiting on the app's background work and for seeding the server as other users.
 */
public abstract class TestBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take any free port; getPort then reports the one actually bound.
		server = StubServer.start(0);
		SysConstant.SERVER_URL = "http://127.0.0.1:" + server.getPort() + "/tdb/";
		// These are static fields that outlive a test in the same JVM, so each test is reset to
		// logged out against its own server.
		SysConstant.isLogin = false;
		// The results list is static and shared by every Geocoder, so addresses from an earlier
		// test's locateAt would otherwise still be answered.
		SharedGeocoder.results.clear();
	}

	/** The app's background work still running is let finish here, so that it posts into this test. */
	@After
	public void stopServer() throws InterruptedException {
		// Only threads that are instances of the app's own AsyncTask class are joined, each for at
		// most 5 s, so a stuck task slows teardown rather than blocking it.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof com.galnoren.tdb.task.AsyncTask)
				t.join(5000);
		idle();
		server.stop();
	}

	protected static void idle() {
		// Runs every message already due on the main looper; messages posted with a delay stay
		// queued until later advances the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is wall-clock time. The condition is checked right after each idle, so one
		// that already holds returns without sleeping, and the 20 ms sleep gives background
		// threads real time to finish.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** As waitFor, letting the main looper's clock run on ms each round (for steps the app posts later). */
	protected static void waitFor(String what, long ms, BooleanSupplier condition) {
		// Each round moves the looper clock on by ms before checking. Since at most about 500
		// rounds of 20 ms sleep fit in the 10 s, a call with ms = 1000 can run up to about 500 s
		// of posted work.
		waitFor(what, () -> {
			later(ms);
			return condition.getAsBoolean();
		});
	}

	/** Lets the main looper's clock run on ms, running what was posted for that time. */
	protected static void later(long ms) {
		// The looper's clock only moves through calls like this one; delayed posts never run on
		// their own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The text of the latest toast. */
	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until the latest toast reads text. */
	protected static void waitToast(String text) {
		// Compares against the latest toast only, so a toast with the same text shown earlier in
		// the test satisfies the wait at once.
		waitFor("toast " + text, () -> text.equals(toast()));
	}

	/** Presses the positive button of the latest AlertDialog. */
	protected static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click handler's posted work is run before returning.
		idle();
	}

	/** Starts the activity with the intent (null: a plain one) as the system would, through onResume. */
	protected static <T extends Activity> T start(Class<T> c, Intent i) {
		// setClass fills in the component on the given intent (changing it), so an intent taken
		// from next() is relaunched as c. setup() takes the activity through create, start, resume
		// and visible.
		return Robolectric.buildActivity(c, i == null ? null : i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	/** The intent of the next activity started, checked to open cls. */
	protected static Intent next(Class<?> cls) {
		// Each call takes the oldest recorded start off Robolectric's queue, so two calls check
		// two separate starts.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing started, wanted " + cls.getSimpleName(), i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Starts the next activity started, checked to be a cls. */
	protected static <T extends Activity> T startNext(Class<T> cls) {
		// Relaunches the recorded intent itself, so its extras reach the new activity.
		return start(cls, next(cls));
	}

	/** Clicks label on the screen and returns the intent it started, checked to open cls. */
	protected static Intent opens(Activity a, String label, Class<?> cls) {
		click(a, label);
		return next(cls);
	}

	/** Shows the tab of MainActivity behind button and returns its activity (tag: app_default, app_find, app_msg, app_setting). */
	protected static Activity tab(MainActivity main, int button, String tag) {
		main.findViewById(button).performClick();
		idle();
		// The tag must match the one MainActivity gave the tab; otherwise no activity is found and
		// the shadowOf call below fails.
		Activity page = main.getLocalActivityManager().getActivity(tag);
		// Robolectric answers getParent from its shadow, not from the parent the framework gave.
		shadowOf(page).setParent(main);
		return page;
	}

	/** The nearest clickable view at or around the first shown TextView reading label; fails with the shown texts if none. */
	protected static View view(View root, String label) {
		View v = clickable(root, label);
		if (v == null)
			throw new AssertionError("no view shows " + label + " in:\n" + shownText(root));
		return v;
	}

	/**
	 * Depth-first in child order, skipping non-visible views with their subtrees. When a
	 * TextView's text equals label exactly, the search climbs through its parents and returns the
	 * first clickable one. For example, a clickable LinearLayout holding an icon and a TextView
	 * with the label is returned rather than the TextView. If nothing up the chain is clickable,
	 * the search moves on, and with duplicate labels the earliest in tree order wins.
	 */
	private static View clickable(View v, String label) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString()))
			for (Object p = v; p instanceof View; p = ((View) p).getParent())
				if (((View) p).isClickable())
					return (View) p;
		// The instanceof test is repeated each round, so a plain View simply has no children to
		// search.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = clickable(((ViewGroup) v).getChildAt(i), label);
			if (f != null)
				return f;
		}
		return null;
	}

	/** Clicks the view showing label (see view) and runs the main looper. */
	protected static void click(View root, String label) {
		view(root, label).performClick();
		idle();
	}

	protected static void click(Activity a, String label) {
		// The decor view covers the whole window, so labels outside the content area are found as
		// well.
		click(a.getWindow().getDecorView(), label);
	}

	protected static void click(Dialog d, String label) {
		// A dialog has its own window, and its views are not under any activity's decor view.
		click(d.getWindow().getDecorView(), label);
	}

	/** Types s into the text field id. */
	protected static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	protected static void type(Dialog d, int id, String s) {
		((TextView) d.findViewById(id)).setText(s);
	}

	/** The list's rows as the list lays them out (tall enough to hold them all). */
	protected static List<View> rows(AbsListView lv) {
		// Forces a 720 x 6000 pixel exact layout so the list creates as many row views as fit.
		// Rows beyond 6000 pixels of height are not created and so are not returned.
		lv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 720, 6000);
		List<View> r = new ArrayList<View>();
		// Only the children the layout created are counted, which is why the measure and layout
		// above must come first.
		for (int i = 0; i < lv.getChildCount(); i++)
			r.add(lv.getChildAt(i));
		return r;
	}

	/** The first row showing text. */
	protected static View row(AbsListView lv, String text) {
		// Matches by substring in layout order, so the first row whose shown text contains text is
		// returned even if a later row matches it more exactly.
		for (View r : rows(lv))
			if (shownText(r).contains(text))
				return r;
		throw new AssertionError("no row " + text);
	}

	/** A row's shown texts without its date line. */
	protected static String rowText(AbsListView lv, String text) {
		// Removes one line of the form digits-digits-digits hh:mm, with optional :ss and an
		// optional trailing " 发布", so assertions do not depend on the clock.
		return shownText(row(lv, text)).replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d(:\\d\\d)?( 发布)?\n", "");
	}

	/** The values of keys, joined with |. */
	protected static String join(Map<String, Object> m, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (String k : keys)
			sb.append(sb.length() == 0 ? "" : "|").append(m.get(k));
		return sb.toString();
	}

	/** Every shown text under the view, one per line, for checking what a screen shows. */
	protected static String shownText(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// INVISIBLE and GONE views are skipped together with everything under them, so hidden
		// texts never appear.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Buttons and EditTexts are TextViews and are included too; an empty field adds no line,
		// even when it shows a hint.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	protected static String shownText(Activity activity) {
		return shownText(activity.getWindow().getDecorView());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Puts the device at a place: the last known location and what the geocoder answers for it. */
	protected static void locateAt(double lat, double lng, String province, String city, String dis, String street) {
		// The fix is stamped with the current time and registered only for the network provider.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		// Appends rather than replaces, and the Geocoder answers from the front of the list, so
		// with maxResults 1 the first locateAt in a test is the one reported.
		SharedGeocoder.results.add(SharedGeocoder.address(lat, lng, province, city, dis, street));
	}

	/** Registers a user on the server and logs the app in as that user through its own login task. */
	protected int loginApp(String tel, String pwd, String nickName) {
		int id = server.addUser(tel, pwd, nickName);
		// The LoginActivity only serves as the task's context; it is taken through pause, stop and
		// destroy once the login is done.
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		// A one-slot array lets the listener hand back its result; it is filled on the main
		// looper, which waitFor's idle calls run.
		final ActionResult[] done = new ActionResult[1];
		new UserLoginTask(c.get(), new UserLoginTask.OnLoginListener() {
			@Override
			public void onComplete(ActionResult result) {
				done[0] = result;
			}
		}).execute(tel, pwd);
		waitFor("login", () -> done[0] != null);
		if (!done[0].isSuccess())
			throw new AssertionError("login failed: " + done[0].getMessage());
		c.pause().stop().destroy();
		return id;
	}

	/** A call to the server in the app's own session (the logged-in user). */
	protected static ActionResult call(String url, String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		// Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		// Runs synchronously on the test thread through the app's own HttpUtil, not through an app
		// task.
		return ToolUtil.parseResult(HttpUtil.doPost(RuntimeEnvironment.getApplication(), url, p));
	}

	/** A task of the app's user, saved (status 1); returns its id. */
	protected static String myTask(String name, String money, String count) {
		return call("task.do?method=save", "fmName", name, "fmContent", name + "的内容", "fmPayForMoney", money, "fmPayForDesc", "元/天",
				"fmPayForJie", "0", "fmZhaopinCount", count, "fmStartDate", "2026-12-20", "fmEndDate", "2026-12-22", "fmStartTime",
				"09:00", "fmEndTime", "18:00", "fmPhone", "13800000000", "fmQQ", "", "lat", "28.2", "lng", "112.9", "province", "湖南省",
				"city", "长沙市", "dis", "岳麓区", "street", "麓山南路").getMapList().get("id");
	}

	/** A task of the app's user at 100 x 2, paid from the wallet, with one sign-up by the worker. */
	protected static String openTask(String name, Client worker) {
		String t = myTask(name, "100", "2");
		// Order matters: the task must be saved first to get an id, is then set to status 2 with
		// the given pay type, and only then gets the worker's sign-up.
		call("task.do?method=updateTaskStatus", "taskId", t, "status", "2", "payType", "zhanghu");
		sign(worker, t);
		return t;
	}

	/** Signs c up for the task. */
	protected static void sign(Client c, String taskId) {
		// Any server reply other than this exact message fails the test.
		assertEquals("报名成功", c.call("task.do?method=saveSign", "taskId", taskId).getMessage());
	}

	/** The user id of c. */
	protected static String id(Client c) {
		return c.call("user.do?method=getCurrentUserInfo").getMapList().get("id");
	}

	/** Another user's own session on the server, for making data as that user. */
	protected class Client {
		/**
		 * Holds only the first name=value part of the last Set-Cookie header, and is sent back on
		 * every later call.
		 */
		String cookie;

		/**
		 * Logging in through call stores the session cookie, so every later call on this Client
		 * acts as this user.
		 */
		public Client(String tel, String pwd, String nickName) {
			server.addUser(tel, pwd, nickName);
			call("user.do?method=doLogin", "loginName", tel, "loginPwd", pwd);
		}

		public ActionResult call(String url, String... keyValues) {
			try {
				StringBuilder body = new StringBuilder();
				// Only values are URL-encoded; keys are written as given.
				for (int i = 0; i < keyValues.length; i += 2)
					body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
							.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
				// Reads SERVER_URL at call time, so a Client only works after startServer has
				// pointed it at this test's server.
				HttpURLConnection con = (HttpURLConnection) new URL(SysConstant.SERVER_URL + url).openConnection();
				// With output enabled, HttpURLConnection sends the request as a POST.
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				if (cookie != null)
					con.setRequestProperty("Cookie", cookie);
				try (OutputStream out = con.getOutputStream()) {
					out.write(body.toString().getBytes("UTF-8"));
				}
				// Reading a response header is what sends the request and waits for the reply.
				String set = con.getHeaderField("Set-Cookie");
				if (set != null)
					cookie = set.split(";")[0];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// An HTTP error status makes getInputStream throw, which the catch below turns
				// into a test failure.
				try (InputStream in = con.getInputStream()) {
					in.transferTo(bytes);
				}
				return ToolUtil.parseResult(bytes.toString("UTF-8"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		/** A task of this user's near 28.2, 112.9, paid with payType and open for sign-ups (12-20 ~ 12-22, 周结). */
		public int openTask(String name, String money, String count, String city, String payType) {
			// Unlike the outer openTask, this one sends fmPayForJie "1", a QQ value and the given
			// city, and returns the id as an int.
			String id = call("task.do?method=save", "fmName", name, "fmContent", name + "，要能吃苦",
					"fmPayForMoney", money, "fmPayForDesc", "元/天", "fmPayForJie", "1", "fmZhaopinCount", count,
					"fmStartDate", "2026-12-20", "fmEndDate", "2026-12-22", "fmStartTime", "09:00", "fmEndTime", "18:00",
					"fmPhone", "13800000000", "fmQQ", "10000", "lat", "28.2", "lng", "112.9", "province", "湖南",
					"city", city, "dis", "岳麓区", "street", "麓山南路").getMapList().get("id");
			// The pay type comes from the caller here, instead of the outer openTask's fixed
			// "zhanghu".
			call("task.do?method=updateTaskStatus", "taskId", id, "status", "2", "payType", payType);
			return Integer.parseInt(id);
		}
	}
}
