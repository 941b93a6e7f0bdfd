/*
 * Shows paged product search results for a search condition carried in an Intent. A background
 * task downloads and parses JSON, and one ListView switches between a one-item-per-row adapter and
 * a two-items-per-row adapter. refreshByIntent is the entry point for launch, onNewIntent and
 * results from the category and property filter screens. It hands the condition to
 * onNewSearchCond, which resets, appends the next page or returns early, then starts a new task.
 * The task's onPostExecute either replaces mSearchResult or appends to its item list, and both
 * adapters read that shared field directly. ScrollToRefreshListener updates the page indicator and
 * asks for the next page when the list end is reached.
 */
package com.qq.buy.pp.search;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.NetworkUnavailableActivity;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.adapter.AnimationListenerAdapter;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.PPConstants;
import com.qq.buy.pp.search.PPSearchCondition.OrderType;
import com.qq.buy.pp.search.PPSearchResult.Cluster;
import com.qq.buy.pp.search.PPSearchResult.Path;
import com.qq.buy.pp.search.PPSearchResult.Property;
import com.qq.buy.pp.search.PPSearchResult.SearchItem;
import com.qq.buy.recharge.SubChargeActivity;
import com.qq.buy.search.SearchActivity;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Serves as the click, item-click, Handler and image-loaded callback for its own views, so most
 * listeners registered below are this activity.
 */
