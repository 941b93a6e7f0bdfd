/*
 * Shows a promotion hint in one of two panels: a success panel with an icon and reward text, or a
 * failure panel with a hint on how to qualify. Each setPro method picks one panel from the amount
 * it is given and hides the other. A one-row list below the panels opens SuperqqIntrActivity when
 * tapped.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.superqq.SuperqqIntrActivity;
import com.qq.buy.util.Util;

import java.util.List;
import java.util.Map;

public class SuperQQHint extends RelativeLayout{

	private LinearLayout failGetPre;
	private LinearLayout successGetPre;
	private TextView failHint;
	private CustomListView checkDetail;
	private ImageView preIcon;
	private TextView preTv;
	
	public SuperQQHint(Context context) {
		super(context);
		init(context);
	}
	
	public SuperQQHint(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SuperQQHint(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater.from(context).inflate(R.layout.super_qq_hint_layout, this);
		
		checkDetail = (CustomListView) findViewById(R.id.checkDetail);
		failGetPre = (LinearLayout) findViewById(R.id.failGetPre);
		successGetPre = (LinearLayout) findViewById(R.id.successGetPre);
		failHint = (TextView) findViewById(R.id.failHint);
		preIcon = (ImageView) findViewById(R.id.preIcon);
		preTv = (TextView) findViewById(R.id.preTv);
		
		// Builds a single row whose label column is bound to R.id.label through the from and to
		// arrays, which must stay the same length and in matching order.
		String[] from = {"label"};
		int[] to = {R.id.label};
		List<Map<String, Object>> listData = Util.toMapList(new String[][]{{"查看详情"}}, from);
		RoundCornerViewAdapter adapter = new RoundCornerViewAdapter(getContext(), listData, R.layout.item_view_with_label, from, to, null);
		checkDetail.setAdapter(adapter);
		checkDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent superQQIntent = new Intent(getContext(), SuperqqIntrActivity.class);
				getContext().startActivity(superQQIntent);
			}
		});
	}
	
	/**
	 * Amounts of 50 or more show the success panel with the q_bi icon; for example, 49.99 shows
	 * the failure panel with its hint text instead.
	 */
	public void setProByMobile(double amount){
		if(amount >= 50){
			failGetPre.setVisibility(View.GONE);
			successGetPre.setVisibility(View.VISIBLE);
			preTv.setText("1Q币");
			preIcon.setImageResource(R.drawable.q_bi);
		}else{
			// The success panel's icon and text stay as the last success call left them; only the
			// panels' visibility changes here.
			successGetPre.setVisibility(View.GONE);
			failGetPre.setVisibility(View.VISIBLE);
			failHint.setText("充满话费满50元可领1Q币，\n每日限量200个。\n您只需一次充满50元就可获得Q币");
		}
	}
	
	public void setProByQQService(double amount){
		// The threshold is 10 here and in setProByGame; the two differ only in their failure hint
		// text.
		if(amount >= 10){
			failGetPre.setVisibility(View.GONE);
			successGetPre.setVisibility(View.VISIBLE);
			preTv.setText("10元游戏礼包");
			preIcon.setImageResource(R.drawable.q_pre);
		}else{
			successGetPre.setVisibility(View.GONE);
			failGetPre.setVisibility(View.VISIBLE);
			failHint.setText("充Q币9.27折起，\n充Q币单笔满10元送游戏礼包。\n您只需一次充满10元就可获得礼包");
		}
	}
	
	public void setProByGame(double amount){
		if(amount >= 10){
			failGetPre.setVisibility(View.GONE);
			successGetPre.setVisibility(View.VISIBLE);
			preTv.setText("10元游戏礼包");
			preIcon.setImageResource(R.drawable.q_pre);
		}else{
			successGetPre.setVisibility(View.GONE);
			failGetPre.setVisibility(View.VISIBLE);
			failHint.setText("充网游8.87折起，\n充网游单笔满10元送游戏礼包。\n您只需一次充满10元就可获得礼包");
		}
	}
	
	/**
	 * Always shows the success panel, with amount placed directly before the reward suffix, so 5
	 * becomes "5Q币".
	 */
	public void setProByTicket(int amount){
		failGetPre.setVisibility(View.GONE);
		successGetPre.setVisibility(View.VISIBLE);
		preIcon.setImageResource(R.drawable.q_bi);
		preTv.setText(amount + "Q币");
	}

}
