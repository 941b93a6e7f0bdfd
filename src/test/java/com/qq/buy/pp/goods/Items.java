package com.qq.buy.pp.goods;

import static com.qq.buy.TestSupport.waitText;

import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import com.qq.buy.host.Host;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

/** What the item page and shop tests share: opening the item page. */
public class Items {

	/** The item page as search, home and shop open it, once its details are shown. */
	public static V2GoodsDetailActivity openItem(String itemCode, String title) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), V2GoodsDetailActivity.class);
		i.putExtra("itemCode", itemCode);
		V2GoodsDetailActivity page = Host.start(i);
		waitText(page, title);
		return page;
	}
}
