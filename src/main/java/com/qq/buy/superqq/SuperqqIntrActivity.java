/*
 * Shows an introduction screen with four benefit rows built from SuperItem and a top-bar button
 * that opens SubChargeActivity. onCreate sets the layout before init, because init looks up its
 * views there. initBackButton comes from SubActivity.
 */
package com.qq.buy.superqq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.main.SubActivity;
import com.qq.buy.recharge.SubChargeActivity;
import com.qq.buy.util.Util;

public class SuperqqIntrActivity extends SubActivity {
	
	 private TextView doBtn;
	 private LinearLayout introLV;
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.superqq_intr_layout);
			
			init();
			initBackButton();
			
		}
		private void init(){

		    doBtn = (TextView)findViewById(R.id.v2_top_bar_do_btn);
		    introLV = (LinearLayout) findViewById(R.id.introLV);
		    
			doBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it = new Intent();
					it.setClass(SuperqqIntrActivity.this, SubChargeActivity.class);
					startActivity(it);
					
				}
			});
		    
		    
			introLV = (LinearLayout) findViewById(R.id.introLV);
			// The row height is 90dp converted to pixels for this screen's density. All four rows
			// share this one params object.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dip2px(this, 90f));
			
			for (int i = 0; i < 4; i++) {
				SuperItem superItem = new SuperItem(this);
				// The loop index chooses each row's text and drawable. With i limited to 0–3, the
				// default branch never runs.
				switch (i) {
				case 0:
					superItem.setContent("超Q充话费，您可独享：","充话费单笔满50元可领1Q币；\n每日限量200个。",R.drawable.super_0);
					break;
				case 1:
					superItem.setContent("超Q充Q币，您可独享：","充Q币9.27折；\n充Q币单笔满10元送游戏礼包。",R.drawable.super_1);
					break;
				case 2:
					superItem.setContent("超Q充网游，您可独享：","充网游8.87折；\n充网游单笔满10元送游戏礼包。",R.drawable.super_2);
					break;
				case 3:
					superItem.setContent("超Q买电影票，您可独享：","购票返Q币！买一张送1Q币，\n可累计获得。",R.drawable.super_4);
					break;
				default:
					break;
				}
				superItem.setLayoutParams(lp);
				// Rows are added in loop order, so case 0 comes first in introLV.
				introLV.addView(superItem);
			}
			
		}

}
