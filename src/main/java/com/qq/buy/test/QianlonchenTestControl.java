/*
 * A RelativeLayout that inflates the confirm-list footer layout into itself and keeps a listener
 * set through SetListener; the test layout screen uses it as a list footer.
 */
package com.qq.buy.test;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.qq.buy.R;

public class QianlonchenTestControl extends RelativeLayout{
	QianlonchenTestControlListener listener;

	public QianlonchenTestControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.pp_cart_deal_confirm_list_footer, this);
	}
	public void SetListener(QianlonchenTestControlListener listener){
		this.listener = listener;
	}

}
