/*
 * Base activity for paying an order through Tenpay. goPay asks the server for a payment token, and
 * callBack reads the reply and either opens the payment center through goTenpay or offers a retry.
 * tenpayCallBack handles the payment result. On success it posts the result, on a background
 * thread, to the return path from the token reply, and then hands off to the subclass's
 * paySuccess. The order fields kept by goPay let a retry resend the same request, and onDestroy
 * cancels a pending token request.
 */
package com.qq.buy.tenpay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.qq.buy.R;
import com.qq.buy.base.IRemoteWorkerCallBack;
import com.qq.buy.base.RemoteResult;
import com.qq.buy.base.RemoteWorkTask;
import com.qq.buy.common.PageIds;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统一QQ下单功能 用户确认支付的基类 注册了请求回调，需要在退出的时候注销
 * 
 * 需要请求服务器端才能拿到"支付中心"的token
 */
public abstract class C2CQQTenpayActivity extends QQTenpayActivity implements
		IRemoteWorkerCallBack {

	private static final String TAG = "C2CQQTenpayActivity";

	 /**
	  * Dialog id for the spinner shown while a token is fetched. callBack dismisses it.
	  */
	 private static final int PAY_WAITING = 111;

	protected final static String source = "m_paipai_android";

	private String gopayUrl = null;

	// 先现获取支付的订单信息
	private long paySellerUin = 0;
	private String payDealCode = "";
	private String payPayDesc = "";
	/**
	 * Path relative to the server URL, taken from tenPayUrl in the token reply. If no reply has
	 * arrived it stays empty, and the success post goes to the bare server URL.
	 */
	private String retBack = "";

	private RemoteWorkTask gopayTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StringBuilder gopayUrlBuf = new StringBuilder(app.getEnv()
				.getPpServerUrl());
		gopayUrlBuf.append("pay/getTokenApi.xhtml").append("?uk=")
				.append(getUk()).append("&mk=").append(getMk()).append("&")
				.append("pgid=").append(pgid).append("&").append("ptag=")
				.append(pgid).append("&source=").append(source);

		// The base token URL with session and page parameters is built once. goPay appends the
		// order parameters for each request.
		gopayUrl = gopayUrlBuf.toString();
	}

	@Override
	protected void onDestroy() {
		clearWorkTask(gopayTask);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int aId) {

		final Resources res = getResources();

		Dialog dialog = null;
		switch (aId) {
		case PAY_WAITING: {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			String msg = res.getString(R.string.goToPay);
			pd.setMessage(msg);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
			break;
		default: {
			dialog = super.onCreateDialog(aId);
		}
		}

		return dialog;
	}

	@Override
	public boolean tenpayCallBack(String statueCode, String info, String result) {
		// 支付成功
		if ("0".equals(statueCode)) {

			errTips(getText(R.string.paySuccess).toString());

			final String ret = result;
			final String retInfo = info;

			// The HTTP post runs off the UI thread. Its response is ignored and failures are only
			// logged. paySuccess below runs at once, without waiting for the post.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						String url = app.getEnv().getPpServerUrl() + retBack;

						ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>(
								5);
						paramList
								.add(new BasicNameValuePair("uk", getUk()));
						paramList
								.add(new BasicNameValuePair("mk", getMk()));
						paramList.add(new BasicNameValuePair("pgid", pgid));
						paramList.add(new BasicNameValuePair("ptag",
								PageIds.getPtag(sourcePgid, prePgid, iPgid,
										4)));
						paramList.add(new BasicNameValuePair("msg", ret));
						paramList.add(new BasicNameValuePair("info", retInfo));

						HttpUtils.downloadJsonByPost(C2CQQTenpayActivity.this,
								url, paramList);
					} catch (Exception e) {
						Log.e("tenpayCallBack", e.getMessage(), e);
					}
				}
			});
			thread.start();

			paySuccess(statueCode, info, result);
		} else {
			// Any status other than "0" goes to showStatus. Either way this method returns true.
			showStatus(statueCode);
		}
		return true;
	}

	/**
	 * 支付成功以后调用
	 * 
	 * @param statueCode
	 * @param info
	 * @param result
	 */
	public abstract boolean paySuccess(String statueCode, String info,
			String result);

	protected void clearWorkTask(AsyncTask<?, ?, ?> workTask) {
		if (workTask != null
				&& workTask.getStatus() != AsyncTask.Status.FINISHED) {
			// Only an unfinished task is cancelled; true allows its running thread to be
			// interrupted.
			workTask.cancel(true);
		}
	}

	public void goPay(long sellerUin, String dealCode, String payDesc) {

		// Requires a sellerUin above 10000 and a non-blank dealCode and payDesc. Otherwise the
		// call does nothing and shows no dialog. Example: a 40-character payDesc is cut to its
		// first 32 characters.
		if (sellerUin > 10000 && StringUtils.isNotBlank(dealCode)
				&& StringUtils.isNotBlank(payDesc)) {
			if (payDesc.length() > 32) {
				payDesc = payDesc.substring(0, 32);
			}

			showDialog(PAY_WAITING);
			// Cancels any unfinished earlier token request before a new one replaces it.
			clearWorkTask(gopayTask);

			gopayTask = new RemoteWorkTask(this, this);

			// Saved so the retry dialog can call goPay again with the same arguments, including
			// the shortened payDesc.
			paySellerUin = sellerUin;
			payDealCode = dealCode;
			payPayDesc = payDesc;

			// Only payDesc is URL-encoded; dealCode is appended as given.
			final String getTokenUrl = gopayUrl + "&sellerUin=" + sellerUin
					+ "&dealCode=" + dealCode + "&payDesc="
					+ URLEncoder.encode(payDesc);
			// "100" is the request code, and callBack checks for type 100.
			gopayTask.execute(new String[] {
					// code
					"100",
					// args
					getTokenUrl });

		}
	}

	@Override
	public boolean callBack(RemoteResult ret) {

		Log.d(TAG, "ret:" + ret);
		dismissDialog(PAY_WAITING);
		if (ret != null
				&& ret.getType() == 100) {

			boolean needGetAgain = true;
			// A usable reply needs datas and retCode 0. Anything else falls through to the retry
			// prompt.
			if (ret.getDatas() != null && ret.retCode == 0) {
				try {

					JSONObject data = ret.getDatas().getJSONObject("data");

					if (data != null) {

						// call the native sdk of tenpay
						String token = data.optString("token", "");// 财付通交易单信息
						String bargainorId = data.optString("bargainorId", "");// 商家的账户信息
						retBack = data.optString("tenPayUrl", "");// 成功后的返回
						String h5PayUrl = data.optString("h5PayUrl", "");
						String callbackUrl = data.optString("callbackUrl", "");

						int tInt = data.optInt("t", 0);
						// A "t" of 0, or a missing "t", means merged; any other value means not
						// merged.
						boolean isMerge = tInt == 0;
						 int payType = data.optInt("pt", 0);

						Log.d(TAG, "bargainorId:"
								+ bargainorId + " isMerge:" + isMerge
								+ " retBack:" + retBack + " payType:" + payType);

						// The token must be longer than 5 characters. A 5-character token, for
						// example, leads to the retry prompt instead of payment.
						if (token != null && token.length() > 5) {
							// 打开支付中心
							needGetAgain = false;
							goTenpay(token, bargainorId, getUk(), isMerge,
									h5PayUrl, callbackUrl, payType);
							return false;
						}
					}
				} catch (JSONException e) {
					if (e != null) {
						Log.e(TAG, e.getMessage());
					}
				}
			}

			// Reached on null datas, a non-zero retCode, a missing data object, a short token or a
			// JSON error.
			if (needGetAgain) {
				needGetDataAgain(ret.errMsg);// 需要重新获取token
			}
		}

		return false;
	}

	private void needGetDataAgain(String errMsg) {

		final Resources res = getResources();
		String title = "";
		String msg = res.getString(R.string.goToPayAgain);
		// A server error message is shown with a single OK button and no retry. Without one, a
		// yes/no dialog appears: yes calls goPay again, and no reports "66200003" with the give-up
		// text through tenpayCallBack, which sends it to showStatus.
		boolean isSingleMsg = StringUtils.isNotBlank(errMsg);
		if (isSingleMsg) {
			msg = errMsg;
		}
		String okText = res.getString(R.string.yes);
		String noText = res.getString(R.string.no);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int which) {
				if (DialogInterface.BUTTON_POSITIVE == which) {
					goPay(paySellerUin, payDealCode, payPayDesc);
				} else {
					tenpayCallBack("66200003", getText(
							R.string.payErrorForGiveUp).toString(), "");
				}
			}
		};
		if (isSingleMsg) {
			showAlertDialog(title, msg, res.getString(R.string.ok), null, null);
		} else {
			showYesNoDialog(title, msg, okText, noText, listener, null);
		}
	}

}
