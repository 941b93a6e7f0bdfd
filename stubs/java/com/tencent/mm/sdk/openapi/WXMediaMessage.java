// Stand-in for the messaging-app SDK (com.tencent.mm.sdk.openapi), which can't be had here.
// Written from its caller pp.main.my.favorite.WXToFavListActivity: a message with its content.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public String title;

	public String description;

	public final IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
