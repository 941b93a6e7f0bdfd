/*
 * A RelativeLayout that fills itself at construction by inflating prize_list_item_inner with
 * itself as the parent. The layout's views thus become its own children.
 */
package com.qq.buy.shaketree;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.qq.buy.R;

/**
 * 中奖记录中的一行奖品：奖品名（giftShowNameTv）、状态（checkedTv）和箭头（arrowIv）。
 */
public class PrizeListItemInner extends RelativeLayout {

	public PrizeListItemInner(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.prize_list_item_inner, this);
	}
}
