/*
 * Drives the mobile top-up screen: a ViewFlipper whose child 0 is the input form (phone number,
 * denomination spinner, location, price and stock hints) and child 1 is the result page.
 * initMobileRecharge binds the views, loads denominations and tips from a JSON cache, fills in the
 * latest number from the local history provider, and starts a background refresh of that cache.
 * Edits to the number or the denomination go through validPhoneView and then start
 * CheckStockAsyncTask, which asks the server for stock and location and passes the answers to
 * HintHolder. Submitting sends an order request, and saveInfoToDB keeps one history row per number
 * and QQ account.
 */
package com.qq.buy.recharge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.cache.DynamicCache;
import com.qq.buy.common.ui.PhoneTextView;
import com.qq.buy.common.ui.RechargeResultView;
import com.qq.buy.common.ui.SpinnerPlus;
import com.qq.buy.common.ui.SpinnerPlusCallback;
import com.qq.buy.pp.main.my.vb2c.Vb2cDealActivity;
import com.qq.buy.recharge.contentprovider.RechargeContentProvider;
import com.qq.buy.recharge.mobile.CheckLocationJsonResult;
import com.qq.buy.recharge.mobile.CheckStockJsonResult;
import com.qq.buy.recharge.mobile.HintHolder;
import com.qq.buy.recharge.mobile.MobileHolder;
import com.qq.buy.recharge.mobile.OptionHolder;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.JsonResultVo;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MobileRechargeView extends RechargeView implements View.OnClickListener
{
    /**
     * Service label shown on the result page.
     */
    private final String SERVICE = "手机充值";
    /**
     * Cache key under which the option list JSON is both read by initFromCache and written by
     * MobileTipsTask.
     */
    private static final String DYNAMIC_URL = "mobile_type.json";
    
    /**
     * Child 0 is the input form (id mobileMain) and child 1 is the result page; backReturn and the
     * result buttons switch between them.
     */
    private ViewFlipper mViewFlipper = null;
    
    private MobileHolder mPhoneHolder = new MobileHolder();
    private OptionHolder mOptionHolder = new OptionHolder();
    
    protected HintHolder mHintHolder = null;
    
    private TextView mTipsView = null;
    
    
    private RechargeResultView rechargeResultMobile = null;
	/**
	 * At most one of each task runs at a time; cancel() stops both when they are still running.
	 */
	private MobileTipsTask mTipsTask;
	private CheckStockAsyncTask mStockTask;
	
    protected DynamicCache dynamicCache = new DynamicCache(); 

    
    public MobileRechargeView(BaseActivity theActivity, View contentView, int pgId, String pTag) {
        super(theActivity, contentView, pgId, pTag);
    }

    /**
     * Must run before any other method, since every holder, listener and view reference used later
     * is set here. Cached options are shown first and the network refresh only starts afterward,
     * so refreshed data only appears the next time the cache is read.
     */
    public void initMobileRecharge()
    {
        mViewFlipper = (ViewFlipper)mContentView.findViewById(R.id.mobileViewFlipper);
        rechargeResultMobile = (RechargeResultView)mContentView.findViewById(R.id.rechargeResultMobile);
        
        // set and init the view
        mPhoneHolder = new MobileHolder();
        PhoneTextView phoneView = (PhoneTextView)mContentView.findViewById(R.id.phoneNumTxt);
        mPhoneHolder.mobileView = phoneView;
        
		View contactBtn = mContentView.findViewById(R.id.rechargeMobileContactBtn);
		contactBtn.setOnClickListener(this);
		
		SpinnerPlus selector = (SpinnerPlus)mContentView.findViewById(R.id.rechargeMobileSpinner);
		mOptionHolder.selector = selector;
        
        TextView locationView = (TextView)mContentView.findViewById(R.id.mobileLocation);
        TextView priceView = (TextView)mContentView.findViewById(R.id.mobilePrice);
        View goPayBtn = mContentView.findViewById(R.id.rechargeMobileSubmitBtn);
        goPayBtn.setOnClickListener(this);
        mHintHolder = new HintHolder(locationView, priceView, goPayBtn);
        
        mTipsView = (TextView)mContentView.findViewById(R.id.rechargeMobileTips);        
        

    	// set default select title
        selector.setTitle("请选择需要充值的面值");
        
        // set click listener for return page button
        rechargeResultMobile.findViewById(R.id.rechargeSubmitBtn).setOnClickListener(this);
        rechargeResultMobile.findViewById(R.id.rechargeContinueSubmitBtn).setOnClickListener(this);
        
        // set click listener for recharge order
        View rechargeOrder = mContentView.findViewById(R.id.recharge_order);
        rechargeOrder.setOnClickListener(this);
        
        initFromCache();
        showInitPage();
        
        // start to update cache
        startToUpdateCache();
    }

	/**
	 * The name is stored with the number before the number is set, so updateName can show the name
	 * that matches the new number.
	 */
	public void setPhoneNum(String userName, String phoneNum)
	{
        mPhoneHolder.mobileView.saveName(userName, phoneNum);
        mPhoneHolder.mobileView.setPhoneNumber(phoneNum);
        mPhoneHolder.mobileView.updateName();
        Util.hideKeyboard(activity);
	}
    
    /**
     * A missing or unparsable cache entry is only logged: the spinner then gets no options or
     * callback, but the phone listener and history are still set up. History is loaded before the
     * fill-in below, because getFirstMobileNumberFromHistory reads what getHistory stored.
     */
    private void initFromCache(){
        String str = dynamicCache.get(DYNAMIC_URL, activity);
        try
        {
            JSONObject json = new JSONObject(str);
            ListMobileJsonResult jsonResult = new ListMobileJsonResult();
            jsonResult.setJsonObj(json);

            if (jsonResult.parseJsonObj()) {
                int choice = jsonResult.defaultIndex;
                List<KeyValuePair> optionList = jsonResult.priceInfoList;
                String[] data = jsonResult.priceStrArray;
                String hints = jsonResult.tips;
                
           		mOptionHolder.setOptions(optionList);
                mTipsView.setText(hints);
                
                // The callback is registered before setData, which passes false as its last
                // argument.
                mOptionHolder.selector.setCallback(new OptionChangeListener());
                mOptionHolder.selector.setData(data, choice, false);
            }
        }
        catch(Exception e)
        {
            Log.e("SubChargeActivity", e.getMessage(), e); 
        }
        
        PhoneNumChangeListener pListener = new PhoneNumChangeListener();
        
        mPhoneHolder.mobileView.setCallback(pListener);
        
        getHistory();
        
        // fill in the latest number from history when none is entered
        String num = getMobileNumber();
    	// History is sorted newest first, so the first record is the number used most recently; it
    	// fills the field only when the field is blank.
    	MobileHolder.MobileRechargeRecord historyItem = mPhoneHolder.getFirstMobileNumberFromHistory();
    	if (StringUtils.isBlank(num) && historyItem != null) {
	    	setPhoneNum(historyItem.userName, historyItem.phoneNumer);
	    }        
    }
    
    private String getMobileNumber() {
        return mPhoneHolder.mobileView.getPhoneNumber();
    }

    private String getUserName() {
        return mPhoneHolder.mobileView.getUserName();
    }

    /**
     * Reads the number and denomination from the form, so it must run before the form is changed.
     * The success label is only set when succ is true, while the refund tip is set in both cases.
     */
    protected void showResult(boolean succ)
    {
        mViewFlipper.setDisplayedChild(1);
        addTopbarListener();
        String mPhoneNum = getMobileNumber();
        
        String sum = mOptionHolder.selector.getSelectedItem();
              
        rechargeResultMobile.setContent(succ, mPhoneNum, SERVICE, sum, selfQqNum, "mobile");
        
        if (succ) {
        	rechargeResultMobile.setStateLabel("  已完成付款，您的话费将在10分钟内充值到账！");
        }
        rechargeResultMobile.setTips("如果超过2小时未充值到账，我们将为您办理退款，保证您的资金安全");
    }
    
    protected void showInitPage(){
        mViewFlipper.setDisplayedChild(0);
        addTopbarListener();
    }

    /**
     * Deletes any row with the same number and QQ account and then inserts a fresh one, so each
     * pair keeps a single row whose modify time is the last recharge. The insert runs when delete
     * reports zero or more rows; a failure in either step is only logged.
     */
    protected void saveInfoToDB()
    {
        ContentValues contentvalues = new ContentValues();
        ContentResolver contentresolver = activity.getContentResolver();
        
        String mPhoneNum = getMobileNumber();
        String userName = getUserName();
        
        contentvalues.put("Fmobile_num", mPhoneNum);                
        String sum = mOptionHolder.selector.getSelectedItem();
        contentvalues.put("Fmobile_sum_type", sum);
        
        contentvalues.put("Fself_qq_num", selfQqNum);
        contentvalues.put("Fmobile_modify_time", new Date().getTime());
        contentvalues.put("Fmobile_username", userName);
        
        try {
	    		if(contentresolver.delete(RechargeContentProvider.RechargeColumns.CONTENT_URI_MOBILE, "Fmobile_num = ? AND Fself_qq_num = ?", new String[] {mPhoneNum, selfQqNum}) > -1){
		    		contentresolver.insert(RechargeContentProvider.RechargeColumns.CONTENT_URI_MOBILE, contentvalues);
	    		}
        } catch(Exception e) {
            Log.e("sql", "sql error");
        }
    }
    
    /**
     * Reads every record of the current QQ account, newest first. The number and denomination are
     * read by column position 0 and 1, so they depend on the provider's column order, while the
     * user name is looked up by its column name.
     */
    protected void getHistory() {      
    	List<MobileHolder.MobileRechargeRecord> history = new ArrayList<MobileHolder.MobileRechargeRecord>();

        ContentResolver contentresolver = activity.getContentResolver();
        Cursor cursor = contentresolver.query(RechargeContentProvider.RechargeColumns.CONTENT_URI_MOBILE, null, "Fself_qq_num=?",
                new String[]
                {
                    selfQqNum
                }, "Fmobile_modify_time DESC");
        
        while(cursor.moveToNext())
        {
            String phoneNum = cursor.getString(0);
            String priceValue = cursor.getString(1);
            String userName = cursor.getString(cursor.getColumnIndex("Fmobile_username"));
            
            MobileHolder.MobileRechargeRecord mobile = new MobileHolder.MobileRechargeRecord();
            mobile.userName = userName;
            mobile.phoneNumer = phoneNum;
            mobile.optValue = priceValue ;
            
			history.add(mobile);
        }
        cursor.close();

        mPhoneHolder.setHistory(history);
    }
    
    /**
     * On the form page, back closes the activity; on the result page it returns to the form.
     */
    public void backReturn(){
    	Util.hideKeyboard(activity);
        View currentView = mViewFlipper.getCurrentView();
        
        if (currentView.getId() == R.id.mobileMain)
            activity.finish();
        else
            mViewFlipper.setDisplayedChild(0);
    }
    
    /**
     * An invalid number only shows a toast and sends nothing. Otherwise the order URL carries the
     * number as m and Util.getNum of the selected denomination text as a.
     */
    public void rerecharge() {

        String rechargePhoneNum = getMobileNumber();
        
        if (!Util.isUserMoNumber(rechargePhoneNum))
        {
            Toast toast = Toast.makeText(activity, "手机号输入有误" , Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }else{
            String option = mOptionHolder.selector.getSelectedItem();
            new RechargeTask().execute(app.getEnv().getServerUrl() + "vb2c/orderDealmobile.xhtml?m=" + rechargePhoneNum + "&a=" + Util.getNum(option) + "&s=4_10_102_12352_1");
        }
    }

	/**
	 * Running tasks are cancelled with interruption; tasks that are finished or were never created
	 * are skipped.
	 */
	public void cancel() {
		if(mTipsTask != null && mTipsTask.getStatus() != AsyncTask.Status.FINISHED ){
			mTipsTask.cancel(true);
		}
		
		if(mStockTask != null && mStockTask.getStatus() != AsyncTask.Status.FINISHED) {
		    mStockTask.cancel(true);
		}
		
		Util.hideKeyboard(activity);
	}

    public void onClick(View v)
    {
        switch (v.getId())
        {
			// Hides the keyboard before opening the contact picker with request code 2.
			case R.id.rechargeMobileContactBtn:
				// to show contact
				Util.hideKeyboard(activity);
				
				Intent it = new Intent();                    
				it.setClass(activity, ContactActivity.class);
				activity.startActivityForResult(it, 2);
			break;           
            case R.id.rechargeMobileSubmitBtn:
            	 rerecharge();
            	 
                break;
            case R.id.recharge_order:
                Intent rechargeIntent = new Intent(activity, Vb2cDealActivity.class);
                activity.startActivity(rechargeIntent);
                break;
            // Returns to the form without clearing it, so the same number and denomination can be
            // charged again.
            case R.id.rechargeContinueSubmitBtn:
                mViewFlipper.setDisplayedChild(0);
                addTopbarListener();
                break;
            // Goes to payment from the result page.
            case R.id.rechargeSubmitBtn:
            	toPay();
                break;
        }
    }

    // strips non-digits first; returns true only for an unchanged valid 11-digit number
    protected boolean validPhoneView(){
        // Example: "138 0013 8000" is stored back as "13800138000" and the call returns false;
        // "1380013800" has only 10 digits and returns false with no toast. Writing the stripped
        // value back may trigger the listener again with the clean number.
        boolean result = false;
    	String oldPhoneNum = getMobileNumber();
    	String newPhoneNum = oldPhoneNum.replaceAll("\\D", "");
    	if (!newPhoneNum.equals(oldPhoneNum)) {
    		mPhoneHolder.mobileView.setPhoneNumber(newPhoneNum);
    	} else if(oldPhoneNum.length() > 10) {
    		if(StringUtils.isMobileNumber(oldPhoneNum)){
                mPhoneHolder.mobileView.updateName();
                result = true;
            } else {
    	    	showToast("请输入正确的11位手机号码");
            }
    	}
        return result;
    }

    /*
     * Change Stock and Location when phone number changed/optionChanged
     */
    private class PhoneNumChangeListener implements SpinnerPlusCallback {
		/**
		 * A valid number that is in the history selects its last denomination, or index 0 when
		 * that denomination is no longer offered. The selector is only changed when the index
		 * differs, then the price of the current selection is shown. Any exception is swallowed,
		 * so a failure leaves the hints as they were.
		 */
		public void handler(final String phoneNum) {
			try {
		    	if (validPhoneView()) {
		    		MobileHolder.MobileRechargeRecord record = mPhoneHolder.getRechargeInfo(phoneNum);
		    		if (record != null) {
		    			final int optionIndex = mOptionHolder.indexOfOption(record.optValue);
		    			final int realIndex = optionIndex > -1 ? optionIndex : 0;
		    			final int oldOptionIndex = mOptionHolder.selector.getSelectedIndex();
		    			if (realIndex != oldOptionIndex) {
			    			mOptionHolder.selector.setItemSelectedByIndex(realIndex);
		    			}
		    		} else {
		    			Log.d("SubChargeActivity", "NOT find " + phoneNum + " in History");
		    		}
		    		
		    		int selected = mOptionHolder.selector.getSelectedIndex();
		    		String priceStr = mOptionHolder.getOptionByIndex(selected).value;
		    		mHintHolder.showPrice(priceStr);
		    		
		    	    int index = mOptionHolder.selector.getSelectedIndex();
		            KeyValuePair option = mOptionHolder.getOptionByIndex(index);
		            
		            Util.hideKeyboard(activity);
		            
		            // Whether stock and location are queried is left to HintHolder;
		            // startCheckStockAsyncTask still skips a repeat of a running check for the same number and price.
		            boolean needCheckStock = mHintHolder.needCheckStock(phoneNum, option.key);
		            boolean needCheckLocation = mHintHolder.needCheckLocation(phoneNum);
		            startCheckStockAsyncTask(needCheckStock, needCheckLocation);
		    	}
			} catch (Exception e) {
				// TODO need report
			}
		}
	}
    
	/*
	 * There will be two action if option is changed
	 * 1. price change and make sure the stock sate
	 * 2. phone number should be validated, so that stock network should be made
	 */
    private class OptionChangeListener implements SpinnerPlusCallback {
		/**
		 * A denomination change always needs a fresh stock check, so true is passed for the stock
		 * flag, while location is only queried if HintHolder needs it for this number. The price
		 * updates even when the number is invalid.
		 */
		public void handler(String currentItemValue) {
	        int index = mOptionHolder.selector.getSelectedIndex();
	        KeyValuePair option = mOptionHolder.getOptionByIndex(index);
	        mHintHolder.showPrice(option.value);
	        if (validPhoneView()) {
	        	String phoneNum = getMobileNumber();
	            boolean needCheckLocation = mHintHolder.needCheckLocation(phoneNum);
	            startCheckStockAsyncTask(true, needCheckLocation);
	        }
		}
	}
    
    /**
     * Only one refresh runs at a time; a later call while one is pending or running does nothing.
     */
    private void startToUpdateCache() {
    	if(mTipsTask == null || mTipsTask.getStatus() == AsyncTask.Status.FINISHED){
    		mTipsTask = new MobileTipsTask();
    		mTipsTask.execute();
    	}
    }
    
    private class MobileTipsTask extends AsyncTask<String, String, String>{
        @Override 
        protected void onPreExecute() {  
            //check the network status     
            if(!SysUtil.isNetworkAvaliable(activity)){
                activity.showNetworkUnavailableToast(2000);
                this.cancel(true);
            }
        }             

        @Override
        protected String doInBackground(String... arg0) {
            // fetch the price options and store them in the cache
            StringBuilder url = new StringBuilder();
            url.append(app.getEnv().getServerUrl()).append("vb2c/listOptionsmobile.xhtml");
            url.append("?uk=").append(qQBuyUserSession.getLoginToken(activity));
            url.append("&mk=").append(qQBuyUserSession.getMoblieKey());
            url.append("&pgid=").append(pgId);
            url.append("&ptag=").append(pTag);
            
            // Only a "success" result replaces the cache, so a failed request keeps the earlier
            // options; the result message is returned but not used afterward.
            JsonResultVo resultVo = Util.returnForJson(activity, url.toString());
            if ("success".equals(resultVo.getResultMsg())){
                dynamicCache.add(DYNAMIC_URL, resultVo.getData());
            }
            return resultVo.getResultMsg();
        }
    }
    
    /**
     * The number and denomination are read from the form now and stored in the task, so its
     * results are tagged with the pair it actually checked, even if the user edits the form in the
     * meantime.
     */
    protected void startCheckStockAsyncTask(boolean checkStock, boolean checkLocation) {
        Log.d("SubChargeActivity", "start check Stock, checkStock = " + checkStock + ", checkLocation = " + checkLocation);

        String phoneNum = getMobileNumber();
        String optStr = mOptionHolder.selector.getSelectedItem();
        
        if (mStockTask != null) {
            // Returns early only while the last task for the same number and denomination is still
            // running, so a finished or cancelled pair is queried again. Any other pair
            // cancels a still-running task before the new one starts.
            if (mStockTask.phoneNum.equals(phoneNum) && mStockTask.priceStr.equals(optStr)
                    && mStockTask.getStatus() != AsyncTask.Status.FINISHED && !mStockTask.isCancelled()) {
                return;
            }
            if (mStockTask.getStatus() != AsyncTask.Status.FINISHED) {
                mStockTask.cancel(true);
            }
        }
            
        BaseActivity owner = activity;
        mStockTask = new CheckStockAsyncTask(owner, phoneNum, optStr);
        mStockTask.execute(Boolean.valueOf(checkStock), Boolean.valueOf(checkLocation));
    }
    
    /**
     * Carries the background results to the UI thread. The need flags tell onPostExecute which
     * hints to update, and stockNum keeps -1 when no stock check ran.
     */
    static class GetStockHolder {
		int stockNum = -1;
        boolean needCheckStock = false;
        boolean needCheckLocation = false;
        String location;
    }
    
    /**
     * Takes two arguments in this order: whether to check stock and whether to check location.
     * Each is read through toString, so Boolean values or the strings "true" and "false" both
     * work.
     */
    class CheckStockAsyncTask extends AsyncTaskWithProgress{

        protected String phoneNum;
        protected String priceStr;

		public CheckStockAsyncTask(BaseActivity owner, String phoneNum, String priceStr) {
			super(owner, true);
            this.phoneNum = phoneNum;
            this.priceStr = priceStr;
		}

        @Override
        protected Object doInBackground(Object... params) {
            boolean checkStock = false;
            boolean checkLocation = false;
            // Any other argument count leaves both checks off, and the task finishes without
            // updating any hint.
            if (params != null && params.length == 2){
                checkStock = Boolean.parseBoolean(params[0].toString());
                checkLocation = Boolean.parseBoolean(params[1].toString());
            }
            
            GetStockHolder holder = new GetStockHolder();
            if (checkStock) {
                holder.needCheckStock = true;
                int priceInYuan = Util.getNum(priceStr);
                //do check stock
                holder.stockNum = getStockInBackground(phoneNum, priceInYuan);
            }
            
            if (checkLocation){
                holder.needCheckLocation = true;
                holder.location = getLocationInbackground(phoneNum);
            }
            return holder;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            GetStockHolder holder = (GetStockHolder)result;
            
            if (holder.needCheckStock) {
                Log.d("SubChargeActivity", "StockNum of " + priceStr + " = " + holder.stockNum);
                // Any stock count other than zero counts as in stock. A failed lookup returns 0
                // and so shows as out of stock, while the unused default of -1 would show as in
                // stock.
                mHintHolder.showStockTips(phoneNum, priceStr, holder.stockNum != 0);
            }
            if (holder.needCheckLocation) {
                Log.d("SubChargeActivity", "Location of " + phoneNum + " is " + holder.location);
                // The location is passed on even when it is null after a failed lookup, together
                // with the number it belongs to.
                mHintHolder.showLocation(phoneNum, holder.location);
            }
        }
        
        private String getLocationInbackground(String phoneNum) {
            StringBuilder url = new StringBuilder();
            // Location comes from the PP server URL, not the main server URL used for stock and
            // options.
            url.append(app.getEnv().getPpServerUrl()).append("vb2c/mobileLocation.xhtml?");
            url.append("mo=").append(phoneNum);
            
            JSONObject json = HttpUtils.downloadJsonByGet(activity, url.toString());
            CheckLocationJsonResult jsonResult = new CheckLocationJsonResult();
            jsonResult.setJsonObj(json);
            
            return jsonResult.parseJsonObj() ? jsonResult.getLocation() : null;
        }
        
        /**
         * Returns the stock count, or 0 when the response cannot be parsed.
         */
        private int getStockInBackground(String phoneNum, int optionInYuan){
            StringBuilder url = new StringBuilder();
            url.append(app.getEnv().getServerUrl());
            url.append("vb2c/checkstockmobile.xhtml");
            url.append("?m=").append(phoneNum);
            // The amount is sent as yuan times 100; for example, if Util.getNum yields 50 from the
            // denomination text, the request carries a=5000.
            url.append("&a=").append(optionInYuan * 100);
            url.append("&uk=").append(qQBuyUserSession.getLoginToken(activity));
            url.append("&mk=").append(qQBuyUserSession.getMoblieKey());
            url.append("&pgid=").append(pgId);
            url.append("&ptag=").append(pTag);
            url.append("&pv=0");
            
            JSONObject json = HttpUtils.downloadJsonByGet(activity, url.toString());
            CheckStockJsonResult jsonResult = new CheckStockJsonResult();
            jsonResult.setJsonObj(json);
            
            return jsonResult.parseJsonObj() ? jsonResult.getStockNum() : 0;
        }
    }

}
