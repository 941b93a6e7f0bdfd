/*
 * Parses subscription options from the "data"."subscribe" JSON array into subscrItemsList. The
 * JSON keys id, name, status and tag map to itemId, itemName, itemChecked and itemTag, with 0 or
 * "" when a key is missing.
 */
package com.qq.buy.main;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscrJsonResult extends JsonResult{

    public ArrayList<SubscrItem> subscrItemsList = new ArrayList<SubscrItem>();
    
    public static class SubscrItem {
        public int itemId;
        public String itemName;
        public int itemChecked;
        public int itemTag;
    }

    @Override
    public boolean parseJsonObj() {
      
        boolean isOk = false;
        
        // If the base parse fails, the method returns false and the list stays empty.
        if(super.parseJsonObj()) {
     
            try {
                // The try block catches any exception, which is printed; the method then returns
                // false, while items added before the exception stay in the list.
                JSONObject subscrJsonObj = jsonObj.optJSONObject("data");
                
                if(subscrJsonObj != null){
                    JSONArray subscrItemsJsonArray = subscrJsonObj.optJSONArray("subscribe");
                    if(subscrItemsJsonArray != null){
                        int length = subscrItemsJsonArray.length();
                        for (int i = 0; i < length; i++) {
                            SubscrItem item = new SubscrItem();
                            JSONObject subscrItemJsonObject = subscrItemsJsonArray.optJSONObject(i);
                            item.itemId = subscrItemJsonObject.optInt("id", 0);
                            item.itemName = subscrItemJsonObject.optString("name", "");
                            item.itemChecked = subscrItemJsonObject.optInt("status", 0);
                            item.itemTag = subscrItemJsonObject.optInt("tag", 0);
                            subscrItemsList.add(item);
                        }
                        // Success requires only the "subscribe" array to be present, so an empty
                        // array still returns true.
                        isOk = true;
                    }
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return isOk;
    }

}
