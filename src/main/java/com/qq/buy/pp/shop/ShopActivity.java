/*
 * Shows one shop's page: a header with the shop logo, name, rating, level icons, sort buttons and
 * a favorite action, followed by the shop's items in a paged list shown either one item per row or
 * two per row. onCreate reads the shop id, display type and sort order from the intent, builds the
 * views and wires the listeners, then starts two background requests: one fills the header, the
 * other loads the first page of items. Every page is appended to mShopComdysList, which both
 * adapters read. Scrolling to the end fetches the next page, while a new sort order or category
 * clears the list and restarts at page 0. page_no, isDownloading and isEnd together decide when
 * another page may be requested.
 */
package com.qq.buy.pp.shop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.ImageButton;
import com.qq.buy.cond_discount.ShopDiscountHolder;
import com.qq.buy.cond_discount.ShopPromotion;
import com.qq.buy.cond_discount.discount.DiscountRule;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.PPConstants;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;
import com.qq.buy.v2.common.model.V2CommonJumpListener;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
 * 店铺主页面
 * 
 * 功能    1.获取店铺信息 2.获取店铺商品 3.切换列表，大图两种展示方式 4.按销量、人气、价格、时间排序
 * 5.收藏店铺
 * 
 * */
public class ShopActivity extends SubActivity {
	private ListView mListView;
	/**
	 * Read from the "shop_id" intent extra and sent as the shopId parameter of every request this
	 * screen makes.
	 */
	private String mShopId = "";
	/**
	 * Filled from the shop info result; a non-blank name makes the category button visible and is
	 * handed to the category screen.
	 */
	private String mShopName = "";
	/**
	 * Preference file and key that remember whether the two-per-row layout was last chosen; read
	 * in initListView and written each time the style button toggles.
	 */
	private static String PREF_NAME = "shop_disp_style_pref";
	private static String PREF_KEY = "shop_disp_style";
	// 店铺基本信息
	private ImageView shopLogoView;
	private TextView shopNameView;
	private TextView shopGoodEvalRatioView;
	private ImageButton shopComdysDispStyleView; // 列表，大图方式切换按钮
	private TextView sepLineView;

	private ImageButton shopOrderSoldnumView; // 销量排序方式
	private ImageButton shopOrderPriceView; // 按价格排序方式
	private ImageButton shopOrderHotView; // 人气排序方式
	private ImageButton shopOrderTimeView; // 按时间排序方式
	private View mPromotionView; // 店铺优惠布局
	/**
	 * Five header icons; addLevel makes the first subLevel of them visible with the icon of the
	 * shop's main level.
	 */
	private ImageView[] shopLevel = new ImageView[5];
	/**
	 * One loader serves the header logo and both adapters; it is destroyed in onDestroy.
	 */
	private AsyncImageLoader mImgLoader = new AsyncImageLoader(5, true);
	private ImageView mToTopView; // 回顶部
	private LinearLayout addFavLL = null;

	/**
	 * AsyncTask instances can execute only once, so the item task is replaced by a new instance
	 * for every page or reload, while the info task runs once from onCreate.
	 */
	private GetShopInfoAsyncTask mGetShopInfoAsyncTask = new GetShopInfoAsyncTask();
	private GetShopComdysAsyncTask mGetShopComdysAsyncTask = new GetShopComdysAsyncTask();
	private AsyncTask<String, Integer, String> mAddFavoriteShopTask = null;

	private View toInfoView; // 完整店铺详情

	/**
	 * Zero-based page index sent as pageIndex; 0 means the full-screen waitingView marks loading,
	 * any higher page shows moreView as a list footer instead.
	 */
	private int page_no = 0; // 商品列表页数
	/**
	 * Items accumulated across pages; only GetListAgainByOrderType clears it.
	 */
	private ArrayList<ShopComdysResult.ShopComdyResult> mShopComdysList = new ArrayList<ShopComdysResult.ShopComdyResult>();

	private ShopComdysListAdapter mListListAdapter = new ShopComdysListAdapter();
	private ShopComdysGridAdapter mListGridAdapter = new ShopComdysGridAdapter();

	/**
	 * Points at one of the two adapter instances; both read mShopComdysList, so switching layouts
	 * needs no new request.
	 */
	private BaseAdapter mListAdapter = null;
	private boolean isGrid = true;// 设置默认的布局采用的是格子布局
	private View waitingView; // 等待view
	private View moreView; // 加载更多view
	private TextView noCommodityView;
	private int mCatId = 0;
	private String mCatDescStr = "";
	/**
	 * Starts true so onScroll cannot request page 1 before the first page has arrived.
	 */
	private boolean isDownloading = true; // 首次进入为载入数据中
	/**
	 * Set by handleListResult when a page returns fewer than PAGE_SIZE items; stops further paging
	 * until a reload resets it.
	 */
	private boolean isEnd = false; // 是否当前页数为最后一页
	/**
	 * Sort codes passed to the server as orderType; setupOrderType and the sort button listeners
	 * map them to arrow icons.
	 */
	public final static int C2C_WW_COMDY_FIND_ORDERY_BY_UP_TIME_ASC = 6;
	public final static int C2C_WW_COMDY_FIND_ORDERY_BY_UP_TIME_DESC = 7;
	public final static int C2C_WW_COMDY_FIND_ORDERY_BY_PRICE_ASC = 8;
	public final static int C2C_WW_COMDY_FIND_ORDERY_BY_PRICE_DESC = 9;
	public final static int C2C_WW_COMDY_FIND_ORDERY_BY_SOLD_DESC = 19;
	public final static int C2C_WW_COMDY_FIND_ORDERY_BY_VISIT_DESC = 21;
	/**
	 * Overwritten in onCreate from the intent.
	 */
	private int orderType = C2C_WW_COMDY_FIND_ORDERY_BY_VISIT_DESC;// 初始化排序方法
	private static int PAGE_SIZE = 10;
	/**
	 * 1 forces the one-per-row list, 2 forces the grid, any other value keeps the stored
	 * preference.
	 */
	private int displayTypeFromIntent = 0;
	
