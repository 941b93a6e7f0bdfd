package com.qq.buy.host;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qq.buy.server.ShopServer;
import com.qq.buy.splash.SplashActivity;

/**
 * The app's start on this machine (see the README): starts the shop server replacement, points
 * the app's server setting at it, launches the launcher under Robolectric, runs it until the
 * splash hands over, and prints the screen it hands over to.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private static ShopServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ShopServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void start() {
		java.util.List<Activity> screens = handOverAll(Host.launch(SplashActivity.class));
		Host.runUntil(() -> false, 5000);
		// home, then on a first run the guide above it
		for (Activity screen : screens) {
			System.out.println("== " + screen.getClass().getName());
			for (String line : Host.visibleText(screen)) {
				System.out.println(line);
			}
		}
	}

	/** Runs the splash until it has started its next screens and finished; gives the top one. */
	public static Activity handOver(Activity splash) {
		java.util.List<Activity> screens = handOverAll(splash);
		return screens.isEmpty() ? null : screens.get(screens.size() - 1);
	}

	/** Runs the splash until it has started its next screens and finished; gives them in order. */
	public static java.util.List<Activity> handOverAll(Activity splash) {
		if (!Host.runUntil(splash::isFinishing, 20000)) {
			throw new IllegalStateException("the splash did not hand over");
		}
		// The host hands back the newest request first; the screens start in the order asked.
		java.util.LinkedList<Intent> asked = new java.util.LinkedList<Intent>();
		for (Intent next = shadowOf(splash).getNextStartedActivity(); next != null; next = shadowOf(splash).getNextStartedActivity()) {
			asked.addFirst(next);
		}
		java.util.List<Activity> screens = new java.util.ArrayList<Activity>();
		for (Intent next : asked) {
			screens.add(Host.start(next));
		}
		return screens;
	}
}
