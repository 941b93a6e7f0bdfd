/*
 * Abstract LinearLayout that inflates the deal summary layout into itself and fills its deal id,
 * payment type, time and fee fields. It also exposes the dlItemList container so item rows can be
 * added to it.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DealAbstractView extends LinearLayout
{
	private LinearLayout itemLayout;
	
	public DealAbstractView(Context context)
	{
		this(context, null);
	}
	
	public DealAbstractView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Inflating with this view as root attaches the layout's views as children, so
		// findViewById here and in the setters finds them.
		LayoutInflater.from(context).inflate(R.layout.deal_abstract_view, this);
		itemLayout = (LinearLayout)findViewById(R.id.dlItemList);
	}
	
	/**
	 * Each setter looks up its view by id on every call and casts it to TextView.
	 */
	public void setDealId(String id)
	{
		TextView dealId = (TextView)findViewById(R.id.dlDealId);
		dealId.setText(id);
	}
	
	public void setPayType(String type)
	{
		TextView typeView = (TextView)findViewById(R.id.dlDealPayType);
		typeView.setText(type);
	}
	
    public void setDealTime(Date dealTime)
    {
        // kk is the 1–24 hour field, so midnight prints as 24, and the trailing space in the
        // pattern appears in the text; the default time zone applies.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss ", Locale.CHINA);
		TextView timeView = (TextView)findViewById(R.id.dlDealGenTime);
		timeView.setText(formatter.format(dealTime));
    }
    
    public void setDealFee(int fee)
    {
    	TextView feeLabel = (TextView)findViewById(R.id.dlTradPrice_label);
    	TextView feeView = (TextView)findViewById(R.id.dlTradePrice);
    	// Makes the fee label visible, then writes the amount formatted by Util.getCurrency.
    	feeLabel.setVisibility(VISIBLE);
    	feeLabel.setVisibility(VISIBLE);
    	feeView.setText(Util.getCurrency(fee));
    }
	
	public ViewGroup getContentLayout()
	{
		return itemLayout;
	}
}
