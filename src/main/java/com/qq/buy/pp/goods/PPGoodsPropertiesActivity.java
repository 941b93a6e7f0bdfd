/*
 * Shows the strings passed under the "detailsSku" intent extra as a vertical stack of TextViews in
 * propertiesL, one per entry, in list order, using black 15sp text. The inherited back button is
 * set up after the list is built.
 */
package com.qq.buy.pp.goods;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.main.SubActivity;

import java.util.List;

public class PPGoodsPropertiesActivity extends SubActivity{

	private LinearLayout propertiesL;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_details_properties);
		init();
		initBackButton();
	}
	
	private void init(){
		propertiesL = (LinearLayout)findViewById(R.id.propertiesL);
		@SuppressWarnings("unchecked")
		List<String> proList = (List<String>)getIntent().getExtras().getSerializable("detailsSku");
		// One full-width, wrap-height LayoutParams instance is shared by every TextView.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		for(String pro : proList){
			TextView tv = new TextView(this);
			tv.setLayoutParams(lp);
			tv.setTextColor(getResources().getColor(R.color.black));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			tv.setText(pro);
			propertiesL.addView(tv);
		}
	}
	
}
