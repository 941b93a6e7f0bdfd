/*
 * Custom LinearLayout that shows an item's gifts and bundled packages, laying out the given
 * CollocationPo entries two per row. initGifts fills the gift rows, initPackages only shows or
 * hides the package section, and setUpPackages fills the package rows. Each fill method removes
 * earlier rows first, so it can be called again with new data. Images come from the
 * AsyncImageLoader passed to the fill methods and kept in a field that loadImage reads, so a fill
 * method must supply it before any image loads. Taps on the package label are forwarded to the
 * callback set by setCollocationsCallBack.
 */
package com.qq.buy.goods;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.ui.GiftView;
import com.qq.buy.common.ui.PackageView;
import com.qq.buy.goods.po.CollocationPo;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.Util;

import java.util.List;

public class GoodsDetailsCollocation extends LinearLayout {

	private LinearLayout giftLL;
	private LinearLayout packageLL;

	private LinearLayout giftItemsLL;
	private LinearLayout packageItemsLL;
	private LinearLayout packageLabelLL;
	
	private GoodsDetailsCallBack collocationsCallBack;
	
	private Context context;

	private AsyncImageLoader asyncImageLoader = null;

	public GoodsDetailsCollocation(Context context) {
		super(context);

		init(context, null);
	}

	public GoodsDetailsCollocation(Context context, AttributeSet attr) {
		super(context, attr);

		init(context, attr);
	}

