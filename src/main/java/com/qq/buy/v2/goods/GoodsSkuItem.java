/*
 * A titled row of tappable option labels built from SkuItemPo descriptions, where a tap selects
 * one label, stores its text in currentValue and notifies the callback. The constructors call
 * init, which inflates the layout and prepares a hidden overflow group; initValues then adds the
 * buttons to a wrap layout. When that layout reports that fewer buttons fit than exist, the extra
 * buttons move into the overflow group, the handler shows the arrow, and tapping the row toggles
 * the group. setSelected picks a label by its text and can hide the others.
 */
package com.qq.buy.v2.goods;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.ui.WrapViewGroup;
import com.qq.buy.goods.GoodsDetailsSkuCallBack;
import com.qq.buy.goods.po.SkuItemPo;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.List;

public class GoodsSkuItem extends LinearLayout {

	private LinearLayout skuItemContent;

	private TextView skuItemTitle;

	public LinearLayout skuItemLL;

	/**
	 * Buttons in the same order as the values passed to initValues, so an index here is also a
	 * position in the wrap layout; addExtentView moves every entry from index rowSize onward.
	 */
	private List<TextView> buttons = new ArrayList<TextView>();

	private GoodsDetailsSkuCallBack callback;
	
	private WrapViewGroup wrapExtraViewGroup;
	
	/**
	 * Stays null until a tap or a setSelected match, so getSelectedInfo can then return
	 * "title:null".
	 */
	private String currentValue;
	
	public ImageView arrowImg;

	public GoodsSkuItem(Context context) {
		super(context);
		init(context, null);
	}

	public GoodsSkuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs) {

		// inflate the view
		skuItemLL = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.v2_goods_detail_sku_item, this);
		skuItemTitle = (TextView) skuItemLL.findViewById(R.id.skuItemTitle);
		skuItemContent = (LinearLayout) skuItemLL
				.findViewById(R.id.skuItemContent);
		arrowImg = (ImageView) skuItemLL.findViewById(R.id.arrowImg);
		// Created here but only attached in initValues, below the main group, and kept GONE until
		// the row is tapped.
		wrapExtraViewGroup = new WrapViewGroup(getContext());
		wrapExtraViewGroup.setVisibility(GONE);
	}

	public void initValues(String title, List<SkuItemPo> values) {
		skuItemTitle.setText(title);
		final WrapViewGroup wrapTwoViewGroup = new WrapViewGroup(getContext());
		skuItemContent.addView(wrapTwoViewGroup);
		skuItemContent.addView(wrapExtraViewGroup);
		wrapTwoViewGroup.setCallback(new WrapViewGroup.WrapViewGroupCallback() {
			
			@Override
			public void addExtentView(int rowSize) {
				// Example: with 7 buttons and rowSize 4, buttons 4, 5 and 6 move to the overflow
				// group; if rowSize is 7 or more, nothing happens.
				int size = buttons.size();
				if (rowSize < size) {
					for (int i = rowSize; i < size; i++) {
						TextView imageButton = buttons.get(i);
                        wrapTwoViewGroup.removeView(imageButton);
                        // A button moved on an earlier call may already sit in another group;
                        // detaching it from any parent avoids the IllegalStateException addView
                        // throws for a child that still has a parent.
                        if(imageButton.getParent()!=null){
                        	ViewParent vp =imageButton.getParent();
                        	if(vp instanceof ViewGroup){
                        		((ViewGroup)vp).removeView(imageButton);
                        	}
                        }
						wrapExtraViewGroup.addView(imageButton);
					}
					// The arrow is made visible from a posted message on this thread's looper, not
					// inside the layout callback itself.
					handler.sendEmptyMessage(1);
					// Replaced on each overflow report; it only toggles between VISIBLE and GONE
					// and swaps the arrow icon to match.
					skuItemLL.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (wrapExtraViewGroup.getVisibility() == View.VISIBLE) {
								wrapExtraViewGroup.setVisibility(View.GONE);
								arrowImg.setImageResource(R.drawable.sku_arrow_down);
							} else if (wrapExtraViewGroup.getVisibility() == View.GONE) {
								wrapExtraViewGroup.setVisibility(View.VISIBLE);
								arrowImg.setImageResource(R.drawable.sku_arrow_up);
							}
						}
					});
				}
			}
		});
		for (SkuItemPo value : values) {
			TextView button = new TextView(getContext());
			button.setBackgroundResource(R.drawable.v2_goods_detail_sku_item_bg);
			button.setText(value.getDesc());
			// add padding
			button.setPadding(Util.dip2px(getContext(), 15), Util.dip2px(getContext(), 7),
					Util.dip2px(getContext(), 15), Util.dip2px(getContext(), 7));
			button.setTextColor(getResources().getColorStateList(R.color.v2_goods_detail_sku_item_text_color_selector));
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			blp.setMargins(Util.dip2px(getContext(), 14), Util.dip2px(getContext(), 14), 0,0);
			button.setLayoutParams(blp);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					TextView b = (TextView) view;
					// Clearing every button first keeps at most one tapped label selected.
					for(TextView tv:buttons){
						tv.setSelected(false);
					}
					b.setSelected(true);
					currentValue = (String)b.getText();
					if (callback != null) {
						callback.handler();
					}
				}
			});

			buttons.add(button);
			wrapTwoViewGroup.addView(button);
		}
	}
	
	/**
	 * Only shows arrowImg; the message content is ignored.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			arrowImg.setVisibility(View.VISIBLE);
		}
	};
	
	public String getTitle(){
		return skuItemTitle.getText().toString();
	}
	
	/**
	 * Joins the title and the stored value with ':', e.g. "Color:Red".
	 */
	public String getSelectedInfo(){
		return skuItemTitle.getText() + ":" + currentValue;
	}
	
	/**
	 * Every button is cleared, then selected again if its text equals value; with isSnap, each
	 * non-matching button is hidden. If nothing matches, currentValue keeps its old value. The
	 * callback is not fired here, unlike a tap.
	 */
	public void setSelected(String value, boolean isSnap){
		for(TextView button : buttons) {
		    button.setSelected(false);
		    if(button.getText().equals(value)){
		    	button.setSelected(true);
	            currentValue = value;
		    } else if(isSnap){
		        button.setVisibility(View.GONE);
		    }
		}
	}

	public void setCallback(GoodsDetailsSkuCallBack callback) {
		this.callback = callback;
	}

}
