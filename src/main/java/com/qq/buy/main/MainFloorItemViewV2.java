/*
 * Shows one row of a home page floor: two square product cells, each with an image and a name,
 * inflated from main_floor_item2. SetData fills the cells and stores each item as the tag of its
 * image and text views. onClick reads that tag back to decide where to navigate. setImageWidth
 * sizes the cells from the screen width, and MainFloorViewV2 calls it after SetData. Images come
 * either from the network through the AsyncImageLoader, which destroy releases, or from the app's
 * assets.
 */
package com.qq.buy.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.common.IDestroy;
import com.qq.buy.pp.commom.model.CommonJumpUtils;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

import java.io.IOException;
import java.io.InputStream;

public class MainFloorItemViewV2 extends LinearLayout implements IDestroy,
		View.OnClickListener {

	protected AsyncImageLoader asyncImageLoader = new AsyncImageLoader(true);

	private Context context;

	MainFloorInfo.MainFloorItemInfo item1;
	MainFloorInfo.MainFloorItemInfo item2;

	public MainFloorItemViewV2(Context context) {
		this(context, null);
	}

	public MainFloorItemViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setUpViews(context);
	}

	private void setUpViews(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.main_floor_item2, this);

		holder = new TopicViewHolder();

		holder.floorItemImage1View = (ImageView) view
				.findViewById(R.id.floorItemImage1);
		holder.floorItemText1View = (TextView) view
				.findViewById(R.id.floorItemText1);

		holder.floorIteml2View = (LinearLayout) view
				.findViewById(R.id.floorIteml2);
		holder.floorItemImage2View = (ImageView) view
				.findViewById(R.id.floorItemImage2);
		holder.floorItemText2View = (TextView) view
				.findViewById(R.id.floorItemText2);

		holder.floorItemImage1View.setOnClickListener(this);
		holder.floorItemText1View.setOnClickListener(this);

		holder.floorItemImage2View.setOnClickListener(this);
		holder.floorItemText2View.setOnClickListener(this);
	}

	public void setImageWidth() {
		int width = context.getResources().getDisplayMetrics().widthPixels; // 屏幕宽度（像素）

		// 两列等宽的正方形图片
		ViewGroup.LayoutParams para = holder.floorItemImage1View.getLayoutParams();
		// Two equal columns: screen width minus a fixed dp margin and 4 px, halved with integer
		// division. On a 1080 px screen where dip2px returns 120, (1080 - 120 - 4) / 2 = 478 px.
		// Height equals width so each image is square, and both texts get the same width so the
		// names line up under their images.
		para.width = (width - Util.dip2px(context, 39.989998F) - 4) / 2;
		para.height = para.width;
		holder.floorItemImage1View.setLayoutParams(para);

		ViewGroup.LayoutParams para1 = holder.floorItemImage2View.getLayoutParams();
		para1.height = para.height;
		para1.width = para.width;
		holder.floorItemImage2View.setLayoutParams(para1);

		ViewGroup.LayoutParams para2 = holder.floorItemText1View.getLayoutParams();
		para2.width = para.width;
		holder.floorItemText1View.setLayoutParams(para2);

		ViewGroup.LayoutParams para3 = holder.floorItemText2View.getLayoutParams();
		para3.width = para.width;
		holder.floorItemText2View.setLayoutParams(para3);

	}

	/**
	 * item1 must not be null. A null item2 makes the second cell INVISIBLE rather than GONE, so
	 * the cell still takes its space and the first cell keeps its half-width position.
	 */
	public void SetData(MainFloorInfo.MainFloorItemInfo item1,
			MainFloorInfo.MainFloorItemInfo item2) {
		this.item1 = item1;
		this.item2 = item2;
		holder.floorItemText1View.setText(item1.itemName);
		setImage(item1.imgSrc, holder.floorItemImage1View);
		holder.floorItemImage1View.setTag(item1);
		holder.floorItemText1View.setTag(item1);

		if (item2 != null) {
			holder.floorItemText2View.setText(item2.itemName);
			setImage(item2.imgSrc, holder.floorItemImage2View);
			holder.floorItemImage2View.setTag(item2);
			holder.floorItemText2View.setTag(item2);
		} else {
			holder.floorIteml2View.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Returns early when Util.isFastDoubleClick(1000) reports true, so that tap is ignored.
		if (Util.isFastDoubleClick(1000)) {
			return;
		}
		Object obj = v.getTag();

		if (obj != null) {
			MainFloorInfo.MainFloorItemInfo item = (MainFloorInfo.MainFloorItemInfo) obj;
			
			// An item with isAsset == 1 and a non-empty code opens the "search" jump with that
			// code. Every other item opens the goods detail screen with the code as the "itemCode"
			// extra. The cast below requires the view's context to be a BaseActivity.
			if(item.isAsset == 1 && item.itemCode != null && item.itemCode.length() > 0){
				CommonJumpUtils.goActivity(context, "search", item.itemCode);
			}else{
				Intent intent = new Intent();
	            intent.setClass(context, V2GoodsDetailActivity.class);
	            intent.putExtra("itemCode", item.itemCode);
	            ((BaseActivity) context).startActivity(intent);
			}
		}

	}

	protected void setImage(String imgLink, ImageView image) {
		// Only links that begin with "http" are loaded from the network. Anything else, including
		// a blank link, is read as a file name under the assets "home/" folder. A read failure is
		// printed and leaves the image unchanged.
		if (!StringUtils.isBlank(imgLink) && imgLink.startsWith("http")) {
			loadImage(imgLink, image);
		} else {
			// 非网络地址时从assets/home目录读取
			InputStream is = null;
			try {
				is = getContext().getAssets().open("home/" + imgLink);
				image.setImageDrawable(Drawable.createFromStream(is, ""));
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	protected class TopicViewHolder {

		public ImageView floorItemImage1View;
		public TextView floorItemText1View;

		public LinearLayout floorIteml2View;
		public ImageView floorItemImage2View;
		public TextView floorItemText2View;

	}

	TopicViewHolder holder;

	protected void loadImage(String bannerLink, ImageView image) {
		// A non-null return is applied at once. Otherwise the callback sets the drawable when it
		// arrives and skips null results.
		Drawable cacheImage = asyncImageLoader.loadDrawable(bannerLink, image,
				new IImageLoadedCallBack() {
					@Override
					public void imageLoaded(ImageView imageView,
							Drawable imageDrawable, String flag) {
						if (imageDrawable != null) {
							imageView.setImageDrawable(imageDrawable);
						}

					}
				});
		if (cacheImage != null) {
			image.setImageDrawable(cacheImage);
		}
	}

	@Override
	public void destroy() {
		if (asyncImageLoader != null) {
			asyncImageLoader.destroy();
		}
	}
}
