/*
 * Reads a product detail response into one SpuPo and a list of SkuPo entries, each with its stock
 * records. parseJsonObj takes a SKU id and runs the base class parse, then requires
 * data.SpuPo.viewSkuPo to be an array. Only then are the SPU fields filled, every object element
 * turned into a SkuPo, and true returned; the SKU whose id equals the argument is kept as
 * currentViewSkuPo. spuPo and skuPos are created with the instance and never cleared here, so a
 * second call appends to skuPos. Exceptions record error -2 and return false.
 */
package com.qq.buy.goods.json;

import com.qq.buy.common.JsonResult;
import com.qq.buy.goods.po.SkuPo;
import com.qq.buy.goods.po.SpuPo;
import com.qq.buy.goods.po.StockPo;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获得商品详情的响应结果
 */
public class GoodsDetailsJsonResult extends JsonResult {
	
	/**
	 * Stays null when no parsed SKU id matches the argument; with duplicate ids the last match
	 * wins.
	 */
	public SkuPo currentViewSkuPo;
	/**
	 * Taken from data.currSku rather than from the SKU list; 0 when that object or field is
	 * absent.
	 */
	public int integral = 0;
    public SpuPo spuPo = new SpuPo();
    public List<SkuPo> skuPos = new LinkedList<SkuPo>();

    public boolean parseJsonObj(String current10) {
        boolean result = false;
        if (super.parseJsonObj()) {
			try {
				JSONObject data = jsonObj.optJSONObject("data");
				if (data != null) {
					JSONObject spu = data.optJSONObject("SpuPo");
					if (spu != null) {
						JSONArray viewSkuPos = spu.optJSONArray("viewSkuPo");
						if (viewSkuPos != null) {
							JSONObject currSkuObj = data.optJSONObject("currSku");
							if (currSkuObj != null)
								integral = currSkuObj.optInt("integral", 0);

							// for the spu message
							spuPo.setId(spu.optString("spuId", ""));
							spuPo.setKeyAttrDesc(spu.optString("spuKeyAttrDesc", ""));
							spuPo.setKeyAttr(spu.optString("spuKeyAttr", ""));
							spuPo.setCategoryId(spu.optString("categoryId", ""));
							spuPo.setCooperatorId(spu.optString("cooperatorId", ""));

							for (int i = 0; i < viewSkuPos.length(); i++) {
								JSONObject viewSkuPo = viewSkuPos.optJSONObject(i);
								if (viewSkuPo != null) {

									// for the sku message
									SkuPo skuPo = new SkuPo();

									skuPo.id = viewSkuPo.optString("skuId", "");
									skuPo.disSellPriceStr = viewSkuPo.optString("disSellPrice", "");
									JSONObject promObj = viewSkuPo.optJSONObject("timePrice");
									if (promObj != null) {
										SkuPo.Promotion prom = Objects.requireNonNull(skuPo).new Promotion();
										prom.price = promObj.optInt("price", 0);
										prom.promotionStr = promObj.optString("promotionDesc", "");
										// A missing start or end time defaults to the current time
										// in seconds.
										long cur = System.currentTimeMillis() / 1000;
										prom.startTime = promObj.optLong("startTime", cur);
										prom.endTime = promObj.optLong("endTime", cur);
										skuPo.promotion = prom;
									}
									skuPo.cooperatorSubAccountId = viewSkuPo.optString("cooperatorSubAccountId", "");
									skuPo.title = viewSkuPo.optString("skuTitle", "");
									skuPo.saleAttr = viewSkuPo.optString("skuSaleAttr", "");
									skuPo.saleAttrDesc = viewSkuPo.optString("skuSaleAttrDesc", "");
									skuPo.saleAttrOrder = viewSkuPo.optString("skuSaleAttrOrder", "");
									skuPo.skuBuyLimit = viewSkuPo.optInt("skuBuyLimit", 0);
									skuPo.referPrice = viewSkuPo.optString("skuReferPrice", "");
									skuPo.state = viewSkuPo.optString("skuState", "");
									skuPo.categoryAttrDesc = viewSkuPo.optString("skuCategoryAttrDesc", "");

									JSONObject cooperator = viewSkuPo.optJSONObject("viewCooperatorBasePo");
									if (cooperator != null) {
										skuPo.cooperatorId = cooperator.optString("cooperatorId", "");
										skuPo.cooperatorName = cooperator.optString("cooperatorName", "");
									}
									if (viewSkuPo.has("skuProperty")) {
										skuPo.propertyName = viewSkuPo.optJSONObject("skuProperty").optString("name", "");
									}
									if (viewSkuPo.has("mainLogoUrl")) {
										skuPo.mainLogoUrl120x120 = viewSkuPo.optJSONObject("mainLogoUrl").optString("120x120", "");
									}
									JSONArray viewStockPos = viewSkuPo.optJSONArray("viewStockPo");
									List<StockPo> stockPos = new ArrayList<StockPo>();
									if (viewStockPos != null) {
										for (int j = 0; j < viewStockPos.length(); j++) {
											JSONObject viewStockPo = viewStockPos.optJSONObject(j);
											if (viewStockPo != null) {
												StockPo stockPo = new StockPo();
												stockPo.id = viewStockPo.optString("stockId", "");
												stockPo.price = viewStockPo.optString("stockPrice", "");
												// Available quantity is real stock minus locked and
												// in-sale units, e.g. 10 - 2 - 3 = 5; the result can
												// go negative.
												stockPo.realNum = viewStockPo.optInt("stockRealNum", 0)
														- viewStockPo.optInt("stockLockNum", 0)
														- viewStockPo.optInt("stockSellingNum", 0);
												stockPo.houseId = viewStockPo.optString("storeHouseId", "");

												JSONArray coverAreaPos = viewStockPo.optJSONArray("coverArea");
												// Area ids are copied as strings in array order; a
												// missing array leaves an empty list rather than
												// null.
												List<String> coverArea = new ArrayList<String>(coverAreaPos != null ? coverAreaPos.length() : 0);
												if (coverAreaPos != null) {
													for (int k = 0; k < coverAreaPos.length(); k++) {
														String areaId = coverAreaPos.optString(k);
														coverArea.add(areaId);
													}
												}
												stockPo.coverArea = coverArea;
												stockPos.add(stockPo);
											}
										}
									}
									skuPo.stocks = stockPos;

									// 前台价格如果比原价高, 一律不显示原价
									String price = stockPos.isEmpty() ? "" : stockPos.get(0).price;
									// Only the first stock's price takes part; with no stocks it
									// is the empty string. Both values pass through Util.getInt
									// with 0 as fallback. The refer price is blanked whenever it
									// is not strictly above the sell price, e.g. sell "1500"
									// against refer "1200", or both missing (0 and 0).
									int sellPrice = Util.getInt(price, 0);
									int referPrice = Util.getInt(skuPo.referPrice, 0);
									if (sellPrice >= referPrice) {
										skuPo.referPrice = "";
									}

									// Compared by string equality against the argument, so a null
									// argument never matches.
									if (skuPo.id.equals(current10)) {
										currentViewSkuPo = skuPo;
									}

									skuPos.add(skuPo);
								}
							}
							// Reached only when viewSkuPo is an array; a missing data, SpuPo or
							// viewSkuPo leaves the result false without recording an error.
							result = true;
						}
					}
				}
			} catch (Exception e) {
				setError(-2);
			}
        }

        return result;
    }
}
