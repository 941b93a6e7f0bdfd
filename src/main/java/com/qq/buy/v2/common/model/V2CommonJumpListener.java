/*
 * Click listener that passes its fixed jump string, either a page name or "page?params", together
 * with the stored context to V2CommonJumpUtils.goActivity.
 */
package com.qq.buy.v2.common.model;

import android.content.Context;
import android.view.View;

/**
 * 点击后按jumpStr跳转到对应页面
 */
public class V2CommonJumpListener implements View.OnClickListener {
	private String jumpStr="";
    private Context context;
	public V2CommonJumpListener(Context context, String jumpStr ){
		this.jumpStr=jumpStr;
        this.context=context;
	}
	
	@Override
	public void onClick(View v) {
		V2CommonJumpUtils.goActivity(context,jumpStr);
	}

}
