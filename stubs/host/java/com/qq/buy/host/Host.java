package com.qq.buy.host;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The host's part of running the app under Robolectric, which stands in for the Android system:
 * it launches screens with the Intents the system would use, starts the screens the app asks
 * for, runs the main thread's clock, and reads what a screen shows. Used by the start and the tests.
 */
public class Host {

	/** Launches the app's launcher screen the way the system does. */
	public static Activity launch(Class<? extends Activity> launcher) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName("com.qq.buy", launcher.getName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** Starts a screen with the given Intent, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next screen that the given one asked for, started; or null when it asked for none. */
	public static Activity startNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : start(next);
	}

	/**
	 * Runs the main thread, letting its clock and the background tasks go on, until the condition
	 * holds or the bound of real time passes. Returns whether it holds.
	 */
	public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** The texts a screen shows, top to bottom, then left to right. */
	public static List<String> visibleText(Activity activity) {
		List<View> views = new ArrayList<View>();
		collect(activity.getWindow().getDecorView(), views);
		Collections.sort(views, (a, b) -> {
			int[] pa = new int[2], pb = new int[2];
			a.getLocationOnScreen(pa);
			b.getLocationOnScreen(pb);
			return pa[1] != pb[1] ? pa[1] - pb[1] : pa[0] - pb[0];
		});
		List<String> texts = new ArrayList<String>();
		for (View v : views) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				texts.add(t.toString().trim());
			}
		}
		return texts;
	}

	private static void collect(View v, List<View> into) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			into.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), into);
			}
		}
	}
}
