/*
 * A LinearLayout row that inflates superqq_list_item into itself and shows a title, body text and
 * image given through setContent. Both constructors call init, so the child views are bound before
 * setContent can run.
 */
package com.qq.buy.superqq;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;

public class SuperItem extends LinearLayout {

	private TextView superTitle;
	private TextView superContent;
	private ImageView mainImage;

	public SuperItem(Context context) {
		super(context);
		
		init(context, null);
	}

	public SuperItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Passing this as the root attaches the layout's views as children of this row.
		LayoutInflater.from(context).inflate(R.layout.superqq_list_item, this);
		superTitle = (TextView) findViewById(R.id.superTitle);
		superContent = (TextView) findViewById(R.id.superContent);
		mainImage = (ImageView) findViewById(R.id.mainImage);
	}
	/**
	 * 
	 * @param title
	 * @param content
	 * @param imgRid   : drawable ID
	 */
	public void setContent(String title, String content, int  imgRid) {
		superTitle.setText(title);
		superContent.setText(content);
		// imgRid must be a drawable resource id, because setImageResource loads it from resources.
		mainImage.setImageResource(imgRid);
		
	}
	
	
	

}
