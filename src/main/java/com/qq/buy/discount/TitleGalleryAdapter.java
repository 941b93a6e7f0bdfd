/*
 * Adapter for the tab strip, where each entry pairs a tab title with a state value set by
 * DiscountHomeActivity2.createTabs: 1 for the active tab, 2 for later tabs, 3 for earlier ones.
 * The state picks the title's colour and size, and the gallery's selected position gets the big
 * node. Because the selection is read while drawing, the activity calls notifyDataSetChanged after
 * a tab change to move the node.
 */
package com.qq.buy.discount;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.model.KeyValuePair;
import com.qq.buy.common.ui.Gallery;

import java.util.List;

public class TitleGalleryAdapter
	extends BaseAdapter {
	
	private Gallery mGallery;
	/**
	 * Null until setTitleList runs; getCount reports 0 until then.
	 */
	private List<KeyValuePair<Integer>> mTitleList = null;
	
	public TitleGalleryAdapter(Gallery gallery) {
		
		mGallery = gallery;
	}
	
	public void setTitleList(List<KeyValuePair<Integer>> titleList) {
		
		mTitleList = titleList;
		
		// Redraws the strip with the new titles.
		notifyDataSetChanged();
	}
	
	public int getCount() {
		
		return mTitleList == null ? 0 : mTitleList.size();
	}
	
	public Object getItem(int position) {
		
		// Needs setTitleList to have been called first.
		return mTitleList.get(position);
	}
	
	public long getItemId(int position) {
		
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		
		KeyValuePair<Integer> title = mTitleList.get(position);
		if (title != null) {
			
			TitleHolder holder = null;
			// A new view is inflated only when none is offered for reuse; the holder kept in its
			// tag avoids repeated lookups.
			if (convertView == null) {
				
				Context context = parent.getContext();
				
				convertView = LayoutInflater.from(context).inflate(R.layout.discount_title_layout, null);
				
				convertView.setLayoutParams(new android.widget.Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new TitleHolder();
				
				holder.title = (TextView) convertView.findViewById(R.id.time_tab);
				
				holder.node = (ImageView) convertView.findViewById(R.id.time_node);
				
				holder.bigNode = (ImageView) convertView.findViewById(R.id.time_node_big);
				
				convertView.setTag(holder);
			}
			holder = (TitleHolder) convertView.getTag();
			holder.title.setText(title.key);
			// State 3 (earlier tabs) gets a pale 12 sp title, state 1 (active) a red 14 sp title,
			// and anything else a brown 12 sp title.
			if (title.value == 3) {
				
				holder.title.setTextColor(Color.rgb(0xd2, 0xc3, 0xb5));
				
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				
			} else if (title.value == 1) {
				
				holder.title.setTextColor(Color.rgb(0xff, 0x52, 0x44));
				
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				
			} else {
				
				holder.title.setTextColor(Color.rgb(0x90, 0x78, 0x62));
				
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}
			// Only the selected position shows the big node; every other position shows the small
			// one.
			if (position == mGallery.getSelectedItemPosition()) {
				
				holder.node.setVisibility(View.INVISIBLE);
				
				holder.bigNode.setVisibility(View.VISIBLE);
				
			} else {
				
				holder.node.setVisibility(View.VISIBLE);
				
				holder.bigNode.setVisibility(View.INVISIBLE);
			}
			
		}
		
		return convertView;
	}
	
	static class TitleHolder {
		
		TextView title;
		
		ImageView node;
		
		ImageView bigNode;
		
	}
	
}