	private static final int DISPLAY_TYPE_LIST=1;
	private static final int DISPLAY_TYPE_GRID=2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mShopId = intent.getStringExtra("shop_id");
		// getIntExtra returns 0 when the extra is absent, which leaves the stored layout
		// preference in charge.
		displayTypeFromIntent=(Integer)intent.getIntExtra("shop_display_type", 0);
		orderType= (Integer) intent.getIntExtra("shop_order_type", 0);
		// Any code outside the six known sort codes, including the default 0, falls back to
		// sorting by visits descending (21).
		if(orderType != C2C_WW_COMDY_FIND_ORDERY_BY_SOLD_DESC &&
			orderType != C2C_WW_COMDY_FIND_ORDERY_BY_PRICE_ASC &&
			orderType != C2C_WW_COMDY_FIND_ORDERY_BY_PRICE_DESC &&
			orderType != C2C_WW_COMDY_FIND_ORDERY_BY_VISIT_DESC &&
			orderType != C2C_WW_COMDY_FIND_ORDERY_BY_UP_TIME_ASC &&
			orderType != C2C_WW_COMDY_FIND_ORDERY_BY_UP_TIME_DESC){
			orderType=C2C_WW_COMDY_FIND_ORDERY_BY_VISIT_DESC;
		}
		// The layout must be set before setupViews, which looks up views in it.
		setContentView(R.layout.pp_shop_main_layout);

