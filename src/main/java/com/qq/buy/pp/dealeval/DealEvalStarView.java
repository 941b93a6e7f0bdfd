/*
 * A five-star rating row for one shop score category. The label and the category index 0..2 come
 * from XML attributes. The category picks desc, attitude or speed, which names that category's
 * description strings. Tapping star k fills stars 0..k, shows description k and reports score k+1
 * through the callback, which must be set before any tap.
 */
package com.qq.buy.pp.dealeval;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.util.StringUtils;

public class DealEvalStarView extends LinearLayout {
	
	private String name ;
	
	private int cat = -1;
	
	/**
	 * Indexed by cat to build names such as eval_shop_speed_value_4.
	 */
	private final static String[] CAT = {"desc","attitude","speed"};
	
	private ImageView[] starImgs = new ImageView[5];
	private Context context;
	
	private TextView nameView;
	private TextView evalDesc;
	
	private DealEvalDataCallback callback;

	public DealEvalStarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// 通过attrs读取属性
		if(attrs!=null){
            // Attribute 0 is the label and attribute 1 the category. A blank label or a category
            // outside 0..2 throws, so a misconfigured layout fails during inflation.
            TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.DealEvalStar);
            name = a.getString(0);
            cat = a.getInt(1, -1);
            a.recycle();
            if(StringUtils.isBlank(name)||cat<0||cat>2){
            	Log.d("DealEvalStar", "never happen");
            	throw new IllegalStateException("XML params is invalid, never happen!");
            }
		}

		initView();
		setupListeners();
	}
	
	private void initView(){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.deal_eval_star_view, this);
		
		nameView = (TextView) findViewById(R.id.star_name);
		for(int i=0;i<5;i++){
			// Star views are looked up by name, star_img_0 to star_img_4.
			starImgs[i]=(ImageView) findViewById(DealEvalUtils.getResId("id", "star_img_"+i));
		}
		evalDesc = (TextView) findViewById(R.id.eval_desc);
		
		nameView.setText(name);
	}

	private void setupListeners(){
		for(int i=0;i<5;i++){
			final int index = i;
			starImgs[i].setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// For example, tapping the third star (index 2) fills stars 0 to 2 and empties
					// stars 3 and 4.
					for(int j=0;j<5;j++){
						if(j>index){
							starImgs[j].setImageResource(R.drawable.pp_shop_rating_bar_0);
						} else {
							starImgs[j].setImageResource(R.drawable.pp_shop_rating_bar_10);
						}
						setDesc(index);
						// The score is 1-based, so index 2 reports 3.
						callback.writeShopData(cat, index+1);
						callback.checkSubmitEvalBtn();
					}
				}
			});
		}
	}
	
	private void setDesc(int index){
		// Any index outside 0..4 hides the description.
		if(index>=0&&index<5){
			evalDesc.setVisibility(View.VISIBLE);
			int id = DealEvalUtils.getResId("string", "eval_shop_"+CAT[cat]+"_value_"+index);
			evalDesc.setText(Html.fromHtml(context.getString(id)));
		} else{
			evalDesc.setVisibility(View.GONE);
		}
	}
	

	public void setCallback(DealEvalDataCallback callback){
		this.callback = callback;
	}
}
