/*
 * Turns the "data.itemBO" object of a JSON response into the PPItemBO held in ppItemBO, but only
 * once the base parse has succeeded. Scalar fields are copied with defaults first. Then the code
 * builds pictures, price string lists, stock entries and a list of "name：value" attribute lines.
 * If the item has an empty stock array, one stock is made from the item-level attribute, count and
 * prices, so that case still yields one entry. An exception while reading sets error -2 and
 * returns false. A missing data or itemBO object still returns true and leaves the defaults in
 * place.
 */
package com.qq.buy.pp.goods;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPGoodsDetailsJsonResult extends JsonResult {
	
	/**
	 * Created once and filled in place, so parsing twice on the same instance appends to its lists
	 * a second time.
	 */
	public PPItemBO ppItemBO= new PPItemBO();
	
	
	@Override
	public boolean parseJsonObj() {
		// When the base parse fails, nothing is read and the method falls through to return false.
		if (super.parseJsonObj()) {
			
			try {
				// If data is absent, the method skips straight to return true and every field
				// keeps its initial value.
				JSONObject data = jsonObj.optJSONObject("data");
				if (data!=null) {
					
					JSONObject itemBO = data.optJSONObject("itemBO");
					if (null != itemBO) {
						
						ppItemBO.attrInfo = itemBO.optString("attrInfo", "");
						ppItemBO.attrInfoId = itemBO.optLong("attrInfoId",0);
						ppItemBO.buyCount = itemBO.optInt("buyCount", 0);
						ppItemBO.buyLimit = itemBO.optInt("buyLimit", 0);
						
						ppItemBO.sellerName = itemBO.optString("sellerName","");
						ppItemBO.categoryId = itemBO.optInt("categoryId", 0);
						ppItemBO.cityId = itemBO.optString("cityId","");
						ppItemBO.provinceId = itemBO.optString("provinceId","");
						ppItemBO.classId = itemBO.optInt("classId", 0);
						ppItemBO.itemName = itemBO.optString("itemName", "");
						// itemPrice, marketPrice and cartFlag have no explicit default, so a
						// missing key gives org.json's optInt fallback of 0.
						ppItemBO.itemPrice = itemBO.optInt("itemPrice");
						
						ppItemBO.marketPrice = itemBO.optInt("marketPrice");
						
						ppItemBO.cartFlag = itemBO.optInt("cartFlag"); 
						
						ppItemBO.fixOrderFlag = itemBO.optInt("fixOrderFlag", 0);
						// Only the exact text "true" sets the flag. A JSON boolean true also
						// passes, because optString renders it as "true".
						ppItemBO.isSupportWX = itemBO.optString("isSupportWX","false").equals("true")?true:false;
						
						ppItemBO.sellerPayFreight = itemBO.optInt("sellerPayFreight", 0);
						// The main picture is added first, even when it is an empty string, so
						// pics[0] is always picLink and any extra pictures follow it.
						ppItemBO.pics.add(itemBO.optString("picLink", ""));
						
						ppItemBO.sellerUin = itemBO.optLong("sellerUin",0);
						
						ppItemBO.codFreightId=itemBO.optLong("codFreightId",0);
						
						ppItemBO.mailPrice=itemBO.optInt("mailPrice",0);
						
						ppItemBO.expressPrice = itemBO.optInt("expressPrice",0);
						ppItemBO.emsPrice = itemBO.optInt("emsPrice",0);
						
						ppItemBO.stockCount=itemBO.optLong("stockCount",0);
						
						ppItemBO.activityPrice = itemBO.optInt("activityPrice",0);
						
						ppItemBO.shopMark = itemBO.optInt("shopMark",0);
						
						ppItemBO.commentCount = itemBO.optInt("commentCount",0);
						
						ppItemBO.totalBuyNum = itemBO.optInt("totalBuyNum",0);
						
						ppItemBO.shopType = itemBO.optInt("shopType",0);
						
						// Only a promotion value of exactly 1 counts as true. Any other number, or
						// a missing key, gives false.
						ppItemBO.isPromotion = itemBO.optInt("promotion",0) == 1 ? true : false;
						
						// Unlike the other ints, marketStat defaults to 1 when the key is missing.
						ppItemBO.marketStat = itemBO.optInt("marketStat", 1);
						
						JSONArray colorPrice = itemBO.optJSONArray("colorPrice");
						if(null != colorPrice){
							for(int i =0;i < colorPrice.length();i++){
								ppItemBO.colorPrice.add(colorPrice.optString(i));
							}
						}
						
						JSONArray shopVipPrice = itemBO.optJSONArray("shopVipPrice");
						if(null != shopVipPrice){
							for(int i =0;i < shopVipPrice.length();i++){
								ppItemBO.shopVipPrice.add(shopVipPrice.optString(i));
							}
						}
						
						ppItemBO.redPag = itemBO.optInt("redPrice",0);
						
						// A negative redPrice is clamped to 0, and any other value is multiplied
						// by 100. For example, redPrice 3 gives redPag 300, and -2 gives 0.
						if(ppItemBO.redPag < 0){
							ppItemBO.redPag = 0;
						}else{
							ppItemBO.redPag = ppItemBO.redPag * 100;
						}
						
						JSONArray extPicsLinkJAs=itemBO.optJSONArray("extPicsLink");
						for (int i = 0; i < extPicsLinkJAs.length(); i++) {
						
								ppItemBO.pics.add(extPicsLinkJAs.optString(i));
							
						}
						
						JSONArray stockJAs=itemBO.optJSONArray("itemStockBo");
						// With an empty stock array, the single stock copies the item-level
						// attribute, attribute id, count, price and activity price. The long
						// stockCount is narrowed to int.
						if (stockJAs.length()==0) {
							PPStock stock = new PPStock();
							stock.stockAttr = ppItemBO.attrInfo;
							stock.stockAttrId =ppItemBO.attrInfoId;
							
							stock.stockCount = (int)ppItemBO.stockCount;
							stock.stockPrice = ppItemBO.itemPrice;
							stock.activityPrice = ppItemBO.activityPrice;
							ppItemBO.stocks.add(stock);
						}else{
							for (int i = 0; i < stockJAs.length(); i++) {
							JSONObject stockJO = stockJAs.optJSONObject(i);
							// Entries that are not JSON objects are skipped. Missing keys inside
							// an entry give "" or 0.
							if (null !=stockJO) {
								
								PPStock stock = new PPStock();
								stock.stockAttr = stockJO.optString("stockAttr");
								stock.stockAttrId = stockJO.optLong("stockAttrId");
								
								stock.stockCount = stockJO.optInt("stockCount");
								stock.stockId = stockJO.optLong("stockId");
								stock.stockPrice = stockJO.optInt("stockPrice");
								stock.activityPrice = stockJO.optInt("activityPrice");
								
								JSONArray stockColorPrice = stockJO.optJSONArray("colorPrice");
								if(null != stockColorPrice){
									for(int j = 0; j < stockColorPrice.length();j++){
										stock.colorPrice.add(stockColorPrice.optString(j));
									}
								}
								
								JSONArray stockShopVipPrice = stockJO.optJSONArray("shopVipPrice");
								if(null != stockShopVipPrice){
									for(int j = 0; j < stockShopVipPrice.length();j++){
										stock.shopVipPrice.add(stockShopVipPrice.optString(j));
									}
								}
							
								ppItemBO.stocks.add(stock);
								}
							}
							
						}
						
						JSONObject properties = itemBO.optJSONObject("properties");
						// If properties is absent, withShopDiscount stays true and isSupportCod
						// stays false, as set by their initializers.
						if (null != properties) {
						   int withShopDiscount = properties.optInt("44", 0);
						   // A value of 1 under key "44" turns withShopDiscount off. Any other
						   // value, or no key, leaves it on.
						   ppItemBO.withShopDiscount = withShopDiscount == 1 ? false : true;
						   
						   int isSupportCod = properties.optInt("3", 0);
						   ppItemBO.isSupportCod = isSupportCod == 1 ? true : false;
						}
						
						// This labelled item code is always the first entry of proList, ahead of
						// every parsed attribute.
						ppItemBO.proList.add("商家编码："+itemBO.optString("itemLocalCode"));
						
						JSONArray parsedAttrListJA = itemBO.optJSONArray("parsedAttrList");
						
						// Each attribute becomes one line of the form "name：opt1,opt2". These
						// lookups use getJSONObject and getJSONArray, which throw if the value is
						// missing, and the catch below then turns that into error -2.
						for (int i = 0; i < parsedAttrListJA.length(); i++) {
							
							JSONObject attrJO = parsedAttrListJA.getJSONObject(i);
							String key = attrJO.optString("attrName");
							String value = "";
							JSONArray attrOptionListJA = attrJO.getJSONArray("attrOptionList");
							for (int j = 0; j < attrOptionListJA.length(); j++) {
								JSONObject attrOptionJO = attrOptionListJA.getJSONObject(j);
								// The first option is taken bare and later ones are prefixed with
								// a comma. For example, options A and B give "A,B", and no options
								// leave the value "".
								if (j==0) {
									
									value = attrOptionJO.optString("attrOptionName");
								} else {
									
									value += "," + attrOptionJO.optString("attrOptionName");
								}
							}

							ppItemBO.proList.add(key+"："+value);
						}
					}
				}
				// True is returned even when data or itemBO was absent.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception thrown while reading fields ends up here with error code -2, and
				// the method returns false.
				super.setError(-2);
			}
		}
		
		
		return false;
	}
	
	/**
	 * An inner (non-static) class holding the parsed item. Its field initializers are the values
	 * left when keys are absent.
	 */
	public class PPItemBO {
		
		public String attrInfo ;
		public long attrInfoId;
		public int buyCount;
		public int buyLimit;
		public String sellerName;
		public int categoryId;
		public String cityId;
		public String provinceId;
		public int classId;
		public String itemName;
		public int itemPrice;
		public int marketPrice;
		public int cartFlag=0;
		
		public ArrayList<String> pics = new ArrayList<String>();
		
		public boolean withShopDiscount = true;
		public boolean isSupportCod = false;
		public boolean isSupportWX = false;
		public int    fixOrderFlag;
		public int sellerPayFreight;
		public long sellerUin;
		public long codFreightId;
		public int mailPrice;			//mail fee
		public int expressPrice;		//express fee
		public int emsPrice;		//ems fee
		/**口碑等级*/
		public int shopMark = 0;
		public int commentCount = 0;
		public boolean isPromotion = false;
		//货物总量
		public long stockCount;
		//商品执行价格
		public int activityPrice;
		public int  shopType;
		//累计购买数量
		public long totalBuyNum;
		public int marketStat;
		public int redPag;
		public List<String> colorPrice = new ArrayList<String>();
		public List<String> shopVipPrice = new ArrayList<String>();
		
		public ArrayList<PPStock> stocks = new ArrayList<PPStock>();
		public ArrayList<String> proList = new ArrayList<String>();
		
	}

	
}
