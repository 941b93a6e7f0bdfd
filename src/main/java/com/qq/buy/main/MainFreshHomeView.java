/*
 * Builds a three-column home grid of image tiles from a MainClickBean, either passed in or parsed
 * from cached JSON, and places every tile itself in onLayout. setContainer must be called first,
 * because setHomeItems and setDefaultCacheItems do nothing while the ScrollView is null.
 * setHomeItems adds one ImageView per item in list order, then a separator line, and records in
 * index1 and index2 where band 1 and band 2 end. onLayout reads those boundaries to stack band 1,
 * a packed band-2 grid, the line and the full-width band-3 tiles, summing the total into mHeight,
 * which the next onMeasure reports. A pressed tile is darkened through a shared Runnable unless
 * the scroll container reports movement.
 */
package com.qq.buy.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.qq.buy.R;
import com.qq.buy.bean.Json2MainClickBean;
import com.qq.buy.bean.MainClickBean;
import com.qq.buy.bean.MainClickItemBean;
import com.qq.buy.cache.DynamicCache;
import com.qq.buy.common.model.CommonClickEventUtil;
import com.qq.buy.pp.commom.model.CommonJumpUtils;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class MainFreshHomeView extends RelativeLayout {
	protected AsyncImageLoader asyncImageLoader = new AsyncImageLoader(true);
	protected ScrollView mainScroll;
	/**
	 * index1 is one past the last band-1 item and index2 one past the last band-1 or band-2 item;
	 * onLayout treats children below index1 as band 1, those below index2 as band 2 and the rest
	 * as band 3, so items are expected in band order.
	 */
	protected int index1 = 0;
	protected int index2 = 0;
	protected Handler handler = new Handler();
	/**
	 * Set by the ScrollView's touch listener: true on ACTION_MOVE and false on any other action;
	 * starting true means no press highlight until the scroll view reports a non-move event.
	 */
	protected boolean isMoving = true;
	protected int itemWidth = 0;
	protected int itemHeight1 = 0;
	protected int itemHeight2 = 0;
	protected int itemHeight3 = 0;
	protected int padding = 0;
	protected int mHeight = 400;
	protected long downTime = 0;
	/**
	 * Keeps each channel and subtracts 50 from red, green and blue, darkening a pressed tile;
	 * BT_NOT_SELECTED is the identity matrix that restores it.
	 */
	public final float BT_SELECTED[] = new float[] { 1, 0, 0, 0, -50, 0, 1, 0,
			0, -50, 0, 0, 1, 0, -50, 0, 0, 0, 1, 0 };
	public final float BT_NOT_SELECTED[] = new float[] { 1, 0, 0, 0, 0, 0, 1,
			0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };
	protected ImageView currentView;
	protected DynamicCache dynamicCache = new DynamicCache();
	protected List<MainClickItemBean> items;
	protected long touchTime;
	/**
	 * Posted 200 ms after ACTION_DOWN on a tile; if the scroll has not started moving by then, it
	 * darkens currentView, the tile touched last.
	 */
	protected Runnable run = new Runnable() {

		@Override
		public void run() {
			if (!isMoving) {
				currentView.getDrawable().setColorFilter(
						new ColorMatrixColorFilter(BT_SELECTED));
			}
		}

	};

	public MainFreshHomeView(Context context) {
		super(context);
	}

	public MainFreshHomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContainer(ScrollView mainScroll) {
		this.mainScroll = mainScroll;
	}

	private boolean isReady() {
		return mainScroll != null;
	}
	/**
     * 获取默认的缓存
     * 
     */

	public void setDefaultCacheItems() {
		if (isReady()) {
			// A blank cache entry leaves the view unchanged, and a parse or conversion failure is
			// only logged.
			String json = dynamicCache.get("main_home_opr_new.json",
					getContext());
			if (!StringUtils.isBlank(json)) {
				try {
					JSONObject jsonObj = new JSONObject(json);
					setHomeItems(Json2MainClickBean.json2MainClick(jsonObj));
				} catch (Exception e) {
					Log.e("HOME", "error", e);
				}
			}

		}
	}

	public void setHomeItems(MainClickBean hotItemBean) {
		// The cast requires the context to be an Activity. With a 720-pixel screen: padding 4,
		// itemWidth 240, and heights 132, 160 (from 160.8) and 304 (from 304.8), since the int
		// casts truncate.
		padding = Util.getScreenWidth(((Activity) getContext())
				.getWindowManager()) / 180;
		itemWidth = Util.getScreenWidth(((Activity) getContext())
				.getWindowManager()) / 3;
		itemHeight1 = (int) (itemWidth * 0.55);
		itemHeight2 = (int) (itemWidth * 0.67);
		itemHeight3 = (int) (itemWidth * 1.27);
		// Params per tile shape: lp11 for band 1; lp21 to lp24 for band-2 size types 1, 2, 3 and
		// any other value (one cell, two wide, two tall, two by two); lp31 for a full-width band-3
		// tile.
		final RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(
				itemWidth, itemHeight1);
		final RelativeLayout.LayoutParams lp21 = new RelativeLayout.LayoutParams(
				itemWidth, itemHeight2);
		final RelativeLayout.LayoutParams lp22 = new RelativeLayout.LayoutParams(
				itemWidth * 2, itemHeight2);
		final RelativeLayout.LayoutParams lp23 = new RelativeLayout.LayoutParams(
				itemWidth, itemHeight2 * 2);
		final RelativeLayout.LayoutParams lp24 = new RelativeLayout.LayoutParams(
				itemWidth * 2, itemHeight2 * 2);
		final RelativeLayout.LayoutParams lp31 = new RelativeLayout.LayoutParams(
				itemWidth * 3, itemHeight3);

		if (isReady() && hotItemBean != null) {
			// Clearing keeps child index i equal to item index i; onLayout relies on that and on
			// the separator line being the last child.
			removeAllViews();
			items = hotItemBean.getData();
			index1 = 0;
			index2 = 0;
			int length = items.size();
			for (int i = 0; i < length; i++) {
				final MainClickItemBean item = items.get(i);
				ImageView iv = new ImageView(getContext());
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clicks within 500 ms of an earlier one are dropped; a non-blank jump
						// string takes priority over the action and param pair.
						if(Util.isFastDoubleClick(500)) return;
						if (!StringUtils.isBlank(item.getJumpStr())) {
							CommonJumpUtils.goActivity(getContext(),
									item.getJumpStr());
						} else {
							CommonClickEventUtil.goActivity(getContext(),
									item.getAction(), item.getParam());
						}
					}
				});
				iv.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning false leaves the event to the click listener. UP and CANCEL
						// restore the identity filter and cancel a pending darkening, so a tap
						// shorter than 200 ms never darkens.
						currentView = (ImageView) v;
						if (!isMoving) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								downTime = System.currentTimeMillis();
								handler.postDelayed(run, 200);
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								currentView.getDrawable().setColorFilter(
										new ColorMatrixColorFilter(
												BT_NOT_SELECTED));
								handler.removeCallbacks(run);
							} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
								currentView.getDrawable().setColorFilter(
										new ColorMatrixColorFilter(
												BT_NOT_SELECTED));
								handler.removeCallbacks(run);
							}
						}
						return false;
					}

				});
				iv.setTag(item.getBelong());
				this.setImage(item.getBgUrl(), iv);
				// A belong value other than 1, 2 or 3 adds no view, so the child count differs
				// from items.size() + 1 and onLayout places nothing.
				if (item.getBelong() == 1) {
					this.addView(iv, lp11);
					index1 = i + 1;
					index2 = i + 1;
				}
				if (item.getBelong() == 2) {
					if (item.getSizeType() == 1) {
						this.addView(iv, lp21);
					} else if (item.getSizeType() == 2) {
						this.addView(iv, lp22);
					} else if (item.getSizeType() == 3) {
						this.addView(iv, lp23);
					} else {
						this.addView(iv, lp24);
					}
					index2 = i + 1;
				}
				if (item.getBelong() == 3) {
					this.addView(iv, lp31);
				}
			}
			// Separator spans all three columns and is four paddings high; added after every tile,
			// onLayout finds it at index items.size().
			LayoutParams lp0 = new LayoutParams(itemWidth * 3, padding * 4);
			ImageView lineImg = new ImageView(getContext());
			lineImg.setImageResource(R.drawable.line);
			lineImg.setScaleType(ImageView.ScaleType.FIT_XY);
			lineImg.setPadding(padding * 2, padding, padding * 2, padding);
			addView(lineImg, lp0);

			// Returning false keeps the ScrollView's own scrolling unaffected while isMoving
			// follows the gesture.
			mainScroll.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						isMoving = true;
						break;
					default:
						isMoving = false;
						break;
					}
					return false;
				}
			});

			invalidate();
		}

	}

	private void setImage(String url, ImageView imageView) {
		// Values starting with http go through the async loader; anything else names a file under
		// home/ in the app's assets, and a missing file only prints the error, leaving the view
		// empty.
		if (url.startsWith("http")) {
			loadImage(url, imageView);
		} else {
			InputStream inputStream = null;
			try {
				inputStream = getContext().getAssets().open("home/" + url);
				Drawable drawable = Drawable.createFromStream(inputStream, "");
				imageView.setImageDrawable(drawable);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {

					}
				}

			}
		}
	}

	private void loadImage(String url, ImageView imageView) {
		// loadDrawable returns a cached drawable at once or null; when null, the placeholder shows
		// until the callback sets a non-null drawable.
		BitmapDrawable defaultDrawable = new BitmapDrawable(
				BitmapFactory.decodeResource(getResources(), // 默认图片
						R.drawable.loading_big));
		Drawable cachedImage = asyncImageLoader.loadDrawable(url, imageView,
				new IImageLoadedCallBack() {
					@Override
					public void imageLoaded(ImageView imageView,
							Drawable imageDrawable, String imageUrl) {
						if (imageDrawable != null) {
							imageView.setImageDrawable(imageDrawable);
						}
					}
				});
		if (cachedImage == null) {
			imageView.setImageDrawable(defaultDrawable);
		} else {
			imageView.setImageDrawable(cachedImage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// RelativeLayout measures the children, then the view's own size is overridden to three
		// columns by mHeight, the value left by the previous onLayout, so a height change shows on
		// the following measure pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(itemWidth * 3, mHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		try {
			// Reset first, so any early return below leaves mHeight at 0 and the next measure
			// reports zero height.
			mHeight = 0;
			if (items == null || getChildCount() != items.size() + 1) {
				return;
			}
			Log.d("main", "changed" + changed);
			// Band 1 is one row at y 0, tile i in column i; edge tiles get doubled outer padding,
			// and a tile at index 2 or later sets mHeight, which band 2 uses as its top.
			for (int i = 0; i < index1; i++) {
				View child = getChildAt(i);
				if (child == null) {
					return;
				}
				if (i == 0) {
					child.setPadding(padding * 2, padding * 2, padding, padding);
				} else if (i == 1) {
					child.setPadding(padding, padding * 2, padding, padding);
				} else {
					child.setPadding(padding, padding * 2, padding * 2, padding);
					mHeight = child.getMeasuredHeight();
				}
				child.layout(itemWidth * i, 0, itemWidth * i
						+ child.getMeasuredWidth(), child.getMeasuredHeight());
			}
			// Occupancy grid for band 2, one row per item and three columns, where 1 marks a taken
			// cell. Each tile takes the first free cell scanning right from the cursor, wrapping
			// to the next row at column 3. Example: a two-wide tile at column 0 marks cells 0 and
			// 1 of row 0, the cursor moves to column 2, a single tile takes it and the cursor
			// wraps to row 1.
			int[][] layoutArray = new int[items.size()][3];
			int indexW = 0;
			int indexH = 0;
			for (int i = index1; i < index2; i++) {
				View child = getChildAt(i);
				if (child == null) {
					return;
				}
				MainClickItemBean item = items.get(i);
				int type = item.getSizeType();
				if (type == 1) {
					while (layoutArray[indexH][indexW] == 1) {
						indexW++;
						if (indexW == 3) {
							indexW = 0;
							indexH++;
						}
					}
					layoutArray[indexH][indexW] = 1;
				} else if (type == 2) {
					while (layoutArray[indexH][indexW] == 1) {
						indexW++;
						if (indexW == 3) {
							indexW = 0;
							indexH++;
						}
					}
					layoutArray[indexH][indexW] = 1;
					layoutArray[indexH][indexW + 1] = 1;
				} else if (type == 3) {
					while (layoutArray[indexH][indexW] == 1) {
						indexW++;
						if (indexW == 3) {
							indexW = 0;
							indexH++;
						}
					}
					layoutArray[indexH][indexW] = 1;
					layoutArray[indexH + 1][indexW] = 1;
				} else {
					while (layoutArray[indexH][indexW] == 1) {
						indexW++;
						if (indexW == 3) {
							indexW = 0;
							indexH++;
						}
					}
					layoutArray[indexH][indexW] = 1;
					layoutArray[indexH][indexW + 1] = 1;
					layoutArray[indexH + 1][indexW] = 1;
					layoutArray[indexH + 1][indexW + 1] = 1;
				}
				child.setPadding(padding, padding, padding, padding);
				if (indexW == 0) {
					child.setPadding(padding * 2, padding, padding, padding);
				}
				// For size types 1, 2 and 3, sIndexW is the column just past the tile's right
				// edge; 3 means the tile touches the right border and gets doubled right padding,
				// as column 0 gets doubled left padding.
				int sIndexW = 0;
				if (type != 3) {
					sIndexW = indexW + type;
				} else {
					sIndexW = indexW + 1;
				}
				if (sIndexW == 3) {
					child.setPadding(padding, padding, padding * 2, padding);
					if (indexH == 0) {
						child.setPadding(padding, padding, padding * 2, padding);
					}
				}
				// Rows use a fixed itemHeight2 pitch below mHeight, whatever a tile's measured
				// height.
				child.layout(itemWidth * indexW, mHeight + itemHeight2
						* indexH, itemWidth * indexW + child.getMeasuredWidth(),
						mHeight + itemHeight2 * indexH
								+ child.getMeasuredHeight());
				if (type != 3) {
					indexW += type;
				} else {
					indexW += 1;
				}
				if (indexW == 3) {
					indexW = 0;
					indexH++;
				}
			}
			// Band-2 height counts every row holding a taken cell. With heights 132 and
			// 160, padding 4 and two rows, this is 132 + 320 + 4 = 456.
			for (int h = 0; h < layoutArray.length; h++) {
				if (layoutArray[h][0] + layoutArray[h][1] + layoutArray[h][2] > 0) {
					indexH = h + 1;
				}
			}
			// Band 1 counts as itemHeight1 here, not the measured height read above; the line and
			// band 3 start from this value.
			mHeight = itemHeight1 + itemHeight2 * indexH + padding;
			View line = getChildAt(items.size());
			line.layout(0, mHeight, line.getMeasuredWidth(), mHeight
					+ line.getMeasuredHeight());
			mHeight += line.getMeasuredHeight();
			indexH = 0;
			// Band 3 stacks full-width tiles one per row on an itemHeight3 pitch, with doubled
			// padding on every side.
			for (int i = index2; i < items.size(); i++) {
				View child = getChildAt(i);
				if (child == null) {
					return;
				}
				child.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
				child.layout(0, mHeight + itemHeight3 * indexH, itemWidth * 3,
						mHeight + itemHeight3 * indexH
								+ child.getMeasuredHeight());
				indexH++;
			}
			// With the 720-pixel figures, two band-3 tiles add 608 + 8 = 616.
			mHeight += itemHeight3 * indexH + padding * 2;
		} catch (Exception e) {
			// Any failure during layout rebuilds the tiles from the cached JSON, which calls
			// setHomeItems again.
			this.setDefaultCacheItems();
		}
	}
}
