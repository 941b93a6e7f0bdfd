/*
 * Drives a checkout confirmation screen: it reads the chosen items and an optional address from
 * the launching intent, asks the server to confirm the order, and shows the returned deals in a
 * list. The list header shows the address; the footer holds the total and the payment buttons. The
 * user picks shipping, shop coupons, promotions, cash coupons and red packages through
 * single-choice dialogs, and every discount pick is re-priced by the server. Three AsyncTasks do
 * the network work, in order: PPConfirmOrderTask confirms, QueryPromoteAsyncTask re-prices, and
 * PPMakeOrderAsyncTask submits and fetches a payment token. mInitedHolder carries the item string,
 * address and pay type across all of them, and mConfirmedOrderResult holds the latest server view
 * used by the adapter. Cash on delivery takes a detour: the order is first reconfirmed with pay
 * type "1", and only a yes in the confirmation dialog submits it.
 */
package com.qq.buy.pp.dealfromcart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.PageIds;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.dealfromcart.GetMergePayTokenJsonResult.MergePayToken;
import com.qq.buy.pp.dealfromcart.PPCartMakeOrderJsonResult.MakeOrderResult;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderV2JsonResult;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Cmdy;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Deal;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Favor;
import com.qq.buy.pp.dealfromcart.po.ShipInfo;
import com.qq.buy.pp.main.my.address.PPAddressDownloader;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.pp.main.my.address.PPMyAddressActivity;
import com.qq.buy.tenpay.QQTenpayActivity;
import com.qq.buy.tenpay.TenpayWebActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The activity is the listener for its own buttons, for the adapter's row callbacks and for every
 * selection dialog, so one onClick(DialogInterface, int) answers both the cash-on-delivery
 * confirmation and the option dialogs.
 */
