/*
 * Renders each JSON text entry as a padded TextView whose content is an HTML font tag. Text color
 * and size come from that markup, while the background color and jump target are set on the view
 * itself. parseData runs in the constructor and keeps only entries with non-blank text. getViews
 * builds new views from that list on every call and returns null when the list is empty.
 */
package com.qq.buy.navigation.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.navigation.NavigationStub;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;
import com.qq.buy.v2.common.model.V2CommonJumpListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationTextView implements NavigationView {
	private List<NavigationTextViewData> dataList = new ArrayList<NavigationTextViewData>();
	private NavigationStub navigationStub;
	/**
	 * Taken from the stub once at construction and used for every view, dimension and resource
	 * lookup.
	 */
	private Context context;

	NavigationTextView(NavigationStub navigationStub, JSONArray moduleDataList) {
		this.navigationStub = navigationStub;
		context = navigationStub.getContext();
		parseData(moduleDataList);
	}

	private void parseData(JSONArray moduleDataList) {
		int length = moduleDataList.length();
		JSONObject jsonObj = null;
		for (int i = 0; i < length; i++) {
			jsonObj = moduleDataList.optJSONObject(i);
			NavigationTextViewData data = new NavigationTextViewData();
			data.text = jsonObj.optString("text", "").trim();
			// Both colors pass through Util.parseColorString before storage. A blank result leaves
			// the view without a background, or gives the #222222 text color later in getHtmlStr.
			data.backgroundColor = Util.parseColorString(jsonObj.optString(
					"backgroundColor", "").trim());
			data.textColor = Util.parseColorString(jsonObj.optString(
					"textColor", "").trim());
			data.fontSize = jsonObj.optString("fontSize", "").trim();
			data.jumpStr = jsonObj.optString("jump", "").trim();

			// 文字不能为空
			if (!StringUtils.isBlank(data.text)) {
				dataList.add(data);
			}
		}
	}

	@Override
	public List<View> getViews() {
		int size = dataList.size();
		List<View> list = null;
		if (size > 0) {
			list = new ArrayList<View>(size);
			for (int i = 0; i < size; i++) {
				NavigationTextViewData data = dataList.get(i);
				TextView textView = new TextView(context);
				// Background is set only for a non-blank color string; otherwise the TextView
				// keeps its default.
				if (!StringUtils.isBlank(data.backgroundColor)) {
					textView.setBackgroundColor(Color
							.parseColor(data.backgroundColor));
				}

				// Padding is 5dp on each side and the margins are 14dp left and right and 5dp top
				// and bottom, each converted to pixels for the device by dip2px.
				textView.setPadding(Util.dip2px(context, 5f),
						Util.dip2px(context, 5f), Util.dip2px(context, 5f),
						Util.dip2px(context, 5f));

				LinearLayout.LayoutParams richTextLP = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				richTextLP.setMargins(Util.dip2px(context, 14f),
						Util.dip2px(context, 5f), Util.dip2px(context, 14f),
						Util.dip2px(context, 5f));
				textView.setLayoutParams(richTextLP);
				String html = getHtmlStr(data);
				// Html.fromHtml applies the font tag, and the &nbsp; entities from getHtmlStr
				// display as spaces that are not collapsed.
				textView.setText(Html.fromHtml(html));
				if (!StringUtils.isBlank(data.jumpStr)) {
					textView.setOnClickListener(new V2CommonJumpListener(
							context, data.jumpStr));
				}

				list.add(textView);
			}
		}
		return list;
	}

	/**
	 * HTML collapses runs of whitespace, so each space becomes &nbsp; and a tab four of them: "a
	 * b\tc" becomes "a&nbsp;b&nbsp;&nbsp;&nbsp;&nbsp;c". Also writes defaults back into data.
	 */
	private String getHtmlStr(NavigationTextViewData data) {
		String text = data.text;

		// 处理空格
		text = text.replaceAll(" ", "&nbsp;").replaceAll("\t",
				"&nbsp;&nbsp;&nbsp;&nbsp;");

		StringBuilder sb = new StringBuilder();
		if (StringUtils.isBlank(data.textColor)) {
			data.textColor = "#222222";
		}
		// The size is 14sp in pixels for this device, cast to int. At a scaled density of 2.0 it
		// is 28, so the tag reads size=28. This replaces any fontSize parsed from the JSON.
		int TextSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 14, context.getResources()
						.getDisplayMetrics());
		data.fontSize = TextSize + "";
		sb.append("<font size=").append(data.fontSize).append(" color=")
				.append(data.textColor).append(">").append(text)
				.append("</font>");

		return sb.toString();
	}

	private class NavigationTextViewData {
		public String text = "";
		public String backgroundColor = "";
		public String textColor = "";
		public String fontSize = "";
		public String jumpStr = "";
	}
}
