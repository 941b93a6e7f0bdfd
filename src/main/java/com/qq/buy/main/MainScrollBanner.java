/*
 * Shows a strip of home-page banners in an auto-scrolling gallery with page-indicator dots, and
 * keeps its height a fixed fraction of its width. The constructor builds the gallery with an empty
 * adapter and a shared BannerDecorator. setBannerList later swaps in an adapter built from the
 * banner list, hands it the image URLs to load, and then destroys the old adapter. The decorator
 * paints a default background until an item has a drawable, then uses that drawable. destroy
 * passes the release on to the gallery.
 */
package com.qq.buy.main;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qq.buy.R;
import com.qq.buy.common.IDestroy;
import com.qq.buy.common.listener.ScrollBannerOnItemClickListener;
import com.qq.buy.common.ui.AutoScrollGalleryWithGuide;
import com.qq.buy.common.ui.BannerDrawableAdapter;
import com.qq.buy.common.ui.BannerDrawableInfo;
import com.qq.buy.common.ui.BannerViewDecorator;
import com.qq.buy.main.po.MainBannerJsonResult;
import com.qq.buy.util.Util;

import java.util.List;

/**
 * 首页小Bannler
 * 
 */
public class MainScrollBanner extends RelativeLayout implements IDestroy {

    // 自动滚动控件
    public AutoScrollGalleryWithGuide gallery;
    /**
     * A single decorator instance is shared by the first adapter and every adapter that
     * setBannerList installs later.
     */
    protected BannerDecorator mDecorator;

    public MainScrollBanner(Context context) {
        this(context, null, 0);
    }

    public MainScrollBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainScrollBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (gallery == null) {
            gallery = new AutoScrollGalleryWithGuide(context);
            // Inflates the gallery layout and binds the gallery and guide views by id; the guide
            // set up further down comes from this call.
            gallery.initGalleryWithGuide(R.layout.autoscroll_gallery_layout, R.id.autoscroll_gallery, R.id.gallery_list_guide);
            // ---------------------------------------------------------------------------------------------------------
            mDecorator = new BannerDecorator();
            // Passing null drawables leaves the banner empty until setBannerList supplies data.
            BannerDrawableAdapter adapter = new BannerDrawableAdapter(context, null);
            adapter.setViewDecorator(mDecorator);

            gallery.setAdapter(adapter);
            // ---------------------------------------------------------------------------------------------------------
            addView(gallery);
            // ---------------------------------------------------------------------------------------------------------
            gallery.guide.setItemMargin(Util.dip2px(context, 7), 0, 0, 0);
            // Puts the dots in the top-right corner of the banner.
            int gravity = Gravity.TOP | Gravity.RIGHT;
            gallery.guide.setGravity(gravity);
            gallery.guide.setDrawables(R.drawable.banner_select, R.drawable.banner_unselect);
            // Item clicks go to a listener built from the same context.
            gallery.setOnItemClickListener(new ScrollBannerOnItemClickListener(context));

        }
    }

    // ==========================================================================================================================
    public void setBannerList(List<MainBannerJsonResult.MainBanner> bannerList) {
        // A null list leaves the current adapter in place. An empty list still replaces it with a
        // zero-length adapter.
        if (bannerList != null) {

            // --------------------------------------------------------------------------------------------------------------

            int size = bannerList.size();

            // URLs are keyed by list position, so URL i, drawables[i] and bannerBeans[i] all
            // describe the same banner.
            SparseArray<String> urls = new SparseArray<String>();
            Drawable[] drawables = new Drawable[size];
            MainBannerJsonResult.MainBanner[] bannerBeans = new MainBannerJsonResult.MainBanner[size];

            for (int temp = 0; temp < size; temp++) {
                MainBannerJsonResult.MainBanner banner = bannerList.get(temp);

                urls.append(temp, banner.imageUrl);
                bannerBeans[temp] = banner;
                // Every slot starts without a drawable, so the decorator shows the default image
                // until the asynchronous load fills it in.
                drawables[temp] = null;
            }
            // Keep the current adapter so it can be destroyed after the new one is installed.
            BannerDrawableAdapter adapter = gallery.getAdapter();

            BannerDrawableAdapter newAdapter = new BannerDrawableAdapter(getContext(), drawables, bannerBeans);
            newAdapter.setViewDecorator(mDecorator);
            newAdapter.setAsyncImageUrls(urls, true, null);

            // The new adapter is installed before the old one is destroyed, so the gallery is
            // never left holding a destroyed adapter.
            gallery.setAdapter(newAdapter);

            if (adapter != null) {
                adapter.destroy();
            }
         
        }
    }

    // ==========================================================================================================================

    public void setAutoScroll(boolean isAuto) {
        gallery.setAutoScroll(isAuto);
    }

    @Override
    public void destroy() {
        if (gallery != null) gallery.destroy();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度按宽度的固定比例计算
        float widthHeightRatio = 0.542f;

        int bannerWidth = View.MeasureSpec.getSize(widthMeasureSpec);

        // Height is width × 0.542, truncated. For example, a 720px width gives 720 × 0.542 =
        // 390.24, which becomes 390px.
        int bannerHeight = (int) ((float) bannerWidth * widthHeightRatio);
        // The width spec passes through unchanged. The height is forced to EXACTLY, so parent
        // constraints on height are ignored.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(bannerHeight, View.MeasureSpec.EXACTLY));
    }

    /**
     * Returns true only when the application's FLAG_DEBUGGABLE bit is set.
     */
    private boolean isDebuggable() {
        ApplicationInfo appInfo = null;
        appInfo = getContext().getApplicationInfo();
        if (null != appInfo && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0)
            return true;
        else
            return false;
    }

    /**
     * Paints each gallery cell from its BannerDrawableInfo, using the cell's background for the
     * picture.
     */
    class BannerDecorator implements BannerViewDecorator {

        @Override
        public void decorateView(View oldView, BannerDrawableInfo material) {
            ImageView bgView = (ImageView) oldView.findViewById(R.id.banner_img);

            Object tag = material.getTag();

            // When updateState is 1 or no drawable is available yet, both branches set the same
            // default background, whatever the tag holds.
            if (material.updateState == 1 || material.getDrawable() == null) {
                if (tag != null && tag instanceof MainBannerJsonResult.MainBanner) {
                    MainBannerJsonResult.MainBanner bannerBean = (MainBannerJsonResult.MainBanner) material.getTag();
                    oldView.setBackgroundResource(R.drawable.banner_default_image);
                } else {
                    oldView.setBackgroundResource(R.drawable.banner_default_image);
                }

            } else {
                // Hides the banner_img child so the background drawable set below is what shows.
                bgView.setVisibility(View.INVISIBLE);
                if (material.getDrawable() != null) {
                    oldView.setBackgroundDrawable(material.getDrawable());
                }
            }
        }
    }
}
