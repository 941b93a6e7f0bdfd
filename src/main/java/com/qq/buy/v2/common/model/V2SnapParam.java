/*
 * Turns a query string into an item id and a time window in epoch seconds. The item id is kept
 * only if it is 32 hexadecimal characters. Both times are parsed as "yyyy-MM-dd HH:mm:ss" in the
 * default time zone. If either time fails to parse, the whole window becomes 0 to 0.
 */
package com.qq.buy.v2.common.model;

import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class V2SnapParam implements Serializable {


    private static final int ITEM_ID_LENGTH = 32;
    public static final long serialVersionUID = 1L;

    public String itemId = "";
    public long startTime = 0; //unit: seconds
    public long endTime = 0;


    public V2SnapParam(String string) {


        Map<String, String> params = Util.getParam(string);
        itemId = StringUtils.trim(params.get("itemId"));

        if (StringUtils.isBlank(itemId) || !checkItemId(itemId)) {
            itemId = "";
        }

        // The whole block is guarded by a catch of Exception, so a missing or badly formatted
        // endTime also zeroes a startTime that parsed correctly.
        try {
            String beginStr = StringUtils.trim(params.get("startTime"));
            String endStr = StringUtils.trim(params.get("endTime"));

            Date begin, end;
            begin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(beginStr);
            // getTime gives milliseconds, so dividing by 1000 truncates to whole seconds. For
            // example, 1500 ms becomes 1.
            startTime = begin.getTime() / 1000;
            end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(endStr);
            endTime = end.getTime() / 1000;

        } catch (Exception e) {
            startTime = 0;
            endTime = 0;
        }

    }


    /**
     * Checks for exactly 32 hex digits. The id is lowercased, and each of the letters a to f is
     * replaced by "0". Then StringUtils.isNumeric decides the result. For example, "9fA1…" becomes
     * "9001…", while a "g" survives the replacement and fails the check.
     */
    private boolean checkItemId(String value) {
        String token = new String(value);

        if (token.length() != ITEM_ID_LENGTH) {
            return false;
        }

        token = token.toLowerCase();

        Set<String> changeChars = new HashSet<String>();
        changeChars.add("a");
        changeChars.add("b");
        changeChars.add("c");
        changeChars.add("d");
        changeChars.add("e");
        changeChars.add("f");

        for (String valueCh : changeChars) {
            token = token.replaceAll(valueCh, "0");
        }

        if (StringUtils.isNumeric(token)) {
            return true;
        } else {
            return false;

        }

    }

}
