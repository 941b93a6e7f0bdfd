package com.qq.buy.goods;

import static com.qq.buy.TestSupport.forgetLastClick;
import static com.qq.buy.TestSupport.cart;
import static com.qq.buy.TestSupport.waitText;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.view.View;

import com.qq.buy.server.ShopServer;

/** What the old item page's tests share: opening the page, the cart as lines, a list's rows. */
class OldItems {

	/** The page opened with the Intent the app sends (a recommendation's, without its flag), loaded. */
	static ActivityController<GoodsDetailsActivity> open(String itemCode, String title) {
		forgetLastClick();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GoodsDetailsActivity.class);
		i.putExtra("itemCode", itemCode);
		ActivityController<GoodsDetailsActivity> c = Robolectric.buildActivity(GoodsDetailsActivity.class, i).setup();
		waitText(c.get(), title);
		return c;
	}

	/** The user's cart lines on the server, as "itemCode/skuId x num" (plus "@price" for collocations), sorted. */
	static List<String> cartLines(ShopServer server, String uin) {
		List<String> out = new ArrayList<String>();
		List<JSONObject> lines = cart(server, uin);
		synchronized (lines) {
			for (JSONObject l : lines) {
				out.add(l.optString("itemCode") + "/" + l.optString("skuId") + " x" + l.optInt("num")
						+ (l.has("price") ? " @" + l.optInt("price") : ""));
			}
		}
		java.util.Collections.sort(out);
		return out;
	}

	/** The list's row at the position, scrolled into view. */
	static View row(android.widget.ListView list, int position) {
		list.setSelection(position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
}
