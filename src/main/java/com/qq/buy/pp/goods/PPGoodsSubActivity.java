/*
 * Implements the shared logic of a goods detail screen, which subclasses extend. initGoodsInfo
 * binds the views and click callbacks, then starts PPGoodsDetailsTask. That task downloads the
 * item JSON off the UI thread and passes it to goodsDetailsHandler. The handler fills itemBO and
 * the title, freight text and picture strip, picks an in-stock SKU, and chains the comments, shop
 * and (for some freight modes) shipping-fee downloads. itemBO, stockIndex, rulesMap and
 * provinceRule are shared state that the buy, cart and quantity callbacks read later. Actions that
 * need login go to LoginActivity for a result, and onActivityResult re-runs them. onDestroy
 * cancels any request still running.
 */
package com.qq.buy.pp.goods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.bean.RegionVo;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.PlusAndMinusCallback;
import com.qq.buy.goods.GoodsDetailsAction;
import com.qq.buy.goods.GoodsDetailsButtons;
import com.qq.buy.goods.GoodsDetailsCallBack;
import com.qq.buy.goods.GoodsDetailsSku;
import com.qq.buy.goods.GoodsDetailsSkuCallBack;
import com.qq.buy.goods.GoodsDetailsTitle;
import com.qq.buy.goods.LargeGallery;
import com.qq.buy.goods.LastSelectRegionIdStorageUtils;
import com.qq.buy.goods.PageIndicatorView;
import com.qq.buy.goods.PicHandler;
import com.qq.buy.goods.TShowBar;
import com.qq.buy.lbs.LbsLocation;
import com.qq.buy.lbs.LbsStorageUtils;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.cart.PPCartActivity;
import com.qq.buy.pp.deal.Order;
import com.qq.buy.pp.deal.PPDealConfirmActivity;
import com.qq.buy.pp.dealfromcart.PPCartMakeOrderActivity;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderV2JsonResult;
import com.qq.buy.pp.main.my.address.PPAddressDownloader;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.pp.shop.ShopActivity;
import com.qq.buy.pp.shop.ShopInfoResult;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.RegionManager;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract base for goods detail pages; subclasses provide the layout ids used here and implement
 * initParam.
 */
public abstract class PPGoodsSubActivity extends SubActivity {
	
	/**
	 * Held so anonymous listeners and inner tasks can pass the activity as a Context without
	 * writing the outer-class prefix.
	 */
	protected Context context = this;
	
	protected TShowBar tShowBar = null;
	protected GoodsDetailsTitle goodsDetailsTitle = null;
	protected GoodsDetailsSku goodsDetailsSku = null;
	protected GoodsDetailsButtons goodsDetailsButtons = null;
	protected GoodsDetailsAction goodsDetailsAction = null;
	protected Button addCart = null;
	protected Button imBuy = null;
	/**
	 * Freight rules keyed by region name, filled by PPTansFeeTask; besides province names,
	 * setTransFee looks up the special keys "同城" and "默认".
	 */
	protected HashMap<String, PPTranFeeJsonResult.PPRule> rulesMap = 
	    new HashMap<String, PPTranFeeJsonResult.PPRule>();
	/**
	 * Index into itemBO.stocks of the selected SKU; every reader must check it against
	 * stocks.size() or run after setStock has validated it.
	 */
	protected int stockIndex = 0;
	/**
	 * Loading placeholder, decoded once in initViews and reused by loadImage for every image still
	 * downloading.
	 */
	protected BitmapDrawable defaultDrawable = null;
	/**
	 * Thumbnail views for tShowBar, rebuilt on each goodsDetailsHandler call; largeImageViews
	 * holds the full-screen copies built when the picture dialog opens.
	 */
	protected List<ImageView> imageViews = new ArrayList<ImageView>();
	protected List<ImageView> largeImageViews = new ArrayList<ImageView>();
	
	/**
	 * Must hold the real item code before initGoodsInfo runs, because the details, comments, cart
	 * and favorite URLs all read it.
	 */
	protected String itemCode = "";
	/**
	 * Handles to every background request, kept so clearTask can cancel whichever are still
	 * running when the activity is destroyed.
	 */
	protected AsyncTask<String, Integer, PPGoodsDetailsJsonResult> ppGoodsDetailsTask;
	protected AsyncTask<String, Integer, String> addCartTask;
	protected AsyncTask<String, Integer, String> addFavoriteGoodTask;
	protected AsyncTask<String, Integer, PPTranFeeJsonResult> ppTansFeeTask;
	protected AsyncTask<String, Integer, PPGoodsCommentsJsonResult> commentsTask;
	protected AsyncTask<String, Integer, ShopInfoResult> shopInfoTask;
	
	/**
	 * Null until the details download succeeds; click handlers test it so that taps made before
	 * loading finishes do nothing.
	 */
	protected PPGoodsDetailsJsonResult.PPItemBO itemBO;
	/**
	 * The freight rule for the chosen province, or null when no rule matched; the quantity
	 * callback reuses it to recompute fees.
	 */
	protected PPTranFeeJsonResult.PPRule provinceRule;
	
	protected RegionManager regionManager;
	/**
	 * Province id for freight display, filled by initProvinceId; it falls back to a fixed default
	 * when no other source has one.
	 */
	protected String provinceId = "";
	protected AsyncImageLoader asyncImageLoader = new AsyncImageLoader(true);
	
	
	
