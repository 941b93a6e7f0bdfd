/*
 * Shows one order's details and drives the buyer's next action on it. onResume calls goWork, which
 * either starts login or runs GetDealDetailAsyncTask. Its parsed result goes to handleDealDetial,
 * which fills the views, rebuilds the item list and the derived fields (dealPo, payDesc, first
 * item name and image, minSubDealCode, totals), and picks which action buttons to show from
 * dealState and dealRateState. onClick routes the two buttons by the same dealState to cancel,
 * pay, logistics, confirm-receive or evaluation; the cancel and confirm-receive tasks read those
 * derived fields, so they depend on a finished detail load. Each resume, successful login or
 * payment callback reloads the details.
 */
package com.qq.buy.pp.main.my;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.IDestroy;
import com.qq.buy.common.PageIds;
import com.qq.buy.pp.PPConstants;
import com.qq.buy.pp.deal.PPDealConfirmRecvResultActivity;
import com.qq.buy.pp.dealeval.DealEvalActivity;
import com.qq.buy.pp.dealfromcart.PPCartMakeOrderResultActivity;
import com.qq.buy.pp.logistics.PPLogisticsActivity;
import com.qq.buy.pp.main.my.DealPo.SubDealPo;
import com.qq.buy.pp.main.my.QueryPPDealDetailResult.DealCmdyInfo;
import com.qq.buy.pp.main.my.QueryPPDealDetailResult.DealDetailInfo;
import com.qq.buy.pp.shop.ShopActivity;
import com.qq.buy.tenpay.C2CQQTenpayActivity;
import com.qq.buy.tenpay.TenpayWebActivity;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;
import com.qq.buy.web.WebKitActivity;

import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

