package com.qq.buy.pp.main.my;

import static com.qq.buy.TestSupport.rechargeDeals;
import static com.qq.buy.TestSupport.shownViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qq.buy.server.OrderApi;
import com.qq.buy.server.ShopServer;

/** What the My-tab and deal tests share: the seeded buyer's deals, the screens' intents, reading rows. */
public class MyDeals {

	/** The buyer data/mydeals.json seeds. */
	public static final String SEED = "10086";

	public static final String UNPAID = "20001-20240501-0001"; // T恤 ×2, ￥88.00
	public static final String UNPAID_2 = "20002-20240430-0002"; // 蓝牙耳机, ￥129.00
	public static final String PAID = "20003-20240429-0003"; // waits for delivery
	public static final String SHIPPED = "20002-20240427-0005"; // 手机 + 耳机, coupon 20.00, 顺丰 tracking
	public static final String COD_SHIPPED = "20003-20240425-0006"; // 申通, no tracking service
	public static final String ENDED = "20001-20240423-0007"; // not rated yet, 中通 tracking

	/** The seeded buyer's deals and recharge deals, copied to this user (each test has its own). */
	public static void give(ShopServer server, String uin) throws Exception {
		for (JSONObject d : OrderApi.deals(server.store, SEED)) {
			OrderApi.deals(server.store, uin).add(new JSONObject(d.toString()).put("buyerUin", Long.parseLong(uin)));
		}
		for (JSONObject d : rechargeDeals(server, SEED)) {
			rechargeDeals(server, uin).add(new JSONObject(d.toString()));
		}
	}

	public static JSONObject deal(ShopServer server, String uin, String code) {
		return OrderApi.deal(server.store, uin, code);
	}

	/** The deal list as the My tab opens it. */
	public static Intent dealList(int idx) {
		Bundle b = new Bundle();
		b.putInt("idx", idx);
		return new Intent(RuntimeEnvironment.getApplication(), MyPPDealListV2Activity.class).putExtras(b);
	}

	/** A deal's detail as the lists open it. */
	public static Intent detail(String dealCode) {
		Bundle b = new Bundle();
		b.putString("dealCode", dealCode);
		b.putString("sellerUin", dealCode.split("-")[0]);
		return new Intent(RuntimeEnvironment.getApplication(), MyPPDealDetailActivity.class).putExtras(b);
	}

	/** The texts of the shown views with this id, in the screen's order. */
	public static List<String> texts(Activity a, int id) {
		List<String> out = new ArrayList<String>();
		for (View v : shownViews(a.getWindow().getDecorView(), x -> x.getId() == id && x instanceof TextView)) {
			out.add(((TextView) v).getText().toString());
		}
		return out;
	}
}
