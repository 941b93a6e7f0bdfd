/*
 * A ListView that builds one DiscountListViewItem per snap when data is set and serves those views
 * from its own adapter. Each item's picture is loaded through an AsyncImageLoader when the row is
 * requested. setData replaces the snap list and the item views together, since getView reads both
 * by the same index. DiscountHomeActivity2.onDestroy calls destroy to release the loader.
 */
package com.qq.buy.discount;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.qq.buy.R;
import com.qq.buy.common.IDestroy;
import com.qq.buy.snap_up.SnapListResult;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;

import java.util.ArrayList;
import java.util.List;

public class DiscountListView
	extends ListView
	implements IDestroy {
	
	private List<SnapListResult.Snap> snapList;
	
	/**
	 * Row views built up front in setData, one per snap, in the same order as snapList.
	 */
	private List<DiscountListViewItem> discountItems = new ArrayList<DiscountListViewItem>();
	
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader(true);
	
	public DiscountListView(Context context) {
		super(context);
	}
	
	public DiscountListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DiscountListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setData(List<SnapListResult.Snap> snapList) {
		
		// A null list is ignored and the previous rows stay.
		if (snapList != null) {
			
			this.snapList = snapList;
			
			DiscountItemAdapter adapter = new DiscountItemAdapter();
			this.discountItems.clear();
			
			// Every row is created now and is never recycled, so memory grows with the number of
			// snaps.
			for (int i = 0; i < snapList.size(); i++) {
				DiscountListViewItem discountListViewItem = new DiscountListViewItem(getContext());
				
				SnapListResult.Snap snap = snapList.get(i);
				
				discountListViewItem.setData(snap);
				
				this.discountItems.add(discountListViewItem);
			}
			
			this.setAdapter(adapter);
			
			adapter.notifyDataSetChanged();
		}
	}
	private void loadImage(String url, ImageView imageView) {
		
		// The placeholder is decoded again on every call.
		BitmapDrawable defaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.loading200));
		Drawable cachedImage = asyncImageLoader.loadDrawable(url, imageView, new IImageLoadedCallBack() {
			
			public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
				
				if (imageDrawable != null) {
					imageView.setImageDrawable(imageDrawable);
				}
				
			}
		});
		
		// A drawable returned at once is shown at once; otherwise the placeholder shows until the
		// callback sets the loaded image. A null image in the callback leaves the placeholder.
		if (cachedImage == null) {
			
			imageView.setImageDrawable(defaultDrawable);
			
		} else {
			
			imageView.setImageDrawable(cachedImage);
		}
	}
	public void destroy() {
		
		if (asyncImageLoader != null) {
			
			asyncImageLoader.destroy();
		}
	}
	
	public class DiscountItemAdapter
		extends BaseAdapter {
		
		public int getCount() {
			
			return discountItems.size();
		}
		
		public Object getItem(int i) {
			
			return null;
		}
		
		/**
		 * The plain index is the item id; DiscountHomeActivity2 uses it as the index into the
		 * tab's snap list.
		 */
		public long getItemId(int i) {
			
			return i;
		}
		
		public View getView(int i, View view, ViewGroup viewgroup) {
			// Ignores convertView and returns the prebuilt row, starting its image load each time
			// the row is requested.
			loadImage(snapList.get(i).picUrl120, discountItems.get(i).getMainIV());
			
			return discountItems.get(i);
		}
		
	}
	
}
