/*
 * Parses a page of red-envelope records from the inherited JSON response. After a successful base
 * parse, it reads "data.redpackets". The total count comes from "rowCount" and each entry of
 * "elements" becomes a RedEnvelope appended to redEnvelopes. Any exception in these reads fails
 * the parse with error -2.
 */
package com.qq.buy.pp.main.my;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedEnvelopeListResult extends JsonResult {
    /**
     * Filled in the order of the JSON "elements" array. It is never cleared, so a second parse
     * appends to it.
     */
    public List<RedEnvelope> redEnvelopes;
    /**
     * Taken from "rowCount" rather than from the list size. For example, a rowCount of 25 with 10
     * elements gives 25 here and 10 entries in redEnvelopes.
     */
    public int totalRedEnvelopeNum;

    public RedEnvelopeListResult() {
        redEnvelopes = new ArrayList<RedEnvelope>();
        totalRedEnvelopeNum = 0;
    }

    @Override
    public boolean parseJsonObj() {
        if (!super.parseJsonObj()) {
            return false;
        }

        try {
            // A missing "data" or "redpackets" object makes this chain or the next line throw,
            // which ends in error -2.
            JSONObject redEnvelopeJson = jsonObj.optJSONObject("data").optJSONObject("redpackets");
            totalRedEnvelopeNum = redEnvelopeJson.optInt("rowCount", 0);
            // If "elements" is absent, length() in the loop condition throws, so the parse fails
            // after totalRedEnvelopeNum has already been set.
            JSONArray redEnvelopeArray = redEnvelopeJson.optJSONArray("elements");

            RedEnvelope redEnvelopw;
            JSONObject redEnvelopwJsonObj;

            for (int i = 0; i < redEnvelopeArray.length(); i++) {
                redEnvelopw = new RedEnvelope();
                redEnvelopwJsonObj = redEnvelopeArray.optJSONObject(i);

                // A record without "packetId" keeps -1, the same value the constructor uses as its
                // starting id.
                redEnvelopw.redEnvelopeId = redEnvelopwJsonObj.optLong("packetId", -1);
                redEnvelopw.redEnvelopeName = redEnvelopwJsonObj.optString("packetName", "");
                // packetPrice is read as int into redEnvelopeValue, defaulting to 0.
                redEnvelopw.redEnvelopeValue = redEnvelopwJsonObj.optInt("packetPrice", 0);
                // The begin and end times are kept as strings, unlike ShopCouponListResult, which
                // reads the same keys as long.
                redEnvelopw.startUseTime = redEnvelopwJsonObj.optString("beginTime", "");
                redEnvelopw.endUseTime = redEnvelopwJsonObj.optString("endTime", "");

                redEnvelopes.add(redEnvelopw);
            }
        } catch (Exception ex) {
            this.setError(-2);
            return false;
        }

        return true;
    }

    /**
     * One red envelope. The constructor sets an id of -1, "" strings and a value of 0, so unset
     * fields are never null.
     */
    public static class RedEnvelope {
        public long redEnvelopeId;
        public String redEnvelopeName;
        public int redEnvelopeValue;
        public String startUseTime;
        public String endUseTime;

        public RedEnvelope() {
            redEnvelopeId = -1;
            redEnvelopeName = "";
            redEnvelopeValue = 0;
            startUseTime = "";
            endUseTime = "";
        }
    }
}
