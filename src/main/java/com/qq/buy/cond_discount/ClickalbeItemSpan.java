/*
 * Span that, when tapped, opens V2GoodsDetailActivity with the span's item code passed as the
 * "itemCode" extra.
 */
package com.qq.buy.cond_discount;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.qq.buy.v2.goods.V2GoodsDetailActivity;

public class ClickalbeItemSpan extends ClickableSpan {
	private String itemCode;

	public ClickalbeItemSpan(String itemCode) {
		this.itemCode = itemCode;
	}

	@Override
	public void onClick(View widget) {
		// A null code makes the tap do nothing.
		if (itemCode != null) {
			Context context = widget.getContext();
			Intent intent = new Intent(context, V2GoodsDetailActivity.class);
			intent.putExtra("itemCode", itemCode);
			context.startActivity(intent);
		}
	}
}
