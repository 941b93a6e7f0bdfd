/*
 * Shows the about layout with a back button and puts the string from SysUtil.getPackName into the
 * app_version text view.
 */
package com.qq.buy.main.more;

import android.os.Bundle;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.SysUtil;

/**
 * 关于：显示应用的版本信息（与设置页显示的版本相同）。
 */
public class AboutActivity extends SubActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about_layout);
		this.initBackButton();

		TextView versionView = (TextView) findViewById(R.id.app_version);
		versionView.setText(SysUtil.getPackName(this));
	}
}