public class PPSearchResultActivity extends SubActivity implements
			View.OnClickListener, AdapterView.OnItemClickListener,Handler.Callback, IImageLoadedCallBack {
	
	/**
	 * Tag for every Log.d call in this class and its inner classes.
	 */
	public static final String TAG = "SearchResultActivity";

	/**
	 * 隐藏翻页提示的Handler消息Id
	 */
	private final int MSG_HIDE_PAGE_VIEW = 111;

	// UI变量区 开始 

	protected View mToRecharge;
	/**
	 * Built in initListView on the first non-null search condition and null until then;
	 * changeDisplayStyle does nothing while it is null.
	 */
	protected ListView mListView;
	/** 返回顶部按钮 */
	protected View mToTopView;
	/** 加载中提示View */
	protected View mWaitingTips;
	protected TextView mTitleView;
	protected TextView mPageView;
	protected TextView mEmptyTips;

	/** 默认排序按钮 */
	protected TextView mDefaultBtn;
	/** 价格排序按钮 */
	protected TextView mPriceBtn;
	/** 销量排序按钮 */
	protected TextView mSellBtn;
	/** 显示风格切换按钮 */
	protected TextView mDisplayBtn;
	/** 选择分类按钮 */
	protected TextView mChooseCatBtn;
	/** 选择属性按钮 */
	protected TextView mChoosePropBtn;

	// UI变量区 结束

	protected Handler mAnimHandler;

	//数据变量区 开始

	protected boolean mGridDisplayStyle = false;
	/**
	 * Condition of the most recent request. Next-page requests clone it, and onSearchResultIsEmpty
	 * rolls its page number back when an append fails.
	 */
	protected PPSearchCondition mSearchCond;
	/**
	 * Accumulated result for the current condition; null means nothing is loaded. Next pages are
	 * appended to its itemList rather than replacing it.
	 */
	protected PPSearchResult mSearchResult;
	/**
	 * At most one request is kept running; onNewSearchCond and onDestroy cancel an unfinished one.
	 */
	protected PaipaiSearchAsyncTask mSearchTask;

	/**
	 * Shared by both adapters for thumbnails; destroyed in onDestroy.
	 */
	protected AsyncImageLoader mImgLoader;
	protected SearchResultListAdapter mListAdapter;
	protected SearchResultGridAdapter mGridAdapter;

	/**
	 * Property filters chosen on the property screen. They round-trip through its intent and are
	 * cleared when the keyword changes or the search comes back empty.
	 */
	protected List<PropertySelector> mChoosedProps;

	/**
	 * Sibling category clusters from the task's second request, offered on the category screen
	 * beside the result's own clusters.
	 */
	protected List<Cluster> mBroClusters;
	//数据变量区 结束
	
	//动画变量区 开始
	private Animation hideSearchBarAnim;
	private Animation hideSearchMaskAnim;
	/**
	 * Fades the page indicator out; its end listener then hides the view so it stays hidden once
	 * the animation is done.
	 */
	private Animation hidePageTipsAnim;
	private Animation showSearchBarAnim;
	private Animation showSearchMaskAnim;
	//动画变量区 结束

	@Override
    protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_search_result_layout);
		initBackButton();
		
		mEmptyTips = (TextView)findViewById(R.id.search_result_empty);
		mWaitingTips = findViewById(R.id.waiting);
		
		mToTopView = findViewById(R.id.search_result_to_top);
		mPageView = (TextView) findViewById(R.id.search_result_pagination_tip);

		mEmptyTips.setOnClickListener(this);
		mToTopView.setOnClickListener(this);

		initAnimation();

		// The loader reports finished images through imageLoaded on this activity.
		mImgLoader = new AsyncImageLoader(5, true);
		// Messages posted to this handler arrive in handleMessage, which fades the page indicator.
		mAnimHandler = new Handler(this);

		Intent intent = getIntent();
		// The list view and filter bar are only built once an intent carries a search condition.
		refreshByIntent(intent);
	}
	
	@Override
	protected void initBackButton(){
		// The search bar text view replaces a back button here; tapping it opens the keyword
		// search screen with the current keyword.
		mTitleView = (TextView)findViewById(R.id.search_bar);
		mTitleView.setOnClickListener(this);
	}
	/**
	 * Color.parseColor throws IllegalArgumentException on an unparsable string; both callers pass
	 * a #RRGGBB literal.
	 */
	private void setSearchBarTitle(String title, String fontColor){
		if(mTitleView!=null){
			mTitleView.setText(title);
			mTitleView.setTextColor(Color.parseColor(fontColor));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		refreshByIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from a filter screen carries a new condition; a cancelled screen
		// leaves the search as it was.
		if (resultCode == RESULT_OK) {
			refreshByIntent(data);
		}
	}

	private void refreshByIntent(Intent intent) {
		if (intent != null) {
			// All three extras are optional; a missing condition means only the display style is
			// being changed.
			PPSearchCondition newCond = (PPSearchCondition) intent.getSerializableExtra("pp_search_condition");
			String catStr = intent.getStringExtra("pp_search_path");
			@SuppressWarnings("unchecked")
			List<PropertySelector> choosedProps = (List<PropertySelector>) intent.getSerializableExtra("pp_search_chosed_props");

			// Stored style 2 means grid and anything else means list, matching what
			// changeDisplayStyle writes.
			if (SysUtil.readDisplayStyleFromPref(this) == 2) {
				mGridDisplayStyle = true;
			} else {
				mGridDisplayStyle = false;
			}

			// An explicit display extra overrides the stored preference.
			if (intent.getExtras().containsKey("pp_search_display_grid")) {
				mGridDisplayStyle = intent.getBooleanExtra("pp_search_display_grid", false);
			}
			if (newCond == null) { // 仅修改展示风格，而不修改搜索条件
				changeDisplayStyle(mGridDisplayStyle);
			} else {
				// Captured before onNewSearchCond replaces mSearchCond, so the two conditions can
				// be compared.
				final PPSearchCondition oldCond = mSearchCond;

				// Must run before changeDisplayStyle and onNewSearchCond, which use the adapters
				// and filter buttons it creates.
				if (mListView == null) {
					initListView();
				}

				changeDisplayStyle(mGridDisplayStyle);

				if (catStr != null) {
					refreshChooseCategoryBtn(catStr);
				}

				if (choosedProps != null) {
					mChoosedProps = choosedProps;
				}

				// The property list from the filter screen is stored first, so a keyword change
				// inside onNewSearchCond can still clear it.
				onNewSearchCond(newCond, oldCond, true);
			}
		}
	}

	/**
	 * Chooses among three outcomes. A different condition clears everything and loads afresh. The
	 * same condition with another page number appends that page. The same condition and page with
	 * a result already loaded returns without a request.
	 */
	protected void onNewSearchCond(PPSearchCondition newCond, PPSearchCondition oldCond, boolean forceReload) {
		if (newCond != null) {
			Log.d(TAG, "oldCond = " + (oldCond == null ? "null" : oldCond.toString()));
			Log.d(TAG, "newCond = " + (newCond == null ? "null" : newCond.toString()));

			boolean requestNextPage = false;
			if (oldCond == null || !oldCond.equals(newCond)) { //不一样的keyword或category，清空以前的搜索记录
				mEmptyTips.setVisibility(View.INVISIBLE);

				final String newKeyword = newCond.getKeyword();
				// An empty string stands in for a missing old keyword, so a first search with a
				// keyword counts as a change.
				String oldKeyword = oldCond == null ? "" : oldCond.getKeyword();
				
				// Chosen properties are cleared when the keyword moves to another non-blank value
				// or from non-blank to blank; two blank keywords keep them. Example: "shoe" to
				// "bag" clears, "" to "" keeps.
				if(!StringUtils.isBlank(newKeyword)){
					setSearchBarTitle(newCond.getKeyword(), "#222222");
					if (!newKeyword.equals(oldKeyword)) {
						mChoosedProps = null;
					}
				}else{
					setSearchBarTitle("请输入商品关键字", "#ACACAC");
					// 如果新的关键字为空，但是之前的关键字不为空，则清空已选属性
					if (!StringUtils.isBlank(oldKeyword)) {
						mChoosedProps = null;
					}
				}

				// Results and sibling clusters are dropped and both adapters notified, so the old
				// list disappears before the new request returns.
				mBroClusters = null;
				mSearchResult = null;
				mListAdapter.notifyDataSetChanged();
				mGridAdapter.notifyDataSetChanged();
				mToTopView.setVisibility(View.INVISIBLE);
			} else {
				// Same condition and page with no loaded result, for example after a failed
				// request, falls through and reloads it as a fresh search.
				if (oldCond.getPageNum() == newCond.getPageNum()) {
					if (mSearchResult != null) {
						return; // 搜索条件不变，直接返回
					}
				} else {
					requestNextPage = true;
				}
			}

			// Cancelling stops an older request from writing its result over the new condition's.
			if (mSearchTask != null && mSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
				mSearchTask.cancel(true);
			}
			// With no previous condition the default order is treated as the old one, so the sort
			// buttons are set from a known state.
			OrderType oldType = OrderType.getDefaultOrderType();
			if (mSearchCond != null) {
				oldType = mSearchCond.getOrderType();
			}
			OrderType newType = newCond.getOrderType();
			changeOrderType(oldType, newType);

			// Set before the task starts because onPostExecute and the scroll listener read its
			// page size.
			mSearchCond = newCond;
			mSearchTask = new PaipaiSearchAsyncTask(requestNextPage);
			mSearchTask.execute(newCond);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Falls back to the default category title string when no category text is given.
	 */
	private void refreshChooseCategoryBtn(String catStr) {
		if (catStr != null) {
			mChooseCatBtn.setText(catStr);
		} else {
			CharSequence defaultCatStr = getText(R.string.default_search_category_filter_title);
			mChooseCatBtn.setText(defaultCatStr.toString());
		}
	}
	
	/**
	 * The filter bar is added as a list header, so list positions count it as position 0 ahead of
	 * the first result row.
	 */
	private void initListView() {
		// 搜索结果的筛选条件栏
		View filterBar = LayoutInflater.from(this).inflate(R.layout.search_filter_bar_layout, null);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		filterBar.setLayoutParams(lp);

		mListView = (ListView) findViewById(R.id.listview);
		mListView.addHeaderView(filterBar);

		// These four buttons are found through the activity, while the category and property
		// buttons are looked up inside the inflated header.
		mDefaultBtn = (TextView) findViewById(R.id.searchResultBarDefault);
		mPriceBtn = (TextView) findViewById(R.id.searchResultBarPrice);
		mSellBtn = (TextView) findViewById(R.id.searchResultBarSellCount);
		mDisplayBtn = (TextView) findViewById(R.id.searchResultBarDisplayStyle);
		mChooseCatBtn = (TextView) filterBar.findViewById(R.id.search_result_class_cluster_btn);
		mChoosePropBtn = (TextView) filterBar.findViewById(R.id.search_result_prop_filter_btn);

		mDefaultBtn.setOnClickListener(this);
		mPriceBtn.setOnClickListener(this);
		mSellBtn.setOnClickListener(this);

		mDisplayBtn.setOnClickListener(this);
		mChooseCatBtn.setOnClickListener(this);
		mChoosePropBtn.setOnClickListener(this);

		// Both adapters read mSearchResult directly, so switching styles needs no data copy.
		mListAdapter = new SearchResultListAdapter();
		mGridAdapter = new SearchResultGridAdapter();

		// One listener takes both roles: touch events give the drag direction and scroll callbacks
		// give the position.
		ScrollToRefreshListener listener = new ScrollToRefreshListener();
		mListView.setOnScrollListener(listener);
		mListView.setOnTouchListener(listener);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops a running request from touching views after the activity is gone.
		if (mSearchTask != null && mSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
			mSearchTask.cancel(true);
		}
		mImgLoader.destroy();
		super.onDestroy();
	}

	private void initAnimation() {
		//显示整个变形搜索框的animation
		showSearchBarAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

		// 显示搜索框下部遮罩的animation
		showSearchMaskAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

		//隐藏整个变形搜索框的animation
		hideSearchBarAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);

		// 隐藏搜索框下部遮罩的animation
		hideSearchMaskAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

		//隐藏页号提示的animation
		hidePageTipsAnim = new AlphaAnimation(1.0f, 0.0f);

		// Every animation runs for 300 ms.
		showSearchBarAnim.setDuration(300);
		showSearchMaskAnim.setDuration(300);
		hideSearchBarAnim.setDuration(300);
		hideSearchMaskAnim.setDuration(300);
		hidePageTipsAnim.setDuration(300);

		hidePageTipsAnim.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				 mPageView.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	@Override
	protected boolean isSearchSupport() {
		return false;
	}
	
	/**
	 * When appending, the page number is rolled back to the pages actually held, so the next
	 * scroll retries the failed page. Example: page size 20 and 45 items gives 45 % 20 = 5, so
	 * page 3; 40 items gives page 2.
	 */
	protected void onSearchResultIsEmpty(boolean isAppending, boolean isNetworkAvailable) {
		mWaitingTips.setVisibility(View.INVISIBLE);
		if (isAppending) {
			int pgSize = mSearchCond.getPageSize();
			int curPageNum = mListAdapter.getCount();

			if (curPageNum % pgSize != 0) {
				curPageNum = curPageNum/pgSize + 1;
			} else {
				curPageNum = curPageNum/pgSize;
			}

			mSearchCond.setPageNum(curPageNum);

			if (!isNetworkAvailable) {
				// Toast shown for 2000 ms; the loaded list stays on screen.
				showNetworkUnavailableToast(2000);
			}
		} else {
			// A first-page failure with the network up clears results and filters and shows the
			// no-result tip.
			if (isNetworkAvailable) {
				mSearchResult = null;

				mBroClusters = null;
				mChoosedProps = null;

				String tip;
				if (StringUtils.isBlank(mSearchCond.getKeyword())) {
					tip = getText(R.string.no_search_result2).toString();
				} else {
					tip = getText(R.string.no_search_result).toString();
					// The keyword is substituted into the resource's format placeholder.
					tip = String.format(Locale.CHINA, tip, mSearchCond.getKeyword());
				}

				mEmptyTips.setText(tip);
				mEmptyTips.setVisibility(View.VISIBLE);

				mToTopView.setVisibility(View.INVISIBLE);
				mPageView.setVisibility(View.INVISIBLE);
			} else {
				// Without network, the offline screen is started carrying an intent back to this
				// activity with the current condition, and this activity finishes.
				Intent next = new Intent(this, NetworkUnavailableActivity.class);
				Intent last = new Intent(this, PPSearchResultActivity.class);
				last.putExtra("pp_search_condition", mSearchCond);
				next.putExtra("INTENT_KEY", last);
				startActivity(next);
				finish();
			}
		}
	}
	
	//***************************************** 接口实现区 开始 *****************************************
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// parent.getAdapter() is the header-wrapping adapter, so the filter bar header yields null
		// item data and is skipped by the null check.
		ListAdapter adapter = (ListAdapter) parent.getAdapter();
		Object obj = adapter.getItem(position);

		if (obj != null) {
			SearchItem item = (SearchItem) obj;
			toGoodsDetails(item);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 搜索框点击跳转
		case R.id.search_bar:{
				Intent next = new Intent(this, SearchActivity.class);
				// CLEAR_TOP brings back an existing search screen instead of stacking a new one;
				// the current keyword pre-fills it.
				next.putExtra("pp_search_keyword", mSearchCond.getKeyword());
				next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(next);
			}
			break;
		case R.id.search_recharge_layout:
			startActivity(new Intent(this, SubChargeActivity.class));
			break;
		case R.id.search_result_to_top:
			// Selection 0 is the filter bar header, so this scrolls to the very top.
			mListView.setSelection(0);
			break;
		// Grid cells carry their SearchItem as the view tag, set in the grid adapter's getView.
		case R.id.left_item:
		case R.id.right_item:
			Object tag = v.getTag();
			if (tag != null && tag instanceof SearchItem) {
				SearchItem obj = (SearchItem) tag;
				toGoodsDetails(obj);
			}
			break;
		case R.id.search_result_prop_filter_btn:
		case R.id.search_result_class_cluster_btn:
		case R.id.searchResultBarDefault:
		case R.id.searchResultBarPrice:
		case R.id.searchResultBarSellCount:
		case R.id.searchResultBarDisplayStyle:
			onClickFilterBar(v.getId());
			break;
		default:
			break;
		}
	}
	
	@Override
	public void imageLoaded(ImageView imageView, Drawable imageDrawable,
			String imageUrl) {
		// Rows are recycled, so the view's tag holds the URL last requested for it; a late image
		// for an earlier row does not match and is dropped.
		Object tag = imageView.getTag();
		if (tag != null && tag instanceof String) {
			String oldTag = (String) tag;
			if (oldTag.equals(imageUrl)) {
				if (imageDrawable != null) {
					imageView.setImageDrawable(imageDrawable);
				}
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_HIDE_PAGE_VIEW:
			// Started after the 2000 ms delay posted when scrolling stops; the animation's end
			// listener hides the indicator.
			mPageView.startAnimation(hidePageTipsAnim);
			break;
		}

		// Returning true marks every message as handled here.
		return true;
	}
	
	//***************************************** 接口实现区 结束 *****************************************
	
	private void toCategoryActivity() {
		// No result means nothing is loaded yet, so there is no category data to offer.
		if (mSearchResult == null) {
			showToast(R.string.no_category_data);
		} else {
			// Counts child clusters, sibling clusters and path entries; only when all three are
			// empty is the screen not opened.
			int cnt = mSearchResult.getClusterCount();

			if (mBroClusters != null) {
				cnt += mBroClusters.size();
			}
			cnt += mSearchResult.getPathCount();
			if (cnt == 0) {
				showToast(R.string.no_category_data);
			} else {
				// The chosen category returns through onActivityResult and refreshByIntent.
				Intent next = new Intent(this, PPCategoryFilterActivity.class);
				next.putExtra("pp_search_condition", mSearchCond);
				next.putExtra("pp_search_path",
						(Serializable) mSearchResult.pathList);
				if (mBroClusters != null) {
					next.putExtra("pp_search_brother_clusters",
							(Serializable) mBroClusters);
				}
				next.putExtra("pp_search_children_clusters",
						(Serializable) mSearchResult.clusterList);
				startActivityForResult(next, PPConstants.REQ_CODE_CHOOSE_CATEGORY);
			}
		}
	}

	private void toPropertyActivity() {
		Intent next = new Intent(this, PPPropertyFilterActivity.class);
		next.putExtra("pp_search_condition", mSearchCond);
		// Property list is passed as null when no result is loaded yet.
		next.putExtra("pp_search_props", (Serializable) (mSearchResult == null ? null : mSearchResult.propList));
		if (mChoosedProps != null) {
			next.putExtra("pp_search_chosed_props", (Serializable) mChoosedProps);
		}
		startActivityForResult(next, PPConstants.REQ_CODE_CHOOSE_PROPERTY);
	}
	
	private void onClickFilterBar(int btnId) {
		// Clicks are ignored until a first search condition exists.
		if (mSearchCond != null) {
			if (btnId == R.id.searchResultBarDisplayStyle) { // 更换风格
				changeDisplayStyle(! mGridDisplayStyle);
				
			} else if (btnId == R.id.search_result_prop_filter_btn) { // 属性
				// The waiting tip is visible only while a request is loading, so filters are not
				// opened from half-loaded data.
				if(mWaitingTips.getVisibility()!=View.VISIBLE){
					toPropertyActivity();
				}else{
					showToast(R.string.property_not_ready);
				}
			} else if (btnId == R.id.search_result_class_cluster_btn) { // 分类
				if(mWaitingTips.getVisibility()!=View.VISIBLE){
					toCategoryActivity();
				}else{
					showToast(R.string.category_not_ready);
				}
			} else { // 排序
				// The default button keeps this default order; only price and sales replace it.
				OrderType newType = OrderType.getDefaultOrderType();
				if (btnId == R.id.searchResultBarPrice) { // by price
					
					// The price button's tag holds the last price direction, true for ascending,
					// written by changeOrderType.
					Object tag = mPriceBtn.getTag();
					boolean isUp = true;
					if (tag == null) { // 第一次按价格排序
						isUp = true;
					} else {
						isUp = (Boolean) tag;
					}
					
					// Tapping an already selected price button reverses the direction. Example:
					// first tap, no tag and not selected, gives ascending; a second tap, selected
					// with tag true, gives descending; returning from sales reuses the last
					// direction.
					if (mPriceBtn.isSelected()) { // 反向排序
						if (isUp) {
							newType = OrderType.DESC_BY_PRICE;
						} else {
							newType = OrderType.ASC_BY_PRICE;
						}
					} else {
						if (isUp) {
							newType = OrderType.ASC_BY_PRICE;
						} else {
							newType = OrderType.DESC_BY_PRICE;
						}
					}
				} else if (btnId == R.id.searchResultBarSellCount) { // by sell count
					newType = OrderType.DESC_BY_SALES;
				}

				// A clone is changed so mSearchCond still describes the running condition when
				// onNewSearchCond compares the two; paging restarts at page 1.
				PPSearchCondition nextCond = mSearchCond.clone();
				nextCond.setOrderType(newType);
				nextCond.setPageNum(1);
				nextCond.setPositive(true);
				onNewSearchCond(nextCond, mSearchCond, true);
			}
		}
	}

	/**
	 * Only updates button states and the price arrow; the request itself is started by
	 * onNewSearchCond.
	 */
	private void changeOrderType(OrderType oldType, OrderType newType) {
		Log.d("SearchResultActivity", "change OrderType from["
						+ (oldType == null ? "NULL" : oldType.toString())
						+ "] to ["
						+ (newType == null ? "NULL" : newType.toString())
						+ "]");
		
		Resources res = getResources();
		
		if (newType == OrderType.DESC_BY_SALES) {
			mSellBtn.setSelected(true);
			mDefaultBtn.setSelected(false);
			mPriceBtn.setSelected(false);
		} else if (newType == OrderType.DESC_BY_PRICE || newType == OrderType.ASC_BY_PRICE) {
			mDefaultBtn.setSelected(false);
			
			if (newType == OrderType.ASC_BY_PRICE) {
				Drawable up = res.getDrawable(R.drawable.search_filter_bar_arrow_up_selector);
			    mPriceBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, up, null);
			    // The tag records the direction that onClickFilterBar reads on the next price tap.
			    mPriceBtn.setTag(true);
			} else {
				Drawable down = res.getDrawable(R.drawable.search_filter_bar_arrow_down_selector);
				mPriceBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, down, null);
				mPriceBtn.setTag(false);
			}
			
			mPriceBtn.setSelected(true);
			
			// The default button is cleared unconditionally; the sales button only when it was the
			// previous order.
			if (oldType == OrderType.DESC_BY_SALES) {
				mSellBtn.setSelected(false);
			}
		} else {
			mSellBtn.setSelected(false);
			mPriceBtn.setSelected(false);
			mDefaultBtn.setSelected(true);
		}
	}

	/**
	 * Does nothing, and writes no preference, until the list view exists.
	 */
	private void changeDisplayStyle(boolean isGrid) {
		if (mListView != null) {
			Resources res = getResources();
			if (isGrid) {
				mListView.setDividerHeight(0);
				mListView.setAdapter(mGridAdapter);
				// Grid rows hold two cells that handle their own clicks, so list-level item clicks
				// are switched off.
				mListView.setOnItemClickListener(null);

				mDisplayBtn.setText("列表");
				Drawable list = res.getDrawable(R.drawable.search_filter_bar_list);
				mDisplayBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, list, null);
			} else {
				mListView.setDividerHeight(1);
				mListView.setAdapter(mListAdapter);
				mListView.setOnItemClickListener(this);

				mDisplayBtn.setText("大图");
				Drawable grid = res.getDrawable(R.drawable.search_filter_bar_grid);
				mDisplayBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, grid, null);
			}
			// Written to preferences as 1 for list and 2 for grid, which refreshByIntent reads
			// back.
			mGridDisplayStyle = isGrid;
			// 1 - 列表风格，2 - 大图风格
			int style = 1;
			if (mGridDisplayStyle) {
				style = 2;
			}
			SysUtil.writeDisplayStyleToPref(this, style);
		}
	}

	private void toGoodsDetails(SearchItem item) {
		if (item != null) {
			Intent i = new Intent(this, V2GoodsDetailActivity.class);
			// Only the item code is passed; the detail screen loads the rest itself.
			i.putExtra("itemCode", item.itemCode);
			startActivity(i);
		}
	}

	protected void asyncLoadImage(ImageView imageView, String url) {
		// The loader returns a cached drawable at once or null; on null it later calls
		// imageLoaded, and a placeholder is shown meanwhile. Callers set the view's tag to the URL
		// first so imageLoaded can match it.
		Drawable cacheImage = mImgLoader.loadDrawable(url, imageView,this);
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		} else {
			imageView.setImageResource(R.drawable.loading200);
		}
	}
	
	/**
	 * 搜索结果的Grid显示风格适配器
	 *
	 */
	class SearchResultGridAdapter extends BaseAdapter {

		/**
		 * Items per grid row; the scroll listener also uses it to turn a row index into an item
		 * index.
		 */
		private static final int ROW_SIZE = 2;

		@Override
		public int getCount() {
			// Rows are the item count rounded up: 7 items give 7 / 2 = 3 plus 1 for the remainder,
			// 4 rows.
			int rows = 0;
			if (mSearchResult != null && mSearchResult.itemList != null) {
				int size = mSearchResult.itemList.size();
				rows = size / ROW_SIZE;
				if (size % ROW_SIZE != 0) {
					rows = rows + 1;
				}
			}

			return rows;
		}

		@Override
		public Object getItem(int position) {
			// Returns a two-element array whose second slot stays null on an odd last row.
			// Example: position 3 with 7 items reads index 6, and index 7 is not below 7 so it
			// stays null.
			SearchItem[] items = new SearchItem[ROW_SIZE];

			int curPos = position * ROW_SIZE;

			int leftIndex = curPos;
			int rightIndex = leftIndex + 1;

			int thres = mSearchResult.itemList.size();

			items[0] = mSearchResult.itemList.get(leftIndex);
			if (rightIndex < thres) {
				items[1] = mSearchResult.itemList.get(rightIndex);
			}

			return items;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(
						PPSearchResultActivity.this).inflate(
						R.layout.pp_search_result_row, null);

				// One holder per cell, stored as an array in the row's tag and reused when the row
				// is recycled.
				Holder[] hArr = new Holder[ROW_SIZE];
				for (int i = 0; i < hArr.length; ++i) {
					hArr[i] = new Holder();

					View itemView = i == 0 ? convertView
							.findViewById(R.id.left_item) : convertView
							.findViewById(R.id.right_item);
					hArr[i].itemView = itemView;

					hArr[i].imgView = (ImageView) itemView
							.findViewById(R.id.item_img);
					hArr[i].priceView = (TextView) itemView
							.findViewById(R.id.item_price);
					hArr[i].rightTagView = (TextView) itemView
							.findViewById(R.id.item_right_tag);
					hArr[i].bottomTagView = (TextView) itemView
							.findViewById(R.id.item_bottom_tag);
					hArr[i].itemImgTagView = (ImageView) itemView
							.findViewById(R.id.item_img_tag);

					// Cell clicks reach onClick through the left_item and right_item ids.
					itemView.setOnClickListener(PPSearchResultActivity.this);
				}

				convertView.setTag(hArr);
			}

			Holder[] hArr = (Holder[]) convertView.getTag();
			SearchItem[] items = (SearchItem[]) getItem(position);

			if (items != null) {
				for (int i = 0; i < hArr.length; ++i) {
					if (items[i] != null) {
						hArr[i].itemView.setVisibility(View.VISIBLE);
						// The item is stored on the cell so onClick can open its details.
						hArr[i].itemView.setTag(items[i]);

						// The URL tag must be set before loading so imageLoaded applies only the
						// matching image.
						hArr[i].imgView.setTag(items[i].mainImg200);
						asyncLoadImage(hArr[i].imgView, items[i].mainImg200);
						hArr[i].priceView.setText(Util
								.getPPCurrency((items[i].price)));

						hArr[i].rightTagView.setVisibility(View.GONE);

						Resources res = getResources();
						// The bottom line joins sold count, location, free shipping and cash on
						// delivery, with " | " before each part after the first. Example: sold 0,
						// location set, free shipping gives "location | 免运费".
						boolean notUseSeparator = true;
						StringBuilder sb = new StringBuilder();
						if (items[i].soldNum > 0) {
							String text = res.getString(R.string.sold_num);
							sb.append(StringUtils.formatString(text,
									items[i].soldNum));
							notUseSeparator = false; // 从第二项起，使用分隔符
						}

						if (!StringUtils.isBlank(items[i].cmdyLocation)) {
							if (notUseSeparator) {
								sb.append(items[i].cmdyLocation);
							} else {
								sb.append(" | " + items[i].cmdyLocation);
							}
							notUseSeparator = false; // 从第二项起，使用分隔符
						}
						if (items[i].isFreeMail) {
							if (notUseSeparator) {
								sb.append("免运费");
							} else {
								sb.append(" | 免运费");
							}
							notUseSeparator = false; // 从第二项起，使用分隔符
						}
						if (items[i].isCod) {
							if (notUseSeparator) {
								sb.append("货到付款");
							} else {
								sb.append(" | 货到付款");
							}
						}

						hArr[i].bottomTagView.setText(sb.toString());
						
						if (items[i].isPromotion) {
							hArr[i].itemImgTagView.setVisibility(View.VISIBLE);
						} else {
							hArr[i].itemImgTagView.setVisibility(View.GONE);
						}
					} else {
						// INVISIBLE rather than GONE keeps the empty cell's space, so the left
						// cell keeps its half width.
						hArr[i].itemView.setVisibility(View.INVISIBLE);
					}
				}
			}

			return convertView;
		}

		class Holder {
			View itemView;
			ImageView imgView;
			ImageView itemImgTagView;
			TextView priceView;
			TextView rightTagView;
			TextView bottomTagView;
		}
	}

	private class SearchResultListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			if (mSearchResult != null && mSearchResult.itemList != null) {
				count = mSearchResult.itemList.size();
			}
			return count;
		}

		@Override
		public SearchItem getItem(int index) {
			// Only called for indexes below getCount, which is zero while there is no result.
			return mSearchResult.itemList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(PPSearchResultActivity.this).inflate(
						R.layout.search_result_list_item_layout, null);
				Holder h = new Holder();
				h.picView = (ImageView) convertView.findViewById(R.id.search_result_item_image);
				h.title = (TextView) convertView.findViewById(R.id.search_result_item_title);
				h.price = (TextView) convertView.findViewById(R.id.search_result_item_price);
				h.tagView = (TextView)convertView.findViewById(R.id.search_result_item_tag);
				
				convertView.setTag(h);
			}

			SearchItem item = getItem(position);
			if (item != null) {
				Holder h = (Holder) convertView.getTag();
				h.price.setText(Util.getPPCurrency(item.price));
				
				if(item.isPromotion){
					Resources res = getResources();
					Drawable icon = res.getDrawable(R.drawable.goods_promotion_icon);
					icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

					// The "[img]" prefix is a placeholder that the ImageSpan draws as the
					// promotion icon, followed by a space and the title.
					SpannableString spanStr = new SpannableString("[img] " + item.itemName);
					ImageSpan span = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
					// The span covers exactly the five placeholder characters,
					// INCLUSIVE_EXCLUSIVE.
					spanStr.setSpan(span, 0, "[img]".length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);

					h.title.setText(spanStr);
				}else{
					h.title.setText(item.itemName);
				}
				
				
				Resources res = getResources();
				// Same separator rule as the grid cells: " | " goes before every part after the
				// first.
				boolean notUseSeparator = true;
				StringBuilder sb = new StringBuilder();
				if (item.soldNum > 0) {
					String text = res.getString(R.string.sold_num);
					sb.append(StringUtils.formatString(text, item.soldNum));
					notUseSeparator = false; // 从第二项起，使用分隔符
				}

				if (!StringUtils.isBlank(item.cmdyLocation)) {
					if (notUseSeparator) {
						sb.append(item.cmdyLocation);
					} else {
						sb.append(" | " + item.cmdyLocation);
					}
					notUseSeparator = false; // 从第二项起，使用分隔符
				}
				if (item.isFreeMail) {
					if (notUseSeparator) {
						sb.append("免运费");
					} else {
						sb.append(" | 免运费");
					}
					notUseSeparator = false; // 从第二项起，使用分隔符
				}
				if (item.isCod) {
					if (notUseSeparator) {
						sb.append("货到付款");
					} else {
						sb.append(" | 货到付款");
					}
				}
				h.tagView.setText(sb.toString());

				// The list style uses the 120 image field, the grid the 200 one.
				h.picView.setTag(item.mainImg120);
				asyncLoadImage(h.picView, item.mainImg120);
			}
			
			return convertView;
		}

		class Holder {
			ImageView picView;
			TextView price;
			TextView title;
			TextView tagView;
		}
	}

	class ScrollToRefreshListener implements AbsListView.OnScrollListener, View.OnTouchListener {

		/**
		 * allDisplayed is set in onScroll when the last row is visible; scrollDown is set in
		 * onTouch; mLastDownY is -1 when no touch is in progress.
		 */
		boolean allDisplayed = false;
		boolean scrollDown = false;
		float mLastDownY = -1;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Nothing to page or indicate before the first result arrives.
			if (mSearchCond == null || mSearchResult == null) {
				return;
			}

			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { //正在滚动
				// A pending hide is cancelled so the indicator stays visible for the whole scroll.
				mAnimHandler.removeMessages(MSG_HIDE_PAGE_VIEW);
				mPageView.setVisibility(View.VISIBLE);

				// The next page is requested only at the list end, while dragging toward it, with
				// no request loading and a positive page size.
				if (allDisplayed && scrollDown
						&& mWaitingTips.getVisibility() != View.VISIBLE
						&& mSearchCond.getPageSize() > 0) {
					// Pages held are the item count rounded up, total pages the result count
					// rounded up. Example: 40 items at 20 per page is 2, count 95 is 5, so page 3
					// is requested.
					int pgSize = mSearchCond.getPageSize();
					int curPageNum = mListAdapter.getCount();

					if (curPageNum % pgSize != 0) {
						curPageNum = curPageNum / pgSize + 1;
					} else {
						curPageNum = curPageNum / pgSize;
					}

					int totalPageNum = mSearchResult.count / pgSize;
					if (mSearchResult.count % pgSize != 0) {
						totalPageNum += 1;
					}

					if (curPageNum < totalPageNum) {
						curPageNum = curPageNum + 1;
						PPSearchCondition nextCond = mSearchCond.clone();
						nextCond.setPageNum(curPageNum);
						// Passing the current condition as old with another page number makes
						// onNewSearchCond append.
						onNewSearchCond(nextCond, mSearchCond, false);
						Log.d(TAG, "start to load next page. Next Page Index = "
								+ curPageNum + ", totalPageNum = " + totalPageNum);
					}
				}
			} else { // 滚动停止
				// The indicator fades 2000 ms after scrolling stops, unless a new scroll removes
				// the message first.
				Message m = mAnimHandler.obtainMessage(MSG_HIDE_PAGE_VIEW);
				mAnimHandler.sendMessageDelayed(m, 2000);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (mSearchCond == null || mSearchResult == null) {
				return;
			}

			// totalItemCount includes the filter bar header, so this holds when the last result
			// row is on screen.
			if ((firstVisibleItem + visibleItemCount) == totalItemCount
					) {
				allDisplayed = true;
			} else {
				allDisplayed = false;
			}

			// The to-top button appears once the first visible position is past the header and the
			// first row.
			if (mListAdapter.getCount() > 0
					&& firstVisibleItem > 1) {
				mToTopView.setVisibility(View.VISIBLE);
			} else {
				mToTopView.setVisibility(View.INVISIBLE);
			}

			int curItemIndex = firstVisibleItem;
			// In grid style each row holds two items, so the row index is doubled into an
			// approximate item index.
			if (mGridDisplayStyle) {
				curItemIndex *= SearchResultGridAdapter.ROW_SIZE;
			}

			int pgSize = mSearchCond.getPageSize();
			if (pgSize > 0) {
				// Example: item index 45 at 20 per page is page 45 / 20 + 1 = 3; count 95 gives 5
				// pages, shown as "3/5页".
				int curPageNum = curItemIndex / pgSize + 1;
				int totalPageNum = curPageNum;
				if (mSearchResult != null) {
					totalPageNum = mSearchResult.count / pgSize;
					if (mSearchResult.count % pgSize != 0) {
						totalPageNum += 1;
					}
				}
				String text = String.format(Locale.CHINA, "%d/%d页", curPageNum, totalPageNum);
				mPageView.setText(text);
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Records the drag direction only; returning false leaves scrolling to the ListView.
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				mLastDownY=event.getY();
				scrollDown = false;
				break;
			case MotionEvent.ACTION_UP:
				mLastDownY = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A move with no recorded down position takes the current y as the start.
				if(mLastDownY<0)
				{
					mLastDownY=event.getY();
				}
				else
				{
					float curDownY=event.getY();
					// A smaller y means the finger moves up, carrying the list toward its end;
					// this is what scrollDown tracks.
					if (curDownY < mLastDownY) {
						scrollDown = true;
					} else {
						scrollDown = false;
					}
				}
				break;
			}
			return false;
		}
	}

	class PaipaiSearchAsyncTask extends AsyncTaskWithProgress {

		/**
		 * Fixed at creation from onNewSearchCond's decision; selects append versus replace in both
		 * doInBackground and onPostExecute.
		 */
		protected boolean requestNextPage = false;
		private List<Cluster> broClusters;
		private boolean broClustersParsed = false;

		public PaipaiSearchAsyncTask(boolean requestNextPage) {
			super(PPSearchResultActivity.this, false);
			this.requestNextPage = requestNextPage;
		}

		@Override
		protected void onNetworkUnavailable() {
			// Cancels the task and reports a failed load without network, which may open the
			// offline screen for a first page.
			if (getStatus() != AsyncTask.Status.FINISHED) {
				cancel(true);
			}
			onSearchResultIsEmpty(requestNextPage, false);
		}

		@Override
		protected void onLoading() {
			super.onLoading();
			// This visibility is what the filter buttons and the scroll loader check to detect a
			// running request.
			mWaitingTips.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Expects exactly one argument, the condition; anything else yields null and is
			// reported as a failure.
			if ( params == null || params.length != 1) {
				return null;
			}
			
			PPSearchCondition requestCond = (PPSearchCondition) params[0];
			// The argument is the same object stored in mSearchCond, so this also changes the
			// stored condition.
			requestCond.setPositive(true);
			// The main request ends with pv 1 and ptag argument 0; the sibling request uses pv 0
			// and argument 1.
			StringBuilder url = requestCond.toUrlString(app.getEnv());
			url.append("&uk=").append(getUk());
			url.append("&mk=").append(getMk());
			url.append("&pgid=").append(Integer.toString(iPgid));
			url.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
			url.append("&pv=").append("1");
			
			// Checked before each network call so a cancelled task does not download.
			if(isCancelled()){
				return null;
			}
			JSONObject jObj = HttpUtils.downloadJsonByGet(PPSearchResultActivity.this, url.toString());
			PPSearchJsonResult jsonResult = new PPSearchJsonResult();
			jsonResult.setJsonObj(jObj);

			if (jsonResult.parseJsonObj()) {
				PPSearchResult searchResult = jsonResult.searchResult;

				// An appended page keeps the loaded paths and clusters, so the sibling request is
				// skipped.
				if (requestNextPage && mSearchResult != null) { 
					// 只补充新搜索结果的项数，其它内容不更新，保持一致
					return searchResult;
				}

				// Walks the path from its end: the first category found is the current one and the
				// next is its parent. Example: paths [A cat, B cat, C prop] give current B and
				// download A.
				String downloadPath = null; // 当前类别的上一级类别路径

				if (searchResult.pathList != null) {
					Path curPath = null;
					for (int i = searchResult.pathList.size()-1; i> -1; --i) {
						Path path = searchResult.pathList.get(i);

						if (path.isCategory()) { //类别
							if (curPath != null) {
								downloadPath = path.pathStr;
								break;
							} else {
								curPath = path;
							}
						}
					}
				}

				// Without a parent category, sibling clusters are still fetched only when both
				// keyword and path are present, and then with a null path.
				if (downloadPath == null) // 只能使用相同的
				{
					if (requestCond.getKeyword() == null
							|| requestCond.getPathStr() == null) { // 必须两者都存在
						return searchResult;
					}

				}

				Log.d(TAG, "Start Downloading Brother Clusters!");

				// Built from scratch with only the parent path and keyword, so order and page
				// settings of the main request are not carried over.
				PPSearchCondition nextCond = new PPSearchCondition(1);

				nextCond.setPathStr(downloadPath);
				nextCond.setKeyword(requestCond.getKeyword());
				nextCond.setPositive(false);
				
				StringBuilder nextUrl = nextCond.toUrlString(app.getEnv());
				nextUrl.append("&uk=").append(getUk());
				nextUrl.append("&mk=").append(getMk());
				nextUrl.append("&pgid=").append(Integer.toString(iPgid));
				nextUrl.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
				nextUrl.append("&pv=").append("0");
				
				
				if(isCancelled()){
					return null;
				}
				JSONObject jObj2 = HttpUtils.downloadJsonByGet(PPSearchResultActivity.this, nextUrl.toString());
				PPSearchJsonResult jsonResult2 = new PPSearchJsonResult();
				jsonResult2.setJsonObj(jObj2);

				if (jsonResult2.parseJsonObj()) {
					// The sibling clusters are kept in the task and copied to mBroClusters in
					// onPostExecute, only when the second response parses. Otherwise mBroClusters
					// keeps the value onNewSearchCond left, which is null for a new condition.
					broClusters = jsonResult2.searchResult.clusterList;
					broClustersParsed = true;
				}

				// Size is used only for the log line.
				int broClusterSize = (broClusters == null) ? 0 : broClusters
						.size();

				Log.d(TAG, "Finish Downloading Brother Clusters!, broClusters.size = "
						+ broClusterSize);

				// The main result is returned whether or not the sibling request parsed.
				return searchResult;
			}

			// A response that does not parse becomes null, which onPostExecute handles as if the
			// network were unavailable.
			return null;
		}

		@Override
		protected void onLoaded() {
			super.onLoaded();
			// Hiding the tip re-enables the filter buttons and the scroll loader.
			mWaitingTips.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(Object data) {
			super.onPostExecute(data);

			// Null data reports a failure without network; a parsed result with no item list
			// reports an empty search with network.
			if (data == null || !(data instanceof PPSearchResult)) {
				onSearchResultIsEmpty(requestNextPage, false);
			} else {
				PPSearchResult searchVo = (PPSearchResult) data;
				List<SearchItem> itemList;
				if (searchVo == null || searchVo.itemList == null) {
					onSearchResultIsEmpty(requestNextPage, true);
				} else {
					itemList = searchVo.itemList;

					mEmptyTips.setVisibility(View.INVISIBLE);
					
					if(searchVo.showRecharge){
						// The stub is inflated once and the inflated view is kept, since the stub
						// is removed from the layout after inflating.
						if(mToRecharge==null){
							ViewStub viewStub = (ViewStub) findViewById(R.id.search_recharge_layout);
							if(viewStub!=null){
								mToRecharge = viewStub.inflate();
							}
						}

						mToRecharge.setVisibility(View.VISIBLE);
						mToRecharge.setOnClickListener(PPSearchResultActivity.this);
					}else{
						if(mToRecharge!=null){
							mToRecharge.setVisibility(View.GONE);
							mToRecharge.setOnClickListener(null);
						}
					}
					

					// An appended page adds only items; filter bar and clusters stay as loaded
					// with the first page.
					if (requestNextPage && mSearchResult != null) { // 补充新搜索的项
						mSearchResult.itemList.addAll(itemList);
						Log.d(TAG, "load next page SearchResult finished.");
					} else { // 置新搜索结果
						mSearchResult = searchVo;
						// Sibling clusters are copied only when their response parsed; otherwise
						// mBroClusters keeps its reset value.
						if (broClustersParsed) {
							mBroClusters = broClusters;
						}

						if (mListAdapter.getCount() > 0
								&& mListView.getFirstVisiblePosition() > 1) {
							mToTopView.setVisibility(View.VISIBLE);
						} else {
							mToTopView.setVisibility(View.INVISIBLE);
						}

						refreshFilterBar(searchVo);

						Log.d(TAG, "init SearchResult list finished.");
					}

					// Computed only for the log line.
					int curPageIndex = mListAdapter.getCount() / mSearchCond.getPageSize();
					Log.d(TAG, "\tcurPageIndex=" + curPageIndex);

					// Both adapters are notified since either may be attached and both read
					// mSearchResult.
					mListAdapter.notifyDataSetChanged();
					mGridAdapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * The category button shows the last category name in the path, or the default title when
		 * there is none; the property button is always reset to its default title.
		 */
		private void refreshFilterBar(PPSearchResult searchVo) {
			List<Path> pathList = searchVo.pathList;

			String categoryStr = null;
			String propertyStr = null;

			if (pathList != null) {

				for (int i = pathList.size() - 1; i > -1; --i) {
					Path path = pathList.get(i);

					// Stops once both a category and a property entry have been found.
					if (categoryStr != null && propertyStr != null) {
						break;
					} else {
						if (categoryStr == null && path.isCategory()) {
							categoryStr = path.itemName;
						}
						if (propertyStr == null && !path.isCategory()) {
							Property p = new Property();
							p.name = path.pathName;
							p.value = path.itemName;
							propertyStr = p.getNameValue();
						}
					}
				}
			}

			if (categoryStr != null && categoryStr.length() > 0) {
				mChooseCatBtn.setText(categoryStr);
			} else {
				CharSequence defaultCatStr = getText(R.string.default_search_category_filter_title);
				mChooseCatBtn.setText(defaultCatStr.toString());
			}

			mChoosePropBtn.setText(R.string.default_search_prop_filter_title);
		}
	}
}
