/*
 * One row of the discount list: it inflates discount_list_item into itself and fills in title,
 * price, discount, struck-through market price, and a stock or buyer count from a snap. getMainIV
 * exposes the image view so DiscountListView can load the picture into it.
 */
package com.qq.buy.discount;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.snap_up.SnapListResult;
import com.qq.buy.util.Util;

import java.text.DecimalFormat;

public class DiscountListViewItem
	extends RelativeLayout {
	
	private TextView snapPrice;
	
	private ImageView mainImage;
	
	public DiscountListViewItem(Context context) {
		super(context);
		
		// Every constructor runs init, so the cached views exist whichever one is used.
		init(context, null, 0);
		
	}
	
	public DiscountListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context, attrs, 0);
		
	}
	
	public DiscountListViewItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context, attrs, defStyle);
		
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle) {
		
		// Inflates straight into this layout and keeps the two views used most; setData looks up
		// the rest on each call.
		LayoutInflater.from(context).inflate(R.layout.discount_list_item, this);
		
		mainImage = (ImageView) findViewById(R.id.mainImage);
		
		snapPrice = (TextView) findViewById(R.id.snapNowPrice);
		
	}
	
	public ImageView getMainIV() {
		
		return mainImage;
	}
	
	public void setData(SnapListResult.Snap snap) {
		
		TextView specialTitle = (TextView) findViewById(R.id.specialTitle);
		
		TextView snapDiscount = (TextView) findViewById(R.id.snapDiscount);
		
		TextView snapOrgPrice = (TextView) findViewById(R.id.snapOrgPrice);
		
		TextView leftNumTv = (TextView) findViewById(R.id.leftNumTv);
		TextView snapPriceLabel = (TextView) findViewById(R.id.snapPriceLabel);
		
		// The strike-through flag is ORed in, so the paint's other flags stay.
		snapOrgPrice.getPaint().setFlags(snapOrgPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		specialTitle.setText(snap.title);
		snapPrice.setText(Util.getCurrency(snap.price));
		try {
			
			// Discount on a ten-point scale: price 30 and market price 50 give 30/50*10 = 6.0,
			// shown as "6.0 折". Non-numeric input is logged and leaves the previous text. A zero or
			// missing market price leaves the discount empty.
			Double discount = Double.parseDouble(snap.price) / Double.parseDouble(snap.marketPrice) * 10;
			
			DecimalFormat df = new DecimalFormat("#,##0.0 ");
			
			snapDiscount.setText(discount.isNaN() || discount.isInfinite() ? "" : df.format(discount) + "折");
			
		} catch (Exception e) {
			
			Log.e("error", "error", e);
		}
		snapOrgPrice.setText(Util.getCurrency(snap.marketPrice));
		
		// tabType 0 shows the stock left, "仅剩:N件" ("only N left"); any other value shows the buyer
		// count, "N人已购买" ("N people bought").
		if (snap.tabType == 0) {
			leftNumTv.setText("仅剩:" + snap.inventory + "件");
			
		} else {
			leftNumTv.setText(snap.group + "人已购买");
		}
		
		// The price label is always hidden in this row.
		snapPriceLabel.setVisibility(View.GONE);
		
	}
	
}
