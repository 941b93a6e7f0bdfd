// Stand-in for the messaging-app SDK (com.tencent.mm.sdk.openapi), which can't be had here.
// Written from its caller wxapi.WXEntryActivity: what IWXAPI.handleIntent hands over.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
