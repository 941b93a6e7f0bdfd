package com.qq.buy.pp.main.my;

import static com.qq.buy.TestSupport.TSHIRT;
import static com.qq.buy.TestSupport.message;
import static com.qq.buy.TestSupport.press;
import static com.qq.buy.TestSupport.shownAlert;
import static com.qq.buy.TestSupport.waitFor;

import org.json.JSONObject;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.server.ShopServer;

/** What the tests of the user's own things share: deals on the server, the counts screens, answering dialogs. */
public class Mine {

	/** A deal of the user, as the order flow keeps it, in a state. */
	public static JSONObject deal(ShopServer server, String uin, String code, String seller, String state,
			String couponId, String cashId, String redPkgId) throws Exception {
		JSONObject d = new JSONObject().put("dealCode", code).put("sellerUin", Long.parseLong(seller)).put("dealState", state)
				.put("couponId", couponId).put("cashId", cashId).put("itemList", new org.json.JSONArray()
						.put(new JSONObject().put("itemCode", TSHIRT).put("redPkgId", redPkgId)));
		TestSupport.<JSONObject>state(server, uin, "deals").add(d);
		return d;
	}

	/**
	 * Starts a counts screen, then pauses and resumes it once its first answer is in. These screens
	 * write a count only into a row already laid out, and the local server can answer before the
	 * first layout; they ask again on every resume.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startCounts(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			org.robolectric.android.controller.ActivityController<T> ctl = org.robolectric.Robolectric.buildActivity(c, intent).setup();
			Host.runUntil(() -> false, 1000);
			ctl.pause().resume();
			return ctl.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for a message dialog with this message and taps its button (positive or negative). */
	public static void answer(String message, int button) {
		waitFor("no dialog " + message, () -> shownAlert() != null && message.equals(message(shownAlert())));
		press(shownAlert(), button);
	}

	public static void confirm(String message) {
		answer(message, DialogInterface.BUTTON_POSITIVE);
	}
}
