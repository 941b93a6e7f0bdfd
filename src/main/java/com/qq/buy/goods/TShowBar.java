/*
 * Combines a TGallery with a PageIndicatorView so that the indicator follows the gallery position,
 * and passes a tap on the already-current picture to a PicHandler. currentNum, updated only by the
 * selection listener, is the state both listeners compare against. A tap on another picture only
 * moves the indicator, while a tap on the current one calls showPic when a handler is set.
 */
package com.qq.buy.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.qq.buy.R;

public class TShowBar extends RelativeLayout {

	private TGallery gallery;
	
	private PicHandler handler;
	
	private int currentNum = 0;
	
	private PageIndicatorView pageView;
	
	public TShowBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTShowBar(context);
	}
	
	public TShowBar (Context context) {
		this(context, null, 0);
	}

	public TShowBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Inflating with this view as root places the layout's views inside this RelativeLayout, so
	 * the findViewById calls right after can find them. The indicator then gets its selected and
	 * unselected drawables.
	 */
	private void initTShowBar(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.t_show_bar, this);
		
		gallery = (TGallery) findViewById(R.id.tGallery);
		pageView = (PageIndicatorView) findViewById(R.id.pageView);
		pageView.setdrawableRes(R.drawable.detail_pic_select, R.drawable.detail_pic_unselect);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterview, View view,
					int position, long l) {
				if(currentNum != position) { // 滑动只变动下标
					pageView.setCurrentPage(position);
					currentNum = position;
				} else {
					Log.d("onItemSelected.....", "......");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterview) {
				
			}
		});
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(currentNum != position) {
					pageView.setCurrentPage(position);
				} else {
					if(handler != null) {
						handler.showPic(position);
					}
					Log.d("onItemClick.....", "......");
				}
			}
		});
	}
	
	/**
	 * Ignored when gallery is null; the page total is set separately through setGuideNum.
	 */
	public void setGalleryImageAdapter(BaseAdapter imgAdapter) {
		if(gallery != null) {
			gallery.setAdapter(imgAdapter);
		}
	}
	
	public void setGuideNum(int num) {
		pageView.setTotalPage(num);
	}
	
	/**
	 * Moves the gallery and the indicator together; currentNum is left for the selection listener
	 * to update.
	 */
	public void setSelection(int num) {
		gallery.setSelection(num);
		pageView.setCurrentPage(num);
	}
	
	public void setShowPicHandler(PicHandler handler) {
		this.handler = handler;
	}

}
