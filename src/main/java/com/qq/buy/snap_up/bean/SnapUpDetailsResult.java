/*
 * Turns a JSON response for one SPU into view objects: ordered spec-attribute lists in propers,
 * one SkuPo per SKU in skuPos, and the SkuPo for a requested SKU id in currentViewSkuPo. After the
 * inherited parse, parseJsonObj reads data in three passes: view attributes into propers, sale
 * attributes into a temporary map keyed by SKU id, then SKU info merged onto those map entries.
 * Fields are filled in place, so a second call adds to skuPos and propers instead of clearing
 * them.
 */
package com.qq.buy.snap_up.bean;

import com.qq.buy.common.JsonResult;
import com.qq.buy.goods.po.SkuItemPo;
import com.qq.buy.goods.po.SkuPo;
import com.qq.buy.goods.po.SpuPo;
import com.qq.buy.goods.po.StockPo;
import com.qq.buy.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnapUpDetailsResult extends JsonResult {
	/**
	 * Set only when a skuInfoBo entry's skuId equals the id passed to parseJsonObj; stays null if
	 * none matches, and the last match wins if the id repeats.
	 */
	public SkuPo currentViewSkuPo;
	public SpuPo spuPo = new SpuPo();
	public List<SkuPo> skuPos = new LinkedList<SkuPo>();// skuPo数组，从传过来的jsondata封装到skuPo，再加入到skuPos
	/**
	 * Insertion order follows viewSkuSaleAttrPo; a repeated attrDesc replaces the earlier list but
	 * keeps its original position.
	 */
	public Map<String, List<SkuItemPo>> propers = new LinkedHashMap<String, List<SkuItemPo>>();//规格属性与对应的列表

	/** 解析json返回 */
	public boolean parseJsonObj(String currSkuId) {
		// Returns true only when the inherited parse succeeds and data, spuSaleAttrPo,
		// skuSaleAttrList and skuInfoBo are all present. currSkuId must be non-null because equals
		// is called on it below; any exception in the try sets error -2, and fields filled before
		// it are kept.
		if (super.parseJsonObj()) {
			try {
				JSONObject data = jsonObj.optJSONObject("data");
				if (data != null) {
					// Unlike the opt lookups, getJSONObject throws when spuSaleAttrPo is absent,
					// so that case ends in the catch with error -2 instead of a plain false.
					JSONObject spuSaleAttrObj = data.getJSONObject("spuSaleAttrPo");
					if (spuSaleAttrObj != null) {
						JSONArray skuSaleAttrArray = spuSaleAttrObj.optJSONArray("skuSaleAttrList");
						if (skuSaleAttrArray != null) {
							JSONArray skuInfoArray = data.optJSONArray("skuInfoBo");
							if (skuInfoArray != null) {
								spuPo.setId(data.optString("spuId", ""));
								JSONArray viewSkuSaleAttrArray = spuSaleAttrObj.optJSONArray("viewSkuSaleAttrPo");
								if (viewSkuSaleAttrArray != null) {
									int viewSkuSaleAttrLen = viewSkuSaleAttrArray.length();
									for (int i = 0; i < viewSkuSaleAttrLen; i++) {
										JSONObject viewSkuSaleAttrObj = viewSkuSaleAttrArray.optJSONObject(i);
										if (viewSkuSaleAttrObj != null) {
											JSONObject keyObj = viewSkuSaleAttrObj.optJSONObject("key");// 不同规格的描述
											JSONArray valuesArray = viewSkuSaleAttrObj.optJSONArray("values");// 不同规格对应的列表
											if (keyObj != null && valuesArray != null) {
												String key = keyObj.optString("attrDesc", "");
												List<SkuItemPo> skuItemPos = new LinkedList<SkuItemPo>();
												int valuesArrayLen = valuesArray.length();
												for (int j = 0; j < valuesArrayLen; j++) {
													JSONObject valueObj = valuesArray.optJSONObject(j);
													if (valueObj != null) {
														SkuItemPo skuItemPo = new SkuItemPo();
														skuItemPo.setOrder(valueObj.optString("attr", ""));
														skuItemPo.setDesc(valueObj.optString("attrDesc", ""));
														skuItemPos.add(skuItemPo);
													}
												}
												// A spec group is kept only with a non-empty
												// attrDesc and at least one object entry in values.
												if (StringUtils.isNotEmpty(key) && skuItemPos != null && skuItemPos.size() > 0) {
													propers.put(key, skuItemPos);
												}
											}
										}
									}
								}
								int skuSaleAttrLen = skuSaleAttrArray.length();
								// Sale attributes are staged by SKU id so the skuInfoBo pass can
								// merge them; a repeated skuId keeps the last entry, and a
								// non-object element makes getJSONObject throw.
								Map<String, SkuPo> skuMap = new HashMap<String, SkuPo>(skuSaleAttrLen);
								for (int i = 0; i < skuSaleAttrLen; i++) {
									JSONObject skuSaleAttrObj = skuSaleAttrArray.getJSONObject(i);
									if (skuSaleAttrObj != null) {
										String skuId = skuSaleAttrObj.optString("skuId", "");
										if (StringUtils.isNotEmpty(skuId)) {
											SkuPo skuPo = new SkuPo();
											skuPo.id = skuId;
											skuPo.saleAttr = skuSaleAttrObj.optString("skuSaleAttr", "");
											skuPo.saleAttrDesc = skuSaleAttrObj.optString("skuSaleAttrDesc", "");
											skuMap.put(skuId, skuPo);
										}
									}
								}
								int skuInfoLen = skuInfoArray.length();
								for (int i = 0; i < skuInfoLen; i++) {
									JSONObject skuInfoObj = skuInfoArray.optJSONObject(i);
									if (skuInfoObj != null) {
										String skuId = skuInfoObj.optString("skuId", "");
										if (StringUtils.isNotEmpty(skuId)) {
											// Only SKUs listed in skuInfoBo reach skuPos, in that
											// array's order. Example: sale attributes for A and B
											// with info for B and C gives [B with attributes and
											// prices, C with prices only]; A is dropped.
											SkuPo skuPo = skuMap.get(skuId);
											if (skuPo == null) {
												skuPo = new SkuPo();
											}
											skuPo.id = skuId;
											skuPo.skuPrice = skuInfoObj.optString("skuPrice", "");
											skuPo.skuOriginalPrice = skuInfoObj.optString("skuOriginalPrice", "");
											skuPo.referPrice = skuInfoObj.optString("skuMarketPrice", "");
											skuPo.cooperatorId = skuInfoObj.optString("cooperatorId", "");
											skuPo.cooperatorName = skuInfoObj.optString("cooperatorName", "");// 商家名称
											skuPo.categoryAttrDesc = skuInfoObj.optString("skuCategoryAttr", "");// 类目属性描述（性别（男款），上衣品牌（Armani））
											JSONArray stockInfoArray = skuInfoObj.optJSONArray("stockInfo");
											if (stockInfoArray != null) {
												int stockInfoArrayLen = stockInfoArray.length();
												// An absent or empty stockInfo leaves skuPo.stocks
												// as SkuPo sets it; non-object stock entries are
												// skipped.
												if (stockInfoArrayLen > 0) {
													List<StockPo> stocks = new ArrayList<StockPo>(stockInfoArrayLen);
													for (int j = 0; j < stockInfoArrayLen; j++) {
														JSONObject stockInfoObj = stockInfoArray.optJSONObject(j);
														if (stockInfoObj != null) {
															StockPo stockPo = new StockPo();
															stockPo.id = stockInfoObj.optString("stockId", "");
															stockPo.houseId = stockInfoObj.optString("storeHouseId", "");// 仓库Id
															stockPo.realNum = stockInfoObj.optInt("stockNum", 0);// 实际库存
															stocks.add(stockPo);
														}
													}
													skuPo.stocks = stocks;
												}
											}
											if (currSkuId.equals(skuId)) {
												currentViewSkuPo = skuPo;
											}
											skuPos.add(skuPo);
										}
									}
								}
								return true;
							}
						}
					}
				}
			} catch (Exception ex) {
				setError(-2);
			}
		}
		return false;
	}
}
