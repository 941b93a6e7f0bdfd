// Stand-in for the messaging-app SDK (com.tencent.mm.sdk.openapi), which can't be had here, nor
// can the messaging app. Written from its callers (wxapi.WXEntryActivity,
// wxapi.WXRegistBroadcastReceiver). See WXAPIFactory for what the stand-in does.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
