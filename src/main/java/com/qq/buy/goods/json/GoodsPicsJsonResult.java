/*
 * Collects small and large picture addresses from data.SkuPicDetailListPo.viewSkuPicturePo after
 * the base class parse succeeds. Each element's logoUrl object adds one entry to each list, so the
 * two lists stay index-aligned. Elements without logoUrl add nothing. Exceptions record error -2
 * and return false.
 */
package com.qq.buy.goods.json;

import com.qq.buy.common.JsonResult;
import com.qq.buy.goods.po.GoodConstant;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获得商品图片集合的响应结果
 */
public class GoodsPicsJsonResult extends JsonResult {
	
	public List<String> smallPicUrls = null;
	public List<String> largePicUrls = null;
	
	@Override
	public boolean parseJsonObj() {
		boolean result = false;
		
		if (super.parseJsonObj()) {
			try {
				JSONObject data = jsonObj.optJSONObject("data");
				if (data != null) {
					JSONObject SkuPicDetailListPo = data.optJSONObject("SkuPicDetailListPo");
					if (SkuPicDetailListPo != null) {
						JSONArray viewSkuPicturePos = SkuPicDetailListPo.optJSONArray("viewSkuPicturePo");
						if (viewSkuPicturePos != null) {
							int picLen = viewSkuPicturePos.length();
							smallPicUrls = new ArrayList<String>(picLen);
							largePicUrls = new ArrayList<String>(picLen);
							
							for (int i = 0; i < picLen; i++) {
								JSONObject logoUrl = viewSkuPicturePos.optJSONObject(i).optJSONObject("logoUrl");
								if (logoUrl != null) {
									// A missing small-size key yields "120x120", while a missing
									// large-size key yields an empty string.
									smallPicUrls.add(logoUrl.optString(GoodConstant.SMALL_SIZE, "120x120"));
									largePicUrls.add(logoUrl.optString(GoodConstant.LARGE_SIZE, ""));
								}
							}
							
							// True as soon as the picture array exists, even if it is empty or no
							// element had a logoUrl.
							result = true;
						}
					}
				}	
			} catch (Exception e) {
				setError(-2);
			}
		}
		
		return result;
	}
}
