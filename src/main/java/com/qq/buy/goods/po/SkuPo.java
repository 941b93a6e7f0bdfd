/*
 * Holds one sellable variant of an item: its attributes, prices, stocks and any promotion. It
 * turns these into two display prices plus a status. showPrice formats the first stock's price and
 * referPrice with Util.getCurrency, then compares the promotion window with the given time to
 * choose which pair and status to return.
 */
package com.qq.buy.goods.po;

import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品规格实体类
 */
public class SkuPo implements Serializable {
	private static final long serialVersionUID = -606455206388688280L;

	// 商品规格id
	public String id;
	
	// 合作商子账号id
	public String cooperatorSubAccountId;

	// 商品规格按默认顺序排序后属性值id
	public String saleAttr;

	// 商品规格按默认顺序排序后属性值中文描述
	public String saleAttrDesc;

	// 商品规格标题
	public String title;

	// 商品规格状态
	public String state;

	// 商品规格内部销售价格
	public String skuPrice;

	// 商品规格原价
	public String skuOriginalPrice;

	// 商品规格参考价
	public String referPrice;

	// 商品扩展属性按默认顺序排序后属性值中文描述
	public String categoryAttrDesc;

	// 商品规格属性值排序
	public String saleAttrOrder;

	// 合作商账号id
	public String cooperatorId;

	// 合作商名称
	public String cooperatorName;

	// 属性名(颜色，尺码)
	public String propertyName;

	// 商品图片,高x宽最大 120x120 图片展示
	public String mainLogoUrl120x120;
	
	//商品的库存
	public List<StockPo> stocks;
	
	//产品的活动记录
	public Promotion promotion;
	
	//格式化后的转卖价
	public String disSellPriceStr;
	
	//商品限购数量
	public int skuBuyLimit;
	
	/**
	 * This is a non-static inner class, so each instance needs an enclosing SkuPo (skuPo.new
	 * Promotion()) and holds a reference to it.
	 */
	public class Promotion implements Serializable {
		private static final long serialVersionUID = 2607884111416795053L;

		//活动结束时间
		public long endTime;
		
		//活动原始价格
		public int price;
		
		//活动格式化后的
		public String promotionStr;
		
		//开始时间
		public long startTime;
		
		/**
		 * A price of 0 means showPrice treats the promotion as absent, because showPrice requires
		 * a price above 0.
		 */
		public Promotion() {
			price = 0;
			promotionStr = "";
			startTime = 0;
			endTime = 0;
		}

	}
	
	
	/**
	 * 获得状态和现在价格
	 */
	public PriceOutterPo showPrice(long curTime) {
		
		
		// The result always holds these two entries in this order; only their types, prices and
		// the status differ between cases.
		PricePo price_qqbuy_agent = new PricePo();
		PricePo price_qq_price_real = new PricePo();
		List<PricePo> prices = new ArrayList<PricePo>();
		prices.add(price_qqbuy_agent);
		prices.add(price_qq_price_real);
		PriceOutterPo showPrice = new PriceOutterPo();
		showPrice.setPrices(prices);

		// Only the first stock's price is used. This stays null when stocks is null or empty or
		// that price is empty, and that null is what setPrice then stores.
		String qqbuyAgentFormat = null; // QQ拍拍价格
		if (stocks != null) {
			if (stocks.size() > 0 && stocks != null) {
				String sellPrice = stocks.get(0).price;
				if (sellPrice != null && sellPrice.length() > 0) {
					qqbuyAgentFormat = Util.getCurrency(sellPrice);
				}
			}
		}

		String market_pirce_format = null; // 市场价
		String market_price = referPrice;
		if (market_price != null && market_price.length() > 0) {
			market_pirce_format = Util.getCurrency(market_price);
		}
		
		
		// Needs a positive promotion price and a positive curTime; otherwise the status is 3 with
		// stock and market prices. Both ends of the window count as running. Example: start 100,
		// end 200, curTime 150 gives 2; curTime 50 gives 0; curTime 250 gives 1; curTime 200 gives
		// 2.
		if (promotion != null && promotion.price > 0 && curTime > 0) {
			if (promotion.startTime > curTime) {
				// 活动未开始，显示QQ价以及商城价
				showPrice.setStatus(0);
				setPrice(price_qqbuy_agent, price_qq_price_real, qqbuyAgentFormat,market_pirce_format);
			} else if (promotion.endTime < curTime) {
				// 活动已结束，显示QQ价以及商城价
				showPrice.setStatus(1);
				setPrice(price_qqbuy_agent, price_qq_price_real, qqbuyAgentFormat,market_pirce_format);
			} else {
				// 活动进行中,显示活动价以及QQ价格
				String promotionFormat = Util.getCurrency(promotion.price); // 活动价格
				
				showPrice.setStatus(2);
				
				// While the promotion runs, the first entry shows the promotion price as type 0
				// and the second shows the stock price as type 1, so the market price is not
				// shown.
				price_qqbuy_agent.setType(0);
				price_qqbuy_agent.setPrice(promotionFormat);
				
				price_qq_price_real.setType(1);
				price_qq_price_real.setPrice(qqbuyAgentFormat);
			}
		} else {
			//活动不存在
			showPrice.setStatus(3);
			setPrice(price_qqbuy_agent, price_qq_price_real, qqbuyAgentFormat,market_pirce_format);
		}
		return showPrice;
	}

	/**
	 * Fills both entries for every case without a running promotion: the first gets the stock
	 * price as type 1, the second the market price as type 2.
	 */
	private void setPrice(PricePo price_qqbuy_agent,PricePo price_qq_price_real, 
						String qqbuyAgentFormat,String market_pirce_format) {
		
		price_qqbuy_agent.setType(1);
		price_qqbuy_agent.setPrice(qqbuyAgentFormat);
		
		price_qq_price_real.setType(2);
		price_qq_price_real.setPrice(market_pirce_format);	
	}

	/**
	 * Strings start empty, but stocks and promotion start null and skuBuyLimit starts at 0;
	 * showPrice checks both stocks and promotion for null.
	 */
	public SkuPo() {
		id = "";
		cooperatorSubAccountId = "";
		saleAttr = "";
		saleAttrDesc = "";
		title = "";
		state = "";
		skuPrice = "";
		skuOriginalPrice = "";
		referPrice = "";
		categoryAttrDesc = "";
		saleAttrOrder = "";
		cooperatorId = "";
		
		cooperatorName = "";
		propertyName = "";
		mainLogoUrl120x120 = "";

		stocks = null;
	}
}
