/*
 * Receives callbacks from the WeChat SDK. onCreate builds and registers the API object, then
 * passes the launching intent to it so the SDK calls onReq or onResp on this activity. A type 3
 * request forwards the launch extras to the favorites list screen. A successful share response
 * posts a report request to the background worker. Both callbacks finish the activity when they
 * are done.
 */
package com.qq.buy.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.qq.buy.App;
import com.qq.buy.common.PageIds;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.main.my.favorite.WXToFavListActivity;
import com.qq.buy.util.HttpUtils;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信的返回
 * 
 *
 */
public class WXEntryActivity extends SubActivity implements IWXAPIEventHandler{

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");

		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case 3:
			Intent intent = new Intent(this, WXToFavListActivity.class);
			// Copies the extras of the intent that launched this activity, not of req, into the
			// new intent.
			intent.putExtras(getIntent());
			startActivity(intent);
			break;
		default:
			break;
		}
		// Runs for every request type, so the activity closes even when nothing is started.
		finish();
	}

	@Override
	public void onResp(BaseResp baseResp) {
		if (baseResp instanceof SendMessageToWX.Resp) {
			switch (baseResp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				// Without a worker the report is skipped, but the activity still finishes below.
				if (App.sWorker != null) {
					App.sWorker.post(new Runnable() {
						@Override
						public void run() {
							try {
								// 上报微信分享
								StringBuilder url = new StringBuilder();
								url.append(app.getEnv().getPpServerUrl()).append("itil/report.xhtml?");
								url.append("&qua=").append(app.getQUA());
								url.append("&uuid=").append(app.getUUID());
								url.append("&uk=").append(getUk());
								url.append("&mk=").append(getMk());
								url.append("&pgid=").append(pgid);
								url.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
								HttpUtils.downloadURLByGet(WXEntryActivity.this, url.toString());
							} catch (Exception e) {
							}
						}
					});
				}
				break;
			default:
				break;
			}
		}
		finish();
	}
}
