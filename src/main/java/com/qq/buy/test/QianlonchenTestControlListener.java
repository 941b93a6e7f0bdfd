/*
 * Callback for a tapped image button, implemented by QianlonchenActivityTest.
 */
package com.qq.buy.test;

import android.widget.ImageView;

interface QianlonchenTestControlListener {
	public void onBtnClick(ImageView img);
}
