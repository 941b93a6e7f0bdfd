/*
 * Turns a module's item list into a vertical run of full-width pictures, one per item. The
 * constructor keeps items with at least one image string. getViews builds each image view in code
 * rather than inflating a layout. It loads the chosen picture through the stub and attaches a jump
 * listener when a jump string exists.
 */
package com.qq.buy.navigation.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qq.buy.common.ui.AdaptiveImageView;
import com.qq.buy.navigation.NavigationStub;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;
import com.qq.buy.v2.common.model.V2CommonJumpListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationSinglePicView implements NavigationView {
	private NavigationStub navigationStub;
	private List<NavigationSinglePicData> dataList = new ArrayList<NavigationSinglePicData>();
	
	NavigationSinglePicView(NavigationStub navigationStub, JSONArray moduleDataList) {
		this.navigationStub = navigationStub;
		parseData(moduleDataList);
	}
	
	private void parseData(JSONArray moduleDataList) {
		JSONObject jsonObj;
		NavigationSinglePicData data;
		int length = moduleDataList.length();
		for (int i = 0; i < length; i++) {
			jsonObj = moduleDataList.optJSONObject(i);
			data = new NavigationSinglePicData();
			data.imageHStr = jsonObj.optString("imageH", "").trim();
			data.imageLStr = jsonObj.optString("imageL", "").trim();
			data.jumpStr = jsonObj.optString("jump", "").trim();
			if (!StringUtils.isBlank(data.imageHStr) || !StringUtils.isBlank(data.imageLStr)) {
				dataList.add(data);
			}
		}
	}

	@Override
	public List<View> getViews() {
		int size = dataList.size();
		List<View> viewList = null;
		if (size > 0) {
			viewList = new ArrayList<View>(size);
			for (int i = 0; i < size; i++) {
				NavigationSinglePicData data = dataList.get(i);
				// Each picture gets its own LinearLayout params: full parent width, height from
				// content, and a 1dp gap above and below, converted to pixels. The params type
				// assumes the views are added to a LinearLayout.
				LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
				imgViewParams.setMargins(0, Util.dip2px(navigationStub.getContext(), 1), 0, Util.dip2px(navigationStub.getContext(), 1));
				AdaptiveImageView imgView = new AdaptiveImageView(navigationStub.getContext());
				imgView.setLayoutParams(imgViewParams);
				// FIT_XY stretches the bitmap to the view's bounds in both directions without
				// keeping its aspect ratio.
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				navigationStub.asynloadImage(
						navigationStub.pickSuitableImg(data.imageHStr, data.imageLStr), 
						imgView, navigationStub.getDefaultDrawable160_60());
				if (!StringUtils.isBlank(data.jumpStr)) {
					imgView.setOnClickListener(new V2CommonJumpListener(navigationStub.getContext(), data.jumpStr));
				}
				viewList.add(imgView);
			}
		}
		// Returns null rather than an empty list when no item was kept.
		return viewList;
	}
	
	private class NavigationSinglePicData {
		public String imageHStr = "";
		public String imageLStr = "";
		public String jumpStr = "";
	}


}
