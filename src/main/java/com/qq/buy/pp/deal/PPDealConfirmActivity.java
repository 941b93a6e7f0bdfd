/*
 * Drives the order-confirmation screen for a single item bought on its own: it loads the buyer's
 * latest address, works out shipping options and prices, queries the server for promotions,
 * coupons and red packages, and then submits the order. Control runs as a chain of async tasks.
 * The address task calls initShipTypeFee, InitShips and setShipType, then starts the promotion
 * query. The promotion query's result fills the option rows through addBlankItemAndSet and
 * bindData, and when a cash-on-delivery submit is pending it starts CodCalcTask, whose confirm
 * dialog calls makeDeal. Most failure paths clear isCodSubmit, set isFirstTime back to true and
 * restart from the address task. The deal, cmdy and pporder objects are shared by all of these
 * steps and changed in place.
 */
package com.qq.buy.pp.deal;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.common.IDestroy;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.model.AddressViewModel;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.dealfromcart.po.CodShip;
import com.qq.buy.pp.dealfromcart.po.PPCodDownloader;
import com.qq.buy.pp.dealfromcart.po.PPCodJsonResult;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderV2JsonResult;
import com.qq.buy.pp.dealfromcart.po.ShipInfo;
import com.qq.buy.pp.goods.PPTranFeeJsonResult;
import com.qq.buy.pp.main.my.address.PPAddressDownloader;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.pp.main.my.address.PPMyAddressActivity;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.Constant;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.RegionManager;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Serves as the click listener for the screen's buttons and rows, the keyboard action listener,
 * and the listener for the single-choice dialogs. A dialog pick is routed by whichever isChoose
 * flag onClick(View) set just before opening that dialog.
 */
