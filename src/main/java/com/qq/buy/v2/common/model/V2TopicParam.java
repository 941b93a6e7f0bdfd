/*
 * Reads the topicId value from a query string, trimmed, and stores "" when it is blank.
 */
package com.qq.buy.v2.common.model;

import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.Map;

public class V2TopicParam implements Serializable {
    public static final long serialVersionUID = 1L;

    public String topicId = "";

    public V2TopicParam(String string) {

        Map<String, String> params = Util.getParam(string);
        topicId = StringUtils.trim(params.get("topicId"));
        if (StringUtils.isBlank(topicId)) {
            topicId = "";
        }

    }

}
