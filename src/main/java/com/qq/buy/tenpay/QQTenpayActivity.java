/*
 * Starts a Tenpay payment and reports its outcome through tenpayCallBack, which subclasses supply.
 * goTenpay either opens TenpayWebActivity for a web payment, or checks its arguments, makes sure
 * the Tenpay service is installed and hands the parameters to TenpayServiceHelper.pay. The service
 * reply comes back as a JSON string in a message to mTenpayHandler, which passes its three fields
 * on. A web payment that returns RESULT_OK is reported as status "0". Subclasses may use
 * showStatus to turn a failure code into a toast.
 */
package com.qq.buy.tenpay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.StringUtils;
import com.tenpay.android.service.TenpayServiceHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class QQTenpayActivity extends SubActivity implements
		ITenpay{
	
    public static final int ACTIVITY_TYPE = 100010;
    public static final int CFMRECV_ACTIVITY_TYPE = 100011;
	
	/**
	 * Message code passed to TenpayServiceHelper.pay and matched in mTenpayHandler, so both places
	 * must use the same value.
	 */
	private static final int MSG_PAY_RESULT = 100;
	
	
	private static final String tag = "QQTenpayActivity";
	
	
	/**
	 * Handles the reply that TenpayServiceHelper.pay posts under MSG_PAY_RESULT; any other message
	 * code gets only the default Handler processing.
	 */
	protected Handler mTenpayHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			switch (msg.what)
			{
			case MSG_PAY_RESULT:
			{
				String strRet= (String)msg.obj;
				String statusCode="";
				String info=null;
				String result=null;//交易状态信息
				Log.d(tag,"cft strRet["+strRet+"]");
				// If parsing fails, or a getString call throws, the fields read so far are kept
				// and the rest stay at their defaults: statusCode "" and info and result null.
				// tenpayCallBack is still called exactly once with whatever was read.
				try
				{
					JSONObject jo = new JSONObject(strRet);
					if(jo!=null)
					{
						statusCode = jo.getString("statusCode");
						info = jo.getString("info");
						result = jo.getString("result");
					}
				}catch (JSONException e)
				{
					if(e!=null)
						Log.d(tag,"cft strRet["+strRet+"]"+e.getMessage());
						
				}
				tenpayCallBack(statusCode==null?"":statusCode,info,result);
			}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	protected void errTips(String errMsg)
	{
		Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Shows a toast only for the listed failure codes; any other code, including success, shows
	 * nothing.
	 */
	protected void showStatus(String statusCode)
	{
		if ("66200000".equals(statusCode))//网络错误
		{
			errTips(getText(R.string.payErrorForNet).toString());
		}
		else if ("66200001".equals(statusCode))//服务器内部错误
		{
			errTips(getText(R.string.payErrorForService).toString());
		}
		else if ("66200002".equals(statusCode))//登录态无效
		{
			
			errTips(getText(R.string.payErrorForLogin).toString());
		}
		else if ("66200003".equals(statusCode))//用户放弃支付
		{
			errTips(getText(R.string.payErrorForGiveUp).toString());
		}
		else if ("66200004".equals(statusCode))//非法用户
		{
			errTips(getText(R.string.payErrorForMem).toString());
		}
		else if ("66210013".equals(statusCode))//请求内容存在非法字符
		{
			errTips(getText(R.string.payErrorForQuery).toString());
		}
		else if ("66210020".equals(statusCode))//不支持的操作
		{
			errTips(getText(R.string.payErrorForNotSupport).toString());
		}
		else if ("66210035".equals(statusCode))//重复账单
		{
			//TIPS:已经完成支付
			errTips(getText(R.string.payErrorForRepay).toString());
		}
	}
	
	private void toH5Pay(String url,String successUrl)
	{
		Intent intent = new Intent();
		intent.putExtra("title", "支付");
		intent.putExtra("url", url);
		intent.putExtra("successUrl", successUrl);
		intent.setClass(this, TenpayWebActivity.class);
		startActivityForResult(intent, ACTIVITY_TYPE);
	}
	/**
	 * Returns true when a payment was started, either as a web page or as a service call, and
	 * false when an argument check fails or the service must first be installed. Example: payType
	 * 2 with a valid h5PayUrl and a non-blank successUrl goes straight to the web page, without
	 * checking the token, bargainor or key.
	 */
	@Override
	public boolean goTenpay(String token_id, String bargainor_id,
			String sp_login_skey, boolean isMerge,String h5PayUrl,String successUrl,final int payType)
	{
		if(payType==2&&h5PayUrl!=null&&URLUtil.isValidUrl(h5PayUrl)&&StringUtils.isNotBlank(successUrl))
		{
			toH5Pay(h5PayUrl,successUrl);
			return true;
		}
		else if(token_id==null||token_id.length()<32)
		{
			errTips(getText(R.string.token_err).toString());
			return false;
		}else if(bargainor_id==null||bargainor_id.trim().length()<5)
		{
			errTips(getText(R.string.bargainor_err).toString());
			return false;
		}else if(sp_login_skey==null||sp_login_skey.trim().length()<80)
		{
			errTips(getText(R.string.lskey_err).toString());
			return false;
		}
		// Final copies so the cancel listeners below can still read these values after goTenpay
		// has returned.
		final String url = h5PayUrl;
		final String success = successUrl;
		final int payTypeFinal = payType;
		TenpayServiceHelper tsHelper = new TenpayServiceHelper(this);
		tsHelper.setLogEnabled(true);
		if(isMerge)//合并支付
		{
			if(!tsHelper.isTenpayServiceInstalled(9))
			{
				//未安装 或 版本低于9
				tsHelper.installTenpayService(new DialogInterface.OnCancelListener() {
					// For a merged payment, cancelling the install falls back to the web page only
					// when payType is 0; otherwise it just warns.
					public void onCancel(DialogInterface paramDialogInterface) {
						 if(payTypeFinal==0
								&&url!=null&&URLUtil.isValidUrl(url)&&StringUtils.isNotBlank(success))
						 {
							 //取消了安装，转为H5支付
							 toH5Pay(url,success);
						 }
						 else
						 {
							Toast.makeText(QQTenpayActivity.this, "您取消了安装，将不能进行在线支付！",Toast.LENGTH_LONG).show();
						 }
					}
				});
				// No payment has started; from here the install flow or its cancel listener takes
				// over.
				return false;
			}
		}
		else //普通支付
		{
			if (!tsHelper.isTenpayServiceInstalled())
			{
				//未安装 
				tsHelper.installTenpayService(new DialogInterface.OnCancelListener() {
					// For an ordinary payment, the cancel fallback to the web page ignores payType
					// and needs only a valid URL and a non-blank successUrl.
					public void onCancel(DialogInterface paramDialogInterface) {
						if(url!=null&&URLUtil.isValidUrl(url)&&StringUtils.isNotBlank(success))
						{
							//做网页支付
							Intent intent = new Intent();
							intent.putExtra("title", "支付");
							intent.putExtra("url", url);
							intent.putExtra("successUrl", success);
							intent.setClass(QQTenpayActivity.this, TenpayWebActivity.class);
							startActivityForResult(intent, ACTIVITY_TYPE);
						}
						else
						{
							Toast.makeText(QQTenpayActivity.this, "您取消了安装，将不能进行在线支付！",Toast.LENGTH_LONG).show();
						}
					}
				});
				return false;
			}
		}
		//调支付
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("token_id", token_id);
		mapParams.put("bargainor_id", bargainor_id);
		mapParams.put("sp_login_skey", sp_login_skey);
		// order_type "1" marks a merged payment; ordinary payments leave the key out.
		if(isMerge){
			mapParams.put("order_type", "1");
		}
		mapParams.put("caller", "com.qq.buy.tenpay.QQTenpayActivity");
		// The reply arrives asynchronously in mTenpayHandler, so returning true means only that
		// the call was made.
		tsHelper.pay(mapParams, mTenpayHandler, MSG_PAY_RESULT);
		return true;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d("tenpay", "requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
		// Only RESULT_OK from the web payment started under ACTIVITY_TYPE is reported; a cancelled
		// page or any other request code produces no callback.
		if (ACTIVITY_TYPE == requestCode) {
			if (resultCode == RESULT_OK) {
				tenpayCallBack("0","success","success");
			}
		} 
	}
	
}
