/*
 * Builds one WaterfallLayout holding a child view for every JSON entry, with styleType passed in
 * as the layout's type. Each entry becomes one of four children, chosen by whether it has an image
 * URL and whether its itemPrice is above zero: text with price, plain text, image with price, or
 * plain image. The constructor parses the array and drops entries that have neither an image nor
 * text. getViews rebuilds the whole layout on each call and returns it as the only element of a
 * list, or null when no entry survived.
 */
package com.qq.buy.navigation.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

public class NavigationWaterfallView implements NavigationView {
	private List<NavigationWaterfallViewData> dataList = new ArrayList<NavigationWaterfallViewData>();
	private NavigationStub navigationStub;
	/**
	 * The module's styleType, used here only to be forwarded to WaterfallLayout.setType.
	 */
	private int type;
	private Context context;

	NavigationWaterfallView(NavigationStub navigationStub,
			JSONArray moduleDataList, int type) {
		this.type = type;
		this.navigationStub = navigationStub;
		context = navigationStub.getContext();
		parseData(moduleDataList);
	}

	private void parseData(JSONArray moduleDataList) {
		int length = moduleDataList.length();
		JSONObject jsonObj = null;
		for (int i = 0; i < length; i++) {
			jsonObj = moduleDataList.optJSONObject(i);
			NavigationWaterfallViewData data = new NavigationWaterfallViewData();
			data.imageHStr = jsonObj.optString("imageH", "").trim();
			data.imageLStr = jsonObj.optString("imageL", "").trim();
			data.text = jsonObj.optString("text", "").trim();
			data.textColor = Util.parseColorString(jsonObj.optString(
					"textColor", "").trim());
			data.bgColor = Util.parseColorString(jsonObj
					.optString("bgColor", "").trim());
			// A missing itemPrice becomes 0, and any value of 0 or below means the entry is shown
			// without a price.
			data.price = jsonObj.optInt("itemPrice", 0);
			data.jumpStr = jsonObj.optString("jump", "").trim();

			// 图片和文字都为空的话，不添加
			if (!StringUtils.isBlank(data.imageHStr)
					|| !StringUtils.isBlank(data.imageLStr)
					|| !StringUtils.isBlank(data.text)) {
				dataList.add(data);
			}
		}
	}

