// Stand-in for the messaging-app SDK (com.tencent.mm.sdk.openapi), which can't be had here, nor
// can the messaging app. Written from its callers (wxapi.WXEntryActivity,
// wxapi.WXRegistBroadcastReceiver, pp.main.my.favorite.WXToFavListActivity). See WXAPIFactory for what the stand-in does.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean sendResp(BaseResp resp);
}
