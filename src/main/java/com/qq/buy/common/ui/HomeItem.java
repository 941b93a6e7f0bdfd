/*
 * A home-screen tile showing an icon, a main and a sub label, and a press mask. Styled attributes
 * can preset the icon, background and labels; setData then fills them from a MainClickItemBean,
 * loads the icon from the network or the app's assets, and wires click navigation. A touch
 * listener shows the mask after a short delay only while the moving flag, set from outside through
 * setTouchStatus, is false. The mask is hidden when the touch ends.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.bean.MainClickItemBean;
import com.qq.buy.common.model.CommonClickEventUtil;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.Util;

import java.io.IOException;
import java.io.InputStream;

public class HomeItem extends LinearLayout {
	private RelativeLayout homeItemBg;
	public RelativeLayout touchMask;
	private TextView mainLabel;
	private TextView subLabel;
	private ImageView mainImage;

	private Handler handler=new Handler();
	private AsyncImageLoader asyncImageLoader=new AsyncImageLoader(true);
	/**
	 * Read by the delayed runnable, where true keeps the mask hidden; it is reset to true at the
	 * end of each touch.
	 */
	private boolean moving=true;
	
	public HomeItem(Context context) {
		super(context);
		init(context,null);
	}

	public HomeItem(Context context,AttributeSet attrs) {
		super(context,attrs);
		init(context,attrs);
	}

	public void setTouchStatus(boolean moving) {
		this.moving=moving;
	}

	private void init(Context context,AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.home_item_layout,this);
		mainImage=(ImageView)findViewById(R.id.mainImage);
		mainLabel=(TextView)findViewById(R.id.mainLabel);
		subLabel=(TextView)findViewById(R.id.subLabel);
		homeItemBg=(RelativeLayout)findViewById(R.id.homeItemBg);
		touchMask=(RelativeLayout)findViewById(R.id.touchMask);

		if (attrs!=null) {
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HomeItem);
			if (a!=null) {
				// Attribute indices: 0 is the icon, 1 the background, 2 the main label and 3 the
				// sub label.
				Integer attrMainImage = a.getResourceId(0,0);
				String attrMainLabel = a.getString(2);
				String attrSubLabel = a.getString(3);
				Integer attrmainBg = a.getResourceId(1,0);
				if (attrMainImage!=null){
					mainImage.setBackgroundResource(attrMainImage);
				}
				if(attrmainBg!=null) {
					homeItemBg.setBackgroundResource(attrmainBg);
				}
				if(attrMainLabel!=null){
					mainLabel.setText(attrMainLabel);
				}
				if(attrSubLabel!=null){
					subLabel.setText(attrSubLabel);
				}
				a.recycle();
			}
		}
	}

	/**
	 * Runs 200 ms after a DOWN or MOVE is posted by the touch listener; any other touch action
	 * cancels it.
	 */
	Runnable r=new Runnable() { 
		public void run() { 
			if (moving) {
				touchMask.setVisibility(View.GONE);
			} else {
				Log.i("moving","postDelayed mask visible");
				touchMask.setVisibility(View.VISIBLE);
			}
		} 
	};

	public void setData(final MainClickItemBean item) {

		// Icons starting with "http" load asynchronously; anything else is read as a file under
		// the assets folder home/.
		if (item.getIcon().startsWith("http")) {
			loadImage(item.getIcon(),mainImage);
		} else {
			InputStream is = null;
			try{
				is = getContext().getAssets().open("home/"+item.getIcon());
				mainImage.setImageDrawable(Drawable.createFromStream(is, ""));
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				try{
					if(is!=null)
						is.close();
				}catch(IOException e){
				}
			}
		}

		mainLabel.setText(item.getMainTitle());
		subLabel.setText(item.getSubTitle());
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clicks within 500 ms of the previous one, as judged by Util.isFastDoubleClick,
				// are ignored.
				if (!Util.isFastDoubleClick(500)) {
					CommonClickEventUtil.goActivity(getContext(),item.getAction(),item.getParam());
				}
			}
		});

		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("moving","enter touch");
				if (event.getAction()==MotionEvent.ACTION_DOWN||
						event.getAction()==MotionEvent.ACTION_MOVE) {
					// Every DOWN and MOVE posts another delayed run. Any other action removes all
					// pending runs, hides the mask and resets moving.
					handler.postDelayed(r,200);
				} else {
					handler.removeCallbacks(r);
					Log.i("moving","mask gone");
					touchMask.setVisibility(View.GONE);
					moving=true;
				}
				// Returning false lets the click listener still receive the gesture.
				return false;
			}
		});
	}

	/**
	 * 异步加载图片
	 */
	private void loadImage(final String url,final ImageView imageView) {
		BitmapDrawable defaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.icon_al));
		Drawable cacheDrawable = asyncImageLoader.loadDrawable(url,imageView,new IImageLoadedCallBack(){
			public void imageLoaded(ImageView imageView,Drawable drawable,String url) {
				if (drawable!=null){
					imageView.setImageDrawable(drawable);
				}
			}
		});
		// The loader returns either a cached drawable at once or null. On null, the default icon
		// shows until the callback supplies the loaded image.
		if (cacheDrawable == null){
			imageView.setImageDrawable(defaultDrawable);
		} else {
			imageView.setImageDrawable(cacheDrawable);
		}
	}
}