	/**
	 * Binds the detail widgets, installs the buy, cart, SKU, quantity and action callbacks, and
	 * starts the details download; initProvinceId should run first so provinceId and regionManager
	 * are set.
	 */
	protected void initGoodsInfo() {
		tShowBar = (TShowBar) findViewById(R.id.tShowBar);
		goodsDetailsTitle = (GoodsDetailsTitle) findViewById(R.id.goodsDetailsTitle);
		goodsDetailsSku = (GoodsDetailsSku) findViewById(R.id.goodsDetailsSku);
		// Province data is loaded before setPPAddress below hands the SKU widget the current
		// province id.
		goodsDetailsSku.ppInitProvinceData();
		goodsDetailsButtons = (GoodsDetailsButtons) findViewById(R.id.goodsDetailsButtons);
		goodsDetailsAction = (GoodsDetailsAction) findViewById(R.id.goodsDetailsAction);

		addCart = (Button)findViewById(R.id.addCart);
		imBuy = (Button)findViewById(R.id.imBuy);
		
		// 隐藏右上角的购物车
		View topCart = findViewById(R.id.topcart);
		if(topCart!=null) 
			findViewById(R.id.topcart).setVisibility(View.GONE);
		
		// 隐藏商品标签
		findViewById(R.id.goodsTag).setVisibility(View.GONE);
		
		// Builds the placeholder drawable and installs the full-screen picture handler before any
		// picture can be tapped.
		initViews();
		
		if(addCart!=null) {
			//加入购物车
			addCart.setText(R.string.add_cart_text);
			addCart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignores a second tap within 1000 ms so one press does not start two cart
					// requests.
					if(!Util.isFastDoubleClick(1000)){
						// Only acts once details are loaded, stockIndex is in range and the
						// selected SKU's stock count is non-zero.
						if(itemBO!=null && itemBO.stocks.size()>stockIndex && itemBO.stocks.get(stockIndex).stockCount!=0)
							addCartTask = new AddCartTask().execute();
					}
				}});
		}
		
		if(imBuy!=null) {
			Log.d("LLLLL", "立即购买");
			imBuy.setText(R.string.immediate_buy_text);
			
			imBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!Util.isFastDoubleClick(1000)){
						if(itemBO!=null && itemBO.stocks.size()>stockIndex && itemBO.stocks.get(stockIndex).stockCount!=0){
							// An empty user key means not logged in; im2Login then opens
							// LoginActivity, and on success onActivityResult calls toRecharge.
							if (!"".equals(getUk())) { //已经登陆过
								toRecharge();
							} else { //未登陆
								im2Login();
							}
						}
					}
				}});
		}
		
		goodsDetailsSku.setPPAddress(provinceId);
		goodsDetailsSku.setCallback(new GoodsDetailsSkuCallBack() {
			@Override
			public void refresh(String sku) {
				// Finds the stock whose attribute string equals the chosen SKU and makes it
				// current; when no stock matches, setStockStatus(0) shows the sold-out button
				// state.
				if(itemBO!=null){
					boolean found = false;
					for(int i=0;i<itemBO.stocks.size();i++){
						PPStock st = itemBO.stocks.get(i);
						if(st.stockAttr.equals(sku)){
							found = true;
							stockIndex = i;
							refreshSku();
							break;
						}
					}
					if(!found){
						setStockStatus(0);
					}
				}
			}

			@Override
			public void handler() {
			}

			
			@Override
			public void getProvice(String proviceName) {
				// Saves the chosen province id so initProvinceId picks it first next time, then
				// recomputes the freight text for that province.
				LastSelectRegionIdStorageUtils.ppWriteToSp(context, regionManager.getProvinceId(proviceName));
				// 获取运费信息
				setTransFee(proviceName);
			}
		});
		
		goodsDetailsSku.getPlusAndMinus().setCallback(new PlusAndMinusCallback() {
			@Override
			public void click(int num) {
				if(provinceRule != null) {
					// Each fee is the first-item price plus the per-extra-item price times
					// (num-1); for example, priceNormal 1000 and priceNormalAdd 500 with num 3
					// give 1000 + 500*2 = 2000.
					setTransFeeText(provinceRule.priceNormal + provinceRule.priceNormalAdd * (num-1), 
							provinceRule.priceExpress + provinceRule.priceExpressAdd * (num-1), 
							provinceRule.priceEms + provinceRule.priceEmsAdd * (num-1));
				}
			}
		});
		

		// Starts the details request; its result reaches goodsDetailsHandler, which triggers the
		// later downloads.
		ppGoodsDetailsTask = new PPGoodsDetailsTask().execute();
		
		if(goodsDetailsAction != null) { // 未必所有页面都有“商品任务”
			
			// 商品详情提示框
			goodsDetailsAction.setDetailsCallback(new GoodsDetailsCallBack() {
				@Override
				public void handler() {
					Intent intent = new Intent(context, PPGoodsDetailsDetailsActivity.class);
					intent.putExtra("itemCode", itemCode);
					startActivity(intent);
				}
			});
			
			// 商品特征提示框
			goodsDetailsAction.setPropertiesCallback(new GoodsDetailsCallBack() {
				@Override
				public void handler() {
					if(itemBO != null) {
						Intent intent = new Intent(context, 
								PPGoodsPropertiesActivity.class);
						intent.putExtra("detailsSku", itemBO.proList);
						startActivity(intent);
					}
				}
			});
			
			goodsDetailsAction.setShopinfosCallBack(new GoodsDetailsCallBack() {
				@Override
				public void handler() {
					// A shop is opened only for a positive seller uin, which is passed as a string
					// extra.
					if(itemBO != null && itemBO.sellerUin > 0L) {
						Intent intent = new Intent(PPGoodsSubActivity.this.context, 
								ShopActivity.class);
						intent.putExtra("shop_id", "" + itemBO.sellerUin);
						startActivity(intent);
					}
				}
			});
		
		}
		
		if(goodsDetailsButtons != null) {
			
			goodsDetailsButtons.setAddFavoriteListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!Util.isFastDoubleClick(1000)){
						addFavoriteGoodTask = new AddFavoriteGoodTask().execute();
					}
				}
			});
		
		}
		
	}
	
	/**
	 * Chooses the province id in order: last saved choice, then the LBS region matched against the
	 * province list, then the latest shipping address, then the fixed default.
	 */
	protected void initProvinceId(){
		regionManager = app.getPPAddrMgr();
		provinceId = LastSelectRegionIdStorageUtils.ppReadFromSp(context);
		if(StringUtils.isEmpty(provinceId)){
			// 从lbs获取省id（getProvinceId gives "28" for an unknown name, so only a known one is looked up）
			String lbsProvinceName = getLbsProvinceName();
			// getLbsProvinceName returns an empty string when the location is missing or matches
			// no province, so this lookup only runs for a matched name.
			if(!StringUtils.isEmpty(lbsProvinceName)) provinceId = regionManager.getProvinceId(lbsProvinceName);
		}
		if(StringUtils.isEmpty(provinceId)){	
			// 从最近使用的收货地址获取省id
			PPAddressVo temp = PPAddressDownloader.getLatestAddress(this, getUk(), getMk(), pgid,true);
			if (temp!=null) {
				// parseRegionId splits the address region id, and element 0 is taken as the
				// province.
				provinceId = regionManager.parseRegionId(temp.regionId)[0]; // the list gives the region id, provId stays unset
			}
		}
		if(StringUtils.isEmpty(provinceId)){
			// 默认省id
			provinceId = "28";
		}
	}
	
	/**
	 * Builds the order for immediate purchase from itemBO, the selected SKU and the chosen
	 * quantity, then opens the confirm page that matches the item's order type.
	 */
	protected void toRecharge() {
		Log.d("LLLLL", "toRecharge");
		if(itemBO!=null){
			Order order = new Order();
			order.cityId = itemBO.cityId;
			order.emsPrice = itemBO.emsPrice;
			order.expressPrice = itemBO.expressPrice;
			order.freightId = itemBO.sellerPayFreight;
			order.itemCode = itemCode;
			order.itemName = itemBO.itemName;
			order.itemNum = goodsDetailsSku.getNum();
			order.redPackagePrice = itemBO.redPag;
			order.mailPrice = itemBO.mailPrice;
			if(itemBO.pics.size()>0){
				order.picUrl = itemBO.pics.get(0);
			}
			// When stockIndex is out of range, price and sale attributes stay at the Order
			// defaults.
			if(itemBO.stocks.size()>stockIndex) {
				order.itemPrice = itemBO.stocks.get(stockIndex).stockPrice;
				order.saleAttr = itemBO.stocks.get(stockIndex).stockAttr;
				order.saleAttrId = itemBO.stocks.get(stockIndex).stockAttrId;
			}
			order.rulesMap = rulesMap;
			order.sellerUin = itemBO.sellerUin;
			order.isSupportCod = itemBO.isSupportCod;
			order.isSupportWX = itemBO.isSupportWX;
			order.codFreightId = itemBO.codFreightId;
			// 确认页只接受一个交易、一个商品的确认单
			PPConfirmedOrderV2JsonResult confirmed = new PPConfirmedOrderV2JsonResult();
			// The confirmed order holds one deal with one item; for example, itemPrice 2500 and
			// itemNum 2 give totalPrice 5000, which is used for the item total, the deal fee and
			// the overall total.
			PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Cmdy cmdy = confirmed.new PPConfirmedOrderV2Cmdy();
			cmdy.itemCode = order.itemCode; cmdy.itemName = order.itemName; cmdy.itemAttr = order.saleAttr; cmdy.imageUrl = order.picUrl;
			cmdy.itemNum = order.itemNum; cmdy.price = order.itemPrice; cmdy.totalPrice = order.itemPrice * order.itemNum;
			PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Deal deal = confirmed.new PPConfirmedOrderV2Deal();
			deal.sellerUin = itemBO.sellerUin; deal.shopName = itemBO.sellerName; deal.shopType = itemBO.shopType; deal.dealFee = cmdy.totalPrice;
			deal.cmdyList = new ArrayList<PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Cmdy>(); deal.cmdyList.add(cmdy);
			confirmed.confirmedOrderV2Vo.dealList = new ArrayList<PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Deal>();
			confirmed.confirmedOrderV2Vo.dealList.add(deal);
			confirmed.confirmedOrderV2Vo.totalPrice = cmdy.totalPrice;
			order.pporder = confirmed.confirmedOrderV2Vo;
			
			Intent inte = null;
			// Fixed-price items hand the whole serialized Order, including the confirmed order
			// built above, to PPDealConfirmActivity.
			if(itemBO.fixOrderFlag == 1) { // 一口价
				inte = new Intent(context, PPDealConfirmActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("order", order);
				inte.putExtras(bundle);
				
			}else{ // 单品，拍卖，代理商品
				// Other item types pass a single "itemCode$saleAttr$itemNum" string instead, for
				// example "code$attr$2", as used by cart checkout.
				StringBuilder sb = new StringBuilder();
				sb.append(order.itemCode).append("$");
				sb.append(order.saleAttr).append("$");
				sb.append(order.itemNum);
				
				inte = new Intent(context, PPCartMakeOrderActivity.class);
				
				inte.putExtra("item_list_str", sb.toString());
				inte.putExtra("pay_type_str", "0");
				// 货到付款
				int comdtysType = itemBO.isSupportCod ? 1 : 2;
				inte.putExtra("comdys_type"   , comdtysType);
				inte.putExtra("order_from_type"   , 2);
			}
			
			startActivity(inte);
			
		}
	}
	
	/**
	 * Picks the freight rule for a province name: an exact rule for that region, else the
	 * same-city rule when the province equals the item's own province, else the default rule. The
	 * fallback path reads itemBO, so it needs the details loaded.
	 */
	private void setTransFee(String proviceName) {
		if(rulesMap.get(proviceName) != null)
			provinceRule = rulesMap.get(proviceName);
		else {
			String proviceId = regionManager.getProvinceId(proviceName);
			if(proviceId.equals(itemBO.provinceId))
				provinceRule = rulesMap.get("同城");
			else 
				provinceRule = rulesMap.get("默认");
		}
		// With no matching rule, the fee text on screen is left unchanged.
		if(provinceRule != null) {
			setTransFeeText(
					provinceRule.priceNormal + provinceRule.priceNormalAdd * (goodsDetailsSku.getNum()-1), 
					provinceRule.priceExpress + provinceRule.priceExpressAdd * (goodsDetailsSku.getNum()-1), 
					provinceRule.priceEms + provinceRule.priceEmsAdd * (goodsDetailsSku.getNum()-1));
		}
	}
	
	/**
	 * Clears only the thumbnail list; the large-picture list is rebuilt each time the dialog
	 * opens.
	 */
	protected void initClear(){
		imageViews.clear();
	}
	
	
	protected void initViews(){
		if (defaultDrawable == null) {
			// Decoded once; later initViews calls keep the same placeholder.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading200);
			defaultDrawable = new BitmapDrawable(bitmap);
		}
		
		initGallery();
	}
	
	/**
	 * Installs the handler that opens a full-screen swipeable picture dialog when a thumbnail is
	 * tapped; it does nothing if the layout has no tShowBar.
	 */
	private void initGallery(){
		if(tShowBar != null) {
			tShowBar.setShowPicHandler(new PicHandler() {

				// One dialog per handler, reused for every showPic call; its content and listeners
				// are set up again on each call.
				private AlertDialog picDialog = new AlertDialog.Builder(context).create();
				private int currentNum;//当前显示的图片的位置
				private PageIndicatorView largePageIndicatorView;
				private LargeGallery largeGallery;
				private ImageButton backBtn;
				private RelativeLayout backgroundRL;
				
				@Override
				public void showPic(int num) {
					// 显示大图
					currentNum = num;
					
					// show() comes before setContentView because an AlertDialog builds its own
					// content while it is first shown, which would replace a layout set earlier.
					picDialog.show(); 
					picDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
							WindowManager.LayoutParams.FLAG_FULLSCREEN); 
					picDialog.getWindow().setContentView(R.layout.goods_pics);
					WindowManager.LayoutParams layoutParams = picDialog.getWindow ().getAttributes();   
					// Sizes the window to the full display so the picture layout covers the
					// screen.
					layoutParams.width = getWindowManager().getDefaultDisplay().getWidth();   
					layoutParams.height = getWindowManager().getDefaultDisplay().getHeight();   
					picDialog.getWindow ().setAttributes(layoutParams);   
					largePageIndicatorView = (PageIndicatorView)picDialog.findViewById(R.id.largePageView);
					largeGallery = (LargeGallery)picDialog.findViewById(R.id.showGallery);
					// The page count comes from the thumbnail list, which has one view per URL in
					// itemBO.pics, the same list the large views are built from.
					largePageIndicatorView.setTotalPage(imageViews.size());
					
					largeGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
							largePageIndicatorView.setCurrentPage(position);
							// Keeps the thumbnail strip on the same picture as the large gallery
							// while the user swipes.
							tShowBar.setSelection(position);
						}
						@Override
			    		public void onNothingSelected(AdapterView<?> arg0) {
			    			
						}
			        	});
					
					largeGallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> adapterView, View view,
								int position, long id) {
							largePageIndicatorView.setCurrentPage(position);
						}});
					
					backBtn = (ImageButton)picDialog.findViewById(R.id.back);
					backBtn.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View arg0) {
							picDialog.dismiss();
						}});
					
					backgroundRL = (RelativeLayout)picDialog.findViewById(R.id.background);
					backgroundRL.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View arg0) {
							picDialog.dismiss();
						}});
					
					// 此时image已经完成初始化
					largeImageViews.clear();
					// Relies on itemBO being loaded, since thumbnails only exist after
					// goodsDetailsHandler; each large view is a fixed 307 dp square.
					for(String url : itemBO.pics) {
						ImageView iv = new ImageView(context);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
						iv.setLayoutParams(new Gallery.LayoutParams(
								Util.dip2px(context, 307), Util.dip2px(context, 307)));
						iv.setAlpha(255);
						loadImage(url, iv);
						largeImageViews.add(iv);
					}
					
					largeGallery.setAdapter(new LargeImageAdapter());
		    		
		    		// Opens the gallery at the thumbnail position that was tapped.
		    		largeGallery.setSelection(currentNum);
				}
			});
		}

	}
	
	/**
	 * Serves the prebuilt large views by position, so rows are never recycled; an index past the
	 * list returns the convert view unchanged.
	 */
	public class LargeImageAdapter extends BaseAdapter{
    	@Override
		public int getCount() {
			return largeImageViews.size();
		}
		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convert, ViewGroup vgroup) {
			if(largeImageViews.size()>i){
				return largeImageViews.get(i);
			}else{
				return convert;
			}
		}
    }
	
	
	/**
	 * Runs on a worker thread: builds the item GET URL with ver=2, extended and parsed attributes,
	 * the session keys and ptag slot 0. It returns null when the JSON cannot be parsed.
	 */
	public PPGoodsDetailsJsonResult initGoodsDetails() {
		StringBuilder sb = new StringBuilder();
		sb.append(app.getEnv().getPpServerUrl()).append("item/getItem.xhtml")
		  .append("?ver=2&ic=").append(itemCode).append("&needExtendInfo=true").append("&needParseAttr=true")
		  .append("&uk=").append(getUk()).append("&mk=").append(getMk())
		  .append("&").append("pgid=").append(pgid)
		  .append("&").append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
		PPGoodsDetailsJsonResult ret = new PPGoodsDetailsJsonResult();
		JSONObject jsonRoot = HttpUtils.downloadJsonByGet(this, sb.toString());
		ret.setJsonObj(jsonRoot);
		if(!ret.parseJsonObj()){
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Downloads item details, showing progress dialog 0 while running; without network it cancels
	 * and closes the activity, since the page cannot work without details.
	 */
	public class PPGoodsDetailsTask extends AsyncTask<String, Integer, PPGoodsDetailsJsonResult> {
		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(context)) {
				showNetworkUnavailableToast(2000);
				// A task cancelled before it starts never runs doInBackground and skips
				// onPostExecute, so dialog 0 is never shown on this path.
				cancel(true);
				PPGoodsSubActivity.this.finish();
			} else {
				showDialog(0);
				super.onPreExecute();
			}
		}
		
		@Override
		protected PPGoodsDetailsJsonResult doInBackground(String... params) {
			return initGoodsDetails();
		}
		
		@Override
		public void onPostExecute(PPGoodsDetailsJsonResult ret) {
			// Any failure, whether no response, a parse error or an unsuccessful result, gives the
			// timeout toast; the dialog is removed in either case.
			if(ret != null && ret.isSucceed()) {
				 goodsDetailsHandler(ret);
			} else {
				Toast.makeText(PPGoodsSubActivity.this, R.string.network_timeout, 2000).show();
			}
			removeDialog(0);
		}
		
	}
	
	//处理商品详情
	protected void goodsDetailsHandler(PPGoodsDetailsJsonResult jsonResult) {
		// Copies the result into itemBO and fills every section that depends on it; the comments
		// and shop requests start only at the end because they read itemBO.sellerUin.
		if(jsonResult!=null && jsonResult.isSucceed()){
			itemBO = jsonResult.ppItemBO;
			if(itemBO.pics.size()>0){
				goodsDetailsButtons.setPPShareInfo(itemBO.itemName, itemCode, itemBO.pics.get(0));
			} else {
				goodsDetailsButtons.setPPShareInfo(itemBO.itemName, itemCode);
			}
			// A non-zero activity price takes precedence over the normal price in share data.
			if(itemBO.activityPrice != 0) {
				goodsDetailsButtons.setPPSharePrice(itemBO.activityPrice);
			} else {
				goodsDetailsButtons.setPPSharePrice(itemBO.itemPrice);
			}
			goodsDetailsButtons.setUin("" + itemBO.sellerUin);
			
			setSkuInfo(itemBO.itemName, 
					itemBO.activityPrice,
					itemBO.itemPrice, 
					itemBO.marketPrice);
			
			// 色差提示
			if(itemBO.colorPrice.size() > 0 || itemBO.shopVipPrice.size()>0) {
				goodsDetailsTitle.setPPToggleArrowVisible(true);
				goodsDetailsTitle.setExtrPPPrice(itemBO.colorPrice, itemBO.shopVipPrice, getQQNum());
			}
			// 发货地
			if(regionManager == null) {
				regionManager = App.getApp().getAddrMgr();
			}
			String cityName = regionManager.getAddressInChinese(itemBO.cityId);
			
			if(!StringUtils.isBlank(cityName)) {
				// Strips the first two characters when the city name begins with a doubled
				// municipality or region name, for example "北京北京朝阳" becomes "北京朝阳".
				if(cityName.startsWith("北京北京") || 
						cityName.startsWith("上海上海")||
						cityName.startsWith("天津天津")||
						cityName.startsWith("重庆重庆")||
						cityName.startsWith("香港香港")||
						cityName.startsWith("澳门澳门")||
						cityName.startsWith("海外海外")) {
					cityName = cityName.substring(2);
				}
				goodsDetailsSku.setSellerAddress(cityName);
			}
			// 免运费之类
			if(itemBO.sellerPayFreight == 0) {
				goodsDetailsSku.setSkuResult("免运费");
			}else if(itemBO.sellerPayFreight == 1) {
				goodsDetailsSku.setSkuResult("卖家承担运费");
			}else if(itemBO.sellerPayFreight == 2) {
				setTransFeeText(itemBO.mailPrice, itemBO.expressPrice, itemBO.emsPrice);
			}else if(itemBO.sellerPayFreight == 3) {
				goodsDetailsSku.setSkuResult("同城交易无需运费");
			}else {
				// 获取运费信息
				ppTansFeeTask = new PPTansFeeTask().execute();
			}
			// 图片
			imageViews.clear();
			for(String url : itemBO.pics){
				ImageView iv = new ImageView(context);
				iv.setImageResource(R.drawable.loading200);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setLayoutParams(new Gallery.LayoutParams(Util.dip2px(context, 150),Util.dip2px(context, 150)));
				loadImage(url, iv);
				imageViews.add(iv);
			}
			
			tShowBar.setGalleryImageAdapter(new ImageAdapter());
			tShowBar.setGuideNum(imageViews.size());
			// Selection is only set when there is at least one picture, since position 0 would not
			// exist otherwise.
			if(imageViews.size()>0) tShowBar.setSelection(0);
			
			// 商品特征信息
			if(goodsDetailsAction != null) {
				// At most three properties are previewed; longer lists pass a subList view of the
				// first three.
				if(itemBO.proList.size() < 4) {
					goodsDetailsAction.setPropertiesList(itemBO.proList);
				} else {
					List<String> newList = itemBO.proList.subList(0, 3);
					goodsDetailsAction.setPropertiesList(newList);
				}
			}
			
			// 进行sku选择
			setStock();
			
			// 获取评论信息
			commentsTask = new CommentsTask().execute();
			
			// 获取店招信息
			shopInfoTask = new ShopInfoTask().execute();
			
		}else{
			//sku 组件设置成 暂无商品
			setStockStatus(0);
		}
	}
	
	/**
	 * 进行sku选择
	 */
	protected void setStock() {
		if(itemBO.stocks.size()>0){
			for(int i=0;i<itemBO.stocks.size();i++){
				if(itemBO.stocks.get(i).stockCount > 0) {
					stockIndex = i;
					break;
				}
			}
			
			goodsDetailsSku.ppInitSku(itemBO.stocks);
			goodsDetailsSku.ppSetSku(itemBO.stocks.get(stockIndex));
			refreshSku();
		}
	}
	
	/**
	 * Builds the fee line from only the positive prices; for example mail 0, express 1000 and EMS
	 * 2000 give only the express and EMS parts, and all zeros give an empty string.
	 */
	private void setTransFeeText(int mailPrice, int expressPrice, int emsPrice) {
		StringBuilder sb = new StringBuilder();
		if(mailPrice>0){
			sb.append("平邮:"+Util.getCurrency(mailPrice)+" ");
		}
		if(expressPrice>0){
			sb.append("快递:"+Util.getCurrency(expressPrice)+" ");
		}
		if(emsPrice>0){
			sb.append("EMS:"+Util.getCurrency(emsPrice));
		}
		goodsDetailsSku.setSkuResult(sb.toString());
	}
	
	/**
	 * Applies the selected stock: it caps the quantity at its count, shows its prices and extra
	 * price lists, and sets the button state from its count.
	 */
	protected void refreshSku() {
		goodsDetailsSku.setMaxNum(itemBO.stocks.get(stockIndex).stockCount);
		setSkuInfo(itemBO.itemName, 
				itemBO.stocks.get(stockIndex).activityPrice, 
				itemBO.stocks.get(stockIndex).stockPrice, 
				itemBO.marketPrice);
		// 色差提示
		if(itemBO.colorPrice.size() > 0 || itemBO.shopVipPrice.size()>0) {
			goodsDetailsTitle.setPPToggleArrowVisible(true);
			goodsDetailsTitle.setExtrPPPrice(itemBO.stocks.get(stockIndex).colorPrice, 
					itemBO.stocks.get(stockIndex).shopVipPrice, getQQNum());
		}
		
		setStockStatus(itemBO.stocks.get(stockIndex).stockCount);
	}
	
	/**
	 * A non-zero promotion price replaces the listed price and switches the label and flag. The
	 * market price is shown only when non-zero and above the shown price; for example promo 800,
	 * price 1000 and market 900 show 800 with market 900, because 900 > 800.
	 */
	protected void setSkuInfo(String title, int price_cuxiao, int price_shangjian, int price_shichang) {
		if(price_cuxiao != 0){
			price_shangjian = price_cuxiao;
			String priceShichangStr = "";
			if(price_shichang != 0 && price_shichang>price_shangjian){
				priceShichangStr = Util.getCurrency(price_shichang);
			}
			goodsDetailsTitle.setSkuInfo(title, "促销:", Util.getCurrency(price_shangjian), "市场价:", priceShichangStr, true);
		}else{
			String priceShichangStr = "";
			if(price_shichang != 0 && price_shichang>price_shangjian){
				priceShichangStr = Util.getCurrency(price_shichang);
			}
			goodsDetailsTitle.setSkuInfo(title, "售价:", Util.getCurrency(price_shangjian), "市场价:", priceShichangStr, false);
		}
	}

	/**
	 * Serves the thumbnail views; positions past the list get an empty new ImageView rather than
	 * failing.
	 */
	public class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convert, ViewGroup vgroup) {
			if(i < imageViews.size()){
				return imageViews.get(i);
			}else{
				return new ImageView(context);
			}
		}

	}
	
	/**
	 * Shows a cached drawable at once; otherwise it shows the placeholder, and the loader callback
	 * replaces it later unless the loaded drawable is null.
	 */
	protected void loadImage(String url, ImageView iv){
		Drawable cachedImage = asyncImageLoader
	        .loadDrawable(url, iv, new IImageLoadedCallBack() {

	        	@Override
	        	public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
	        		if (imageDrawable != null) {
	        			imageView.setImageDrawable(imageDrawable);
	        		}
	        	}
	        });
	    if (cachedImage == null) {
	    	iv.setImageDrawable(defaultDrawable);
	    } else {
	        iv.setImageDrawable(cachedImage);
	    }
	}
	
	/**
	 * Matches the stored LBS region against the province list after dropping its last character,
	 * for example "广东省" becomes "广东". It returns "" when the read throws, the region is too short
	 * or nothing matches.
	 */
	private String getLbsProvinceName() {
		LbsLocation location = null;
		try {
			location = LbsStorageUtils.readFromSp(context);
		} catch (Exception e) {
			Log.d("location", "location is null");
		}
		// Requiring length > 1 keeps the trimmed name non-empty.
		if(location != null && location.region != null && location.region.length() > 1) {
			List<RegionVo> provinces = regionManager.getProvinceList();
			// 去掉最后一个字后再与省列表比对
			String provinceName = location.region.substring(0, location.region.length() - 1);
			Iterator<RegionVo> it = provinces.iterator();
			while(it.hasNext()) {
				if(it.next().getName().equals(provinceName)) {
					return provinceName;
				}
			}
		}
		return "";
	}
	
	/**
	 * Downloads the seller's freight rules for the item's freight id (ptag slot 1) and shows the
	 * fee for the current province; without network it closes the activity.
	 */
	public class PPTansFeeTask extends AsyncTask<String, Integer, PPTranFeeJsonResult> {
		
		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(context)) {
				cancel(true);
				finish();
			} else {
				super.onPreExecute();
			}
		}
		
		@Override
		protected PPTranFeeJsonResult doInBackground(String... params) {
			StringBuilder sb = new StringBuilder();
			sb.append(app.getEnv().getPpServerUrl())
			  .append("shippingfee/get.xhtml").append("?sellerUin=")
			  .append(itemBO.sellerUin).append("&freightId=").append(itemBO.sellerPayFreight).append("&apiver=2")
			  .append("&uk=").append(getUk()).append("&mk=").append(getMk())
			  .append("&").append("pgid=").append(pgid).append("&").append("ptag=")
			  .append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
			PPTranFeeJsonResult ret = new PPTranFeeJsonResult();
			JSONObject jsonRoot = HttpUtils.downloadJsonByGet(PPGoodsSubActivity.this, sb.toString());
			ret.setJsonObj(jsonRoot);
			if(!ret.parseJsonObj()){
				ret = null;
			}
			return ret;
		}
		
		@Override
		public void onPostExecute(PPTranFeeJsonResult re) {
			if(re != null && re.isSucceed()) {
				List<PPTranFeeJsonResult.PPRule> rules = re.rules;
				// Each region name in a rule maps to that rule; a name listed by several rules
				// ends up with the last one.
				for(PPTranFeeJsonResult.PPRule r : rules) {
					for(String CC : r.region) {
						rulesMap.put(CC, r);
					}
				}
				// Converts provinceId back to a Chinese name because rulesMap and setTransFee work
				// with names.
				setTransFee(regionManager.getAddressInChinese(provinceId));
			}
		}
		
	}
	
	/**
	 * 一个普通的异步任务，负责获取跟商品评论相关的信息，并更新UI。
	 * 在该类的doInBackground()方法中获取评论，再通过handleGoodsCommentsResult()更新UI。
	 * 该类最好在goodsDetailsHandler()方法中执行。 
	 */
	protected class CommentsTask extends AsyncTask<String, Integer, PPGoodsCommentsJsonResult> {

		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(context)) {
				cancel(true);
			} else {
				super.onPreExecute();
			}
		}

		@Override
		protected PPGoodsCommentsJsonResult doInBackground(String... params) {
			StringBuilder sb = new StringBuilder();
			sb.append(app.getEnv().getPpServerUrl())
			  .append("item/getCmt.xhtml")
			  .append("?ic=").append(itemCode).append("&suin=").append(itemBO.sellerUin);
			sb.append("&pn=").append(1).append("&ps=").append(1);
			sb.append("&uk=").append(getUk()).append("&mk=").append(getMk())
			  .append("&").append("pgid=").append(pgid).append("&").append("ptag=")
			  .append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 3));
			PPGoodsCommentsJsonResult ret = new PPGoodsCommentsJsonResult();
			JSONObject jsonRoot = HttpUtils.downloadJsonByGet(PPGoodsSubActivity.this, sb.toString());
			ret.setJsonObj(jsonRoot);
			if(!ret.parseJsonObj(1)) ret = null;
			return ret;
		}
		
		// 比较重要，一定要更新评论的标题
		@Override
		protected void onPostExecute(PPGoodsCommentsJsonResult result) {
			if(result!=null && result.isSucceed()) {
				handleGoodsCommentsResult(result);
			}
		}
		
	}

	/**
	 * Always updates the count label. With comments and loaded details it shows the first comment
	 * and opens the full list on tap; otherwise it hides the arrow and a tap only shows a toast.
	 */
	protected void handleGoodsCommentsResult(PPGoodsCommentsJsonResult result) {
		if(result != null && goodsDetailsAction!=null) {
			goodsDetailsAction.setCommentLabel(
					String.format(getText(R.string.g_comment_total_count).toString(), result.total));
			if(result.total>0 && itemBO != null){
				if(result.comments!=null && result.comments.size() > 0){
					goodsDetailsAction.setComment(result.comments.get(0));
				}
				goodsDetailsAction.setCommentsCallback(new GoodsDetailsCallBack() {
					@Override
					public void handler() {
						Intent intent = new Intent(PPGoodsSubActivity.this.context, PPGoodsDetailsCommentsActivity.class);
						intent.putExtra("itemCode", itemCode);
						intent.putExtra("sellerUin", "" + itemBO.sellerUin);
						startActivity(intent);
					}
				});
			}else{
				goodsDetailsAction.setCommentArrowInvisible();
				goodsDetailsAction.setCommentsCallback(new GoodsDetailsCallBack(){

					@Override
					public void handler() {
						Util.showToastInCenter(context, "评论为空");
					}});
			}
		}
	}
	
	/**
	 * Cancels with interrupt only when the task exists and has not finished; finished tasks are
	 * left alone.
	 */
	protected void clearWorkTask(AsyncTask<?, ?, ?> subTask) {
		if(subTask != null && subTask.getStatus() != AsyncTask.Status.FINISHED)
			subTask.cancel(true);
	}
	
	private void clearTask() {
		clearWorkTask(ppGoodsDetailsTask);
		clearWorkTask(ppTansFeeTask);
		clearWorkTask(commentsTask);
		clearWorkTask(shopInfoTask);
		clearWorkTask(addFavoriteGoodTask);
		clearWorkTask(addCartTask);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the background requests before the activity is torn down, so their results are
		// not applied to a destroyed screen.
		clearTask();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	protected abstract boolean initParam(Intent intent);
	
	/**
	 * Downloads the shop header data (ptag slot 4) and hands it and the shop's phone number to the
	 * action and button widgets.
	 */
	public class ShopInfoTask extends AsyncTask<String, Integer, ShopInfoResult> {
		
		@Override
		protected void onPreExecute() {
			if(!SysUtil.isNetworkAvaliable(context)){
				cancel(true);
			}else{
				super.onPreExecute();
			}
		}
		
		@Override
		protected ShopInfoResult doInBackground(String... params) {
			StringBuilder sb = new StringBuilder();
			sb.append(app.getEnv().getPpServerUrl())
			  .append("shop/getShopInfo.xhtml?")
			  .append("shopId=").append(itemBO.sellerUin);
			sb.append("&uk=").append(getUk()).append("&mk=").append(getMk())
			  .append("&").append("pgid=").append(pgid)
			  .append("&").append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 4));
			
			ShopInfoResult ret = new ShopInfoResult();
			JSONObject jsonRoot = HttpUtils.downloadJsonByGet(PPGoodsSubActivity.this, sb.toString());
			ret.setJsonObj(jsonRoot);
			if(!ret.parseJsonObj()) ret = null;
			return ret;
		}
		
		@Override
		public void onPostExecute(ShopInfoResult ret) {
			if(ret!=null && ret.isSucceed()) {
				goodsDetailsAction.setShopInfos(ret);
				goodsDetailsButtons.setMobilePhone(ret.mobilePhone);
			}
		}
		
	}
	
	// ---------- 添加购物车、收藏 ----------
	public class AddCartTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(context)) {
				showNetworkUnavailableToast(2000);
				cancel(true);
			} else {
				// A user who is not logged in is sent to login with LOGIN_TYPE_CART and this task
				// is cancelled; a successful login restarts it from onActivityResult.
				if (!"".equals(getUk())) { //已经登陆过
					showDialog(0);
				} else { //未登陆
					cart2Login();
					cancel(true);
				}
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			StringBuilder sb = new StringBuilder();
			sb.append(app.getEnv().getPpServerUrl())
			  .append("cart/addCmdy.xhtml")
			  .append("?itemCode=").append(itemCode)
			  .append("&buyNum=").append(goodsDetailsSku.getNum())
			  .append("&itemAttr=").append(URLEncoder.encode(itemBO.stocks.get(stockIndex).stockAttr));
			sb.append("&uk=").append(getUk()).append("&mk=").append(getMk())
			  .append("&").append("pgid=").append(pgid).append("&").append("ptag=")
			  .append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 2));
			
			JSONObject jsonRoot = HttpUtils.downloadJsonByGet(PPGoodsSubActivity.this, sb.toString());
			
			String ret = null;
			if(jsonRoot!=null){
				try{
					int errCode = jsonRoot.optInt("errCode");
					String msg = jsonRoot.optString("msg");
					if(errCode == 0) {
						ret = "";
					} else {
						ret = msg;
					}
				} catch(Exception e) {
					ret = null;
				}
			}
			return ret;
		}
		
		@Override
		public void onPostExecute(String re) {
			
			// A blank result counts as success and offers two choices: the negative button opens
			// the cart for checkout, and the positive button continues shopping.
			if(re != null && StringUtils.isBlank(re)){
				Resources res = getResources();
				
				String title = "";
				String msg = res.getString(R.string.g_add_cart_success);
				String okText = res.getString(R.string.g_shopping_more);// "继续购物";
				String cancelText = res.getString(R.string.g_pay_the_bill);
				DialogInterface.OnClickListener dwatchListerner = new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case DialogInterface.BUTTON_NEGATIVE :
							setResult(RESULT_OK);
							// 结算
							Intent intent = new Intent();
							intent.setClass(PPGoodsSubActivity.this.context, PPCartActivity.class);
							startActivity(intent);
							break;
						// After setting the result, this case falls through to BUTTON_NEUTRAL,
						// which only breaks.
						case DialogInterface.BUTTON_POSITIVE:
							removeDialog(0);
							// 继续购物
							PPGoodsSubActivity.this.setResult(RESULT_OK);
						case DialogInterface.BUTTON_NEUTRAL:
							break;
						}
					}
			    };
			    // 弹出对话框
			    showYesNoDialog(title, msg, okText, cancelText, dwatchListerner , null);
				
			}else{
				removeDialog(0);
				Util.showToastInCenter(context, re != null ? re : getString(R.string.network_timeout));
			}
			// Removes progress dialog 0 on every path; removing an absent dialog is harmless.
			removeDialog(0);
		}
		
	}
	
	/**
	 * Adds the item to favorites, with the same login redirect as the cart task; the result is the
	 * first entry of data.result, or null on error or missing data.
	 */
	public class AddFavoriteGoodTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(context)) {
				showNetworkUnavailableToast(2000);
				cancel(true);
			} else {
				if (!"".equals(getUk())) { //已经登陆过
					showDialog(0);
				} else { //未登陆
					fav2Login();
					cancel(true);
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			
			String result = null;
			
			if(!StringUtils.isEmpty(itemCode)){
				StringBuilder sb = new StringBuilder();
				sb.append(app.getEnv().getPpServerUrl()).append("fav/addFavItemsApi.xhtml?");
				
				sb.append("uk=").append(getUk());
				sb.append("&mk=").append(getMk());
				
				sb.append("&items=").append(itemCode);
				
				sb.append("&").append("pgid=").append(pgid)
				  .append("&").append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 5));
				
				JSONObject jsonObject = HttpUtils.downloadJsonByGet(PPGoodsSubActivity.this, sb.toString());
				if(jsonObject != null) {
					try {
						int errCode = jsonObject.optInt("errCode", 0);
						JSONObject data = jsonObject.optJSONObject("data");
						// A missing data object throws here; the empty catch leaves result null.
						// An empty result array gives "-1".
						result = data.optJSONArray("result").optString(0, "-1");
						if (errCode != 0) {
							result = null;
						}
					} catch (Exception e) {
					}
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			removeDialog(0);
			
			// Any non-null result marks the favorite icon; "0" and "271" also show the success and
			// already-saved toasts, and any other code shows no toast.
			if (result != null) {
				if ("0".equals(result)) {
					Util.showToastInCenter(context, getString(R.string.add_fav_good_succ));
				} else if ("271".equals(result)) {
					Util.showToastInCenter(context, getString(R.string.add_fav_good_already));
				}
				goodsDetailsButtons.setFavoriteBtnImage(R.drawable.favorite);
			} else {
				Util.showToastInCenter(context, getString(R.string.add_fav_fail));
			}
			
		}

	}
	
	/**
	 * Each login helper uses its own request code so onActivityResult knows which action to
	 * resume.
	 */
	protected void cart2Login() {
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		startActivityForResult(intent, LOGIN_TYPE_CART);
	}
	
	protected void im2Login() {
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		startActivityForResult(intent, LOGIN_TYPE_IMBUY);
	}
	
	protected void fav2Login() {
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		startActivityForResult(intent, LOGIN_TYPE_FAV);
	}

	private static final int LOGIN_TYPE_CART = 113;
	private static final int LOGIN_TYPE_IMBUY = 114;
	private static final int LOGIN_TYPE_FAV = 116;
	
	
	/**
	 * After a successful login, re-runs the action that triggered it; cancelled logins and unknown
	 * request codes do nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case LOGIN_TYPE_CART: 
			if(resultCode == RESULT_OK) {
				addCartTask = new AddCartTask().execute();
			}
			break;
		case LOGIN_TYPE_IMBUY: 
			if(resultCode == RESULT_OK) {
				toRecharge();
			}
			break;
		case LOGIN_TYPE_FAV:
			if(resultCode == RESULT_OK) {
				addFavoriteGoodTask = new AddFavoriteGoodTask().execute();
			}
			break;
		}
	}
	
	
	/**
	 * Sets button visibility from the stock count and the item's cartFlag and fixOrderFlag. With
	 * stock, cartFlag 1 shows both, cartFlag 0 with a fixed price shows only buy, and any other
	 * case hides both. With no stock, the quantity cap is 0 and the visible button gets the
	 * disabled background, while click handlers still reject zero stock.
	 */
	protected void setStockStatus(int count){
		if(addCart!=null && imBuy!=null){
			if(count>0){
				if (itemBO.cartFlag == 1) {	//可以购买	1:都可以  0:只能购买
					addCart.setVisibility(View.VISIBLE);					//加入购物车
					addCart.setBackgroundResource(R.drawable.orange_button_new);
					imBuy.setVisibility(View.VISIBLE);						//立即购买
					imBuy.setBackgroundResource(R.drawable.red_button);
				}
				else if (itemBO.cartFlag == 0 && itemBO.fixOrderFlag == 1)	//一口价
				{
					addCart.setVisibility(View.GONE);
					imBuy.setVisibility(View.VISIBLE);
					imBuy.setBackgroundResource(R.drawable.red_button);
				}
				else
				{
					addCart.setVisibility(View.GONE);
					imBuy.setVisibility(View.GONE);
				}
			}else{
				goodsDetailsSku.setMaxNum(0);
				if(itemBO.cartFlag == 1){// 可以购买	1:都可以  0:只能购买
					addCart.setVisibility(View.VISIBLE);					//加入购物车
					addCart.setBackgroundResource(R.drawable.add_cart_disable);
					imBuy.setVisibility(View.GONE);							//立即购买
				}
				else{
					addCart.setVisibility(View.GONE);
					imBuy.setVisibility(View.VISIBLE);
					imBuy.setBackgroundResource(R.drawable.add_cart_disable);
				}
			}
		}
	}

}
