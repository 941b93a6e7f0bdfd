// Stand-in for the messaging-app SDK (com.tencent.mm.sdk.openapi), which can't be had here, nor
// can the messaging app. Written from its callers (wxapi.WXEntryActivity,
// wxapi.WXRegistBroadcastReceiver).
// The API it makes registers the app id (logged, the messaging app is reported as not installed)
// and hands an Intent to the handler:
//   - extra EXTRA_ERR_CODE (int) present: a SendMessageToWX.Resp with that errCode goes to onResp;
//   - else extra EXTRA_TYPE (int) present: a BaseReq of that type goes to onReq;
//   - else nothing is handed over and handleIntent returns false.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WXAPIFactory {

	public static final String EXTRA_TYPE = "wxapi_type";

	public static final String EXTRA_ERR_CODE = "wxapi_err_code";

	private static final String TAG = "WXAPI";

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context ctx, String appId, boolean checkSignature) {
		return new API();
	}

	private static class API implements IWXAPI {

		public boolean registerApp(String appId) {
			Log.d(TAG, "registerApp " + appId + ": messaging app not installed");
			return true;
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null) {
				return false;
			}
			if (intent.hasExtra(EXTRA_ERR_CODE)) {
				SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
				handler.onResp(resp);
				return true;
			}
			if (intent.hasExtra(EXTRA_TYPE)) {
				handler.onReq(new BaseReq(intent.getIntExtra(EXTRA_TYPE, 0)));
				return true;
			}
			return false;
		}

		/** The answer to a request of the messaging app; kept as the last one sent, since no app takes it. */
		public boolean sendResp(BaseResp resp) {
			lastResp = resp;
			Log.d(TAG, "sendResp: messaging app not installed");
			return false;
		}
	}

	/** The last answer the app sent back, for a test to read. */
	public static BaseResp lastResp;
}
