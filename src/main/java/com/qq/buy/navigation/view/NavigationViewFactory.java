/*
 * Maps a module JSON object to the NavigationView that renders it, choosing the class by the
 * numeric moduleType. Each view gets the module's itemList array and the shared stub. Two types
 * take an extra value read from the same object: the tab module gets title and the waterfall
 * module gets styleType. An unknown or missing moduleType yields null, so callers must check the
 * result before calling getViews.
 */
package com.qq.buy.navigation.view;

import com.qq.buy.navigation.NavigationStub;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationViewFactory {
	/**
	 * Default for a missing moduleType; no case matches it, so it leads to a null result.
	 */
	public static final int INVALID_MODULE_TYPE = 0;
	public static final int TEXT_TITLE_MUDULE_TYPE = 100;
	public static final int DOUBLE_PIC_MUDULE_TYPE = 101;
	public static final int TRIPLE_PIC_MUDULE_TYPE = 102;
	public static final int SINGLE_PIC_MUDULE_TYPE = 103;
	public static final int WATERFALL_MUDULE_TYPE = 104;
	public static final int TEXT_MUDULE_TYPE = 105;
	public static final int KEYWORD_MUDULE_TYPE = 106;
	public static final int MARKET_MUDULE_TYPE = 107;
	public static final int TAB_MUDULE_TYPE = 108;
	public static final int DOUBLE_ITEM_MUDULE_TYPE = 109;

	private NavigationStub navigationStub;

	public NavigationViewFactory(NavigationStub navigationStub) {
		this.navigationStub = navigationStub;
	}

	public NavigationView getNavigationView(JSONObject jsonObj) {
		NavigationView navView = null;

		// All three extra values are read for every module, though each is used by one case at
		// most.
		int moduleType = jsonObj.optInt("moduleType", INVALID_MODULE_TYPE);
		// 模块数据
		JSONArray moduleDataList = jsonObj.optJSONArray("itemList");
		// tab title
		String tabTitle = jsonObj.optString("title", "");
		// waterfall style
		int waterfallStyle = jsonObj.optInt("styleType", 0);

		// A new view object is built on every call. For the title, text, triple-picture and
		// waterfall modules the constructor parses itemList at once, so repeated calls parse the
		// data again.
		switch (moduleType) {
		case TEXT_TITLE_MUDULE_TYPE:
			navView = new NavigationTextTitleView(navigationStub,
					moduleDataList);
			break;

		case DOUBLE_PIC_MUDULE_TYPE:
			navView = new NavigationDoublePicView(navigationStub,
					moduleDataList);
			break;

		case TRIPLE_PIC_MUDULE_TYPE:
			navView = new NavigationTriplePicView(navigationStub,
					moduleDataList);
			break;

		case SINGLE_PIC_MUDULE_TYPE:
			navView = new NavigationSinglePicView(navigationStub,
					moduleDataList);
			break;

		case WATERFALL_MUDULE_TYPE:
			navView = new NavigationWaterfallView(navigationStub,
					moduleDataList, waterfallStyle);
			break;

		case TEXT_MUDULE_TYPE:
			navView = new NavigationTextView(navigationStub,
					moduleDataList);
			break;
			
		case KEYWORD_MUDULE_TYPE:
			navView = new NavigationKeywordView(navigationStub,
					moduleDataList);
			break;
		case MARKET_MUDULE_TYPE:
			navView = new NavigationMarketView(navigationStub,
					moduleDataList);
			break;
			
		case TAB_MUDULE_TYPE:
			navView = new NavigationTabView(navigationStub, moduleDataList,
					tabTitle);
			break;
			
		case DOUBLE_ITEM_MUDULE_TYPE:
			navView = new NavigationDoubleItemView(navigationStub,
					moduleDataList);
			break;
		}

		return navView;
	}
}
