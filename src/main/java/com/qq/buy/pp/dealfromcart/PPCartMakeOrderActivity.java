/*
 * Confirms and places an order for the items handed over in the launching intent. On start, the
 * intent's address, pay type, item string and cash-on-delivery type go into one ParamHolder, and a
 * confirm task downloads the priced order and fills the list adapter and total. The user can pick
 * another address through the address screen (request 111), switch pay type, or choose shipping,
 * coupon, promotion or red package per package; each change refreshes the confirm request or just
 * the adapter and total. Placing the order posts the adapter's order string, then for online pay
 * fetches a pay token and opens the web pay page, otherwise opens the result screen.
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
import com.qq.buy.pp.dealfromcart.po.ConfirmedCmdyPo;
import com.qq.buy.pp.dealfromcart.po.ConfirmedOrderPackage;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderJsonResult;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderVo;
import com.qq.buy.pp.dealfromcart.po.PromotionRule;
import com.qq.buy.pp.dealfromcart.po.RedPackage;
import com.qq.buy.pp.dealfromcart.po.ShipInfo;
import com.qq.buy.pp.dealfromcart.po.ShopCoupon;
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
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Serves three click roles: view clicks on the address row and pay or order buttons, taps in the
 * single-choice selection dialog, and row callbacks from the list adapter.
 */
