/*
 * Turns a JSON array of title entries into one inflated row per entry. Each row shows a main title
 * and an optional subtitle, and either one can open a jump target when tapped. The constructor
 * parses the array at once into dataList and drops entries whose title is blank. getViews builds
 * fresh views from that list on each call, using the stub's context, and returns null rather than
 * an empty list when no entry survived parsing.
 */
package com.qq.buy.navigation.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.navigation.NavigationStub;
import com.qq.buy.util.StringUtils;
import com.qq.buy.v2.common.model.V2CommonJumpListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationTextTitleView implements NavigationView {
	/**
	 * Filled once by the constructor and only read by getViews, so it alone decides how many rows
	 * appear.
	 */
	private List<NavigationTextTitleViewData> dataList = new ArrayList<NavigationTextTitleViewData>();
	private NavigationStub navigationStub;

	NavigationTextTitleView(NavigationStub navigationStub,
			JSONArray moduleDataList) {
		this.navigationStub = navigationStub;
		parseData(moduleDataList);
	}

	/**
	 * Absent keys fall back to "" through optString, so each field is stored as a trimmed string.
	 */
	private void parseData(JSONArray moduleDataList) {
		int length = moduleDataList.length();
		JSONObject jsonObj = null;
		for (int i = 0; i < length; i++) {
			jsonObj = moduleDataList.optJSONObject(i);
			NavigationTextTitleViewData data = new NavigationTextTitleViewData();
			data.mainTitle = jsonObj.optString("title", "").trim();
			data.subTitle = jsonObj.optString("subTitle", "").trim();
			data.mainJumpStr = jsonObj.optString("titleJump", "").trim();
			data.subJumpStr = jsonObj.optString("subTitleJump", "").trim();

			// title不能为空
			if (!StringUtils.isBlank(data.mainTitle)) {
				dataList.add(data);
			}
		}
	}

	@Override
	public List<View> getViews() {
		int size = dataList.size();
		// Stays null when dataList is empty, so callers get null, not an empty list.
		List<View> list = null;
		if (size > 0) {
			list = new ArrayList<View>(size);
			LayoutInflater inflater = (LayoutInflater) navigationStub
					.getContext().getSystemService(
							android.content.Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < size; i++) {
				NavigationTextTitleViewData data = dataList.get(i);
				View view = inflater.inflate(R.layout.nav_text_title_layout,
						null);

				// main title
				TextView textView = (TextView) view
						.findViewById(R.id.main_title);
				textView.setText(data.mainTitle);
				// A blank target leaves the title with no click listener, so it does nothing when
				// tapped.
				if (!StringUtils.isBlank(data.mainJumpStr)) {
					textView.setOnClickListener(new V2CommonJumpListener(
							navigationStub.getContext(), data.mainJumpStr));
				}
				
				// sub title
				textView = (TextView) view.findViewById(R.id.sub_title);
				// GONE removes the subtitle from the layout entirely, and its jump target is wired
				// only when there is subtitle text to tap.
				if (StringUtils.isBlank(data.subTitle)){
					textView.setVisibility(View.GONE);
				} else {
					textView.setText(data.subTitle);
					
					if (!StringUtils.isBlank(data.subJumpStr)) {
						textView.setOnClickListener(new V2CommonJumpListener(
								navigationStub.getContext(), data.subJumpStr));
					}
				}

				list.add(view);
			}
		}

		return list;
	}

	/**
	 * parseData overwrites all four fields, so the "" defaults matter only as a starting value.
	 */
	private class NavigationTextTitleViewData {
		public String mainTitle = "";
		public String subTitle = "";
		public String mainJumpStr = "";
		public String subJumpStr = "";
	}
}
