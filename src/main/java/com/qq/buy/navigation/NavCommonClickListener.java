/*
 * Click listener that hands its stored context, action name and parameter to
 * CommonClickEventUtil.goActivity on every click, so the destination is fixed when the listener is
 * built.
 */
package com.qq.buy.navigation;

import android.content.Context;
import android.view.View;

import com.qq.buy.common.model.CommonClickEventUtil;

public class NavCommonClickListener implements View.OnClickListener {
	private String actionName = "";
	private String param = "";
	private Context context = null;

	public NavCommonClickListener(Context context, String actionName, String param) {
		this.actionName = actionName;
		this.param = param;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		CommonClickEventUtil.goActivity(this.context, this.actionName, this.param);
	}
}
