package com.qq.buy.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A single callback receives the target view, the loaded drawable and its source URL.
 */
public interface IImageLoadedCallBack {
    /**
     * 图片加载完成时回调
     * @param view
     * @param drawable
     * @param url
     */
    public void imageLoaded(ImageView view, Drawable drawable, String url);
}
