package com.qq.buy.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;

/**
 * Two callbacks run after an image file loads: one on a background thread, then one on the UI
 * thread.
 */
public interface IImageFileLoadedCallBack {
    /**
     * 在异步线程中运行,只能访问或构造非UI控件
     *  
     * @param view
     * @param drawable
     * @param file
     */
    public void runNonUITaskOnImageLoaded(ImageView view, Drawable drawable, File file);
    
    /**
     * 在UI线程中运行
     * 
     * @param view
     * @param drawable
     * @param file
     */
    public void runUITaskOnImageLoaded(ImageView view, Drawable drawable, File file);
}
