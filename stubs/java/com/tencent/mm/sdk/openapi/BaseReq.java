// Stand-in for the messaging-app SDK (com.tencent.mm.sdk.openapi), which can't be had here.
// Written from its caller wxapi.WXEntryActivity: a request from the messaging app, known by its
// type (3 opens the favourites list).
package com.tencent.mm.sdk.openapi;

public class BaseReq {

	private final int type;

	public BaseReq(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
