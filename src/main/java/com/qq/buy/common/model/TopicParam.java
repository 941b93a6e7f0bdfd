/*
 * Parses a topic parameter string into public fields and builds the topic's JSON URL from the
 * environment's static server address.
 */
package com.qq.buy.common.model;

import com.qq.buy.common.Env;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.Map;

public class TopicParam implements Serializable {
	public static final long serialVersionUID = 1L;
	public String key = "";
	public String newKey = "";
	public String value = "";
	public String zkey1 = "";
	public int version = 0;
	
	public TopicParam(String key, String newKey, String value, String zkey1, int version) {
		super();
		this.key = key;
		this.newKey = newKey;
		this.value = value;
		this.zkey1 = zkey1;
		this.version = version;
	}

	
	public static TopicParam parseString(String param) {
		Map<String, String> map = Util.getParam(param);
		String key = map.get("key");
		// newKey comes from the topicId parameter, not from a parameter named newKey.
		String newKey = map.get("topicId");
		String value = map.get("value");
		// fall back to name/title when no key is given
		if(key == null){
			key = map.get("name");
			// value is taken from title here even when a value parameter was present.
			value = map.get("title");
		}
		String zkey1 = "";
		if (map.get("zkey1") != null) {
			zkey1 = map.get("zkey1");		
		}
		String ver = map.get("ver");
		int version = 0;
		// A missing ver makes parseInt(null) throw a NumberFormatException, as does non-numeric
		// text such as "abc". Both are swallowed and version stays 0, while "ver=3" gives 3.
		try {
			version = Integer.parseInt(ver);
		} catch (Exception e) {
		}

		return new TopicParam(key, newKey, value, zkey1, version);
	}
	
	public String getTopicUrl(Env env) {
		// Returns null when env is null; otherwise it appends key and ".json", so key "sale" gives
		// the static URL followed by "sale.json".
		return (env != null) ? env.getServerStaticUrl() + key + ".json" : null;
	}		
}