public class PPCartMakeOrderV2Activity extends SubActivity implements View.OnClickListener, DialogInterface.OnClickListener,
		PPMakeOrderOnClickListener {

	/** 收货地址 */
	private PPAddressHolder mAddressHolder;
	
	/**
	 * Latest confirmed order. PPConfirmOrderTask replaces it, and QueryPromoteAsyncTask parses
	 * into this same object. It stays null until the first confirm succeeds, and the
	 * cash-on-delivery branch of onClick reads its deal list.
	 */
	private PPConfirmedOrderV2JsonResult mConfirmedOrderResult = null;
	/**
	 * Created in initView before any task starts, because every task result is handed to it.
	 */
	private PPCartMakeOrderV2ListAdapter mOrderAdapter;
	// 初始输入的参数持有者
	private ParamHolder mInitedHolder;
	/**
	 * Lives in the real footer, so it exists only after addListViewHeaderFooter(2) has run;
	 * updateTotalPrice depends on it.
	 */
	private TextView mTotalPriceView;

	/**
	 * Each holder is set when its selection dialog opens. onClick(DialogInterface) checks them in
	 * field order and applies the picked index through the first non-null one, and clearHolders
	 * resets all of them after a pick or a cancel.
	 */
	private PSHolder<ShipInfo> mShipHolder;
	private RedPackageHolder mRedPackageHolder;
	private PSHolder<PPConfirmedOrderV2Favor> mCouponHolder, mPromHolder, mCashHolder;

	/**
	 * The payment buttons are found in the inflated footer and all route to onClick(View); their
	 * ids choose the pay type.
	 */
	private View mMakeOrderBtn_wx;
	private View mMakeOrderBtn_cod;
	private View mMakeOrderBtn_bankcard;
	private View mMakeOrderBtn_online;

	/**
	 * Each field keeps the last task started, so a new start can cancel one still running and
	 * onDestroy can cancel all of them.
	 */
	private PPConfirmOrderTask mConfirmOrderTask;
	private PPMakeOrderAsyncTask mMakeOrderTask;
	private QueryPromoteAsyncTask mQueryPromoteTask;
	// 是否是预览模式，如果用户选择了货到付款则是预待付款，否则是提交订单
	boolean isSubmitCod = false;
	
	/**
	 * Gets placeholder header and footer views at first, then the inflated ones after the first
	 * confirm.
	 */
	ListView mListView;
	
	/**
	 * These start as empty TextViews and are replaced by the inflated address header and payment
	 * footer.
	 */
	View header, footer;
	
	/**
	 * Read once from the launching intent; displayPayType uses it to show or hide the wx payment
	 * row.
	 */
	boolean isWxSupport;
	
	/** 勾选的优惠，记住用户的选择 */
	class SelectedProm {
		/**
		 * An empty string means nothing was selected; both the cash-on-delivery click and
		 * checkPromChanaged map a null selection to "".
		 */
		String promId = "", couponId = "";
	}
	
	/**
	 * One single-entry map per deal, keyed by the deal id as a string. It is built when cash on
	 * delivery is tapped and compared after the reconfirm; it is null before that.
	 */
	List<Map<String, SelectedProm>> selectedProm = null;

	/**
	 * The order matters: initView creates the list and adapter before initByIntent starts the
	 * confirm task, and isWxSupport must be read before that task's result calls displayPayType.
	 */
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		
		setContentView(R.layout.pp_cart_deal_confirm);
		initBackButton();
		initView();

		mInitedHolder = new ParamHolder();
		Intent intent = getIntent();
		isWxSupport = intent.getBooleanExtra("is_support_wx", false);
		initByIntent(intent, false);
	}

	/**
	 * Placeholder header and footer views are added before the adapter is set; the real ones come
	 * later from addListViewHeaderFooter(2).
	 */
	private void initView() {
		mListView = (ListView)findViewById(R.id.listview);
		addListViewHeaderFooter(1);
		
		mOrderAdapter = new PPCartMakeOrderV2ListAdapter(this);
		mOrderAdapter.setPPMakeOrderOnClickListener(this);
		mListView.setAdapter(mOrderAdapter);
	}
	
	/**
	 * A value of 1 adds empty placeholder views. Any other value inflates the real header and
	 * footer, but only once, because mMakeOrderBtn_wx is null only the first time. Dividers are
	 * enabled only for 2. Example: onCreate passes 1 (placeholders, no dividers), the first
	 * confirm passes 2 (inflate and add), and later confirms pass 2 again, which only re-enables
	 * the dividers.
	 */
	private void addListViewHeaderFooter(int finished){
		if(finished == 1){
			header = new TextView(this);
			footer = new TextView(this);
			mListView.addHeaderView(header);
			mListView.addFooterView(footer);
		}else if(mMakeOrderBtn_wx == null){
			LayoutInflater inflater = LayoutInflater.from(this);
			header = inflater.inflate(R.layout.pp_cart_deal_confirm_list_header, null);
			footer = inflater.inflate(R.layout.pp_cart_deal_confirm_list_footer, null);
			mMakeOrderBtn_wx = footer.findViewById(R.id.make_order_wx);
			mMakeOrderBtn_wx.setOnClickListener(this);
			// Inflating with a null parent leaves the footer without list layout params, so full
			// width is set here.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			footer.setLayoutParams(params);
			mTotalPriceView = (TextView)footer.findViewById(R.id.total_price);
			mMakeOrderBtn_wx = footer.findViewById(R.id.make_order_wx);
			mMakeOrderBtn_wx.setOnClickListener(this);
			mMakeOrderBtn_cod = footer.findViewById(R.id.make_order_cod);
			mMakeOrderBtn_cod.setOnClickListener(this);
			mMakeOrderBtn_bankcard = footer.findViewById(R.id.make_order_bankcard);
			mMakeOrderBtn_bankcard.setOnClickListener(this);
			mMakeOrderBtn_online = footer.findViewById(R.id.make_order_online);
			mMakeOrderBtn_online.setOnClickListener(this);
			
			// Tapping the header's address view opens the address picker through the R.id.address
			// case of onClick.
			View mAddressView = header.findViewById(R.id.address);
					
			// 显示地址的holder
			mAddressHolder = new PPAddressHolder();
			mAddressHolder.addressView = (TextView) mAddressView.findViewById(R.id.address_detail);
			mAddressHolder.userView = (TextView) mAddressView.findViewById(R.id.address_user);
			mAddressView.setOnClickListener(this);
			
			mListView.addHeaderView(header);
			mListView.addFooterView(footer);
		}
		
		
		mListView.setHeaderDividersEnabled(finished == 2 ? true : false);
		mListView.setFooterDividersEnabled(finished == 2 ? true : false);
	}

	/**
	 * 初始化参数
	 * 
	 * @param intent
	 * @param isFromAddressActivity
	 */
	private void initByIntent(Intent intent, boolean isFromAddressActivity) {
		// 清空选好的地址对象
		if (isFromAddressActivity) {
			// Returning from the picker first drops the old address, so only an address in the
			// returned intent survives.
			mInitedHolder.address = null;
		}
		// After the picker the intent may be null; the address then stays null and the screen
		// finishes below.
		if (intent != null) {
			// The address extra always overwrites the held address, even when it is absent. The
			// item string and commodity type overwrite only when present, so a result from the
			// address picker keeps the original cart values.
			Serializable addr_obj = intent.getSerializableExtra("PAY_ADDRESS");
			if (addr_obj != null) {
				mInitedHolder.address = (PPAddressVo) addr_obj;
			} else {
				mInitedHolder.address = null;
			}

			String itemStr = intent.getStringExtra("item_list_str");
			if (itemStr != null) {
				mInitedHolder.itemStr = itemStr;
			}

			// A value of 0 counts as absent and keeps the earlier type.
			int comdysType = intent.getIntExtra("comdys_type", 0);
			if (comdysType != 0) {
				mInitedHolder.comdysType = comdysType;
			}
			
			// Defaults to 1 whenever the extra is missing, and genConfirmOrderUrl treats 1 as a
			// cart order.
			mInitedHolder.orderFromType = intent.getIntExtra("order_from_type", 1);
		}
		// On first launch the confirm runs even without an address, because PPConfirmOrderTask
		// then downloads the latest saved one. After the picker, a missing address closes the
		// screen.
		if (!isFromAddressActivity || mInitedHolder.address != null) {
			// 有地址才开始下载
			startConfirmOrderTask();
		} else {
			finish();
		}
	}

	@Override
	protected boolean isSearchSupport() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both address-picker launches use request code 111. The result code is not checked, so
		// any return reruns initByIntent with the returned data.
		if (requestCode == 111) {
			initByIntent(data, true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 显示地址和用户信息
	 * 
	 * @param address
	 */
	private void displayAddress(PPAddressVo address) {
		// With no address, the text turns red and shows "暂无", and the user line is hidden.
		Resources res = getResources();
		if (address != null) {
			// 显示地址和用户信息
			ColorStateList cs = res.getColorStateList(R.color.label_light_selector);
			mAddressHolder.addressView.setTextColor(cs);
			mAddressHolder.userView.setVisibility(View.VISIBLE);
			mAddressHolder.addressView.setText(address.addrStr);

			// 姓名放到 userView中
			String shortUserInfo = address.name + "  " + address.mobile;
			mAddressHolder.userView.setText(shortUserInfo);
		} else {
			ColorStateList cs = res.getColorStateList(R.color.red_selector);
			mAddressHolder.addressView.setTextColor(cs);
			mAddressHolder.addressView.setText("暂无");
			mAddressHolder.userView.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示出可选的支付方式
	 * @param comdysType
	 */
	private void displayPayType(int comdysType) {
		// A comdysType of 1 is the only value that shows the cash-on-delivery row; the wx row
		// follows isWxSupport. The rows are looked up on the activity, so the real footer must
		// already be attached.
		findViewById(R.id.lmake_order_cod).setVisibility(comdysType == 1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.lmake_order_wx).setVisibility(isWxSupport ? View.VISIBLE : View.GONE);
	}

	protected void updateTotalPrice() {
		// Util.getCurrency formats the adapter's integer total, so the adapter must already hold a
		// confirmed order.
		int priceF = mOrderAdapter.getTotalPrice();
		String priceStr = Util.getCurrency(priceF);
		mTotalPriceView.setText(priceStr);
	}

	private void startConfirmOrderTask() {
		confirmOrderFromCartTask();
		Log.d("PPCartActivity", "START ConfirmOrderTask");
	}

	private void confirmOrderFromCartTask() {
		// Canceling the running confirm keeps it from delivering a stale result, because a
		// canceled AsyncTask skips onPostExecute.
		if (mConfirmOrderTask != null && mConfirmOrderTask.getStatus() != AsyncTask.Status.FINISHED) {
			mConfirmOrderTask.cancel(true);
		}

		// The task receives the shared holder itself, so an address it downloads is written back
		// into mInitedHolder.
		mConfirmOrderTask = new PPConfirmOrderTask(mInitedHolder);

		mConfirmOrderTask.execute(true);
	}
	
	@Override
	public void onClick(View v) {
		// Every tap resets the flag, so only the cash-on-delivery button makes the next confirm
		// take the confirmation path. Taps within 1000 ms of the previous one are ignored.
		isSubmitCod = false;
		if(!Util.isFastDoubleClick(1000)){
			switch (v.getId()) {
			case R.id.address:
				// 点击地址
				Intent intent = new Intent(PPCartMakeOrderV2Activity.this, PPMyAddressActivity.class);
				// Passing the current address id lets the picker preselect it.
				if (mInitedHolder.address != null) {
					intent.putExtra("default_selected_id", Integer.toString(mInitedHolder.address.addrId));
				}
				intent.putExtra("need_result", "true");
				startActivityForResult(intent, 111);
				break;
			case R.id.make_order_wx:
				// Pay type codes sent to the server are "2" for wx, "1" for cash on delivery and
				// "0" for online or bank card.
				mInitedHolder.payTypeStr = "2";
				clickMakeOrderBtn();
				break;
				// 货到付款单独处理
			case R.id.make_order_cod:
				// Nothing is submitted yet. Each deal's current shop promotion and coupon ids are
				// recorded, each selected shipping entry is marked pay type "1", and the order is
				// reconfirmed with isSubmitCod set, so PPConfirmOrderTask ends in makeOrderCod.
				// This needs mConfirmedOrderResult already loaded.
				mInitedHolder.payTypeStr = "1";
				
				//记录当前选择的优惠，并重新确认订单
				selectedProm = new ArrayList<Map<String, SelectedProm>>();
				for(PPConfirmedOrderV2Deal deal : mConfirmedOrderResult.confirmedOrderV2Vo.dealList){
					Map<String, SelectedProm> item = new LinkedHashMap<String, SelectedProm>();
					
					SelectedProm o = new SelectedProm();
					o.promId = deal.selectedShopProm == null? "" : deal.selectedShopProm.favorId;
					o.couponId = deal.selectedShopCoupon == null? "" : deal.selectedShopCoupon.favorId;
					if (deal.selectedShip != null) deal.selectedShip.payType = "1";//货到付款
					// The deal id is turned into a String key by concatenating it with "".
					item.put(deal.dealId + "", o);
					selectedProm.add(item);
				}
				
				isSubmitCod = true;
				startConfirmOrderTask();
				break;
			case R.id.make_order_online:
			case R.id.make_order_bankcard:
				mInitedHolder.payTypeStr = "0";
				clickMakeOrderBtn();
				break;
			}
		}
	}
	
	/**
	 * 用户点击使用“货到付款”
	 */
	private void makeOrderCod(){
		// Builds the yes/no text from the reconfirmed order: the amount to pay, getTotalShipFee(0)
		// labelled as the cash-on-delivery service fee and getTotalShipFee(1) labelled as
		// shipping. A note is added when a deal's discounts changed. The answer arrives in
		// onClick(DialogInterface, int) with isSubmitCod still true.
		String errmsg = "";
		int goodsFee = mConfirmedOrderResult.confirmedOrderV2Vo.getTotalShipFee(0);
		int shipFee = mConfirmedOrderResult.confirmedOrderV2Vo.getTotalShipFee(1);
		boolean isChange = checkPromChanged();
		if(errmsg.length() > 0){
			showToast(errmsg + "提交失败!");
		}else{
			String title = "是否确认提交订单？";
			String msg = "付款金额：" + Util.getCurrency(mConfirmedOrderResult.confirmedOrderV2Vo.getTotalPriceToPay()); 
			msg += "\n含货到付款服务费：" + Util.getCurrency(goodsFee) + "，运费" + Util.getCurrency(shipFee);
			msg += isChange ? "\n（货到付款不支持部分优惠）" : "";
			String okText = "确定";
			String noText = "取消";
			showYesNoDialog(title, msg, okText, noText, this, null);
		}
	}
	
	/**
	 * 检测货到付款重新确认后，是否有订单的优惠发生了变化
	 * @return true 有订单的优惠发生了变化
	 */
	private boolean checkPromChanged(){
		// Returns true at the first deal whose selection changed, and false for an empty deal
		// list.
		List<PPConfirmedOrderV2Deal> dealList = mConfirmedOrderResult.confirmedOrderV2Vo.dealList;
		for(PPConfirmedOrderV2Deal deal : dealList){
			if(checkPromChanaged(deal)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 检测2次比较是否不同，主要检测购物券和优惠
	 * @param deal
	 * @return
	 */
	private boolean checkPromChanaged(PPConfirmedOrderV2Deal deal){
		// Looks for the first recorded map holding this deal's id, compares its coupon and
		// promotion ids with the reconfirmed selections, then stops. A deal in no map counts as
		// unchanged. Example: recorded promId "p1" and no promotion after the reconfirm gives ""
		// against "p1", which is a change. selectedProm must have been built by the
		// cash-on-delivery click.
		for(Map<String, SelectedProm> map : selectedProm){
			if(!map.containsKey(deal.dealId + "")){
				continue;
			}
			SelectedProm prom = map.get(deal.dealId + "");
			if (!prom.couponId.equals(deal.selectedShopCoupon == null? "" : deal.selectedShopCoupon.favorId)
					|| !prom.promId.equals(deal.selectedShopProm == null? "" : deal.selectedShopProm.favorId) ||
					!prom.couponId.equals(deal.selectedShopCoupon == null? "" : deal.selectedShopCoupon.favorId)) {
				return true;
			}
			break;
		}
		return false;
	}

	private void clickMakeOrderBtn() {
		// The adapter's order string, the pay type set by the tapped button and the address id are
		// passed in the order doInBackground reads them; mInitedHolder.address must be set.
		String orderStr = mOrderAdapter.getOrderStr();
		String payType = mInitedHolder.payTypeStr;
		PPAddressVo address = mInitedHolder.address;
		String addId = Integer.toString(address.addrId);

		if (mMakeOrderTask != null && mMakeOrderTask.getStatus() != AsyncTask.Status.FINISHED) {
			mMakeOrderTask.cancel(true);
		}
		mMakeOrderTask = new PPMakeOrderAsyncTask();

		mMakeOrderTask.execute(orderStr, payType, addId);
	}

	private void startQueryPromTask() {
		// The adapter's current promotion string is sent. This runs after each discount pick and
		// from the retry button of the promotion failure dialog.
		String promStr = mOrderAdapter.getPromStr();

		if (mQueryPromoteTask != null && mQueryPromoteTask.getStatus() != AsyncTask.Status.FINISHED) {
			mQueryPromoteTask.cancel(true);
		}
		mQueryPromoteTask = new QueryPromoteAsyncTask();
		mQueryPromoteTask.execute(promStr);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dialog button constants are negative while list rows are 0 or more. So with isSubmitCod
		// set, a negative value answers the cash-on-delivery confirmation: yes submits, while any
		// other button resets the pay type to "0" and reconfirms to return the page to normal.
		// Otherwise the value is a row index for the open selection dialog.
		if(isSubmitCod && which < 0){
			if(DialogInterface.BUTTON_POSITIVE == which){
				clickMakeOrderBtn();
			}else {
				isSubmitCod = false;
				mInitedHolder.payTypeStr = "0";
				startConfirmOrderTask();
			}
		}else{
			// A shipping pick is applied locally; every other pick ends in a server re-price.
			if (mShipHolder != null) {
				PPConfirmedOrderV2Deal deal = mShipHolder.deal;
				List<ShipInfo> shipList = mShipHolder.list;
				// The index is checked against the list size, so an out-of-range value changes
				// nothing but still closes the dialog.
				if (which > -1 && which < shipList.size()) {
					ShipInfo newShip = shipList.get(which);
					onSelectShip(deal, newShip);

				}
			} else if (mRedPackageHolder != null) {
				List<PPConfirmedOrderV2Favor> redPackageList = mRedPackageHolder.redPackageList;
				PPConfirmedOrderV2Cmdy cmdy = mRedPackageHolder.cmdyPo;
				if (which > -1 && which < redPackageList.size()) {
					PPConfirmedOrderV2Favor redPackage = redPackageList.get(which);
					onSelectRedPackage(cmdy, redPackage);
				}
			} else if (mCouponHolder != null) {
				List<PPConfirmedOrderV2Favor> shopCouponList = mCouponHolder.list;
				PPConfirmedOrderV2Deal deal = mCouponHolder.deal;
				if (which > -1 && which < shopCouponList.size()) {
					PPConfirmedOrderV2Favor coupon = shopCouponList.get(which);
					onSelectShopCoupon(deal, coupon);
				}
			} else if (mPromHolder != null) {
				List<PPConfirmedOrderV2Favor> shopPromList = mPromHolder.list;
				PPConfirmedOrderV2Deal deal = mPromHolder.deal;
				if (which > -1 && which < shopPromList.size()) {
					PPConfirmedOrderV2Favor prom = shopPromList.get(which);
					onSelectShopPromotion(deal, prom);
				}
			} else if (mCashHolder != null) {
				List<PPConfirmedOrderV2Favor> cashCouponList = mCashHolder.list;
				PPConfirmedOrderV2Deal deal = mCashHolder.deal;
				if (which > -1 && which < cashCouponList.size()) {
					PPConfirmedOrderV2Favor cash = cashCouponList.get(which);
					onSelectCashCoupon(deal, cash);
				}
			}
			// Clearing the holders and dismissing the dialog makes a single row tap both select
			// and close.
			clearHolders();

			dialog.dismiss();
		}
	}

	private void clearHolders() {
		mShipHolder = null;
		mRedPackageHolder = null;
		mCouponHolder = null;
		mPromHolder = null;
		mCashHolder = null;
	}

	@Override
	public void onClickRedPackage(View v) {
		// The adapter stores the holder as the view's tag, and the current selection preselects
		// its row.
		Object tag = v.getTag();
		if (tag != null) {
			RedPackageHolder redPackageHolder = (RedPackageHolder) tag;
			PPConfirmedOrderV2Cmdy cmdyPo = redPackageHolder.cmdyPo;
			if (cmdyPo != null) {
				mRedPackageHolder = redPackageHolder;
				cmdyPo = redPackageHolder.cmdyPo;
				showSelectDialog(redPackageHolder.redPackageList, cmdyPo.selectedRedPackage);
			}
		}
	}

	private void onSelectRedPackage(PPConfirmedOrderV2Cmdy cmdy, PPConfirmedOrderV2Favor newRedPackage) {
		// An entry that reports isValid false clears the selection instead of being stored; the
		// server then re-prices the order.
		if (newRedPackage.isValid()) {
			cmdy.selectedRedPackage = newRedPackage;
		}else{
			cmdy.selectedRedPackage = null;
		}

		startQueryPromTask();
	}

	@Override
	public void onClickShip(View v) {
		// The holder is kept until a pick or a cancel, so onClick can tell which deal the picked
		// index belongs to.
		Object tag = v.getTag();
		if (tag != null) {
			@SuppressWarnings("unchecked")
			PSHolder<ShipInfo> shipHolder = (PSHolder<ShipInfo>) tag;
			mShipHolder = shipHolder;
			if (shipHolder.deal != null) {
				showSelectDialog(shipHolder.list, shipHolder.deal.selectedShip);
			}
		}
	}

	private void onSelectShip(PPConfirmedOrderV2Deal deal, ShipInfo newShip) {
		// Shipping changes only locally: the list redraws and the total is recomputed without a
		// server call, unlike the discount picks.
		if (deal != null) {
			deal.selectedShip = newShip;
			mOrderAdapter.notifyDataSetChanged();
			updateTotalPrice();
		}
	}

	@Override
	public void onClickShopCoupon(View v) {
		Object tag = v.getTag();
		if (tag != null) {
			@SuppressWarnings("unchecked")
			PSHolder<PPConfirmedOrderV2Favor> couponHolder = (PSHolder<PPConfirmedOrderV2Favor>) tag;
			mCouponHolder = couponHolder;
			if (couponHolder.deal != null) {
				showSelectDialog(couponHolder.list, couponHolder.deal.selectedShopCoupon);
			}
		}
	}

	private void onSelectShopCoupon(PPConfirmedOrderV2Deal deal, PPConfirmedOrderV2Favor coupon) {
		// A null coupon is ignored entirely, with no re-price.
		if (coupon != null) {
			if (coupon.isValid()) {
				deal.selectedShopCoupon = coupon;
			}else{
				deal.selectedShopCoupon = null;
			}
			startQueryPromTask();
		}
	}

	@Override
	public void onClickShopPromotion(View v) {
		Object tag = v.getTag();
		if (tag != null) {
			@SuppressWarnings("unchecked")
			PSHolder<PPConfirmedOrderV2Favor> promHolder = (PSHolder<PPConfirmedOrderV2Favor>) tag;
			mPromHolder = promHolder;
			if (promHolder.deal != null) {
				showSelectDialog(promHolder.list, promHolder.deal.selectedShopProm);
			}
		}
	}

	private void onSelectShopPromotion(PPConfirmedOrderV2Deal deal, PPConfirmedOrderV2Favor prom) {
		// An invalid promotion clears the deal's promotion before the server re-price.
		if (deal != null) {
			if (prom.isValid()) {
				deal.selectedShopProm = prom;
			}else{
				deal.selectedShopProm = null;
			}
			startQueryPromTask();
		}
	}

	@Override
	public void onClickCashCoupon(View v) {
		Object tag = v.getTag();
		if (tag != null) {
			@SuppressWarnings("unchecked")
			PSHolder<PPConfirmedOrderV2Favor> cashHolder = (PSHolder<PPConfirmedOrderV2Favor>) tag;
			mCashHolder = cashHolder;
			if (cashHolder.deal != null) {
				showSelectDialog(cashHolder.list, cashHolder.deal.selectedCashCoupon);
			}
		}
	}

	private void onSelectCashCoupon(PPConfirmedOrderV2Deal deal, PPConfirmedOrderV2Favor cash) {
		// An invalid cash coupon clears the deal's cash coupon before the server re-price.
		if (deal != null) {
			if (cash.isValid()) {
				deal.selectedCashCoupon = cash;
			}else{
				deal.selectedCashCoupon = null;
			}
			startQueryPromTask();
		}
	}
	

	/**
	 * Row labels come from each item's toString. indexOf uses the items' equals, and a selection
	 * not in the list, null included, falls back to row 0. Example: list [A, B, C] with B selected
	 * checks row 1, and null checks row 0. A canceled dialog clears the holders so a later
	 * callback is not applied to a stale deal.
	 */
	private <T> void showSelectDialog(List<T> list, T selected) {
		if (list != null) {
			int size = list.size();
			String[] itemList = new String[size];
			for (int i = 0; i < size; i++) {
				itemList[i] = list.get(i).toString();
			}
			int checkedIndex = list.indexOf(selected);
			if (checkedIndex < 0) {
				checkedIndex = 0;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(PPCartMakeOrderV2Activity.this);
			builder.setSingleChoiceItems(itemList, checkedIndex, this);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					clearHolders();
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mConfirmOrderTask != null && mConfirmOrderTask.getStatus() != AsyncTask.Status.FINISHED) {
			mConfirmOrderTask.cancel(true);
			mConfirmOrderTask = null;
		}

		if (mMakeOrderTask != null && mMakeOrderTask.getStatus() != AsyncTask.Status.FINISHED) {
			mMakeOrderTask.cancel(true);
			mMakeOrderTask = null;
		}

		if (mQueryPromoteTask != null && mQueryPromoteTask.getStatus() != AsyncTask.Status.FINISHED) {
			mQueryPromoteTask.cancel(true);
			mQueryPromoteTask = null;
		}

		if (mOrderAdapter != null) {
			mOrderAdapter.destroy();
			mOrderAdapter = null;
		}
	}

	/**
	 * Cart orders (orderFromType 1) use cart/confirmOrderV2.xhtml with the URL-encoded item list
	 * and the pay type. Other orders split itemStr on '$' and send exactly three fields as it, sa
	 * and ic. Example: "a$b c$2" gives it=a&sa=b+c&ic=2; any other field count omits all three. A
	 * cash-on-delivery reconfirm adds reqsource=1. The address must already be set.
	 */
	private String genConfirmOrderUrl(ParamHolder paramHolder) {
		String uk = getUk();
		String mk = getMk();
		
		String ptag = PageIds.getPtag(sourcePgid, prePgid, iPgid, 0);
		
		
		StringBuilder sb = new StringBuilder();
		sb.append(app.getEnv().getPpServerUrl());
		if(paramHolder.orderFromType == 1){
			sb.append("cart/confirmOrderV2.xhtml");
			sb.append("?uk=").append(uk);
			sb.append("&mk=").append(mk);
			sb.append("&adid=").append(paramHolder.address.addrId);
			sb.append("&payType=").append(paramHolder.payTypeStr);
			try {
				sb.append("&itemList=").append(URLEncoder.encode(paramHolder.itemStr, "utf-8"));
			} catch (UnsupportedEncodingException e) {
			}
			sb.append("&pgid=").append(pgid);
			sb.append("&ptag=").append(ptag);
			sb.append("&pv=1");
			sb.append("&ver=2");
		}else{
			String[] itemAttrs = paramHolder.itemStr.split("\\$");
			sb.append("deal/submitV2Order.xhtml");
			sb.append("?uk=").append(uk);
			sb.append("&mk=").append(mk);
			if(itemAttrs != null && itemAttrs.length == 3){
				sb.append("&it=").append(itemAttrs[0]);
				try {
					sb.append("&sa=").append(URLEncoder.encode(itemAttrs[1], "utf-8"));
				} catch (UnsupportedEncodingException e) {
				}
				sb.append("&ic=").append(itemAttrs[2]);
			}
			sb.append("&adid=").append(paramHolder.address.addrId);
			sb.append("&pt=").append(paramHolder.payTypeStr);
		}
		if(isSubmitCod){
			sb.append("&reqsource=").append("1");
		}
		return sb.toString();
	}
	/**
	 * Submits the order, and fetches a merged payment token only for pay type "0". A holder
	 * carries both results to onPostExecute, which opens either the result page or the web payment
	 * page. The task is also the listener for its own retry dialog.
	 */
	protected class PPMakeOrderAsyncTask extends AsyncTaskWithProgress implements DialogInterface.OnClickListener {

		protected PPMakeOrderAsyncTask() {
			super(PPCartMakeOrderV2Activity.this, true);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Returns null unless exactly three parameters arrive, and a holder with a null
			// orderResult when the server gave no deal string.
			if (null != params && params.length == 3) {
				// 用一个对象来携带和维持结果
				MakeOrderResultHolder holder = new MakeOrderResultHolder();
				String orderStr = params[0].toString();
				String payType = params[1].toString();
				String adId = params[2].toString();
				// 执行下单操作
				MakeOrderResult orderResult = makeOrder(orderStr, payType, adId);
				if (orderResult != null && !StringUtils.isBlank(orderResult.dealStr)) {
					holder.orderResult = orderResult;
					// Only online payment asks for a token; for "1" and "2" the token stays null,
					// so onPostExecute goes straight to the result page.
					if ("0".equals(payType)) {
						// 如果选择在线付款，则可以继续获取支付的token
						String dealStr = orderResult.dealStr;
						MergePayToken payToken = getPayToken(dealStr);
						if (payToken != null) {
							holder.tokenResult = payToken;
						} else {
							holder.tokenResult = null;
						}
					}
				} else {
					// 获取不到任何结果
					holder.orderResult = null;
				}
				return holder;
			}
			return null;
		}

		/**
		 * @param orderStr
		 * @param payType
		 * @param adId
		 * @return
		 */
		private MakeOrderResult makeOrder(String orderStr, String payType, String adId) {
			// All three values must be non-blank, or no request is sent and null is returned.
			if (!StringUtils.isBlank(orderStr) && !StringUtils.isBlank(payType) && !StringUtils.isBlank(adId)) {
				String uk = getUk();
				String mk = getMk();

				BasicNameValuePair orderListParam = new BasicNameValuePair("orderStrList", orderStr);
				BasicNameValuePair payTypeParam = new BasicNameValuePair("payType", payType);
				BasicNameValuePair adidParam = new BasicNameValuePair("adid", adId);
				BasicNameValuePair verParam = new BasicNameValuePair("ver", "3");

				BasicNameValuePair ukParam = new BasicNameValuePair("uk", uk);
				BasicNameValuePair mkParam = new BasicNameValuePair("mk", mk);
				BasicNameValuePair pgidParam = new BasicNameValuePair("pgid", pgid);
				
				BasicNameValuePair ptagParam = new BasicNameValuePair("ptag", PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));

				List<BasicNameValuePair> paramMap = new ArrayList<BasicNameValuePair>(8);
				paramMap.add(orderListParam);
				paramMap.add(payTypeParam);
				paramMap.add(adidParam);
				paramMap.add(verParam);

				paramMap.add(ukParam);
				paramMap.add(mkParam);
				paramMap.add(pgidParam);
				paramMap.add(ptagParam);

				String host = app.getEnv().getPpServerUrl();
				
				// The order is POSTed to cart/makeOrder.xhtml; a missing JSON response or a failed
				// parse both give null.
				JSONObject jsonObj = HttpUtils.downloadJsonByPost(PPCartMakeOrderV2Activity.this, host
						+ "cart/makeOrder.xhtml", paramMap);

				if (jsonObj != null) {
					PPCartMakeOrderJsonResult orderResult = new PPCartMakeOrderJsonResult();
					orderResult.setJsonObj(jsonObj);
					if (orderResult.parseJsonObj()) {
						return orderResult.getMakeOrderResult();
					}
				}
			}
			return null;
		}

		/**
		 * 获取支付token
		 * 
		 * @param dealStr
		 * @return
		 */
		private MergePayToken getPayToken(String dealStr) {
			// The deal string returned by makeOrder is appended as it is to the
			// pay/gettksApi.xhtml query. A download or parse failure gives null.
			StringBuilder sb = new StringBuilder();
			sb.append(app.getEnv().getPpServerUrl());
			sb.append("pay/gettksApi.xhtml");
			sb.append("?uk=").append(getUk());
			sb.append("&mk=").append(getMk());
			sb.append("&source=").append("m_paipai_android");
			sb.append("&deals=").append(dealStr);
			sb.append("&pgid=").append(pgid);
			sb.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));

			JSONObject jsonObj = HttpUtils.downloadJsonByGet(PPCartMakeOrderV2Activity.this, sb.toString());
			if (jsonObj != null) {
				GetMergePayTokenJsonResult orderResult = new GetMergePayTokenJsonResult();
				orderResult.setJsonObj(jsonObj);
				if (orderResult.parseJsonObj()) {
					return orderResult.getToken();
				}
			}
			return null;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Canceling the progress dialog closes the whole screen.
			super.onCancel(dialog);
			finish();
		}

		// 在此处根据 orderResult的结果更改UI变化
		@Override
		protected void onPostExecute(Object result) {
			// A missing holder or order result shows the retry dialog. Otherwise details holds one
			// success flag per deal, matched by index to the adapter's items. Example: [true,
			// false] makes allSuccess false, collects only deal 0's promotion description and
			// shows the partial-failure toast. Without a token or web pay URL the result page
			// opens; otherwise web payment opens.
			super.onPostExecute(result);

			if (result == null) {
				// 下单出现问题
				Log.d("PPCartActivity", "@MakeOrder FAIL make order");
				onMakeOrderFail();
			} else {
				MakeOrderResultHolder holder = (MakeOrderResultHolder) result;

				if (holder.orderResult == null) {
					// 下单出现问题
					Log.d("PPCartActivity", "@MakeOrder FAIL make order");
					onMakeOrderFail();
				} else {
					// 下单成功
					// 只有全部成功才成功
					boolean allSuccess = true;
					// 只记录赠品的描述
					ArrayList<String> presentList = new ArrayList<String>();

					if (holder.orderResult.details == null) {
						allSuccess = false;
					} else {
						int len = holder.orderResult.details.size();
						for (int index = 0; index < len; index++) {
							Boolean status = holder.orderResult.details.get(index);
							if (status.booleanValue()) {
								// This relies on the server's detail order matching the adapter's
								// item order.
								PPConfirmedOrderV2Deal deal = (PPConfirmedOrderV2Deal) mOrderAdapter.getItem(index);
								if (deal.selectedShopProm != null) {
									presentList.add(deal.selectedShopProm.favorDesc);
								}
							} else {
								allSuccess = false;
							}
						}
					}

					// 显示一下下单是否是完全成功，如果有一项失败，大家都知道
					if(!allSuccess){
						showToast(R.string.make_order_partly_fail);
					}
					

					if (holder.tokenResult == null || holder.tokenResult.h5PayUrl == null) {
						// 下单成功，但是获取不到支付的token，则提交订单成功，然后进入取货页面
						Log.d("PPCartActivity", "@MakeOrder SUCCESS make order, but FAIL get tenpay token");
						Intent intent = new Intent(PPCartMakeOrderV2Activity.this, PPCartMakeOrderResultActivity.class);
						if (!allSuccess) {
							intent.putExtra("pp_make_order", "order_partly_fail");
						}
						intent.putStringArrayListExtra("pp_make_order_presents", presentList);
						startActivity(intent);
						finish();
					} else {
						// 下单成功，而且能获取支付的token，则提交订单成功，然后进入，跳转到H5支付页面
						Log.d("PPCartActivity", "@MakeOrder SUCCESS make order, SUCCESS get tenpay token");
						toH5Pay(holder.tokenResult, allSuccess, presentList);
						finish();
					}
				}
			}
		}

		/**
		 * @param tokenResult
		 * @param allSuccess
		 * @param presentList
		 */
		protected void toH5Pay(MergePayToken tokenResult, boolean allSuccess, ArrayList<String> presentList) {
			// 组装成功跳转
			if (tokenResult != null && tokenResult.h5PayUrl != null) {
				// The web pay page forwards to the result page and receives the partial-failure
				// flag and presents list. In cash-on-delivery mode no pay URL is passed. This
				// activity finishes right after starting it.
				Intent intent = new Intent(PPCartMakeOrderV2Activity.this, TenpayWebActivity.class);
				intent.putExtra("title", "支付");
				if(!isSubmitCod){
					intent.putExtra("url", tokenResult.h5PayUrl);
				}
				
				intent.putExtra("forward_activity", PPCartMakeOrderResultActivity.class.getName());
				// 增加下单完全成功的标识，如果失败的话，直接增加参数
				if (!allSuccess) {
					intent.putExtra("pp_make_order", "order_partly_fail");
				}

				intent.putStringArrayListExtra("pp_make_order_presents", presentList);
				intent.putExtra("successUrl", tokenResult.successCallbackUrl);
				startActivityForResult(intent, QQTenpayActivity.ACTIVITY_TYPE);
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Yes resubmits with the current adapter and holder state; any button dismisses the
			// dialog.
			if (DialogInterface.BUTTON_POSITIVE == which) {
				// 重新提交下单
				clickMakeOrderBtn();
			}
			dialog.dismiss();
		}

		private void onMakeOrderFail() {
			// Yes/no dialog with this task as listener; failures to show it are logged rather than
			// thrown.
			Resources res = getResources();
			String title = "";
			String msg = res.getString(R.string.makeOrderFail);
			String okText = res.getString(R.string.yes);
			String noText = res.getString(R.string.no);
			try {
				showYesNoDialog(title, msg, okText, noText, this, null);
			} catch (Exception e) {
				Log.e("PPCartActivity", "@MakeOrder " + e.getMessage(), e);
			}
		}
	}

	/**
	 * 当用户选择不同的红包或优惠之后，需要重新获取优惠信息
	 *
	 */
	public class QueryPromoteAsyncTask extends AsyncTaskWithProgress implements DialogInterface.OnClickListener {

		/**
		 * After the constructor hands the activity to AsyncTaskWithProgress, canceling its
		 * progress dialog closes the screen through onCancel.
		 */
		public QueryPromoteAsyncTask() {
			super(PPCartMakeOrderV2Activity.this, true);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Posts the promotion string to promote/queryPromote.xhtml and parses the reply into
			// the existing mConfirmedOrderResult, returning that same object on success. It
			// returns null if nothing has been confirmed yet or the parse fails.
			if (null != params && params.length == 1) {
				String promStr = params[0].toString();
				String uk = getUk();
				String mk = getMk();

				BasicNameValuePair promListParam = new BasicNameValuePair("dealList", promStr);
				BasicNameValuePair verParam = new BasicNameValuePair("ver", "1");

				BasicNameValuePair ukParam = new BasicNameValuePair("uk", uk);
				BasicNameValuePair mkParam = new BasicNameValuePair("mk", mk);
				BasicNameValuePair pgidParam = new BasicNameValuePair("pgid", pgid);
				BasicNameValuePair ptagParam = new BasicNameValuePair("ptag", PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));

				List<BasicNameValuePair> paramMap = new ArrayList<BasicNameValuePair>(6);
				paramMap.add(promListParam);
				paramMap.add(verParam);

				paramMap.add(ukParam);
				paramMap.add(mkParam);
				paramMap.add(pgidParam);
				paramMap.add(ptagParam);

				String host = app.getEnv().getPpServerUrl();
				JSONObject jsonObj = HttpUtils.downloadJsonByPost(PPCartMakeOrderV2Activity.this, host + "promote/queryPromote.xhtml",
						paramMap);

                if (null != mConfirmedOrderResult) {
                    mConfirmedOrderResult.setJsonObj(jsonObj);
                    if (mConfirmedOrderResult.parsePromoteJsonObj()) {
                        return mConfirmedOrderResult;
                    }
                }
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (null == result || !(result instanceof PPConfirmedOrderV2JsonResult)) {
				onPromoteFail();
			} else {
				mConfirmedOrderResult = (PPConfirmedOrderV2JsonResult) result;
				if (mConfirmedOrderResult == null || mConfirmedOrderResult.confirmedOrderV2Vo == null) {
					onPromoteFail();
				} else {
					mOrderAdapter.setMakeOrderVo(mConfirmedOrderResult.confirmedOrderV2Vo);
					updateTotalPrice();
				}
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Yes re-prices with the adapter's current string; no closes the screen.
			if (DialogInterface.BUTTON_POSITIVE == which) {
				startQueryPromTask();
			} else if (DialogInterface.BUTTON_NEGATIVE == which) {
				finish();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Canceling the progress dialog closes the screen.
			super.onCancel(dialog);
			finish();
		}

		private void onPromoteFail() {
			Resources res = getResources();
			String title = "";
			String msg = res.getString(R.string.promoteFail);
			String okText = res.getString(R.string.retryConfirmOrder);
			String noText = res.getString(R.string.goBackCart);
			try {
				showYesNoDialog(title, msg, okText, noText, this, null);
			} catch (Exception e) {
				Log.e("PPCartActivity", "@MakeOrder " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns a PPConfirmedOrderV2JsonResult on success, the Integer NO_ADDRESS or
	 * CONFIRM_ORDER_FAIL on failure, and null when there is no item string.
	 */
	protected class PPConfirmOrderTask extends AsyncTaskWithProgress implements DialogInterface.OnClickListener {

		protected ParamHolder mParamHolder;

		protected static final int NO_ADDRESS = 1;
		protected static final int CONFIRM_ORDER_FAIL = 3;

		/**
		 * The shared holder's pay type defaults to "0" for the first confirm; later confirms keep
		 * whatever the last button set.
		 */
		public PPConfirmOrderTask(ParamHolder paramHolder) {
			super(PPCartMakeOrderV2Activity.this, true);
			mParamHolder = paramHolder;
			if (mParamHolder.payTypeStr == null) {
				mParamHolder.payTypeStr = "0";
			}
		}
		
		/**
		 * Set in the background only when the confirm parse fails, and read in onPostExecute for
		 * the error text.
		 */
		private String errMsg = "";

		@Override
		protected Object doInBackground(Object... params) {
			if (null == mParamHolder || null == mParamHolder.itemStr) {
				// 没有参数或者购物车出现问题
				return null;
			}

			String uk = getUk();
			String mk = getMk();
			
			// Without an address, the latest saved one is fetched and stored in the shared holder,
			// so displayAddress and later submits use it.
			if (mParamHolder.address == null) {
				// 第一步先下载地址, refresh = false
				PPAddressVo addr = PPAddressDownloader.getLatestAddress(PPCartMakeOrderV2Activity.this, uk, mk, pgid, false);
				if (addr == null) {
					// 没有地址
					return NO_ADDRESS;
				} else {
					// 有地址的情况下再继续
					mParamHolder.address = addr;
				}
			}

			// 第二步下载确认下单信息
			String url = genConfirmOrderUrl(mParamHolder);

			// A null download is still handed to the parser; a failed parse becomes
			// CONFIRM_ORDER_FAIL.
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(PPCartMakeOrderV2Activity.this, url);

			PPConfirmedOrderV2JsonResult result = new PPConfirmedOrderV2JsonResult();
			result.setJsonObj(jsonObj);

			if (!result.parseConfrimJsonObj()) {
				errMsg = result.errMsg2;//记录下错误信息
				return CONFIRM_ORDER_FAIL;
			} else {
				return result;
			}

		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			finish();
		}

		@Override
		protected void onPostExecute(Object result) {
			// Integer codes come back as Object and are read through toString and parseInt.
			// NO_ADDRESS opens the address picker with request code 111, whose result comes back
			// through initByIntent.
			super.onPostExecute(result);

			if (result == null) {
				// 下载失败
				String msg = getText(R.string.confirm_order_fail).toString();
				showConfirmErrorDialog(msg);
			} else {
				if (result instanceof PPConfirmedOrderV2JsonResult) {
					mConfirmedOrderResult = (PPConfirmedOrderV2JsonResult) result;
					if (mConfirmedOrderResult == null || mConfirmedOrderResult.confirmedOrderV2Vo == null) {
						String msg = getText(R.string.confirm_order_fail).toString();
						showConfirmErrorDialog(msg);
					} else {
						Log.d("PPCartActivity", "Success ConfirmOrder");
						mOrderAdapter.setMakeOrderVo(mConfirmedOrderResult.confirmedOrderV2Vo);
					}
					
				} else {
					// 有错误，取出错误号
					int code = Integer.parseInt(result.toString());
					if (code == NO_ADDRESS) {
						Log.d("PPCartActivity", "Fail ConfirmOrder. Reason: NO Address");
						// 跳转到地址设置页面
						Intent intent = new Intent(PPCartMakeOrderV2Activity.this, PPMyAddressActivity.class);
						intent.putExtra("need_result", "true");
						startActivityForResult(intent, 111);
					}else{
						if(StringUtils.isBlank(errMsg)){
							showConfirmErrorDialog("很抱歉，您的订单未能提交成功");
						}else{
							showConfirmErrorDialog("很抱歉，您的订单未能提交成功\n错误原因：" + errMsg);
						}
					}
				}
			}
			// This runs after every outcome, including errors. For a successful cash-on-delivery
			// reconfirm it shows the confirmation dialog instead of redrawing the page.
			if(!isSubmitCod){
				addListViewHeaderFooter(2);
				displayAddress(mInitedHolder.address);
				displayPayType(mInitedHolder.comdysType);
				updateTotalPrice();
			}else if(result instanceof PPConfirmedOrderV2JsonResult && mConfirmedOrderResult.confirmedOrderV2Vo != null){
				makeOrderCod();
			}
		}

		/**
		 * The OK button closes the screen through onClick below, and if the dialog cannot be shown
		 * the screen closes directly.
		 */
		protected void showConfirmErrorDialog(String msg) {
			String title = "";
			String okText = getText(R.string.ok).toString();
			try {
				showAlertDialog(title, msg, okText, this, null);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				finish();
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}

	/**
	 * 输入参数持有者
	 */
	static class ParamHolder {
		/** 传入的购物车string */
		String itemStr;
		/**
		 * Holds "0", "1" or "2" as set by the payment buttons; it is null until PPConfirmOrderTask
		 * defaults it to "0".
		 */
		String payTypeStr;
		/** 地址信息 */
		PPAddressVo address;
		/**
		 * Taken from the intent; only 1 shows the cash-on-delivery row.
		 */
		int comdysType;
		//订单类型：1为购物车
		int orderFromType;
	}
	
	/**
	 * tokenResult stays null when the pay type is not "0" or the token request failed.
	 */
	static class MakeOrderResultHolder {
		PPCartMakeOrderJsonResult.MakeOrderResult orderResult;
		GetMergePayTokenJsonResult.MergePayToken tokenResult;
	}

	/**
	 * 需要选择的item的holder;
	 *
	 * @param <T>
	 */
	static class PSHolder<T> {
		PPConfirmedOrderV2Deal deal;
		List<T> list;

		public PSHolder(PPConfirmedOrderV2Deal deal, List<T> list) {
			this.deal = deal;
			this.list = list;
		}
	}

	/**
	 * Red packages belong to a commodity rather than a deal, so this holder keeps the commodity
	 * that the picked package is set on.
	 */
	static class RedPackageHolder {
		List<PPConfirmedOrderV2Favor> redPackageList;
		PPConfirmedOrderV2Cmdy cmdyPo;
	}
}
