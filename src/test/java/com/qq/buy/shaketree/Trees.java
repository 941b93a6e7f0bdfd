package com.qq.buy.shaketree;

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
import android.content.Intent;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.host.Host;
import com.qq.buy.pp.commom.model.CommonJumpUtils;
import com.qq.buy.server.Users;
import com.qq.buy.snap_up.SnapManager;
import com.qq.buy.util.LoginTokeUtil;

/** What the shake-tree tests share: the session, the jump that opens the tree, the device's sensor and display. */
class Trees {

	/** A fresh device: logged out, an accelerometer, and the app's clock as home syncs it with the server's. */
	static void freshDevice() {
		App.uk = "";
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("com.qq.buy.user", Context.MODE_PRIVATE).edit().clear().commit();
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

	/** Writes the session the way login.QQBuyLoginCallback does after a sign-in. */
	static void signIn(String uin) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.qq.buy.user", Context.MODE_PRIVATE).edit()
				.putString("f_qqbuy_login_name", uin).putString("qqbuy_login_nick_name", "树主" + uin)
				.putString("qqbuy_login_mobileKey", "mk")
				.putString("qqbuy_login_time_2", Long.toString(System.currentTimeMillis())).commit();
		App.uk = LoginTokeUtil.encode(uin, Users.lskeyOf(uin), "");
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

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** The visible texts of a view tree, joined. */
	static String text(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return String.join("|", out);
	}

	private static void collect(View v, List<String> out) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
			out.add(((TextView) v).getText().toString().trim());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The next screen asked for of that class. */
	static Intent next(Activity a, Class<?> cls) {
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}
}
