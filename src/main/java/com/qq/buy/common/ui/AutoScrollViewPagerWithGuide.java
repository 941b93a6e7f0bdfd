package com.qq.buy.common.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qq.buy.R;
import com.qq.buy.common.IDestroy;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页广告条: a ViewPager of images loaded from URLs, with a dot guide at its bottom. While
 * auto scroll is on it turns to the next page every few seconds, back to the first after the last.
 * Each page shows the default drawable until its image arrives. getCurrentNum is the index of the
 * page shown, in the order of the URL list. Unless its layout fixes the height, the banner's
 * height follows its width.
 */
public class AutoScrollViewPagerWithGuide extends RelativeLayout implements IDestroy {
	private static final long SCROLL_INTERVAL_MILLIS = 5000;
	// 高度按宽度的固定比例计算
	private static final float WIDTH_HEIGHT_RATIO = 0.542f;

	private ViewPager viewPager;
	private ListGuide guide;
	private Drawable defaultDrawable;
	private final List<String> imageUrlList = new ArrayList<String>();
	private GestureDetector tapGestureDetector;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader(true);
	private boolean autoScrollable = false;
	private final Handler handler = new Handler();

	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			int count = imageUrlList.size();
			if (count > 1) {
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
			}
			scheduleScroll();
		}
	};

	public AutoScrollViewPagerWithGuide(Context context) {
		this(context, null);
	}

	public AutoScrollViewPagerWithGuide(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		float density = getResources().getDisplayMetrics().density;
		guide = new ListGuide(context);
		guide.setGravity(Gravity.CENTER_HORIZONTAL);
		guide.setDrawables(R.drawable.banner_select, R.drawable.banner_unselect);
		guide.setItemMargin((int) (4 * density), 0, (int) (4 * density), 0);
		LayoutParams guideLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		guideLp.addRule(ALIGN_PARENT_BOTTOM);
		guideLp.bottomMargin = (int) (6 * density);
		addView(guide, guideLp);

		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				guide.setSelectItem(position);
				// A page turned by hand stays for a full interval too.
				scheduleScroll();
			}
		});
	}

	public void setDefaultDrawable(BitmapDrawable drawable) {
		this.defaultDrawable = drawable;
	}

	/**
	 * Replaces the pages. A null list is taken as empty.
	 */
	public void setImageUrlList(List<String> list) {
		imageUrlList.clear();
		if (list != null) {
			imageUrlList.addAll(list);
		}
		// A new adapter makes the pager rebuild its pages.
		viewPager.setAdapter(new ImagePagerAdapter());
		guide.setListSize(imageUrlList.size());
		guide.setSelectItem(0);
		scheduleScroll();
	}

	/**
	 * The listener watches the touches on the pages for taps; swiping still works.
	 */
	public void setViewPagerOnClickListener(GestureDetector.SimpleOnGestureListener l) {
		tapGestureDetector = new GestureDetector(getContext(), l);
		viewPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tapGestureDetector.onTouchEvent(event);
				return false;
			}
		});
	}

	public int getCurrentNum() {
		return viewPager.getCurrentItem();
	}

	public void setAutoScrollable(boolean autoScrollable) {
		this.autoScrollable = autoScrollable;
		scheduleScroll();
	}

	private void scheduleScroll() {
		handler.removeCallbacks(scrollTask);
		if (autoScrollable && imageUrlList.size() > 1) {
			handler.postDelayed(scrollTask, SCROLL_INTERVAL_MILLIS);
		}
	}

	@Override
	public void destroy() {
		autoScrollable = false;
		handler.removeCallbacks(scrollTask);
		if (asyncImageLoader != null) {
			asyncImageLoader.destroy();
			asyncImageLoader = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * WIDTH_HEIGHT_RATIO);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageUrlList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView img = new ImageView(getContext());
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setImageDrawable(defaultDrawable);
			loadImage(imageUrlList.get(position), img);
			container.addView(img);
			return img;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * A cached image is shown at once; otherwise the callback shows it when it arrives.
	 */
	private void loadImage(String url, ImageView image) {
		if (asyncImageLoader == null) {
			return;
		}
		Drawable cached = asyncImageLoader.loadDrawable(url, image, new IImageLoadedCallBack() {
			@Override
			public void imageLoaded(ImageView holder, Drawable drawable, String imageUrl) {
				if (drawable != null) {
					holder.setImageDrawable(drawable);
				}
			}
		});
		if (cached != null) {
			image.setImageDrawable(cached);
		}
	}
}
