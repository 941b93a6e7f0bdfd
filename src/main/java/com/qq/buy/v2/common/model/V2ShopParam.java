/*
 * Turns a query string into a shop id, a sort code and a display code. The id is kept only when it
 * passes StringUtils.isNumeric. The two codes stay 0 when their keys are blank or do not parse as
 * integers.
 */
package com.qq.buy.v2.common.model;

import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.Map;

public class V2ShopParam implements Serializable {

    public static final long serialVersionUID = 1L;

    public String shopId = "";
    public int orderType = 0;
    public int displaystyle = 0;

    public V2ShopParam(String string) {
        Map<String, String> params = Util.getParam(string);

        shopId = StringUtils.trim(params.get("shopId"));
        // Any id that is blank or not numeric, such as "12a", is stored as "" rather than kept.
        if (StringUtils.isBlank(shopId) || !checkShopId(shopId)) {
            shopId = "";
        }


        String orderBy = StringUtils.trim(params.get("orderBy"));
        if (!StringUtils.isBlank(orderBy)) {
            try {
                orderType = Integer.parseInt(orderBy);
            } catch (NumberFormatException e) {
                orderType = 0;
            }
        }

        // The display code is read from the "resultType" key here.
        String displayStyle = StringUtils.trim(params.get("resultType"));
        if (!StringUtils.isBlank(displayStyle)) {
            try {
                displaystyle = Integer.parseInt(displayStyle);
            } catch (NumberFormatException e) {
                displaystyle = 0;
            }
        }

    }


    /**
     * The id is accepted or rejected purely on the result of StringUtils.isNumeric.
     */
    private boolean checkShopId(String value) {
        if (StringUtils.isNumeric(value)) {
            return true;
        } else {
            return false;
        }

    }


}
