/*
 * Renders a flash-sale countdown that ticks once a second and moves a sale from not started (2) to
 * in progress (1) to ended (3). setTimeAndStart(Snap) seeds the remaining seconds and status from
 * the SnapManager clock, installs the reminder click, applies the current style and starts a
 * one-second ticker. Each tick runs setTime(), which styles the view, lets checkStatus() switch
 * phase when the count reaches 1, decrements the count and paints it as two-digit hours, minutes
 * and seconds. Transitions are reported to a CountDownHandler, and reminder membership is kept as
 * a "|"-delimited string in SharedPreferences.
 */
package com.qq.buy.snap_up;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.util.Util;

import java.util.Calendar;
import java.util.regex.Pattern;

public class CountDown extends LinearLayout {

	private CountDownTimer timer;
	/**
	 * Mirrors whether the current commodity id is in the stored reminder list; setClock() sets it
	 * and the click handler flips it.
	 */
	private boolean isClocked = false;
	/**
	 * Seconds left in the current phase; every tick lowers it by one before painting.
	 */
	private long time = 0;
	/**
	 * Sale start on the SnapManager clock, kept for the start-time text of setUnstartMore().
	 */
	private long startTime = 0;
	/**
	 * Sale length in seconds; loaded into time when a not-started sale begins. For example, start
	 * 1000 and end 1600 give 600.
	 */
	private long during = 0;
	// 2: not started, 1: in progress, 3: ended
	private int status = 2;
	/**
	 * Suffix appended to the label texts; PopUpView replaces it.
	 */
	private String slo = "抢";
	private TextView preSnap = null;
	private LinearLayout timeOutter = null;
	private TextView labelView = null;
	private TextView hour1 = null;
	private TextView hour2 = null;
	private TextView minute1 = null;
	private TextView minute2 = null;
	private TextView second1 = null;
	private TextView second2 = null;
	private TextView seperator1 = null;
	private TextView seperator2 = null;
	private TextView seperator3 = null;
	private CountDownHandler countDownHandler;
	/**
	 * Selects popup styling; every tick reads it, so set it before starting a count.
	 */
	private boolean insidePopview = false;
	private ImageView snapClock = null;
	private TextView seperator4 = null;
	private SnapListResult.Snap snap;
	private ClockPressCallBack clockPressCallBack;

	private final static String NAME_OF_SNAP = "name_of_snap";
	private final static String ITEMCODE = "itemcode";

