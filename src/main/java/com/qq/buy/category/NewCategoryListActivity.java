/*
 * Shows a two-level category browser. At startup the top-level list comes from a local cache, or
 * from a bundled asset when the cache is unreadable or any category image is missing locally,
 * while a background task downloads a fresh copy into the cache and saves its images. Tapping a
 * category snapshots the visible list, splits it at the tapped row and slides the halves apart to
 * reveal a floating copy of the row over a two-column sub-category list; back or a tap on that row
 * slides them together again. inAnimating blocks taps during each slide, and isTVEffectOn steers
 * the back key.
 */
package com.qq.buy.category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.cache.DynamicCache;
import com.qq.buy.common.ui.adapter.AnimationListenerAdapter;
import com.qq.buy.main.MainActivity;
import com.qq.buy.pp.commom.model.CommonJumpUtils;
import com.qq.buy.search.SearchActivity;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.ImageCacheLoader;
import com.qq.buy.util.JsonCacheDownloader;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewCategoryListActivity extends MainActivity implements
		View.OnClickListener {

	/**
	 * Prefix marking a sub-category code as a direct page jump rather than a search path;
	 * onSubCategoryClicked strips it before splitting the page name from its parameters.
	 */
	private static final String INDEXSTR = "gate:";
	private static final String TAG = "NewCategoryListActivity";
	protected LinearLayout listViewSnapshotHolder;
	protected RelativeLayout floatCategoryDetails, floatCategoryItem;
	protected ListView categoryListView;
	protected ListView subListView;
	protected CategoryListAdapter adapter;
	/**
	 * Set by turnOnTVEffect to the distance the upper snapshot slides so only its bottom
	 * listItemHeight pixels stay visible, and used by turnOffTVEffect as the start of the slide
	 * back. Example: a 600-pixel upper image with 80-pixel rows gives -520.
	 */
	protected int upImgSlideOverFlowY;

	/**
	 * Bitmaps cut from the list snapshot, kept in fields so onDestroy can recycle them.
	 */
	protected Bitmap listViewSnapshotUpImgBm;
	protected Bitmap listViewSnapshotDownImgBm;

	protected ImageView listViewSnapshotUpImg, listViewSnapshotDownImg;
	protected CategorySubListAdapter subListViewAdapter;
	/**
	 * Maps a top-level category id to its children already paired into two-column rows; rebuilt by
	 * buildSubCategoriesMap and read when a category is tapped.
	 */
	private Map<String, List<SubListRow>> subCategoriesMap = new HashMap<String, List<SubListRow>>();
	protected DynamicCache dynamicCache = new DynamicCache();
	private Handler handler = new Handler();
	/**
	 * True while the sub-category panel is revealed; onBackPressed uses it to close the panel
	 * instead of leaving the screen.
	 */
	private boolean isTVEffectOn = false;
	/**
	 * Height of one category row, taken from the first row view getView renders; while it is still
	 * zero the upward slide moves the upper snapshot by its full height.
	 */
	private int listItemHeight = 0;
	protected JsonCacheDownloader jsonDownloader = new JsonCacheDownloader();
	/**
	 * Set when either slide starts and cleared in its end listener; category and sub-category taps
	 * are ignored while it is set.
	 */
	protected boolean inAnimating = false;
	protected CategoryItem currentCategoryItem = null;
	/**
	 * Held so clear() can cancel the download if the activity is destroyed before it finishes.
	 */
	protected AsyncTask<String, String, List<CategoryItem>> querySubCategoryTask = null;
	protected ImageCacheLoader imageCacheLoader = new ImageCacheLoader();

	/**
	 * Placeholder shown while a remote image loads; decoded once in onCreate and recycled in
	 * onDestroy.
	 */
	protected BitmapDrawable defaultDrawable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views and adapters must exist before the cache loaders call adapter.setItems and fill
		// the sub-category map.
		initView();
		// The local cache is tried first; the bundled asset is the fallback when the cache is
		// unreadable or incomplete.
		if (!setLocalCacheItems())
			setAssetsCacheItems();
		if (defaultDrawable == null) {
			defaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(
					getResources(), R.drawable.loading200));
		}
		// The downloaded list is not shown on this screen: the JSON goes into dynamicCache and
		// onPostExecute only saves images, so it takes effect on a later start.
		querySubCategoryTask = new SubCategoryQueryTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		selectBottomBar(1);
	}

	private void initView() {
		setContentView(R.layout.new_category_list_layout);

		View search = findViewById(R.id.search_bar);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		categoryListView = (ListView) findViewById(R.id.new_category_list);
		// Drawing cache must be enabled so turnOnTVEffect can grab the list as a bitmap.
		categoryListView.setDrawingCacheEnabled(true);
		adapter = new CategoryListAdapter(this);
		categoryListView.setAdapter(adapter);
		// A zero cache colour hint and a transparent selector keep rows drawn without a fill
		// colour while scrolling or pressed.
		categoryListView.setCacheColorHint(0);
		categoryListView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		listViewSnapshotHolder = (LinearLayout) findViewById(R.id.new_category_list_snapshot_holder);
		listViewSnapshotUpImg = (ImageView) listViewSnapshotHolder
				.findViewById(R.id.new_category_list_snapshot_up_img);
		listViewSnapshotDownImg = (ImageView) listViewSnapshotHolder
				.findViewById(R.id.new_category_list_snapshot_down_img);

		subListView = (ListView) findViewById(R.id.new_category_sub_list);
		subListViewAdapter = new CategorySubListAdapter(this);
		subListView.setAdapter(subListViewAdapter);

		floatCategoryDetails = (RelativeLayout) findViewById(R.id.new_category_item_details);

		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// Ignores taps during a slide so a second animation cannot start over the first.
				if (!inAnimating) {
					int firstPos = categoryListView.getFirstVisiblePosition();
					CategoryItem item = (CategoryItem) categoryListView
							.getItemAtPosition(position);
					if (item != null) {
						currentCategoryItem = item;
						// The sub-list is filled before the slide starts so it is ready underneath
						// the snapshot.
						subListViewAdapter.setItems(subCategoriesMap
								.get(item.cateId));

						// A row at either edge of the visible area is scrolled into full view
						// first: tapping the top row selects it so it sits at the top, and tapping
						// the last row sets firstPos + 1 as the top. Example: rows 3 to 9 visible,
						// tapping 9 calls setSelection(4).
						boolean isFirstItem = (position == firstPos) ? true
								: false;
						boolean isLastItem = position == categoryListView
								.getLastVisiblePosition() ? true : false;
						int pos = position;
						if (isFirstItem || isLastItem) {
							if (isLastItem) {
								pos = firstPos + 1;
							}
							categoryListView.setSelection(pos);
							categoryListView.invalidate();
						}

						// Posting to the handler runs the effect after the layout pass triggered
						// by setSelection, so view.getBottom() reflects the scrolled position.
						handler.post(new Runnable() {
							@Override
							public void run() {
								turnOnTVEffect(
										view.getBottom(),
										(CategoryItem) categoryListView
												.getItemAtPosition(position));
							}
						});
					}
				}
			}
		});

		floatCategoryItem = (RelativeLayout) floatCategoryDetails
				.findViewById(R.id.new_category_float_item);
		floatCategoryItem.setOnClickListener(this);

		TextView fillGapView = (TextView)findViewById(R.id.tmp_to_fill_gap_for_moto); 
		fillGapView.setOnClickListener(this);
	}

	/********************* 重写search功能 *****************************/
	@Override
	public boolean onSearchRequested() {
		boolean result = true;
		// When search is not supported the platform's default handling decides; otherwise
		// SearchActivity is opened and true is returned.
		if (!isSearchSupport()) {
			result = super.onSearchRequested();
		} else {
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
		}
		return result;
	}

	/**
	 * Reads the bundled category JSON through dynamicCache and fills the list and sub-category
	 * map; any read or parse error is logged and leaves both untouched.
	 */
	public void setAssetsCacheItems() {
		JSONArray array = null;
		try {
			String jsonData = dynamicCache.getAssetsJsonStr(
					"category_source_new.json", this);
			array = new JSONArray(jsonData);
			Log.d("AssetCache", array.toString());
			if (array == null) {
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return;
		}
		List<CategoryItem> categoryItems = JSONArray2CategoryItems(array);
		adapter.setItems(categoryItems);
		buildSubCategoriesMap(categoryItems);
	}

	/**
	 * Returns false without touching the adapter when the cached JSON cannot be read or parsed, or
	 * when any top-level item's image is not yet stored locally, so onCreate falls back to the
	 * asset copy. Returns true only after the adapter and map are filled.
	 */
	public boolean setLocalCacheItems() {
		boolean result = true;
		JSONArray array = null;
		try {
			String jsonData = dynamicCache
					.getLocalJsonStr("category_source_new.json");
			array = new JSONArray(jsonData);
			Log.d("LocalCache", array.toString());
		} catch (Exception e) {
			result = false;
			Log.d(TAG,
					"get category json from local cache fail with exception");
			return result;
		}
		if (array != null) {
			List<CategoryItem> categoryItems = JSONArray2CategoryItems(array);
			// All or nothing: a single missing image rejects the whole cached list.
			for (CategoryItem item : categoryItems) {
				if (!CategoryUtil.isImageExist(item.imgUrl)) {
					result = false;
					Log.d(TAG, "some image not exist in local cache");
					return result;
				}
			}
			adapter.setItems(categoryItems);
			buildSubCategoriesMap(categoryItems);
		} else {
			result = false;
			Log.d(TAG, "get category json from local cache fail, json array is null");
		}
		return result;
	}

	/**
	 * Copies the tapped category's name and image into the floating row shown above the sub-list.
	 */
	private void updateFloatItemData(CategoryItem item) {
		((TextView) floatCategoryItem
				.findViewById(R.id.new_category_float_item_name))
				.setText(item.name);
		ImageView imgView = ((ImageView) floatCategoryItem
				.findViewById(R.id.new_category_float_item_img));
		setImage(imgView, item.imgUrl);
	}

	/**
	 * Reverse of turnOnTVEffect: reshows the snapshot halves at their slid-out offsets and
	 * animates both back to zero over 500 ms. When the upper half finishes, the snapshot and
	 * floating details are hidden so the live list underneath shows and taps are accepted again.
	 */
	private void turnOffTVEffect() {
		inAnimating = true;
		listViewSnapshotHolder.setVisibility(View.VISIBLE);

		// The upper half moves from upImgSlideOverFlowY back to 0; the lower half moves from one
		// own height below its place back to 0.
		Animation upSlideAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.ABSOLUTE, upImgSlideOverFlowY,
				TranslateAnimation.ABSOLUTE, 0f);
		Animation downSlideAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f);
		downSlideAnimation.setDuration(500);
		downSlideAnimation.setFillAfter(true);
		upSlideAnimation.setDuration(500);
		upSlideAnimation.setFillAfter(true);
		listViewSnapshotUpImg.startAnimation(upSlideAnimation);
		listViewSnapshotDownImg.startAnimation(downSlideAnimation);

		upSlideAnimation.setAnimationListener(new AnimationListenerAdapter() {

			@Override
			public void onAnimationEnd(Animation animation) {
				listViewSnapshotHolder.setVisibility(View.INVISIBLE);
				floatCategoryDetails.setVisibility(View.INVISIBLE);
				inAnimating = false;
			}
		});
		// Cleared at once rather than at animation end, so a second back press during the slide
		// goes to the default back handling.
		isTVEffectOn = false;
	}

	/**
	 * Only sub-list TextViews carry a SubListRowItemTag; a tap within 500 ms of the previous one
	 * is dropped.
	 */
	private void onSubCategoryClicked(View view) {
		if (!inAnimating) {
			if (view instanceof TextView) {
				if (Util.isFastDoubleClick(500)) {
					return;
				}
				SubListRowItemTag itemTag = (SubListRowItemTag) view.getTag();
				if (itemTag != null) {
					Log.d(TAG, itemTag.toString());
					String code = itemTag.code;
					// Example: "gate:detail;id=42" gives pageName "detail" and parName "id=42",
					// while "gate:detail" gives pageName "detail" and a null parName.
					if (code.startsWith(INDEXSTR)) {
						String pageName = null;
						String parName = null;
						String originalCode = null;
						int index = code.indexOf(";");
						if (index != -1) {
							// "gate:<page>;<params>"
							pageName = code.substring(INDEXSTR.length(), index)
									.trim();
							originalCode = code.substring(index + 1).trim();
							parName = originalCode;
						} else {
							pageName = code.substring(INDEXSTR.length()).trim();
						}

						CommonJumpUtils.goActivity(NewCategoryListActivity.this,pageName,
								parName);
					} else {
						// Each slash-separated segment becomes "0,<segment>-": code "12/34" yields
						// path=0,12-0,34- followed by displaystyle and type, and the search page
						// opens with that query.
						String[] pathList = code.split("/");
						StringBuilder pathBuilder = new StringBuilder();
						for (String path : pathList) {
							pathBuilder.append("0,").append(path).append("-");
						}

						StringBuilder paramBuilder = new StringBuilder();
						paramBuilder.append("path=").append(
								pathBuilder.toString());
						paramBuilder.append("&displaystyle=").append(
								itemTag.displayStyle);
						paramBuilder.append("&type=").append(itemTag.jumpType);
						CommonJumpUtils.goActivity(this,"search", paramBuilder.toString());
					}
				}
			}
		}
	}

	/**
	 * Splits a fresh snapshot of the list at the tapped row's bottom edge: the upper bitmap covers
	 * rows through the tapped one, the lower one the rest. The floating row and sub-list are made
	 * visible behind the snapshot, then over 500 ms the lower half slides down by its own height
	 * and the upper half slides up until only its last listItemHeight pixels remain, lining up
	 * with the floating row.
	 */
	private void turnOnTVEffect(int bottom, CategoryItem item) {
		inAnimating = true;

		listViewSnapshotHolder.setVisibility(View.VISIBLE);

		// Rebuilding the cache makes the snapshot include the scroll just done in the click
		// handler.
		categoryListView.destroyDrawingCache();
		categoryListView.buildDrawingCache();
		Bitmap listViewTmp = categoryListView.getDrawingCache();

		int snapshotWidth = listViewTmp.getWidth();
		int snapshotHeight = listViewTmp.getHeight();
		// Clamped to one pixel less than the snapshot so the lower bitmap has a height of at least
		// one; createBitmap rejects a zero height. Example: bottom 800 on an 800-pixel list gives
		// 799 and a 1-pixel lower half.
		int upImgHeight = Math.min(bottom, snapshotHeight);
		if (upImgHeight == snapshotHeight)
			upImgHeight = snapshotHeight - 1;
		listViewSnapshotUpImgBm = Bitmap.createBitmap(listViewTmp, 0, 0,
				snapshotWidth, upImgHeight);
		listViewSnapshotUpImg.setImageBitmap(listViewSnapshotUpImgBm);
		listViewSnapshotDownImgBm = Bitmap.createBitmap(listViewTmp, 0,
				upImgHeight, snapshotWidth, snapshotHeight - upImgHeight);
		listViewSnapshotDownImg.setImageBitmap(listViewSnapshotDownImgBm);
		updateFloatItemData(item);
		floatCategoryDetails.setVisibility(View.VISIBLE);
		subListView.setVisibility(View.VISIBLE);
		Animation downSlideAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1f);
		// Measures the image view unconstrained so its measured height follows the new upper
		// bitmap before the slide distance is computed.
		listViewSnapshotUpImg.measure(
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		upImgSlideOverFlowY = -(listViewSnapshotUpImg.getMeasuredHeight() - listItemHeight);
		Animation upSlideAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE,
				upImgSlideOverFlowY);
		upSlideAnimation.setDuration(500);
		upSlideAnimation.setFillAfter(true);
		downSlideAnimation.setDuration(500);
		downSlideAnimation.setFillAfter(true);
		listViewSnapshotUpImg.startAnimation(upSlideAnimation);
		listViewSnapshotDownImg.startAnimation(downSlideAnimation);
		downSlideAnimation
				.setAnimationListener(new AnimationListenerAdapter() {

					@Override
					public void onAnimationEnd(Animation animation) {
						// Once the halves have slid out the holder is hidden, leaving the floating
						// row and sub-list as the visible content.
						listViewSnapshotHolder.setVisibility(View.INVISIBLE);
						inAnimating = false;
					}
				});
		isTVEffectOn = true;
	}

	@Override
	public void onBackPressed() {
		if (isTVEffectOn) {
			turnOffTVEffect();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * One category node parsed from JSON; top-level nodes use imgUrl and children, while children
	 * carry displayStyle and jumpType.
	 */
	class CategoryItem {
		String cateId = "", name = "", desc = "", imgUrl = "";
		int displayStyle = 0;
		int jumpType = 0;
		List<CategoryItem> children = new ArrayList<CategoryItem>();
	}

	/**
	 * Adapter for top-level categories; setItems keeps the given list reference instead of copying
	 * it.
	 */
	class CategoryListAdapter extends BaseAdapter {
		private List<CategoryItem> items = new ArrayList<CategoryItem>();
		private Context context;

		/**
		 * Background of the first row view rendered, reapplied to every row view.
		 */
		protected Drawable bg;

		public CategoryListAdapter(Context context) {
			this.context = context;
		}

		public CategoryListAdapter(Context context, List<CategoryItem> items) {
			this.context = context;
			this.items = items;
		}

		public void addItem(CategoryItem item) {
			items.add(item);
			notifyDataSetChanged();
		}

		public void addItems(List<CategoryItem> items) {
			this.items.addAll(items);
			notifyDataSetChanged();
		}

		public List<CategoryItem> getItems() {
			return this.items;
		}

		public void setItems(List<CategoryItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public CategoryItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			CategoryItem item = getItem(position);
			CateItemViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.new_category_item, null);
				holder = new CateItemViewHolder();
				holder.img = (ImageView) convertView
						.findViewById(R.id.new_category_item_img);
				holder.name = (TextView) convertView
						.findViewById(R.id.new_category_name);
				convertView.setTag(holder);
			} else
				holder = (CateItemViewHolder) convertView.getTag();
			if (bg == null) {
				bg = convertView.getBackground();
			}
			setImage(holder.img, item.imgUrl);
			holder.name.setText(item.name);
			convertView.setBackgroundDrawable(bg);
			// The first rendered row sets listItemHeight and gives the floating row the same
			// height, so the floating copy lines up with the row it covers.
			if (listItemHeight == 0) {
				listItemHeight = convertView.getMeasuredHeight();
				floatCategoryItem.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, listItemHeight));
			}
			return convertView;
		}

		class CateItemViewHolder {
			ImageView img;
			TextView name;
		}
	}

	/**
	 * Attached to each sub-category TextView so onSubCategoryClicked can recover the code, display
	 * style and jump type of the tapped cell.
	 */
	static class SubListRowItemTag {
		String code;
		int displayStyle;
		int jumpType;

		SubListRowItemTag() {

		}

		SubListRowItemTag(String code, int displayStyle, int jumpType) {
			this.code = code;
			this.displayStyle = displayStyle;
			this.jumpType = jumpType;
		}

		@Override
		public String toString() {
			return "SubListRowItemTag [code=" + code + ", displayStyle="
					+ displayStyle + "jumpType=" + jumpType + "]";
		}

	}

	/**
	 * Two sub-categories shown side by side; the row for an odd last child has null code2 and
	 * cateName2.
	 */
	static class SubListRow {
		String cateName1 = "", cateName2 = "";
		String code1 = "", code2 = "";
		int displayStyle1;
		int jumpType1;
		int displayStyle2;
		int jumpType2;

		SubListRow() {

		}

		SubListRow(String code1, String cateName1, int displayStyle1,
				int jumpType1, String code2, String cateName2,
				int displayStyle2, int jumpType2) {
			this.code1 = code1;
			this.cateName1 = cateName1;
			this.displayStyle1 = displayStyle1;
			this.jumpType1 = jumpType1;

			this.code2 = code2;
			this.cateName2 = cateName2;
			this.displayStyle2 = displayStyle2;
			this.jumpType2 = jumpType2;
		}
	}

	/**
	 * Adapter for the paired sub-category rows of the currently tapped category.
	 */
	class CategorySubListAdapter extends BaseAdapter {
		private List<SubListRow> items = new ArrayList<SubListRow>();
		private Context context;

		public CategorySubListAdapter(Context context) {
			this.context = context;
		}

		public CategorySubListAdapter(Context context, List<SubListRow> items) {
			this.context = context;
			this.items = items;
		}

		public void addItem(SubListRow item) {
			items.add(item);
			notifyDataSetChanged();
		}

		public void addItems(List<SubListRow> items) {
			this.items.addAll(items);
			notifyDataSetChanged();
		}

		public List<SubListRow> getItems() {
			return this.items;
		}

		public void setItems(List<SubListRow> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public SubListRow getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			SubListRow row = getItem(position);
			// Inflates a fresh row on every call without reusing convertView, so each cell gets a
			// newly set tag and listener.
			View view = LayoutInflater.from(context).inflate(
					R.layout.new_category_sub_list_row_item, null);
			TextView textView1 = (TextView) view
					.findViewById(R.id.new_category_sub_list_row_cate1);
			TextView textView2 = (TextView) view
					.findViewById(R.id.new_category_sub_list_row_cate2);
			textView1.setText(row.cateName1);
			textView1.setTag(new SubListRowItemTag(row.code1,
					row.displayStyle1, row.jumpType1));
			// A null second name marks the one-cell last row; its right cell keeps no tag, so
			// onSubCategoryClicked does nothing when it is tapped.
			if (row.cateName2 != null) {
				textView2.setText(row.cateName2);
				textView2.setTag(new SubListRowItemTag(row.code2,
						row.displayStyle2, row.jumpType2));
			}
			textView1.setOnClickListener(NewCategoryListActivity.this);
			textView2.setOnClickListener(NewCategoryListActivity.this);
			return view;
		}

	}

	/**
	 * Downloads the latest category JSON in the background and stores it in dynamicCache; images
	 * are saved afterwards so a later start can pass the image check in setLocalCacheItems.
	 */
	class SubCategoryQueryTask extends
			AsyncTask<String, String, List<CategoryItem>> {
		@Override
		protected void onPreExecute() {
			// Without a network the task is cancelled, so onPostExecute is not called.
			if (!SysUtil.isNetworkAvaliable(NewCategoryListActivity.this)) {
				this.cancel(true);
			} else
				super.onPreExecute();
		}

		@Override
		protected List<CategoryItem> doInBackground(String... params) {
			String url = app.getEnv().getServerStaticUrl()
					+ "cat/category_source_new.json";
			JSONArray array = null;
			try {
				// Any read or parse failure clears both the downloader's cached copy and the
				// dynamicCache entry, so a bad response is not reused.
				String responseStr = jsonDownloader.download(url, url);
				if (!StringUtils.isEmpty(responseStr)) {
					array = new JSONArray(responseStr);
					dynamicCache
							.add("category_source_new.json", responseStr);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				jsonDownloader.clearCache(url);
				dynamicCache.delete("category_source_new.json");
			}
			// Null when nothing was downloaded or parsing failed; onPostExecute then does nothing.
			return array != null ? JSONArray2CategoryItems(array) : null;
		}

		@Override
		protected void onPostExecute(final List<CategoryItem> result) {
			// Saving runs on the shared worker handler, and only when one exists and the list is
			// non-empty.
			if (result != null && !result.isEmpty() && App.sWorker != null) {
				App.sWorker.post(new Runnable() {

					@Override
					public void run() {
						CategoryUtil.saveCategoryImages(result);
					}

				});

			}
		}
	}

	/**
	 * Builds one CategoryItem per array entry, trimming strings and defaulting missing strings to
	 * "" and missing ints to 0; a null array gives an empty list. Only one level of children is
	 * read.
	 */
	private List<CategoryItem> JSONArray2CategoryItems(JSONArray datas) {
		List<CategoryItem> items = new ArrayList<CategoryItem>();
		if (datas != null) {
			int categoryCount = datas.length();
			for (int i = 0; i < categoryCount; i++) {
				CategoryItem item = new CategoryItem();
				JSONObject cateObj = datas.optJSONObject(i);
				item.cateId = cateObj.optString("code", "").trim();
				item.name = cateObj.optString("name", "").trim();
				item.desc = cateObj.optString("desc", "").trim();
				item.imgUrl = cateObj.optString("imgUrl", "").trim();
				JSONArray subArray = cateObj.optJSONArray("children");
				if (subArray != null) {
					int subCateCount = subArray.length();
					for (int j = 0; j < subCateCount; j++) {
						CategoryItem subItem = new CategoryItem();
						JSONObject subObj = subArray.optJSONObject(j);
						subItem.cateId = subObj.optString("code", "").trim();
						subItem.name = subObj.optString("name", "").trim();
						subItem.displayStyle = subObj
								.optInt("displayStyle", 0);
						subItem.jumpType = subObj.optInt("jumpType", 0);
						item.children.add(subItem);
					}
				}
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * A null or empty list leaves the previous map in place; otherwise the map is cleared and
	 * refilled by cateId, so a later duplicate id overwrites an earlier one.
	 */
	private void buildSubCategoriesMap(List<CategoryItem> items) {
		if (items != null && !items.isEmpty()) {
			subCategoriesMap.clear();
			for (CategoryItem item : items) {
				subCategoriesMap.put(item.cateId,
						buildSubListRow(item.children));
			}
		}
	}

	/**
	 * Pairs children into two-column rows in order. For an odd count the last child is removed
	 * from the passed list itself and added after the loop as a one-cell row: children a, b, c, d,
	 * e give rows (a,b), (c,d) and (e, empty).
	 */
	private List<SubListRow> buildSubListRow(List<CategoryItem> items) {
		List<SubListRow> rows = new ArrayList<SubListRow>();

		if (items != null && !items.isEmpty()) {
			CategoryItem last = null;
			if (items.size() % 2 != 0) {
				last = items.get(items.size() - 1);
				items.remove(last);
			}
			for (int i = 0, size = items.size(); i < size; i += 2) {
				CategoryItem left = items.get(i);
				CategoryItem right = items.get(i + 1);
				rows.add(new SubListRow(left.cateId, left.name,
						left.displayStyle, left.jumpType, right.cateId,
						right.name, right.displayStyle, right.jumpType));
			}
			if (last != null) {
				rows.add(new SubListRow(last.cateId, last.name,
						last.displayStyle, last.jumpType, null, null, 0, 0));
			}
		}
		return rows;
	}

	/**
	 * Asks the cache loader for a 100x100 drawable; a cached one is shown at once, otherwise the
	 * placeholder appears and the callback swaps in the image when it arrives.
	 */
	private void loadImage(String imageFullPath, final ImageView imageView) {
		Drawable drawable = imageCacheLoader.loadDrawable(imageView,
				imageFullPath, 100, 100, new IImageLoadedCallBack() {

					@Override
					public void imageLoaded(ImageView imgView,
							Drawable imageDrawable, String targetImageFullPath) {
						if (imageDrawable == null) {
							return;
						}
						Object tag = imgView.getTag();
						// The view may be showing another category by the time the load finishes,
						// so the image is applied only if the view's tag still equals this path.
						if (tag != null && tag instanceof String
								&& targetImageFullPath.equals(tag))
							imgView.setImageDrawable(imageDrawable);

					}
				});
		if (drawable == null) {
			imageView.setImageDrawable(defaultDrawable);
		} else
			imageView.setImageDrawable(drawable);
	}

	/**
	 * URLs starting with "http" go through the image cache under a local full path, which is also
	 * stored as the view's tag; any other value is read synchronously from the app's assets under
	 * category/.
	 */
	private void setImage(ImageView imageView, String imageUrl) {
		if (imageUrl.startsWith("http")) {
			String imageFullPath = CategoryUtil.genImageFullPath(imageUrl);
			imageView.setTag(imageFullPath);
			loadImage(imageFullPath, imageView);
		} else {
			InputStream ins = null;
			try {
				ins = getAssets().open("category/" + imageUrl);
				Drawable d = Drawable.createFromStream(ins, "");
				imageView.setImageDrawable(d);
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
			} finally {
				if (ins != null) {
					try {
						ins.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Frees bitmaps held by the activity; the placeholder field is set to null after recycling.
	 */
	private void recyleImage() {
		if (defaultDrawable != null) {
			Bitmap bm = defaultDrawable.getBitmap();
			if (!bm.isRecycled()) {
				bm.recycle();
			}
			defaultDrawable = null;
		}
		if (listViewSnapshotUpImgBm != null
				&& !listViewSnapshotUpImgBm.isRecycled())
			listViewSnapshotUpImgBm.recycle();
		if (listViewSnapshotDownImgBm != null
				&& !listViewSnapshotDownImgBm.isRecycled())
			listViewSnapshotDownImgBm.recycle();
	}

	/**
	 * Cancels the download only when it has not finished yet.
	 */
	private void clear() {
		if (querySubCategoryTask != null
				&& querySubCategoryTask.getStatus() != AsyncTask.Status.FINISHED) {
			querySubCategoryTask.cancel(true);
			querySubCategoryTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		recyleImage();
		clear();
		if (imageCacheLoader != null) {
			imageCacheLoader.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// A tap on the floating row closes the panel, the filler view's tap does nothing, and
		// every other view is treated as a sub-category cell.
		switch (v.getId()) {
		case R.id.new_category_float_item:
			turnOffTVEffect();
			break;
		case R.id.tmp_to_fill_gap_for_moto:
            break;
            default:
                this.onSubCategoryClicked(v);
                break;
		}
	}
}
