package com.qq.buy.common.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.qq.buy.common.IDestroy;

/**
 * 自动滚动的广告条: a Gallery with a dot guide under it, both taken from the layout given to
 * initGalleryWithGuide. It moves to the next item every few seconds, back to the first after the
 * last, unless setAutoScroll(false). With a ratio set, its height is its width times the ratio.
 */
public class AutoScrollGalleryWithGuide extends RelativeLayout implements IDestroy {
	private static final long SCROLL_INTERVAL_MILLIS = 5000;

	public ListGuide guide;
	private android.widget.Gallery gallery;
	private BannerDrawableAdapter adapter;
	private boolean autoScroll = true;
	private double widthHeightRatio = 0;
	private final Handler handler = new Handler();

	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			if (gallery != null && adapter != null && adapter.getCount() > 1) {
				int next = (gallery.getSelectedItemPosition() + 1) % adapter.getCount();
				gallery.setSelection(next, true);
			}
			scheduleScroll();
		}
	};

	public AutoScrollGalleryWithGuide(Context context) {
		super(context);
	}

	public AutoScrollGalleryWithGuide(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param layoutId layout inflated into this view
	 * @param galleryId its Gallery
	 * @param guideId its ListGuide
	 */
	public void initGalleryWithGuide(int layoutId, int galleryId, int guideId) {
		LayoutInflater.from(getContext()).inflate(layoutId, this);
		gallery = (android.widget.Gallery) findViewById(galleryId);
		guide = (ListGuide) findViewById(guideId);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				guide.setSelectItem(position);
				// A page chosen by hand stays for a full interval too.
				scheduleScroll();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void setAdapter(BannerDrawableAdapter adapter) {
		this.adapter = adapter;
		gallery.setAdapter(adapter);
		guide.setListSize(adapter == null ? 0 : adapter.getCount());
		scheduleScroll();
	}

	public BannerDrawableAdapter getAdapter() {
		return adapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		gallery.setOnItemClickListener(l);
	}

	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
		scheduleScroll();
	}

	public void setWidthHeighRatio(double ratio) {
		this.widthHeightRatio = ratio;
		requestLayout();
	}

	private void scheduleScroll() {
		handler.removeCallbacks(scrollTask);
		if (autoScroll && adapter != null && adapter.getCount() > 1) {
			handler.postDelayed(scrollTask, SCROLL_INTERVAL_MILLIS);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (widthHeightRatio > 0) {
			int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * widthHeightRatio);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Stops the scrolling and releases the current adapter's images.
	 */
	@Override
	public void destroy() {
		autoScroll = false;
		handler.removeCallbacks(scrollTask);
		if (adapter != null) {
			adapter.destroy();
		}
	}
}
