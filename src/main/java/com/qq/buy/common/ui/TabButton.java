/*
 * Builds a tab from an inflated layout holding an image button and a label, and lets callers
 * switch it between selected and unselected looks, set its label and set its width.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.util.Util;

public class TabButton extends RelativeLayout {
	
	private ImageButton tabBtn;
	private TextView tabTv;
	private RelativeLayout tabBtnRL;

	public TabButton(Context context) {
		super(context);
		init(context,null);
	}

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}
	
	public TabButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context,attrs);
	}
	
	protected void init(Context context, AttributeSet attrSet){
		LayoutInflater.from(context).inflate(R.layout.tab_button_layout, this);
		
		tabBtn = (ImageButton) this.findViewById(R.id.tabBtn);
		
		tabTv = (TextView) this.findViewById(R.id.tabTv);
		
		tabBtnRL = (RelativeLayout) findViewById(R.id.tabBtnRL);
	}
	
	public void setText(String text){
		this.tabTv.setText(text);
	}
	
	/**
	 * select and unSelect each set both the button image and the label color, so calling one fully
	 * undoes the other.
	 */
	public void select(){
		this.tabBtn.setImageResource(R.drawable.tab_selected);
		tabTv.setTextColor(getResources().getColor(R.color.white));
	}
	
	public void unSelect(){
		this.tabBtn.setImageResource(R.drawable.tab_unselected);
		tabTv.setTextColor(getResources().getColor(R.color.label));
	}
	
	public ImageButton getButton(){
		return this.tabBtn;
	}
	
	/**
	 * Converts dip with Util.dip2px and gives the inner layout new params with that width and a
	 * wrap-content height, so any other settings on its previous params are lost.
	 */
	public void setWidth(int dip){
        RelativeLayout.LayoutParams RLIn = new RelativeLayout.LayoutParams(
        		Util.dip2px(getContext(),dip)
        		,LayoutParams.WRAP_CONTENT);
        tabBtnRL.setLayoutParams(RLIn);
	}

}
