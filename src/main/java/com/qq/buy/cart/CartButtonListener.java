/*
 * Handles clicks on a cart row's delete, plus and minus buttons in edit mode, telling them apart
 * by comparing the clicked view's id with the holder's buttons. Delete asks ICartCallBack to
 * remove the row at the captured position with syncing on. For valid items, plus and minus change
 * the edited count, keep it between 1 and the stock count with a toast when clamped, and write it
 * back. They call modifyCartItemNum only when the result differs from the displayed count, then
 * refresh the button states.
 */
package com.qq.buy.cart;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.qq.buy.util.Util;

class CartButtonListener implements View.OnClickListener {
	private CartAdapter.CartViewHolder viewHolder;

	private ICartCallBack cartCallBack;

	private int position;

	private Context context;

	public CartButtonListener(int position, CartAdapter.CartViewHolder viewHolder,
			ICartCallBack cartCallBack, Context context) {
		this.viewHolder = viewHolder;
		this.cartCallBack = cartCallBack;
		this.position = position;
		this.context = context;
	}

	public void onClick(View v) {
		int viewId = v.getId();

		if (viewId == viewHolder.cmdDel.getId()) {
			cartCallBack
					.deleteCartItem(position, viewHolder.type,
							true);
		} else if (viewId == viewHolder.cmdNumAddBtn.getId()) {
			if (viewHolder.type == Constants.ISVALID) {
				int cartNum = Util.getInt(viewHolder.cmdEdit.getText().toString(),
						0);
				cartNum++;
				// With stock 3 and "3" in the box, plus gives 4, which is clamped back to 3 with a
				// toast. Because cmdNum also reads 3, no modify callback is made.
				if (cartNum > viewHolder.cmdTotalNum) {
					cartNum = viewHolder.cmdTotalNum;
					Toast.makeText(context,
							"本商品仅剩" + viewHolder.cmdTotalNum + "件",
							Toast.LENGTH_LONG).show();
				}
				viewHolder.cmdEdit.setText(Integer
						.toString(cartNum));
				if (Util.getInt(
						viewHolder.cmdNum.getText().toString(), 0) != cartNum) {
					cartCallBack
							.modifyCartItemNum(position,
									viewHolder.type, cartNum);
				}
				viewHolder.changeBtn();
			}
		} else if (viewId == viewHolder.cmdNumMinuBtn.getId()) {
			if (viewHolder.type == Constants.ISVALID) {
				int cartNum = Util.getInt(viewHolder.cmdEdit.getText().toString(),
						0);
				cartNum--;
				// Any result of 0 or less, including an unparsable box that falls back to 0,
				// becomes 1, with a toast.
				if (cartNum <= 0) {
					cartNum = 1;
					Toast.makeText(context, "数量不能设置为0件", Toast.LENGTH_LONG)
							.show();
				}
				viewHolder.cmdEdit.setText(Integer
						.toString(cartNum));

				if (Util.getInt(
						viewHolder.cmdNum.getText().toString(), 0) != cartNum) {
					cartCallBack
							.modifyCartItemNum(position,
									viewHolder.type, cartNum);
				}
				viewHolder.changeBtn();
			}
		}
	}

}
