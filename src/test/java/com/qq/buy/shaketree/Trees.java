package com.qq.buy.shaketree;

import static com.qq.buy.TestSupport.shownViews;
import static com.qq.buy.TestSupport.signIn;
import static com.qq.buy.TestSupport.signOut;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.qq.buy.host.Host;
import com.qq.buy.pp.commom.model.CommonJumpUtils;
import com.qq.buy.snap_up.SnapManager;

/** What the shake-tree tests share: a fresh device, the jump that opens the tree, the device's sensor and display. */
class Trees {

	/** A fresh device: logged out, an accelerometer, and the app's clock as home syncs it with the server's. */
	static void freshDevice() {
		signOut();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		setAppClock(System.currentTimeMillis() / 1000);
	}

	/**
	 * Sets the app's clock (SnapManager's, which signs the join) as home does from snapup/getTime.
	 * Its one-second ticker is stopped: the looper's clock, which the ticker follows, is not the
	 * wall clock here and leaps ahead while an animation runs (the loading bee turns for hours).
	 */
	static void setAppClock(long seconds) {
		SnapManager.getInstantce().setCurrentTime(seconds);
		((CountDownTimer) ReflectionHelpers.getField(SnapManager.getInstantce(), "timer")).cancel();
	}

	/** Opens the tree through a jump string naming its class, as home, topic and message jumps do. */
	static ShakeTreeActivity open() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		CommonJumpUtils.goActivity(from, ShakeTreeActivity.class.getName());
		return (ShakeTreeActivity) Host.startNext(from);
	}

	/** Opens the tree logged in and waits for the query's tip. */
	static ShakeTreeActivity openAs(String uin, String tip) {
		signIn(uin);
		ShakeTreeActivity tree = open();
		assertTrue(tip, Host.runUntil(() -> tips(tree).contains(tip), 8000));
		return tree;
	}

	static String tips(ShakeTreeActivity tree) {
		return text(tree.findViewById(com.qq.buy.R.id.tips));
	}

	/** Shakes the phone: a jolt between still readings, then the display draws the tree until its swing ends. */
	static void shake(ShakeTreeActivity tree) throws InterruptedException {
		SensorManager sm = (SensorManager) tree.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (float[] v : new float[][] { { 0, 0, 9.8f }, { 40, 30, 9.8f }, { 40, 30, 9.8f } }) {
			Thread.sleep(90);
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(v).build());
		}
		drawUntilStill(tree);
	}

	/** The display: draws the tree's frames, one each 120 ms, until it stands still again. */
	static void drawUntilStill(ShakeTreeActivity tree) throws InterruptedException {
		TreeView tv = tree.mTreeView;
		Canvas c = new Canvas();
		for (int i = 0; i < 40 && tv.getDo() != 0; i++) {
			tv.draw(c);
				Thread.sleep(120);
			Host.runUntil(() -> true, 0);
			}
	}

	/** Taps the tree area once the dropped gift waits to be opened. */
	static void openGift(ShakeTreeActivity tree) {
		View rl = tree.findViewById(com.qq.buy.R.id.shakeTreeViewRL);
		assertTrue("gift to open; tip: " + tips(tree), Host.runUntil(rl::hasOnClickListeners, 8000));
		rl.performClick();
	}

	/** The visible texts of a view tree, joined. */
	static String text(View v) {
		List<String> out = new ArrayList<String>();
		if (v != null) {
			for (View t : shownViews(v, x -> x instanceof TextView && ((TextView) x).getText().toString().trim().length() > 0)) {
				out.add(((TextView) t).getText().toString().trim());
			}
		}
		return String.join("|", out);
	}
}