public class PPCartMakeOrderActivity extends SubActivity implements View.OnClickListener,
		DialogInterface.OnClickListener, PPMakeOrderOnClickListener {
	
	private TextView mTotalPriceView;
	private View mMakeOrderBtn;
	/**
	 * Both task fields are kept so a new run can cancel an unfinished one and onDestroy can cancel
	 * whatever is still running.
	 */
	private PPMakeOrderAsyncTask mMakeOrderTask;
	private PPConfirmOrderTask mConfirmOrderTask;
	
	/**
	 * The same instance is handed to every PPConfirmOrderTask, so an address the task fetches in
	 * the background lands here too and later clicks read it.
	 */
	private ParamHolder mInitedHolder;
	private PPAddressHolder mAddressHolder;
	
	/**
	 * payTypeStr "1" marks cash on delivery and anything else online pay; comdysType 1 makes the
	 * cash-on-delivery row selectable, 3 shows it with a warning text, 2 hides it; orderFromType 1
	 * builds the cart confirm URL and any other value the single-deal one.
	 */
	static class ParamHolder {
	    int orderFromType;
		PPAddressVo address;
		String payTypeStr;
		String itemStr;
		int comdysType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_cart_deal_confirm);

		initBackButton();
		
		initView();
		
		mInitedHolder = new ParamHolder();
	    Intent intent = getIntent();
		// Passing false means a missing address extra does not close the screen; the call ends by
		// starting the first confirm task.
		initByIntent(intent, false);
		
		// Must run after initByIntent because it reads comdysType, which only the intent sets.
		setupPayTypeListeners();
	}

	private PPCartMakeOrderListAdapter mOrderAdapter;


	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		
		View header = inflater.inflate(R.layout.pp_cart_deal_confirm_list_header, null);
		header.setLayoutParams(params);
		
		View footer = inflater.inflate(R.layout.pp_cart_deal_confirm_list_footer, null);
		footer.setLayoutParams(params);
		
		// Header and footer are added before setAdapter, which older ListView versions require for
		// addHeaderView.
		ListView mListView = (ListView) findViewById(R.id.listview);
		mListView.addHeaderView(header);
		mListView.addFooterView(footer);
		mListView.setFooterDividersEnabled(false);
		mListView.setHeaderDividersEnabled(false);

        mOrderAdapter = new PPCartMakeOrderListAdapter(this);
        mOrderAdapter.setPPMakeOrderOnClickListener(this);
        
        mListView.setAdapter(mOrderAdapter);
		
		// The address row lives in the list header, so it scrolls with the packages; tapping it
		// opens the address picker.
		View mAddressView = header.findViewById(R.id.address);
		mAddressHolder = new PPAddressHolder();
		mAddressHolder.addressView = (TextView) mAddressView.findViewById(R.id.address_detail);
		mAddressHolder.userView = (TextView) mAddressView.findViewById(R.id.address_user);
		mAddressView.setOnClickListener(this);
		
		mTotalPriceView = (TextView) findViewById(R.id.total_price);
		
		mMakeOrderBtn = findViewById(R.id.make_order);
		mMakeOrderBtn.setOnClickListener(this);
		mPayTypeOnlineView = (TextView) findViewById(R.id.make_order_online);
		mPayTypeCodView = (TextView) findViewById(R.id.make_order_cod);
	}
	
	/**
	 * Rebuilds the holder from an intent; called once at launch and again with the address
	 * picker's result data.
	 */
	private void initByIntent(Intent intent, boolean fromAddressActivity) {
	    // Coming back from the picker the old address is dropped first, so a null result intent
	    // leaves no address and the screen closes below.
	    if (fromAddressActivity) {
	        mInitedHolder.address = null;
	    }
	    
	    if (intent != null) {
            Serializable addressObj = intent.getSerializableExtra("PAY_ADDRESS");
            if (addressObj != null) {
                mInitedHolder.address = (PPAddressVo) addressObj;
            } else {
                mInitedHolder.address = null;
            }
    		
    		// Pay type and item string keep their earlier values when the extra is missing, which
    		// is what lets the picker's result intent carry only an address.
    		String payTypeStr = intent.getStringExtra("pay_type_str");
    		if (payTypeStr != null) {
    		    mInitedHolder.payTypeStr = payTypeStr;
    		}
    		
    		String itemStr = intent.getStringExtra("item_list_str");
	        if (itemStr != null) {
	            mInitedHolder.itemStr = itemStr;
	        }
	        // 货到付款
	        int comdysType = intent.getIntExtra("comdys_type", 0);
	        if (comdysType != 0) {
	            mInitedHolder.comdysType = comdysType;
	        }
	        // Like the fields above, it keeps its value when the extra is missing (1, the cart, at
	        // launch).
	        mInitedHolder.orderFromType =  intent.getIntExtra("order_from_type", mInitedHolder.orderFromType == 0 ? 1 : mInitedHolder.orderFromType);
	    }
	    
		// displayAddress enables the order button only for a non-null address, but
		// startConfirmOrderTask disables it again until the confirm succeeds.
		displayAddress(mInitedHolder.address);
		// 货到付款
		displayPayType(mInitedHolder.payTypeStr);
		
		// Leaving the picker without choosing an address closes this screen rather than confirming
		// without one.
		if (fromAddressActivity && mInitedHolder.address == null) {
		    finish();
		} else {
		    startConfirmOrderTask();
		}
	}
	
	private void setupPayTypeListeners() {
	    // Online pay is always clickable; the cash-on-delivery row only reacts when comdysType is
	    // 1, matching the check in onClick.
	    mPayTypeOnlineView.setOnClickListener(this);
	    // 货到付款
	    if (mInitedHolder.comdysType == 1) {
	        mPayTypeCodView.setOnClickListener(this);
	    } else {
	        mPayTypeCodView.setOnClickListener(null);
	    }
	}
	
	@Override
	protected boolean isSearchSupport() {
		return false;
	}
	
	private TextView mPayTypeOnlineView;
	 // 货到付款
	private TextView mPayTypeCodView;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request 111 is used both by the address row and by the confirm task's no-address branch;
	    // resultCode is ignored and a null data intent is handled inside initByIntent.
	    if (requestCode == 111) {
	        initByIntent(data, true);
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * With an address it shows the text and user line and enables ordering; without one it shows
	 * the placeholder in red, hides the user line and disables the order button.
	 */
	private void displayAddress(PPAddressVo addressVo) {
		Resources res = getResources();
		if (addressVo != null) {
			ColorStateList color = res.getColorStateList(R.color.label_light_selector);
			mAddressHolder.addressView.setTextColor(color);
			mAddressHolder.userView.setVisibility(View.VISIBLE);
			mAddressHolder.addressView.setText(addressVo.addrStr);
			String userInfo = addressVo.name + "  " + addressVo.mobile;
			mAddressHolder.userView.setText(userInfo);
			mMakeOrderBtn.setEnabled(true);
		} else {
			ColorStateList color = res.getColorStateList(R.color.red_selector);
			mAddressHolder.addressView.setTextColor(color);
			mAddressHolder.addressView.setText("暂无");
			mAddressHolder.userView.setVisibility(View.GONE);
			mMakeOrderBtn.setEnabled(false);
		}
	}
	
	private void displayPayType(String payType) {
		// Only the exact string "1" selects cash on delivery; null or "0" both tick online pay.
		if ("1".equals(payType)) {
			mPayTypeOnlineView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.address_checkbox_off, 0, 0, 0);
			mPayTypeCodView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.address_checkbox_on, 0, 0, 0);
		} else {
			mPayTypeOnlineView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.address_checkbox_on, 0, 0, 0);
			mPayTypeCodView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.address_checkbox_off, 0, 0, 0);
		}
		// 货到付款
		if (mInitedHolder.comdysType == 1) {
		    mPayTypeCodView.setVisibility(View.VISIBLE);
	        mPayTypeCodView.setTextColor(getResources().getColor(R.color.label_light));
	        mPayTypeCodView.setText(R.string.cod_title_with_ship);
		} else if (mInitedHolder.comdysType == 3) {
		    mPayTypeCodView.setVisibility(View.VISIBLE);
		    mPayTypeCodView.setTextColor(getResources().getColor(R.color.label_light_light));
		    mPayTypeCodView.setText(R.string.cod_title_with_warning);
		} else if (mInitedHolder.comdysType == 2) {
		    // 隐藏货到付款行
		    mPayTypeCodView.setVisibility(View.GONE);
		}
	}

	/**
	 * The adapter sums the current package prices, including chosen shipping, coupons, promotions
	 * and red packages, as an int that Util.getCurrency formats.
	 */
	protected void updateTotalPrice() {
		int totalPrice = mOrderAdapter.getTotalPrice();
		String priceStr = Util.getCurrency(totalPrice);
		mTotalPriceView.setText(priceStr);
	}

	private void startConfirmOrderTask() {
        // Ordering stays blocked while the confirm request runs; the success path re-enables it
        // through displayAddress.
        mMakeOrderBtn.setEnabled(false);
        confirmOrderFromCartTask();
        Log.d("PPCartActivity", "START ConfirmOrderTask");
	}
	
	private void confirmOrderFromCartTask() {
		// A still-running confirm is cancelled so only the newest pay type or address result
		// reaches the adapter.
		if (mConfirmOrderTask != null && (mConfirmOrderTask.getStatus() != AsyncTask.Status.FINISHED) ) {
			mConfirmOrderTask.cancel(true);
		}
		
		mConfirmOrderTask = new PPConfirmOrderTask(mInitedHolder);
        mConfirmOrderTask.execute(true);
	}
	
    /**
     * doInBackground yields null when pay type or items are missing, NO_ADDRESS when no saved
     * address exists, CONFIRM_ORDER_FAIL when the download fails, or an unparsed JSON result.
     */
    class PPConfirmOrderTask extends AsyncTaskWithProgress implements DialogInterface.OnClickListener {

        protected final static int NO_ADDRESS = 1;
        protected final static int CONFIRM_ORDER_FAIL = 3;
		protected ParamHolder mParamHolder;

        public PPConfirmOrderTask(ParamHolder paramHolder) {
            super(PPCartMakeOrderActivity.this, true);
            mParamHolder = paramHolder;
        }

        @Override
        protected Object doInBackground(Object... params) {
            Object result = null;
            
            // Without a pay type and item string nothing is requested and the null result makes
            // onPostExecute do nothing, so the order button stays disabled.
            if (mParamHolder != null
                    && mParamHolder.payTypeStr != null
                    && mParamHolder.itemStr != null) {
    			String uk = getUk();
    			String mk = getMk();
    			
    			// When no address was passed in, the latest saved one is fetched and written into
    			// the shared holder, so the activity sees it once the task ends.
    			if (mParamHolder.address == null) {
        			PPAddressVo addr = PPAddressDownloader.getLatestAddress(PPCartMakeOrderActivity.this, uk, mk, pgid, false);
        			if (addr == null) {
        				result = NO_ADDRESS;
        			} else {
        			    mParamHolder.address = addr;
        			}
    			}

    			if (result == null) {
    			    String confirmOrderUrl = genConfirmOrderUrl(mParamHolder);
				    JSONObject json = HttpUtils.downloadJsonByGet(PPCartMakeOrderActivity.this, confirmOrderUrl);
			    
				    if (json != null) {
        				PPConfirmedOrderJsonResult jsonResult = new PPConfirmedOrderJsonResult();
        				jsonResult.setJsonObj(json);
        				// Parsing is left to onPostExecute, which runs on the UI thread.
        				result = jsonResult;
        			} else {
        			    result = CONFIRM_ORDER_FAIL;
        			}
    			}
    		}
    		
    		return result;
        }
        
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            PPCartMakeOrderActivity.this.finish();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result != null) {
                if (result instanceof PPConfirmedOrderJsonResult) {
                    PPConfirmedOrderJsonResult jsonResult = (PPConfirmedOrderJsonResult) result;
                    if (jsonResult.parseJsonObj()) {
                        Log.d("PPCartActivity", "Success ConfirmOrder");
                        
                        // Shows the address the task may have fetched and re-enables the order
                        // button, since startConfirmOrderTask disabled it.
                        displayAddress(mParamHolder.address); 
                        displayPayType(mParamHolder.payTypeStr);
                        
                        PPConfirmedOrderVo dealResult = jsonResult.getConfirmOrderVo();
                        // Handing the confirmed order to the adapter resets the list before the
                        // total is recomputed from it.
                        mOrderAdapter.setMakeOrderVo(dealResult);
                        updateTotalPrice();
                    } else {
                        // The server's errMsg2 is appended as the reason when it is not blank;
                        // either way the dialog's OK closes the screen.
                        String msg = jsonResult.errMsg2;
                        Log.d("PPCartActivity", "Fail ConfirmOrder. Reason: " + msg);
                        if (StringUtils.isBlank(msg)) {
                            msg = "很抱歉，您的订单未能提交成功";
                        } else {
                            msg = "很抱歉，您的订单未能提交成功\n错误原因：" + msg;
                        }
                        showConfirmErrorDialog(msg);
                    }
                } else if (Integer.parseInt(result.toString()) == NO_ADDRESS) {
                    Log.d("PPCartActivity", "Fail ConfirmOrder. Reason: NO Address");
                    
                    Intent intent = new Intent(PPCartMakeOrderActivity.this, PPMyAddressActivity.class);
                    intent.putExtra("need_result", "true");
                    // The picker's answer comes back through onActivityResult with request 111,
                    // which reruns initByIntent and the confirm task.
                    startActivityForResult(intent, 111);
                } else {
                    Log.d("PPCartActivity", "Fail ConfirmOrder. Reason: unknown");
                    
                    String msg = getText(R.string.confirm_order_fail).toString();
                    showConfirmErrorDialog(msg);
                }
            }
        }
        
        /**
         * The task itself is the OK listener, so dismissing the error closes the activity; if the
         * dialog cannot be shown the activity is closed directly.
         */
        protected void showConfirmErrorDialog(String msg) {
            String title = "";
            String okText = getText(R.string.ok).toString();
            try {
                showAlertDialog(title, msg, okText, this, null);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                PPCartMakeOrderActivity.this.finish();
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            PPCartMakeOrderActivity.this.finish();
        }
        
    }

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.address:
			intent = new Intent(PPCartMakeOrderActivity.this, PPMyAddressActivity.class);
			if (mInitedHolder.address != null) {
			    // Passes the current address id so the picker can preselect it.
			    intent.putExtra("default_selected_id", Integer.toString(mInitedHolder.address.addrId));
			}
			intent.putExtra("need_result", "true");
			startActivityForResult(intent, 111);
			break;
		case R.id.make_order:
		case R.id.make_order_wx:
			clickMakeOrderBtn();
			break;
		case R.id.make_order_cod:
			// Switching to cash on delivery is allowed only for comdysType 1 and only from online
			// pay "0"; the confirm request is then rerun with the new pay type.
			if (mInitedHolder.comdysType == 1) {
			    if ("0".equals(mInitedHolder.payTypeStr)) {
	                mInitedHolder.payTypeStr = "1";
	                displayPayType("1");
	                startConfirmOrderTask();
	            }
			}
			break;
		case R.id.make_order_online:
		case R.id.make_order_bankcard:
			// Switching back to online pay happens only from "1", so a null pay type never
			// triggers a confirm here.
			if ("1".equals(mInitedHolder.payTypeStr)) {
				mInitedHolder.payTypeStr = "0";
				displayPayType("0");
				startConfirmOrderTask();
			}
			break;
			
 		default:
 			break;
 		}
	}
	
	/**
	 * Relies on a non-null address, which holds when the order button is enabled through
	 * displayAddress; the same path is reused by the retry dialog.
	 */
	private void clickMakeOrderBtn() {
		String orderStr = mOrderAdapter.getOrderStr();
		String payType = mInitedHolder.payTypeStr;
		
		PPAddressVo address = mInitedHolder.address;
		String addressId = Integer.toString(address.addrId);
		if ( mMakeOrderTask != null && (mMakeOrderTask.getStatus() != AsyncTask.Status.FINISHED))  {
			mMakeOrderTask.cancel(true);
		}
		mMakeOrderTask = new PPMakeOrderAsyncTask();
		// The argument order orderStr, payType, addressId matches the indexes doInBackground
		// reads.
		mMakeOrderTask.execute(orderStr, payType, addressId);
	}

	class PPMakeOrderAsyncTask extends AsyncTaskWithProgress implements DialogInterface.OnClickListener {

		protected PPMakeOrderAsyncTask() {
			super(PPCartMakeOrderActivity.this, true);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// The holder is null only when the argument count is not three; otherwise a failed or
			// blank-deal order leaves orderResult null and tokenResult is filled only for online
			// pay.
			MakeOrderResultHolder holder = null;
			if (params != null && params.length == 3) {
				holder = new MakeOrderResultHolder();
				String orderStr = params[0].toString();
				String payTypeStr = params[1].toString();
				String addressId = params[2].toString();
				PPCartMakeOrderJsonResult.MakeOrderResult makeOrderResult = makeOrder(orderStr, payTypeStr, addressId);
				if (makeOrderResult == null || StringUtils.isBlank(makeOrderResult.dealStr)) {
					holder.orderResult = null;
				} else {
					holder.orderResult = makeOrderResult;
					// 货到付款 不调用去支付
					if ("0".equals(payTypeStr)) {
						String dealStr = makeOrderResult.dealStr;
						GetMergePayTokenJsonResult.MergePayToken token = getPayToken(dealStr);
						if (token == null) {
							holder.tokenResult = null;
						} else {
							holder.tokenResult = token;
						}
					}
				}
			}
			return holder;
		}
		
		/**
		 * Returns null without any request when an input is blank, or when the POST or its parsing
		 * fails.
		 */
		private PPCartMakeOrderJsonResult.MakeOrderResult makeOrder(String orderStr, String payType, String addressId) {
			PPCartMakeOrderJsonResult.MakeOrderResult result = null;
			if (StringUtils.isBlank(orderStr) || StringUtils.isBlank(payType) || StringUtils.isBlank(addressId)) {
				return result;
			}
			
			String uk = getUk();
			String mk = getMk();

			BasicNameValuePair orderStrParam = new BasicNameValuePair("orderStrList", orderStr);
			BasicNameValuePair payTypeParam = new BasicNameValuePair("payType", payType);
			BasicNameValuePair addrParam = new BasicNameValuePair("adid", addressId);
			BasicNameValuePair verParam = new BasicNameValuePair("ver", "2");

			BasicNameValuePair ukParam = new BasicNameValuePair("uk", uk);
			BasicNameValuePair mkParam = new BasicNameValuePair("mk", mk);
			BasicNameValuePair pgidParam = new BasicNameValuePair("pgid", pgid);
			BasicNameValuePair ptagParam = new BasicNameValuePair("ptag",
					PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
			
			List<BasicNameValuePair> paramMap = new ArrayList<BasicNameValuePair>(6);
			paramMap.add(orderStrParam);
			paramMap.add(payTypeParam);
			paramMap.add(addrParam);
			paramMap.add(verParam);
			paramMap.add(ukParam);
			paramMap.add(mkParam);
			paramMap.add(pgidParam);
			paramMap.add(ptagParam);
			
			// The order goes to cart/makeOrder.xhtml under the server base URL with version 2 and
			// the page tracking ids.
			String ppServerUrl = app.getEnv().getPpServerUrl();
			JSONObject json = HttpUtils.downloadJsonByPost(PPCartMakeOrderActivity.this, ppServerUrl + "cart/makeOrder.xhtml", paramMap);
			if (json != null) {
				PPCartMakeOrderJsonResult jsonResult = new PPCartMakeOrderJsonResult();
				jsonResult.setJsonObj(json);
				if (jsonResult.parseJsonObj()) {
					result = jsonResult.getMakeOrderResult();
				}
			}
			
			return result;
		}
		
		/**
		 * Asks the server for a merged pay token for the deal string; null when the download or
		 * parsing fails.
		 */
		private GetMergePayTokenJsonResult.MergePayToken getPayToken(String dealStr) {
			GetMergePayTokenJsonResult.MergePayToken token = null;

			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getPpServerUrl());
			url.append("pay/gettksApi.xhtml");
			url.append("?uk=").append(getUk());
			url.append("&mk=").append(getMk());
			url.append("&source=").append("m_paipai_android");
			url.append("&deals=").append(dealStr);
			url.append("&pgid=").append(pgid);
			url.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
			
			JSONObject json = HttpUtils.downloadJsonByGet(PPCartMakeOrderActivity.this, url.toString());
			if (json != null) {
				GetMergePayTokenJsonResult jsonResult = new GetMergePayTokenJsonResult();
				jsonResult.setJsonObj(json);
				if (jsonResult.parseJsonObj()) {
					token = jsonResult.getToken();
				}
			}
			
			return token;
		}

		@Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            PPCartMakeOrderActivity.this.finish();
        }
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result == null) {
			    Log.d("PPCartActivity", "@MakeOrder FAIL make order");
				onMakeOrderFail();
			} else {
				MakeOrderResultHolder holder = (MakeOrderResultHolder) result;
				if (holder.orderResult == null) {
				    Log.d("PPCartActivity", "@MakeOrder FAIL make order");
					onMakeOrderFail();
				} else {
				    // 判断订单是否都创建成功
					boolean allSuccess = true;
					ArrayList<String> presentList = new ArrayList<String>();
					// details holds one success flag per package and is read against adapter item
					// i, so both are taken to be in the same order; for example [true, false] sets
					// allSuccess false and collects the first package's selected promotion name,
					// if it has one.
					if (holder.orderResult.details == null) {
						allSuccess = false;
					} else {
						int len = holder.orderResult.details.size();
						for (int i = 0; i < len; i++) {
							if (holder.orderResult.details.get(i)) {
									ConfirmedOrderPackage pkg = (ConfirmedOrderPackage) mOrderAdapter
	                                        .getItem(i);
	                                PromotionRule prom = pkg.getSelectedProm();
	                                if (prom != null) {
	                                    presentList.add(prom.name);
	                                }
							} else {
								allSuccess = false;
							}
						}
					}
					
					if (!allSuccess) {
                        showToast(R.string.make_order_partly_fail);
					}
					
					// A null token means either cash on delivery or a failed token request; both
					// open the result screen with the partial-failure flag and present names.
					if (holder.tokenResult == null) {
					    Log.d("PPCartActivity", "@MakeOrder SUCCESS make order, but FAIL get tenpay token");
						Intent intent = new Intent(PPCartMakeOrderActivity.this,
								PPCartMakeOrderResultActivity.class);
						if (!allSuccess) {
						    intent.putExtra("pp_make_order", "order_partly_fail");
						}
						intent.putStringArrayListExtra("pp_make_order_presents",
								presentList);
						startActivity(intent);
						PPCartMakeOrderActivity.this.finish();
					} else {
					    Log.d("PPCartActivity", "@MakeOrder SUCCESS make order, SUCCESS get tenpay token");
						toH5Pay(holder.tokenResult, allSuccess, presentList);
						PPCartMakeOrderActivity.this.finish();
					}
				}
			}
		}
		
		/**
		 * Opens the web pay page only when the token and its h5PayUrl are non-null, passing the
		 * result screen class, the partial-failure flag, the present names and the success
		 * callback URL along to it.
		 */
		protected void toH5Pay(GetMergePayTokenJsonResult.MergePayToken token, boolean allSuccess, ArrayList<String> presents) {
			if (token != null && token.h5PayUrl != null) {
				Intent intent = new Intent(PPCartMakeOrderActivity.this, TenpayWebActivity.class);
				intent.putExtra("title", "支付");
				intent.putExtra("url", token.h5PayUrl);
				intent.putExtra("forward_activity", PPCartMakeOrderResultActivity.class.getName());
				if (!allSuccess) {
					intent.putExtra("pp_make_order", "order_partly_fail");
				}
				intent.putStringArrayListExtra("pp_make_order_presents", presents);
				intent.putExtra("successUrl", token.successCallbackUrl);
				startActivityForResult(intent, QQTenpayActivity.ACTIVITY_TYPE);
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The positive button of the failure dialog retries the order with the adapter's
			// current order string; the negative one only dismisses.
			if (DialogInterface.BUTTON_POSITIVE == which) {
				clickMakeOrderBtn();
			}
			dialog.dismiss();
		}

		private void onMakeOrderFail() {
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
	 * Carries the order and token outcomes from the background thread to onPostExecute.
	 */
	static class MakeOrderResultHolder {
		PPCartMakeOrderJsonResult.MakeOrderResult orderResult;
		GetMergePayTokenJsonResult.MergePayToken tokenResult;
	}
	
	/**
	 * Set as a view tag by the adapter so a red package row knows its item and choices.
	 */
	static class RedPackageHolder {
	    ConfirmedCmdyPo cmdyPo;
	    List<RedPackage> redPackageList;
	}
	
	/**
	 * Adapter-set view tag pairing a package with its shipping, coupon or promotion choices.
	 */
	static class PSHolder<T> {
	    ConfirmedOrderPackage pkg;
        List<T> list;

        public PSHolder(ConfirmedOrderPackage pkg, List<T> list) {
            this.pkg = pkg;
            this.list = list;
        }
    }
	
	/**
	 * Each row click stores its holder here so the shared dialog callback knows which list the
	 * tapped index belongs to; onClick checks them in this order and clearHolders resets all four.
	 */
	private PSHolder<ShipInfo> mShipHolder;
	private PSHolder<ShopCoupon> mCouponHolder;
	private PSHolder<PromotionRule> mPromHolder;
	private RedPackageHolder mRedPackageHolder;
	
	/**
	 * which is the tapped row's index in the single-choice list, so the choice applies as soon as
	 * a row is tapped; the range checks skip negative button codes.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		if (mShipHolder != null) {
			ConfirmedOrderPackage pkg = mShipHolder.pkg;
			List<ShipInfo> list = mShipHolder.list;
			if (which > -1 && which < list.size()) {
				ShipInfo choice = mShipHolder.list.get(which);
				onSelectShip(pkg, choice);
			}
		} else if (mRedPackageHolder != null) {
		    List<RedPackage> pkgList = mRedPackageHolder.redPackageList;
		    ConfirmedCmdyPo cmdy = mRedPackageHolder.cmdyPo;
		    if (which > -1 && which < pkgList.size()) {
		        RedPackage pkg = pkgList.get(which);
		        onSelectRedPackage(cmdy, pkg);
		    }
		} else if (mCouponHolder != null) {
			List<ShopCoupon> list = mCouponHolder.list;
			ConfirmedOrderPackage pkg = mCouponHolder.pkg;
			if (which > -1 && which < list.size()) {
				ShopCoupon coupon = list.get(which);
				onSelectShopCoupon(pkg, coupon);
			}
		} else if (mPromHolder != null) {
			List<PromotionRule> list = mPromHolder.list;
			ConfirmedOrderPackage pkg = mPromHolder.pkg;
			if (which > -1 && which < list.size()) {
				PromotionRule rule = list.get(which);
				onSelectShopPromotion(pkg, rule);
			}
		}
		// Clearing before dismissal keeps a later dialog from being routed to this list.
		clearHolders();
		dialog.dismiss();
	}

	private void clearHolders() {
		mShipHolder = null;
		mRedPackageHolder = null;
		mCouponHolder = null;
		mPromHolder = null;
	}
	
	@Override
    public void onClickRedPackage(View v) {
	    // Untagged views are ignored, and a holder without an item opens no dialog.
	    if (v.getTag() != null) {
	        RedPackageHolder holder = (RedPackageHolder) v.getTag();
	        if (holder.cmdyPo != null) {
	            mRedPackageHolder = holder;
	            ConfirmedCmdyPo cmdy = holder.cmdyPo;
	            List<RedPackage> validPkgList = holder.redPackageList;
	            RedPackage selection = cmdy.getSelectedRedPackage();
	            showSelectDialog(validPkgList, selection);
	        }
	    }
    }
	
	private void onSelectRedPackage(ConfirmedCmdyPo cmdy, RedPackage pkg) {
	    // 如果该单品选择了无效红包，则设置为null
        if (pkg.isValid()) {
            cmdy.selectRedPackage(pkg);
        } else {
            cmdy.selectRedPackage(null);
        }
        mOrderAdapter.notifyDataSetChanged();
        updateTotalPrice();
    }

	@Override
	public void onClickShip(View v) {
		if (v.getTag() != null) {
			PSHolder<ShipInfo> holder = (PSHolder<ShipInfo>) v.getTag();
			mShipHolder = holder;
			if (holder.pkg != null) {
				ShipInfo selection = holder.pkg.getSelectedShip();
				showSelectDialog(holder.list, selection);
			}
		}
	}
	
	private void onSelectShip(ConfirmedOrderPackage pkg, ShipInfo ship) {
		// The chosen shipping option is applied as is, with no validity check, then list and total
		// are refreshed.
		if (pkg != null) {
			pkg.selectShipInfo(ship);
			mOrderAdapter.notifyDataSetChanged();
			updateTotalPrice();
		}
	}

	@Override
	public void onClickShopCoupon(View v) {
		if (v.getTag() != null) {
			PSHolder<ShopCoupon> holder = (PSHolder<ShopCoupon>) v.getTag();
			mCouponHolder = holder;
			if (holder.pkg != null) {
				ShopCoupon coupon = holder.pkg.getSelectedCoupon();
				showSelectDialog(holder.list, coupon);
			}
		}
	}
	
	/**
	 * Like red packages, an invalid coupon clears the package's coupon instead of being applied.
	 */
	private void onSelectShopCoupon(ConfirmedOrderPackage pkg, ShopCoupon coupon) {
		if (pkg != null) {
			// 如果选择了无效优惠券，则设置为null
			if (coupon.isValidate()) {
				pkg.selectShopCoupon(coupon);
			} else {
				pkg.selectShopCoupon(null);
			}
			mOrderAdapter.notifyDataSetChanged();
			updateTotalPrice();
		}
	}

	@Override
	public void onClickShopPromotion(View v) {
		if (v.getTag() != null) {
			PSHolder<PromotionRule> holder = (PSHolder<PromotionRule>) v.getTag();
			mPromHolder = holder;
			if (holder.pkg != null) {
				PromotionRule prom = holder.pkg.getSelectedProm();
				showSelectDialog(holder.list, prom);
			}
		}
	}
	
	@Override
    public void onClickCashCoupon(View v) {

    }
	
	/**
	 * An invalid promotion clears the package's promotion; the selected promotion is also what
	 * onPostExecute reports as a present.
	 */
	private void onSelectShopPromotion(ConfirmedOrderPackage pkg, PromotionRule prom) {
		if (pkg != null) {
			// 如果选择了无效促销，则设置为null
			if (prom.isValid()) {
				pkg.selectPromotionRule(prom);
			} else {
				pkg.selectPromotionRule(null);
			}
			mOrderAdapter.notifyDataSetChanged();
			updateTotalPrice();
		}
	}

	/**
	 * Labels come from each element's toString; the current selection is found with indexOf and
	 * defaults to row 0 when absent, so for [A, B, C] with a null selection row A is checked.
	 */
	private <T> void showSelectDialog(List<T> list, T selection) {
		if (list != null) {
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
			// Cancelling without a tap clears the holders so a later dialog is not dispatched
			// against this list.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					clearHolders();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any unfinished task so its callbacks do not touch views of the destroyed
		// activity, then releases the adapter.
		if (mConfirmOrderTask != null &&
				(mConfirmOrderTask.getStatus() != AsyncTask.Status.FINISHED) ) {
			mConfirmOrderTask.cancel(true);
			mConfirmOrderTask = null;
		}
		
		if (mMakeOrderTask != null &&
				(mMakeOrderTask.getStatus() != AsyncTask.Status.FINISHED) ) {
			mMakeOrderTask.cancel(true);
			mMakeOrderTask = null;
		}
		
		if (mOrderAdapter != null) {
			mOrderAdapter.destroy();
			mOrderAdapter = null;
		}
	}
	
	/**
	 * Needs a non-null address and item string, which doInBackground ensures before calling;
	 * orderFromType 1 builds the cart confirm URL with a URL-encoded item list, any other value
	 * the single-deal URL.
	 */
	private String genConfirmOrderUrl(ParamHolder paramHolder) {
	    String uk = getUk();
        String mk = getMk();
        String ptag = PageIds.getPtag(sourcePgid, prePgid, iPgid, 0);

        StringBuilder url = new StringBuilder();
        url.append(app.getEnv().getPpServerUrl());
        if (paramHolder.orderFromType == 1) {
            url.append("cart/confirmOrder.xhtml");
            url.append("?uk=").append(uk);
            url.append("&mk=").append(mk);
            url.append("&adid=").append(paramHolder.address.addrId);
            url.append("&payType=").append(paramHolder.payTypeStr);
            try {
                url.append("&itemList=").append(URLEncoder.encode(paramHolder.itemStr, "utf-8"));
            } catch (UnsupportedEncodingException e) {}
            url.append("&pgid=").append(pgid);
            url.append("&ptag=").append(ptag);
            url.append("&pv=1");
            url.append("&ver=2");
        } else {
            // The single-deal item string is split on "$" into three parts; "a$b$c" gives it=a,
            // encoded sa=b and ic=c, while any other part count leaves those three parameters out.
            String[] itemAttrs = paramHolder.itemStr.split("\\$");
            url.append("deal/submitV2Order.xhtml");
            url.append("?uk=").append(uk);
            url.append("&mk=").append(mk);
            if (itemAttrs != null && itemAttrs.length == 3) { 
                url.append("&it=").append(itemAttrs[0]);
                try {
                    url.append("&sa=").append(URLEncoder.encode(itemAttrs[1], "utf-8"));
                } catch (UnsupportedEncodingException e) {}
                url.append("&ic=").append(itemAttrs[2]);
            }
            url.append("&adid=").append(paramHolder.address.addrId);
            url.append("&pt=").append(paramHolder.payTypeStr);
        }
        
        return url.toString();
	}
}
