// Stand-in for the messaging-app SDK (com.tencent.mm.sdk.openapi), which can't be had here.
// Written from its caller pp.main.my.favorite.WXToFavListActivity: the messaging app asks the
// shop app for content, and the answer carries the request's transaction back.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public final class GetMessageFromWX {

	public static final String EXTRA_TRANSACTION = "wxapi_transaction";

	private GetMessageFromWX() {
	}

	public static class Req {

		public String transaction;

		public Req(Bundle bundle) {
			transaction = bundle == null ? null : bundle.getString(EXTRA_TRANSACTION);
		}
	}

	public static class Resp extends BaseResp {

		public String transaction;

		public WXMediaMessage message;
	}
}
