/*
 * Popup showing a swipeable gallery of alarm images. init binds the gallery and a close button
 * from the content view, and setData turns a list of AlarmImg entries into an adapter whose images
 * load asynchronously from their URLs. Tapping an image opens its jump string, and the close
 * button dismisses the popup.
 */
package com.qq.buy.shaketree;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.qq.buy.R;
import com.qq.buy.common.ui.AutoScrollGalleryWithGuide;
import com.qq.buy.common.ui.BannerDrawableAdapter;
import com.qq.buy.common.ui.BannerDrawableInfo;
import com.qq.buy.common.ui.BannerViewDecorator;
import com.qq.buy.pp.commom.model.CommonJumpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.util.List;

public class AlarmPopup extends PopupWindow{
	
	private Context context;

	private AutoScrollGalleryWithGuide mGallery;
	
	//广告条adapter
	protected BannerDrawableAdapter mGalleryAdapter;
	//广告条视图
	protected BannerViewDecorator mDecorator;
	
	/**
	 * close button
	 */
	private ImageView closeImg = null;
	
	/**
	 * The content view must contain the exchangeGallery and exchange_close views, because init
	 * looks them up and uses them at once.
	 */
	public AlarmPopup(View contentView, int width, int height) {
		super(contentView, width, height);
		init();
	}
	
	private void init(){
		
		context = getContentView().getContext();
		mGallery = (AutoScrollGalleryWithGuide) getContentView().findViewById(R.id.exchangeGallery);
		mGallery.initGalleryWithGuide(R.layout.show_detail_item_gallery, R.id.autoscroll_gallery, R.id.gallery_list_guide);
		
		closeImg = (ImageView) getContentView().findViewById(R.id.exchange_close);
		closeImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
	}
	
	/**
	 * Each call builds a new adapter from the list. An empty list yields zero-length arrays.
	 */
	public void setData(final List<AlarmResult.AlarmImg> imgList){
		
		int len = imgList.size();
		Drawable[] drawables = new Drawable[len];
		SparseArray<String> urlArray = new SparseArray<String>(len);
		String[] tags = new String[len];
		for(int index = 0; index < len; index++) {
			// Drawables start empty and are filled from urlArray, which is keyed by the same
			// position. tags[index] carries the jump string of entry index.
			drawables[index] = null;
			urlArray.append(index, imgList.get(index).imgUrl);
			tags[index] = imgList.get(index).jumpStr;
		}
		
		mGalleryAdapter = new BannerDrawableAdapter(context, drawables, tags);
		
		// The decorator is created once and reused on later setData calls.
		if (mDecorator == null) {
			mDecorator = new BannerViewDecorator() {
				
				@Override
				public void decorateView(View oldView, BannerDrawableInfo material) {
					// The view is left unchanged while updateState is 1 or no drawable is loaded
					// yet. Otherwise the image gets the popup background and 5dp by 2dp padding,
					// converted to pixels.
					if (material.updateState == 1)
						return;
					if (material.getDrawable() == null)
						return;
					if (material.getDrawable() == null)
						return;
					ImageView v = (ImageView) oldView.findViewById(R.id.cmdy_img);
					v.setImageDrawable(material.getDrawable());
					v.setBackgroundResource(R.drawable.alarm_popup);
					int paddingWidth = Util.dip2px(context, 5.0F);
					int paddingHeight = Util.dip2px(context, 2.0F);
					v.setPadding(paddingWidth, paddingHeight, paddingWidth, paddingHeight);
				}
			};
		}
		
        mGalleryAdapter.setLayoutId(R.layout.tree_alarm_popup);
        mGalleryAdapter.setViewDecorator(mDecorator);
        mGalleryAdapter.setAsyncImageUrls(urlArray, false, null);
        
        mGallery.setAdapter(mGalleryAdapter);
        mGallery.guide.setDrawables(R.drawable.show_list_guide_selected, R.drawable.show_list_guide_unselected);
        mGallery.setWidthHeighRatio(0.6);
        // Auto scroll is off, so the user swipes between images by hand.
        mGallery.setAutoScroll(false);
        
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Null, non-String or blank tags are ignored. Otherwise the jump string is passed
				// to CommonJumpUtils with the popup's context.
				Object tag = view.getTag();
				if(tag != null && tag instanceof String){
					String jumStr = (String) tag;
					if(!StringUtils.isBlank(jumStr)){
						CommonJumpUtils.goActivity(context, jumStr);
					}
				}
			}
		});
	}

}