	/**
	 * Both sections start hidden until data arrives. The empty click listener on the package items
	 * container makes it clickable, so taps on it are absorbed there instead of reaching the
	 * parent.
	 */
	private void init(Context context, Object attrs) {

		this.context = context;

		// Inflate the layout within this custom view
		LayoutInflater mInflater = LayoutInflater.from(context);
		View itemView = mInflater.inflate(
				R.layout.goods_details_collocation, this);

		this.giftLL = (LinearLayout) findViewById(R.id.giftLayout);
		this.packageLL = (LinearLayout) findViewById(R.id.packageLayout);

		this.giftItemsLL = (LinearLayout) findViewById(R.id.gifts);
		this.packageItemsLL = (LinearLayout) findViewById(R.id.packages);
		this.packageLabelLL = (LinearLayout) findViewById(R.id.packageLabelOutter);

		giftLL.setVisibility(View.GONE);
		packageLL.setVisibility(View.GONE);
		
		packageLabelLL.setOnClickListener(new OnClickListener() {
		    
            @Override
            public void onClick(View v) {
                // The null check lets taps arrive before setCollocationsCallBack has been called.
                if ( collocationsCallBack != null) {
                    collocationsCallBack.handler();
                }
            }
        });
		
		packageItemsLL.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            }
        });
		
	}

	/**
	 * Old rows are removed before the null or empty check, so an empty list leaves the section
	 * both cleared and hidden.
	 */
	public void initGifts(List<CollocationPo> gifts, AsyncImageLoader asyncImageLoader) {

		this.asyncImageLoader = asyncImageLoader;

		if (this.giftItemsLL.getChildCount() > 0) {
			this.giftItemsLL.removeAllViews();
		}
		
		if (gifts == null || gifts.size() <= 0) {
			giftLL.setVisibility(View.GONE);
			return;
		}

		int size = gifts.size();
		if (size > 0) {
			giftLL.setVisibility(View.VISIBLE);
		} else {
			giftLL.setVisibility(View.GONE);
			return;
		}

		GiftView pkgView = null;
		CollocationPo collocationPoLeft = null;
		CollocationPo collocationPoRight = null;

		// Walks the list in steps of two: each GiftView row takes leftIndex on its left and
		// leftIndex+1 on its right when that exists; e.g. 5 gifts give rows (0,1), (2,3) and (4).
		int leftIndex = 0;
		int rightIndex = leftIndex + 1;
		while (leftIndex < size) {

			pkgView = new GiftView(context);
			collocationPoLeft = gifts.get(leftIndex);

			// A null entry leaves the left half of that row unfilled.
			if (collocationPoLeft != null) {
				loadImage(collocationPoLeft.mainLogoUrl80, pkgView.leftImageV);
				pkgView.leftTtileTV.setText(collocationPoLeft.skuTitle);
				// The price line appears only for a positive refer price, cast to int and
				// formatted by Util.getCurrency into the gift_desc string; otherwise it is made
				// invisible but keeps its space.
				if ( collocationPoLeft.skuReferPrice > 0 ) {
				    pkgView.leftDescTV.setText(String.format(context.getString(R.string.gift_desc).toString(), 
				            Util.getCurrency((int) collocationPoLeft.skuReferPrice)));
				} else {
				    pkgView.leftDescTV.setVisibility(View.INVISIBLE);
				}
				
			}

			if (rightIndex < size) {
				collocationPoRight = gifts.get(rightIndex);
				
				if (collocationPoRight != null) {
					// The right half becomes visible only when a non-null entry exists for it.
					pkgView.rightView.setVisibility(View.VISIBLE);
					loadImage(collocationPoRight.mainLogoUrl80, pkgView.rightImageV);
					pkgView.rightTitleTV.setText(collocationPoRight.skuTitle);
					if ( collocationPoRight.skuReferPrice > 0) {
					    pkgView.rightDescTV.setText(String.format(context.getString(R.string.gift_desc), 
					            Util.getCurrency((int) collocationPoRight.skuReferPrice)));
					} else {
					    pkgView.rightDescTV.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			// A one-pixel, full-width divider goes before every row except the first.
			if (leftIndex > 0) {
		        ImageView iv = new ImageView(context);
		        LinearLayout.LayoutParams iVLL = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, 1);
		        iv.setBackgroundColor(getResources().getColor(R.color.act_bg));
		        giftItemsLL.addView(iv, iVLL);
			}

			giftItemsLL.addView(pkgView);

			leftIndex+=2;
			rightIndex = leftIndex + 1;
		}
	}

	/**
	 * Only toggles the section's visibility; the rows themselves are built by setUpPackages.
	 */
	public void initPackages(List<CollocationPo> packages) {
		if (packages == null || packages.size() <= 0) {
			packageLL.setVisibility(View.GONE);
			return;
		}

		// package
		this.packageLL.setVisibility(View.VISIBLE);
	}

	public void setUpPackages(List<CollocationPo> selectedPkgs,
			AsyncImageLoader asyncImageLoader) {

		this.asyncImageLoader = asyncImageLoader;

		// Unlike initGifts, an empty list here hides the items container, not the whole package
		// section.
		if (this.packageItemsLL.getChildCount() > 0) {
			this.packageItemsLL.removeAllViews();
		}

		if (selectedPkgs == null || selectedPkgs.size() <= 0) {
			packageItemsLL.setVisibility(View.GONE);
			return;
		}

		PackageView pkgView = null;
		int size = selectedPkgs.size();
		CollocationPo collocationPoLeft = null;
		CollocationPo collocationPoRight = null;

		if (size > 0) {

			int leftIndex = 0;
			int rightIndex = leftIndex + 1;
			// Same two-per-row pairing as initGifts, using PackageView rows.
			while (leftIndex < size) {

				pkgView = new PackageView(context);
				collocationPoLeft = selectedPkgs.get(leftIndex);

				if (collocationPoLeft != null) {
					loadImage(collocationPoLeft.mainLogoUrl80,
							pkgView.leftImageV);
					pkgView.leftTtileTV.setText(collocationPoLeft.skuTitle);
					// The price text is always set, even at zero, and then coloured by
					// setPackageDispPrice.
					setPackageDispPrice(pkgView.leftDescTV, String.format(
									context.getString(R.string.package_desc),
									Util.getCurrency((int) collocationPoLeft.dispPrice)));
				}

				if (rightIndex < size) {
					collocationPoRight = selectedPkgs.get(rightIndex);

					if (collocationPoRight != null) {
						pkgView.rightView.setVisibility(View.VISIBLE);
						loadImage(collocationPoRight.mainLogoUrl80,
								pkgView.rightImageV);
						pkgView.rightTitleTV
								.setText(collocationPoRight.skuTitle);
						setPackageDispPrice(
								pkgView.rightDescTV,
								String.format(
										context.getString(R.string.package_desc),
										Util.getCurrency((int) collocationPoRight.dispPrice)));
					}
				}

				// Here a one-pixel gray divider is added before every row, the first included.
				ImageView iv = new ImageView(context);
				LinearLayout.LayoutParams iVLL = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 1);
				iv.setBackgroundColor(getResources().getColor(
						R.color.gray_line));
				packageItemsLL.addView(iv, iVLL);

				this.packageItemsLL.addView(pkgView);

				leftIndex += 2;
				rightIndex = leftIndex + 1;
			}

			// Shows the container again, since an earlier empty call may have hidden it.
			packageItemsLL.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the drawable the loader returns right away when there is one, and the default image
	 * otherwise; the callback then swaps in the image once it arrives, if it is non-null.
	 */
	private void loadImage(final String imgUrl, ImageView imageView) {

		Drawable defaultD = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
				R.drawable.default_image));

		Drawable cacheDrawable = asyncImageLoader.loadDrawable(imgUrl,
				imageView, new IImageLoadedCallBack() {

					@Override
					public void imageLoaded(ImageView imageView,
							Drawable imageDrawable, String imageUrl) {
						if (imageDrawable != null) {
							imageView.setImageDrawable(imageDrawable);
						}
					}
				});
		if (cacheDrawable == null) {
			imageView.setImageDrawable(defaultD);
		} else {
			imageView.setImageDrawable(cacheDrawable);
		}
	}
	
	private void setPackageDispPrice(TextView tv, String disString) {
	    
	    SpannableString styledText = new SpannableString(disString);
	    
	    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                getResources().getColor(R.color.dark_red));
	    // Colours everything after the fixed label prefix dark red, starting at that prefix's
	    // length, which is 4 characters. The formatted package_desc string must be at least that
	    // long, or setSpan throws.
	    int start = "搭配价:".length();
        int end = disString.length();
	    
        styledText.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        tv.setText(styledText);
	}

    /**
     * Can be set at any time, because the label's listener reads this field on each tap.
     */
    public void setCollocationsCallBack(GoodsDetailsCallBack collocationsCallBack) {
        this.collocationsCallBack = collocationsCallBack;
    }
}