//拍拍订单详细页面(包括h5支付)
public class MyPPDealDetailActivity extends C2CQQTenpayActivity implements
		OnClickListener {
	/**
	 * Fixed help page that goDealHelpH5 opens in WebKitActivity, with the webkit_append_url extra
	 * set to false.
	 */
	private static final String DEAL_HELP_URL = "http://static.paipaiimg.com/mwg/h/returned_goods_notice.html";
	private String dealCode = "";
	/**
	 * Parsed from the launching intent and never overwritten, so goShop and the detail query
	 * always use the intent's value, not the one returned by the server.
	 */
	private long sellerUin;
	private String dealState = "";// 订单状态
	private String dealRateState = "";// 订单评价状态
	/**
	 * Set on each detail load. It is reused as the sellerFee query parameter for the
	 * confirm-receive token and as the itemPrice extra for the logistics page.
	 */
	private int dealPayFeeTotal;// 订单支付费用
	/**
	 * Built up by addDealCmdyView as the item names joined with no separator, then passed to the
	 * inherited goPay as the payment description.
	 */
	private String payDesc = "";
	private String dealFirstCmdyName = "";
	private int totalCmdyNum;
	private String dealFirstCmdyImgUrl = "";
	/**
	 * Rebuilt on every detail load so subDeals never carries items from an earlier load. It is
	 * handed to the evaluation and confirm-receive pages.
	 */
	private DealPo dealPo = null;

	private String tenpayCode = "";
	/**
	 * Holds the first non-blank sub-deal code in item order; sent as minSubDealCode when
	 * requesting the confirm-receive token.
	 */
	private String minSubDealCode = "";// 订单里的第一个子订单编号

	private GetDealDetailAsyncTask getDealDetailTask = null;
	private CancelDealAsyncTask cancelDealTask = null;
	private GetCfmrcvTokenTask getCfmrcvTokenTask = null;

	private TextView dealStatusTv;// 订单状态
	private TextView dealPayPriceTv;
	private TextView payTypeTv;// 支付类型
	private TextView dealCodeTv;// 订单编号
	private TextView dealCreateTimeTv;// 订单生成时间
	private LinearLayout dealRateStateLL;
	private TextView dealRateStateTv;// 评价状态
	private TextView addrNameTv;// 收货地址
	private TextView addrPhoneTv;
	private TextView addrInfoTv;
	private TextView buyerRemarkTv;// 买家留言
	private TextView sellerNickNameTv;// 卖家昵称
	private LinearLayout sellerNameLL;// 用来放启动卖家页面时的点击事件
	private TextView sellerNoteTv;// 商家备注
	private LinearLayout operateLayout;

	/*
	 * （取消订单或查看物流）商品操作的按钮
	 */
	private Button cancelBtn;
	/*
	 * 设置为支付按钮。通用
	 */
	private Button gopayBtn;

	private RelativeLayout activityCouponLL;
	private TextView totalCmdyPriceTv;// 商品总价
	private TextView totalShipFeeTv;// 总运费
	private TextView totalShipFeeLabelTv;// 总运费的文案
	private TextView activityCouponTv;// 优惠券
	private TextView totalNumTv;// 一共几件商品
	private TextView allTotalPriceTv;// 订单支付总价
	private TextView dealHelpTv;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private BitmapDrawable defaultDrawable;

	/**
	 * Resources destroyed in recycle(); the shown code only adds the image loader to it, in
	 * recycle itself.
	 */
	private Set<IDestroy> needRecycleResource = new HashSet<IDestroy>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_deal_details);
		// When the extras are missing or invalid, the views are not bound and the placeholder
		// bitmap is not decoded.
		if (initParams()) {
			if (defaultDrawable == null) {
				// Placeholder bitmap shown for item images until the async loader delivers them;
				// it is freed in recycleImage.
				defaultDrawable = new BitmapDrawable(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.default_image));
			}
			initBackButton();
			initViews();
		}

	}

	@Override
	protected boolean isSupportMenu() {
		return false;
	}

	/**
	 * 获取传入的订单编号及卖家编号
	 */
	private boolean initParams() {
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				this.dealCode = bundle.getString("dealCode");
				this.sellerUin = Long
						.parseLong(bundle.getString("sellerUin"));
				// Valid only when dealCode is non-empty and sellerUin is positive, e.g. sellerUin
				// "0" gives false.
				return !StringUtils.isEmpty(dealCode) && sellerUin > 0;
			}
		}
		return false;
	}

	private void initViews() {
		dealStatusTv = (TextView) this.findViewById(R.id.dealStatus);
		dealPayPriceTv = (TextView) this.findViewById(R.id.dealPayPrice);
		payTypeTv = (TextView) this.findViewById(R.id.rechargeType);
		dealCodeTv = (TextView) this.findViewById(R.id.dealCode);
		dealCreateTimeTv = (TextView) this.findViewById(R.id.genDate);
		dealRateStateTv = (TextView) this.findViewById(R.id.dealRateState);
		dealRateStateLL = (LinearLayout) this.findViewById(R.id.dealRateStateLL);
		addrNameTv = (TextView) this.findViewById(R.id.addrNameTv);
		addrPhoneTv = (TextView) this.findViewById(R.id.addrPhoneTv);
		addrInfoTv = (TextView) this.findViewById(R.id.addrInfoTv);
		buyerRemarkTv = (TextView) this.findViewById(R.id.buyerRemark);
		sellerNickNameTv = (TextView) this.findViewById(R.id.sellerNickName);
		sellerNameLL = (LinearLayout) this.findViewById(R.id.sellerNameOutter);
		sellerNoteTv = (TextView) this.findViewById(R.id.sellerNote);
		operateLayout = (LinearLayout) this.findViewById(R.id.operateLayout);
		gopayBtn = (Button) this.findViewById(R.id.gopayBtn);
		cancelBtn = (Button) this.findViewById(R.id.cancelBtn);
		activityCouponLL = (RelativeLayout) this
				.findViewById(R.id.activityCouponOutter);
		totalCmdyPriceTv = (TextView) this.findViewById(R.id.totalPriceTv);
		totalShipFeeTv = (TextView) this.findViewById(R.id.totalShipFeeTv);
		totalShipFeeLabelTv = (TextView) this.findViewById(R.id.totalShipFeeLabel);
		activityCouponTv = (TextView) this
				.findViewById(R.id.dealActivtyCouponTv);
		totalNumTv = (TextView) this.findViewById(R.id.totalNumTv);
		allTotalPriceTv = (TextView) this.findViewById(R.id.allTotalPriceTv);
		dealHelpTv = (TextView) this.findViewById(R.id.dealHelpTv);
		// All three clicks go to this activity's onClick, which switches on the view id.
		dealHelpTv.setOnClickListener(this);
		gopayBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here refreshes the order each time the user comes back from payment,
		// logistics, evaluation or confirm-receive pages.
		goWork();
	}

	private void goWork() {
		if (!isLogin()) {// 未登录则阻止访问
			login();
		} else {
			// Any earlier detail task is handed to clearWorkTask before a new one starts, so only
			// the newest task reference is kept.
			clearWorkTask(getDealDetailTask);
			getDealDetailTask = new GetDealDetailAsyncTask();
			getDealDetailTask.execute("");
		}
	}

	private void handleDealDetial(DealDetailInfo dealDetailInfo) {
		if (dealDetailInfo != null) {
			// payDesc is appended to per item in addDealCmdyView, so it must be reset first or
			// each reload would repeat the names.
			payDesc = "";
			dealState = dealDetailInfo.dealState;
			dealRateState = dealDetailInfo.dealRateState;
			tenpayCode = dealDetailInfo.tenpayCode;

			dealPo = new DealPo();
			dealPo.dealCode = dealDetailInfo.dealCode;
			dealPo.sellerUin = dealDetailInfo.sellerUin;

			dealStatusTv.setText(dealDetailInfo.dealStateDesc);
			dealCodeTv.setText(dealDetailInfo.dealCode);
			dealPayPriceTv.setText(Util
					.getCurrency(dealDetailInfo.dealPayFeeTotal));
			payTypeTv.setText(dealDetailInfo.dealPayTypeDesc);
			dealCreateTimeTv.setText(dealDetailInfo.createTime);
			// The rating row is shown only for finished orders that have a non-blank rating
			// description; otherwise it keeps its layout visibility.
			if ("DS_DEAL_END_NORMAL".equals(dealState)
					&& StringUtils.isNotBlank(dealDetailInfo.dealRateStateDesc)) {
				dealRateStateTv.setText(dealDetailInfo.dealRateStateDesc);
				dealRateStateLL.setVisibility(View.VISIBLE);
			}

			// A blank remark shows a fixed placeholder text instead of an empty field.
			if (StringUtils.isBlank(dealDetailInfo.buyerRemark)) {
				buyerRemarkTv.setText("无");
			} else {
				Log.d("MyPPDealDetailActivity", dealDetailInfo.buyerRemark);
				buyerRemarkTv.setText(dealDetailInfo.buyerRemark);
			}

			addrNameTv.setText(dealDetailInfo.receiverName);
			addrPhoneTv.setText(dealDetailInfo.receiverMobile);
			addrInfoTv.setText(dealDetailInfo.receiverAddress);
			sellerNickNameTv.setText(dealDetailInfo.sellerName);
			// The shop link is only clickable when the server returns a non-zero seller id.
			if (dealDetailInfo.sellerUin != 0) {
				sellerNameLL.setOnClickListener(this);
			}

			if (StringUtils.isBlank(dealDetailInfo.sellerNote)) {
				sellerNoteTv.setText("无");
			} else {
				sellerNoteTv.setText(dealDetailInfo.sellerNote);
			}

			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			// A negative top margin of 1dp makes adjacent item rows overlap by one pixel line so
			// their borders sit tight.
			lp.setMargins(0, Util.dip2px(this, -1.0f), 0, 0); // 相邻商品紧密
			LinearLayout cmdListLayout = (LinearLayout) this
					.findViewById(R.id.cmdList);
			// Clearing the list and the first-item fields lets a reload start fresh instead of
			// appending to the previous rows.
			cmdListLayout.removeAllViews();
			int dealCmdyPrice = 0;
			totalCmdyNum = 0;
			dealFirstCmdyName = "";
			dealFirstCmdyImgUrl = "";
			minSubDealCode = "";
			int dealCmdyNum = dealDetailInfo.itemList.size();

			// Null entries are skipped. The first non-blank name, image URL and sub-deal code are
			// kept for logistics and confirm-receive. Example: items (price 1000, count 2) and
			// (price 500, count 1) give totalCmdyNum 3 and dealCmdyPrice 2000 + 500 = 2500.
			for (int i = 0; i < dealCmdyNum; i++) {
				DealCmdyInfo dealCmdyInfo = dealDetailInfo.itemList.get(i);
				if (dealCmdyInfo != null) {
					SubDealPo subDealPo = new SubDealPo();
					subDealPo.itemName = dealCmdyInfo.itemName;
					subDealPo.itemPic80 = dealCmdyInfo.itemPic80;
					subDealPo.itemPrice = dealCmdyInfo.itemDealPrice;
					subDealPo.dealSubCode = dealCmdyInfo.dealSubCode;
					dealPo.subDeals.add(subDealPo);
					if (StringUtils.isBlank(dealFirstCmdyName)) {
						dealFirstCmdyName = dealCmdyInfo.itemName;
					}

					if (StringUtils.isBlank(dealFirstCmdyImgUrl)) {
						dealFirstCmdyImgUrl = dealCmdyInfo.itemPic80;
					}

					if (StringUtils.isBlank(minSubDealCode)) {
						minSubDealCode = dealCmdyInfo.dealSubCode;
					}

					totalCmdyNum += dealCmdyInfo.itemDealCount;
					dealCmdyPrice += (dealCmdyInfo.itemDealPrice * dealCmdyInfo.itemDealCount);

					// A 1px divider is added only before the second and later items, never above
					// the first.
					if (cmdListLayout.getChildCount() > 0) {
						ImageView iv = new ImageView(this);
						LayoutParams lpline = new LayoutParams(
								LayoutParams.FILL_PARENT, 1);
						lpline.setMargins(0, 0, Util.dip2px(this, 15.0f), 0);
						iv.setLayoutParams(lpline);
						iv.setBackgroundColor(getResources().getColor(
								R.color.act_bg));
						cmdListLayout.addView(iv);
					}
					RelativeLayout cmdyView = addDealCmdyView(dealCmdyInfo);
					cmdListLayout.addView(cmdyView, lp);
				}
			}
			totalCmdyPriceTv.setText(Util.getCurrency(dealCmdyPrice));

			totalShipFeeTv.setText(Util.getCurrency(dealDetailInfo.freight));
			// Cash-on-delivery orders relabel the shipping row, since the shown figure then covers
			// freight plus discounts.
			if ("OFF_LINE".equals(dealDetailInfo.dealPayType)) {
				totalShipFeeLabelTv.setText("货到付款运费及优惠合计：");
			}

			// A zero coupon total hides the coupon row entirely; otherwise the amount is formatted
			// with the extra true flag.
			if (dealDetailInfo.totalCouponFee == 0) {
				activityCouponLL.setVisibility(View.GONE);
			} else {
				String couponStr = Util.getCurrency(
						dealDetailInfo.totalCouponFee, true);
				activityCouponTv.setText(couponStr);
			}
			totalNumTv.setText(String.format(getText(R.string.totalCmdyNum)
					.toString(), totalCmdyNum));
			// Stored for later use by logistics and confirm-receive; the displayed total comes
			// from the same server field.
			dealPayFeeTotal = dealDetailInfo.dealPayFeeTotal;
			allTotalPriceTv
					.setText(Util.getCurrency(dealDetailInfo.dealPayFeeTotal));

			// Button roles depend on state: waiting to receive shows logistics and
			// confirm-receive, a normally finished order not yet rated by the buyer shows
			// logistics and evaluate, and an online-paid order awaiting payment keeps the layout's
			// own labels. Any other state hides the action bar.
			if ("DS_WAIT_BUYER_RECEIVE".equals(dealState)) {
				cancelBtn.setText(R.string.goLogistics);
				gopayBtn.setText(R.string.confirmReceive);
				operateLayout.setVisibility(View.VISIBLE);
			} else if ("DS_DEAL_END_NORMAL".equals(dealState)
					&& ("DEAL_RATE_BUYER_NO_SELLER_NO"
							.equals(dealRateState) || "DEAL_RATE_BUYER_NO_SELLER_DONE"
							.equals(dealRateState))) {
				cancelBtn.setText(R.string.goLogistics);
				gopayBtn.setText(R.string.evaluation);
				operateLayout.setVisibility(View.VISIBLE);
			} else if (("TENPAY".equals(dealDetailInfo.dealPayType))
					&& "DS_WAIT_BUYER_PAY".equals(dealState)) {
				operateLayout.setVisibility(View.VISIBLE);
			} else {
				operateLayout.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Inflates one item row, starts its image load, appends the name to payDesc and makes the row
	 * open that item's goods page.
	 */
	RelativeLayout addDealCmdyView(final DealCmdyInfo dealCmdyInfo) {
		RelativeLayout dealCmdyView = (RelativeLayout) LayoutInflater.from(
				this).inflate(R.layout.deal_detail_cmdy, null);
		ImageView cmdyImage = (ImageView) dealCmdyView
				.findViewById(R.id.cmdyImage);
		TextView cmdyTitleTv = (TextView) dealCmdyView
				.findViewById(R.id.dealTitle);
		TextView cmdyNumTv = (TextView) dealCmdyView
				.findViewById(R.id.dealCmdyNums);
		TextView cmdyPriceTv = (TextView) dealCmdyView
				.findViewById(R.id.dealCmdyPrice);
		asynloadImage(dealCmdyInfo.itemPic80, cmdyImage);
		payDesc += dealCmdyInfo.itemName;
		cmdyTitleTv.setText(dealCmdyInfo.itemName);
		// The count is prefixed with an empty string so setText gets a String rather than an int
		// resource id.
		cmdyNumTv.setText("" + dealCmdyInfo.itemDealCount);
		cmdyPriceTv.setText(Util.getCurrency(dealCmdyInfo.itemDealPrice));

		dealCmdyView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				goGoodsDetails(dealCmdyInfo.itemCode);
			}
		});
		return dealCmdyView;
	}

	/**
	 * 跳转到商品详情页
	 */
	private void goGoodsDetails(String itemCode) {
		Intent intent = new Intent(this, V2GoodsDetailActivity.class);
		intent.putExtra("itemCode", itemCode);
		startActivity(intent);
	}

	/**
	 * Opens the payment web page only when both the page URL and the success callback URL are
	 * non-blank, with the cart result screen as the forward target.
	 */
	protected void toH5Pay(String h5PayUrl, String callbackUrl) {
		if (!StringUtils.isBlank(h5PayUrl)
				&& !StringUtils.isBlank(callbackUrl)) {
			Intent intent = new Intent(this, TenpayWebActivity.class);
			intent.putExtra("title", "支付");
			intent.putExtra("url", h5PayUrl);
			intent.putExtra("forward_activity",
					PPCartMakeOrderResultActivity.class.getName());
			intent.putExtra("successUrl", callbackUrl);
			startActivityForResult(intent, ACTIVITY_TYPE);
		}
	}

	/**
	 * 确认收货
	 * 
	 * @param cftH5Url
	 * @param callbackUrl
	 */
	private void toH5CfmRecv(String cftH5Url, String callbackUrl) {
		Log.d("CftH5Url", "open confirm receive page");
		if (StringUtils.isNotBlank(cftH5Url)
				&& StringUtils.isNotBlank(callbackUrl)) {
			Intent intent = new Intent(this, TenpayWebActivity.class);
			intent.putExtra("title", "确认收货");
			intent.putExtra("url", cftH5Url);
			intent.putExtra("forward_activity",
					PPDealConfirmRecvResultActivity.class.getName());
			// dealPo travels with the request so the result screen can continue to evaluation for
			// the same order; from_type 1 marks a normal confirm-receive.
			intent.putExtra("dealEval", dealPo);
			intent.putExtra("successUrl", callbackUrl);
			// 普通确认收货
			intent.putExtra("from_type", 1);
			startActivityForResult(intent, CFMRECV_ACTIVITY_TYPE);
		}
	}

	/**
	 * The reference is nulled after recycling so a second call is a no-op.
	 */
	private void recycleImage() {
		if (defaultDrawable != null) {
			Bitmap bitmap = defaultDrawable.getBitmap();

			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}

			defaultDrawable = null;
		}
	}

	private void recycle() {
		// The image loader is added at destroy time, then every registered resource is destroyed.
		needRecycleResource.add(asyncImageLoader);

		for (IDestroy res : needRecycleResource) {
			res.destroy();
		}
	}

	/**
	 * 异步加载图片
	 * 
	 * @param imageHost
	 */
	private void asynloadImage(String imageHost, final ImageView imageView) {
		// A cached drawable is returned at once; otherwise the placeholder is shown and the
		// callback later replaces it. A null drawable in the callback is ignored, leaving the
		// placeholder in place.
		Drawable cachedImage = asyncImageLoader.loadDrawable(imageHost,
				imageView, new IImageLoadedCallBack() {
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
	protected void onDestroy() {
		// Each background task is passed to clearWorkTask before the bitmaps and loader are
		// released.
		clearWorkTask(getDealDetailTask);
		clearWorkTask(cancelDealTask);
		clearWorkTask(getCfmrcvTokenTask);
		recycleImage();
		recycle();
		super.onDestroy();
	};

	@Override
	public boolean paySuccess(String statueCode, String info, String result) {
		// A payment result reloads the order so the new state and buttons show. It always returns
		// false.
		goWork();
		return false;
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.dealHelpTv:
			goDealHelpH5();
			break;
		case R.id.cancelBtn:
			// The cancel button cancels an unpaid order and opens logistics in the receive-pending
			// and finished states; other states do nothing.
			if ("DS_WAIT_BUYER_PAY".equals(dealState)) {
				confirmCancelDeal();
			} else if ("DS_WAIT_BUYER_RECEIVE".equals(dealState)
					|| "DS_DEAL_END_NORMAL".equals(dealState)) {
				goLogistics();
			}
			break;
		case R.id.gopayBtn:
			// The main button pays, confirms receipt or opens evaluation, matching the labels set
			// in handleDealDetial.
			if ("DS_WAIT_BUYER_PAY".equals(dealState)) {
				goPay();
			} else if ("DS_WAIT_BUYER_RECEIVE".equals(dealState)) {
				goConfirmRecv();
			} else if ("DS_DEAL_END_NORMAL".equals(dealState)) {
				goPublishEvals();
			}
			break;
		case R.id.sellerNameOutter:
			goShop();
			break;
		}
	}

	/**
	 * The price and count are sent as strings built from the last detail load; name and image are
	 * the first item's.
	 */
	private void goLogistics() {
		Intent intent = new Intent(this, PPLogisticsActivity.class);
		intent.putExtra("dealCode", dealCode);
		intent.putExtra("itemName", dealFirstCmdyName);
		intent.putExtra("itemPicUrl", dealFirstCmdyImgUrl);
		intent.putExtra("itemNum", "" + totalCmdyNum);
		intent.putExtra("itemPrice", dealPayFeeTotal + "");
		startActivity(intent);
	}

	/**
	 * 进入发表评论页面
	 */
	private void goPublishEvals() {
		// Does nothing until a detail load has built dealPo.
		if (dealPo != null) {
			Intent intent = new Intent(this, DealEvalActivity.class);
			intent.putExtra("dealEval", dealPo);
			startActivity(intent);
		}
	}

	/**
	 * 进入退换货帮助h5
	 */
	private void goDealHelpH5() {
		Intent intent = new Intent(this, WebKitActivity.class);
		intent.putExtra("title", "退换货申明");
		intent.putExtra("url", DEAL_HELP_URL);
		intent.putExtra("webkit_append_url", "false");
		startActivity(intent);
	}

	/**
	 * 跳转到店铺
	 */
	private void goShop() {
		Intent intent = new Intent(this, ShopActivity.class);
		intent.putExtra("shop_id", "" + sellerUin);
		startActivity(intent);
	}

	/**
	 * 取消订单确认对话框.
	 */
	private void confirmCancelDeal() {
		Resources res = getResources();
		String title = "";
		String msg = res.getString(R.string.cancleDeal);
		String yesText = res.getString(R.string.yes);
		String noText = res.getString(R.string.no);
		// Only the positive button starts cancellation; the negative button just dismisses the
		// dialog.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					cancleDeal();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
				}
			}
		};
		// The dialog is shown with an empty title.
		showYesNoDialog(title, msg, yesText, noText, listener, null);
	}

	/**
	 * 取消订单
	 */
	private void cancleDeal() {
		clearWorkTask(cancelDealTask);
		cancelDealTask = new CancelDealAsyncTask();
		cancelDealTask.execute("");
	}

	/**
	 * 去付款
	 */
	private void goPay() {
		// Delegates to the inherited payment flow, using the intent's seller id and the
		// concatenated item names.
		goPay(sellerUin, dealCode, payDesc);
	}

	/**
	 * 去确认收货
	 */
	private void goConfirmRecv() {
		// The token request needs the tenpayCode, minSubDealCode and fee set by the last detail
		// load.
		clearWorkTask(getCfmrcvTokenTask);
		getCfmrcvTokenTask = new GetCfmrcvTokenTask();
		getCfmrcvTokenTask.execute("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the login request is handled here: success reloads, anything else closes the page
		// since the order cannot be shown without login.
		if (requestCode == PPConstants.REQ_CODE_LOGIN) {
			if (resultCode == RESULT_OK) {
				goWork();
			} else {
				finish();
			}
		}

	}

	/**
	 * Holds the decoded payment-page URL and the callback URL returned by the token request; both
	 * default to empty.
	 */
	private class CfmrecvTenpayUrl {
		String h5PayUrl = "";
		String callbackUrl = "";
	}

	/**
	 * 获取确认收货请求Token
	 */
	private class GetCfmrcvTokenTask extends AsyncTaskWithProgress {
		public GetCfmrcvTokenTask() {
			// The second argument true is passed to AsyncTaskWithProgress along with this
			// activity.
			super(MyPPDealDetailActivity.this, true);
		}

		@Override
		protected Object doInBackground(Object... params) {
			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getPpServerUrl()).append(
					"pay/getCfmRcvTkApi.xhtml");
			url.append("?uk=").append(getUk());
			url.append("&mk=").append(getMk());
			url.append("&tenpayCode=").append(tenpayCode);
			url.append("&dealCode=").append(dealCode);
			url.append("&minSubDealCode=").append(minSubDealCode);
			url.append("&sellerFee=").append(dealPayFeeTotal);
			url.append("&pgid=").append(pgid);
			// The last ptag argument is 2 here, against 0 for the detail query and 1 for
			// cancellation.
			url.append("&ptag=").append(
					PageIds.getPtag(sourcePgid, prePgid, iPgid, 2));

			JSONObject jsonObj = HttpUtils.downloadJsonByGet(
					MyPPDealDetailActivity.this, url.toString());
			if (jsonObj != null) {
				try {
					// A missing errCode counts as 0, so such a response is still treated as
					// success.
					int errCode = jsonObj.optInt("errCode", 0);
					if (errCode == 0) {
						CfmrecvTenpayUrl url1 = new CfmrecvTenpayUrl();
						JSONObject dataObj = jsonObj.optJSONObject("data");
						// Only the page URL is URL-decoded as UTF-8; the callback URL is used as
						// returned. A missing data object throws here and is caught below, giving
						// null.
						url1.h5PayUrl = URLDecoder.decode(dataObj.optString(
								"h5PayUrl", ""), "utf-8");
						url1.callbackUrl = dataObj
								.optString("callbackUrl", "");
						return url1;
					}
				} catch (Exception e) {
					Log.d("MyPPDealDetailActivity",
							"parse getCfmrcvToken result error");
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A null or failed result shows the failure toast; a success still needs both URLs
			// non-blank before the page opens.
			if (result == null || !(result instanceof CfmrecvTenpayUrl)) {
				showToast(R.string.cfmrecv_fail_toast);
			} else {
				CfmrecvTenpayUrl tenpayUrl = (CfmrecvTenpayUrl) result;
				if (tenpayUrl != null
						&& StringUtils.isNotBlank(tenpayUrl.callbackUrl)
						&& StringUtils.isNotBlank(tenpayUrl.h5PayUrl)) {
					toH5CfmRecv(tenpayUrl.h5PayUrl, tenpayUrl.callbackUrl);
				} else {
					showToast(R.string.cfmrecv_fail_toast);
				}
			}

		}

	}

	/**
	 * 取消订单异步任务.
	 * 
	 */
	private class CancelDealAsyncTask extends AsyncTask<String, Integer, String> {
		private String errMsg = "";

		@Override
		protected void onPreExecute() {
			// With no network the task is cancelled before the dialog opens, so onPostExecute does
			// not run for it.
			if (!SysUtil.isNetworkAvaliable(MyPPDealDetailActivity.this)) {
				showNetworkUnavailableToast(2000);
				cancel(true);
			} else {
				showDialog(0);
				super.onPreExecute();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			StringBuilder cancelDealUrl = new StringBuilder();
			cancelDealUrl.append(app.getEnv().getPpServerUrl())
					.append("deal/cancleQuery.xhtml")
					.append("?dealCode=").append(dealCode)
					.append("&uk=").append(getUk())
					.append("&mk=").append(getMk())
					.append("&")
					.append("pgid=").append(pgid)
					.append("&")
					.append("ptag=").append(
							PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(
					MyPPDealDetailActivity.this, cancelDealUrl.toString());
			// Stays -1 when the download returns null or errCode is absent; getString returns a
			// numeric errCode as text, so 0 compares equal to "0".
			String errCode = "-1";
			if (jsonObj != null) {
				try {
					// errMsg is read before errCode, so a server message is kept even when errCode
					// is missing.
					errMsg = jsonObj.optString("msg", "");
					errCode = jsonObj.getString("errCode");
				} catch (JSONException e) {

				}
			}
			return errCode;
		}

		@Override
		protected void onPostExecute(String errCode) {
			super.onPostExecute(errCode);
			// On failure the server message is shown if present, else a default text, and the
			// order is reloaded. On success only the action bar is hidden, with no reload.
			if (!errCode.equals("0")) {
				if (StringUtils.isEmpty(errMsg)) {
					Toast.makeText(MyPPDealDetailActivity.this,
							getText(R.string.cancleDealFail), Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(MyPPDealDetailActivity.this, errMsg,
							Toast.LENGTH_LONG).show();
				}
				goWork();
			} else {
				operateLayout.setVisibility(View.GONE);
				Toast.makeText(MyPPDealDetailActivity.this,
						getText(R.string.cancleDealSuccess), Toast.LENGTH_LONG)
						.show();
			}
			try {
				// dismissDialog throws if the dialog was never shown or is already gone, so the
				// exception is swallowed.
				dismissDialog(0);
			} catch (Exception e) {
				// if it has been closed,do nothing.
			}

		}

	}

	/**
	 * 获取订单详情异步任务
	 */
	private class GetDealDetailAsyncTask extends
			AsyncTask<String, Integer, QueryPPDealDetailResult> {

		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(MyPPDealDetailActivity.this)) {
				showNetworkUnavailableToast(2000);
				cancel(true);
			} else {
				showDialog(0);
				super.onPreExecute();
			}
		}

		@Override
		protected QueryPPDealDetailResult doInBackground(String... params) {
			StringBuilder dealDetailUrl = new StringBuilder();
			// listItem=1 is sent with every detail query; the per-item rows that handleDealDetial
			// draws come from result.itemList.
			dealDetailUrl.append(app.getEnv().getPpServerUrl())
					.append("deal/dealInfoQuery.xhtml")
					.append("?sellerUin=").append(sellerUin)
					.append("&dealCode=").append(dealCode)
					.append("&listItem=").append("1").append("&uk=")
					.append(getUk()).append("&mk=").append(getMk())
					.append("&").append("pgid=").append(pgid).append("&")
					.append("ptag=").append(
							PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));

			QueryPPDealDetailResult result = new QueryPPDealDetailResult();

			JSONObject jsonObj = HttpUtils.downloadJsonByGet(
					MyPPDealDetailActivity.this, dealDetailUrl.toString());

			result.setJsonObj(jsonObj);
			// A failed parse turns the result into null, which onPostExecute reports as a network
			// timeout.
			if (!result.parseJsonObj()) {
				result = null;

			}

			return result;
		}

		@Override
		protected void onPostExecute(QueryPPDealDetailResult result) {
			super.onPostExecute(result);
			// Views are updated only for a parsed result the server marked successful; otherwise
			// the current view contents stay and a toast is shown.
			if (result != null && result.isSucceed()) {
				handleDealDetial(result.dealDetailInfo);
			} else {
				showToast(R.string.network_timeout);
			}

			try {
				dismissDialog(0);
			} catch (Exception e) {
				// if it has been closed,do nothing.
			}
		}
	}

}