	public CountDown(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.count_down_layout, this);
		labelView = (TextView) findViewById(R.id.label);
		preSnap = (TextView) findViewById(R.id.preSnap);
		timeOutter = (LinearLayout) findViewById(R.id.timeOutter);
		hour1 = (TextView) findViewById(R.id.hour1);
		hour2 = (TextView) findViewById(R.id.hour2);
		minute1 = (TextView) findViewById(R.id.minute1);
		minute2 = (TextView) findViewById(R.id.minute2);
		second1 = (TextView) findViewById(R.id.second1);
		second2 = (TextView) findViewById(R.id.second2);
		seperator1 = (TextView) findViewById(R.id.seperator1);
		seperator2 = (TextView) findViewById(R.id.seperator2);
		seperator3 = (TextView) findViewById(R.id.seperator3);
		snapClock = (ImageView) findViewById(R.id.snapClock);
		seperator4 = (TextView) findViewById(R.id.seperator4);

	}

	/**
	 * Sets the count directly without touching status, so the phase stays as it was (2 on a fresh
	 * view), then restarts the ticker.
	 */
	public void setTimeAndStart(long time) {
		this.time = time;
		startTime();
	}

	/**
	 * 区分内嵌UI和非内嵌UI
	 * @param insidePopview 内嵌为true
	 */
	public void setInsidePopview(boolean insidePopview) {
		this.insidePopview = insidePopview;
	}

	/**
	 * Order matters: setTime(snap) must fill time and status before setClock() and checkStatus()
	 * read them. checkStatus() runs once here so style and any due transition apply before the
	 * ticker starts. A null snap leaves the view untouched.
	 */
	public void setTimeAndStart(SnapListResult.Snap snap) {
		if (snap == null) {
			return;
		}
		this.snap = snap;
		setTime(snap);
		setClock();
		checkStatus();
		startTime();
	}

	/**
	 * Cancelling first keeps a single ticker alive; each extra live timer would call setTime() and
	 * decrement the count again every second.
	 */
	private void startTime() {
		if (timer != null) {
			timer.cancel();
		}
		// The Long.MAX_VALUE duration makes this an open-ended one-second ticker. It is stopped
		// only by cancel() here, in setEnd() or in destroy(), so onFinish has no work.
		timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				setTime();
			}

			@Override
			public void onFinish() {
			}
		};
		timer.start();
	}

	public void setTime(SnapListResult.Snap snap) {
		startTime = snap.startTime;
		status = snap.currentStatus;
		during = snap.endTime - snap.startTime;
		// Uses the SnapManager clock, not the device clock. With start 1000 and now 900, time is
		// 100. While running, time is end minus now. When now equals startTime exactly on a
		// not-started sale, time is 1 so the start fires at once. Otherwise, when now equals
		// startTime or the sale is over, time is 0.
		if (SnapManager.getInstantce().getCurrentTime() < snap.startTime) {
			time = snap.startTime - SnapManager.getInstantce().getCurrentTime();
		} else if (SnapManager.getInstantce().getCurrentTime() == snap.startTime
				&& status == 2) {
			time = 1;
		} else if (SnapManager.getInstantce().getCurrentTime() > snap.startTime
				&& snap.endTime > SnapManager.getInstantce().getCurrentTime()) {
			time = snap.endTime - SnapManager.getInstantce().getCurrentTime();
		} else {
			time = 0;
		}
	}

	/**
	 * Repaints at once with the given count. setTime() decrements before painting, so passing 61
	 * shows one minute.
	 */
	public void setTime(long time) {
		this.time = time;
		setTime();
	}

	public void setLabelVisible(boolean isVisible) {
		if (isVisible) {
			labelView.setVisibility(View.VISIBLE);
		} else {
			labelView.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns one more than the stored count: a stored 59 gives 60.
	 */
	protected long getTime() {
		return time + 1;
	}

	private void setTime() {
		// Outside the popup, a sale more than 3600 s away shows its start clock time instead of
		// digits. This branch still decrements time.
		if (status == 2 && time > 60 * 60
				&& !insidePopview) {
			setUnstartMore();
			time--;
		} else {
			// Digit mode is reapplied on every tick, so the text line of setUnstartMore() gives
			// way to digits once the count drops to 3600.
			showTimePanel();
			// Outside the popup, hours are hidden and unit characters replace the separators. With
			// at most 3600 left, the decrement gives 3599, shown as 59 and 59, so no hour digit is
			// lost. For a running sale, checkStatus() -> setStart() overrides these settings later
			// in the same tick.
			if (!insidePopview) {
				hour1.setVisibility(View.GONE);
				hour2.setVisibility(View.GONE);
				seperator1.setVisibility(View.GONE);
				seperator2.setText("分");
				seperator3.setText("秒");
			}

			if (insidePopview) {
				setUnstartInsidePopview();
			}

			// Must run before the decrement because transitions fire only at exactly 1. A
			// not-started count of 1 becomes in progress with during, so 600 is shown as 599 in
			// the same tick.
			checkStatus();
			time--;
			// Keeps the display at zero when time was already 0, as setTime(snap) leaves it for a
			// finished sale.
			if (time < 0) {
				time = 0;
			}
			// Worked split: 3725 gives hour 1, minute 2 and second 5.
			int second = (int) (time % 60);
			int minute = (int) (time / 60 % 60);
			int hour = (int) (time / 60 / 60);
			showTime(hour, minute, second);
		}
	}

	private void showTime(int hour, int minute, int second) {
		setTimeValue(hour1, hour2, hour);
		setTimeValue(minute1, minute2, minute);
		setTimeValue(second1, second2, second);
	}

	/**
	 * Writes the tens and units of val into two digit views, so 7 shows as 0 and 7.
	 */
	private void setTimeValue(TextView tv1, TextView tv2, int val) {
		tv1.setText(String.valueOf(val / 10));
		tv2.setText(String.valueOf(val % 10));
	}

	/**
	 * Only a count of exactly 1 triggers a transition, and the handler then receives the new
	 * status. In the ended phase outside the popup, setEnd() cancels the ticker and time is pinned
	 * to 1. Inside the popup, the ended phase changes nothing.
	 */
	private void checkStatus() {
		if (status == 2) {
			if (time == 1) {
				// Refills the count with the sale length, so the same counter drives the
				// in-progress phase.
				time = during;
				status = 1;
				if (countDownHandler != null) {
					countDownHandler.handler(status);
				}
			}
			if (insidePopview) {
				setUnstartInsidePopview();
			} else {
				setUnstart();
			}
		} else if (status == 1) {
			if (time == 1) {
				status = 3;
				if (countDownHandler != null) {
					countDownHandler.handler(status);
				}
			}
			// Inside the popup, the running phase keeps the styling that setTime() applies through
			// setUnstartInsidePopview().
			if (!insidePopview) {
				setStart();
			}
		} else {
			if (!insidePopview) {
				setEnd();
				time = 1;
			}
		}
	}

	/**
	 * Switches to the text line that shows the start from Util.getTimeArray(startTime), joining
	 * its first two entries with a colon. When that returns null, nothing on screen changes.
	 */
	private void setUnstartMore() {
		String[] timeArr = Util.getTimeArray(startTime);
		if (timeArr != null) {
			setBackgroundColor(getResources().getColor(R.color.clock_unstart));
			showPanel();
			snapClock.setVisibility(View.VISIBLE);
			seperator4.setVisibility(View.VISIBLE);
			preSnap.setTextColor(getResources().getColorStateList(R.color.white));
			preSnap.setText("今日" + timeArr[0] + ":" + timeArr[1] + "开"
					+ slo);
		}
	}

	/**
	 * Not-started styling for the list view; it shows the clock icon that the reminder click
	 * refers to.
	 */
	private void setUnstart() {
		setBackgroundColor(getResources().getColor(R.color.clock_unstart));
		labelView.setText("距离开" + slo);
		ColorStateList color = getResources().getColorStateList(R.color.white);
		seperator1.setTextColor(color);
		seperator2.setTextColor(color);
		ColorStateList textColor = getResources().getColorStateList(
				R.color.label);
		minute1.setTextColor(textColor);
		minute2.setTextColor(textColor);
		second1.setTextColor(textColor);
		second2.setTextColor(textColor);
		hour1.setTextColor(textColor);
		hour2.setTextColor(textColor);
		snapClock.setVisibility(View.VISIBLE);
		seperator4.setVisibility(View.VISIBLE);
	}

	/**
	 * Running styling: it drops the click listener so reminders can no longer be toggled and hides
	 * the clock. It restores the hour digits and colon that setTime() hid or replaced earlier in
	 * the same tick, and hides the last separator.
	 */
	private void setStart() {
		setOnClickListener(null);
		snapClock.setVisibility(View.GONE);
		seperator4.setVisibility(View.GONE);
		hour1.setVisibility(View.VISIBLE);
		hour2.setVisibility(View.VISIBLE);
		seperator1.setVisibility(View.VISIBLE);
		seperator2.setText(":");
		seperator3.setVisibility(View.GONE);

		setBackgroundColor(getResources().getColor(R.color.clock_start));
		labelView.setText("剩余时间");
		ColorStateList color = getResources().getColorStateList(R.color.white);
		seperator1.setTextColor(color);
		seperator2.setTextColor(color);
		ColorStateList textColor = getResources().getColorStateList(
				R.color.label);
		minute1.setTextColor(textColor);
		minute2.setTextColor(textColor);
		second1.setTextColor(textColor);
		second2.setTextColor(textColor);
		hour1.setTextColor(textColor);
		hour2.setTextColor(textColor);
	}

	/**
	 * Public so callers can force the final state. Cancelling the ticker means no later setTime()
	 * call replaces the ended text.
	 */
	public void setEnd() {
		showPanel();
		setOnClickListener(null);
		snapClock.setVisibility(View.GONE);
		seperator4.setVisibility(View.GONE);
		preSnap.setText("已结束");
		preSnap.setTextColor(getResources().getColorStateList(
				R.color.label_light_light));
		if (timer != null) {
			timer.cancel();
		}
		setBackgroundColor(getResources().getColor(R.color.clock_end));
	}

	/**
	 * Popup styling shared by the not-started and running phases; it hides the label and the
	 * reminder icon.
	 */
	private void setUnstartInsidePopview() {
		setBackgroundColor(getResources().getColor(R.color.translucent));
		labelView.setVisibility(View.GONE);
		hour1.setBackgroundResource(R.drawable.outter_gray);
		hour2.setBackgroundResource(R.drawable.outter_gray);
		minute1.setBackgroundResource(R.drawable.outter_gray);
		minute2.setBackgroundResource(R.drawable.outter_gray);
		second1.setBackgroundResource(R.drawable.outter_gray);
		second2.setBackgroundResource(R.drawable.outter_gray);
		ColorStateList color = getResources().getColorStateList(R.color.label);
		seperator1.setTextColor(color);
		seperator2.setTextColor(color);
		ColorStateList textColor = getResources().getColorStateList(
				R.color.white);
		minute1.setTextColor(textColor);
		minute2.setTextColor(textColor);
		second1.setTextColor(textColor);
		second2.setTextColor(textColor);
		hour1.setTextColor(textColor);
		hour2.setTextColor(textColor);
		snapClock.setVisibility(View.GONE);
		seperator4.setVisibility(View.GONE);
	}

	public void setCountDownHandler(CountDownHandler countDownHandler) {
		this.countDownHandler = countDownHandler;
	}

	/**
	 * Receives the new status after each transition: 1 when a not-started count reaches 1, and 3
	 * when a running count reaches 1.
	 */
	public interface CountDownHandler {
		public void handler(int status);
	}

	/**
	 * Stops the ticker so no further ticks touch the view after it is discarded.
	 */
	public void destroy() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Digit mode: hides the text line and clock icon, and shows the label and digits.
	 */
	private void showTimePanel() {
		snapClock.setVisibility(View.GONE);
		seperator4.setVisibility(View.GONE);
		labelView.setVisibility(View.VISIBLE);
		timeOutter.setVisibility(View.VISIBLE);
		preSnap.setVisibility(View.GONE);
	}

	/**
	 * Text mode, the reverse of showTimePanel(); used for the start-time line and the ended text.
	 */
	private void showPanel() {
		labelView.setVisibility(View.GONE);
		timeOutter.setVisibility(View.GONE);
		preSnap.setVisibility(View.VISIBLE);
	}

	public void setSlo(String slo) {
		this.slo = slo;
	}

	/**
	 * The stored reminder list holds "|id" entries, and membership is an exact "|id" entry match.
	 * The click handler is reinstalled on every setTimeAndStart(Snap).
	 */
	private void setClock() {
		if ((readSnap() + "|").contains("|" + snap.commodityId + "|")) {
			snapClock.setImageResource(R.drawable.clock_press);
			isClocked = true;
		} else {
			snapClock.setImageResource(R.drawable.clock);
			isClocked = false;
		}

		// Each call replaces the previous listener, so the handler always works on the snap passed
		// most recently.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a ClockPressCallBack, clicks do nothing.
				if (clockPressCallBack != null) {
					AlarmManager am = (AlarmManager) getContext()
							.getSystemService(Context.ALARM_SERVICE);
					Intent it = new Intent(getContext(),
							SnapAlarmReceiver.class);
					it.putExtra("snap", snap);
					// The request code is the snap's hash code, so the same snap object yields a
					// matching PendingIntent when its reminder is cancelled.
					PendingIntent pi = PendingIntent.getBroadcast(getContext(),
							snap.hashCode(), it,
							PendingIntent.FLAG_CANCEL_CURRENT);
					long now = SnapManager.getInstantce().getCurrentTime();
					// Reminders can be toggled only while more than 180 seconds remain before the
					// start, because the alarm is set 180 seconds early.
					if (snap.startTime - now > 3 * 60) {
						if (isClocked) {
							clockPressCallBack.showMishu("已为您取消提醒,可以再次点击添加备忘");
							// Removes every "|id" entry followed by a delimiter or the end of the
							// string. With "|12|123" and id 12 the result is "|123", so the longer
							// id is left alone.
							String newStr = readSnap().replaceAll(
									"\\|" + Pattern.quote(snap.commodityId) + "(?=\\||$)", "");
							writeSnapIm(newStr);
							snapClock.setImageResource(R.drawable.clock);
							am.cancel(pi);
							isClocked = false;
						} else {
							// The alarm runs on the device clock, so the wait measured on the
							// SnapManager clock is added to local time. Start 10000, SnapManager
							// now 9000 and local now 9010 give 1000 + 9010 - 180 = 9830 seconds,
							// passed on in milliseconds.
							long localCurrentTime = Calendar.getInstance()
									.getTimeInMillis() / 1000;
							long remoteCurrentTime = SnapManager
									.getInstantce().getCurrentTime();
							long triggerAtTime = (snap.startTime - remoteCurrentTime)
									+ localCurrentTime - 3 * 60;
							am.set(AlarmManager.RTC_WAKEUP,
									triggerAtTime * 1000, pi);
							writeSnap(snap.commodityId);
							snapClock.setImageResource(R.drawable.clock_press);
							clockPressCallBack.showMishu("已为您添加备忘,会在抢购前3分钟提醒");
							isClocked = true;
						}
					} else {
						clockPressCallBack.showMishu("秒杀即将开始,请不要走开,祝您好运");
					}
				}
			}
		});
	}

	/**
	 * Appends "|id" only when it is absent, so "" becomes "|5" and then "|5|7", and entries stay
	 * unique.
	 */
	private void writeSnap(String itemCode) {
		SharedPreferences.Editor editor = getContext().getSharedPreferences(
				NAME_OF_SNAP, 0).edit();
		String ic = readSnap();
		if (!(ic + "|").contains("|" + itemCode + "|")) {
			editor.putString(ITEMCODE, ic + "|" + itemCode);
			editor.commit();
		}
	}

	/**
	 * Replaces the whole stored list; used after an entry has been cut out.
	 */
	private void writeSnapIm(String itemCode) {
		SharedPreferences.Editor editor = getContext().getSharedPreferences(
				NAME_OF_SNAP, 0).edit();
		editor.putString(ITEMCODE, itemCode);
		editor.commit();
	}

	/**
	 * Returns an empty string when nothing is stored, and that string matches no id.
	 */
	private String readSnap() {
		return getContext().getSharedPreferences(NAME_OF_SNAP, 0).getString(
				ITEMCODE, "");
	}

	/**
	 * Shows a long toast centred on the screen.
	 */
	private void showToast(String text) {
		Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void setClockPressCallBack(ClockPressCallBack clockPressCallBack) {
		this.clockPressCallBack = clockPressCallBack;
	}

}
