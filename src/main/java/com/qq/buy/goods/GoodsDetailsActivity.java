/*
 * Shows one item's details, chosen by the item code in the launching intent. Once the code passes
 * Util.isItemCode, it starts background tasks that fetch the details and pictures, and the result
 * callbacks fill the title, SKU selector, collocation and action views. A Handler clock ticks once
 * a second to advance a server-synchronized time, which drives the promotion price and countdown;
 * a separate message fetches server time again every minute. Picking another SKU or province
 * rebuilds the item code or area and restarts the tasks that depend on it. On pause the current
 * SKU is saved to browse history, and on destroy all tasks and clock messages are stopped.
 */
package com.qq.buy.goods;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.cart.CartListItem;
import com.qq.buy.common.ui.CountImageView;
import com.qq.buy.common.ui.ImageButton;
import com.qq.buy.goods.json.CollocationJsonResult;
import com.qq.buy.goods.json.GoodsDetailsJsonResult;
import com.qq.buy.goods.json.GoodsGoodRateJsonResult;
import com.qq.buy.goods.json.GoodsPicsJsonResult;
import com.qq.buy.goods.po.CollocationPo;
import com.qq.buy.goods.po.GoodConstant;
import com.qq.buy.goods.po.PriceOutterPo;
import com.qq.buy.goods.po.SkuPo;
import com.qq.buy.history.BrowseHistoryBean;
import com.qq.buy.history.BrowseHistoryHelper;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class GoodsDetailsActivity extends GoodsSubActivity implements
		Handler.Callback {

	/**
	 * Message code for the local one-second tick; handleMessage reposts it with a 1000 ms delay,
	 * so exactly one tick chain runs while it is not stopped.
	 */
	protected static final int MSG_NEXT_SECOND = 123;

	/**
	 * Used as arg1, not as a message code: it tells handleMessage to drop every queued message of
	 * that kind instead of acting on it.
	 */
	protected static final int MSG_OBJ_STOP_TIMER = 5;

	/**
	 * Message code that makes handleMessage start a new GetTimeTask; GetTimeTask.onPostExecute
	 * posts it after each fetch.
	 */
	public static final int MSG_REQUEST_TIME = 145;

	/**
	 * 60,000 ms, so server time is synchronized again once a minute while the clock runs.
	 */
	protected static final int REQUEST_TIME_INTERVAL = 60 * 1000;

	/**
	 * Last attempted action, 0 for cart and 1 for favorite, so onActivityResult can repeat it
	 * after RESULT_OK.
	 */
	private int cartOrFavorate = 0;

	/**
	 * Each task is kept in a field so clearWorkTask can cancel it before it is restarted and in
	 * onDestroy.
	 */
	private AsyncTask<String, Integer, GoodsDetailsJsonResult> goodsDetailsTask;

	private AsyncTask<String, Integer, GoodsDetailsJsonResult> goodsDetailsRefreshTask;

	private AsyncTask<String, Integer, GoodsPicsJsonResult> goodsSmallPicsTask;

	private AsyncTask<String, Integer, GoodsGoodRateJsonResult> goodsGoodRateTask;

	private AsyncTask<String, Integer, CollocationJsonResult> collocationTask;

	private AsyncTask<String, Integer, String> addFavoriteTask;

	private AsyncTask<String, Integer, String> addCartTask;

	/**
	 * Kept as a field because setStockStatus detaches and reattaches it as the stock state
	 * changes.
	 */
	private View.OnClickListener addCartListener;

	/**
	 * Created once in refreshFromIntent with this activity as its callback, so ticks run in
	 * handleMessage on the thread that created it.
	 */
	protected Handler mClockHandler;

	protected GetTimeTask mGetTimeTask;

	/**
	 * Server time, treated as seconds: each tick adds 1 and the round-trip correction is in
	 * seconds; 0 means not yet known.
	 */
	protected volatile long mCurrentTime = 0;

	/**
	 * Set by stopClockTimer; refreshGoodsDetailsTitle clears it and restarts the clock when a
	 * promotion is in progress again.
	 */
	private volatile boolean mClockStopped = false;

	protected BrowseHistoryHelper browseHistoryHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_details);
		context = this;
		initBackButton();
		browseHistoryHelper = new BrowseHistoryHelper(this);
		// Shares its setup with onNewIntent, so one instance can switch to a new item in place.
		refreshFromIntent(getIntent());
	}

	protected void refreshFromIntent(Intent intent) {
		// 初始化
		initClear();
		// Null on the first call, because initGoodsInfo binds it later.
		if (goodsDetailsSku != null)
			goodsDetailsSku.refresh(); // the previous item's sku rows

		// A missing or invalid code closes the screen before any task or timer starts.
		if (!initParam(intent)) {
			finish();
			return;
		}
		mClockStopped = false;
		// Pending messages from the previous item are removed so a reused activity keeps a single
		// tick chain; otherwise the clock would advance twice per second.
		if (mClockHandler == null)
			mClockHandler = new Handler(this);
		else {
			mClockHandler.removeMessages(MSG_NEXT_SECOND);
			mClockHandler.removeMessages(MSG_OBJ_STOP_TIMER);
			mClockHandler.removeMessages(MSG_REQUEST_TIME);
		}
		setPicQuality();
		initGoodsInfo();
		Message newMsg = mClockHandler.obtainMessage(MSG_NEXT_SECOND);
		newMsg.arg1 = 0;
		mClockHandler.sendMessageDelayed(newMsg, 1000);

		View scrollView = findViewById(R.id.scrollView);
		// The same layout now shows another item, so it scrolls back to the top.
		scrollView.scrollTo(0, 0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		refreshFromIntent(intent);
	}

	@Override
	protected boolean initParam(Intent intent) {
		// Returns false for a null intent, null extras or a code rejected by Util.isItemCode.
		if (intent == null)
			return false;
		Bundle bundle = intent.getExtras();
		if (bundle == null)
			return false;
		itemCode = bundle.getString("itemCode"); // 初始化sku的id

		this.isKeepSku = bundle.getBoolean("keepSku", false); // 是否持有当前的sku信息显示当前物品详情

		if (Util.isItemCode(itemCode)) {
			itemCode = itemCode.trim();
		} else {
			return false;
		}

		initAreaId(); // 获取默认区域id

		// refreshCurrSku later joins this 20-character prefix to a new 12-digit uppercase hex SKU
		// id, so a 32-character code is rebuilt with the same length.
		prefixItemCode = itemCode.substring(0, 20);
		skuId16 = itemCode.substring(itemCode.length() - 12,
				itemCode.length()); // 16进制的skuId
		return true;
	}

	@Override
	protected void initGoodsInfo() {
		// Binds the views first, because the tasks started at the end fill them.
		tShowBar = (TShowBar) findViewById(R.id.tShowBar);
		goodsDetailsTitle = (GoodsDetailsTitle) this
				.findViewById(R.id.goodsDetailsTitle);
		goodsDetailsSku = (GoodsDetailsSku) this
				.findViewById(R.id.goodsDetailsSku);

		goodsDetailsSku.initProvinceData(); // 初始化省份信息
		goodsDetailsButtons = (GoodsDetailsButtons) this
				.findViewById(R.id.goodsDetailsButtons);
		goodsDetailsCollocation = (GoodsDetailsCollocation) this
				.findViewById(R.id.goodsDetailsCollocation);
		goodsDetailsAction = (GoodsDetailsAction) this
				.findViewById(R.id.goodsDetailsAction);
		addCart = (Button) this.findViewById(R.id.addCart);

		topCartBtn = (ImageButton) this.findViewById(R.id.topCartBtn);
		cmdyNumView = (CountImageView) this.findViewById(R.id.counter);
		itemImageView = (ImageView) this.findViewById(R.id.anim_image);
		super.initViews();

		if (goodsDetailsButtons != null)
			goodsDetailsButtons.setVisibility(View.GONE);

		addCartListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks rejected by Util.isFastDoubleClick with a 1000 ms window are ignored, so
				// a double tap adds once.
				if (!Util.isFastDoubleClick(1000))
					addCart();
			}
		};
		addCart.setOnClickListener(addCartListener);

		topCartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		cmdyNumView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// 向服务器获取当前服务器系统时间
		requestTime();

		// 执行获取GoodsDetailsTask
		goodsDetailsTask = new GoodsDetailsTask().execute();
		goodsSmallPicsTask = new GoodsSmallPicsTask().execute();
	}

	protected void requestTime() {
		// 取消上一次请求，添加新的计时方式
		if (mGetTimeTask != null
				&& mGetTimeTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetTimeTask.cancel(true); // 取消上一次请求
		}
		mGetTimeTask = new GetTimeTask();
		mGetTimeTask.execute();
	}

	@Override
	protected void goodsDetailsHandler(GoodsDetailsJsonResult result) {
		// A null result keeps the previous spuPo and SKUs; with no spuPo at all the item is shown
		// as sold out.
		if (result != null) {
			spuPo = result.spuPo;
			skuPos = result.skuPos;
			currentViewSkuPo = result.currentViewSkuPo;
		}

		if (spuPo == null) {
			setStockStatus("1", "");
			return;
		}

		// This cooperator id only decides whether the shan view is shown; zheng and huan are
		// visible either way.
		if ("855006089".equals(spuPo.getCooperatorId())) {
			findViewById(R.id.zheng).setVisibility(View.VISIBLE);
			findViewById(R.id.shan).setVisibility(View.VISIBLE);
			findViewById(R.id.huan).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.zheng).setVisibility(View.VISIBLE);
			findViewById(R.id.shan).setVisibility(View.GONE);
			findViewById(R.id.huan).setVisibility(View.VISIBLE);
		}

		// When the current SKU changed, refreshCurrSku also rebuilds the item code and reloads
		// pictures; otherwise the same info, collocation and rating steps run here without those.
		final boolean isCurrSkuChanged = selectCurrentViewSku();
		if (currentViewSkuPo == null) {
			setStockStatus("1", "");
		} else {

			if (isCurrSkuChanged)
				refreshCurrSku();
			else {

				initCurrentViewSkuInfos();
				// 获取组合购买商品
				setGoodsCollocations();

				clearWorkTask(goodsGoodRateTask);
				goodsGoodRateTask = new GoodsGoodRateTask().execute();
			}

			goodsDetailsAction.setProperties(spuPo);
			initSkuInfos();// 初始化销售信息
			// 载入相似商品列表
			getRecommendation(itemCode, currentViewSkuPo.cooperatorSubAccountId,
					this.areaId);
		}
	}

	@Override
	protected void goodsDetailsRefreshHandler(GoodsDetailsJsonResult result) {
		// Unlike goodsDetailsHandler, it neither calls selectCurrentViewSku nor rebuilds the SKU
		// list or ratings; it only sets the current SKU on the selector.
		if (result != null) {
			spuPo = result.spuPo;
			skuPos = result.skuPos;
			currentViewSkuPo = result.currentViewSkuPo;
		}

		if (currentViewSkuPo == null) {
			setStockStatus("1", "");
		} else {

			initCurrentViewSkuInfos();
			// 获取组合购买商品
			setGoodsCollocations();

			goodsDetailsAction.setProperties(spuPo);
			goodsDetailsSku.setSku(currentViewSkuPo);
			// 载入相似商品列表
			getRecommendation(itemCode,
					currentViewSkuPo.cooperatorSubAccountId, this.areaId);
		}
	}
	
	@Override
	protected void goodsCollocationHandler(CollocationJsonResult result) {
		// 获取赠品和组合包
		if (result != null && result.isSucceed()) {
			gifts = result.giftList;
			packages = result.packageList;
			// 设置组合购买
			goodsDetailsCollocation.initGifts(gifts, asyncImageLoader);
			goodsDetailsCollocation.initPackages(packages);
		} else {
			goodsDetailsCollocation.setVisibility(View.GONE);
		}
	}

	/*
	 * 重新设置促销信息、价格
	 */
	protected synchronized void refreshGoodsDetailsTitle() {

		// showPrice evaluates the promotion at mCurrentTime. Statuses 0, 1 and any other value
		// show prices 0 and 1 without the arrow, and all but 0 also stop the clock. Status 2 shows
		// the promotion and a countdown; with endTime 1000 and mCurrentTime 940, setRemainTime
		// gets 60.
		if (currentViewSkuPo != null) {

			PriceOutterPo priceOutPo = currentViewSkuPo.showPrice(mCurrentTime);

			/*
			 * 状态0：显示默认价格，隐藏箭头
			 */
			switch (priceOutPo.getStatus()) {
			case 0:
				goodsDetailsTitle.setPrice(null, priceOutPo.getPrices().get(0)
						.getPrice(), priceOutPo.getPrices().get(1).getPrice());
				goodsDetailsTitle.setToggleArrowVisible(false);
				break;
			/*
			 * 活动已经结束，显示QQ价格、
			 */
			case 1:
				goodsDetailsTitle.setPrice(null, priceOutPo.getPrices().get(0)
						.getPrice(), priceOutPo.getPrices().get(1).getPrice());
				goodsDetailsTitle.setToggleArrowVisible(false);
				stopClockTimer();

				break;
			/*
			 * 活动进行中
			 */
			case 2:
				goodsDetailsTitle.setPrice(priceOutPo.getPrices().get(0)
						.getPrice(), priceOutPo.getPrices().get(1).getPrice(),
						Util.getCurrency(currentViewSkuPo.referPrice));
				goodsDetailsTitle
						.setPromString(currentViewSkuPo.promotion.promotionStr);
				int remind = (int) (currentViewSkuPo.promotion.endTime - mCurrentTime);
				goodsDetailsTitle.setRemainTime(remind);
				goodsDetailsTitle.setToggleArrowVisible(true);
				// The flag is cleared before the tick and time request are restarted, so later
				// ticks in status 2 do not post a second chain.
				if (mClockStopped) {
					mClockStopped = false;
					Message tickMsg = mClockHandler.obtainMessage(MSG_NEXT_SECOND);
					tickMsg.arg1 = 0;
					mClockHandler.sendMessageDelayed(tickMsg, 1000);
					requestTime();
				}

				break;
			default:
				goodsDetailsTitle.setPrice(null, priceOutPo.getPrices().get(0)
						.getPrice(), priceOutPo.getPrices().get(1).getPrice());
				goodsDetailsTitle.setToggleArrowVisible(false);
				stopClockTimer();
				break;
			}
		}// if (currentViewSkuPo != null)
	}

	private void initCurrentViewSkuInfos() {
		// Any exception while reading the SKU falls back to the sold-out display.
		try {
			final String skuTitle = currentViewSkuPo.title;
			goodsDetailsTitle.setTitle(skuTitle);

			refreshGoodsDetailsTitle();

			int realNum = 0;
			// Only the first stock entry counts; without stock the selector's maximum quantity is
			// 0.
			if (GoodConstant.existStock(currentViewSkuPo)) {
				realNum = currentViewSkuPo.stocks.get(0).realNum;
			}
			goodsDetailsSku.setMaxNum(realNum);

			setStockStatus(currentViewSkuPo.state, currentViewSkuPo.saleAttrDesc);
		} catch (Exception e) {
			setStockStatus("1", "");
		}
	}

	/**
	 * 设置组合购买
	 */
	private void setGoodsCollocations() {
		final String propertyName = currentViewSkuPo.propertyName;
		// Collocations are loaded only when propertyName contains "68". Old gifts, packages,
		// selections and the pending task are cleared first, so the new results do not mix with
		// the previous SKU's.
		if (!StringUtils.isEmpty(propertyName)
				&& propertyName.contains("68")) {
			goodsDetailsCollocation.setVisibility(View.VISIBLE);

			clearWorkTask(collocationTask);
			if (gifts != null)
				gifts.clear();
			if (packages != null)
				packages.clear();
			selectedPkgs.clear(); // 清除上次选中的 组合购买信息
			goodsDetailsCollocation
					.setUpPackages(selectedPkgs, asyncImageLoader);
			collocationTask = new GoodsCollocationTask().execute();
		} else {
			goodsDetailsCollocation.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化销售属性信息
	 */
	public synchronized void initSkuInfos() {

		goodsDetailsSku.initSku(skuPos); // 保存有多少个SKU
		goodsDetailsSku.setSku(currentViewSkuPo); // 保存当前页面SKU
		goodsDetailsSku.setAddress(areaId); // 保存地区ID

		// The callback keeps SKU and province changes from the selector in step with this
		// activity's state and tasks.
		goodsDetailsSku.setCallback(new GoodsDetailsSkuCallBack() {
			@Override
			public synchronized void refresh(String attr) {

				// The first SKU whose saleAttrDesc equals attr becomes current; with no match the
				// item shows as sold out, labelled with attr.
				for (SkuPo skuPo : skuPos) {
					if (skuPo.saleAttrDesc.equals(attr)) {
						currentViewSkuPo = skuPo;
						refreshCurrSku();
						return;
					}
				}
				setStockStatus("1", attr);
			}

			@Override
			public void handler() {
			}

			@Override
			public void getProvice(String proId) {
				// Acts only when the province really changes: it stores it, cancels both detail
				// tasks, resets the gallery to the first image and reloads the details.
				if (!areaId.equals(proId)) {
					areaId = proId;
					LastSelectRegionIdStorageUtils.writeToSp(context, areaId);

					clearWorkTask(goodsDetailsTask);
					clearWorkTask(goodsDetailsRefreshTask);

					if (imageViews.size() > 0) {
						tShowBar.setSelection(0);
					}

					goodsDetailsRefreshTask = new GoodsDetailsRefreshTask()
							.execute();
				}
			}
		});
	}

	/**
	 * 刷新当前sku 主要是因为当前sku已经被改变，后面的一系列操作都以这个sku为基准
	 */
	private synchronized void refreshCurrSku() {

		// The id must be a decimal number. Id "255" becomes "ff", is padded to "0000000000ff", is
		// uppercased to "0000000000FF" and is appended to prefixItemCode.
		skuId16 = Long.toHexString(Long.parseLong(currentViewSkuPo.id));

		final int length = skuId16.length();
		for (int i = 0; i < 12 - length; i++)
			skuId16 = "0" + skuId16;
		skuId16 = skuId16.toUpperCase();
		itemCode = prefixItemCode + skuId16;

		clearWorkTask(goodsSmallPicsTask);
		goodsSmallPicsTask = new GoodsSmallPicsTask().execute();

		initCurrentViewSkuInfos();
		// 获取组合购买商品
		setGoodsCollocations();

		clearWorkTask(goodsGoodRateTask);
		goodsGoodRateTask = new GoodsGoodRateTask().execute();

	}

	/**
	 * 设置库存状态信息
	 * 
	 * @param state
	 *            是否有库存
	 * @param attr
	 *            当前商品属性
	 */
	private void setStockStatus(String state, String attr) {
		// Turns "color:red|size:L" into "red、L", stopping at the first segment without exactly one
		// colon. An empty attr yields an empty label, so the text is just " 已售完".
		String[] arrs = attr.split("\\|");
		String re = "";
		for (String arr : arrs) {
			if (arr.split("\\:").length == 2)
				re += "、" + arr.split("\\:")[1];
			else
				break;
		}

		if (re.startsWith("、"))
			re = re.substring(1, re.length());
		// Only state "0" enables buying; any other state removes the click listener, caps the
		// quantity at 0 and drops every collocation choice.
		if ("0".equals(state)) {
			goodsDetailsSku.setSkuResult("现货，下单即发货");
			addCart.setVisibility(View.VISIBLE);
			addCart.setBackgroundResource(android.R.drawable.btn_default);
			addCart.setOnClickListener(addCartListener);
		} else {
			goodsDetailsSku.setSkuResult(re + " 已售完");
			goodsDetailsSku.setMaxNum(0);
			addCart.setBackgroundResource(R.drawable.add_cart_disable);
			addCart.setOnClickListener(null);

			// 清除赠品数据
			if (gifts != null && gifts.size() > 0) {
				gifts.clear();
			}
			// 清除套餐数据
			if (packages != null && packages.size() > 0) {
				packages.clear();
			}
			if (selectedPkgs != null && selectedPkgs.size() > 0) {
				selectedPkgs.clear(); // 清除上次选中的 组合购买信息
			}
			goodsDetailsCollocation.setVisibility(View.GONE);
		}

	}

	/**
	 * 如果用户从登陆界面进入至此，则在返回成功（RESULT_OK）的时候，继承用户点击。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This switches on resultCode; 11 is a custom result code whose data carries the edited
		// package list.
		switch (resultCode) {
		case RESULT_OK:
			// OK from the package screen (request 10) means it has added to the cart itself.
			if (requestCode == GoodConstant.REQUEST_CODE_SELECT_PACKAGE)
				break;
			// This repeats the action that was interrupted, such as by a login screen.
			if (cartOrFavorate == 0)
				addCart();
			else
				addFavorite();
			break;
		case 11:
			// 刷新PKG
			refreshPkgOnIntent(data);
			break;
		}
	}

	/**
	 * 添加购物车
	 */
	private void addCart() {
		cartOrFavorate = 0;
		CartListItem cartItem = new CartListItem();
		try {
			cartItem.setRegion(Integer.parseInt(goodsDetailsSku.getProvice()));
			cartItem.setCommodityId(itemCode);
			cartItem.setStockAtrr(currentViewSkuPo.saleAttr);
			cartItem.setNum(goodsDetailsSku.getNum());
		} catch (Exception e) {
			return;
		}

		// All gifts are sent, but only the packages the user selected; pkgNum counts the selected
		// packages only.
		final List<CollocationPo> giftsAndPkgs = new ArrayList<CollocationPo>();
		if (gifts != null && gifts.size() > 0)
			giftsAndPkgs.addAll(gifts);
		if (selectedPkgs != null && selectedPkgs.size() > 0) {
			giftsAndPkgs.addAll(selectedPkgs);
			cartItem.setPkgNum(selectedPkgs.size());
		}

		if (giftsAndPkgs != null && giftsAndPkgs.size() > 0) {
			String reId = "";
			String reType = "";
			String reCid = "";
			String reAttr = "";
			String reNum = "";
			int i = 0;

			// This builds comma-joined parallel lists. Null entries are skipped and i counts only
			// those added, so the commas stay aligned. Ids 7 and 9 give reId "7,9" and reNum
			// "1,1", a quantity of 1 each.
			for (CollocationPo cPo : giftsAndPkgs) {
				if (cPo == null)
					continue;
				if (i == 0) {
					reId += cPo.id;
					reType += cPo.type;
					reCid += cPo.itemCode;
					reAttr += cPo.skuSaleAttr;
					reNum += "1";
				} else {
					reId += "," + cPo.id;
					reType += "," + cPo.type;
					reCid += "," + cPo.itemCode;
					reAttr += "," + cPo.skuSaleAttr;
					reNum += ",1";
				}
				i++;
			}
			cartItem.setWithCollocation(true);
			cartItem.setReId(reId);
			cartItem.setReType(reType);
			cartItem.setReCid(reCid);
			cartItem.setReAttr(reAttr);
			cartItem.setReNum(reNum);
		}
		addCartTask = new AddCartTask(cartItem).execute();
	}

	/**
	 * 收藏
	 */
	private void addFavorite() {
		cartOrFavorate = 1;
		// cartOrFavorate is set first so onActivityResult can repeat the favorite after a
		// successful return.
		addFavoriteTask = new AddFavoriteTask().execute();
	}

	/*
	 * 刷新组合购买及图片信息
	 */
	private void refreshPkgOnIntent(Intent data) {
		if (data != null) {
			// The package list is replaced with the returned one, and selectedPkgs is rebuilt from
			// each entry's isSelected flag.
			Serializable extra = data.getSerializableExtra("PackageList");
			packages = (ArrayList<CollocationPo>) extra;
			selectedPkgs.clear(); // 对数组数据更新
			if (packages != null) {
				for (CollocationPo collocationPo : packages) {
					if (collocationPo.isSelected)
						selectedPkgs.add(collocationPo);
				}
			}

			goodsDetailsCollocation.setUpPackages(selectedPkgs, asyncImageLoader);
		}
	}

	@Override
	protected void onPause() {
		// History is written only once a SKU is loaded; qqPrice is set only when stock exists.
		if (browseHistoryHelper != null && currentViewSkuPo != null) {
			BrowseHistoryBean historyBean = new BrowseHistoryBean();
			historyBean.itemCode = itemCode;

			historyBean.itemTitle = currentViewSkuPo.title;
			historyBean.saleAttrDesc = currentViewSkuPo.saleAttrDesc;
			historyBean.imgUrl = currentViewSkuPo.mainLogoUrl120x120;
			historyBean.lastModifyTime = System.currentTimeMillis();

			// 设置初始化价格
			if (GoodConstant.existStock(currentViewSkuPo))
				historyBean.qqPrice = currentViewSkuPo.stocks.get(0).price;

			// 历史记录
			historyBean.itemType = "1";

			browseHistoryHelper.saveGoodInfoToDB(historyBean);
		}

		super.onPause();
	}

	protected void stopClockTimer() {
		if (mClockHandler != null) {
			// Both stop markers go to the front of the queue, so they run before any pending tick
			// or time request; handleMessage then removes the rest of each kind.
			Message msg = mClockHandler.obtainMessage(MSG_REQUEST_TIME);
			msg.arg1 = MSG_OBJ_STOP_TIMER;
			mClockHandler.sendMessageAtFrontOfQueue(msg);

			msg = mClockHandler.obtainMessage(MSG_NEXT_SECOND);
			msg.arg1 = MSG_OBJ_STOP_TIMER;
			mClockHandler.sendMessageAtFrontOfQueue(msg);
			mClockStopped = true;
		}
	}

	@Override
	public void onDestroy() {
		// Timers and tasks are stopped before super.onDestroy so no callback updates views of a
		// destroyed screen.
		if (mGalleryAdapter != null) {
			mGalleryAdapter.destroy();
		}
		stopClockTimer();
		clearTask();
		unloadAnimation();
		super.onDestroy();
	}

	private void clearTask() {
		clearWorkTask(goodsDetailsTask);
		clearWorkTask(goodsDetailsRefreshTask);
		clearWorkTask(goodsSmallPicsTask);
		clearWorkTask(goodsGoodRateTask);
		clearWorkTask(collocationTask);
		clearWorkTask(addFavoriteTask);
		clearWorkTask(addCartTask);
		clearWorkTask(mGetTimeTask);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// 接收请求服务器时间消息
		if (msg.what == MSG_REQUEST_TIME) {
			// Handler.dispatchMessage calls this callback first, and returning false lets the
			// Handler's own handleMessage run too.
			if (msg.arg1 == MSG_OBJ_STOP_TIMER) {
				// 如果停止定时，从队列中移除该消息
				mClockHandler.removeMessages(MSG_REQUEST_TIME);
			} else {
				// 向服务器请求时间
				requestTime();
			}
		}
		// 接收本地时间刷新消息
		else if (msg.what == MSG_NEXT_SECOND) {
			if (msg.arg1 == MSG_OBJ_STOP_TIMER) {
				// 如果停止定时，从队列中移除该消息
				mClockHandler.removeMessages(MSG_NEXT_SECOND);
			} else {
				// The clock advances only after a successful server time fetch; until then prices
				// are evaluated at time 0.
				if (mCurrentTime > 0)
					mCurrentTime = mCurrentTime + 1;

				refreshGoodsDetailsTitle();

				// 添加新消息至队列
				Message newMsg = mClockHandler.obtainMessage(MSG_NEXT_SECOND);
				newMsg.arg1 = 0;
				mClockHandler.sendMessageDelayed(newMsg, 1000);
			}
		}
		return false;
	}

	/**
	 * Fetches server time in the background without a progress dialog and keeps the per-minute
	 * refresh chain going.
	 */
	protected class GetTimeTask extends AsyncTaskWithProgress {

		protected GetTimeTask() {
			super(GoodsDetailsActivity.this, false);
		}

		@Override
		protected Object doInBackground(Object... params) {
			final long clientRequestTime = Calendar.getInstance().getTimeInMillis();
			final StringBuilder timeURL = new StringBuilder();
			timeURL.append(app.getEnv().getServerUrl());
			timeURL.append("snapup/getTime.xhtml");

			timeURL.append("?mk=").append(GoodsDetailsActivity.this.getMk());
			timeURL.append("&uk=").append(GoodsDetailsActivity.this.getUk());

			final JSONObject jsonObj = HttpUtils.downloadJsonByGet(
					GoodsDetailsActivity.this, timeURL.toString());
			if (jsonObj == null)
			{
				// This returns 0 for no JSON, a nonzero errCode or any exception; onPostExecute
				// treats 0 as unknown.
				return 0L;
			}

			try {
				final long clientResponseTime = Calendar.getInstance()
						.getTimeInMillis();
				// Integer seconds: a request at 10,000 ms and a response at 12,500 ms give 2, so 1
				// is added to serviceTime.
				long during = ((clientResponseTime - clientRequestTime) / 1000L);
				if ((jsonObj.getInt("errCode")) == 0) {
					long time = jsonObj.getJSONObject("data").getLong(
							"serviceTime");
					// 加上一半的网络往返耗时
					time = time + (during / 2);
					return time;
				} else {
					return 0L;
				}
			} catch (final Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return 0L;
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			final long time = (Long) result;
			// Only a positive time that differs from the current one replaces mCurrentTime and
			// redraws the title.
			if (time > 0) {
				if (mCurrentTime != time) {
					mCurrentTime = time;
					refreshGoodsDetailsTitle();
				}
			}
			// The next request is scheduled even after a failure, so a failed fetch is retried
			// after REQUEST_TIME_INTERVAL.
			Message newMsg = mClockHandler.obtainMessage(MSG_REQUEST_TIME);
			newMsg.arg1 = 0;
			mClockHandler.sendMessageDelayed(newMsg, REQUEST_TIME_INTERVAL);
		}
	}

}
