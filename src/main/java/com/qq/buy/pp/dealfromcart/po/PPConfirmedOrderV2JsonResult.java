/*
 * Parses an order-confirmation JSON response into per-seller deals, their items, coupon, promotion
 * and red-packet options, and shipping options, then turns the chosen options back into request
 * strings. parseConfrimJsonObj builds confirmedOrderV2Vo.dealList from scratch.
 * parsePromoteJsonObj then merges a later promotion response into those same deal and item
 * objects, matching them by ids, so it only has an effect after the first parse has filled the
 * list. Each non-empty option list gets a "not used" entry with id "0" inserted at its head, and
 * the entry the server marked as checked becomes the selection. The totals and the two string
 * builders read those selections.
 */
package com.qq.buy.pp.dealfromcart.po;

import android.util.Log;

import com.qq.buy.common.JsonResult;
import com.qq.buy.util.StringUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPConfirmedOrderV2JsonResult extends JsonResult implements
		Serializable {
	/**
	 * Shared result holder: both parse methods write into this one instance, and the promotion
	 * parse updates the deals the confirm parse left here.
	 */
	public PPConfirmedOrderV2Vo confirmedOrderV2Vo = new PPConfirmedOrderV2Vo();

	public class PPConfirmedOrderV2Vo implements Serializable {
		public int totalPrice; // 所有商品售价总和
		public List<PPConfirmedOrderV2Deal> dealList; // 分组汇总

		/**
		 * Adds each deal's getTotalPriceToPay, so a deal's shipping cost counts only when it is
		 * not free-shipped. Returns 0 for a null or empty list.
		 */
		public int getTotalPriceToPay() {
			int totalPriceToPay = 0;
			if (dealList == null || dealList.size() <= 0) {
				return totalPriceToPay;
			}

			for (PPConfirmedOrderV2Deal dealVo : dealList) {
				totalPriceToPay += dealVo.getTotalPriceToPay();
			}

			return totalPriceToPay;
		}

		/**
		 * For example, one ship entry with costInFen 1000 and mailFee 200 adds 800 for type 0 and
		 * 200 for any other type. Entries from every option in each shipList count, not just the
		 * selected one, and deals with no ship list are skipped.
		 */
		public int getTotalShipFee(int type) { // 0：costInFen减去mailFee之和，其他：mailFee之和
			int totalShipFee = 0;

			if (dealList == null || dealList.size() <= 0) {
				return totalShipFee;
			}

			for (PPConfirmedOrderV2Deal dealVo : dealList) {

				if (dealVo.shipList == null || dealVo.shipList.size() == 0) {
					continue;
				}

				for (ShipInfo shipVo : dealVo.shipList) {
					totalShipFee += type == 0 ? shipVo.costInFen
							- shipVo.mailFee : shipVo.mailFee;
				}
			}

			return totalShipFee;
		}

		/**
		 * Builds one segment per deal and ends each with ",":
		 * payType~promId~sellerUin~mailType~cashCouponId~, then per item
		 * itemCode$attr$num$orderPriceType$redPacketId~, then memo~shopCouponId. Missing
		 * selections become "0", or "" for mailType. The whole string is URL-encoded as UTF-8 at
		 * the end.
		 */
		public String toMakeOrderString() {
			StringBuilder sb = new StringBuilder();
			if (dealList != null && dealList.size() > 0) {
				for (PPConfirmedOrderV2Deal dealVo : dealList) {

					// A deal without a seller uin is left out of the request entirely.
					if (dealVo == null || dealVo.sellerUin == 0) {
						continue;
					}

					sb.append(dealVo.selectedShip != null ? dealVo.selectedShip.payType : "0").append("~");

					// 参与店铺合并的满减promId,可以为空
					sb.append(dealVo.selectedShopProm != null ? dealVo.selectedShopProm.favorId
							: "0").append("~");

					// 卖家ID,不能为空
					sb.append(dealVo.sellerUin).append("~");

					// 邮寄方式
					sb.append(dealVo.selectedShip != null ? dealVo.selectedShip.mailType : "").append("~");

					// 代金券id
					sb.append(
							dealVo.selectedCashCoupon != null ? dealVo.selectedCashCoupon.favorId
									: "0").append("~");

					// Fields are joined as they are and only the finished string is URL-encoded, so
					// the memo goes through PPConfirmedOrderVo.memoField.
					for (PPConfirmedOrderV2Cmdy cmdyVo : dealVo.cmdyList) {
						if(cmdyVo == null){
							continue;
						}
						
						// 商品ID
						sb.append(cmdyVo.itemCode).append("$");
						
						// 商品属性
						sb.append(cmdyVo.itemAttr).append("$");
						
						// 商品数量
						sb.append(cmdyVo.itemNum).append("$");
						
						// 价格类型
						sb.append(cmdyVo.orderPriceType).append("$");
						
						// 红包ID
						sb.append(cmdyVo.selectedRedPackage != null ? cmdyVo.selectedRedPackage.favorId
								: "0").append("~");
					}

					// 备注
					sb.append(PPConfirmedOrderVo.memoField(dealVo.memo)).append("~");
					// 店铺优惠券
					sb.append(
							dealVo.selectedShopCoupon != null ? dealVo.selectedShopCoupon.favorId
									: "0").append(",");
				}
			}

			String paramValue = sb.toString();
			try {
				// If encoding throws, the error is logged and the unencoded string is returned
				// instead.
				paramValue = URLEncoder.encode(paramValue, "utf-8");
			} catch (Exception e) {
				Log.e("PPCartActivity", e.getMessage(), e);
			}

			return paramValue;
		}
		
		/**
		 * Builds one comma-separated segment per deal:
		 * dealId~sellerUin~payType~promotion~mailFee~shopType~favors~items. Favors are
		 * totalType;favorId entries joined by "$" in the order cash coupon, shop coupon, shop
		 * promotion. Items are itemCode;num;priceType;encodedAttr;redPacketId joined by "$".
		 * Unlike toMakeOrderString, only the item attribute is URL-encoded, and the result is not
		 * encoded as a whole.
		 */
		public String toQueryPromString(){
			StringBuilder sb = new StringBuilder();
			if (dealList != null && dealList.size() > 0) {
				for (PPConfirmedOrderV2Deal dealVo : dealList) {

					if (dealVo == null || dealVo.sellerUin == 0) {
						continue;
					}
					// 交易ID
					sb.append(dealVo.dealId).append("~");
					// 卖家ID,不能为空
					sb.append(dealVo.sellerUin).append("~");
					// 支付方式
					sb.append(dealVo.selectedShip != null ? dealVo.selectedShip.payType : "0").append("~");
					// 店铺促销方式
					sb.append(dealVo.promotion).append("~");
					// 邮费
					sb.append(dealVo.selectedShip != null ? dealVo.selectedShip.mailFee : 0).append("~");
					// 店铺类型
					sb.append(dealVo.shopType).append("~");
					
					// Each appended entry ends with "$". The trailing one is cut below, so
					// "2;11$1;22$" becomes "2;11$1;22".
					StringBuilder tmpStrBuilder = new StringBuilder();
					// 选中的代金券，可以为空
					if (dealVo.selectedCashCoupon != null) {
						tmpStrBuilder.append(dealVo.selectedCashCoupon.totalType).append(";")
								.append(dealVo.selectedCashCoupon.favorId).append("$");
					}
					
					// 选中的店铺优惠券，可以为空
					if (dealVo.selectedShopCoupon != null) {
						tmpStrBuilder.append(dealVo.selectedShopCoupon.totalType).append(";")
								.append(dealVo.selectedShopCoupon.favorId).append("$");
					}
					
					// 选中的店铺促销，可以为空
					if (dealVo.selectedShopProm != null) {
						tmpStrBuilder.append(dealVo.selectedShopProm.totalType).append(";")
								.append(dealVo.selectedShopProm.favorId).append("$");
					}
					
					// 优惠券信息
					String tmpStr = tmpStrBuilder.toString();
					// An empty builder is left as "", so a deal with no selected favors still
					// yields an empty field between the "~" separators.
					if (!StringUtils.isBlank(tmpStr))
						tmpStr = tmpStr.substring(0, tmpStr.length() - 1);
					sb.append(tmpStr).append("~");

					// 商品id;数量;价格类型;属性;红包$商品id;数量;价格类型;属性;红包
					tmpStrBuilder = new StringBuilder();
					for (PPConfirmedOrderV2Cmdy cmdyVo : dealVo.cmdyList) {
						if (cmdyVo == null)
							continue;
						tmpStrBuilder.append(cmdyVo.itemCode).append(";");
						tmpStrBuilder.append(cmdyVo.itemNum).append(";");
						tmpStrBuilder.append(cmdyVo.priceType).append(";");
						
						try {
							// Only the attribute is encoded, which keeps any ";" or "$" it holds
							// from breaking the field layout. If encoding fails, a single space
							// stands in for the attribute.
							tmpStrBuilder.append(URLEncoder.encode(cmdyVo.itemAttr, "utf-8")).append(";");
						} catch (UnsupportedEncodingException e) {
							tmpStrBuilder.append(" ").append(";");
							e.printStackTrace();
						}

						// A missing or blank red packet id is sent as a single space, so the item
						// still has five fields.
						String value = " ";
						if (cmdyVo.selectedRedPackage != null
								&& !StringUtils.isBlank(cmdyVo.selectedRedPackage.favorId))
							value = cmdyVo.selectedRedPackage.favorId;
						tmpStrBuilder.append(value);
						
						tmpStrBuilder.append("$");
					}
					
					tmpStr = tmpStrBuilder.toString();
					if (!StringUtils.isBlank(tmpStr))
						tmpStr = tmpStr.substring(0, tmpStr.length() - 1);
					sb.append(tmpStr);
					
					// 成员分隔用","分割
					sb.append(",");
				}
			}
			
			// Removes the final "," after the last deal. With no deals the result is "".
			String paramValue = sb.toString();
			if (!StringUtils.isBlank(paramValue))
				paramValue = paramValue.substring(0, paramValue.length() - 1);
			return paramValue;
		}
	}

	/**
	 * One seller's order group. Each option list has its current choice held in the matching
	 * selected field, which starts as null and is set during parsing.
	 */
	public class PPConfirmedOrderV2Deal implements Serializable {
		public long dealId;
		public int dealFee; // 交易金额
		public int promotion; // 店铺促销方式id
		public int shopType;
		public String shopName = "";
		public long sellerUin; // 卖家Uin
		public int postStat; // 卖家是否包邮
		public int favorFee; // 优惠金额
		public List<PPConfirmedOrderV2Cmdy> cmdyList;
		public List<PPConfirmedOrderV2Favor> cashCouponList; // 代金券列表
		public PPConfirmedOrderV2Favor selectedCashCoupon = null;
		public List<PPConfirmedOrderV2Favor> shopCouponList; // 店铺优惠券列表
		public PPConfirmedOrderV2Favor selectedShopCoupon = null;
		public List<PPConfirmedOrderV2Favor> shopPromList; // 店铺优惠活动列表
		public PPConfirmedOrderV2Favor selectedShopProm = null;
		public List<ShipInfo> shipList; // 邮费信息
		public ShipInfo selectedShip = null;
		public String memo = ""; // 备注

		/**
		 * Free shipping applies only when the chosen shop promotion has postStat 1 and the chosen
		 * ship option's payType is the string "0".
		 */
		public boolean isFreeShip() { // 这里是否可用包邮
			return selectedShopProm != null && selectedShopProm.postStat == 1
					&& selectedShip != null && selectedShip.payType.equals("0");
		}
		
		/**
		 * For example, dealFee 5000 plus a selected ship cost of 800 gives 5800, or 5000 when
		 * isFreeShip is true or no ship option is selected.
		 */
		public int getTotalPriceToPay(){
			int totalPriceToPay = dealFee;
			
			if(!isFreeShip() && selectedShip != null){
				totalPriceToPay += selectedShip.costInFen;
			}
			
			return totalPriceToPay;
		}
	}

	/**
	 * Pairs a parsed option list with the entry picked from it. The pick may be null when nothing
	 * was marked.
	 */
	public class ParseHolder<T> {
		public List<T> list;
		public T selected;

		public ParseHolder(List<T> list, T selected) {
			this.list = list;
			this.selected = selected;
		}
	}

	/**
	 * A single item line in a deal. itemCode and itemAttr together identify it when promotion
	 * results are merged.
	 */
	public class PPConfirmedOrderV2Cmdy implements Serializable {
		public String itemCode = "";
		public String itemName = "";
		public String itemAttr = "";
		public String imageUrl = "";
		public int itemNum; // 用户购买的数量
		public int price; // 单价
		public int totalPrice;
		public int priceType; // 价格类型
		public int orderPriceType; // 下单价格类型
		public String priceDesc = "";
		public List<PPConfirmedOrderV2Favor> redPackageList = null;
		public PPConfirmedOrderV2Favor selectedRedPackage = null;
		
		/**
		 * Matches only when both stored fields are non-null and equal the arguments exactly, so a
		 * null argument never matches.
		 */
		public boolean isSameCmdy(String itemCode, String itemAttr){
			return (this.itemCode != null && this.itemAttr != null)
					&& (this.itemCode.equals(itemCode))
					&& (this.itemAttr.equals(itemAttr));
		}
	}

	/**
	 * One coupon, promotion, red packet or similar option. favorId is what the request builders
	 * send. The "not used" entries carry id "0".
	 */
	public class PPConfirmedOrderV2Favor implements Serializable {
		public String favorDesc = "";
		public String favorId = "";
		public int favorPrice;
		public int checkStat;
		public int postStat; // 包邮标记
		public int totalType;
		
		/**
		 * True only when favorId is not null.
		 */
		public boolean isValid(){
			return favorId != null;
		}

		public PPConfirmedOrderV2Favor() {
		}
		
		/**
		 * A null id is replaced by "0". The parsers use this constructor for the "not used"
		 * entries.
		 */
		public PPConfirmedOrderV2Favor(String pFavorId,
				String pFavorDesc, int pFavorPrice) {
			this.favorId = pFavorId == null ? "0" : pFavorId;
			this.favorDesc = pFavorDesc;
			this.favorPrice = pFavorPrice;
		}

		/**
		 * Returns the description, which is what a list or adapter built on toString would show.
		 */
		@Override
		public String toString() {
			return favorDesc;
		}
	}

	/**
	 * Fails when the base parse fails or the response does not report success. The catch also
	 * turns any exception, such as a missing data object, into false. On success, totalPrice and
	 * the deal list are replaced outright.
	 */
	public boolean parseConfrimJsonObj() {

		if (!super.parseJsonObj()) {
			return false;
		}

		if (!isSucceed()) {
			return false;
		}

		try {
			JSONObject dataObj = jsonObj.optJSONObject("data");
			confirmedOrderV2Vo.totalPrice = dataObj.optInt("totalPrice", 0);
			JSONArray dealArray = dataObj.optJSONArray("dealList");
			confirmedOrderV2Vo.dealList = parseConfirmedOrderDeals(dealArray);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Updates the deals already held from an earlier parseConfrimJsonObj call instead of building
	 * new ones. Deals in the response that match nothing already held are ignored. A missing
	 * dealList array makes length() throw, and the catch returns false.
	 */
	public boolean parsePromoteJsonObj() {

		if (!super.parseJsonObj()) {
			return false;
		}

		if (!isSucceed()) {
			return false;
		}

		try {
			JSONObject dataObj = jsonObj.optJSONObject("data");
			confirmedOrderV2Vo.totalPrice = dataObj.optInt("totalPrice", 0);
			JSONArray dealArray = dataObj.optJSONArray("dealList");
			
			int dealLen = dealArray.length();
			
			for(int i = 0; i < dealLen; i ++){
				JSONObject  dealObj = dealArray.optJSONObject(i);
				
				if(dealObj == null){
					continue;
				}
				
				parsePromoteDeals(dealObj, confirmedOrderV2Vo.dealList);
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Returns null rather than an empty list for a missing or empty array. Null array entries are
	 * skipped, so the result may hold fewer deals than the array.
	 */
	private List<PPConfirmedOrderV2Deal> parseConfirmedOrderDeals(
			JSONArray dealArray) {

		if (dealArray == null || dealArray.length() == 0) {
			return null;
		}

		int dealLen = dealArray.length();
		List<PPConfirmedOrderV2Deal> dealList = new ArrayList<PPConfirmedOrderV2Deal>(
				dealLen);

		for (int i = 0; i < dealLen; i++) {
			JSONObject dealObj = dealArray.optJSONObject(i);
			if (dealObj == null) {
				continue;
			}

			PPConfirmedOrderV2Deal dealVo = new PPConfirmedOrderV2Deal();
			dealVo.dealId = dealObj.optLong("dealId", 0);
			dealVo.dealFee = dealObj.optInt("tradeFee", 0);
			dealVo.shopType = dealObj.optInt("shopType", 0);
			dealVo.shopName = dealObj.optString("shopName", "");
			dealVo.sellerUin = dealObj.optLong("sellerUin", 0);
			dealVo.postStat = dealObj.optInt("postStat", 0);
			dealVo.promotion = dealObj.optInt("promotion",0);
			dealVo.favorFee = dealObj.optInt("favorFee",0);
			/** 解析商品信息 **/
			JSONArray itemInfoArray = dealObj.optJSONArray("itemPromoteResult");
			dealVo.cmdyList = parseConfirmedOrderCmdys(itemInfoArray);

			JSONArray cashCouponArray = dealObj.optJSONArray("cashCoupons");
			ParseHolder<PPConfirmedOrderV2Favor> holder = parseConfirmedOrderFavors(
					cashCouponArray, 0);
			if (holder != null) {
				dealVo.cashCouponList = holder.list;
				dealVo.selectedCashCoupon = holder.selected;
			}
			// The "not used" entry is inserted after the selection is taken, so it is never
			// selected by default and only appears when the server sent at least one option.
			if(dealVo.cashCouponList != null && dealVo.cashCouponList.size() > 0){
				dealVo.cashCouponList.add(0, new PPConfirmedOrderV2Favor("0", "不使用代金券", 0));
			}
			

			JSONArray shopCouponArray = dealObj.optJSONArray("shopCoupons");
			holder = parseConfirmedOrderFavors(shopCouponArray, 0);
			if (holder != null) {
				dealVo.shopCouponList = holder.list;
				dealVo.selectedShopCoupon = holder.selected;
			}
			if(dealVo.shopCouponList != null && dealVo.shopCouponList.size() > 0){
				dealVo.shopCouponList.add(0, new PPConfirmedOrderV2Favor("0", "不使用店铺优惠券", 0));
			}

			JSONArray shopPromoArray = dealObj.optJSONArray("shopPromotions");
			holder = parseConfirmedOrderFavors(shopPromoArray, 0);
			if (holder != null) {
				dealVo.shopPromList = holder.list;
				dealVo.selectedShopProm = holder.selected;
			}
			if(dealVo.shopPromList != null && dealVo.shopPromList.size() > 0){
				dealVo.shopPromList.add(0, new PPConfirmedOrderV2Favor("0", "不参加店铺促销", 0));
			}

			JSONArray postFeeArray = dealObj.optJSONArray("shipCalcInfos");
			// The ship holder picks its default by comparison rather than by a checked flag,
			// unlike the favor lists.
			ParseHolder<ShipInfo> holder2 = parseparseConfirmedOrderShips(postFeeArray);
			if (holder2 != null) {
				dealVo.shipList = holder2.list;
				dealVo.selectedShip = holder2.selected;
			}

			dealList.add(dealVo);
		}

		return dealList;
	}

	/**
	 * Same null-for-empty rule as the deal parser. Each item's red packets are capped for display
	 * by its own allowFee.
	 */
	private List<PPConfirmedOrderV2Cmdy> parseConfirmedOrderCmdys(
			JSONArray cmdyArray) {

		if (cmdyArray == null || cmdyArray.length() == 0) {
			return null;
		}

		int cmdyLen = cmdyArray.length();
		List<PPConfirmedOrderV2Cmdy> cmdyList = new ArrayList<PPConfirmedOrderV2Cmdy>(
				cmdyLen);

		for (int i = 0; i < cmdyLen; i++) {
			JSONObject cmdyObj = cmdyArray.optJSONObject(i);
			if (cmdyObj == null) {
				continue;
			}

			PPConfirmedOrderV2Cmdy cmdyVo = new PPConfirmedOrderV2Cmdy();
			cmdyVo.itemCode = cmdyObj.optString("itemId", "");
			cmdyVo.itemName = cmdyObj.optString("itemName", "");
			cmdyVo.itemAttr = cmdyObj.optString("attr", "");
			cmdyVo.imageUrl = cmdyObj.optString("mainLogo", "");
			cmdyVo.itemNum = cmdyObj.optInt("num", 0);
			cmdyVo.price = cmdyObj.optInt("price", 0);
			cmdyVo.priceDesc = cmdyObj.optString("priceDesc", "");
			cmdyVo.priceType = cmdyObj.optInt("priceType", 0);
			cmdyVo.orderPriceType = cmdyObj.optInt("orderPriceType", 0);
			cmdyVo.totalPrice = cmdyObj.optInt("totalMoney", 0);

			int allowFee = cmdyObj.optInt("allowFee", 0);
			JSONArray redPackageArray = cmdyObj.optJSONArray("redPackages");
			ParseHolder<PPConfirmedOrderV2Favor> holder = parseConfirmedOrderFavors(
					redPackageArray, allowFee);
			if (holder != null) {
				cmdyVo.redPackageList = holder.list;
				cmdyVo.selectedRedPackage = holder.selected;
			}
			
			if(cmdyVo.redPackageList != null && cmdyVo.redPackageList.size() > 0){
				cmdyVo.redPackageList.add(0, new PPConfirmedOrderV2Favor("0", "不使用红包", 0));
			}
			
			cmdyList.add(cmdyVo);
		}

		return cmdyList;
	}

	/**
	 * Returns a holder with an empty list for an empty array, and null only for a missing array.
	 * If several entries have checkStat 1, the last one wins.
	 */
	private ParseHolder<PPConfirmedOrderV2Favor> parseConfirmedOrderFavors(
			JSONArray favorArray, int allowFee) {

		if (favorArray == null) {
			return null;
		}

		int cmdyLen = favorArray.length();
		List<PPConfirmedOrderV2Favor> favorList = new ArrayList<PPConfirmedOrderV2Favor>(
				cmdyLen);
		PPConfirmedOrderV2Favor selectedFavor = null;

		for (int i = 0; i < cmdyLen; i++) {
			JSONObject favorObj = favorArray.optJSONObject(i);
			PPConfirmedOrderV2Favor favorVo = new PPConfirmedOrderV2Favor();

			favorVo.checkStat = favorObj.optInt("checkStat", 0);
			favorVo.favorDesc = favorObj.optString("favorDesc", "");
			
			// allowFee is divided by 100 with integer division, so 1550 shows a limit of 15 and
			// anything under 100 shows 0.
			if(allowFee > 0){
				favorVo.favorDesc += String.format("  最多可抵%d元", allowFee/100);
			}
			
			favorVo.favorId = favorObj.optString("favorId", "");
			favorVo.favorPrice = favorObj.optInt("favorPrice", 0);
			favorVo.postStat = favorObj.optInt("postStat", 0);
			favorVo.totalType = favorObj.optInt("totalType", 0);

			if (favorVo.checkStat == 1) {
				selectedFavor = favorVo;
			}
			
			favorList.add(favorVo);
		}

		return new ParseHolder<PPConfirmedOrderV2Favor>(favorList, selectedFavor);
	}

	/**
	 * Keeps the entry for which compareTo against the current pick is negative, starting from a
	 * null pick, so the first entry is compared with null.
	 */
	private ParseHolder<ShipInfo> parseparseConfirmedOrderShips(
			JSONArray shipArray) {

		if (shipArray == null || shipArray.length() == 0) {
			return null;
		}

		int cmdyLen = shipArray.length();
		List<ShipInfo> shipList = new ArrayList<ShipInfo>(cmdyLen);
		ShipInfo priorityShip = null;

		for (int i = 0; i < cmdyLen; i++) {
			JSONObject shipObj = shipArray.optJSONObject(i);
			if (shipObj != null) {
				ShipInfo shipInfo = ShipInfo.fromJSONObjectV2(shipObj);
				shipList.add(shipInfo);
				if (shipInfo.compareTo(priorityShip) < 0) {
					priorityShip = shipInfo;
				}
			}
		}

		return new ParseHolder<ShipInfo>(shipList, priorityShip);
	}

	/**
	 * Finds the held deal with the same non-zero seller uin and the same dealId. It then
	 * overwrites the fee, discount, item prices and all three favor lists. Each favor list is
	 * replaced only when the response has that array, so an absent array keeps the old list and
	 * selection.
	 */
	private void parsePromoteDeals(JSONObject dealObj, List<PPConfirmedOrderV2Deal> dealVoList)
	{
		if (dealObj == null)
			return;
		
		long pSellerUin = dealObj.optLong("sellerUin", 0);
		if(pSellerUin == 0 || dealVoList == null || dealVoList.size() == 0){
			return;
		}
		
		long pDealId = dealObj.optLong("dealId", 0);
		
		PPConfirmedOrderV2Deal dealVo = null;
		
		for(PPConfirmedOrderV2Deal deal: dealVoList){
			if(deal != null && deal.sellerUin == pSellerUin && deal.dealId == pDealId){
				dealVo = deal;
				break;
			}
		}
		
		if(dealVo == null){
			return;
		}
		
		// 解析deal信息
		dealVo.dealFee = dealObj.optInt("tradeFee", 0);
		dealVo.favorFee = dealObj.optInt("favorFee", 0);
		
		// 解析商品信息
		JSONArray jsArray = dealObj.optJSONArray("itemPromoteResult");
		if (jsArray != null && jsArray.length() > 0)
		{
			int len = jsArray.length();
			for (int i = 0; i < len; i++)
			{
				JSONObject jsObj = jsArray.optJSONObject(i);
				if (jsObj == null)
					continue;
				// Items are merged one by one, and the item list itself is never rebuilt, so items
				// absent from the promotion response keep their earlier values.
				parsePromoteCmdys(jsObj, dealVo.cmdyList);
				
			}
		}
		
		// 解析代金券
		ParseHolder<PPConfirmedOrderV2Favor> holder = null;
		
		holder = parseConfirmedOrderFavors(dealObj.optJSONArray("cashCoupons"), 0);
		if (holder != null) {
			dealVo.cashCouponList = holder.list;
			dealVo.selectedCashCoupon = holder.selected;
			if(dealVo.cashCouponList != null && dealVo.cashCouponList.size() > 0){
				dealVo.cashCouponList.add(0, new PPConfirmedOrderV2Favor("0", "不使用代金券", 0));
			}
		}
		
		// 解析店铺优惠券
		holder = parseConfirmedOrderFavors(dealObj.optJSONArray("shopCoupons"), 0);
		if (holder != null) {
			dealVo.shopCouponList = holder.list;
			dealVo.selectedShopCoupon = holder.selected;
			if(dealVo.shopCouponList != null && dealVo.shopCouponList.size() > 0){
				dealVo.shopCouponList.add(0, new PPConfirmedOrderV2Favor("0", "不使用店铺优惠券", 0));
			}
		}
		
		// 解析店铺促销
		holder = parseConfirmedOrderFavors(dealObj.optJSONArray("shopPromotions"), 0);
		if (holder != null) {
			dealVo.shopPromList = holder.list;
			dealVo.selectedShopProm = holder.selected;
			if(dealVo.shopPromList != null && dealVo.shopPromList.size() > 0){
				dealVo.shopPromList.add(0, new PPConfirmedOrderV2Favor("0", "不参加店铺促销", 0));
			}
		}
		
		// 解析运费减免信息
		if (dealVo.selectedShip != null && dealVo.selectedShip.payType.equals("1")) {
			// Only a selected ship option whose payType is "1" has its name and cost refreshed.
			// Other options and the unselected entries stay as first parsed.
			JSONArray shipCalcInfos = dealObj.optJSONArray("shipCalcInfos");
			dealVo.selectedShip = parsePromoteShipInfo(dealVo.selectedShip, shipCalcInfos);
		}
	}
	
	/**
	 * Matches by itemId and attr through isSameCmdy, then overwrites the pricing fields and, when
	 * the response has a redPackages array, the red packet list and selection. Quantity, name and
	 * image are kept.
	 */
	private void parsePromoteCmdys(JSONObject cmdyObj, List<PPConfirmedOrderV2Cmdy> cmdyVoList)
	{
		if(cmdyObj == null || cmdyVoList == null || cmdyVoList.size() == 0){
			return;
		}
		
		String itemId = cmdyObj.optString("itemId", "");
		String itemAttr = cmdyObj.optString("attr", "");
		
		PPConfirmedOrderV2Cmdy cmdyVo = null;
		
		for(PPConfirmedOrderV2Cmdy tCmdyVo : cmdyVoList){
			if(tCmdyVo != null && tCmdyVo.isSameCmdy(itemId, itemAttr)){
				cmdyVo = tCmdyVo;
				break;
			}
		}
		
		if(cmdyVo == null){
			return;
		}
		
		cmdyVo.price = cmdyObj.optInt("price", 0);
		cmdyVo.priceType = cmdyObj.optInt("priceType", 0);
		cmdyVo.orderPriceType = cmdyObj.optInt("orderPriceType", 0);
		cmdyVo.totalPrice = cmdyObj.optInt("totalMoney", 0);
		cmdyVo.priceDesc = cmdyObj.optString("priceDesc", "");
		
		int allowFee = cmdyObj.optInt("allowFee", 0);
		JSONArray redPackageArray = cmdyObj.optJSONArray("redPackages");
		ParseHolder<PPConfirmedOrderV2Favor> holder = parseConfirmedOrderFavors(redPackageArray, allowFee);
		if(holder != null){
			cmdyVo.redPackageList = holder.list;
			cmdyVo.selectedRedPackage = holder.selected;
			if(cmdyVo.redPackageList != null && cmdyVo.redPackageList.size() > 0){
				cmdyVo.redPackageList.add(0, new PPConfirmedOrderV2Favor("0", "不使用红包", 0));
			}
		}
	}
	
	
	private ShipInfo parsePromoteShipInfo(ShipInfo selectedShip, JSONArray shipInfoArray)
	{
		if(selectedShip == null || shipInfoArray == null || shipInfoArray.length() == 0){
			return selectedShip;
		}
		
		// Only the first entry of the array is read. Its name and fee are written into the
		// existing selected object, which is then returned.
		JSONObject shipInfObj = shipInfoArray.optJSONObject(0);
		if(shipInfObj != null){
			selectedShip.name = shipInfObj.optString("name", "");
			selectedShip.costInFen = shipInfObj.optInt("fee", 0);
		}
		
		return selectedShip;
	}
}
