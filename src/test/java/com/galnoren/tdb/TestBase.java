package com.galnoren.tdb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnoren.tdb.activity.user.LoginActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.server.StubServer;
import com.galnoren.tdb.shadows.RealTabShadows.SharedGeocoder;
import com.galnoren.tdb.task.UserLoginTask;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

/**
 * Starts the server stand-in in the test's JVM for each test and points the app at it; helpers for
 * waiting on the app's background work and for seeding the server as other users.
 */
public abstract class TestBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		SysConstant.SERVER_URL = "http://127.0.0.1:" + server.getPort() + "/tdb/";
		SysConstant.isLogin = false;
		SharedGeocoder.results.clear();
	}

	/** The app's background work still running is let finish here, so that it posts into this test. */
	@After
	public void stopServer() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof com.galnoren.tdb.task.AsyncTask)
				t.join(5000);
		idle();
		server.stop();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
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

	/** Every shown text under the view, one per line, for checking what a screen shows. */
	protected static String shownText(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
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
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		SharedGeocoder.results.add(SharedGeocoder.address(lat, lng, province, city, dis, street));
	}

	/** Registers a user on the server and logs the app in as that user through its own login task. */
	protected int loginApp(String tel, String pwd, String nickName) {
		int id = server.addUser(tel, pwd, nickName);
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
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

	/** Another user's own session on the server, for making data as that user. */
	protected class Client {
		String cookie;

		public Client(String tel, String pwd, String nickName) {
			server.addUser(tel, pwd, nickName);
			call("user.do?method=doLogin", "loginName", tel, "loginPwd", pwd);
		}

		public ActionResult call(String url, String... keyValues) {
			try {
				StringBuilder body = new StringBuilder();
				for (int i = 0; i < keyValues.length; i += 2)
					body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
							.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
				HttpURLConnection con = (HttpURLConnection) new URL(SysConstant.SERVER_URL + url).openConnection();
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				if (cookie != null)
					con.setRequestProperty("Cookie", cookie);
				try (OutputStream out = con.getOutputStream()) {
					out.write(body.toString().getBytes("UTF-8"));
				}
				String set = con.getHeaderField("Set-Cookie");
				if (set != null)
					cookie = set.split(";")[0];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = con.getInputStream()) {
					in.transferTo(bytes);
				}
				return ToolUtil.parseResult(bytes.toString("UTF-8"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		/** A task of this user's, paid through the wallet path's payType and open for sign-ups. */
		public int openTask(String name, String money, String count, String city, double lat, double lng) {
			ActionResult r = call("task.do?method=save", "fmName", name, "fmContent", name + "的内容",
					"fmPayForMoney", money, "fmPayForDesc", "元/天", "fmPayForJie", "日结", "fmZhaopinCount", count,
					"fmStartDate", "2026-12-20", "fmEndDate", "2026-12-22", "fmStartTime", "09:00", "fmEndTime", "18:00",
					"fmPhone", "13800000000", "fmQQ", "10000", "lat", "" + lat, "lng", "" + lng, "province", "湖南",
					"city", city, "dis", "岳麓区", "street", "麓山南路");
			String id = r.getMapList().get("id");
			call("task.do?method=updateTaskStatus", "taskId", id, "status", "2", "payType", "offline");
			return Integer.parseInt(id);
		}
	}
}
