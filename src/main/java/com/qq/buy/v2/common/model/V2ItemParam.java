/*
 * Extracts itemId from a key=value parameter string and keeps it only when it is exactly 32
 * hexadecimal characters, otherwise it is set to "".
 */
package com.qq.buy.v2.common.model;

import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class V2ItemParam implements Serializable{
	public static final long serialVersionUID = 1L;
	//商品详情页id 只校验了正确性
	public String itemId = "";
	private static final int ITEM_ID_LENGTH = 32;
	public V2ItemParam(String str){
		Map<String, String> map = Util.getParam(str);
		itemId = StringUtils.trim(map.get("itemId"));
		if(StringUtils.isBlank(itemId) || !checkItemId(itemId)){
			itemId = "";
		}
	}
	
	private boolean checkItemId(String itemId){
		String itemIdTemp = new String(itemId);
		boolean ret = false;
		
		// Length is checked first, so 31 or 33 characters fail before any character check.
		if(itemIdTemp.length() != ITEM_ID_LENGTH){
			return false;
		}

		itemIdTemp = itemIdTemp.toLowerCase();
		Set<String> charSet = new HashSet<String>();
		charSet.add("a");
		charSet.add("b");
		charSet.add("c");
		charSet.add("d");
		charSet.add("e");
		charSet.add("f");
		
		
		for(String chars : charSet){
			// After lowercasing, each of a to f becomes "0", so a valid id is left as all digits
			// for isNumeric, while any other letter such as "g" makes the check fail.
			itemIdTemp = itemIdTemp.replaceAll(chars, "0"); //16进制的a-f替换成0，便于用数字校验
		}
		
		if(StringUtils.isNumeric(itemIdTemp)){
			//全为数字即为合法的16进制串
			ret = true;
		}
		
		return ret;
	}
}
