/*
 * Builds a swipeable tab view: the layout inflated from tab_pager gives a title row, a row of
 * indicator images and a ViewPager. setAdapter passes the adapter's titles to TabPagerTitles,
 * which creates one equal-width title TextView and one indicator ImageView per title, each tagged
 * with its index as a string. Clicks on those views reach ClickTabListener, which parses the tag
 * and moves the pager. Page changes come back through onPageSelected, which calls the optional
 * outside listener and then updates the indicator images. Style attributes are read in the
 * constructor and applied to the views only when setAdapter calls setText.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;

/**
 * 左右滑动的多视图/多Tab页TabPager；
 * 使用只需要配置1个TabPagerAdapter即可。
 * 
 * 配置TabPager属性参考attr.xml的styleable TabPager
 */
public class TabPager extends LinearLayout implements OnPageChangeListener{
    
    /**
     * Taken from the inflated layout; its pages come from the adapter passed to setAdapter.
     */
    protected ViewPager mViewPager;
    protected TabPagerTitles mTitles;
    /**
     * Outside listener that gets every page event this class receives from the pager; null means
     * none.
     */
    protected OnPageChangeListener mListener;
    

    public TabPager(Context context) {
        this(context, (AttributeSet)null);
    }

    public TabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 加载layout xml
        LayoutInflater.from(context).inflate(R.layout.tab_pager, this);
        // Stacks the inflated children top to bottom.
        this.setOrientation(LinearLayout.VERTICAL);
        // 初始化ViewPager
        mViewPager = (ViewPager)findViewById(R.id.tab_view_pager);
        // 初始化Tab文字容器
        LinearLayout mTabs = (LinearLayout)findViewById(R.id.tab_title_layout);
        // 初始化分割线容器
        LinearLayout mSeps = (LinearLayout)findViewById(R.id.tab_sep_layout);
        // The helper only stores the two containers here; no tab views exist until setAdapter
        // calls setText.
        mTitles = new TabPagerTitles(context, mTabs, mSeps);
        
