/*
 * Shows one home page floor: a header text whose background and label come from MainFloorInfo,
 * followed by rows of MainFloorItemViewV2 that hold two items each. SetData builds the rows and
 * then sizes their images. destroy passes on to every row it created.
 */
package com.qq.buy.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.IDestroy;
import com.qq.buy.util.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MainFloorViewV2 extends LinearLayout implements IDestroy {

	protected AsyncImageLoader asyncImageLoader = new AsyncImageLoader(true);

	private Context context;
	
	MainFloorInfo floor;
	
	List<MainFloorItemViewV2> items;
	
	public MainFloorViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.setUpViews(context);
	}

	public MainFloorViewV2(Context context) {
		this(context, null);
	}

	private void setUpViews(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.main_floor2, this);

		holder = new TopicViewHolder();

		holder.floorImageView = (TextView) view
				.findViewById(R.id.floorImage);

		holder.topicItemsView = (LinearLayout) view
				.findViewById(R.id.FloorItems);

		items = new ArrayList<MainFloorItemViewV2>();
	}
	/**
	 * Each call adds new rows to those already in the container, so it is meant to run once per
	 * view. Items are paired in order: 5 items give rows (0,1), (2,3) and (4, null), and the last
	 * row hides its second cell.
	 */
	public void SetData(MainFloorInfo floor) {
		setBackImg(holder.floorImageView,floor.areaSrc);
		holder.floorImageView.setText(floor.areaName);
		
	  // 每行放两个商品
	  for (int i=0;i<floor.Items.size(); i=i+2){
	    MainFloorItemViewV2  item=new MainFloorItemViewV2(context);
	    if (floor.Items.size()>i+1)
	    	item.SetData(floor.Items.get(i), floor.Items.get(i+1));
	    else
	    	item.SetData(floor.Items.get(i), null);
	    holder.topicItemsView.addView(item);
	    items.add(item);
	  }
	  setImageWidth();
	}
	
	/**
	 * Codes 0 to 7 select floorbg0 to floorbg7. Any other code, such as the parsing default 999,
	 * leaves the current background as it is.
	 */
	private void setBackImg(TextView tv,int floor){
		// 设置背景会重置padding，先保存再恢复
		int b=tv.getPaddingBottom();
		int t=tv.getPaddingTop();
		int l=tv.getPaddingLeft();
		int r=tv.getPaddingRight();
		
		switch (floor){
		   case 0: tv.setBackgroundResource(R.drawable.floorbg0);break;
		   case 1: tv.setBackgroundResource(R.drawable.floorbg1);break;
		   case 2: tv.setBackgroundResource(R.drawable.floorbg2);break;
		   case 3: tv.setBackgroundResource(R.drawable.floorbg3);break;
		   case 4: tv.setBackgroundResource(R.drawable.floorbg4);break;
		   case 5: tv.setBackgroundResource(R.drawable.floorbg5);break;
		   case 6: tv.setBackgroundResource(R.drawable.floorbg6);break;
		   case 7: tv.setBackgroundResource(R.drawable.floorbg7);break;
		}
		tv.setPadding(l, t, r, b);
	}

	public void setImageWidth(){
		for (MainFloorItemViewV2 item : items){
			item.setImageWidth();
		}
	}	 

	protected class TopicViewHolder {
		public TextView floorImageView;
		public LinearLayout topicItemsView;
	}

	TopicViewHolder holder;

	/**
	 * Also destroys each row, so every row's image loader is released.
	 */
	@Override
	public void destroy() {
		if (asyncImageLoader != null) {
			asyncImageLoader.destroy();
		}
		
		for (MainFloorItemViewV2 item : items) {
			item.destroy();
		}
	}
}
