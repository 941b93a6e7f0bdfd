/*
 * Adds one step to the inherited goods-detail page: on every pause after the item has loaded, it
 * builds a browse-history record from the item and its selected stock and hands it to
 * BrowseHistoryHelper.
 */
package com.qq.buy.v2.goods;

import android.os.Bundle;

import com.qq.buy.history.BrowseHistoryBean;
import com.qq.buy.history.BrowseHistoryHelper;
import com.qq.buy.pp.goods.PPGoodsDetailActivity;
import com.qq.buy.pp.goods.PPStock;

/**
 * 商品详情页（pgid 96），extra "itemCode"。与拼拼商品详情页相同，
 * 另在离开页面时写入浏览记录（类型 "2"，浏览记录页只读取该类型）。
 */
public class V2GoodsDetailActivity extends PPGoodsDetailActivity {

	protected BrowseHistoryHelper browseHistoryHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		browseHistoryHelper = new BrowseHistoryHelper(this);
	}

	@Override
	protected void onPause() {
		// Saved once the item details have loaded. A price is stored only when the selected stock
		// exists.
		if (browseHistoryHelper != null && itemBO != null) {
			BrowseHistoryBean historyBean = new BrowseHistoryBean();
			historyBean.itemCode = itemCode;
			historyBean.itemTitle = itemBO.itemName;
			if (itemBO.pics.size() > 0) {
				historyBean.imgUrl = itemBO.pics.get(0);
			}
			if (itemBO.stocks.size() > stockIndex) {
				PPStock stock = itemBO.stocks.get(stockIndex);
				// String concatenation turns the stock price into its decimal text.
				historyBean.qqPrice = "" + stock.stockPrice;
				historyBean.saleAttrDesc = stock.stockAttr;
			}
			// Milliseconds since the epoch, not the seconds that Util's date helpers take.
			historyBean.lastModifyTime = System.currentTimeMillis();

			// 历史记录
			historyBean.itemType = "2";

			browseHistoryHelper.saveGoodInfoToDB(historyBean);
		}

		super.onPause();
	}
}
