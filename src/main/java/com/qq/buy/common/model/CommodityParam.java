/*
 * Parses a parameter string with Util.getParam into commodityId and areaId. An absent areaId falls
 * back to QQBuyLoginConstants.QQBUY_REGIONID_DEFAULT, whereas an absent commodityId leaves null
 * over the "" default. setAreaId overrides the area afterwards.
 */
package com.qq.buy.common.model;

import com.qq.buy.login.constant.QQBuyLoginConstants;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.Map;

public class CommodityParam implements Serializable {
    public static final long serialVersionUID = 1L;
	private String commodityId = "";
    private String areaId = "";
    
    public CommodityParam(String param) {
        Map<String, String> map = Util.getParam(param);
        commodityId = map.get("commodityId");
        areaId = map.get("areaId");
        if(areaId == null){
        	areaId = QQBuyLoginConstants.QQBUY_REGIONID_DEFAULT;
        }
    }

    public String getCommodityId() {
        return commodityId;
    }
    
    public String getAreaId() {
        return areaId;
    }
    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }
}
