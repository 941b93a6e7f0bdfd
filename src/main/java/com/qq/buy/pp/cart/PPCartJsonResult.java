/*
 * Turns a cart reply into a list of shops, each holding its items, and keeps that list for
 * getCartPo. Shops from "normalItems" come first, one per array entry. Every entry of
 * "problemItems" is then folded into a single extra shop appended at the end. Each item points
 * back to its shop. Each item also carries a pending-quantity buffer: the plus, minus and modify
 * calls change only that buffer, confirmEdit copies it into newBuyNum, and cancenEdit discards it.
 */
package com.qq.buy.pp.cart;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPCartJsonResult extends JsonResult {
	private List<PPCartShop> mShopList;

	@Override
	public boolean parseJsonObj() {
		boolean rc = false;

		if (super.parseJsonObj()) {
			JSONObject jobj = getJsonObj();
			// A nonzero errCode clears the list, so getCartPo returns null after an error reply;
			// if super's parse fails, the previous list is left as it was.
			if (jobj == null || errCode != 0) {
				mShopList = null;
				return rc;
			}

			JSONObject dataObj = jobj.optJSONObject("data");
			if (dataObj == null) {
				mShopList = null;
				return rc;
			}

			JSONArray nlist = dataObj.optJSONArray("normalItems");
			JSONArray plist = dataObj.optJSONArray("problemItems");

			// Either list is null when its array is absent, so a successful parse can still leave
			// mShopList null.
			List<PPCartShop> slist1 = parseShopList(nlist, false);
			List<PPCartShop> slist2 = parseShopList(plist, true);

			if (slist1 != null) {
				if (slist2 != null)
					slist1.addAll(slist2);
				mShopList = slist1;
			} else {
				mShopList = slist2;
			}
			rc = true;
		}

		return rc;
	}

	private List<PPCartShop> parseShopList(JSONArray arrayJson, boolean isProblemCmdy) {
		List<PPCartShop> rc = null;

		if (arrayJson != null) {
			int c = arrayJson.length();
			// Capacity 1 for problem items because they all collapse into one shop.
			rc = new ArrayList<PPCartShop>(isProblemCmdy ? 1 : c);

			for (int i = 0; i < c; i++) {
				JSONObject shopObj = arrayJson.optJSONObject(i);

				if (shopObj != null) {
					JSONArray cmdyArray = shopObj.optJSONArray("items");
					
					if (isProblemCmdy) {
						// 所有问题商品归入同一个店铺
						PPCartShop shop;
						// The first problem entry creates the merged shop and later entries reuse
						// index 0; that shop never gets a sellerUin or shopName.
						if (rc.size() == 0) {
							shop = new PPCartShop();
							shop.cmdyList = new ArrayList<PPCartCmdy>();
							rc.add(shop);
						} else {
							shop = rc.get(0);
						}
						
						List<PPCartCmdy> ccl = parseCmdyList(cmdyArray, shop);
						if (ccl != null) {
							shop.cmdyList.addAll(ccl);
						}
						
					} else {
						PPCartShop shop = new PPCartShop();
						shop.sellerUin = shopObj.optString("sellerUin", null);
						shop.shopName = shopObj.optString("shopName", "");
						// Only the exact string "1" marks a QQ shop; a missing shopType falls back
						// to "0".
						shop.isQQShop = shopObj.optString("shopType", "0").equals("1");
						shop.cmdyList = parseCmdyList(cmdyArray, shop);
						rc.add(shop);
					}
				}
			}
		}

		return rc;
	}

	private List<PPCartCmdy> parseCmdyList(JSONArray arrayJson, PPCartShop owner) {
		// Never returns null; an absent array yields an empty list.
		List<PPCartCmdy> rc = new ArrayList<PPCartCmdy>();

		if (arrayJson != null) {
			int c = arrayJson.length();

			for (int i = 0; i < c; i++) {
				JSONObject cmdyObj = arrayJson.optJSONObject(i);

				if (cmdyObj != null) {
					PPCartCmdy cmdy = new PPCartCmdy();
					cmdy.itemTitle = cmdyObj.optString("itemTitle", "");
					cmdy.itemCode = cmdyObj.optString("itemCode", null);
					cmdy.itemAttr = cmdyObj.optString("itemAttr", null);
					JSONObject priceObj = cmdyObj.optJSONObject("mostLowPrice");
					cmdy.buyNum = cmdyObj.optInt("buyNum", 0);
					// newBuyNum starts at the server's buyNum, and edits move newBuyNum while
					// buyNum keeps the loaded value.
					cmdy.newBuyNum = cmdy.buyNum;
					cmdy.imgUrl80x80 = cmdyObj.optString("mainLogoUrl", null);
					cmdy.maxNum = cmdyObj.optInt("maxNum", 0);
					// Only the exact string "true" sets these flags.
					cmdy.supportCod = cmdyObj.optString("supportCod", "false").equals("true");
					cmdy.isSupportWX = cmdyObj.optString("isSupportWX", "false").equals("true");
					cmdy.selected = false;
					// Every parsed item leaves its shop deselected.
					owner.selected = false;
					// Without mostLowPrice, price and priceType stay 0 and priceTypeDesc stays
					// null.
					if (priceObj != null) {
						cmdy.price = priceObj.optInt("priceValue", 0);
						cmdy.priceType = priceObj.optInt("priceType", 0);
						cmdy.priceTypeDesc = priceObj.optString("priceTypeDesc", "");
					}
					cmdy.shop = owner;
					rc.add(cmdy);
				}
			}
		}

		return rc;
	}

	public List<PPCartShop> getCartPo() {
		return mShopList;
	}

	public static class PPCartShop {
		public String sellerUin;
		public String shopName;
		public boolean isQQShop = false;
		public List<PPCartCmdy> cmdyList;
		public boolean selected = false;

		/**
		 * Identity rests on sellerUin alone, so the merged problem shop, whose sellerUin is null,
		 * equals any other shop whose sellerUin is null.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = prime + ((sellerUin == null) ? 0 : sellerUin.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PPCartShop other = (PPCartShop) obj;
			if (sellerUin == null) {
				if (other.sellerUin != null)
					return false;
			} else if (!sellerUin.equals(other.sellerUin))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return shopName;
		}

	}

	public static class PPCartCmdy implements Cloneable {
		public String itemTitle;
		public String imgUrl80x80;
		public String itemCode;
		public String itemAttr;
		public PPCartShop shop;
		public int price;
		public int priceType;
		public String priceTypeDesc;
		public int buyNum;
		public int newBuyNum;
		public int totalPrice;
		public int maxNum;
		public boolean selected;
		public boolean supportCod;
		public boolean isSupportWX;
		/**
		 * -1 means no edit is pending.
		 */
		private int unSavedNum = -1;

		public int getUnsavedNum() {
			// With newBuyNum 3 and no pending edit this returns 3.
			return unSavedNum < 0 ? newBuyNum : unSavedNum;
		}

		public void modifyCmdyNum(int num) {
			// Values outside 1..maxNum are ignored silently; with maxNum 0 nothing is accepted.
			if (num >= 1 && num <= maxNum) {
				unSavedNum = num;
			}
		}

		public boolean cmdyNumMinusOne() {
			// This seeds the buffer from newBuyNum. With newBuyNum 1, oldNum drops to 0, the call
			// returns false, and the buffer stays at 1.
			unSavedNum = unSavedNum < 0 ? newBuyNum : unSavedNum;
			int oldNum = unSavedNum;
			if (--oldNum > 0) {
				unSavedNum = oldNum;
				return true;
			}
			return false;
		}

		public boolean cmdyNumPlusOne() {
			unSavedNum = unSavedNum < 0 ? newBuyNum : unSavedNum;
			int oldNum = unSavedNum;
			// With maxNum 5 and the buffer at 5, oldNum becomes 6 and the call returns false.
			if (++oldNum <= maxNum) {
				unSavedNum = oldNum;
				return true;
			}
			return false;
		}

		public void confirmEdit() {
			// This copies the buffer, so it is meant to follow a call that set a pending value.
			newBuyNum = unSavedNum;
			unSavedNum = -1;
		}

		public void cancenEdit() {
			unSavedNum = -1;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = prime + ((itemAttr == null) ? 0 : itemAttr.hashCode());
			return prime * result + ((itemCode == null) ? 0 : itemCode.hashCode());
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PPCartCmdy other = (PPCartCmdy) obj;
			if (itemAttr == null) {
				if (other.itemAttr != null)
					return false;
			} else if (!itemAttr.equals(other.itemAttr))
				return false;
			if (itemCode == null) {
				if (other.itemCode != null)
					return false;
			} else if (!itemCode.equals(other.itemCode))
				return false;
			
			return true;
		}

		@Override
		public String toString() {
			return itemTitle;
		}
	}

}
