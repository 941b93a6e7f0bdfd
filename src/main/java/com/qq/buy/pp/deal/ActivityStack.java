/*
 * A single shared list of activities from the order flow. Each activity is added and removed by
 * the code that owns it, and finish closes the ones still listed.
 */
package com.qq.buy.pp.deal;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 下单流程中打开的界面，下单完成后一起关闭。
 */
public class ActivityStack {

	private static ActivityStack instance = new ActivityStack();

	private List<Activity> activities = new ArrayList<Activity>();

	private ActivityStack() {
	}

	public static ActivityStack getInstance() {
		return instance;
	}

	/**
	 * Adding does not check for duplicates, and listed activities stay referenced until they are
	 * removed or finish runs.
	 */
	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		// Removes only the first matching entry.
		activities.remove(activity);
	}

	/**
	 * 关闭记下的所有界面并清空
	 */
	public void finish() {
		for (Activity activity : activities) {
			// Activities already finishing are skipped, so finish is not called on them twice.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
