/*
 * A swipeable image strip: a ViewPager whose adapter makes one ImageView per URL in imageUrlList,
 * plus a ListGuide dot row. Each page shows a placeholder until AsyncImageLoader supplies the
 * drawable. The list starts with one empty entry, so the pager has a page before setImgUrlList
 * swaps in the real list and a fresh adapter. Page changes seen in onPageScrolled update
 * currentNum, the guide and the callback. onMeasure makes the view as tall as it is wide unless
 * clipping applies.
 */
package com.qq.buy.v2.goods;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qq.buy.R;
import com.qq.buy.common.ui.ListGuide;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.Util;

import java.util.ArrayList;

public class V2ShowBar extends RelativeLayout {
	private ViewPager viewPager;
	private int currentNum = 0;
	private ListGuide guide;
	private Context context;
	private ArrayList<String> imageUrlList = new ArrayList<String>();
	private V2ShowBarCallback callback;
	private ImageViewPagerAdapter adapter;
	private GestureDetector tapGestureDetector;
	protected AsyncImageLoader asyncImageLoader = new AsyncImageLoader(true);
	/**
	 * With reservedHeight, enables the clipped height in onMeasure.
	 */
	private boolean isClip = false;
	private int reservedHeight = 0;

	public V2ShowBar(Context context) {
		this(context, null, 0);
	}

	public V2ShowBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public V2ShowBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initTShowBar(context);
	}

	private void initTShowBar(Context context) {
		LayoutInflater.from(context).inflate(
				R.layout.v2_goods_detail_show_bar_layout, this);

		viewPager = (ViewPager) findViewById(R.id.show_bar_view_pager);
		guide = (ListGuide) findViewById(R.id.show_bar_list_guide);

		initViews();
		setUpListeners();
	}

	private void initViews() {
		// The placeholder entry gives the adapter a count of 1 before real URLs arrive.
		imageUrlList.add("");
		guide.setDrawables(R.drawable.v2_goods_detail_select,
				R.drawable.v2_goods_detail_unselect);
		guide.setItemSize(Util.dip2px(context, 6), Util.dip2px(context, 6));
		guide.setItemMargin(Util.dip2px(context, 4), 0, Util.dip2px(context, 4), 0);
		guide.setVisibility(View.GONE);
		adapter = new ImageViewPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
	}

	private void setUpListeners() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Scroll callbacks arrive many times per swipe; the comparison makes the guide and
				// the callback update once per new position.
				if (currentNum != position) {
					currentNum = position;
					guide.setSelectItem(currentNum);
					if(callback!=null){
						callback.onIndicateTextChanged(currentNum);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	//set click listener
	public void setViewPagerOnClickListener(GestureDetector.SimpleOnGestureListener l) {
		tapGestureDetector = new GestureDetector(context, l);
		viewPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tapGestureDetector.onTouchEvent(event);
				// Returning false lets the ViewPager still receive the touch for swiping; the
				// detector only watches it for taps.
				return false;
			}
		});
	}

	public void setImgUrlList(ArrayList<String> list) {
		// A null or empty list is ignored, leaving the previous list in place.
		if (list != null && list.size() > 0) {
			imageUrlList.clear();
			imageUrlList.addAll(list);
			// A new adapter makes the pager rebuild its pages; currentNum is not reset here, so
			// call setCurrentNum afterwards to choose the page.
			adapter = new ImageViewPagerAdapter();
			viewPager.setAdapter(adapter);

			guide.setListSize(imageUrlList.size());
			guide.setVisibility(View.VISIBLE);
		}
	}

	public void setListGuideVisibility(int visibility) {
		guide.setVisibility(visibility);
	}

	public void setCallback(V2ShowBarCallback callback) {
		this.callback = callback;
	}

	public int getCurrentNum() {
		return currentNum;
	}

	public void setCurrentNum(int currentNum) {
		// Stored before the pager moves, so scroll callbacks from setCurrentItem find no change
		// and do not notify.
		this.currentNum = currentNum;
		viewPager.setCurrentItem(currentNum);
	}
	
	public void setClip(boolean isClip){
		this.isClip = isClip;
	}
	
	public void setReservedHeight(int height){
		reservedHeight = height;
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode, heightMode, widthSize, heightSize;
        int newHeightMeasureSpec = heightMeasureSpec;
        widthMode = MeasureSpec.getMode(widthMeasureSpec);
        heightMode = MeasureSpec.getMode(heightMeasureSpec);

        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;
        // reservedHeight is scaled by scaledDensity, so it is given in sp-like units.
        int realReservedH = (int)(reservedHeight*dm.scaledDensity);
        // Clips when the reserved height is larger than the space left below a square. Example: a
        // 1080×1920 screen, reserved 300 and scaledDensity 3 gives 900, which is more than 840, so
        // the height becomes 1020. Otherwise the height equals widthSize. The parent's height mode
        // is kept in both cases.
        if(isClip&&realReservedH>(screenH - screenW)){
        	Log.d("ShowBar", screenH+"--"+screenW+"--"+realReservedH);
        	newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(screenH-realReservedH, heightMode);
        }else{
        	Log.d("ShowBar", "No cilpping");
        	newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, heightMode);
        }

        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }

	
	protected void loadImage(String url, ImageView image) {

		// loadDrawable may return a cached drawable at once; otherwise the callback sets the image
		// later, and a null result leaves the placeholder.
		Drawable preCacheDrawable = asyncImageLoader.loadDrawable(url, image,
				new IImageLoadedCallBack() {

					@Override
					public void imageLoaded(ImageView holder,
							Drawable imageDrawable, String imageUrl) {
						if (imageDrawable != null) {
							holder.setImageDrawable(imageDrawable);
						}
					}
				});

		if (preCacheDrawable != null) {
			image.setImageDrawable(preCacheDrawable);
		}
	}

	private class ImageViewPagerAdapter extends PagerAdapter {
        private ImageView CurrentView;
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their ImageView itself.
			return view == object;
		}

		@Override
		public int getCount() {
			return imageUrlList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d("ShowBar", "destroyItem " +position);
			((ViewPager) container).removeView((ImageView) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.d("ShowBar", "instantiateItem " + position);
			// Each page gets a new ImageView showing the default image until loadImage replaces
			// it.
			ImageView img = new ImageView(context);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			img.setImageResource(R.drawable.v2_goods_detail_default_400);
			loadImage(imageUrlList.get(position), img);
			((ViewPager) container).addView(img);
			return img;
		}

	}

}
