/*
 * Builds a switchable tab block from a module's topic list: a title, a row of two or three tabs,
 * and one content container per tab. Only the first container is created and filled through the
 * stub up front. Later containers are created and filled on their tab's first click. The click
 * handlers share the containers array, the tab TextViews and currentPos, which tracks the
 * container attached to the block.
 */
package com.qq.buy.navigation.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.navigation.NavigationStub;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationTabView implements NavigationView {
	private Context context;
	private NavigationStub navigationStub;
	private String tabTitle;
	private List<NavigationTabViewData> dataList = new ArrayList<NavigationTabView.NavigationTabViewData>();
	/**
	 * Stays -1 until getViews attaches the first container; after that it is the index of the tab
	 * currently shown.
	 */
	private volatile int currentPos = -1;
	
	NavigationTabView(NavigationStub navigationStub, JSONArray moduleDataList, String tabTitle) {
		this.tabTitle = tabTitle;
		this.navigationStub = navigationStub;
		context = navigationStub.getContext();
		parseData(moduleDataList);
	}
	
	private void parseData(JSONArray moduleDataList) {
		JSONObject jsonObj;
		NavigationTabViewData data;
		int length = moduleDataList.length();
		for (int i = 0; i < length; i++) {
			jsonObj = moduleDataList.optJSONObject(i);
			data = new NavigationTabViewData();
			data.title = jsonObj.optString("title", "").trim();
			data.styleType = jsonObj.optInt("styleType", 0);
			data.topicId = jsonObj.optString("topicId", "").trim();
			// A tab needs both a title and a topic id; entries missing either are dropped before
			// the tab count is decided.
			if (!StringUtils.isBlank(data.title) && !StringUtils.isBlank(data.topicId)) {
				dataList.add(data);
			}
		}
	}
	
	@Override
	public List<View> getViews() {
		int size = dataList.size();
		List<View> viewList = null;
		// A single valid topic produces no tab block, and null is returned. More than three valid
		// topics are cut to the first three. When a block is built, the result holds exactly one
		// view.
		if (size > 1) {
			if (size > 3) {
				size = 3;
			}
			viewList = new ArrayList<View>(1);
			final LinearLayout[] containers = new LinearLayout[size];
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final LinearLayout tabView = (LinearLayout) vi.inflate(R.layout.nav_tab_layout, null);
			TextView tabTitleView =  (TextView) tabView.findViewById(R.id.tab_title);
			tabTitleView.setText(tabTitle);
			LinearLayout tabContainer = (LinearLayout) tabView.findViewById(R.id.tab_layout);
			final TextView[] tv = addTabs(tabContainer, size);
			containers[0] = new LinearLayout(context);
			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			containers[0].setLayoutParams(layoutParams);
			containers[0].setOrientation(LinearLayout.VERTICAL);
			
			final NavigationTabViewData initialData = dataList.get(0);
			tabView.addView(containers[0]);
			currentPos = 0;
			tv[currentPos].setSelected(true);
			// The first tab is selected and its topic loaded immediately. containers[0] is
			// therefore the only non-null entry until another tab is clicked.
			navigationStub.loadTabTopic(initialData.topicId, containers[0]);
			
			for (int i = 0; i < size; i++) {
				final NavigationTabViewData data = dataList.get(i);
				tv[i].setText(data.title);
				
				final int pos = i;
				final int containerSize = size;
				tv[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tab content is created and loaded lazily on first selection
						if (null == containers[pos]) {
							containers[pos] = new LinearLayout(context);
							containers[pos].setLayoutParams(layoutParams);
							containers[pos].setOrientation(LinearLayout.VERTICAL);
							navigationStub.loadTabTopic(data.topicId, containers[pos]);
						}
						
						if (pos != currentPos) {
							// addView fails for a child that still has a parent, so the container
							// is first detached from wherever it is attached.
							if (null != containers[pos].getParent()) {
								ViewParent vp = containers[pos].getParent();
								if (vp instanceof ViewGroup) {
									Log.d("Alder", "vp instanceof ViewGroup");
									((ViewGroup) vp).removeView(containers[pos]);
								}
							}
							tabView.addView(containers[pos]);
							// Every other container is removed from the block and every tab is
							// deselected. Then pos becomes current and its tab is selected,
							// leaving one shown container and one selected tab.
							for (int i = 0; i < containerSize; i++) {
								if (i != pos) {
									tabView.removeView(containers[i]);
								}
								tv[i].setSelected(false);
							}
							currentPos = pos;
							tv[currentPos].setSelected(true);
						}
					}
				});
			}
			viewList.add(tabView);
		}
		return viewList;
	}
	
	private TextView[] addTabs(ViewGroup viewGroup, int size) {
		TextView[] tvs = new TextView[size];
		for (int i = 0; i < size; i++) {
			TextView tv = new TextView(context);
			tv.setSingleLine(true);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setTextColor(Color.parseColor("#222222"));
			// The background selector depends on the tab's position. With 2 tabs they get left and
			// right; with 3 they get left, middle and right.
			if (i == 0) {
				tv.setBackgroundResource(R.drawable.nav_tab_left_bg_selector);
			} else if (i == 1) {
				if (size == 2) {
					tv.setBackgroundResource(R.drawable.nav_tab_right_bg_selector);
				} else if (size == 3) {
					tv.setBackgroundResource(R.drawable.nav_tab_middle_bg_selector);
				}
			} else if (i == 2) {
				tv.setBackgroundResource(R.drawable.nav_tab_right_bg_selector);
			}
			// Sets 10dp horizontal and 5dp vertical padding, converted to pixels for the current
			// density.
			tv.setPadding(Util.dip2px(context, 10), Util.dip2px(context, 5), 
					Util.dip2px(context, 10), Util.dip2px(context, 5));
			viewGroup.addView(tv);
			tvs[i] = tv;
		}
		return tvs;
	}
	
	private class NavigationTabViewData {
		public String title = "";
		public int styleType = 0;
		public String topicId = "";
	}

}
