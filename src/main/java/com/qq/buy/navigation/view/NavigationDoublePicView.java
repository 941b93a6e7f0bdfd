/*
 * Builds rows of two clickable pictures from a module's item list. The constructor keeps only
 * items that have at least one image string. getViews inflates one double-picture layout per pair,
 * loads each picture through the stub and attaches a jump listener where a jump string is present.
 * With no kept items, getViews returns null.
 */
package com.qq.buy.navigation.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.qq.buy.R;
import com.qq.buy.navigation.NavigationStub;
import com.qq.buy.util.StringUtils;
import com.qq.buy.v2.common.model.V2CommonJumpListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationDoublePicView implements NavigationView {
	private NavigationStub navigationStub;
	private List<NavigationSinglePicData> dataList = new ArrayList<NavigationSinglePicData>();

	
	NavigationDoublePicView(NavigationStub navigationStub, JSONArray moduleDataList) {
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
			// Items without either image are dropped before layout, so pairing uses positions in
			// the filtered list.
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
			viewList = new ArrayList<View>((size + 1) / 2);
			LayoutInflater vi = (LayoutInflater) navigationStub.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v;
			// Row i takes entries 2i and 2i+1, so the row count is (size + 1) / 2; for example, 4
			// pictures give 2 rows, and 3 give 2 rows with the last right half empty. The list
			// capacity matches that count.
			for (int i = 0; i < (size + 1) / 2; i++) {
				v = vi.inflate(R.layout.nav_double_pic_layout, null);
				ImageView leftImgView =  (ImageView) v.findViewById(R.id.left_img);
				NavigationSinglePicData data = dataList.get(i * 2);
				navigationStub.asynloadImage(
						navigationStub.pickSuitableImg(data.imageHStr, data.imageLStr),
						leftImgView, navigationStub.getDefaultDrawable160_60());
				// Without a jump string the picture is still shown but gets no click listener.
				if (!StringUtils.isBlank(data.jumpStr)) {
					leftImgView.setOnClickListener(new V2CommonJumpListener(navigationStub.getContext(), data.jumpStr));
				}
								
				ImageView rightImgView =  (ImageView) v.findViewById(R.id.right_img);
				// Only the last row can reach this branch, and only when the count is odd. With 3
				// pictures, row 1 has left index 2 and right index 3, which is out of range.
				// INVISIBLE keeps the right slot's space. The row is added here because continue
				// skips the add below.
				if (i * 2 + 1 >= size) {
					rightImgView.setVisibility(View.INVISIBLE);
					viewList.add(v);
					continue;
				}
				data = dataList.get(i * 2 + 1);
				navigationStub.asynloadImage(
						navigationStub.pickSuitableImg(data.imageHStr, data.imageLStr),
						rightImgView, navigationStub.getDefaultDrawable160_60());
				if (!StringUtils.isBlank(data.jumpStr)) {
					rightImgView.setOnClickListener(new V2CommonJumpListener(navigationStub.getContext(), data.jumpStr));
				}
				
				viewList.add(v);
			}
		}
		return viewList;
	}
	
	/**
	 * Holds the trimmed image strings and jump string for one picture, each empty when absent in
	 * the JSON.
	 */
	private class NavigationSinglePicData {
		public String imageHStr = "";
		public String imageLStr = "";
		public String jumpStr = "";
	}


}
