/*
 * Lays out keyword links four to a row. The constructor keeps entries with a non-blank title.
 * getViews inflates one keyword layout per group of four, plus one for any remainder. setView
 * fills that row's text slots from dataList, binds jump listeners and hides unused slots. getViews
 * returns null when no entry was kept.
 */
package com.qq.buy.navigation.view;

import android.content.Context;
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

public class NavigationKeywordView implements NavigationView {
	private NavigationStub navigationStub;
	private List<NavigationKeywordViewData> dataList = new ArrayList<NavigationKeywordViewData>();
	
	NavigationKeywordView(NavigationStub navigationStub, JSONArray moduleDataList) {
		this.navigationStub = navigationStub;
		parseData(moduleDataList);
	}
	
	private void parseData(JSONArray moduleDataList) {
		JSONObject jsonObj;
		NavigationKeywordViewData data;
		int length = moduleDataList.length();
		for (int i = 0; i < length; i++) {
			jsonObj = moduleDataList.optJSONObject(i);
			data = new NavigationKeywordViewData();
			data.title = jsonObj.optString("title", "").trim();
			data.styleType = jsonObj.optInt("styleType", 0);
			data.jumpStr = jsonObj.optString("jump", "").trim();
			if (!StringUtils.isBlank(data.title)) {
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
			View v;
			// Splits the keywords into full rows and a remainder. For example, 10 keywords give
			// viewCount 2 and viewMod 2, so three rows, the last holding entries 8 and 9. viewNum
			// keeps its value after the loop, so the partial row reads from index viewNum*4.
			int viewCount = size / 4;
			int viewMod = size % 4;
			int viewNum = 0;
			for (; viewNum < viewCount; viewNum++) {
				v = vi.inflate(R.layout.nav_keyword_layout, null);
				setView(v, viewNum, 4);
				viewList.add(v);
			}
			
			if (viewMod > 0) {
				v = vi.inflate(R.layout.nav_keyword_layout, null);
				setView(v, viewNum, viewMod);
				viewList.add(v);
			}
		}
		return viewList;
	}
	
	private void setView(View v, int viewNum, int keywordCount) {
		if (keywordCount > 0) {
			int i;
			for (i = 0; i < keywordCount; i++) {
				// Row viewNum covers dataList indices viewNum*4 to viewNum*4+3. The caller passes
				// a count of at most 4, so i selects one of the four text views.
				int dataIndex = viewNum * 4 + i;
				NavigationKeywordViewData data = dataList.get(dataIndex);
				TextView textView;
				switch(i) {
				case 0:
					textView = (TextView) v.findViewById(R.id.keyword1);
					break;
				case 1:
					textView = (TextView) v.findViewById(R.id.keyword2);
					break;
				case 2:
					textView = (TextView) v.findViewById(R.id.keyword3);
					break;
				case 3:
					textView = (TextView) v.findViewById(R.id.keyword4);
					break;
				default:
					textView = (TextView) v.findViewById(R.id.keyword1);
				}
				textView.setText(data.title);
				if (!StringUtils.isBlank(data.jumpStr)) {
					textView.setOnClickListener(new V2CommonJumpListener(navigationStub.getContext(), data.jumpStr));
				}
			}
			
			// After the loop, i equals keywordCount, so a partial row hides the containers from
			// slot i onward, and GONE removes them from the layout. With 2 keywords,
			// keyword_layout3 and keyword_layout4 are hidden.
			if (i < 4) {
				View[] item = new View[4];
				item[0] = v.findViewById(R.id.keyword_layout1);
				item[1] = v.findViewById(R.id.keyword_layout2);
				item[2] = v.findViewById(R.id.keyword_layout3);
				item[3] = v.findViewById(R.id.keyword_layout4);
				for (int j = i; j < 4; j++) {
					item[j].setVisibility(View.GONE);
				}
			}
		}
	}
	
	
	private class NavigationKeywordViewData {
		public String title = "";
		public int styleType = 0;
		public String jumpStr = "";
	}


}
