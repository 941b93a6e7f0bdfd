/*
 * Parses a parameter string with Util.getParam and keeps its key and value entries. An absent
 * entry leaves null, not the empty-string default, because the assignments overwrite it.
 */
package com.qq.buy.common.model;

import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.Map;

/**
 * 渠道信息参数对象（key / value）
 *
 */
public class ChannelParam implements Serializable {
    public static final long serialVersionUID = 1L;
    private String key = "";
    private String value = "";

    public ChannelParam(String param) {
        Map<String, String> map = Util.getParam(param);
        key = map.get("key");
        value = map.get("value");
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
