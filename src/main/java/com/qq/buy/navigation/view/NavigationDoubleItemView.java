/*
 * Turns a module's JSON item list into two-column product rows. The constructor filters the items
 * into dataList once. getViews then inflates one row layout per pair and calls setView for each
 * half, which loads the picture through the stub, binds the title and prices, and attaches a jump
 * listener. getViews returns null when no item passed the filter.
 */
package com.qq.buy.navigation.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.navigation.NavigationStub;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;
import com.qq.buy.v2.common.model.V2CommonJumpListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationDoubleItemView implements NavigationView {
	private NavigationStub navigationStub;
	private List<NavigationItemViewData> dataList = new ArrayList<NavigationItemViewData>();

	
	NavigationDoubleItemView(NavigationStub navigationStub, JSONArray moduleDataList) {
		this.navigationStub = navigationStub;
		parseData(moduleDataList);
	}
	
	private void parseData(JSONArray moduleDataList) {
		JSONObject jsonObj;
		NavigationItemViewData data;
		int length = moduleDataList.length();
		for (int i = 0; i < length; i++) {
			jsonObj = moduleDataList.optJSONObject(i);
			data = new NavigationItemViewData();
			data.title = jsonObj.optString("title", "").trim();
			data.price = jsonObj.optInt("price", 0);
			data.marketPrice = jsonObj.optInt("mkPrice", 0);
			data.imageHStr = jsonObj.optString("imageH", "").trim();
			data.imageLStr = jsonObj.optString("imageL", "").trim();
			data.jumpStr = jsonObj.optString("jump", "").trim();
			// An item is kept only with a non-blank title, a nonzero price and at least one of the
			// two image strings; the rest are dropped. Row positions therefore come from the
			// filtered list, not from the JSON indices.
			if (!StringUtils.isBlank(data.title) && 0 != data.price &&
				(!StringUtils.isBlank(data.imageHStr) || !StringUtils.isBlank(data.imageLStr))) {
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
			// Each full row i shows items 2i and 2i+1. For example, 5 items give rows (0,1) and
			// (2,3) here, and the leftover item 4 goes to the extra row below.
			for (int i = 0; i < size / 2; i++) {
				v = vi.inflate(R.layout.pp_search_result_row, null);
				View leftItem = v.findViewById(R.id.left_item);
				setView(leftItem, i * 2);
				View rightItem = v.findViewById(R.id.right_item);
				setView(rightItem, i * 2 + 1);
				viewList.add(v);
			}
			
			if (size % 2 == 1) {
				v = vi.inflate(R.layout.pp_search_result_row, null);
				View leftItem = v.findViewById(R.id.left_item);
				setView(leftItem, size - 1);
				View rightItem = v.findViewById(R.id.right_item);
				// INVISIBLE rather than GONE keeps the empty right half's space in the row layout.
				rightItem.setVisibility(View.INVISIBLE);
				viewList.add(v);
			}
		}
		return viewList;
	}
	
	private void setView(View item, int viewIndex) {
		// 修改view 间隔
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getLayoutParams();
		// Only the top and bottom margins change, to 3dp and 7dp converted to pixels for the
		// device. The cast assumes the item's layout params are LinearLayout params.
		lp.setMargins(
				lp.leftMargin, 
				Util.dip2px(navigationStub.getContext(), 3), 
				lp.rightMargin, 
				Util.dip2px(navigationStub.getContext(), 7));
		
		ImageView imgView = (ImageView) item.findViewById(R.id.item_img);
		TextView priceView = (TextView) item.findViewById(R.id.item_price);
		TextView marketPrice = (TextView) item.findViewById(R.id.item_right_tag);
		TextView nameView = (TextView) item.findViewById(R.id.item_bottom_tag);
		
		NavigationItemViewData data = dataList.get(viewIndex);
		navigationStub.asynloadImage(navigationStub.pickSuitableImg(data.imageHStr, data.imageLStr), 
				imgView, navigationStub.getDefaultDrawable160_60());
		// 设置点击事件
		if (!StringUtils.isBlank(data.jumpStr)) {
			item.setOnClickListener(new V2CommonJumpListener(navigationStub.getContext(), data.jumpStr));
		}
		
		nameView.setText(data.title);
		priceView.setText(Util.getCurrency(data.price));
		// A zero or negative market price hides the original-price label entirely (GONE), so no
		// empty slot remains. A positive one is drawn with strike-through and anti-aliasing.
		if (data.marketPrice > 0) {
			marketPrice.setText(Util.getCurrency(data.marketPrice));
			marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		} else {
			marketPrice.setVisibility(View.GONE);
		}
	}
	
	
	private class NavigationItemViewData {
		public String title = "";
		public int price = 0;
		public int marketPrice = 0;
		public String imageHStr = "";
		public String imageLStr = "";
		public String jumpStr = "";
	}


}
