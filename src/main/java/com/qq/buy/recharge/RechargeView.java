/*
 * Base class for the recharge tabs. It requests a recharge order, starts the payment and turns the
 * payment result into a toast and a showResult call. RechargeTask calls the recharge URL with the
 * session's login and mobile keys. It copies the token, merchant id, amount, payment URLs and pt
 * from the response's data object into fields, then onPostExecute saves the record, calls toPay
 * and reloads history. toPay opens either the H5 web page or the installed payment service. The
 * service posts its JSON reply to mHandler, which passes statusCode and result to returnBack.
 * Subclasses supply the page, storage, history, result display, retry and back handling.
 */
package com.qq.buy.recharge;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.qq.buy.App;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.bean.QQBuyUserSession;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.tenpay.QQTenpayActivity;
import com.qq.buy.tenpay.TenpayWebActivity;
import com.qq.buy.util.JsonResultVo;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;
import com.tenpay.android.service.TenpayServiceHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RechargeView {

	/**
	 * 消息标识
	 * 支付结果返回值
	 */
	private static final int MSG_PAY_RESULT = 100;

	/**
	 * Token ID参数
	 */
	private String tokenId = "";

	/**
	 * 支付商户ID参数
	 */
	private String bargariorId = "";

	/**
	 * 充值的总金额
	 */
	protected String totalFee = "";

	/**
	 * 用户QQ号码
	 */
	protected String selfQqNum = "000000";

	/**
	 * 充值时调用的链接
	 * 以&分隔
	 */
	private String rechargeUrl = "";

	/**
	 * 充值返回的财付通支付URL参数
	 */
	private String tenpayUrl = "";

	/**
	 * 充值返回的URL参数
	 */
	private String callbackUrl = "";
	
	/**
	 * 充值返回的pt参数
	 */
	private int payType = 0;
	
	protected App app;
	
	protected View mContentView;
	
	protected QQBuyUserSession qQBuyUserSession;
	
	protected BaseActivity activity;
	
	/**
	 * Decimal text of the iPgid given to the constructor, e.g. 1234 becomes "1234".
	 */
	protected final String pgId;
	protected final String pTag;
	
	public RechargeView(BaseActivity activity, View contentView, int iPgid, String pTag){
		this.activity = activity;
		this.mContentView = contentView;
		app = (App) activity.getApplication();
		qQBuyUserSession = new QQBuyUserSession(activity);
		// Replaces the field's initial value with the session's number as soon as the view is
		// built.
		selfQqNum = qQBuyUserSession.getUserQQNum();
		this.pgId = Integer.toString(iPgid);
	    this.pTag = pTag;
	}
	
	/**
	 * 显示Toast消息
	 * @param msg
	 */
	protected void showToast(String msg){
		Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * 跳转到登录界面
	 *
	 */
	private void toLogin(){
		Intent intent = new Intent();
		intent.setClass(activity, LoginActivity.class);
		// The host activity receives this result; SubChargeActivity answers REQ_CODE_LOGIN with
		// RESULT_OK by calling rerecharge on the current tab.
		activity.startActivityForResult(intent, com.qq.buy.pp.PPConstants.REQ_CODE_LOGIN);
	}
	
	private void toH5Pay(){
		Intent intent = new Intent();
		intent.putExtra("title", "支付");
		intent.putExtra("url", tenpayUrl);
		intent.putExtra("successUrl", callbackUrl);
		intent.setClass(activity, TenpayWebActivity.class);
		
		// Completion comes back through the host's onActivityResult with ACTIVITY_TYPE, where
		// SubChargeActivity turns RESULT_OK into returnBack("0", "pay_result=0").
		activity.startActivityForResult(intent, QQTenpayActivity.ACTIVITY_TYPE);
	}
	
	/**
	 * 显示支付页面
	 *
	 */
	protected void toPay(){
		//Handle pay. pt=2, pay by H5 page.
		if(payType == 2 && tenpayUrl != null && URLUtil.isValidUrl(tenpayUrl) && StringUtils.isNotBlank(callbackUrl)){
			// Only pt=2 with a valid tenpayUrl and a non-blank callbackUrl goes straight to the
			// web page; if the URLs fail the check, even pt=2 falls through to the installed
			// service.
			toH5Pay();
			return;
		}
		
		TenpayServiceHelper tenpayservicehelper = new TenpayServiceHelper(activity);
    	// When the service is not installed, an install prompt is shown and this call returns
    	// without paying; only cancelling the prompt has a handler here.
    	if(tenpayservicehelper.isTenpayServiceInstalled()==false){
    		//在线支付服务还未安装
    		tenpayservicehelper.installTenpayService(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only pt=0 offers the web page when the install is cancelled; pt=1, pt=2, or
					// unusable URLs show the cancel toast instead.
					if (payType == 0 && tenpayUrl != null && URLUtil.isValidUrl(tenpayUrl) && StringUtils.isNotBlank(callbackUrl)){
						toH5Pay();
					} else {
						Toast.makeText(activity, "您取消了安装，将不能进行在线支付！", Toast.LENGTH_LONG).show();
					}
				}
    			
    		});
    		return;
    	}
		//调用在线支付服务进行支付操作
		HashMap<String, String> hashmap = new HashMap<String,String>();
		// token_id and bargainor_id come from the last successful RechargeTask parse, and
		// sp_login_skey is the session's current login token.
		hashmap.put("token_id", tokenId);
		hashmap.put("bargainor_id", bargariorId);
		Log.d("bargariorId",bargariorId);
		hashmap.put("sp_login_skey", qQBuyUserSession.getLoginToken(activity));
		// The service reports back by sending MSG_PAY_RESULT to mHandler, which forwards the
		// parsed fields to returnBack.
		tenpayservicehelper.pay(hashmap, mHandler, MSG_PAY_RESULT);
	}
	
    /**
     * 充值访问时的任务线程
     *
     */
    protected class RechargeTask extends AsyncTaskWithProgress {
        
        public RechargeTask() {
        	super(activity, true);
        }
        
        @Override
        protected void onPreExecute() {
        	// Without a login the task is cancelled before doInBackground and the login screen
        	// opens; after a successful login the host calls rerecharge to start again.
        	if (qQBuyUserSession.isLogin(activity)) {
        		super.onPreExecute();
        	} else {
        		toLogin();
        		cancel(true);
        	}
        }
        
        @Override
		protected void onLoading() {
			if (mShowProgress) {
				mOwner.showProgressDialog(this, false);
			}
		}

		@Override
        protected String doInBackground(Object... params) {
        	//initialize member variables
    	    tokenId = "";
    	    // Clearing these first makes onPostExecute's empty check fail when the response lacks
    	    // them; tenpayUrl, callbackUrl and payType keep their old values until a later parse
    	    // succeeds.
    	    bargariorId = "";
    	    totalFee = "";
    	   
    	    
        	// With exactly one param it becomes the new rechargeUrl; otherwise the previous
        	// rechargeUrl is used, and the keys are appended to it.
        	if (params.length == 1) {
        		rechargeUrl = params[0].toString();
        	}
        	//拼充值访问地址
			rechargeUrl += "&uk=" + qQBuyUserSession.getLoginToken(activity) + "&mk=" + qQBuyUserSession.getMoblieKey();
			JsonResultVo resultVo = Util.returnForJson(activity, rechargeUrl);
			
			// Only a "success" message is parsed. optString yields an empty string for a missing
			// key, while a missing data object throws JSONException, leaving the later fields
			// unset. Any other message is returned as is for onPostExecute.
			if("success".equals(resultVo.getResultMsg())){
				try {
					tokenId = resultVo.getResultObj().getJSONObject("data")
					.optString("tokenId");
					bargariorId = resultVo.getResultObj().getJSONObject("data")
					.optString("bargainorId");
					totalFee = resultVo.getResultObj().getJSONObject("data")
					.optString("totalFee");
					tenpayUrl = resultVo.getResultObj().getJSONObject("data")
					.optString("tenpayUrl");
					callbackUrl = resultVo.getResultObj().getJSONObject("data")
					.optString("callbackUrl");
					//pt=0 means support H5 page pay and installed service pay, 
					//pt=1 will not show H5 page pay, only installed service pay.
					//pt=2, show H5 page pay.
					payType = resultVo.getResultObj().getJSONObject("data")
					.optInt("pt", 0);
				} catch (JSONException e) {
					Log.e("resultCode", "error",e);
				}
			}
			return resultVo.getResultMsg();
        }
        
        @Override
        public void onPostExecute(Object result) {
        	super.onPostExecute(result);
        	// A null result becomes an empty string, which is not "success", so a toast with empty
        	// text is shown.
        	String re = "";
        	if (result != null) {
        		re = result.toString();
        	}
        	if ("serviceUnavaliable".equals(re)) {
        		// Dialog id 1 is built by the host's onCreateDialog; in SubChargeActivity it is
        		// the network alert that can finish the activity.
        		activity.showDialog(1);
        	} else if (!re.equals("success")) {
        	     showToast(re);
        	} else {
        	    //充值访问时查看是否存在tokenId或者bargariorId为空，则提示不能进行在线支付，并提示用户重新充值
        	    if(!"".equals(tokenId) && !"".equals(bargariorId)){
        	    	//开始进行在线支付访问操作
        	    	//调用完充值访问方法后，将当前的Token ID参数和商户ID参数，传递给支付的方法中
        	    	//重新获取当前用户的QQ号码
        			qQBuyUserSession = new QQBuyUserSession(activity);
        			// The session is rebuilt before paying, so selfQqNum holds the session's
        			// current number when the subclass saves the record.
        			selfQqNum = qQBuyUserSession.getUserQQNum();
        	    	//保存充值访问的有效返回信息到数据库中
        			saveInfoToDB();
        	    	//-------------------提交支付信息开始-------------------
        	    	toPay();
        	    	//-------------------提交支付信息结束-------------------
        			getHistory();
        	    } else {
        	    	// Reached on success when tokenId or bargariorId is still empty, including
        	    	// after a JSONException in doInBackground.
        	    	showToast("很抱歉， 请求超时了，再试一次吧");
        	    }
			}
        }
    }
    
    /**
     * 充值的按钮跳转事件
     * 
     */
    protected void addTopbarListener(){
    }
    
    /**
     * 页面初始化
     *
     */
    protected abstract void showInitPage();
    
    /**
     * 充值的历史记录
     *
     */
    protected abstract void getHistory();

    /**
     * 保存充值记录到数据库
     *
     */
    protected abstract void saveInfoToDB();
    
    /**
     * 显示充值结果
     * @param success
     */
    protected abstract void showResult(boolean success);
    
    /**
     * 处理支付的返回结果信息
     * @param statusCode
     * @param result
     */
    protected void returnBack(String statusCode, String result){
		// Status "0" means the service finished; the decoded pay_result then decides the outcome,
		// e.g. "pay_result=0" gives the success toast and showResult(true). A null statusCode, as
		// after a JSON parse error in mHandler, goes to the else branch.
		if("0".equals(statusCode)){
			if("0".equals(Util.decodeKeyValue(result).get("pay_result"))){
				//交易成功
				showToast("支付成功");
				showResult(true);
			}else{
				//交易失败
				showToast("支付失败");
				showResult(false);
			}
		}else{
			// Known non-zero codes only choose the toast text, and unknown codes show no toast;
			// all but the cancel code end in showResult(false).
			if("66200000".equals(statusCode)){
				showToast("网络异常");
			}else if("66200001".equals(statusCode)){
				showToast("服务端系统繁忙");
			}else if("66200002".equals(statusCode)){
				showToast("共享登录商户身份验证失败");
			}else if("66200003".equals(statusCode)){
				showToast("支付已取消");
				// Cancelling returns before showResult, so the page shows no result.
				return;
			}else if("66200004".equals(statusCode)){
				showToast("内存访问出错");
			}else if("66210013".equals(statusCode)){
				showToast("查询订单信息出错");
			}else if("66210020".equals(statusCode)){
				showToast("暂不支持此支付类型");
			}else if("66210035".equals(statusCode)){
				showToast("此订单已支付成功，请勿重复支付");
			}
			showResult(false);
		}
    }
    
    /**
     * 再次充值
     *
     */
    public abstract void rerecharge();
    
    /**
     * 充值的返回处理事件
     *
     */
    public abstract void backReturn();
    
    /**
     * Built with no looper argument, so messages run on the thread that created this view.
     */
    protected Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String statusCode = null;
	    	String result = null;
			switch(msg.what){
			case MSG_PAY_RESULT:
				String strRet = (String)msg.obj;
				try {
					//返回JSON结构的支付结果
					JSONObject jo = new JSONObject(strRet);
					if(jo != null)
					{
						// getString throws for a missing key, which can leave statusCode set while
						// result stays null.
						statusCode = jo.getString("statusCode");
						result = jo.getString("result");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			// returnBack runs for every message, not only MSG_PAY_RESULT; other message codes pass
			// two nulls.
			super.handleMessage(msg);
			//处理支付返回结果
			returnBack(statusCode,result);
		}
    };
}
