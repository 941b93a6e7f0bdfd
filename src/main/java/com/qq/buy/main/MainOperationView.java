/*
 * Shows operation entries as pages of icon grids in a ViewPager, with a ListGuide page indicator
 * kept in step while the user swipes. setOperationModules copies the entries, works out how many
 * fit on a page from the row count times four, and installs a fresh pager adapter. Each page
 * builds a GridView whose IconAdapter shows that page's slice of the copied list. Icons come from
 * remote URLs through a shared image loader or from the home/ assets folder, and destroy releases
 * the loader.
 */
package com.qq.buy.main;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.IDestroy;
import com.qq.buy.common.ui.ListGuide;
import com.qq.buy.main.po.MainOperationJsonResult;
import com.qq.buy.main.po.MainOperationJsonResult.MainOperationModule;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;
import com.qq.buy.v2.common.model.V2CommonJumpListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 首页活动banner
 *
 */
public class MainOperationView extends RelativeLayout implements IDestroy{

	/**
	 * Icons per grid row: page size is rowNum times this.
	 */
	private final int GRID_ROW_NUM = 4;
	private ViewPager viewPager;
	private Context context;
	private ListGuide guide;
	private GridViewPagerAdapter pagerAdapter;
	/** 当前显示第几页 */
	private int currNum = 0;
	/** 总页数*/
	private int gridCount = 0;
	/** 每页显示的个数*/
	private int gridItemCount = 0;
	
	/**
	 * Pages read slices of this list; a new adapter is installed right after it is refilled.
	 */
	private List<MainOperationModule> modules = new CopyOnWriteArrayList<MainOperationJsonResult.MainOperationModule>();
	
	protected AsyncImageLoader asyncImageLoader = new AsyncImageLoader(true);
	
	public MainOperationView(Context context) {
		this(context, null);
	}

