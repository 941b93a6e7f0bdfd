/*
 * Parses shop coupons from the inherited JSON response's "data.redpackets.elements" into
 * shopCouponList. After a successful base parse, it checks each of the three nested parts for null
 * and returns false if one is missing, without calling setError. Each element becomes a
 * ShopCoupon. The shop id and name are taken from the first entry of their arrays. An exception
 * while reading sets error -2.
 */
package com.qq.buy.pp.main.my;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopCouponListResult extends JsonResult {

    /**
     * Filled in element order and never cleared, so repeated parses append.
     */
    public List<ShopCoupon> shopCouponList;

    public ShopCouponListResult() {
        shopCouponList = new ArrayList<ShopCoupon>();
    }

    @Override
    public boolean parseJsonObj() {
        if (!super.parseJsonObj()) {
            return false;
        }

        try {
            JSONObject dataObj = jsonObj.optJSONObject("data");
            // The missing-data paths return false but leave the error code as the base parse set
            // it. Only the catch below sets -2.
            if (null == dataObj) {
                return false;
            }

            JSONObject couponObj = dataObj.optJSONObject("redpackets");
            if (null == couponObj) {
                return false;
            }

            JSONArray elements = couponObj.optJSONArray("elements");
            if (null == elements) {
                return false;
            }

            // Zero elements skips the loop and returns true with an empty list.
            int len = elements.length();
            JSONObject elementObj;
            JSONArray result;
            for (int i = 0; i < len; ++i) {
                // A non-object element gives null and the next read throws, failing the parse with
                // -2.
                elementObj = elements.optJSONObject(i);
                ShopCoupon shopCoupon = new ShopCoupon();
                // packetId is read with optString, so a numeric id is stored as its text. Times,
                // minimum and price are read as long with default 0.
                shopCoupon.couponId = elementObj.optString("packetId", "");
                shopCoupon.couponName = elementObj.optString("packetName", "");
                shopCoupon.startUseTime = elementObj.optLong("beginTime", 0);
                shopCoupon.endUseTime = elementObj.optLong("endTime", 0);
                shopCoupon.couponMinCost = elementObj.optLong("minimum", 0);
                shopCoupon.couponValue = elementObj.optLong("packetPrice", 0);
                // Only index 0 of "applicableScope" is used. When the array is missing or empty,
                // shopId keeps its "" default.
                result = elementObj.optJSONArray("applicableScope");
                if (null != result && result.length() > 0) {
                    shopCoupon.shopId = result.getString(0);
                }
                // The same first-entry rule applies to "applicableShopName"; extra entries are
                // ignored.
                result = elementObj.optJSONArray("applicableShopName");
                if (null != result && result.length() > 0) {
                    shopCoupon.shopName = result.getString(0);
                }
                shopCoupon.dealCode = elementObj.optString("dealCode", "");
                shopCoupon.sellerUin = elementObj.optLong("sellerUin", 0);

                shopCouponList.add(shopCoupon);
            }

        } catch (Exception ex) {
            this.setError(-2);
            return false;
        }

        return true;
    }

    /**
     * This is a non-static inner class, so each instance needs an enclosing ShopCouponListResult.
     * Its fields have package access, so only code in this package can read them.
     */
    public class ShopCoupon {
        String couponId;
        String couponName;
        long startUseTime;
        long endUseTime;
        long couponMinCost;
        long couponValue;
        String shopId;
        String shopName;
        String dealCode;
        long sellerUin;

        /**
         * Only the string fields are set here; the long fields start at 0 by Java default.
         */
        public ShopCoupon() {
            couponId = "";
            couponName = "";
            shopId = "";
            shopName = "";
            dealCode = "";
        }
    }

}
