/*
 * ExpandableListView that measures itself tall enough to show every group and every currently
 * expanded child at once. It uses one group height and one child height sampled when the adapter
 * is set, plus the expanded-child total kept by CustomExpandableListAdapter.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class CustomExpandableListView extends ExpandableListView 
{
    private int groupHeight;
    private int childHeight;


    public CustomExpandableListView(Context context) 
    {
            super(context);
    }   

    public CustomExpandableListView(Context context, AttributeSet attrs) 
    {
            super(context, attrs);
    }

    /**
     * Only this overload samples heights; the inherited setAdapter leaves groupHeight and
     * childHeight at their previous values.
     */
    public void setAdapter(CustomExpandableListAdapter adapter)
    {
    	super.setAdapter(adapter);
    	int groupCount = adapter.getGroupCount();
    	if (groupCount > 0)
    	{
    		View groupView = adapter.getGroupView(0, false, null, this);
    		// measure(0, 0) passes UNSPECIFIED specs, giving the view's natural height.
    		groupView.measure(0, 0);
    		groupHeight = groupView.getMeasuredHeight();
    		
    		// 找到第一个含有子项的group
    		int groupPos = 0; 
    		// Skips groups with no children; if every group is empty, childHeight keeps its
    		// previous value.
    		for (; groupPos < groupCount && 0 >= adapter.getChildrenCount(groupPos); ++groupPos);
    		
    		if (groupPos < groupCount)
    		{
	    		View childView = adapter.getChildView(groupPos, 0, false, null, this);
	    		childView.measure(0, 0);
	    		childHeight = childView.getMeasuredHeight();	    		
    		}
    	}   	
    }
    
    @Override
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	ExpandableListAdapter adapter = this.getExpandableListAdapter();
    	
    	if (adapter != null && adapter instanceof CustomExpandableListAdapter)
    	{
    		int mode = MeasureSpec.getMode(heightMeasureSpec);
    		int spec = MeasureSpec.getSize(heightMeasureSpec);
    		CustomExpandableListAdapter customAdapter = (CustomExpandableListAdapter)adapter;
    		int groupCount = customAdapter.getGroupCount();
    		int currentChildCount = customAdapter.getCurrentChildCount();
    		int height = (groupHeight * groupCount) + (childHeight * currentChildCount);
    		
    		// Example: 3 groups of 50 px, 4 expanded children of 40 px and a divider of 1 give 150
    		// + 160 + 6 = 316.
    		height += getDividerHeight() * (groupCount + currentChildCount - 1);
    		
    		// A non-positive total, such as when nothing has been measured, falls back to the size
    		// in the incoming spec.
    		if (height <= 0)
    		{
    			height = spec;
    		}    		
    		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    		// The incoming mode is kept, so an AT_MOST parent can still bound the computed height.
    		heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, mode);
    	}    	
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }  
}
