/*
 * Shows a full-screen, keep-screen-on pager of three guide images with a position indicator,
 * closing when the last page's button is pressed. The launching intent must carry a bundle under
 * BUNDLE; without it the activity finishes at once. STATE in that bundle picks the page set (1 or
 * 2, any other value finishes), and when FROM names SplashActivity the VER_CODE is saved through
 * GuideStorageUtils with hasTips set. Pages are built once into mListViews, which MyPagerAdapter
 * hands to the ViewPager, while the page listener mirrors the position into the ListGuide.
 */
package com.qq.buy.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.qq.buy.R;
import com.qq.buy.common.ui.ListGuide;
import com.qq.buy.setting.GuideInfo;
import com.qq.buy.setting.GuideStorageUtils;

import java.util.ArrayList;

//默认引导界面
public class MainGuideActivity extends Activity {

    public static final String BUNDLE = "bundle";
    public static final String FROM = "from_which_activity";
    public static final String STATE = "state";
    public static final String VER_CODE = "ver_Code";

    private MyPagerAdapter myAdapter;
    private ViewPager myViewPager;
    private ListGuide guide;
    private String sourceActivity = "";
    private int state = 0;
    private int verCode = 0;

    private ArrayList<View> mListViews = new ArrayList<View>();

    private GuideInfo guideInfo = new GuideInfo();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra(BUNDLE);
        if (null == bundle) {
            this.finish();
        } else {
            sourceActivity = bundle.getString(FROM);
            // STATE defaults to 1 and VER_CODE to 0 when absent from the bundle.
            state = bundle.getInt(STATE, 1);
            verCode = bundle.getInt(VER_CODE, 0);
            Log.d("Bran","FROM = "+FROM+" && STATE = "+state+" && VER_CODE = "+verCode);

            // Must run before setUpViews calls setContentView, since window features cannot be
            // requested once content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            Window myWindow = this.getWindow();
            WindowManager.LayoutParams wl = myWindow.getAttributes();
            // Assigning replaces all existing window flags with keep-screen-on; setFlags then adds
            // fullscreen on top.
            wl.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; // 保持屏幕常亮
            myWindow.setAttributes(wl);
            myWindow.setFlags(flag, flag);

            setUpViews();
            setUpListeners();
            
            // Only a launch from SplashActivity writes storage; other sources leave it untouched.
            if("SplashActivity".equals(sourceActivity)){
            	guideInfo.ver = verCode;
            	guideInfo.hasTips = true;
            	GuideStorageUtils.write(this, guideInfo);
            }
        }
    }

    private void setUpViews() {
        setContentView(R.layout.main_guide_layout);
        myViewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
        guide = (ListGuide) findViewById(R.id.gallery_list_guide);

        // Both states build the same three pages; for any other state finish is called, but setup
        // continues with an empty page list.
        if (this.state == 1) {
            setupNewUserGuide();
        } else if (this.state == 2) {
            setupUpdatedUserGuide();
        } else {
            this.finish();
        }

        guide.setDrawables(R.drawable.select, R.drawable.unselect);
        guide.setItemMargin(16, 8, 16, 8);
        // Taken after the page list is filled, so the indicator's size matches the adapter's
        // count.
        guide.setListSize(mListViews.size());

        myAdapter = new MyPagerAdapter();
        myViewPager.setAdapter(myAdapter);
        

    }

    private void setupNewUserGuide() {
        LayoutInflater layoutInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view1 = layoutInflator.inflate(R.layout.main_guide_page_layout,
                null);
        ImageView img1 = (ImageView) view1.findViewById(R.id.guide_img);
        Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(),
                R.drawable.guide_paipai_1);
        // Fills the view behind the image with the bitmap's top-left pixel colour, so any area the
        // image leaves uncovered matches its corner.
        img1.setBackgroundColor(bitmap1.getPixel(0, 0));
        img1.setImageBitmap(bitmap1);

        View view2 = layoutInflator.inflate(R.layout.main_guide_page_layout,
                null);
        ImageView img2 = (ImageView) view2.findViewById(R.id.guide_img);
        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(),
                R.drawable.guide_paipai_2);
        img2.setBackgroundColor(bitmap2.getPixel(0, 0));
        img2.setImageBitmap(bitmap2);

        View view3 = layoutInflator.inflate(R.layout.main_guide_page_layout,
                null);
        ImageView img3 = (ImageView) view3.findViewById(R.id.guide_img);
        Bitmap bitmap3 = BitmapFactory.decodeResource(getResources(),
                R.drawable.guide_paipai_3);
        img3.setBackgroundColor(bitmap3.getPixel(0, 0));
        img3.setImageBitmap(bitmap3);
        
        // Only the third page shows its enter button, and pressing it closes the guide.
        Button btn = (Button) view3.findViewById(R.id.enter_main);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        mListViews.add(view1);
        mListViews.add(view2);
        mListViews.add(view3);
    }

    private void setupUpdatedUserGuide() {
        // Builds the same three pages and enter button as setupNewUserGuide.
        LayoutInflater layoutInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view1 = layoutInflator.inflate(R.layout.main_guide_page_layout,
                null);
        ImageView img1 = (ImageView) view1.findViewById(R.id.guide_img);
        Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(),
                R.drawable.guide_paipai_1);
        img1.setBackgroundColor(bitmap1.getPixel(0, 0));
        img1.setImageBitmap(bitmap1);

        View view2 = layoutInflator.inflate(R.layout.main_guide_page_layout,
                null);
        ImageView img2 = (ImageView) view2.findViewById(R.id.guide_img);
        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(),
                R.drawable.guide_paipai_2);
        img2.setBackgroundColor(bitmap2.getPixel(0, 0));
        img2.setImageBitmap(bitmap2);

        View view3 = layoutInflator.inflate(R.layout.main_guide_page_layout,
                null);
        ImageView img3 = (ImageView) view3.findViewById(R.id.guide_img);
        Bitmap bitmap3 = BitmapFactory.decodeResource(getResources(),
                R.drawable.guide_paipai_3);
        img3.setBackgroundColor(bitmap3.getPixel(0, 0));
        img3.setImageBitmap(bitmap3);
        
        Button btn = (Button) view3.findViewById(R.id.enter_main);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        mListViews.add(view1);
        mListViews.add(view2);
        mListViews.add(view3);
    }

    private void setUpListeners() {

        // Keeps the indicator on the page the pager settles on; scroll callbacks are not used.
        myViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                guide.setSelectItem(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        myViewPager.setCurrentItem(0);
    }

    private class MyPagerAdapter extends PagerAdapter {

        /**
         * Pages live in mListViews for the activity's lifetime; destroyItem only detaches the
         * view, so instantiateItem can attach the same object again and return it as its own key,
         * which isViewFromObject checks by identity.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }
    }
}
