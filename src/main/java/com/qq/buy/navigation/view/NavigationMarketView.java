/*
 * Builds one market row per entry, each with a picture, the market name and its time span. The
 * constructor filters the JSON list into dataList. getViews inflates a market layout per kept
 * entry, loads the picture through the stub and sets the texts. It returns null when nothing was
 * kept.
 */
package com.qq.buy.navigation.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.navigation.NavigationStub;
import com.qq.buy.util.StringUtils;
import com.qq.buy.v2.common.model.V2CommonJumpListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationMarketView implements NavigationView {
	private NavigationStub navigationStub;
	private List<NavigationMarketViewData> dataList = new ArrayList<NavigationMarketViewData>();

	
	NavigationMarketView(NavigationStub navigationStub, JSONArray moduleDataList) {
		this.navigationStub = navigationStub;
		parseData(moduleDataList);
	}
	
	private void parseData(JSONArray moduleDataList) {
		JSONObject jsonObj;
		NavigationMarketViewData data;
		int length = moduleDataList.length();
		for (int i = 0; i < length; i++) {
			jsonObj = moduleDataList.optJSONObject(i);
			data = new NavigationMarketViewData();
			data.title = jsonObj.optString("title", "").trim();
			data.beginTime = jsonObj.optString("beginTime", "").trim();
			data.endTime = jsonObj.optString("endTime", "").trim();
			data.imageHStr = jsonObj.optString("imageH", "").trim();
			data.imageLStr = jsonObj.optString("imageL", "").trim();
			data.jumpStr = jsonObj.optString("jump", "").trim();
			// An entry needs a title, both a begin and an end time, and at least one of the two
			// image strings; anything else is dropped. A market without times is therefore never
			// shown.
			if (!StringUtils.isBlank(data.title) && !StringUtils.isBlank(data.beginTime) &&
				!StringUtils.isBlank(data.endTime) && (!StringUtils.isBlank(data.imageHStr) ||
				!StringUtils.isBlank(data.imageLStr))) {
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
			LayoutInflater vi = (LayoutInflater) navigationStub.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < size; i++) {
				View v = vi.inflate(R.layout.nav_market_layout, null);
				ImageView imgView =  (ImageView) v.findViewById(R.id.item_img);
				TextView marketNameView =  (TextView) v.findViewById(R.id.market_name);
				TextView marketTimeView =  (TextView) v.findViewById(R.id.market_time);
				NavigationMarketViewData data = dataList.get(i);
				navigationStub.asynloadImage(
						navigationStub.pickSuitableImg(data.imageHStr, data.imageLStr),
						imgView, navigationStub.getDefaultDrawable160_60());
				marketNameView.setText(data.title);
				// The times are shown as given, joined by a tilde: begin "10:00" and end "12:00"
				// display as "10:00~12:00", with no parsing or reformatting.
				marketTimeView.setText(data.beginTime + "~" + data.endTime);
				// Only the picture is clickable; the name and time labels get no listener.
				if (!StringUtils.isBlank(data.jumpStr)) {
					imgView.setOnClickListener(new V2CommonJumpListener(navigationStub.getContext(), data.jumpStr));
				}
				viewList.add(v);
			}
		}
		return viewList;
	}
	
	/**
	 * Holds the trimmed fields of one market entry; each defaults to an empty string when absent
	 * in the JSON.
	 */
	private class NavigationMarketViewData {
		public String title = "";
		public String beginTime = "";
		public String endTime = "";
		public String imageHStr = "";
		public String imageLStr = "";
		public String jumpStr = "";
	}


}
