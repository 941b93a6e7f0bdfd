package com.qq.buy.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qq.buy.R;
import com.qq.buy.common.IDestroy;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;

/**
 * 广告条adapter: one item per drawable, each carrying the tag at the same index. Drawables may
 * start null and be loaded from URLs (setAsyncImageUrls); each arrival refreshes the items. The
 * item view comes from setLayoutId, or else is a frame holding an ImageView banner_img. The
 * decorator fills it; the item view's tag is the item's tag.
 */
public class BannerDrawableAdapter extends BaseAdapter implements IDestroy {
	private Context context;
	private BannerDrawableInfo[] infos;
	private int layoutId = 0;
	private BannerViewDecorator decorator;
	private AsyncImageLoader asyncImageLoader;

	public BannerDrawableAdapter(Context context, Drawable[] drawables) {
		this(context, drawables, null);
	}

	public BannerDrawableAdapter(Context context, Drawable[] drawables, Object[] tags) {
		this.context = context;
		int size = drawables == null ? 0 : drawables.length;
		infos = new BannerDrawableInfo[size];
		for (int i = 0; i < size; i++) {
			Object tag = (tags != null && i < tags.length) ? tags[i] : null;
			infos[i] = new BannerDrawableInfo(drawables[i], tag);
		}
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	public void setViewDecorator(BannerViewDecorator decorator) {
		this.decorator = decorator;
	}

	/**
	 * Loads the drawable of each item whose index is a key of urls.
	 * @param urls 位置 -> 图片地址
	 * @param isNeedFileCache 是否走文件缓存
	 * @param callback told of each image after the adapter has taken it; may be null
	 */
	public void setAsyncImageUrls(SparseArray<String> urls, boolean isNeedFileCache,
			final IImageLoadedCallBack callback) {
		if (urls == null) {
			return;
		}
		if (asyncImageLoader == null) {
			asyncImageLoader = new AsyncImageLoader(isNeedFileCache);
		}
		for (int i = 0; i < urls.size(); i++) {
			final int position = urls.keyAt(i);
			if (position < 0 || position >= infos.length) {
				continue;
			}
			final BannerDrawableInfo info = infos[position];
			info.updateState = 1;
			Drawable cached = asyncImageLoader.loadDrawable(urls.valueAt(i), null,
					new IImageLoadedCallBack() {
						@Override
						public void imageLoaded(ImageView view, Drawable drawable, String url) {
							if (drawable != null) {
								info.drawable = drawable;
							}
							info.updateState = 0;
							notifyDataSetChanged();
							if (callback != null) {
								callback.imageLoaded(view, drawable, url);
							}
						}
					});
			if (cached != null) {
				info.drawable = cached;
				info.updateState = 0;
			} else if (urls.valueAt(i) == null) {
				// A null URL is never loaded.
				info.updateState = 0;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return infos.length;
	}

	@Override
	public Object getItem(int position) {
		return infos[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			if (layoutId != 0) {
				view = LayoutInflater.from(context).inflate(layoutId, parent, false);
			} else {
				FrameLayout frame = new FrameLayout(context);
				frame.setLayoutParams(new android.widget.Gallery.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				ImageView img = new ImageView(context);
				img.setId(R.id.banner_img);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				frame.addView(img, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				view = frame;
			}
		}
		BannerDrawableInfo info = infos[position];
		view.setTag(info.getTag());
		if (decorator != null) {
			decorator.decorateView(view, info);
		}
		return view;
	}

	@Override
	public void destroy() {
		if (asyncImageLoader != null) {
			asyncImageLoader.destroy();
			asyncImageLoader = null;
		}
	}
}
