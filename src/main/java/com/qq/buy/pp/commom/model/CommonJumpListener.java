/*
 * Click listener that passes its stored jump string and context to CommonJumpUtils.goActivity on
 * every click, which decides what, if anything, is launched.
 */
package com.qq.buy.pp.commom.model;

import android.content.Context;
import android.view.View;

public class CommonJumpListener implements View.OnClickListener {
	private String jumpStr = "";
	private Context context;

	public CommonJumpListener(Context context, String jumpStr) {
		this.jumpStr = jumpStr;
		this.context = context;
	}

	@Override
	public void onClick(View view) {
		CommonJumpUtils.goActivity(context, jumpStr);
	}

}