	@Override
	public List<View> getViews() {
		int size = dataList.size();
		List<View> list = null;
		if (size > 0) {
			// 只装一个view，再add到layout里面
			list = new ArrayList<View>(1);
			// 	自定义控件
			WaterfallLayout view = new WaterfallLayout(
					context);

			LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(viewLayoutParams);
			view.setType(type);

			// One params instance is shared by all plain text and plain image children, giving
			// each MATCH_PARENT in both directions. The price layouts are added without it.
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < size; i++) {
				NavigationWaterfallViewData data = dataList.get(i);

				// 纯文字类型
				if (StringUtils.isBlank(data.imageHStr) && StringUtils.isBlank(data.imageLStr)) {
					
					if (data.price > 0) {// item价格
						
						View itemView = inflater.inflate(R.layout.nav_waterfall_text_price_layout, null);
						
						//设置背景
						GradientDrawable p = (GradientDrawable) itemView.getBackground().mutate();
						if (!StringUtils.isBlank(data.bgColor)) {
							p.setColor(Color.parseColor(data.bgColor));
						} else {
							// White background and #222222 text are the fallbacks for blank
							// colors, the same as in the plain text branch.
							p.setColor(Color.parseColor("#FFFFFF"));
						}
						
						//设置字体颜色
						TextView itemtextView = (TextView) itemView.findViewById(R.id.waterfall_item_text);
						itemtextView.setText(data.text);
						if (!StringUtils.isBlank(data.textColor)) {
							itemtextView.setTextColor(Color.parseColor(data.textColor));
						} else {
							itemtextView.setTextColor(Color.parseColor("#222222"));
						}

						//设置价格
						TextView itemPriceView = (TextView) itemView.findViewById(R.id.waterfall_item_price);
						itemPriceView.setText(Util.getCurrency(data.price));
						
						//设置跳转链接
						if (!StringUtils.isBlank(data.jumpStr)) {
							// The listener is set on the whole item, so a tap on the text or the
							// price opens the target.
							itemView.setOnClickListener(new V2CommonJumpListener(
									navigationStub.getContext(), data.jumpStr));
						}
						
						view.addView(itemView);
						
					} else {// 普通文案描述
						TextView textView = new TextView(context);
						textView.setText(data.text);
						if (!StringUtils.isBlank(data.textColor)) {
							textView.setTextColor(Color.parseColor(data.textColor));
						} else {
							textView.setTextColor(Color.parseColor("#222222"));
						}
						// Set first because the GradientDrawable cast below reads this background.
						textView.setBackgroundResource(R.drawable.nav_waterfall_item_bg);
						if (!StringUtils.isBlank(data.bgColor)) {
							GradientDrawable p = (GradientDrawable) textView.getBackground().mutate();
							p.setColor(Color.parseColor(data.bgColor));
						} else {
							GradientDrawable p = (GradientDrawable) textView.getBackground().mutate();
							p.setColor(Color.parseColor("#FFFFFF"));
						}

						
						textView.setPadding(Util.dip2px(context, 1f),
								Util.dip2px(context, 1f), Util.dip2px(context, 1f),
								Util.dip2px(context, 1f));
						textView.setGravity(Gravity.CENTER);
						textView.setLayoutParams(layoutParams);
						
						if (!StringUtils.isBlank(data.jumpStr)) {
							textView.setOnClickListener(new V2CommonJumpListener(
									navigationStub.getContext(), data.jumpStr));
						}
						
						view.addView(textView);
					}
				} else {
					if (data.price > 0) {// item价格
						View itemView = inflater.inflate(R.layout.nav_waterfall_img_price_layout, null);

						//设置背景
						GradientDrawable p = (GradientDrawable) itemView.getBackground();
						p.setColor(Color.parseColor("#FFFFFF"));
						
						//设置图片
						ImageView itemImgView = (ImageView) itemView.findViewById(R.id.waterfall_item_img);
						// pickSuitableImg chooses between imageH and imageL, and the load is
						// passed the stub's getDefaultDrawable200 drawable.
						navigationStub.asynloadImage(navigationStub.pickSuitableImg(data.imageHStr,
								data.imageLStr), itemImgView, navigationStub.getDefaultDrawable200());
						
						//设置价格
						TextView itemPriceView = (TextView) itemView.findViewById(R.id.waterfall_item_price);
						itemPriceView.setText(Util.getCurrency(data.price));
						
						//设置跳转链接
						if (!StringUtils.isBlank(data.jumpStr)) {
							itemView.setOnClickListener(new V2CommonJumpListener(
									navigationStub.getContext(), data.jumpStr));
						}
						
						view.addView(itemView);
						
					} else {// 普通图片

						ImageView imageView = new ImageView(context);
						imageView.setBackgroundResource(R.drawable.nav_waterfall_item_bg);
						GradientDrawable p = (GradientDrawable) imageView.getBackground();
						p.setColor(Color.parseColor("#FFFFFF"));
						
						imageView.setPadding(Util.dip2px(context, 1f),
								Util.dip2px(context, 1f), Util.dip2px(context,1f),
								Util.dip2px(context, 1f));

						navigationStub.asynloadImage(navigationStub.pickSuitableImg(data.imageHStr,
								data.imageLStr), imageView, navigationStub.getDefaultDrawable200());
						// FIT_XY stretches the picture to fill the view regardless of its aspect
						// ratio.
						imageView.setScaleType(ScaleType.FIT_XY);
						imageView.setLayoutParams(layoutParams);
						if (!StringUtils.isBlank(data.jumpStr)) {
							imageView.setOnClickListener(new V2CommonJumpListener(
									navigationStub.getContext(), data.jumpStr));
						}
						
						view.addView(imageView);
					}
				}
			}

			// Added once after all children, so a non-null result always holds exactly one view.
			list.add(view);
		}

		return list;
	}

	private class NavigationWaterfallViewData {
		public String imageHStr = "";
		public String imageLStr = "";
		public String text = "";
		public String textColor = "";
		public String bgColor = "";
		
		public String jumpStr = "";
		public int price = 0;

	}
}
