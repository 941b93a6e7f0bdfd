/*
 * Parses a snap-up list response into Snap objects and assigns each a display status. parseJsonObj
 * must run first to fill the list from the "data.items" array. getSnapList then returns that same
 * list with statuses set. getSnapListByOrder instead refills the shared SnapManager map keyed by
 * commodity id and returns the manager's sorted copy. Snap is the serializable item that travels
 * in alarm intents, and its equals and hashCode compare most of its content fields.
 */
package com.qq.buy.snap_up;

import com.qq.buy.common.JsonResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnapListResult extends JsonResult {

    /**
     * Filled only by parseJsonObj and never cleared here, so parsing twice on one instance appends
     * the items a second time.
     */
    private List<Snap> snapList = new ArrayList<Snap>();

    public boolean refresh = false;

    /**
     * Returns true when a "data" object with an "items" array exists, even if that array is empty.
     * Returns false when the JSON, "data" or "items" is missing. Entries that are not JSON objects
     * are skipped. Every absent field falls back to an empty string or zero.
     */
    public synchronized boolean parseJsonObj() {
        boolean result = false;
        if (jsonObj != null) {
            JSONObject data = jsonObj.optJSONObject("data");
            if (data != null) {
                JSONArray items = data.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        Snap snap = new Snap();
                        JSONObject object = items.optJSONObject(i);
                        if (object != null) {
                            snap.commodityId = object.optString("comdyId", "");
                            snap.uploadTime = object.optString("uploadTime", "");
                            snap.startTime = object.optLong("startTime", 0);
                            snap.endTime = object.optLong("endTime", 0);
                            snap.state = object.optInt("state", 0);
                            snap.title = object.optString("recmdShortName", "");
                            snap.picUrl = object.optString("img200x200", "");
                            snap.inventory = object.optInt("orgStock", 0);
                            // Prices are scaled by 100 and then turned into strings, so an
                            // activePrice of 12.5 is stored as "1250.0". A missing price becomes
                            // "0.0".
                            snap.price = object.optDouble("activePrice", 0)*100 + "";
                            snap.marketPrice = object.optDouble("marketPrice", 0) * 100 + "";
                            snap.tag = object.optString("word", "");
                            // With no fallback given, a missing "qqUin" reads as 0.
                            snap.sellerUin = object.optLong("qqUin");
                            snapList.add(snap);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The shared map is cleared before refilling, so it holds only this response's items. Items
     * with the same commodityId overwrite each other, and the last one wins. Sorting snapList here
     * does not affect the return value: the result is the manager's own list, built from the map
     * and sorted with the same ordering.
     */
    public List<Snap> getSnapListByOrder() {
        SnapManager.getInstantce().getSnapMap().clear();

        for (int i = 0; i < snapList.size(); i++) {
            Snap snap = snapList.get(i);
            setStatus(snap);
            SnapManager.getInstantce().getSnapMap().put(snap.commodityId, snap);
        }

        ComparatorSnap comparator = new ComparatorSnap();
        Collections.sort(snapList, comparator);

        return SnapManager.getInstantce().getSnapList();
    }

    /**
     * Returns the internal list itself, not a copy, after refreshing each item's status.
     */
    public List<Snap> getSnapList() {
        for (int i = 0; i < snapList.size(); i++) {
            Snap snap = snapList.get(i);
            setStatus(snap);
        }
        return snapList;
    }

    /**
     * Status comes from the server state: 0 means unstarted, 1 means started, and any other value
     * means ended. An inventory of 0 then forces ended, so a started item with 0 stock shows as
     * ended.
     */
    private void setStatus(Snap snap) {
        if (SnapManager.getInstantce().getCurrentTime() < snap.startTime) {
            snap.currentStatus = SnapConstant.UN_START_STATUS;
        } else if (SnapManager.getInstantce().getCurrentTime() > snap.startTime
                && snap.endTime > SnapManager.getInstantce().getCurrentTime()) {
            snap.currentStatus = SnapConstant.ALREADY_START_STATUS;
        } else {
            snap.currentStatus = SnapConstant.ALREADY_END_STATUS;
        }
        if (snap.state == 0) {
            snap.currentStatus = SnapConstant.UN_START_STATUS;
        } else if (snap.state == 1) {
            snap.currentStatus = SnapConstant.ALREADY_START_STATUS;
        } else {
            snap.currentStatus = SnapConstant.ALREADY_END_STATUS;
        }
        // 库存为0，即已经售罄，则置为已结束
        if (snap.inventory == 0) {
            snap.currentStatus = SnapConstant.ALREADY_END_STATUS;
        }
    }

    /**
     * Orders by status code, so started (1) comes before unstarted (2), which comes before ended
     * (3). Within started, the earlier end time comes first. Within unstarted, the earlier start
     * time comes first. For example, two unstarted items starting at 100 and 50 sort as 50, then
     * 100. Ended items keep their incoming order, because Collections.sort is stable.
     */
    private class ComparatorSnap implements Comparator<Snap> {

        public int compare(Snap s1, Snap s2) {
            int flag = s1.currentStatus - s2.currentStatus;
            if (flag == 0 && s1.currentStatus == SnapConstant.ALREADY_START_STATUS) {
                // The long difference is cut to an int before its sign is used.
                flag = (int)(s1.endTime - s2.endTime);
            }
            if (flag == 0 && s1.currentStatus == SnapConstant.UN_START_STATUS) {
                flag = (int) (s1.startTime - s2.startTime);
            }
            return flag;
        }

    }

    /**
     * Serializable so that it can be put into intent extras, as the alarm receiver reads it back
     * from "snap".
     */
    public static class Snap implements Serializable {

        private static final long serialVersionUID = 1L;

        public String commodityId = "";// 商品ID

        public String spuId = "";// 抢购ID

        public String skuId = "";// 抢购颜色，尺码的唯一id

        public String groupId = "";// 分组id（预留）

        public String pool = "";// 抢购所属活动主题（预留）

        /**
         * startTime and endTime are compared with SnapManager.getCurrentTime, which counts in
         * seconds.
         */
        public long startTime; // 活动开始时间

        public long endTime; // 活动结束时间

        /**
         * Stays 0 (unstarted) when the response has no "state".
         */
        public int state; // 状态 0:未开始 1:抢购中 2:结束

        public String title = "";// 描述信息

        public String picUrl = "";// 商品图url

        public String picUrl120 = "";// 商品图120url

        public String price = "";// 当前价格

        public String tag = "";// 当前抢购活动价格标签

        public String marketPrice = "";// 市场价

        public int inventory;// 库存

        /**
         * Holds one of the SnapConstant status codes set by setStatus. It is left out of equals
         * and hashCode.
         */
        public int currentStatus;// 当前活动状态

        public long sellerUin = 0L;// 商家Qq

        public int lowerLimit;// 购买下限

        public int upperLimit;// 购买上限

        public String attr = "";// attr

        public String uploadTime; // 上传时间

        public int tabType = 0;// 预留

        public String promoteText = ""; // 活动标签

        public String shortPromoteText = "";// 宝贝短Title

        public String customData = "";// 明细页面需要用的

        public String extData = "";// 明细页面，截取时用的search logo用的

        public int comdyType = 0;// 预留

        public int itemSource = 2; // 预留

        public String ptg = "";// 预留

        public int group = 0;// 预留

        @Override
        public String toString() {
            return "Snap [commodityId=" + commodityId + ", spuId=" + spuId + ", skuId=" + skuId + ", groupId="
                    + groupId + ", pool=" + pool + ", startTime=" + startTime + ", endTime=" + endTime
                    + ", state=" + state + ", title=" + title + ", picUrl=" + picUrl + ", price=" + price
                    + ", tag=" + tag + ", marketPrice=" + marketPrice + ", inventory=" + inventory
                    + ", currentStatus=" + currentStatus + ", promoteText=" + promoteText
                    + ", shortPromoteText=" + shortPromoteText + ", customData=" + customData + ", extData="
                    + extData + ", lowerLimit=" + lowerLimit + ", upperLimit=" + upperLimit + "]";
        }

        /**
         * Uses the same fields that equals compares. uploadTime, sellerUin, currentStatus,
         * picUrl120 and the other reserved fields are left out, so snaps that differ only in those
         * fields are equal and share a hash.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((commodityId == null) ? 0 : commodityId.hashCode());
            result = prime * result + ((customData == null) ? 0 : customData.hashCode());
            result = prime * result + (int) (endTime ^ (endTime >>> 32));
            result = prime * result + ((extData == null) ? 0 : extData.hashCode());
            result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
            result = prime * result + inventory;
            result = prime * result + ((marketPrice == null) ? 0 : marketPrice.hashCode());
            result = prime * result + ((picUrl == null) ? 0 : picUrl.hashCode());
            result = prime * result + ((pool == null) ? 0 : pool.hashCode());
            result = prime * result + ((price == null) ? 0 : price.hashCode());
            result = prime * result + ((promoteText == null) ? 0 : promoteText.hashCode());
            result = prime * result + ((shortPromoteText == null) ? 0 : shortPromoteText.hashCode());
            result = prime * result + ((skuId == null) ? 0 : skuId.hashCode());
            result = prime * result + ((spuId == null) ? 0 : spuId.hashCode());
            result = prime * result + (int) (startTime ^ (startTime >>> 32));
            result = prime * result + state;
            result = prime * result + ((tag == null) ? 0 : tag.hashCode());
            result = prime * result + ((title == null) ? 0 : title.hashCode());
            result = prime * result + lowerLimit;
            result = prime * result + upperLimit;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // Each field is checked null-safely: two null values match, while a null and a
            // non-null value do not.
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Uses an exact class match, so a subclass instance never equals a plain Snap.
            if (getClass() != obj.getClass())
                return false;
            Snap other = (Snap) obj;
            if (commodityId == null) {
                if (other.commodityId != null)
                    return false;
            } else if (!commodityId.equals(other.commodityId))
                return false;
            if (customData == null) {
                if (other.customData != null)
                    return false;
            } else if (!customData.equals(other.customData))
                return false;
            if (endTime != other.endTime)
                return false;
            if (extData == null) {
                if (other.extData != null)
                    return false;
            } else if (!extData.equals(other.extData))
                return false;
            if (groupId == null) {
                if (other.groupId != null)
                    return false;
            } else if (!groupId.equals(other.groupId))
                return false;
            if (inventory != other.inventory)
                return false;
            if (marketPrice == null) {
                if (other.marketPrice != null)
                    return false;
            } else if (!marketPrice.equals(other.marketPrice))
                return false;
            if (picUrl == null) {
                if (other.picUrl != null)
                    return false;
            } else if (!picUrl.equals(other.picUrl))
                return false;
            if (pool == null) {
                if (other.pool != null)
                    return false;
            } else if (!pool.equals(other.pool))
                return false;
            if (price == null) {
                if (other.price != null)
                    return false;
            } else if (!price.equals(other.price))
                return false;
            if (promoteText == null) {
                if (other.promoteText != null)
                    return false;
            } else if (!promoteText.equals(other.promoteText))
                return false;
            if (shortPromoteText == null) {
                if (other.shortPromoteText != null)
                    return false;
            } else if (!shortPromoteText.equals(other.shortPromoteText))
                return false;
            if (skuId == null) {
                if (other.skuId != null)
                    return false;
            } else if (!skuId.equals(other.skuId))
                return false;
            if (spuId == null) {
                if (other.spuId != null)
                    return false;
            } else if (!spuId.equals(other.spuId))
                return false;
            if (startTime != other.startTime)
                return false;
            if (state != other.state)
                return false;
            if (tag == null) {
                if (other.tag != null)
                    return false;
            } else if (!tag.equals(other.tag))
                return false;
            if (title == null) {
                if (other.title != null)
                    return false;
            } else if (!title.equals(other.title))
                return false;
            if (lowerLimit != other.lowerLimit)
                return false;
            if (upperLimit != other.upperLimit)
                return false;
            return true;
        }

    }

}
