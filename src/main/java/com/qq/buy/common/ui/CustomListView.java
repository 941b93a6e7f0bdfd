/*
 * ListView with no dividers and with a transparent selector and cache colour hint. It measures
 * itself to the height needed to show every row at once, taking each row's height to be that of
 * row 0 as sampled when the adapter is set.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class CustomListView extends ListView {
    private int itemHeight;


    public CustomListView(Context context, AttributeSet attrs)
    {
       super(context, attrs);
       setDividerHeight(0);
       setCacheColorHint(0);
       // transparent selector
       setSelector(new ColorDrawable(0)); 
    }

    public CustomListView(Context context) {
    	
      this(context, null);
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        super.setAdapter(adapter);
        if (adapter == null || adapter.getCount() <= 0)
        {
            return;
        }
        // Row 0 is built once and measured with UNSPECIFIED specs to sample the row height.
        View childView = adapter.getView(0, null, this);

        if (childView != null)
        {
            childView.measure(0, 0);
            itemHeight = childView.getMeasuredHeight();
        }
    }
 
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
       ListAdapter adapter = this.getAdapter();

       if (adapter != null && adapter.getCount() > 0)
       {
           int spec = MeasureSpec.getSize(heightMeasureSpec);
           int count = adapter.getCount();
           // Example: 5 rows of 60 px with the zero divider set in the constructor give 300.
           int height = (itemHeight * count);

           height += getDividerHeight() * (count - 1);
           // A non-positive total falls back to the incoming spec's size.
           if (height <= 0)
           {
               height = spec;
           }
           setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
           // EXACTLY makes the list use the computed height whatever the parent's mode.
           heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
       }
       super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
