/*
 * Builds a home-screen grid of image tiles, four cells wide, from click-item data read from a
 * cached JSON string or, failing that, from a bundled asset, and positions the tiles itself
 * instead of leaving it to RelativeLayout rules. setContainer must be called first, because every
 * loading path returns early until the enclosing ScrollView is known. setHomeItems adds one
 * ImageView per item, with click navigation and a delayed darkening while pressed. onLayout then
 * places the tiles first-fit in a map of occupied cells, and onMeasure reports the height that
 * layout found. The shared isMoving flag, written by the scroll view's touch listener, keeps the
 * press highlight off during scrolling.
 */
package com.qq.buy.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.bean.Json2MainClickBean;
import com.qq.buy.bean.MainClickBean;
import com.qq.buy.bean.MainClickItemBean;
import com.qq.buy.cache.LocalFileCache;
import com.qq.buy.common.model.CommonClickEventUtil;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.IOUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.List;

import org.json.JSONObject;

public class MainNewHomeView extends RelativeLayout {

    protected AsyncImageLoader asyncImageLoader = new AsyncImageLoader(true);
    /**
     * Tile touched most recently; each tile's touch listener writes it and run reads it, so the
     * delayed highlight goes to whichever tile was touched last.
     */
    protected ImageView currentView;

    protected long touchTime;
    protected Handler handler = new Handler();
    /**
     * Starts true, so no tile highlights until the scroll view listener sees an event other than
     * ACTION_MOVE and sets it false.
     */
    protected boolean isMoving = true;
    protected ScrollView mainScroll;

    /**
     * Side of one grid cell in pixels, set in setHomeItems; until then it is 0, so onMeasure
     * reports a width of 0.
     */
    protected int itemWidth = 0;
    protected int padding = 0;
    protected int mHeight = 0;
    protected List<MainClickItemBean> items;

    protected long downTime = 0;

    /**
     * 选中的按钮
     */
    public final float[] BT_SELECTED = new float[]{1, 0, 0, 0, -50, 0, 1, 0, 0,
            -50, 0, 0, 1, 0, -50, 0, 0, 0, 1, 0};

    /**
     * 未选中的按钮
     */
    public final float[] BT_NOT_SELECTED = new float[]{1, 0, 0, 0, 0, 0, 1, 0,
            0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};

    public MainNewHomeView(Context context) {
        super(context);
    }

    public MainNewHomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before any loader below, since isReady checks only this reference.
     */
    public void setContainer(ScrollView mainScroll){
        this.mainScroll = mainScroll;
    }

    private boolean isReady(){
        return mainScroll!=null;
    }