public class PPDealConfirmActivity extends SubActivity implements View.OnClickListener, TextView.OnEditorActionListener,
IImageLoadedCallBack, android.content.DialogInterface.OnClickListener {

	/**
	 * Holds the label, value and arrow views of each option row, so later steps can change text
	 * and visibility without looking the views up again. The ship and memo rows are found in the
	 * activity layout; the cash, coupon, promotion and red-package rows are found in the inflated
	 * item view.
	 */
	static class PackageHolder {
		View shipLayout;
		TextView shipLabel;
		TextView shipValue;
		View shipArrow;
		
		View cashLayout;
		TextView cashLabel;
		TextView cashValue;
		View cashArrow;
		
		View couponLayout;
		TextView couponLabel;
		TextView couponValue;
		View couponArrow;
		
		View promLayout;
		TextView promLabel;
		TextView promValue;
		View promArrow;
		
		View memoLayout;
		TextView memoLabel;
		EditText memoView;
		
		View mRedPkgLayout;
		TextView mRedPkgView;
	}

	private AddressViewModel addressView;
	private LinearLayout cmdyListLayout;
	private PPAddressVo address = null;
	private String[] ids = null;
	private RegionManager regionManager;
	private GetLatestAddressAsyncTask getLatestAddressAsyncTask = null;
	private MakeOrderAsyncTask makeOrderAsyncTask = null;
	private AsyncImageLoader asyncImageLoader;
	private BitmapDrawable defaultDrawable;
	/**
	 * Destroyed in recycle(); the only entry added in the code shown is the image loader, added
	 * just before the loop runs.
	 */
	private Set<IDestroy> needRecycleResource = new HashSet();
	private Order order = null;
	private TextView totalPriceTv;
	private TextView allTotalPriceTv;

	private TextView totalShipFeeTv;

	private TextView totalNumTv;

	private TextView CouponTv;

	/**
	 * Replaced on every promotion query, both in the background step and again in onPostExecute;
	 * its confirmedOrderV2Vo points at the same pporder this activity holds.
	 */
	private PPConfirmedOrderV2JsonResult rs = null;

	private QueryPromoteAsyncTask mQueryPromoteTask;

	/**
	 * While true, the promotion query sends reqsource=1. bindData sets it to false, and each
	 * failure path sets it back to true before reloading the address.
	 */
	boolean isFirstTime = true;

	private CodCalcTask codCalcTask;

	/**
	 * promId, redPackageId and couponId keep the favor ids chosen when the cash-on-delivery button
	 * was pressed, with "0" meaning none. CodCalcTask compares them with the selections after the
	 * promotion query to tell whether any discount was dropped.
	 */
	private String promId = "";

	private String redPackageId = "";

	private String couponId = "";

	/**
	 * Set only by the cash-on-delivery button. When it is true, a successful promotion query goes
	 * on to start CodCalcTask instead of stopping at bindData.
	 */
	private boolean isCodSubmit = false;
	
	/**
	 * These three alias the single deal and single item inside order, as initParams checked; every
	 * later step reads and writes selections through them.
	 */
	PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Vo pporder;

	PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Deal deal;
	PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Cmdy cmdy;

	/**
	 * Created in addCmdyView during setUpViews; it must exist before any address or promotion
	 * result arrives, because those paths write to its views.
	 */
	PackageHolder holder;
	
	/**
	 * Set in addCmdyView and rewritten by bindData after each promotion query.
	 */
	TextView cmdyPriceTv;
	TextView cmdyPriceTitleTv;

	/**
	 * The steps run in a required order. initParams must succeed before any view is built, and
	 * setUpViews must run before the address task starts, because that task's result writes into
	 * holder.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pp_deal_confirm);

		// Finishing here leaves no field set up; returning early keeps the view setup from
		// touching a null order.
		if (!this.initParams()) {
			this.finish();
			return;
		}

		this.initBackButton();
		this.asyncImageLoader = new AsyncImageLoader();
		// Decodes the placeholder bitmap once; recycleImage frees it in onDestroy.
		if (defaultDrawable == null) {
			defaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(),
					R.drawable.default_image));
		}

		this.regionManager = this.app.getPPAddrMgr();

		this.setUpViews();

		startGetLatestAddressTask();

		ActivityStack.getInstance().addActivity(this);

	}

	/**
	 * Replaces the field with a new task each time. onDestroy cancels only the task currently
	 * stored in the field.
	 */
	private void startGetLatestAddressTask() {
		this.getLatestAddressAsyncTask = new GetLatestAddressAsyncTask();
		this.getLatestAddressAsyncTask.execute("");
	}

	@Override
	protected boolean isSupportMenu() {
		return false;
	}

	/**
	 * Accepts only an order whose pporder has exactly one deal holding exactly one item. For
	 * example, a deal with two items returns false, and onCreate finishes the screen.
	 */
	private boolean initParams() {
		boolean ret = false;
		Intent intent = this.getIntent();

		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				this.order = (Order) bundle.getSerializable("order");

				if (this.order != null && this.order.pporder != null && this.order.pporder.dealList.size() == 1
						&& this.order.pporder.dealList.get(0).cmdyList.size() == 1) {
					pporder = order.pporder;
					deal = order.pporder.dealList.get(0);
					cmdy = deal.cmdyList.get(0);
					ret = true;
				}
			}
		}
		return ret;

	}

	/**
	 * Appends the priced shipping options to deal.shipList in the order express, mail, EMS, using
	 * the type strings "2", "1" and "3". A price of 0 or less leaves that option out.
	 * initShipTypeFee must run first, since it either resets the list to null or seeds it with the
	 * free option.
	 */
	private void InitShips() {

		if (this.deal.shipList == null) {
			this.deal.shipList = new ArrayList();
		}

		// When express has a price, it is also made the selected option, overriding any earlier
		// selection.
		if (this.order.expressPrice > 0) {
			ShipInfo ship = new ShipInfo("2", "0", this.getShipTypeByIndex(2), this.order.expressPrice);
			this.deal.shipList.add(ship);
			this.deal.selectedShip = ship;
		}

		if (this.order.mailPrice > 0) {
			ShipInfo ship = new ShipInfo("1", "0", this.getShipTypeByIndex(1), this.order.mailPrice);
			this.deal.shipList.add(ship);

		}

		if (this.order.emsPrice > 0) {
			ShipInfo ship = new ShipInfo("3", "0", this.getShipTypeByIndex(3), this.order.emsPrice);
			this.deal.shipList.add(ship);

		}
		// Falls back to the first option when express is not offered and the selection is not in
		// the new list (none yet, or one from the last address). An empty list leaves
		// selectedShip unchanged.
		if (this.deal.shipList.size() > 0 && !this.deal.shipList.contains(this.deal.selectedShip)) {
			this.deal.selectedShip = this.deal.shipList.get(0);
		}
	}

	/**
	 * Binds the order buttons and total views to this activity and inflates the single item row.
	 * Nothing depends on the address yet, so this can run before the address task.
	 */
	private void setUpViews() {
		this.addressView = new AddressViewModel(this);
		this.cmdyListLayout = (LinearLayout) this.findViewById(R.id.ppcmdyList);

		View mMakeOrderBtn_wx = findViewById(R.id.make_order_wx);
		mMakeOrderBtn_wx.setOnClickListener(this);

		View mMakeOrderBtn_cod = findViewById(R.id.make_order_cod);
		mMakeOrderBtn_cod.setOnClickListener(this);

		View mMakeOrderBtn_bankcard = findViewById(R.id.make_order_bankcard);
		mMakeOrderBtn_bankcard.setOnClickListener(this);

		View mMakeOrderBtn_online = findViewById(R.id.make_order_online);
		mMakeOrderBtn_online.setOnClickListener(this);

		this.totalPriceTv = (TextView) this.findViewById(R.id.totalPriceTv);
		this.totalShipFeeTv = (TextView) this.findViewById(R.id.totalShipFeeTv);

		TextView CouponTitleTv = (TextView) this.findViewById(R.id.dealActivityCouponTitleTv);
		CouponTitleTv.setText(getText(R.string.dealRedPackageCoupon));

		this.allTotalPriceTv = (TextView) this.findViewById(R.id.allTotalPriceTv);
		this.totalNumTv = (TextView) this.findViewById(R.id.totalNumTv);

		this.CouponTv = (TextView) this.findViewById(R.id.dealActivtyCouponTv);
		
		// Builds holder as a side effect; later code reads holder's views, so this call has to
		// stay before the address task starts.
		cmdyListLayout.addView(this.addCmdyView());
		// A value of 0 equals View.VISIBLE, so the address row's operation control is shown and
		// its clicks open the address picker.
		this.addressView.setOprVisibility(0);
		this.addressView.setOprClickLister(this);
		
		// The cash-on-delivery and WeChat buttons are made visible only when the order says they
		// are supported.
		if (this.order.isSupportCod) {
			findViewById(R.id.lmake_order_cod).setVisibility(View.VISIBLE);
		}
		if (this.order.isSupportWX) {
			findViewById(R.id.lmake_order_wx).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Writes the current selections and totals to the views after a successful promotion query.
	 * The favor descriptions show empty text when nothing is selected. The goods total is the
	 * amount to pay minus the shipping fee; the fee is forced to 0 when the deal ships free.
	 */
	@SuppressWarnings("deprecation")
	private void bindData() {

		this.holder.cashValue.setText(deal.selectedCashCoupon == null ? "" : deal.selectedCashCoupon.favorDesc);
		this.holder.couponValue.setText(deal.selectedShopCoupon == null ? "" : deal.selectedShopCoupon.favorDesc);

		this.holder.mRedPkgView.setText(cmdy.selectedRedPackage == null ? "" : cmdy.selectedRedPackage.favorDesc);
		this.holder.promValue.setText(deal.selectedShopProm == null ? "" : deal.selectedShopProm.favorDesc);
		// shipFee and redPackageFee stay 0 when there is no selected ship or no red package.
		// favorPrice is computed here but not displayed by this method.
		int shipFee = 0;
		int redPackageFee = 0;
		if (deal.selectedShip != null) {
			shipFee = deal.selectedShip.costInFen;
		}

		if (cmdy.selectedRedPackage != null) {
			redPackageFee = cmdy.selectedRedPackage.favorPrice;
		}

		int favorPrice = 0;
		if (deal.selectedShopCoupon != null) {
			favorPrice = deal.selectedShopCoupon.favorPrice;
		}

		// With free shipping, the ship row's text is struck through and the shipping total reads
		// zero. The zeroed shipFee also means nothing is subtracted from the goods total below.
		if (deal.isFreeShip()) {
			
			holder.shipValue.getPaint().setStrikeThruText(true);
			this.totalShipFeeTv.setText(Util.getCurrency(0));
			shipFee = 0;
			
			
		} else {
			
			holder.shipValue.getPaint().setStrikeThruText(false);
			this.totalShipFeeTv.setText(Util.getCurrency(shipFee));
			
			
		}

		this.totalNumTv.setText(String.format(getText(R.string.totalCmdyNum).toString(), cmdy.itemNum));

		this.CouponTv.setText(Util.getCurrency(redPackageFee));

		this.allTotalPriceTv.setText(Util.getCurrency(deal.getTotalPriceToPay()));
		// Worked example: getTotalPriceToPay() returns 5800 and the selected ship costs 800 with
		// no free shipping, so the total shows 5800 and the goods price shows 5000.
		this.totalPriceTv.setText(Util.getCurrency(deal.getTotalPriceToPay() - shipFee));

		// Resets the selected ship to pay type "0" after every query. The cash-on-delivery path
		// sets it to "1" again when that button is pressed.
		this.deal.selectedShip.payType = "0";

		// Copies the price returned by the promotion query back onto order, so later submits and
		// cash-on-delivery requests see the updated price.
		this.order.itemPrice = cmdy.price;
		this.cmdyPriceTv.setText(Util.getCurrency(cmdy.price));
		this.cmdyPriceTitleTv.setText(Util.getPriceLabel(cmdy.priceType,
				cmdy.priceDesc));

		// After the first successful bind, later promotion queries are sent without the reqsource
		// flag.
		this.isFirstTime = false;
	}

	/**
	 * Inflates the item row, starts its image load and fills holder with the option rows. Cash,
	 * coupon, promotion and red-package rows come from the inflated view, while the ship and memo
	 * rows come from the activity layout through this.findViewById.
	 */
	private View addCmdyView() {
		View cmdyView = LayoutInflater.from(this).inflate(R.layout.item_for_cmdy, null);
		ImageView mImgView = (ImageView) cmdyView.findViewById(R.id.cmdyImage);
		TextView cmdyTitleTv = (TextView) cmdyView.findViewById(R.id.cmdyTitleTv);
		TextView cmdyNumTv = (TextView) cmdyView.findViewById(R.id.cmdyNumTv);
		
		cmdyPriceTv = (TextView) cmdyView.findViewById(R.id.cmdyPriceTv);
		
		TextView shop_name = (TextView) cmdyView.findViewById(R.id.shop_name);
		
		cmdyPriceTitleTv = (TextView) cmdyView.findViewById(R.id.cmdyPriceTitleTv);
		
		// The tag stores the URL so that imageLoaded can ignore results meant for a different URL.
		mImgView.setTag(order.picUrl);
		this.asynloadImage(order.picUrl, mImgView);

		cmdyTitleTv.setText(order.itemName);
		cmdyNumTv.setText("" + order.itemNum);
		shop_name.setText("订单信息");

		// The memo row gets no click listener; its EditText is read directly by makeDeal.
		holder = new PackageHolder();
		View cash = cmdyView.findViewById(R.id.cash_coupon);
		holder.cashLayout = cash;
		holder.cashLabel = (TextView) cash.findViewById(R.id.label);
		holder.cashLabel.setText(R.string.cash_coupon);
		holder.cashValue = (TextView) cash.findViewById(R.id.description);
		holder.cashArrow = cash.findViewById(R.id.arrow_right);
		cash.setOnClickListener(this);

		View coupon = cmdyView.findViewById(R.id.shop_coupon);
		holder.couponLayout = coupon;
		holder.couponLabel = (TextView) coupon.findViewById(R.id.label);
		holder.couponLabel.setText(R.string.shop_coupon);
		holder.couponValue = (TextView) coupon.findViewById(R.id.description);
		holder.couponArrow = coupon.findViewById(R.id.arrow_right);
		coupon.setOnClickListener(this);

		View prom = cmdyView.findViewById(R.id.shop_prom);
		holder.promLayout = prom;
		holder.promLabel = (TextView) prom.findViewById(R.id.label);
		holder.promLabel.setText(R.string.promotion_rule);
		holder.promValue = (TextView) prom.findViewById(R.id.description);
		holder.promArrow = prom.findViewById(R.id.arrow_right);
		prom.setOnClickListener(this);

		View ship = findViewById(R.id.ship_type);
		
		holder.shipLayout = ship;
		holder.shipLabel = (TextView) ship.findViewById(R.id.label);
		holder.shipLabel.setText(R.string.dealShipTypeTitle);
		holder.shipValue = (TextView) ship.findViewById(R.id.description);
		holder.shipArrow = ship.findViewById(R.id.arrow_right);
		ship.setOnClickListener(this);

		View memo = findViewById(R.id.order_memo);
		holder.memoLayout = memo;
		holder.memoLabel = (TextView) memo.findViewById(R.id.label);
		holder.memoLabel.setText(R.string.pp_order_memo_label);
		holder.memoView = (EditText) memo.findViewById(R.id.description);

		View redPackage = cmdyView.findViewById(R.id.red_pkg_layout);
		holder.mRedPkgLayout = redPackage;
		((TextView) redPackage.findViewById(R.id.label)).setText("红包");
		holder.mRedPkgView = (TextView) redPackage.findViewById(R.id.description);
		redPackage.setOnClickListener(this);
		return cmdyView;
	}

	@Override
	protected boolean isSearchSupport() {
		return false;
	}

	/**
	 * Sets the drawable only when the view's tag still equals the loaded URL. asynloadImage passes
	 * its own callback instead of this method, and that callback does not check the tag.
	 */
	@Override
	public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
		if (imageView != null && imageDrawable != null) {
			Object tag = imageView.getTag();
			if (tag != null && tag.toString().equals(imageUrl)) {
				imageView.setImageDrawable(imageDrawable);
			}
		}
	}

	/**
	 * Rebuilds shipping prices for the current address. A freightId of 1 or 3 yields a single free
	 * option, selected right away. Any other freightId of 10 or more recalculates the three prices
	 * from the matching fee rule. Other values clear shipList and keep the prices already on
	 * order.
	 */
	private void initShipTypeFee() {
		this.deal.shipList = null;
		if ((this.order.freightId != 1 && this.order.freightId != 3)) {
			if (this.order.freightId != 2 && this.order.freightId >= 10) {
				PPTranFeeJsonResult.PPRule shipFeeRule = this.getCurrShipFeeRule();
				if (shipFeeRule != null) {
					// Each price is the base fee plus the add-on fee for every item after the
					// first. For example, priceExpress 1000, priceExpressAdd 500 and itemNum 3
					// give 1000 + 500 × 2 = 2000. When no rule is found, all three prices keep
					// their earlier values.
					this.order.expressPrice = shipFeeRule.priceExpress + shipFeeRule.priceExpressAdd
							* (this.order.itemNum - 1);
					this.order.emsPrice = shipFeeRule.priceEms + shipFeeRule.priceEmsAdd
							* (this.order.itemNum - 1);
					this.order.mailPrice = shipFeeRule.priceNormal + shipFeeRule.priceNormalAdd
							* (this.order.itemNum - 1);

				}
			}
		} else {
			// Sets the ship row text directly; setShipType leaves it alone because it rewrites the
			// text only when the cost is above zero.
			this.holder.shipValue.setText("免运费");
			ShipInfo lowFee = new ShipInfo("0", "", "免运费", 0);
			this.deal.selectedShip = lowFee;
			this.deal.shipList = new ArrayList();
			this.deal.shipList.add(lowFee);
		}

	}

	/**
	 * Replaces null favor lists with empty ones so the size checks and dialogs below never see
	 * null. It then fills in default selections and hides the rows that have no entries.
	 */
	private void addBlankItemAndSet() {
		if (cmdy.redPackageList == null) {
			cmdy.redPackageList = new ArrayList();
		}

		if (deal.cashCouponList == null) {
			deal.cashCouponList = new ArrayList();
		}

		if (deal.shopCouponList == null) {
			deal.shopCouponList = new ArrayList();
		}

		if (deal.shopPromList == null) {
			deal.shopPromList = new ArrayList();
		}

		// A default is picked only when the list has more than one entry and nothing is selected
		// yet. A list with exactly one entry stays unselected, though its row is still shown.
		if (cmdy.redPackageList.size() > 1 && cmdy.selectedRedPackage == null) {
			cmdy.selectedRedPackage = cmdy.redPackageList.get(0);

		}

		if (deal.cashCouponList.size() > 1 && deal.selectedCashCoupon == null) {
			deal.selectedCashCoupon = deal.cashCouponList.get(0);
		}

		if (deal.shopCouponList.size() > 1 && deal.selectedShopCoupon == null) {
			deal.selectedShopCoupon = deal.shopCouponList.get(0);
		}

		if (deal.shopPromList.size() > 1 && deal.selectedShopProm == null) {
			deal.selectedShopProm = deal.shopPromList.get(0);
		}

		// Each row is shown when its list has at least one entry, and set to GONE otherwise.
		holder.mRedPkgLayout.setVisibility(cmdy.redPackageList.size() > 0 ? View.VISIBLE : View.GONE);
		holder.cashLayout.setVisibility(deal.cashCouponList.size() > 0 ? View.VISIBLE : View.GONE);
		holder.couponLayout.setVisibility(deal.shopCouponList.size() > 0 ? View.VISIBLE : View.GONE);
		holder.promLayout.setVisibility(deal.shopPromList.size() > 0 ? View.VISIBLE : View.GONE);

		((View) this.CouponTv.getParent()).setVisibility(View.GONE);

	}


	/**
	 * Requires deal.shipList to be non-null. The address task calls this only after InitShips has
	 * created the list.
	 */
	private void setShipType() {
		if (deal.shipList.size() > 0) {
			this.holder.shipLayout.setVisibility(View.VISIBLE);
		} else {
			this.holder.shipLayout.setVisibility(View.GONE);
		}

		// The arrow is shown only when there is more than one option, which matches onClick
		// skipping the chooser when the list has a single option.
		if (deal.shipList.size() > 1) {
			this.holder.shipArrow.setVisibility(View.VISIBLE);

		} else {
			this.holder.shipArrow.setVisibility(View.GONE);
		}
		// Only a priced option overwrites the row text, so a zero-cost label set earlier stays in
		// place.
		if (deal.selectedShip != null && deal.selectedShip.costInFen > 0) {
			this.holder.shipValue.setText(deal.selectedShip.name
					+ (deal.selectedShip.costInFen == 0 ? "" : (":" + Util.getCurrency(deal.selectedShip.costInFen))));
		}

		
	}

	/**
	 * Maps the shipping type numbers used by InitShips to their display names; any other number
	 * yields an empty name.
	 */
	private String getShipTypeByIndex(int idx) {
		String s;
		switch (idx) {
			case 1:
				s = "平邮";
				break;
			case 2:
				s = "快递";
				break;
			case 3:
				s = "EMS";
				break;
			default:
				s = "";
				break;
		}

		return s;
	}

	/**
	 * Looks up the fee rule keyed by getShipFeeRuleType. When no entry matches that key, it falls
	 * back to the entry under the default key.
	 */
	private PPTranFeeJsonResult.PPRule getCurrShipFeeRule() {
		String addrType = this.getShipFeeRuleType();
		PPTranFeeJsonResult.PPRule shipRule = this.order.rulesMap.get(addrType);
		if (shipRule == null) {
			shipRule = this.order.rulesMap.get("默认");
		}

		return shipRule;
	}

	/**
	 * Derives the rule key from the address's parsed region ids and also stores them in ids. A
	 * single id gives that region's name. Two or more ids give the same-city key when the second
	 * id equals order.cityId, and otherwise the name of the first id. For example, ids {A, B} with
	 * cityId B give the same-city key, while ids {A, C} give A's name.
	 */
	private String getShipFeeRuleType() {
		String ret = "";
		if (this.address != null) {
			ids = this.regionManager.parseRegionId(this.address.regionId);
			if (this.ids != null && this.ids.length >= 1) {
				if (this.ids.length < 2) {
					// 2级地址
					ret = this.regionManager.getAddressInChinese(this.ids[0]);
				} else {
					if (this.order.cityId.equals(this.ids[1])) {
						// 同城
						ret = "同城";
					} else {
						// 省
						ret = this.regionManager.getAddressInChinese(this.ids[0]);
					}

				}
			}
		}
		return ret;
	}

	/**
	 * Cancels with interruption only a task that has not finished; a null task is ignored.
	 */
	private void clearWorkTask(AsyncTask<?, ?, ?> workTask) {
		if (workTask != null) {
			if (workTask.getStatus() != AsyncTask.Status.FINISHED) {
				workTask.cancel(true);
			}
		}
	}

	/**
	 * Recycles the placeholder bitmap at most once and drops the reference, so a second call does
	 * nothing.
	 */
	private void recycleImage() {
		if (this.defaultDrawable != null) {
			Bitmap bitmap = defaultDrawable.getBitmap();
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			this.defaultDrawable = null;
		}
	}

	/**
	 * Adds the image loader at destroy time, then calls destroy on each non-null entry of the set.
	 */
	private void recycle() {
		this.needRecycleResource.add(this.asyncImageLoader);
		for (IDestroy res : this.needRecycleResource) {
			if (res != null) {
				res.destroy();
			}
		}
	}

	/**
	 * Cancels the address, cash-on-delivery and promotion tasks before freeing the bitmap and the
	 * image loader, so callbacks that finish later do not reach freed resources through a running
	 * task.
	 */
	@Override
	protected void onDestroy() {
		this.clearWorkTask(this.getLatestAddressAsyncTask);
		this.clearWorkTask(this.codCalcTask);
		this.clearWorkTask(this.mQueryPromoteTask);
		this.recycleImage();
		ActivityStack.getInstance().removeActivity(this);
		this.recycle();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Every click clears the cash-on-delivery flag first. This stops a coupon or shipping
		// choice from starting the cash-on-delivery flow when its promotion query returns. The
		// dialog flags are cleared too, so a dialog closed with back routes no later pick.
		isCodSubmit = false;
		isChooseShip = isChooseRedPackage = isChooseCoupon = isChooseProm = isChooseCash = false;
		switch (v.getId()) {
			case R.id.addressOprTv:
				this.startAddressActivity();
				break;
			case R.id.red_pkg_layout:
				isChooseRedPackage = true;
				showSelectDialog(cmdy.redPackageList, cmdy.selectedRedPackage);
				break;
			case R.id.shop_coupon:
				isChooseCoupon = true;
				showSelectDialog(deal.shopCouponList, deal.selectedShopCoupon);
				break;
			case R.id.shop_prom:
				isChooseProm = true;
				showSelectDialog(deal.shopPromList, deal.selectedShopProm);
				break;
			case R.id.cash_coupon:
				isChooseCash = true;
				showSelectDialog(deal.cashCouponList, deal.selectedCashCoupon);
				break;
			case R.id.ship_type:
				this.isChooseShip = true;
				// With one option there is nothing to choose. Returning leaves isChooseShip set,
				// and the next click clears it again.
				if (this.deal.shipList.size() == 1) {
					return;
				} else {
					this.startChooseShipTypeActivity();
				}
				break;
			// The online and bank-card buttons submit the same parameters: pay type "0" on both
			// the order and the selected ship.
			case R.id.make_order_online:
				deal.selectedShip.payType = "0";
				this.order.payType = "0";
				this.makeDeal();
				break;
			case R.id.make_order_wx:
				this.order.payType = "2";
				this.makeDeal();
				break;
			case R.id.make_order_bankcard:
				deal.selectedShip.payType = "0";
				this.order.payType = "0";
				this.makeDeal();
				break;
			// The cash-on-delivery button does not submit right away. It takes a snapshot of the
			// chosen favor ids, marks the submit as pending and re-runs the promotion query. On
			// success, that query starts CodCalcTask.
			case R.id.make_order_cod:
				this.order.payType = "1";
				this.isCodSubmit = true;
				this.promId = deal.selectedShopProm == null ? "0" : deal.selectedShopProm.favorId;
				this.redPackageId = cmdy.selectedRedPackage == null ? "0" : cmdy.selectedRedPackage.favorId;
				this.couponId = deal.selectedShopCoupon == null ? "0" : deal.selectedShopCoupon.favorId;
				deal.selectedShip.payType = "1";
				this.startQueryPromTask();
				break;
			default:
				break;

		}

	}

	/**
	 * Cancels any cash-on-delivery task still running, so only one fee request is active at a
	 * time.
	 */
	private void startCodCalcTask() {
		this.clearWorkTask(this.codCalcTask);
		codCalcTask = new CodCalcTask(this, true);
		codCalcTask.execute();
	}

	/**
	 * At most one of these is true at once, because onClick(View) clears them all before setting
	 * one. They tell the shared dialog callback which list the picked index belongs to.
	 */
	boolean isChooseShip;
	boolean isChooseRedPackage;
	boolean isChooseCoupon;
	boolean isChooseProm;
	boolean isChooseCash;

	/**
	 * Shows a single-choice dialog built from each entry's toString. The preselected index falls
	 * back to 0 when the current selection is null or not in the list. A null list shows nothing.
	 * The pick arrives in onClick(DialogInterface, int).
	 */
	private <T> void showSelectDialog(List<T> list, T selection) {
		if (null != list) {
			int listSize = list.size();
			String[] values = new String[listSize];
			for (int i = 0; i < listSize; i++) {
				values[i] = list.get(i).toString();
			}
			int index = list.indexOf(selection);
			if (index < 0) {
				index = 0;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setSingleChoiceItems(values, index, this);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Passes the current address id as the default choice when one is known, and asks for a
	 * result, which onActivityResult handles under REQ_CODE_CHOOSE_ADDRESS.
	 */
	private void startAddressActivity() {
		Intent intent = new Intent();
		intent.setClass(this, PPMyAddressActivity.class);
		if (this.address != null) {
			intent.putExtra("default_selected_id", Integer.toString(this.address.addrId));
		}
		intent.putExtra("need_result", "true");
		this.startActivityForResult(intent, Constant.REQ_CODE_CHOOSE_ADDRESS);
	}

	/**
	 * Opens a dialog rather than an activity. Each line shows the option name and its price, and
	 * the preselected index is the last option whose mailType equals the selected ship's mailType,
	 * or 0 when none matches.
	 */
	private void startChooseShipTypeActivity() {
		int size = this.deal.shipList.size();
		String[] values = new String[size];
		int index = 0;

		for (int i = 0; i < size; i++) {
			values[i] = this.deal.shipList.get(i).name + ":" + Util.getCurrency(this.deal.shipList.get(i).costInFen);
			// Reads selectedShip.mailType, so a ship must already be selected. InitShips
			// guarantees this whenever the list is non-empty.
			if (this.deal.shipList.get(i).mailType
					.equals(this.deal.selectedShip.mailType)) {
				index = i;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setSingleChoiceItems(values, index, this);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Only the address-picker result is handled. A chosen address recomputes fees and shipping
	 * options and then re-queries promotions, so the totals reflect the new region.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case Constant.REQ_CODE_CHOOSE_ADDRESS:
				if (data == null) {
					this.addressView.initAddressView(null, null, null);
					// 取消，如果进来的话，则不能不带地址走
					this.finish();
				} else {
					// The picker is expected to put a PPAddressVo under "PAY_ADDRESS"; the fields
					// are read without a null check.
					address = (PPAddressVo) data.getSerializableExtra("PAY_ADDRESS");
					addressView.initAddressView(address.name, address.mobile, address.addrStr);
					this.initShipTypeFee();
					this.InitShips();
					this.startQueryPromTask();

				}
				break;

			default:
				break;
		}

	}

	/**
	 * Builds the submit query string and starts the order task. A new task starts only when none
	 * exists or the previous one has finished, so repeated taps cannot send two submits at once.
	 */
	private void makeDeal() {
		if (this.makeOrderAsyncTask == null
				|| this.makeOrderAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			this.makeOrderAsyncTask = new MakeOrderAsyncTask();
			StringBuilder makeDealUrl = new StringBuilder();
			// Every fragment starts with "&", because the task appends this string right after the
			// uk and mk parameters.
			makeDealUrl.append("&it=").append(this.order.itemCode);
			makeDealUrl.append("&ic=").append(order.itemNum);
			makeDealUrl.append("&adid=").append(this.address.addrId);
			// The single-argument URLEncoder.encode uses the platform's default charset.
			makeDealUrl.append("&sa=").append(URLEncoder.encode(order.saleAttr));
			makeDealUrl.append("&said=").append(order.saleAttrId);
			makeDealUrl.append("&prt=").append(cmdy.orderPriceType);
			if (this.deal.selectedCashCoupon != null) {
				makeDealUrl.append("&cashId=").append(
						this.deal.selectedCashCoupon.favorId == null ? "0" : this.deal.selectedCashCoupon.favorId);
			}
			if (this.deal.selectedShopCoupon != null) {
				makeDealUrl.append("&coupId=").append(
						this.deal.selectedShopCoupon.favorId == null ? "0" : this.deal.selectedShopCoupon.favorId);
			}
			if (this.deal.selectedShopProm != null) {
				makeDealUrl.append("&prId=").append(
						this.deal.selectedShopProm.favorId == null ? "0" : this.deal.selectedShopProm.favorId);
			}

			if (this.cmdy.selectedRedPackage != null) {
				makeDealUrl.append("&pkgid=").append(
						this.cmdy.selectedRedPackage.favorId == null ? "0" : this.cmdy.selectedRedPackage.favorId);
			}

			String buyerRemark = this.holder.memoView.getText().toString();
			if (!StringUtils.isEmpty(buyerRemark)) {
				makeDealUrl.append("&bn=").append(URLEncoder.encode(buyerRemark));
			}

			// The selected ship's mailType is sent as the shipping type. On the cash-on-delivery
			// path it comes from the CodShip built in CodCalcTask.
			makeDealUrl.append("&et=").append(this.deal.selectedShip.mailType); // 运送方式
			makeDealUrl.append("&dtag=").append("android");
			makeDealUrl.append("&pt=").append(this.order.payType);
			String[] params = {
				makeDealUrl.toString()
			};
			this.makeOrderAsyncTask.execute(params);
		}
	}

	/**
	 * Asks whether to retry after a failed submit. Yes calls makeDeal again; No clears the
	 * cash-on-delivery state and reloads from the address task.
	 */
	private void needMakeDealAgain() {
		Resources res = getResources();
		String title = "";
		String msg = res.getString(R.string.makeOrderFail);
		String okText = res.getString(R.string.yes);
		String noText = res.getString(R.string.no);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (DialogInterface.BUTTON_POSITIVE == which) {
					PPDealConfirmActivity.this.makeDeal();
				} else {
					isCodSubmit = false;
					isFirstTime = true;
					startGetLatestAddressTask();
				}
			}
		};
		this.showYesNoDialog(title, msg, okText, noText, listener, null);
	}

	/**
	 * Passes the server's deal result, plus the item name and count, to the final confirmation
	 * screen. The caller finishes this screen afterwards.
	 */
	private void goFinalDeal(MakePPDealResult.PPDealResult result) {
		Intent intent = new Intent();
		intent.setClass(this, PPDealFinalConfirmActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("PAY_FINAL_DEAL", result);
		bundle.putString("itemName", this.order.itemName);
		bundle.putInt("itemNum", this.order.itemNum);

		intent.putExtras(bundle);
		this.startActivity(intent);

	}

	/**
	 * Uses a cached drawable right away when there is one, and otherwise shows the placeholder
	 * until the loader's callback sets the downloaded image.
	 */
	private void asynloadImage(String imageHost, ImageView imageView) {
		Drawable cachedImage = this.asyncImageLoader.loadDrawable(imageHost, imageView, new IImageLoadedCallBack() {

			@Override
			public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
				if (imageDrawable != null) {
					imageView.setImageDrawable(imageDrawable);
				}
			}
		});
		if (cachedImage == null) {
			imageView.setImageResource(R.drawable.default_image);
		} else {
			imageView.setImageDrawable(cachedImage);
		}
	}

	/**
	 * Hides the keyboard on the Done action or on any key-down event. It always returns true,
	 * which marks the event as handled.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			Util.hideKeyboard(this);
		} else if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			Util.hideKeyboard(this);
		}
		return true;

	}

	/**
	 * Stores the picked index into the list that matches the active flag; out-of-range indexes are
	 * ignored. Every pick, including a ship change, dismisses the dialog and re-runs the promotion
	 * query, so totals and favors are recalculated on the server.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (isChooseShip) {
			// isChooseShip is cleared only for a valid index, while the other flags are cleared on
			// every branch. In both cases onClick(View) clears them again on the next click.
			if (which > -1 && which < deal.shipList.size()) {
				ShipInfo choice = deal.shipList.get(which);
				deal.selectedShip = choice;
				isChooseShip = false;
				setShipType();
			}
		} else if (isChooseRedPackage) {
			if (which > -1 && which < cmdy.redPackageList.size()) {
				PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Favor pkg = cmdy.redPackageList.get(which);
				cmdy.selectedRedPackage = pkg;
			}
			isChooseRedPackage = false;
		} else if (isChooseCoupon) {
			if (which > -1 && which < deal.shopCouponList.size()) {
				PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Favor coupon = deal.shopCouponList.get(which);
				deal.selectedShopCoupon = coupon;
			}
			isChooseCoupon = false;
		} else if (isChooseProm) {
			if (which > -1 && which < deal.shopPromList.size()) {
				PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Favor prom = deal.shopPromList.get(which);
				deal.selectedShopProm = prom;
			}
			isChooseProm = false;
		} else if (isChooseCash) {
			if (which > -1 && which < deal.cashCouponList.size()) {
				PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Favor cash = deal.cashCouponList.get(which);
				deal.selectedCashCoupon = cash;
			}
			isChooseCash = false;
		}
		
		dialog.dismiss();
		
		startQueryPromTask();

	}

	/**
	 * Submits the order over HTTP GET and routes the outcome: on success it opens the final screen
	 * and finishes this one; on any failure it alerts the user and reloads from the address task.
	 */
	private class MakeOrderAsyncTask extends AsyncTask<String, Integer, MakePPDealResult> {
		@Override
		protected void onPreExecute() {
			// Without a network connection the task is cancelled before doInBackground runs, so
			// AsyncTask calls onCancelled instead of onPostExecute and no progress dialog is left
			// open.
			if (!SysUtil.isNetworkAvaliable(PPDealConfirmActivity.this)) {
				PPDealConfirmActivity.this.showNetworkUnavailableToast(2000);
				this.cancel(true);
			} else {
				PPDealConfirmActivity.this.showProgressDialog(null, false);
				super.onPreExecute();
			}
		}

		@Override
		protected MakePPDealResult doInBackground(String... params) {
			MakePPDealResult result = null;
			if (params != null && params.length == 1) {
				StringBuilder makeOrderUrl = new StringBuilder();
				makeOrderUrl.append(PPDealConfirmActivity.this.app.getEnv().getPpServerUrl())
						.append("deal/submitOrder.xhtml")
						.append("?uk=")
						.append(getUk())
						.append("&mk=")
						.append(getMk())
						.append(params[0])
						.append("&")
						.append("pgid=")
						.append(PPDealConfirmActivity.this.pgid)
						.append("&")
						.append("ptag=")
						.append(PageIds.getPtag(PPDealConfirmActivity.this.sourcePgid, PPDealConfirmActivity.this.prePgid, PPDealConfirmActivity.this.iPgid, 3));
				// The result object is created whenever exactly one parameter was passed, even if
				// parsing fails. A failed parse then shows up as an unsuccessful result with an
				// error code, not as null.
				result = new MakePPDealResult();
				JSONObject jsonObj = HttpUtils.downloadJsonByGet(PPDealConfirmActivity.this, makeOrderUrl.toString());
				result.setJsonObj(jsonObj);
				if (result.parseJsonObj()) {

				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(MakePPDealResult result) {
			super.onPostExecute(result);
			// Success requires both isSucceed() and a non-null ppDealResult; otherwise the code
			// falls through to the error handling by errCode.
			if (result != null && result.isSucceed() && result.ppDealResult != null) {
				goFinalDeal(result.ppDealResult);
				PPDealConfirmActivity.this.finish();
			} else if (result != null) {
				switch (result.errCode) {
					case 103:
						showAlertDialog("提示", "很抱歉，订单提交失败，请稍后重试！",
								"确定", null, null);
						break;
					case 201:
						showAlertDialog("提示", "您的未支付订单过多，无法继续下单。\n请在我的订单-未支付订单内完成支付或取消部分订单后继续下单。",
								"确定", null, null);
						break;
					case 2082:
						showAlertDialog("提示", "请选择其他配送方式。\n货到付款订单金额区间应在5元至10000元。",
								"确定", null, null);
						break;
					default:
						showAlertDialog("提示", "很抱歉，订单提交失败，请稍后重试！",
								"确定", null, null);
						break;
				}

				// Every failure clears the cash-on-delivery flag, marks the next query as a first
				// query and reloads the address, which rebuilds shipping and promotion state from
				// scratch.
				isCodSubmit = false;
				isFirstTime = true;
				startGetLatestAddressTask();
			} else {
				showAlertDialog("提示", "很抱歉，订单提交失败，请稍后重试！",
						"确定", null, null);

				isCodSubmit = false;
				isFirstTime = true;
				startGetLatestAddressTask();
			}

			// dismissDialog throws when no managed dialog with that id is showing, so the
			// exception is swallowed to keep the result handling from failing.
			try {
				PPDealConfirmActivity.this.dismissDialog(0);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Requests the cash-on-delivery shipping and service fees for the current address and order,
	 * then asks the user to confirm the final amount. This task is also that dialog's listener, so
	 * confirming calls makeDeal.
	 */
	protected class CodCalcTask extends AsyncTaskWithProgress implements DialogInterface.OnClickListener {

		/**
		 * Kept so the background request can use the owning activity as its context.
		 */
		Activity owner;

		public CodCalcTask(BaseActivity owner, boolean showProgress) {
			super(owner, showProgress);
			this.owner = owner;
		}

		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(PPDealConfirmActivity.this)) {
				PPDealConfirmActivity.this.showNetworkUnavailableToast(2000);
				this.cancel(true);
			} else {

				PPDealConfirmActivity.this.showDialog(0);

				super.onPreExecute();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The amount sent is the amount to pay minus the selected ship's cost. For example,
			// 5800 to pay with a 800 ship cost sends 5000.
			PPCodJsonResult result = PPCodDownloader.getCodShip(this.owner, address.regionId, order,
					PPDealConfirmActivity.this.pgid, (deal.getTotalPriceToPay() - deal.selectedShip.costInFen));

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A null result, a failed result and a missing codShip each end the pending
			// cash-on-delivery submit and reload from the address task. Only the failure with
			// error code 2082 shows an explanatory dialog.
			if (result == null) {
				PPDealConfirmActivity.this.showToast("获取货到付款的费用失败，请重新提交。");
				isCodSubmit = false;
				isFirstTime = true;
				startGetLatestAddressTask();
			} else {
				PPCodJsonResult re = (PPCodJsonResult) result;
				if (!re.isSucceed()) {

					switch (re.errCode) {
						case 2082:
							showAlertDialog("提示", "请选择其他配送方式。\n货到付款订单金额区间应在5元至10000元。",
									"确定", null, null);
							break;
						default:
							break;
					}

					isCodSubmit = false;
					isFirstTime = true;
					startGetLatestAddressTask();

					return;
				}

				if (re.codShip == null) {
					PPDealConfirmActivity.this.showToast("获取货到付款的费用失败，请重新提交。");
					isCodSubmit = false;
					isFirstTime = true;
					startGetLatestAddressTask();

					return;
				}

				CodShip codShip = re.codShip;

				try {

					// True only when the promotion, shop coupon and red package ids all still
					// match the snapshot taken when the cash-on-delivery button was pressed. Null
					// selections compare as "0" on both sides.
					boolean noChanaged = promId.equals(deal.selectedShopProm == null ? "0" : deal.selectedShopProm.favorId)
							&& couponId.equals(deal.selectedShopCoupon == null ? "0" : deal.selectedShopCoupon.favorId)
							&& redPackageId.equals(cmdy.selectedRedPackage == null ? "0" : cmdy.selectedRedPackage.favorId);

					// Replaces the selected ship with a zero-cost cash-on-delivery option carrying
					// the server's mailType, which makeDeal then sends as the shipping type.
					deal.selectedShip = new ShipInfo(codShip.mailType + "", "1", "货到付款", 0);

					String title = "是否确认提交订单？";
					// The confirmed amount is the amount to pay plus the shipping fee and the
					// service fee. For example, 5000 + 800 + 200 shows 6000, followed by the
					// service fee and the shipping fee.
					String msg = "付款金额：" + Util.getCurrency(deal.getTotalPriceToPay() + codShip.fee + codShip.codCountFee);
					msg = msg + "\n含货到付款服务费：" + Util.getCurrency(codShip.codCountFee);
					msg = msg + "，运费" + Util.getCurrency(codShip.fee);
					msg += noChanaged ? "" : "\n（货到付款不支持部分优惠）";

					String okText = "确定";
					String noText = "取消";

					PPDealConfirmActivity.this.showYesNoDialog(title, msg, okText, noText, this, null);

				} catch (Exception e) {
					Log.e("PPCartActivity", "@MakeOrder " + e.getMessage(), e);
				}
			}

		}

		/**
		 * Positive submits the order; any other button abandons the pending cash-on-delivery
		 * submit and reloads from the address task.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				PPDealConfirmActivity.this.makeDeal();
			} else {
				isCodSubmit = false;
				isFirstTime = true;
				startGetLatestAddressTask();
			}

		}

	}

	/**
	 * Fetches the buyer's latest address. With no address it opens the address picker; with one it
	 * rebuilds fees and shipping options and starts the promotion query.
	 */
	private class GetLatestAddressAsyncTask extends AsyncTask<String, Integer, PPAddressVo> {
		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(PPDealConfirmActivity.this)) {
				PPDealConfirmActivity.this.showNetworkUnavailableToast(2000);
				this.cancel(true);
			} else {
				PPDealConfirmActivity.this.showDialog(0);
				super.onPreExecute();
			}
		}

		@Override
		protected PPAddressVo doInBackground(String... params) {
			String uk = getUk();
			String mk = getMk();

			PPAddressVo result = PPAddressDownloader.getLatestAddress(PPDealConfirmActivity.this, uk, mk, PPDealConfirmActivity.this.pgid, true);
			return result;

		}

		@Override
		protected void onPostExecute(PPAddressVo result) {
			super.onPostExecute(result);
			// The field is overwritten even with null, so later fee lookups see no address until
			// the picker returns one.
			address = result;
			if (result == null) {
				PPDealConfirmActivity.this.addressView.initAddressView(null, null, null);
				PPDealConfirmActivity.this.startAddressActivity();

			} else {
				PPDealConfirmActivity.this.addressView.initAddressView(result.name, result.mobile, result.addrStr);
				// The order matters: initShipTypeFee resets or seeds shipList, InitShips fills it,
				// and setShipType reads it. Each step depends on the one before.
				PPDealConfirmActivity.this.initShipTypeFee();
				PPDealConfirmActivity.this.InitShips();
				PPDealConfirmActivity.this.setShipType();
				PPDealConfirmActivity.this.startQueryPromTask();
			}

			// Swallowed for the same reason as in the order task: dismissDialog throws when that
			// dialog is not showing.
			try {
				PPDealConfirmActivity.this.dismissDialog(0);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Cancels any unfinished promotion query before starting a new one, so only the latest
	 * selections are sent. The request body is built from pporder's current state.
	 */
	private void startQueryPromTask() {
		if (this.mQueryPromoteTask != null
				&& this.mQueryPromoteTask.getStatus() != AsyncTask.Status.FINISHED) {
			this.mQueryPromoteTask.cancel(true);
		}

		String promStr = pporder.toQueryPromString();
		this.mQueryPromoteTask = new QueryPromoteAsyncTask();
		this.mQueryPromoteTask.execute(new String[] {
				promStr
		});
	}

	/**
	 * Posts the current deal list to the promotion service and parses the reply into the shared
	 * pporder. On success it refreshes the rows and totals and, when a cash-on-delivery submit is
	 * pending, starts the fee task. On failure it offers a retry or leaving the screen.
	 */
	protected class QueryPromoteAsyncTask extends AsyncTaskWithProgress implements DialogInterface.OnClickListener {

		public QueryPromoteAsyncTask() {
			super(PPDealConfirmActivity.this, true);
		}

		@Override
		protected Object doInBackground(Object... params) {

			PPConfirmedOrderV2JsonResult result = null;
			if (params != null && params.length == 1) {
				String promStr = params[0].toString();
				String uk = getUk();
				String mk = getMk();
				BasicNameValuePair promStrParam = new BasicNameValuePair("dealList", promStr);
				BasicNameValuePair verParam = new BasicNameValuePair("ver", "1");
				BasicNameValuePair ukParam = new BasicNameValuePair("uk", uk);
				BasicNameValuePair mkParam = new BasicNameValuePair("mk", mk);
				BasicNameValuePair pgidParam = new BasicNameValuePair("pgid", PPDealConfirmActivity.this.pgid);
				BasicNameValuePair ptagParam = new BasicNameValuePair("ptag", PageIds.getPtag(
						PPDealConfirmActivity.this.sourcePgid, PPDealConfirmActivity.this.prePgid,
						PPDealConfirmActivity.this.iPgid, 0));
				List<BasicNameValuePair> paramMap = new ArrayList(6);
				paramMap.add(promStrParam);
				paramMap.add(verParam);
				paramMap.add(ukParam);
				paramMap.add(mkParam);
				paramMap.add(pgidParam);
				paramMap.add(ptagParam);

				// The reqsource parameter is added only until the first successful bindData.
				if (isFirstTime) {
					BasicNameValuePair reqsourceParam = new BasicNameValuePair("reqsource", "1");
					paramMap.add(reqsourceParam);
				}

				String ppServerUrl = PPDealConfirmActivity.this.app.getEnv().getPpServerUrl();
				JSONObject jsonObj = HttpUtils.downloadJsonByPost(PPDealConfirmActivity.this, ppServerUrl
						+ "promote/queryPromote.xhtml", paramMap);

				rs = new PPConfirmedOrderV2JsonResult();
				// postStat is reset on the shared deal before parsing.
				deal.postStat = 0;
				rs.confirmedOrderV2Vo = pporder;
				rs.setJsonObj(jsonObj);
				if (rs.parsePromoteJsonObj()) {
					result = rs;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result != null && (result instanceof PPConfirmedOrderV2JsonResult)) {

				rs = (PPConfirmedOrderV2JsonResult) result;

				// A parsed result without a deal list is treated like a failed request.
				if (rs != null && rs.confirmedOrderV2Vo != null && rs.confirmedOrderV2Vo.dealList != null) {
					PPDealConfirmActivity.this.addBlankItemAndSet();
					PPDealConfirmActivity.this.bindData();
					// Reads isCodSubmit at completion time. A click in between clears it, so a
					// coupon or ship change made meanwhile cannot start the cash-on-delivery flow.
					if (isCodSubmit) {
						PPDealConfirmActivity.this.startCodCalcTask();
					}
				} else {
					this.onPromoteFail();

				}
			} else {
				this.onPromoteFail();
			}
		}

		/**
		 * Acts as the listener for the failure dialog: positive retries the query, negative
		 * finishes the screen.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				PPDealConfirmActivity.this.startQueryPromTask();
			} else if (DialogInterface.BUTTON_NEGATIVE == which) {
				PPDealConfirmActivity.this.finish();
			}

		}

		/**
		 * Cancelling the progress dialog of this task finishes the whole screen.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			PPDealConfirmActivity.this.finish();

		}

		/**
		 * Shows the retry or go-back dialog. Errors from showing it are logged and not rethrown.
		 */
		private void onPromoteFail() {
			Resources res = PPDealConfirmActivity.this.getResources();
			String title = "";
			String msg = res.getString(R.string.promoteFail);
			String okText = res.getString(R.string.retryConfirmOrder);
			String noText = res.getString(R.string.goBackCart);
			try {
				PPDealConfirmActivity.this.showYesNoDialog(title, msg, okText, noText, this, null);
			} catch (Exception e) {
				Log.e("PPCartActivity", "@MakeOrder " + e.getMessage(), e);
			}

		}

	}
}
