// Stand-in for the SDK that opens a chat with a seller in a messaging app (com.tencent.tauth),
// which can't be had here, nor can the messaging app. Written from its callers
// (goods.GoodsDetailsButtons, pp.shop.ShopInfoActivity): it logs the request and answers that the
// messaging app is not installed.
package com.tencent.tauth;

import android.content.Context;
import android.util.Log;

public class Tencent {

	/** The messaging app is not installed, so no chat was opened. */
	public static final int ERROR_APP_NOT_INSTALLED = -1;

	private Tencent() {
	}

	public static int startWPAConversation(Context ctx, String uin, String msg) {
		Log.d("Tencent", "startWPAConversation uin=" + uin + ": messaging app not installed");
		return ERROR_APP_NOT_INSTALLED;
	}
}