		// setupListeners uses the header views created in initListView, and the tasks start last
		// so their results find every view in place.
		setupViews();
		setupListeners();
		executeAsyncTask();
		
	}

	// 首先执行
	private void executeAsyncTask() {
		// Both requests run in the background; their results reach the views through
		// onPostExecute.
		mGetShopInfoAsyncTask.execute(mShopId); // 1.获取店铺信息
		mGetShopComdysAsyncTask.execute(mShopId); // 2.获取商品列表
	}

	private void setupViews() {
		initBackButton();
		noCommodityView = (TextView) findViewById(R.id.no_commodity);
		waitingView = findViewById(R.id.waiting);

		// Inflated once and reused: GetShopComdysAsyncTask adds it as a footer for pages after the
		// first and removes it when the page arrives.
		moreView = LayoutInflater.from(this).inflate(
				R.layout.pp_shop_comdys_list_more, null);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				Util.dip2px(this, 40));
		moreView.setLayoutParams(params);

		mToTopView = (ImageView) findViewById(R.id.shop_to_top);

		initListView();
	}

	// init排序方式状态
	private void setupOrderType(int orderType) {

		// Every button is reset to its idle icon first, then only the button matching orderType is
		// highlighted; sold and visit sort only descending and idle with a single arrow, while
		// price and time toggle direction and idle with a double arrow.
		shopOrderSoldnumView
				.setImgSrc(R.drawable.pp_shop_comdys_list_arrow_down);
		shopOrderPriceView
				.setImgSrc(R.drawable.pp_shop_comdys_list_double_arrow);
		shopOrderHotView.setImgSrc(R.drawable.pp_shop_comdys_list_arrow_down);
		shopOrderTimeView
				.setImgSrc(R.drawable.pp_shop_comdys_list_double_arrow);
		switch (orderType) {
		case C2C_WW_COMDY_FIND_ORDERY_BY_UP_TIME_ASC:
			shopOrderTimeView
					.setImgSrc(R.drawable.pp_shop_comdys_list_up_arrow);
			break;
		case C2C_WW_COMDY_FIND_ORDERY_BY_UP_TIME_DESC:
			shopOrderTimeView
					.setImgSrc(R.drawable.pp_shop_comdys_list_down_arrow);
			break;
		case C2C_WW_COMDY_FIND_ORDERY_BY_PRICE_ASC:
			shopOrderPriceView
					.setImgSrc(R.drawable.pp_shop_comdys_list_up_arrow);
			break;
		case C2C_WW_COMDY_FIND_ORDERY_BY_PRICE_DESC:
			shopOrderPriceView
					.setImgSrc(R.drawable.pp_shop_comdys_list_down_arrow);
			break;
		case C2C_WW_COMDY_FIND_ORDERY_BY_SOLD_DESC:
			shopOrderSoldnumView
					.setImgSrc(R.drawable.pp_shop_comdys_list_arrow_red_down);
			break;
		case C2C_WW_COMDY_FIND_ORDERY_BY_VISIT_DESC:
			shopOrderHotView
					.setImgSrc(R.drawable.pp_shop_comdys_list_arrow_red_down);
			break;
		default:
			break;
		}
	}

	// 初始化列表：listview head 为店铺信息，list 为商品（列表或大图），foot 为加载更多
	private void initListView() {
		mListView = (ListView) findViewById(R.id.listview);
		// listview head 视图
		View shopInfoView = LayoutInflater.from(this).inflate(
				R.layout.pp_shop_info_layout, null);
		// Click area bound later in handleInfoResult, once the shop info exists to pass on.
		toInfoView = shopInfoView.findViewById(R.id.click_view);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		shopInfoView.setLayoutParams(params);
		shopLogoView = (ImageView) shopInfoView.findViewById(R.id.shop_logo);
		shopNameView = (TextView) shopInfoView.findViewById(R.id.shop_name);
		shopGoodEvalRatioView = (TextView) shopInfoView
				.findViewById(R.id.shop_good_eval_ratio);
		shopOrderSoldnumView = (ImageButton) shopInfoView
				.findViewById(R.id.order_by_soldnum);
		shopOrderPriceView = (ImageButton) shopInfoView
				.findViewById(R.id.order_by_price);
		shopOrderHotView = (ImageButton) shopInfoView
				.findViewById(R.id.order_by_hot);
		shopOrderTimeView = (ImageButton) shopInfoView
				.findViewById(R.id.order_by_time);
		shopComdysDispStyleView = (ImageButton) shopInfoView
				.findViewById(R.id.disp_style);
		// Must follow the lookup of the four sort buttons, since it sets their icons.
		setupOrderType(orderType);// 初始化排序方式
		shopLevel[0] = (ImageView) shopInfoView.findViewById(R.id.shop_level_1);
		shopLevel[1] = (ImageView) shopInfoView.findViewById(R.id.shop_level_2);
		shopLevel[2] = (ImageView) shopInfoView.findViewById(R.id.shop_level_3);
		shopLevel[3] = (ImageView) shopInfoView.findViewById(R.id.shop_level_4);
		shopLevel[4] = (ImageView) shopInfoView.findViewById(R.id.shop_level_5);
		// 收藏店铺
		addFavLL = (LinearLayout) shopInfoView.findViewById(R.id.favoriteFun);
		sepLineView = (TextView) shopInfoView.findViewById(R.id.sep_line_for_grid);

		// The header goes in before setAdapter, which older ListView versions require; it occupies
		// list position 0.
		mListView.addHeaderView(shopInfoView);
		// listview list视图，从配置文件读取展示形式，intent 指定了展示类型时以其为准
		SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Precedence: the stored preference (default grid), overridden by an explicit display type
		// in the intent.
		isGrid = sp.getBoolean(PREF_KEY, true);
		if (displayTypeFromIntent ==DISPLAY_TYPE_LIST){
			isGrid = false;
		}else if(displayTypeFromIntent==DISPLAY_TYPE_GRID){
			isGrid = true;
		}
		// The button label names the layout a tap switches to: "列表" while the grid shows, "大图"
		// while the list shows.
		if (isGrid) {
			mListAdapter = mListGridAdapter;
			mListView.setDividerHeight(0);
			shopComdysDispStyleView.setText("列表");
			shopComdysDispStyleView.setImgSrc(R.drawable.pp_shop_list);
			sepLineView.setVisibility(View.VISIBLE);
		} else {
			mListAdapter = mListListAdapter;
			mListView.setDividerHeight(1);
			shopComdysDispStyleView.setText("大图");
			shopComdysDispStyleView.setImgSrc(R.drawable.pp_shop_grid);
			sepLineView.setVisibility(View.GONE);
		}
		mListView.setAdapter(mListAdapter);

		//listview foot 视图，更多
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 滚动到底部且不是最后一页时加载更多
				if (!isEnd && !isDownloading) {
					// totalItemCount includes the header and any footer; e.g. header plus 5 grid
					// rows gives 6, so with first visible 2 and 4 visible the sum reaches 6 and
					// the next page is requested.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						// 记录当前页数，下一次用此页数加一获取商品
						page_no++;
						isDownloading = true; // 加载更多期间为载入数据中
						// An unfinished item request is cancelled so two pages cannot be appended
						// out of order.
						if (mGetShopComdysAsyncTask != null
								&& mGetShopComdysAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
							mGetShopComdysAsyncTask.cancel(true);
						}
						mGetShopComdysAsyncTask = new GetShopComdysAsyncTask();
						mGetShopComdysAsyncTask.execute(mShopId);
					}
				}
				// The to-top button appears once the header and the first row have scrolled past.
				if (mListAdapter.getCount() > 0 && firstVisibleItem > 1) {
					mToTopView.setVisibility(View.VISIBLE);
				} else {
					mToTopView.setVisibility(View.INVISIBLE);
				}

			}
		});

		// Only the one-per-row list navigates here; grid rows hold two items and each cell carries
		// its own V2CommonJumpListener.
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isGrid) {
					// Position 0 is the header, so position n maps to list index n-1; positions
					// past the list size, such as a footer, are ignored.
					if (position != 0 && position <= mShopComdysList.size()) {
						ShopComdysResult.ShopComdyResult clickedItem = mShopComdysList
								.get(position - 1);
						if (clickedItem != null
								&& !StringUtils.isBlank(clickedItem.itemId)) {
							Intent intent = new Intent(ShopActivity.this,
									V2GoodsDetailActivity.class);
							intent.putExtra("itemCode", clickedItem.itemId);
							startActivity(intent);
						}
					}
				}
			}
		});
	}


	/**
	 * Opens the category picker with the current selection; its answer comes back to
	 * onActivityResult under REQUEST_CODE_CATEGORY.
	 */
	private OnClickListener testListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent=new Intent(ShopActivity.this, ShopCategoryActivity.class);
			intent.putExtra(
					ShopCategoryActivity.INTENT_SHOP_ID, mShopId);
			intent.putExtra(ShopCategoryActivity.INTENT_SHOP_NAME, mShopName);
			intent.putExtra(
					ShopCategoryActivity.INTENT_CAT_SELECTION, mCatId);
			startActivityForResult(intent, REQUEST_CODE_CATEGORY);
		}
	};

	/*
	 * 设置点击之后的操作：分类、回顶部、展示风格的转换、排序、添加喜欢的店铺
	 */
	public static int REQUEST_CODE_CATEGORY = 1;

	private void setupListeners() {
		topToolBarv2.setDoBtnClickListener(testListener);
		// The category button stays hidden until handleInfoResult receives a non-blank shop name.
		topToolBarv2.hideDoBtn();
		mToTopView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Position 0 is the shop header, so this scrolls to the very top.
				mListView.setSelection(0);
				mToTopView.setVisibility(View.INVISIBLE);
			}
		});

		// 3.切换展示形式
		shopComdysDispStyleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the adapter and its styling change; the already loaded items stay in
				// mShopComdysList.
				if (isGrid) {
					mListAdapter = mListListAdapter;
					mListView.setDividerHeight(1);
					shopComdysDispStyleView.setText("大图");
					shopComdysDispStyleView.setImgSrc(R.drawable.pp_shop_grid);
					sepLineView.setVisibility(View.GONE);
				} else {
					mListAdapter = mListGridAdapter;
					mListView.setDividerHeight(0);
					shopComdysDispStyleView.setText("列表");
					shopComdysDispStyleView.setImgSrc(R.drawable.pp_shop_list);
					sepLineView.setVisibility(View.VISIBLE);
				}
				// Flipped after the views are updated, so the preference stores the layout now
				// shown and the next visit opens with it.
				isGrid = !isGrid;
				Editor editor = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
				editor.putBoolean(PREF_KEY, isGrid);
				editor.commit();
				// Reattaching the adapter makes the ListView rebuild its rows in the new layout.
				mListView.setAdapter(mListAdapter);
			}
		});

		// 4. 通过销量降序的方式排列商品
		shopOrderSoldnumView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击时排序方法变成销量，并且根据状态设置相应的图片，再当前不是这种排序方法时候调用
				if (orderType != C2C_WW_COMDY_FIND_ORDERY_BY_SOLD_DESC) {
					shopOrderSoldnumView
							.setImgSrc(R.drawable.pp_shop_comdys_list_arrow_red_down);
					shopOrderPriceView
							.setImgSrc(R.drawable.pp_shop_comdys_list_double_arrow);
					shopOrderHotView
							.setImgSrc(R.drawable.pp_shop_comdys_list_arrow_down);
					shopOrderTimeView
							.setImgSrc(R.drawable.pp_shop_comdys_list_double_arrow);
					orderType = C2C_WW_COMDY_FIND_ORDERY_BY_SOLD_DESC;
					GetListAgainByOrderType();
				}
			}
		});

		// 5.通过商品价格排序
		shopOrderPriceView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap selects price descending; each later tap flips direction, e.g. 21
				// → 9 → 8 → 9, and every tap reloads the list.
				if (orderType != C2C_WW_COMDY_FIND_ORDERY_BY_PRICE_ASC
						&& orderType != C2C_WW_COMDY_FIND_ORDERY_BY_PRICE_DESC) {
					shopOrderSoldnumView
							.setImgSrc(R.drawable.pp_shop_comdys_list_arrow_down);
					shopOrderPriceView
							.setImgSrc(R.drawable.pp_shop_comdys_list_down_arrow);
					shopOrderHotView
							.setImgSrc(R.drawable.pp_shop_comdys_list_arrow_down);
					shopOrderTimeView
							.setImgSrc(R.drawable.pp_shop_comdys_list_double_arrow);
					orderType = C2C_WW_COMDY_FIND_ORDERY_BY_PRICE_DESC;
				} else {
					if (orderType == C2C_WW_COMDY_FIND_ORDERY_BY_PRICE_ASC) {
						shopOrderPriceView
								.setImgSrc(R.drawable.pp_shop_comdys_list_down_arrow);
						orderType = C2C_WW_COMDY_FIND_ORDERY_BY_PRICE_DESC;
					} else if (orderType == C2C_WW_COMDY_FIND_ORDERY_BY_PRICE_DESC) {
						shopOrderPriceView
								.setImgSrc(R.drawable.pp_shop_comdys_list_up_arrow);
						orderType = C2C_WW_COMDY_FIND_ORDERY_BY_PRICE_ASC;
					}
				}
				GetListAgainByOrderType();
			}
		});

		// 6.按人气（访问量）排序，也是默认的排序方式
		shopOrderHotView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like sales, visits sort only descending, so a tap while already active does
				// nothing.
				if (orderType != C2C_WW_COMDY_FIND_ORDERY_BY_VISIT_DESC) {
					shopOrderSoldnumView
							.setImgSrc(R.drawable.pp_shop_comdys_list_arrow_down);
					shopOrderPriceView
							.setImgSrc(R.drawable.pp_shop_comdys_list_double_arrow);
					shopOrderHotView
							.setImgSrc(R.drawable.pp_shop_comdys_list_arrow_red_down);
					shopOrderTimeView
							.setImgSrc(R.drawable.pp_shop_comdys_list_double_arrow);
					orderType = C2C_WW_COMDY_FIND_ORDERY_BY_VISIT_DESC;
					GetListAgainByOrderType();
				}
			}
		});

		// 7.通过商品添加的时间排序
		shopOrderTimeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same cycle as price: the first tap gives time descending (7), later taps
				// alternate 6 and 7, and each tap reloads.
				if (orderType != C2C_WW_COMDY_FIND_ORDERY_BY_UP_TIME_ASC
						&& orderType != C2C_WW_COMDY_FIND_ORDERY_BY_UP_TIME_DESC) {
					shopOrderSoldnumView
							.setImgSrc(R.drawable.pp_shop_comdys_list_arrow_down);
					shopOrderPriceView
							.setImgSrc(R.drawable.pp_shop_comdys_list_double_arrow);
					shopOrderHotView
							.setImgSrc(R.drawable.pp_shop_comdys_list_arrow_down);
					shopOrderTimeView
							.setImgSrc(R.drawable.pp_shop_comdys_list_down_arrow);
					orderType = C2C_WW_COMDY_FIND_ORDERY_BY_UP_TIME_DESC;
				} else {
					if (orderType == C2C_WW_COMDY_FIND_ORDERY_BY_UP_TIME_ASC) {
						shopOrderTimeView
								.setImgSrc(R.drawable.pp_shop_comdys_list_down_arrow);
						orderType = C2C_WW_COMDY_FIND_ORDERY_BY_UP_TIME_DESC;
					} else if (orderType == C2C_WW_COMDY_FIND_ORDERY_BY_UP_TIME_DESC) {
						shopOrderTimeView
								.setImgSrc(R.drawable.pp_shop_comdys_list_up_arrow);
						orderType = C2C_WW_COMDY_FIND_ORDERY_BY_UP_TIME_ASC;
					}
				}
				GetListAgainByOrderType();
			}
		});

		// 8.收藏喜欢的店铺
		addFavLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Util.isFastDoubleClick(1000) filters out repeated taps so one tap does not start
				// several favorite requests.
				if (!Util.isFastDoubleClick(1000)) {
					mAddFavoriteShopTask = new AddFavoriteShopTask()
							.execute();
				}
			}
		});
	}

	// 按当前排序方式和分类重新获取商品列表
	private void GetListAgainByOrderType() {
		// The list is cleared before the new request so the first new page replaces the old items
		// instead of being appended to them.
		mShopComdysList.clear();
		mToTopView.setVisibility(View.INVISIBLE);
		noCommodityView.setVisibility(View.GONE);
		// Hides whichever indicator the previous request showed, chosen by the page_no that
		// request used.
		if (page_no == 0) {
			waitingView.setVisibility(View.GONE);
		} else if (page_no > 0) {
			mListView.removeFooterView(moreView);
		}
		// Resetting these three makes the new task's onPreExecute show the waiting view for page 0
		// and keeps onScroll from paging until the result arrives.
		page_no = 0;
		isEnd = false;
		isDownloading = true;
		if (mGetShopComdysAsyncTask != null
				&& mGetShopComdysAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetShopComdysAsyncTask.cancel(true);
		}
		mGetShopComdysAsyncTask = new GetShopComdysAsyncTask();
		mGetShopComdysAsyncTask.execute(mShopId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The category result triggers a reload only when the chosen id differs from the current
		// one.
		if (resultCode == RESULT_OK
				&& requestCode == ShopActivity.REQUEST_CODE_CATEGORY) {
			Bundle bundle = data.getBundleExtra(ShopCategoryActivity.INTENT_RESULT);
			if (mCatId != bundle.getInt(
					ShopCategoryActivity.INTENT_RESULT_ID, 0)) {
				mCatId = bundle.getInt(ShopCategoryActivity.INTENT_RESULT_ID,
						0);
				mCatDescStr = bundle.getString(ShopCategoryActivity.INTENT_RESULT_DESC);
				// Id 0 stands for no category filter, so the button returns to its plain "分类"
				// label.
				if(mCatId==0){
					topToolBarv2.setDoBtnText("分类");
				}else{
					topToolBarv2.setDoBtnText(mCatDescStr);
				}
				GetListAgainByOrderType();
			}
		} else if (resultCode == RESULT_OK && requestCode == PPConstants.REQ_CODE_ADD_FAV_LOGIN) {
			mAddFavoriteShopTask = new AddFavoriteShopTask()
					.execute();
		}
	}

	// 解析店铺头信息并且设置相应视图
	private void handleInfoResult(final ShopInfoResult result) {

		// The tag is set before loading so asyncLoadImage's callback applies the image only while
		// the tag still equals this URL.
		shopLogoView.setTag(result.shopLogoUrl);
		asyncLoadImage(shopLogoView, result.shopLogoUrl);
		mShopName = new String(result.shopName);
		// The category button is shown only when a shop name came back.
		if(!StringUtils.isBlank(mShopName)){
			topToolBarv2.showDoBtn();
		}
		shopNameView.getPaint().setFakeBoldText(true);
		shopNameView.setText(result.shopName);
		shopGoodEvalRatioView.setText("好评率：" + result.goodEvalRate);

		addLevel(result.sellerLevelCount);
		ShopPromotion prom = result.shopProm;
		// The promotion block is built only when the result carries a rule list.
		if (prom != null && prom.ruleList != null) {
			showDiscount(prom.ruleList, prom.activeTimeStr, prom.desc);
		}
		toInfoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShopActivity.this,
						ShopInfoActivity.class);
				// The whole result is passed to the detail screen as an extra, so it needs no
				// second request.
				intent.putExtra(ShopInfoActivity.INTENT_SHOP_INFO, result);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		// A blank name leaves the header area unclickable.
		if(StringUtils.isBlank(mShopName)){
			toInfoView.setClickable(false);
		}
	}

	/**
	 * 显示店铺优惠信息
	 */
	protected void showDiscount(List<DiscountRule> rules, String timeStr,
			String memoStr) {
		// The ViewStub is inflated on the first call only; afterwards it has been replaced in the
		// layout, so later calls reuse the holder stored in the view's tag.
		if (mPromotionView == null) {
			ViewStub view = (ViewStub) findViewById(R.id.shop_discount_layout);
			mPromotionView = view.inflate();
			ShopDiscountHolder holder = new ShopDiscountHolder(mPromotionView);
			mPromotionView.setTag(holder);
		}
		ShopDiscountHolder holder = (ShopDiscountHolder) mPromotionView
				.getTag();
		holder.setRules(rules, timeStr, memoStr);
	}

	// 根据卖家信用值显示店铺等级图标
	private void addLevel(int sellerLevelCount) {
		// Finds the first threshold in PPConstants.SHOP_LEVEL that exceeds the credit value and
		// uses its index as the level; if none exceeds it, the level is the array length.
		int level = -1;
		int i = 0;
		int length = PPConstants.SHOP_LEVEL.length;
		for (int size = length; i < size; i++) {
			if (sellerLevelCount < PPConstants.SHOP_LEVEL[i]) {
				level = i;
				break;
			}
		}
		if (level == -1) {
			level = length;
		}
		// Each group of five levels shares one icon: level 7 gives mainLevel 2 (diamond) with 2
		// icons, level 5 gives mainLevel 1 with subLevel 0 raised to 5, so five stars, and level 0
		// shows nothing.
		int mainLevel = (level + 4) / 5;
		int subLevel = level % 5;
		if (mainLevel > 0 && subLevel == 0) {
			subLevel = 5;
		}

		int iconId = 0;
		switch (mainLevel) {
		case 1:
			iconId = R.drawable.pp_shop_level_star;
			break;
		case 2:
			iconId = R.drawable.pp_shop_level_diamond;
			break;
		case 3:
			iconId = R.drawable.pp_shop_level_silvery_crown;
			break;
		case 4:
			iconId = R.drawable.pp_shop_level_golden_crown;
			break;
		}

		// A mainLevel above 4 leaves iconId at 0, and then no icons are shown.
		if (iconId != 0) {
			for (i = 0; i < subLevel; i++) {
				shopLevel[i].setVisibility(View.VISIBLE);
				shopLevel[i].setImageResource(iconId);
			}
		}
	}

	// 将获取的商品加入列表并刷新
	private void handleListResult(
			final ArrayList<ShopComdysResult.ShopComdyResult> shopComdysList) {
		if (shopComdysList != null) {
			// A short page marks the end; e.g. 7 items sets isEnd. A full page of 10 leaves paging
			// open, and a following empty page then sets isEnd.
			if (shopComdysList.size() < PAGE_SIZE) {
				isEnd = true;
			}
			mShopComdysList.addAll(shopComdysList);
			// Only the attached adapter is notified; the other one reads the same list when it is
			// attached again.
			mListAdapter.notifyDataSetChanged();

		}
	}

	// 异步加载图片
	protected void asyncLoadImage(final ImageView imgView, final String url) {
		// A drawable returned at once is shown immediately; otherwise the loading100 placeholder
		// stays until the callback delivers the image.
		Drawable drawable = mImgLoader.loadDrawable(url, imgView,
				new IImageLoadedCallBack() {
					@Override
					public void imageLoaded(ImageView imageView,
							Drawable imageDrawable, String imageUrl) {
						// The tag check keeps a late image from landing on a recycled row that now
						// shows another item; callers must set the tag to the URL before calling.
						if (imageView != null && imageDrawable != null) {
							String tag = (String) imageView.getTag();
							if (tag != null && tag.equals(url)) {
								imageView.setImageDrawable(imageDrawable);
							}
						}
					}
				});
		if (drawable != null) {
			imgView.setImageDrawable(drawable);
		} else {
			imgView.setImageResource(R.drawable.loading100);
		}
	}

	/**
	 * 异步获取店铺信息
	 */
	private class GetShopInfoAsyncTask extends
			AsyncTask<String, Void, ShopInfoResult> {
		@Override
		protected void onPreExecute() {
			// Without a network the task shows a toast and cancels itself, and a cancelled task
			// does not reach onPostExecute.
			if (!SysUtil.isNetworkAvaliable(ShopActivity.this)) {
				showNetworkUnavailableToast(2000);
				cancel(true);
			}
		}

		@Override
		protected ShopInfoResult doInBackground(String... params) {
			// params[0] is the shop id passed from executeAsyncTask.
			String sellerUin = params[0];
			ShopInfoResult result = new ShopInfoResult();
			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getPpServerUrl())
					.append("shop/getShopInfo.xhtml?shopId=")
					.append(sellerUin)
					.append("&uk=").append(getUk())
					.append("&mk=").append(getMk())
					.append("&pgid=").append(pgid)
					.append("&pv=1")
					.append("&ptag=").append(PageIds.getPtag(sourcePgid, 
									prePgid,  iPgid, 0))
					.append("&opt=").append("1");
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(
					ShopActivity.this, url.toString());
			result.setJsonObj(jsonObj);
			// A response that fails to parse becomes null, which onPostExecute ignores, so the
			// header keeps its layout defaults.
			if (!result.parseJsonObj()) {
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ShopInfoResult result) {
			if (result != null && result.isSucceed()) {
				handleInfoResult(result);
			}
		}
	}

	private class GetShopComdysAsyncTask extends AsyncTask<String, Void, ShopComdysResult> {
		@Override
		protected void onPreExecute() {
			// Without a network the page_no increment made by onScroll is undone and isDownloading
			// is cleared, so a later scroll can try the same page again.
			if (!SysUtil.isNetworkAvaliable(ShopActivity.this)) {
				page_no--;
				isDownloading = false;
				cancel(true);
			} else {
				// Page 0 shows the full-screen waiting view, and later pages show the footer;
				// onPostExecute hides the same one.
				if (page_no == 0) {
					waitingView.setVisibility(View.VISIBLE);
				} else if (page_no > 0) {
					mListView.addFooterView(moreView);
				}
			}
		}

		@Override
		protected ShopComdysResult doInBackground(String... params) {
			String sellerUin = params[0];
			ShopComdysResult result = new ShopComdysResult();
			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getPpServerUrl())
					.append("shop/getShopComdys.xhtml?shopId=").append(sellerUin)
					.append("&uk=").append(getUk())
					.append("&mk=").append(getMk())
					.append("&pageIndex=").append(page_no)
					.append("&pageSize=").append(PAGE_SIZE)
					.append("&orderType=").append(orderType)
					.append("&catId=").append(mCatId)
					.append("&pgid=").append(pgid)
					.append("&pv=0")
					.append("&ptag=").append(PageIds.getPtag(sourcePgid, 
									prePgid,  iPgid, 1));
			
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(ShopActivity.this, url.toString());
			result.setJsonObj(jsonObj);
			// The parse result is not checked here; onPostExecute inspects shopComdysList
			// directly.
			result.parseJsonObj();
			return result;
		}

		@Override
		protected void onPostExecute(ShopComdysResult result) {
			// 当获取的第一页就是空的，没有满足此条件的商品
			if (page_no == 0
					&& (result == null || result.shopComdysList == null || result.shopComdysList
							.size() == 0)) {
				noCommodityView.setVisibility(View.VISIBLE);
			}
			if (result != null && result.shopComdysList != null) {
				handleListResult(result.shopComdysList);
			}

			// Hides the indicator chosen in onPreExecute, which used the same page_no.
			if (page_no == 0) {
				waitingView.setVisibility(View.GONE);
			} else if (page_no > 0) {
				mListView.removeFooterView(moreView);
			}
			// Cleared last, so onScroll can request the next page only after this page is fully
			// handled.
			isDownloading = false;
		}
	}

	// 产生默认展示大图样式视图
	private class ShopComdysGridAdapter extends BaseAdapter {

		/**
		 * Number of items per grid row.
		 */
		private static final int ROW_SIZE = 2;

		@Override
		public int getCount() {
			// Rows round up: 7 items give 4 rows, and the last row has only a left item.
			int size = mShopComdysList.size();
			if (size % ROW_SIZE != 0) {
				return size / ROW_SIZE + 1;
			} else {
				return size / ROW_SIZE;
			}
		}

		@Override
		public Object getItem(int position) {
			// Row 3 maps to items 6 and 7; with 7 items the right slot stays null.
			int left = position * ROW_SIZE;
			int right = left + 1;
			ShopComdysResult.ShopComdyResult shopComdyRow[] = new ShopComdysResult.ShopComdyResult[ROW_SIZE];
			// 超出列表范围的位置保持为null
			int size = mShopComdysList.size();
			if (left < size) {
				shopComdyRow[0] = mShopComdysList.get(left);
			}
			if (right < size) {
				shopComdyRow[1] = mShopComdysList.get(right);
			}
			return shopComdyRow;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view holds two holders, one for each cell, stored together as an array in
			// the view's tag.
			if (convertView == null) {
				View view = LayoutInflater.from(ShopActivity.this).inflate(
						R.layout.pp_search_result_row, null);
				Holder[] holders = new Holder[ROW_SIZE];
				for (int i = 0; i < ROW_SIZE; i++) {
					holders[i] = new Holder();
					View itemView;
					if (i == 0) {
						itemView = view.findViewById(R.id.left_item);
					} else {
						itemView = view.findViewById(R.id.right_item);
					}
					holders[i].itemView = itemView;
					holders[i].imgView = (ImageView) itemView
							.findViewById(R.id.item_img);
					holders[i].priceView = (TextView) itemView
							.findViewById(R.id.item_price);
					holders[i].rightTagView = (TextView) itemView
							.findViewById(R.id.item_right_tag);
					holders[i].bottomTagView = (TextView) itemView
							.findViewById(R.id.item_bottom_tag);
				}
				view.setTag(holders);
				convertView = view;
			}
			Holder[] holders = (Holder[]) convertView.getTag();

			ShopComdysResult.ShopComdyResult shopComdyRow[] = (ShopComdysResult.ShopComdyResult[]) getItem(position);
			if (shopComdyRow != null) {
				for (int i = 0; i < ROW_SIZE; i++) {
					if (shopComdyRow[i] != null) {
						holders[i].itemView.setVisibility(View.VISIBLE);
						// Each cell navigates on its own, which is why the list-level item click
						// does nothing in grid mode.
						String jumpStr="item?itemId="+shopComdyRow[i].itemId;
						holders[i].itemView.setOnClickListener(new V2CommonJumpListener(ShopActivity.this,jumpStr));
						// 异步加载相应图片
						holders[i].imgView.setTag(shopComdyRow[i].image200);
						asyncLoadImage(holders[i].imgView,
								shopComdyRow[i].image200);
						holders[i].priceView
								.setText(Util
										.getCurrency(shopComdyRow[i].price));
						// The right tag is always hidden in the grid; only the bottom tag carries
						// text.
						holders[i].rightTagView.setVisibility(View.GONE);
						// Builds the bottom tag from up to three parts joined by " | ": e.g.
						// soldNum 12, transportPriceType 1 and sendType 2 give the sold text, then
						// "免运费", then "货到付款"; with none of them it is empty.
						boolean isFirst = true;
						StringBuilder tagSb = new StringBuilder();
						Resources res = getResources();
						if (shopComdyRow[i].soldNum > 0) {
							String soldFormat = res.getString(R.string.sold_num);
							String soldStr = StringUtils.formatString(soldFormat, shopComdyRow[i].soldNum);
							tagSb.append(soldStr);
							isFirst = false;
						}
						
						// transportPriceType 1 or 3 adds the free shipping label; sendType 2 or 16
						// adds the cash on delivery label.
						if (shopComdyRow[i].transportPriceType == 1
								|| shopComdyRow[i].transportPriceType == 3) {
							if (isFirst) {
								tagSb.append("免运费");
							} else {
								tagSb.append(" | 免运费");
							}
							isFirst = false;
						}
						if (shopComdyRow[i].sendType == 2
								|| shopComdyRow[i].sendType == 16) {
							if (isFirst) {
								tagSb.append("货到付款");
							} else {
								tagSb.append(" | 货到付款");
							}
						}
						holders[i].bottomTagView.setText(tagSb.toString());
					} else {
						holders[i].itemView.setVisibility(View.INVISIBLE);
					}
				}
			}
			return convertView;
		}

		class Holder {
			View itemView;
			ImageView imgView;
			TextView priceView;
			TextView rightTagView;
			TextView bottomTagView;
		}
	}

	// 列表类型的Adapter
	private class ShopComdysListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One row per item, unlike the grid, which packs two items into each row.
			return mShopComdysList.size();
		}

		@Override
		public Object getItem(int position) {
			return mShopComdysList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				Holder holder = new Holder();
				View view = LayoutInflater.from(ShopActivity.this).inflate(
						R.layout.pp_shop_item_layout, null);
				holder.image = (ImageView) view.findViewById(R.id.comdy_image);
				holder.title = (TextView) view.findViewById(R.id.comdy_title);
				holder.price = (TextView) view.findViewById(R.id.comdy_price);
				holder.tagView = (TextView) view.findViewById(R.id.comdy_tag);
				view.setTag(holder);
				convertView = view;
			}
			ShopComdysResult.ShopComdyResult shopComdy = (ShopComdysResult.ShopComdyResult) getItem(position);
			if (shopComdy != null) {
				Holder holder = (Holder) convertView.getTag();
				// The tag is set before loading, as asyncLoadImage's callback requires; this list
				// uses the image120 picture, while the grid uses image200.
				holder.image.setTag(shopComdy.image120);
				asyncLoadImage(holder.image, shopComdy.image120);
				holder.title.setText(shopComdy.title);
				// The price is divided by 100 and shown with two decimals, e.g. 1999 becomes
				// ￥19.99.
				DecimalFormat df = new DecimalFormat("0.00");
				holder.price.setText("￥" + df.format(shopComdy.price / 100.0));

				// Same tag rules as the grid cells: the sold text, then free shipping, then cash
				// on delivery, joined by " | ".
				boolean isFirst = true;
				StringBuilder tagSb = new StringBuilder();
				Resources res = getResources();
				if (shopComdy.soldNum > 0) {
					String soldFormat = res.getString(R.string.sold_num);
					String soldStr = StringUtils.formatString(soldFormat, shopComdy.soldNum);
					tagSb.append(soldStr);
					isFirst = false;
				}
				if (shopComdy.transportPriceType == 1
						|| shopComdy.transportPriceType == 3) {
					if (isFirst) {
						tagSb.append("免运费");
					} else {
						tagSb.append(" | 免运费");
					}
					isFirst = false;
				}
				if (shopComdy.sendType == 2
						|| shopComdy.sendType == 16) {
					if (isFirst) {
						tagSb.append("货到付款");
					} else {
						tagSb.append(" | 货到付款");
					}
				}
				holder.tagView.setText(tagSb.toString());
			}
			return convertView;
		}

		private class Holder {
			ImageView image;
			TextView title;
			TextView price;
			TextView tagView;
		}
	}

	/**
	 * 异步添加喜欢店铺
	 */
	private class AddFavoriteShopTask extends
			AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			// With no network the request is cancelled at once after a toast.
			if (!SysUtil.isNetworkAvaliable(ShopActivity.this)) {
				showNetworkUnavailableToast(2000);
				cancel(true);
			} else {
				// When getUk() returns a non-empty value, a waiting dialog is shown until
				// onPostExecute; otherwise the login screen opens and this task is cancelled.
				if (!"".equals(getUk())) {
					showDialog(0);// 弹出等待对话框
				} else {
					fav2Login();
					cancel(true);
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getPpServerUrl())
					.append("fav/addFavShopApi.xhtml?")
					.append("uk=").append(getUk())
					.append("&mk=").append(getMk())
					.append("&shopId=").append(mShopId)
					.append("&").append("pgid=").append(pgid)
					.append("&pv=2")
					.append("&").append("ptag=").append(PageIds.getPtag(sourcePgid, 
									prePgid,  iPgid, 0));
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(ShopActivity.this, url.toString());
			// Defaults to "-1" when there is no response; a missing "data" object throws inside
			// the try and also yields "-1".
			String s = "-1";
			if (jsonObj != null) {
				try {
					s = jsonObj.optJSONObject("data").optString("ret", "-1");
				} catch (Exception e) {
					s = "-1";
				}
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the dialog opened by showDialog(0) in onPreExecute.
			removeDialog(0);
			// Only the value "1" counts as success; any other value shows the failure toast.
			if (result != null && "1".equals(result)) {
				Util.showToastInCenter(ShopActivity.this,
						getString(R.string.add_fav_shop_succ));
			} else {
				Util.showToastInCenter(ShopActivity.this, getString(R.string.add_fav_fail));
			}
		}
	}

	/*
	 * 对于处于onDestroy()，取消所有异步加载
	 */
	@Override
	protected void onDestroy() {
		// Unfinished tasks are cancelled so their onPostExecute never runs against the views of a
		// destroyed activity.
		if (mGetShopInfoAsyncTask != null
				&& mGetShopInfoAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetShopInfoAsyncTask.cancel(true);
		}
		if (mGetShopComdysAsyncTask != null
				&& mGetShopComdysAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetShopComdysAsyncTask.cancel(true);
		}
		if (mAddFavoriteShopTask != null
				&& mAddFavoriteShopTask.getStatus() != AsyncTask.Status.FINISHED) {
			mAddFavoriteShopTask.cancel(true);
		}
		// The shared image loader is destroyed before the superclass teardown.
		mImgLoader.destroy();
		super.onDestroy();
	}

	protected void fav2Login() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		// A successful return under REQ_CODE_ADD_FAV_LOGIN makes onActivityResult retry the
		// favorite request.
		startActivityForResult(intent, PPConstants.REQ_CODE_ADD_FAV_LOGIN);
	}

}
