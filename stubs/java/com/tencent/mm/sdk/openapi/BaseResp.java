// Stand-in for the messaging-app SDK (com.tencent.mm.sdk.openapi), which can't be had here.
// Written from its caller wxapi.WXEntryActivity: the answer of the messaging app to something
// the shop app sent it.
package com.tencent.mm.sdk.openapi;

public class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
	}

	public int errCode;
}
