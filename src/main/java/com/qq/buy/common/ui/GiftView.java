/*
 * A two-slot gift row inflated from a layout. Each slot's image, name and description views are
 * looked up inside that slot, since both slots use the same child ids. The views are public fields
 * for callers to fill, and the right slot starts hidden.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;

public class GiftView extends LinearLayout {
	public View leftView;
	public View rightView;
	public ImageView leftImageV;
	public ImageView rightImageV;
	public TextView leftTtileTV;
	public TextView rightTitleTV;
	public TextView leftDescTV;
	public TextView rightDescTV;
	public GiftView(Context context) {
		super(context);
		initViews(context);
	}

	public GiftView(Context context, AttributeSet attrs){
		super(context,attrs);
		initViews(context);
	}
	private void initViews(Context c){
		LayoutInflater l=LayoutInflater.from(c);
		View view=l.inflate(R.layout.gift_layout, this);
		leftView=view.findViewById(R.id.gift_item_left);
		leftImageV=(ImageView)leftView.findViewById(R.id.gift_img);
		leftTtileTV=(TextView)leftView.findViewById(R.id.gift_name);
		leftDescTV=(TextView)leftView.findViewById(R.id.gift_desc);
		rightView=view.findViewById(R.id.gift_item_right);
		rightImageV=(ImageView)rightView.findViewById(R.id.gift_img);
		rightTitleTV=(TextView)rightView.findViewById(R.id.gift_name);
		rightDescTV=(TextView)rightView.findViewById(R.id.gift_desc);
		// Hidden with GONE so the left slot takes the row until a caller shows the right one.
		rightView.setVisibility(View.GONE);
	}


}
