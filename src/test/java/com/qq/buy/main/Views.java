package com.qq.buy.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.qq.buy.App;
import com.qq.buy.server.Users;
import com.qq.buy.util.LoginTokeUtil;
import com.qq.buy.util.Util;

/** Test helpers of the home, topic and jump tests: finding and tapping views, signing in, going offline. */
public class Views {

	/** The shown view whose text is exactly this, or null. */
	public static TextView text(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView found = text(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static TextView text(Activity a, String text) {
		return text(a.getWindow().getDecorView(), text);
	}

	/** Taps the text the user sees: the first view showing it that, or whose holder, listens for taps. */
	public static void tap(Activity a, String text) {
		View v = tappable(a.getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("not shown or not tappable: " + text);
		}
		Util.lastClickTime = 0;
		v.performClick();
	}

	private static View tappable(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
			for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.hasOnClickListeners()) {
					return v;
				}
			}
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = tappable(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The screen the activity asked for last, or null. */
	public static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Writes the session the way login.QQBuyLoginCallback does after a sign-in. */
	public static void signIn(String uin) {
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("com.qq.buy.user", Context.MODE_PRIVATE).edit().putString("f_qqbuy_login_name", uin)
				.putString("qqbuy_login_nick_name", uin).putString("qqbuy_login_mobileKey", "mk")
				.putString("qqbuy_login_time_2", Long.toString(System.currentTimeMillis())).commit();
		App.uk = LoginTokeUtil.encode(uin, Users.lskeyOf(uin), "");
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (online) {
			shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
					android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
					android.net.NetworkInfo.State.CONNECTED));
		} else {
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}
}
