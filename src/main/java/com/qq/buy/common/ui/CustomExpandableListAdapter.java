/*
 * SimpleExpandableListAdapter that swaps a group's arrow icon by expansion state. It also keeps a
 * running total of children in expanded groups, which CustomExpandableListView reads to size
 * itself.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;

import com.qq.buy.R;

import java.util.List;
import java.util.Map;

public class CustomExpandableListAdapter extends SimpleExpandableListAdapter 
{
	private int groupCount;
	private int currentChildCount;
	
	public CustomExpandableListAdapter(Context context,
            List<? extends Map<String, ?>> groupData, int groupLayout,
            String[] groupFrom, int[] groupTo,
            List<? extends List<? extends Map<String, ?>>> childData,
            int childLayout, String[] childFrom, int[] childTo) 
	{
		super(context, groupData, groupLayout, groupFrom, groupTo, childData,
		        childLayout, childFrom, childTo);
		
		// The group count is fixed here; later changes to groupData are not reflected by
		// getGroupCount.
		groupCount = groupData.size();
		currentChildCount = 0;		
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent)
	{
		View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
		
		View arrowView = v.findViewById(R.id.arrow);
		// Group layouts without an ImageView whose id is arrow are returned unchanged.
		if (arrowView != null && arrowView instanceof ImageView)
		{
			ImageView arrow = (ImageView)arrowView;
			if (isExpanded)
			{
				arrow.setImageResource(R.drawable.arrow_up);
			}
			else
			{
				arrow.setImageResource(R.drawable.item_arrow_down_active);
			}
			arrow.invalidate();
		}
		return v;	
	}
	
	@Override
	public int getGroupCount()
	{
		return groupCount;
	}
	
	public int getCurrentChildCount()
	{
		return currentChildCount;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) 
	{
		int count = getChildrenCount(groupPosition);
		// Subtracts the collapsed group's children and never goes below 0. For example, groups of
		// 3 and 2 children both expanded give 5, and collapsing the first leaves 2.
		currentChildCount = currentChildCount > count ? currentChildCount - count : 0;
		
		super.onGroupCollapsed(groupPosition);		
	}

	@Override
	public void onGroupExpanded(int groupPosition) 
	{
		int count = getChildrenCount(groupPosition);
		// The total changes only through the expand and collapse callbacks received here.
		currentChildCount += count;
		
		super.onGroupExpanded(groupPosition);
	}
}
