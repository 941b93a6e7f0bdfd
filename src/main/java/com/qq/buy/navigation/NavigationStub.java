/*
 * Declares what a navigation view needs from its host: a progress dialog to show and dismiss, an
 * image URL picked by size string, default drawables in four sizes, asynchronous image and topic
 * loading, a width and a Context.
 */
package com.qq.buy.navigation;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

public interface NavigationStub {
    
    void showProgressDialog(DialogInterface.OnCancelListener onCancelListener, Boolean disMiss);
    
    void dismissDialog(int progressDlg);
    
    String pickSuitableImg(final String url,final String sizeStr);

    BitmapDrawable getDefaultDrawable100();
    
    BitmapDrawable getDefaultDrawable120();
    
    BitmapDrawable getDefaultDrawable160_60();
    
    BitmapDrawable getDefaultDrawable200();
    
    int getWidth();
    
    void loadTabTopic(String url, final LinearLayout topic);
    
    void asynloadImage(String url, ImageView icon, Drawable defaultDrawable);
    
    Context getContext();
}