	public MainOperationView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MainOperationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews(context);
		setUpListeners();
	}

	/**
	 * Inflates the layout into this view; the pager found there must be a MainOperationViewPager,
	 * given the cast. The first adapter reports 0 pages until data arrives.
	 */
	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(
				R.layout.main_middle_operation_layout, this);
		viewPager = (MainOperationViewPager) findViewById(R.id.main_operation_view_pager);
		guide = (ListGuide) findViewById(R.id.main_operation_list_guide);
		guide.setItemMargin(Util.dip2px(context, 7), 0, 0, 0);
		guide.setDrawables(R.drawable.main_operation_select,
				R.drawable.main_operation_unselect);
		guide.setGravity(Gravity.TOP | Gravity.RIGHT);
		pagerAdapter = new GridViewPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
	}
	
	/**
	 * 设置运营数据
	 * @param rowNum 显示行数
	 * @param modules 运营项数据
	 */
	public void setOperationModules(int rowNum, List<MainOperationModule> modules){
		// Null or empty input keeps the current pages.
		if(modules != null && modules.size() > 0){
			this.modules.clear();
			this.modules.addAll(modules);
			// Example: rowNum 2 gives 8 icons per page; 19 entries give 2 full pages and a
			// remainder of 3, so gridCount becomes 3.
			gridItemCount = rowNum * GRID_ROW_NUM;
			int modulusSize = modules.size();//总个数
			int tempGridPageSize = modulusSize / gridItemCount;//总页数
			int restGridSize = modulusSize % gridItemCount;// 余数
			if(restGridSize != 0){
				tempGridPageSize++;
			}
			gridCount = tempGridPageSize;
			// A new adapter, not notifyDataSetChanged, so every page is rebuilt from the new
			// slices.
			pagerAdapter = new GridViewPagerAdapter();
			viewPager.setAdapter(pagerAdapter);
			guide.setListSize(gridCount);
			viewPager.setCurrentItem(0);
		}
		
	}

	private void setUpListeners() {

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// During a drag position is the leftmost visible page, so the guide moves as soon
				// as scrolling crosses into another page, before it settles.
				if (currNum != position) {
					currNum = position;
					guide.setSelectItem(currNum);
				}
			}

			public void onPageSelected(int position) {
			}

			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	private class GridViewPagerAdapter extends PagerAdapter {

		public int getCount() {
			return gridCount;
		}

		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		public Object instantiateItem(ViewGroup container, int position) {
			GridView piv = null;
			// Out-of-range positions get null and add no view.
			if (position < 0 || position >= gridCount) {
				return piv;
			}
			LayoutInflater inflater = LayoutInflater.from(context);
			piv = (GridView) inflater.inflate(R.layout.main_operation_gridview, null);
			IconAdapter iconAdapter = new IconAdapter(context);
			// Pages before the last take a full gridItemCount slice and the last runs to the end
			// of the list; with 8 per page and 19 entries, page 2 gets indices 16 to 18.
			if(position != gridCount - 1){
				iconAdapter.setOperationModules(modules.subList(gridItemCount * position, (position+1) * gridItemCount));
			}else{
				iconAdapter.setOperationModules(modules.subList(gridItemCount * position, modules.size()));
			}
			piv.setAdapter(iconAdapter);
			
			((ViewPager) container).addView(piv);
			return piv;
		}
	}
	
	/**
	 * defaultTitleColors keeps the layout's own text colours so a recycled cell can drop a colour
	 * set for an earlier entry.
	 */
	private static class IconHolder {
        ImageView imgView;
        TextView titleTxt;
        ColorStateList defaultTitleColors;
    }
	
	private class IconAdapter extends BaseAdapter{

		private Context context;
		private List<MainOperationModule> operationModules;
		
		public IconAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return operationModules == null ? 0 : operationModules.size();
		}

		@Override
		public Object getItem(int position) {
			return operationModules.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void setOperationModules(List<MainOperationModule> operationModules){
			this.operationModules = operationModules;
			notifyDataSetChanged();
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MainOperationModule curModule = operationModules.get(position);
			IconHolder mHolder = null;
            if (convertView == null) {
                mHolder = new IconHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.main_operation_gridview_item, null);
                mHolder.imgView = (ImageView) convertView.findViewById(R.id.image);
                mHolder.titleTxt = (TextView) convertView.findViewById(R.id.label);
                mHolder.defaultTitleColors = mHolder.titleTxt.getTextColors();
                
                convertView.setTag(mHolder);
            } else {
                mHolder = (IconHolder) convertView.getTag();
            }
            
            mHolder.titleTxt.setText(curModule.title);
            // The colour string is normalised by Util.parseColorString; a blank result restores
            // the default colours, since a recycled cell may still carry another entry's colour.
            String titleColorString = Util.parseColorString(curModule.titleColor);
            if(!StringUtils.isBlank(titleColorString)){
            	mHolder.titleTxt.setTextColor(Color.parseColor(titleColorString));
            } else {
            	mHolder.titleTxt.setTextColor(mHolder.defaultTitleColors);
            }
            setImage(curModule.imageUrl, mHolder.imgView);
			// Clearing the listener matters for the same reason: a reused cell would otherwise
			// keep an earlier entry's jump.
			if(!StringUtils.isBlank(curModule.jump)){
				convertView.setOnClickListener(new V2CommonJumpListener(context, curModule.jump));
			} else {
				convertView.setOnClickListener(null);
			}
			return convertView;
		}
		
	}

	/**
	 * Blank or non-http values are opened under the assets folder home/; an open failure is
	 * printed and leaves the view's current drawable in place.
	 */
	protected void setImage(String imageUrl,ImageView imageView) {
		if (!StringUtils.isBlank(imageUrl) && imageUrl.startsWith("http")) {
				loadImage(imageUrl, imageView);
		} else {
			InputStream input = null;
            try {
                input = getContext().getAssets().open("home/" + imageUrl);
                imageView.setImageDrawable(Drawable.createFromStream(input, ""));
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	/**
	 * No placeholder is set, so a recycled cell keeps its old icon until a non-null drawable
	 * arrives, either returned here or through the callback.
	 */
	protected void loadImage(String imageUrl, ImageView imageView) {
		Drawable bitmap = asyncImageLoader.loadDrawable(imageUrl, imageView, new IImageLoadedCallBack() {

			public void imageLoaded(ImageView imageView,
					Drawable imageDrawable, String imageUrl) {
				if (imageDrawable != null) {
					imageView.setImageDrawable(imageDrawable);
				}
			}
		});
		if (bitmap != null) {
			imageView.setImageDrawable(bitmap);
		}
		
	}
	
	/**
	 * Releases the shared image loader; the owner calls this when the view is no longer needed.
	 */
	@Override
	public void destroy() {
		if(asyncImageLoader!=null){
			asyncImageLoader.destroy();
		}
	}
}
