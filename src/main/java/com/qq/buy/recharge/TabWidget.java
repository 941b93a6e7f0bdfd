/*
 * Tab strip that inflates three image buttons and keeps one of them selected. selectTab marks the
 * chosen button selected with dark text and the other two unselected with lighter gray text, then
 * reports the id to the registered callback. Each click goes through selectTab with the button's
 * view id. The mobile tab is selected during construction, before any callback can be set.
 */
package com.qq.buy.recharge;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.ui.ImageButton;

public class TabWidget  extends LinearLayout implements View.OnClickListener{

	private ImageButton mobileTab,qqServiceTab,gameTab;
	
	private TabWidgetCallback callback;
	

	public TabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
		
	}
	
	public void init(Context context, AttributeSet attrs){
		LayoutInflater.from(context).inflate(R.layout.tab_widget, this);
		
		mobileTab =(ImageButton) findViewById(R.id.mobileTab);
		qqServiceTab =(ImageButton) findViewById(R.id.qqServiceTab);
		gameTab =(ImageButton)findViewById(R.id.gameTab);
		
		initTabs();
	}
	
	private void initTabs() {
		selectTab(R.id.mobileTab);
		
		mobileTab.setOnClickListener(this);
		qqServiceTab.setOnClickListener(this);
		gameTab.setOnClickListener(this);
		
	
	}
	
	public void selectTab(int tabId){
		// An id other than the three tab ids changes no button but is still passed to the
		// callback.
		switch(tabId){
		case R.id.mobileTab:
			setDown(mobileTab);
			setUp(qqServiceTab);
			setUp(gameTab);
			break;
		case R.id.qqServiceTab:
			setDown(qqServiceTab);
			setUp(mobileTab);
			setUp(gameTab);
			break;
		case R.id.gameTab:
			setDown(gameTab);
			setUp(mobileTab);
			setUp(qqServiceTab);
			break;
		}
		
		if(callback!=null)
			callback.getTabId(tabId);
		
	}
	
	private void setDown(ImageButton ib){
		TextView tv =(TextView) ib.findViewById(R.id.imagebuttonText);
		tv.setTextColor(Color.rgb(61, 61, 61));
		ib.select(true);
	}
	
	private void setUp(ImageButton ib){
		TextView tv =(TextView) ib.findViewById(R.id.imagebuttonText);
		tv.setTextColor(Color.rgb(121, 121, 121));
		ib.select(false);
	}

	@Override
	public void onClick(View v) {
		selectTab(v.getId());
		
	}


	public void setCallback(TabWidgetCallback callback) {
		this.callback = callback;
	}
	
	
}