    /**
     * Reads the bundled home/defaultJson.json asset as text, turns it into a MainClickBean and
     * shows it. A read or parse failure leaves mcb null, which setHomeItems treats as nothing to
     * show, so the current tiles stay.
     */
    private void setDefaultItems() {
        if(!isReady()) return ;
        InputStream input = null;
        Reader reader = null;
        MainClickBean mcb = null;
        try {
            input = getContext().getAssets().open("home/defaultJson.json");
            mcb = Json2MainClickBean.string2MainClick(IOUtils.readLinesString(input));
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing todo
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        // Errors while building tiles are printed and dropped, so this fallback never throws to
        // its caller.
        try {
            setHomeItems(mcb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the locally cached copy of the server's home-items JSON first, keyed by the static
     * server URL plus the file name; a blank cache entry, or any parse or display error, falls
     * back to the bundled asset.
     */
    public void setDefaultCacheItems() {
        if(!isReady()) return ;
        String jsonString = LocalFileCache.getJsonStr(((App) getContext().getApplicationContext()).getEnv().getServerStaticUrl() + "main_home_opr_new.json?ver=66");
        if (StringUtils.isBlank(jsonString)) {
            setDefaultItems();
        } else {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(jsonString);
                MainClickBean clickBean = Json2MainClickBean.json2MainClick(jsonObj);
                setHomeItems(clickBean);
            } catch (Exception e) {
                setDefaultItems();
            }
        }
    }

    /**
     * Replaces all tiles with one ImageView per item, in list order, which is also the order
     * onLayout places them in. Sizes are computed before the readiness check, so they change even
     * when the call then returns early; a null bean or unset container leaves the children as they
     * were.
     */
    public void setHomeItems(MainClickBean mainClickBean) throws Exception {

        padding = Util.dip2px(getContext(), 0.75f);
        // Example: a 1080-pixel-wide screen gives itemWidth 270, so a type 1 tile is 270x270, type
        // 2 is 540x270 and any other type is 540x540.
        itemWidth = Util.getScreenWidth(((Activity) getContext()).getWindowManager()) / 4;
        final RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
        final RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(itemWidth * 2, itemWidth);
        final RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(itemWidth * 2, itemWidth * 2);

        if(!isReady() || mainClickBean == null)
        	return;
        
        removeAllViews();

        // Kept so onLayout can read each child's size type by index; if its length differs from
        // the child count, onLayout places nothing.
        items = mainClickBean.getData();
        int length = items.size();
        for (int i = 0; i < length; i++) {
            final MainClickItemBean item = items.get(i);
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!Util.isFastDoubleClick(500)) {
                        CommonClickEventUtil.goActivity(getContext(), item.getAction(), item.getParam());
                    }
                }
            });
            iv.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press outside a scroll schedules run to darken this tile after 200 ms;
                    // release or cancel restores the identity filter and removes a pending run, so
                    // a tap shorter than 200 ms shows no highlight.
                    currentView = (ImageView) v;
                    if (!isMoving) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            downTime = System.currentTimeMillis();
                            handler.postDelayed(run, 200);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            currentView.getDrawable().setColorFilter(
                                    new ColorMatrixColorFilter(BT_NOT_SELECTED));
                            handler.removeCallbacks(run);
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            currentView.getDrawable().setColorFilter(
                                    new ColorMatrixColorFilter(BT_NOT_SELECTED));
                            handler.removeCallbacks(run);
                        }
                    }
                    // Returning false lets the ImageView handle the event itself, so the click
                    // listener still fires.
                    return false;
                }
            });
            setImage(item.getBgUrl(), iv);

            // Type 1 is one cell, type 2 is two cells across, and every other value is a
            // two-by-two square.
            if (item.getSizeType() == 1) {
                this.addView(iv, lp1);
            } else if (item.getSizeType() == 2) {
                this.addView(iv, lp2);
            } else {
                this.addView(iv, lp4);
            }

        }

        // Set again on each call; it only records whether the latest scroll view event was a move,
        // and returns false so scrolling is not blocked.
        mainScroll.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    isMoving = true;
                    break;
                default:
                    isMoving = false;
                    break;
                }

                return false;
            }
        });
    }

    /**
     * Runs 200 ms after a press and checks isMoving again, so a scroll that started in the
     * meantime leaves the tile undarkened.
     */
    protected Runnable run = new Runnable() {

        @Override
        public void run() {
            if (!isMoving) {
                // BT_SELECTED adds -50 to the red, green and blue outputs of the colour matrix,
                // darkening the tile; BT_NOT_SELECTED is the identity matrix.
                currentView.getDrawable().setColorFilter(
                        new ColorMatrixColorFilter(BT_SELECTED));
            }
        }
    };
    
    /**
     * Values starting with http are loaded remotely; anything else is a file name under the assets
     * folder home/. A failed open is printed and leaves the view without an image.
     */
    private void setImage(String imageUrl, ImageView imageView) {
        if (imageUrl.startsWith("http")) {
            loadImage(imageUrl, imageView);
        } else {
            InputStream input = null;
            try {
                input = getContext().getAssets().open("home/" + imageUrl);
                imageView
                        .setImageDrawable(Drawable.createFromStream(input, ""));
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private void loadImage(String imageUrl, ImageView imageView) {
        // Placeholder shown while a remote image is on its way; decoded afresh on each call.
        BitmapDrawable b = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.loading_big));
        // The loader may return a ready drawable at once; otherwise the callback sets the image
        // later, and a null drawable there keeps the placeholder.
        Drawable bitmap = asyncImageLoader.loadDrawable(imageUrl, imageView, new IImageLoadedCallBack() {

            @Override
            public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
                if (imageDrawable != null) {
                    imageView.setImageDrawable(imageDrawable);
                }
            }
        });
        if (bitmap == null) {
            imageView.setImageDrawable(b);
        } else {
            imageView.setImageDrawable(bitmap);
        }
        
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure still runs so each child gets a measured size from its layout params,
        // which onLayout uses for tile bounds.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = itemWidth * 4;
        // mHeight is set only in onLayout, so this reports the height found by the previous layout
        // pass; before the first layout it is 0, and a layout that changes it asks for a new one.
        final int height = mHeight;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places each child on a grid of itemWidth cells and records the total height in mHeight.
        // It returns without placing anything when children and items differ in count, for example
        // before setHomeItems has run.
        final int length = this.getChildCount();
        if(items == null || items.size() != length)
        	return;
        // occupied cells of the 4-column grid
        int[][] map = new int[length * 2][4];
        // i is the row and j the column of the placement cursor; map has two rows per item, as a
        // square takes two.
        int i = 0;
        int j = 0;
        // height
        int oldHeight = mHeight;
        mHeight = 0;

        for (int index = 0; index < length; index++) {
            View child = this.getChildAt(index);
            if (child == null)
                return;
            MainClickItemBean item = items.get(index);
            int size = item.getSizeType();
            if (size == 1) {
                // First fit: move the cursor in row-major order to the next free cell. A 2x1 or
                // 2x2 tile also claims column j + 1, so it moves on until that cell is free too.
                while (map[i][j] == 1) {
                    j++;
                    if (j == 4) {
                        i++;
                        j = 0;
                    }
                }
                map[i][j] = 1;
            } else if (size == 2) {
                // j == 3 is rejected because a two-cell-wide tile starting there would run past
                // the last column.
                while (map[i][j] == 1 || j == 3 || map[i][j + 1] == 1) {
                    j++;
                    if (j == 4) {
                        i++;
                        j = 0;
                    }
                }
                map[i][j] = 1;
                map[i][j + 1] = 1;
            } else {
                // A square takes the same two columns in row i + 1 as well, but the search checks
                // only row i.
                while (map[i][j] == 1 || j == 3 || map[i][j + 1] == 1) {
                    j++;
                    if (j == 4) {
                        i++;
                        j = 0;
                    }
                }
                map[i][j] = 1;
                map[i][j + 1] = 1;
                map[i + 1][j] = 1;
                map[i + 1][j + 1] = 1;
            }
            
            // Each tile gets padding on every side; the top row doubles its top, the first column
            // its left and the last column its right, so outer edges match the gap of two paddings
            // between neighbours. Example: a 1x1 tile at (0,0) gets double left and top padding.
            child.setPadding(padding, padding, padding, padding);
            if (i == 0) {
                child.setPadding(padding, padding * 2, padding, padding);
            }
            if (j == 0) {
                child.setPadding(padding * 2, padding, padding, padding);
            }
            if (i == 0 && j == 0) {
                child.setPadding(padding * 2, padding * 2, padding, padding);
            }
            
            
            // Column just past the tile's right edge; 4 means it touches the right border. Squares
            // use 2 because their type is 4.
            int endX = 0;
            if (size == 4) {
                endX = j + 2;
            } else {
                endX = j + size;
            }
            if (endX == 4) {
                child.setPadding(padding, padding, padding * 2, padding);
                if (i == 0) {
                    child.setPadding(padding, padding * 2, padding * 2, padding);
                }
            }
            

            // Position comes from the cell; width and height come from the child's measured size,
            // which follows the layout params from setHomeItems.
            child.layout(itemWidth * j, itemWidth * i, itemWidth * j
                    + child.getMeasuredWidth(), itemWidth * i
                    + child.getMeasuredHeight());
            // Bottom of the tile's last row plus one padding; types 1 and 2 span one row, all
            // others two.
            mHeight = Math.max(mHeight, (size == 1 || size == 2 ? i + 1 : i + 2) * itemWidth + padding);

            // The cursor moves just past the tile, wrapping to the next row at column 4; the next
            // search starts from here, so cells left empty behind it are not revisited.
            if (size == 4) {
                j = j + 2;
            } else {
                j = j + size;
            }
            if (j == 4) {
                i++;
                j = 0;
            }
        }

        // Height counts every row a tile takes. Example: a square at columns 0-1 then three 1x1
        // tiles fills (0,2), (0,3) and (1,2) and gives 2 * itemWidth + padding. A changed height
        // is measured again once this layout pass has ended.
        if (mHeight != oldHeight) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }

    }
}