        // 读取配置属性
        if (attrs != null){
            // Attributes are read by position in the styleable array (0 text size, 1 text color, 2
            // tab height, 3 separator height, 4 title background, 5 item background), so
            // reordering the styleable changes what each read returns.
            TypedArray params = context.obtainStyledAttributes(attrs, R.styleable.TabPager);
            // tab text-size
            int tSize = params.getDimensionPixelSize(0, 0);
            // A missing or zero size leaves tabTextSize at 0, which makes initTabTitle fall back
            // to 16sp.
            if (tSize > 0){
                mTitles.tabTextSize = tSize;
            }
            // tab text-color
            int tColor = params.getColor(1, 0);
            // Checked with hasValue rather than by value because 0 is a real color (fully
            // transparent), so an explicit 0 still overrides the black default.
            if (params.hasValue(1)){
                mTitles.textColor = tColor;
            }
            // tab title height
            int tabHeight = params.getDimensionPixelSize(2, 0);
            if (tabHeight > 0){
                mTitles.tabHeight = tabHeight;
            }
            // tab item background
            int itemBg = params.getResourceId(5, 0);
            if (itemBg > 0){
                mTitles.itemBgResId = itemBg;
            }
            // sep height
            int sepSize = params.getDimensionPixelSize(3, 5);
            // Always assigned, unlike the other attributes: when absent it is 5 pixels, so setText
            // resizes the indicator row even without configuration. With the one-argument
            // constructor it stays 0 and the row keeps its layout height.
            mTitles.sepHeight = sepSize;
            // tab title background
            int bgId = params.getResourceId(4, 0);
            // A zero id keeps the tab_pager_bg default set in the TabPagerTitles constructor.
            if (bgId > 0){
                mTitles.bgResId = bgId;
            }
            
            params.recycle();
        }
    }
    
    /**
     * 配置TabPager的adapter
     * @param adapter
     */
    public void setAdapter(TabPagerAdapter adapter){
        // Titles are built before the click listener is set, because setClickTabListener only
        // reaches views that exist at the time of the call. Calling setAdapter again rebuilds the
        // views and reattaches the listener.
        mTitles.setText(adapter.getPageTitles());
        ClickTabListener clickTabListener = new ClickTabListener();
        mTitles.setClickTabListener(clickTabListener);
        // 初始化ViewPager
        mViewPager.setAdapter(adapter);
        // Registers this class rather than the outside listener, so the indicator can follow page
        // changes; the outside listener gets the events forwarded.
        mViewPager.setOnPageChangeListener(this);
    }
    
    /**
     * Set the click listener for the tabs. A value of null
     * will remove this listener
     *
     * @param listener The listener that will run when a tab is clicked,
     *        or null for no listener
     */
    public void setClickTabListener(OnClickListener listener){
        // Replaces the ClickTabListener set by setAdapter on every tab view, so tab clicks no
        // longer switch pages unless the new listener does so. It only reaches views already
        // built, so calling setAdapter afterwards restores the default.
        if (mTitles != null){
            mTitles.setClickTabListener(listener);
        }
    }
    
    /**
     * @see android.support.v4.view.ViewPager#getCurrentItem()
     * 
     * @return The index of the currently selected page.
     */
    public int getCurrentItem(){
        return mViewPager.getCurrentItem();
    }
    
    /**
     * Set the currently selected page. If the ViewPager has already been through its first
     * layout there will be a smooth animated transition between the current item and the
     * specified item.
     *
     * @param item Item index to select
     */
    public void setCurrentItem(int item){
        mViewPager.setCurrentItem(item);
        // Also updates the indicator directly, so it matches even if the pager reports no
        // selection.
        mTitles.setSelected(item);
    }
    
    /**
     * 透传到viewPager的setOnTouchListener
     * @see android.view.View#setOnTouchListener(android.view.View.OnTouchListener)
     */
    @Override
    public void setOnTouchListener(OnTouchListener l){
        // Touch events go to the pager, not to this layout.
        this.mViewPager.setOnTouchListener(l);
    }
    
    // 直接使用ViewPager.OnPageChangeListener的实现
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null){
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mListener != null){
            mListener.onPageSelected(position);
        }
        // The outside listener runs before the indicator changes.
        mTitles.setSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null){
            mListener.onPageScrollStateChanged(state);
        }
    }
    
    /**
     * 设置page的change listener
     * @param listener
     * @see android.support.v4.view.ViewPager#setOnPageChangeListener(android.support.v4.view.ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(OnPageChangeListener listener){
        this.mListener = listener;
    }
    
    /**
     * TabPagerAdapter
     */
    public static class TabPagerAdapter extends PagerAdapter{

        private final Context mContext;
        private final boolean mCacheView;
        private String[] mTitles;
        private int[] mLayoutIds;
        private View[] mViews;
        /**
         * Fixed page count. Every per-page array has this length and getCount returns it.
         */
        protected final int mTabNum;
        
        public TabPagerAdapter(Context context, int tabNum){
            this(context, tabNum, true);
        }
        
        public TabPagerAdapter(Context context, int tabNum, boolean cacheView){
            // Only logs the problem. With 0 the arrays are empty and there are no pages; a
            // negative value makes the array allocation below throw NegativeArraySizeException.
            if(tabNum <1){
                Log.e("TabPager", "WRONG TAB NUMBER! Param [tabNum] should be larger than 0");
            }
            mContext = context;
            mTabNum = tabNum;
            mTitles = new String[tabNum];
            mLayoutIds = new int[tabNum];
            if (cacheView){
                // Left null when caching is off; every mViews access below is guarded by
                // mCacheView.
                mViews = new View[tabNum];
            }
            mCacheView = cacheView;
        }
        
        public void setTabPages(String[] titles, int[] layoutIds){
            // Ignored when either array is null or shorter than mTabNum; extra entries are
            // dropped. This must run before TabPager.setAdapter, because the titles are copied
            // into TextViews at that point and later changes do not reach them.
            if (titles!=null && layoutIds!=null
                    && titles.length>=mTabNum && layoutIds.length>=mTabNum){
                for(int index=0; index<mTabNum; index++){
                    mTitles[index] = titles[index];
                    mLayoutIds[index] = layoutIds[index];
                }
            }
        }
        
        @Override
        public final CharSequence getPageTitle(int position){
            return this.mTitles[position];
        }
        
        public final String[] getPageTitles(){
            // Returns the internal array itself. Entries stay null until setTabPages has run.
            return this.mTitles;
        }
        
        @Override
        public final int getCount() {
            return this.mTabNum;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (mCacheView){
                // A cached view was never removed from the container in destroyItem, so it is
                // returned without being added again.
                view = mViews[position] ;
            }
            if (view == null){
                // A zero id, the default when setTabPages was not called, skips inflation and
                // leads to the placeholder below.
                if(mLayoutIds[position] > 0){
                    LayoutInflater flater = LayoutInflater.from(this.mContext);
                    view = flater.inflate(mLayoutIds[position], null);
                }
                if(view == null) {
                    // Placeholder page that fills the container and shows the page title centred
                    // in blue.
                    TextView tView = new TextView(mContext);
                    tView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT) );
                    tView.setBackgroundColor(Color.rgb(241, 241, 241));
                    tView.setText(mTitles[position]);
                    tView.setTextColor(Color.BLUE);
                    tView.setTextSize(30);
                    tView.setGravity(Gravity.CENTER);
                    view = tView;
                }
                container.addView(view);
            }
            return view;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mCacheView){
                // Caching keeps the view as a child of the container and stores it here for the
                // next instantiateItem. Without caching the view is dropped and inflated again on
                // return.
                mViews[position] = (View)object;
            } else {
                container.removeView((View)object);
            }
        }
        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so identity is the match.
            return view != null && object != null && view == object;
        }
    }
    
    /**
     * 显示tab文字标题的类
     */
    protected static class TabPagerTitles{
        
        private TextView[] titleViews;
        /**
         * Parallel to titleViews: entry i is the indicator under title i.
         */
        private ImageView[] sepViews;
        private Context mContext;
        private LinearLayout mTitleLayout;
        private LinearLayout mSepLayout;
        /**
         * 0 means no item background, as do bgResId, sepHeight and tabHeight; setText applies only
         * values above 0.
         */
        protected int itemBgResId;
        protected int textColor;
        protected int tabTextSize;
        protected int imgSelected;
        protected int imgUnselected;
        protected int bgResId;
        protected int sepHeight;
        protected int tabHeight;
        
        protected TabPagerTitles(Context context, LinearLayout titleLayout, LinearLayout sepLayout){
            mContext = context;
            mTitleLayout = titleLayout;
            mSepLayout = sepLayout;
            // default values
            textColor = Color.BLACK;
            tabTextSize = 0;
            bgResId = R.drawable.tab_pager_bg;
            imgSelected = R.drawable.tab_pager_selected;
            imgUnselected = R.drawable.tab_pager_unselected;
        }
        
        /**
         * Attaches the same listener to titles and indicators, so tapping either one has the same
         * effect.
         */
        protected void setClickTabListener(OnClickListener listener){
            if (titleViews != null){
                for(TextView v : titleViews){
                    v.setClickable(true);
                    v.setOnClickListener(listener);
                }
            }
            if (sepViews != null){
                for(ImageView v : sepViews){
                    v.setClickable(true);
                    v.setOnClickListener(listener);
                }
            }
        }
        
        protected void setText(String[] titles) {
            // 设置title的高度&背景
            if (sepHeight > 0){
                ViewGroup.LayoutParams params = mSepLayout.getLayoutParams();
                params.height = sepHeight;
                mSepLayout.setLayoutParams(params);
            }
            if(bgResId > 0){
                mTitleLayout.setBackgroundResource(bgResId);
            }
            if (tabHeight > 0){
                ViewGroup.LayoutParams params = mTitleLayout.getLayoutParams();
                params.height = tabHeight;
                mTitleLayout.setLayoutParams(params);
            }
            
            // 装填Tab内容
            if(titles != null && titles.length > 0){
                int tabNum = titles.length;
                // Removes the previous views so a second setAdapter does not add tabs next to the
                // old ones. With null or empty titles the old tabs stay.
                if (titleViews != null){
                    for(TextView v : titleViews){
                        mTitleLayout.removeView(v);
                    }
                }
                if (sepViews != null){
                    for(ImageView v : sepViews){
                        mSepLayout.removeView(v);
                    }
                }
                titleViews = new TextView[tabNum];
                sepViews = new ImageView[tabNum];
                for(int index=0; index<tabNum; index++){
                    TextView tabTitleView = initTabTitle(index, titles[index]);
                    mTitleLayout.addView(tabTitleView);
                    if(itemBgResId > 0){
                        tabTitleView.setBackgroundResource(itemBgResId);
                    }
                    titleViews[index] = tabTitleView;
                    
                    ImageView tabSepView = initTabSeperator(index);
                    mSepLayout.addView(tabSepView);
                    sepViews[index] = tabSepView;
                    // This image is replaced at once by setSelected(0) after the loop.
                    tabSepView.setImageResource(R.drawable.tab_unselected);
                }
                // Select the first tab
                setSelected(0);
            }
        }
        
        private final TextView initTabTitle(int index, String title){
            TextView tView = new TextView(mContext);
            // Zero width with weight 1 splits the row evenly; for example, 4 tabs each get a
            // quarter of the width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.FILL_PARENT);
            params.weight = 1;
            tView.setLayoutParams(params);
            tView.setGravity(Gravity.CENTER);
            tView.setText(title);
            tView.setTextColor(textColor);
            if (tabTextSize > 0){
                // The size was read as a pixel dimension, so it is applied in px; the 16 fallback
                // uses the default sp unit.
                tView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
            } else {
                tView.setTextSize(16);
            }
            // The string index is what ClickTabListener parses to pick the page.
            tView.setTag(Integer.toString(index));
            return tView;
        }
        
        private final ImageView initTabSeperator(int index){
            ImageView sepView = new ImageView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Same weight as the titles, so each indicator sits under its title.
            params.weight = 1;
            sepView.setLayoutParams(params);
            sepView.setScaleType(ImageView.ScaleType.FIT_XY);
            sepView.setTag(Integer.toString(index));
            return sepView;
        }
        
        protected void setSelected(int index){
            // Before setText builds the views the length is 0, so every index is ignored.
            int len = sepViews == null ? 0 : sepViews.length;
            // Out-of-range indexes change nothing. For example, index 1 of 3 gives indicators 0
            // and 2 the unselected image and indicator 1 the selected one.
            if (index > -1 && index < len){
                for(int i=0; i<len; i++){
                    if (i == index){
                        sepViews[i].setImageResource(imgSelected);
                    } else {
                        sepViews[i].setImageResource(imgUnselected);
                    }
                }
            }
        }
    }
    
    protected class ClickTabListener implements OnClickListener{

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null){
                // Tags are set only by initTabTitle and initTabSeperator, as decimal strings of
                // the tab index.
                int index = Integer.parseInt(tag.toString());
                // Scrolls smoothly; the indicator update comes later through onPageSelected.
                TabPager.this.mViewPager.setCurrentItem(index, true);
            }
        }
        
    }
}
