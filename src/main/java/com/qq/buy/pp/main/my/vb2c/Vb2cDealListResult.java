/*
 * Parses a deal-list reply into Vb2cDeal objects, but only after the base JsonResult parse
 * succeeds. It reads data.items and builds one deal per element, using defaults for missing
 * fields. It returns true only when both data and items are present, so an empty items array
 * succeeds with an empty list. Any exception sets error -2 and returns false.
 */
package com.qq.buy.pp.main.my.vb2c;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Vb2cDealListResult extends JsonResult {

  /**
   * Only ever appended to, so parsing twice on one instance would add the deals again.
   */
  public List<Vb2cDeal> vb2cDealList = new ArrayList<Vb2cDeal>();

  @Override
  public boolean parseJsonObj() {
    boolean bResult = false;

    if (super.parseJsonObj()) {
      try {
        JSONObject dataObj = jsonObj.optJSONObject("data");

        if (dataObj != null) {
          JSONArray itemsArray = dataObj.optJSONArray("items");

          if (itemsArray != null) {
            int length = itemsArray.length();
            for (int i = 0; i < length; i++) {
              // optJSONObject returns null for an element that is not an object; the call on it
              // then throws, and the catch below handles it.
              JSONObject itemObj = itemsArray.optJSONObject(i);
              Vb2cDeal vb2cDeal = new Vb2cDeal();
              vb2cDeal.dealId = itemObj.optString("dealId", "");
              vb2cDeal.itemName = itemObj.optString("itemName", "");
              vb2cDeal.account = itemObj.optString("account", "");
              vb2cDeal.dealGenTime = itemObj.optLong("dealGenTime", 0);
              vb2cDeal.dealState = itemObj.optInt("dealState", 0);
              vb2cDeal.payFee = itemObj.optInt("payFee", 0);
              vb2cDealList.add(vb2cDeal);
            }

            bResult = true;
          }
        }
      }
      catch (Exception e) {
        // Deals added before the exception remain in vb2cDealList, but the method returns false.
        setError(-2);
      }
    }

    return bResult;
  }
  
  /**
   * dealGenTime holds seconds, as the activity reads it, and dealState holds the codes the
   * activity maps to labels.
   */
  public class Vb2cDeal {
    String dealId = "";
    String itemName = "";
    String account = "";
    long dealGenTime = 0;
    int dealState = 0;
    int payFee = 0;
  }

}
