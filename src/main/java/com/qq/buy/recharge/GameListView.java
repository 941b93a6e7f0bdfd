package com.qq.buy.recharge;

import android.content.Context;
import android.util.AttributeSet;

import com.qq.buy.R;
import com.qq.buy.common.listener.ContactLabelHandler;

/**
 * 游戏列表，列表控件的id为totalGameListView。
 * Groups by sort_key: "recentGame" are the games played before, "hotGame" the popular ones,
 * and any other key is the first letter of the game's name.
 */
public class GameListView extends ContactListView {

	public GameListView(Context context, AttributeSet attrs) {
		super(context, attrs, R.id.totalGameListView);
		setContactLabelHanlder(new ContactLabelHandler() {
			@Override
			public String getContactLabel(String sortKey) {
				if ("recentGame".equals(sortKey)) {
					return getContext().getString(R.string.views_b_recent_game);
				} else if ("hotGame".equals(sortKey)) {
					return getContext().getString(R.string.views_b_hot_game);
				}
				return sortKey;
			}
		});
	}
}
