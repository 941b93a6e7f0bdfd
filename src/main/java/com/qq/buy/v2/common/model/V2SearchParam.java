/*
 * Turns a query string into search options held in public fields. Util.getParam splits the string,
 * and each value is trimmed before use. Numbers that fail to parse fall back to defaults instead
 * of throwing.
 */
package com.qq.buy.v2.common.model;

import com.qq.buy.pp.search.PPSearchCondition;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.Map;

public class V2SearchParam implements Serializable {
    public static final long serialVersionUID = 1L;


    public String keyword;
    public int minPrice = -1;
    public int maxPrice = -1;
    public boolean freeMail = false;
    public boolean isCod = false;
    public String location = "";
    public int displaystyle = 0;
    public PPSearchCondition.OrderType orderType;
    public String path;


    public V2SearchParam(String string) {

        Map<String, String> paramNameToValues = Util.getParam(string);
        path = StringUtils.trim(paramNameToValues.get("path"));
        keyword = StringUtils.trim(paramNameToValues.get("keyword"));

        try {
            displaystyle = Integer.parseInt(StringUtils.trim(paramNameToValues.get("resultStyle")));
        } catch (NumberFormatException e) {
            displaystyle = 0;
        }

        // Both bounds are parsed in one try block, so a failure on either one resets both. For
        // example, beginPrice "10" with endPrice "abc" ends as -1 and -1, not 10 and -1.
        try {
            minPrice = Integer.parseInt(StringUtils.trim(paramNameToValues.get("beginPrice")));
            maxPrice = Integer.parseInt(StringUtils.trim(paramNameToValues.get("endPrice")));
        } catch (NumberFormatException e) {
            minPrice = -1;
            maxPrice = -1;
        }


        // This stays 0 when orderBy does not parse as an integer, so it falls through to the
        // default case and orderType is left null.
        int tmpOrderType = 0;
        try {
            tmpOrderType = Integer.parseInt(StringUtils.trim(paramNameToValues.get("orderBy")));
        } catch (NumberFormatException e) {
        }
        // Only the codes listed below choose a sort order. Any other number, such as 1 or 10,
        // gives null.
        switch (tmpOrderType) {
            case 4:
                orderType = PPSearchCondition.OrderType.ASC_BY_TIME;
                break;
            case 5:
                orderType = PPSearchCondition.OrderType.DESC_BY_TIME;
                break;
            case 6:
                orderType = PPSearchCondition.OrderType.ASC_BY_PRICE;
                break;
            case 7:
                orderType = PPSearchCondition.OrderType.DESC_BY_PRICE;
                break;
            case 8:
                orderType = PPSearchCondition.OrderType.ASC_BY_CREDIT;
                break;
            case 9:
                orderType = PPSearchCondition.OrderType.DESC_BY_CREDIT;
                break;
            case 12:
                orderType = PPSearchCondition.OrderType.ASC_BY_RECOM;
                break;
            case 13:
                orderType = PPSearchCondition.OrderType.DESC_BY_RECOM;
                break;
            case 24:
                orderType = PPSearchCondition.OrderType.DESC_BY_SALES;
                break;
            default:
                orderType = null;
        }

        // Each flag is true only when the trimmed value is exactly "1", so "true" or "01" give
        // false.
        freeMail = "1".equals(StringUtils.trim(paramNameToValues.get("freeMail")));
        isCod = "1".equals(StringUtils.trim(paramNameToValues.get("isCod")));

        // The trimmed lookup result is assigned directly, so the "" default is replaced even when
        // the key is absent.
        location = StringUtils.trim(paramNameToValues.get("location"));

    }
}
