/*
 * Launches MainActivity under Robolectric against a StubServer on a free port and prints the port,
 * the title, the default tab page's texts and the tab bar's labels to standard output.
 */
package com.galnoren.tdb;

import android.app.Activity;
import android.view.View;

import com.galnoren.tdb.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): the host, Robolectric, brings up
 * MainActivity with its tabs against the server stand-in and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends TestBase {

	@Test
	public void start() throws Exception {
		System.out.println("服务器: " + server.getPort());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The half-second sleep gives background work started during setup time to post its
		// results before idle() runs them on the main looper.
		Thread.sleep(500);
		idle();
		Activity home = main.getLocalActivityManager().getActivity("app_default");
		System.out.println("---- " + main.getClass().getSimpleName() + " ----");
		System.out.print(text(main, R.id.txtTitle) + "\n" + shownText(home));
		// The tab bar is the parent of the first tab button, so its shown texts are the four tab
		// labels.
		System.out.print(shownText((View) main.findViewById(R.id.tabButton1).getParent()));
	}
}
