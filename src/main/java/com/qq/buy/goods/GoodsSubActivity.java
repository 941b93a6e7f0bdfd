/*
 * Base activity for a product detail page: it fetches product details, pictures, rating, bundles
 * and recommendations from the server, fills the page widgets, and sends add-to-cart and favorite
 * requests. Each fetch is an AsyncTask whose background step calls a private init method that
 * builds a GET or POST URL and parses the JSON reply; the task's onPostExecute then passes the
 * result to a handler, several of them abstract and left to subclasses. State shared between tasks
 * lives in protected fields, chiefly spuPo and currentViewSkuPo, which the rating, bundle and
 * favorite requests read. initViews must run before any picture is loaded, since it creates the
 * defaultDrawable that loadImage shows while a download is pending. onDestroy cancels the
 * recommendation task and releases bitmaps and loader resources.
 */
package com.qq.buy.goods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.cart.CartListItem;
import com.qq.buy.common.IDestroy;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.BannerDrawableAdapter;
import com.qq.buy.common.ui.CountImageView;
import com.qq.buy.common.ui.ImageButton;
import com.qq.buy.goods.json.CollocationJsonResult;
import com.qq.buy.goods.json.GoodsDetailsJsonResult;
import com.qq.buy.goods.json.GoodsGoodRateJsonResult;
import com.qq.buy.goods.json.GoodsPicsJsonResult;
import com.qq.buy.goods.po.CollocationPo;
import com.qq.buy.goods.po.CommentPo;
import com.qq.buy.goods.po.GoodConstant;
import com.qq.buy.goods.po.GoodRatePo;
import com.qq.buy.goods.po.SkuPo;
import com.qq.buy.goods.po.SpuPo;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.login.constant.QQBuyLoginConstants;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.CartCounter;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GoodsSubActivity extends SubActivity {

    private static final String TAG = "GoodsSubActivity";
    /**
     * Alias of the activity itself, so the inner task, adapter and listener classes can pass a
     * Context without writing GoodsSubActivity.this.
     */
    protected Context context = this;

    // ========================================================
    // 页面显示的元素
    // ========================================================
    /**
     * 商品图片和促销信息 FrameLayout.
     */
    protected TShowBar tShowBar = null;

    /**
     * 商品名称和促销语视图组件.
     */
    protected GoodsDetailsTitle goodsDetailsTitle = null;

    /**
     * 价格\到货信息\颜色素材的视图组件.
     */
    protected GoodsDetailsSku goodsDetailsSku = null;

    /**
     * 加入购物车及收藏按钮视图组件.
     */
    protected GoodsDetailsButtons goodsDetailsButtons = null;

    /**
     * 商品图文详情.规格参数.用户评价.组合购买列表视图组件.
     */
    protected GoodsDetailsAction goodsDetailsAction = null;

    /**
     * 套餐活动的视图组件.
     */
    protected GoodsDetailsCollocation goodsDetailsCollocation = null;

    /**
     * 加入购物车视图按钮组件.
     */
    protected Button addCart = null;
    /**
     * 右上角版头上的购物车按钮.
     */
    protected ImageButton topCartBtn = null;
    /**
     * 右上角版头的购物图标.
     */
    protected CountImageView cmdyNumView = null;

    /**
     * 商品小图Gallery的Adapter.
     */
    protected BannerDrawableAdapter mGalleryAdapter;

    /**
     * 加入购物车动画使用的商品图片.
     */
    protected ImageView itemImageView = null;

    /** 大小图 URL */
    protected List<String> picUrls = new ArrayList<String>();
    /**
     * Kept index-aligned with picUrls: goodsPicsHandler replaces both lists from the same result,
     * and the full-screen gallery opened from small picture i selects large picture i.
     */
    protected List<String> largePicUrls = new ArrayList<String>();

    /**
     * 商品小图片视图列表.
     */
    protected List<ImageView> imageViews = new ArrayList<ImageView>();

    /**
     * 商品大图片视图列表.
     */
    protected List<ImageView> largeImageViews = new ArrayList<ImageView>();

    /**
     * 商品的CmdyId.
     */
    protected String itemCode = "";

    /**
     * 用户当前访问的区域ID.
     */
    protected String areaId = "";

    /**
     * 保存后台所传SKU ID 16 位制.
     */
    protected String skuId16 = "";

    /**
     * SKU的ID10进制.
     */
    protected String skuId10 = "";

    /**
     * CmdyId前缀.
     */
    protected String prefixItemCode = "";

    /**
     * 评论总数 .
     */
    protected int totalCount = 0;

    /**
     * 好评率 .
     */
    protected int goodRate = 0;

    /**
     * 首条评论 .
     */
    protected CommentPo commentPo = null;

    /**
     * 是否保持当前SKU .
     */
    protected boolean isKeepSku = false;

    /**
     * 商品SKU 列表 .
     */
    protected List<SkuPo> skuPos = new ArrayList<SkuPo>();

    /**
     * 商品赠品列表 .
     */
    protected ArrayList<CollocationPo> gifts = new ArrayList<CollocationPo>();

    /**
     * 商品套装列表 .
     */
    protected ArrayList<CollocationPo> packages = new ArrayList<CollocationPo>();
    /** 单品参与的已选中套装 */
    protected List<CollocationPo> selectedPkgs = new ArrayList<CollocationPo>();

    /** 单品的SPU */
    protected SpuPo spuPo = null;

    /**
     * 当前显示的SKU.
     */
    protected SkuPo currentViewSkuPo = null;

    /* 异步图片加载 */
    protected AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

    /* 需要销毁的资源 */
    protected Set<IDestroy> needRecycleResource = new HashSet<IDestroy>();

    /* 默认的商品图片 */
    protected BitmapDrawable defaultDrawable = null;

    /**
     * Empties the view and URL lists. It runs at the start of each picture fetch, so picture lists
     * from an earlier product are dropped, and again during onDestroy.
     */
    protected void initClear() {
        imageViews.clear();
        largeImageViews.clear();
        picUrls.clear();
        largePicUrls.clear();
    }

    /**
     * Does nothing when no TShowBar is set. Otherwise it installs a handler that opens a
     * full-screen dialog with the large pictures, starting at the picture the user tapped.
     */
    private void initGallery() {
        if (tShowBar != null) {
            // The dialog is created once with the handler and reused; each showPic call sets its
            // content view again and rebuilds the large image list.
            tShowBar.setShowPicHandler(new PicHandler() {

                protected LargeGallery largeGallery;

                private AlertDialog picDialog = new AlertDialog.Builder(context).create();

                private android.widget.ImageButton backBtn;
                private RelativeLayout backgroundRL;
                private PageIndicatorView largePageIndicatorView;
                private int currentNum;

                @Override
                public void showPic(int num) {
                    // Kept so the large gallery can be positioned on the tapped picture after its
                    // adapter is set at the end of this method.
                    currentNum = num;
                    picDialog.show();
                    // Fullscreen is set after show(), because the dialog window is configured only
                    // once it is showing; the size attributes below stretch it to the whole
                    // display.
                    picDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    picDialog.getWindow().setContentView(R.layout.goods_pics);

                    WindowManager.LayoutParams params = picDialog.getWindow().getAttributes();

                    params.width = getWindowManager().getDefaultDisplay().getWidth();
                    params.height = getWindowManager().getDefaultDisplay().getHeight();
                    picDialog.getWindow().setAttributes(params);

                    largePageIndicatorView = (PageIndicatorView) picDialog.findViewById(R.id.largePageView);
                    largeGallery = (LargeGallery) picDialog.findViewById(R.id.showGallery);

                    // Selecting a large picture also moves the page indicator and the small
                    // gallery in the page, so both stay on the same index when the dialog closes.
                    largeGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            largePageIndicatorView.setCurrentPage(i);
                            tShowBar.setSelection(i);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    largeGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            largePageIndicatorView.setCurrentPage(i);
                        }
                    });

                    // The indicator's page count is taken from the small picture views.
                    largePageIndicatorView.setTotalPage(imageViews.size());

                    backBtn = (android.widget.ImageButton) picDialog.findViewById(R.id.back);
                    backBtn.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            picDialog.dismiss();
                        }
                    });

                    backgroundRL = (RelativeLayout) picDialog.findViewById(R.id.background);
                    backgroundRL.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            picDialog.dismiss();
                        }
                    });

                    // The large views are rebuilt on each opening, so a picture list replaced by a
                    // later fetch is picked up the next time the dialog is opened.
                    largeImageViews.clear();
                    for (String imageUrl : largePicUrls) {
                        ImageView imageView = new ImageView(context);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        // Each large picture is a fixed 307 by 307 dp square stretched with
                        // FIT_XY, so pictures with other proportions are distorted rather than
                        // cropped.
                        imageView.setLayoutParams(new Gallery.LayoutParams(Util.dip2px(context, 307), Util
                                .dip2px(context, 307)));
                        imageView.setAlpha(255);

                        loadImage(imageUrl, imageView);

                        largeImageViews.add(imageView);
                    }
                    largeGallery.setAdapter(new LargeImageAdapter());
                    // The selection is applied after setAdapter; before that the gallery has no
                    // items to select.
                    largeGallery.setSelection(currentNum);
                }
            });
        }
    }

    /**
     * Creates the shared placeholder bitmap, then wires the detail, specification, comment and
     * bundle entry points to launch their activities. Each widget is optional: a null widget
     * simply gets no callback.
     */
    protected void initViews() {
        // The placeholder is decoded only once, and recycleImage sets it back to null, so a later
        // call after recycling decodes it again.
        if (defaultDrawable == null) {
            defaultDrawable = new BitmapDrawable(
                    BitmapFactory.decodeResource(getResources(), R.drawable.loading200));
        }

        initGallery();

        // 商品详情
        if (goodsDetailsAction != null) {
            // The details page needs only the item code, so it opens even before the product
            // details have loaded.
            goodsDetailsAction.setDetailsCallback(new GoodsDetailsCallBack() {

                @Override
                public void handler() {
                    Intent intent = new Intent(context, GoodsDetailsDetailsActivity.class);
                    intent.putExtra("itemCode", itemCode);
                    startActivity(intent);
                }
            });

            // 规格参数
            goodsDetailsAction.setPropertiesCallback(new GoodsDetailsCallBack() {
                @Override
                public void handler() {
                    // 商品参数
                    Intent intent = new Intent(context, GoodsPropertiesActivity.class);

                    // Without a loaded SPU and current SKU the tap does nothing, because the
                    // properties page receives both objects as extras.
                    if (spuPo != null && currentViewSkuPo != null) {
                        intent.putExtra("detailsSpu", spuPo);
                        intent.putExtra("detailsSku", currentViewSkuPo);
                        startActivity(intent);
                    }

                }
            });

            goodsDetailsAction.setCommentsCallback(new GoodsDetailsCallBack() {
                @Override
                public void handler() {
                    // With zero comments a toast is shown instead of an empty list; totalCount
                    // stays 0 until goodsGoodRateHandler stores a rating result.
                    if (0 == totalCount) {
                        Toast.makeText(context, "评论数为0", Toast.LENGTH_SHORT).show();
                    } else if (spuPo != null && currentViewSkuPo != null) {
                        Intent intent = new Intent(context, GoodsDetailsCommentsActivity.class);
                        intent.putExtra("spuId", spuPo.getId());
                        intent.putExtra("coopId", currentViewSkuPo.cooperatorId);
                        intent.putExtra("totalCount", totalCount);
                        intent.putExtra("goodRate", goodRate);
                        startActivity(intent);
                    }
                }
            });
        }

        // 套装活动
        if (goodsDetailsCollocation != null) {
            goodsDetailsCollocation.setCollocationsCallBack(new GoodsDetailsCallBack() {
                @Override
                public void handler() {
                    // Bundle selection opens only when there is a current SKU and at least one
                    // package; gifts are optional and are attached only when present.
                    if (currentViewSkuPo == null || packages == null || packages.size() == 0) {
                        return;
                    }

                    Intent intent = new Intent(context, PackageSelectActivity.class);
                    // Any exception while filling the extras, such as goodsDetailsSku not yet set,
                    // drops the tap without opening the page.
                    try {
                        intent.putExtra("MainGood", currentViewSkuPo);
                        intent.putExtra("PackageList", packages);
                        if (gifts != null && gifts.size() > 0) {
                            intent.putExtra("GiftList", gifts);
                        }
                        intent.putExtra("itemCode", itemCode);
                        // The region comes from the SKU widget's current selection rather than the
                        // areaId field, so a region the user picked on the page is passed on.
                        intent.putExtra("areaId", goodsDetailsSku.getProvice());
                        intent.putExtra("itemNum", goodsDetailsSku.getNum());

                    } catch (Exception e) {
                        return;
                    }

                    // Started for a result under REQUEST_CODE_SELECT_PACKAGE, so the choice comes
                    // back to this activity's onActivityResult.
                    startActivityForResult(intent, GoodConstant.REQUEST_CODE_SELECT_PACKAGE);
                }

            });
        }

    }

    /**
     * 查找当前的sku.
     */
    protected boolean selectCurrentViewSku() {
        // Returns true when currentViewSkuPo was replaced, so the caller knows whether
        // SKU-dependent data such as rating and bundles must be fetched again.
        boolean isCurrSkuChanged = false;

        // When no SKU is current, the first in the list is taken before the stock check. With an
        // empty list the field stays null.
        if (currentViewSkuPo == null) {
            if (skuPos != null && skuPos.size() > 0) {
                currentViewSkuPo = skuPos.get(0);
                isCurrSkuChanged = true;
            }
        }

        // 当前SKU无库存时，选择第一个有库存的 SKU
        boolean selFirst = false;
        // A fallback is needed when the current SKU has no stock entry or its first stock entry
        // has realNum 0. Only the first stock entry is consulted.
        if (!GoodConstant.existStock(currentViewSkuPo)
                || (GoodConstant.existStock(currentViewSkuPo)
                        && currentViewSkuPo.stocks.get(0).realNum == 0)) {
            selFirst = true;
        }

        // Example: with SKUs A (realNum 0) and B (realNum 5), A becomes current, fails the stock
        // check, and the loop moves to B. If isKeepSku is true, A stays current even without
        // stock.
        if (!isKeepSku && selFirst) {
            for (SkuPo skuPo : skuPos) {
                // 选择有库存的SKU，直到SKU列表用完为止
                if (GoodConstant.existStock(skuPo) && skuPo.stocks.get(0).realNum > 0) {
                    currentViewSkuPo = skuPo;
                    isCurrSkuChanged = true;
                    break;
                }
            }
        }
        // If no SKU has stock, the loop leaves the current SKU in place and the result reflects
        // only the initial pick.
        return isCurrSkuChanged;
    }

    /**
     * Fetches the product details for itemCode in areaId and parses them against the requested
     * SKU. skuId16 must be a non-empty hexadecimal string, because new BigInteger(skuId16, 16)
     * throws otherwise; for example "1f" becomes "31". The decimal form is stored in skuId10 and
     * passed to the parser. Returns null when parsing fails.
     */
    private GoodsDetailsJsonResult initGoodsDetails() {
        StringBuilder goodsDetailsUrl = new StringBuilder();
        goodsDetailsUrl.append(app.getEnv().getServerUrl()).
                append("item/getItem.xhtml" + "?")
                .append("itemCode=").append(itemCode).append("&")
                .append("areaId=").append(areaId).append("&")
                .append("apiver=2").append("&")
                .append("uk=").append(getUk()).append("&")
                .append("mk=").append(getMk()).append("&")
                .append("pgid=").append(pgid).append("&")
                .append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));

        // skuId转十进制
        skuId10 = new BigInteger(skuId16, 16).toString();
        Log.d(TAG, "skuId10: " + skuId10);

        GoodsDetailsJsonResult result = new GoodsDetailsJsonResult();
        // Runs on the task's background thread, since the download blocks until the reply arrives.
        JSONObject jsonObj = HttpUtils.downloadJsonByGet(this, goodsDetailsUrl.toString());
        result.setJsonObj(jsonObj);
        // Both GoodsDetailsTask and GoodsDetailsRefreshTask use this method; only the handler they
        // call on success differs.
        if (!result.parseJsonObj(skuId10)) {
            result = null;
        }

        return result;
    }

    /**
     * Called on the UI thread with a parsed result that reports success; subclasses fill the page
     * from it.
     */
    protected abstract void goodsDetailsHandler(GoodsDetailsJsonResult result);

    /**
     * 局部更新商品详情回调函数
     *
     * @param result
     */
    protected abstract void goodsDetailsRefreshHandler(GoodsDetailsJsonResult result);

    /**
     * 获取商品小图集Pics.
     */
    public class GoodsSmallPicsTask extends AsyncTask<String, Integer, GoodsPicsJsonResult> {

        /**
         * With no network the task cancels itself before the download, and a cancelled AsyncTask
         * does not deliver onPostExecute, so no picture handler runs.
         */
        @Override
        protected void onPreExecute() {
            if (!SysUtil.isNetworkAvaliable(context)) {
                cancel(true);
            }
            super.onPreExecute();
        }

        /**
         * The fetch runs off the UI thread; the parsed result goes to goodsPicsHandler only when
         * it is non-null and reports success.
         */
        protected GoodsPicsJsonResult doInBackground(String... params) {
            return initGoodsPics();
        }

        @Override
        public void onPostExecute(GoodsPicsJsonResult re) {
            if (re != null && re.isSucceed()) {
                goodsPicsHandler(re);
            }

        }
    }

    /**
     * Clears the picture lists first, then requests the product's picture URLs (option=1) and
     * returns null when the reply cannot be parsed.
     */
    private GoodsPicsJsonResult initGoodsPics() {
        // The ptag's last argument differs per request in this class: 0 for details, 1 for
        // pictures, 2 for rating, 4 for bundles, 5 for cart and 7 for favorites.
        initClear();
        StringBuilder goodsPicsUrl = new StringBuilder();
        goodsPicsUrl.append(app.getEnv().getServerUrl()).append("item/getItemPicDetail.xhtml" + "?").append("itemCode=").append(itemCode).append("&")
                .append("option=1").append("&")
                .append("uk=").append(getUk()).append("&")
                .append("mk=").append(getMk()).append("&")
                .append("pgid=").append(pgid).append("&")
                .append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));

        GoodsPicsJsonResult result = new GoodsPicsJsonResult();
        JSONObject jsonObj = HttpUtils.downloadJsonByGet(this, goodsPicsUrl.toString());
        result.setJsonObj(jsonObj);
        // A null return lets the task's onPostExecute skip goodsPicsHandler, so an unparseable
        // reply leaves the current gallery untouched.
        if (!result.parseJsonObj()) {
            result = null;
        }

        return result;
    }

    /**
     * 商品小图集Pics 回调函数.
     */
    protected void goodsPicsHandler(GoodsPicsJsonResult result) {
        // The result's URL lists replace the field lists instead of being copied into them. With a
        // null result the existing URLs are reused to rebuild the views.
        if (result != null) {
            picUrls = result.smallPicUrls;
            largePicUrls = result.largePicUrls;
        }

        // One 125 by 125 dp view is built per small picture URL; the resource image set first is
        // replaced in loadImage by the cached picture or the placeholder.
        imageViews.clear();
        for (String imageUrl : picUrls) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.loading200);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(new Gallery.LayoutParams(Util.dip2px(context, 125),
                    Util.dip2px(context, 125)));

            loadImage(imageUrl, imageView);

            imageViews.add(imageView);
        }

        // A new adapter reads imageViews directly, so the gallery, the guide count and the
        // full-screen dialog all work from the same list.
        tShowBar.setGalleryImageAdapter(new ImageAdapter());
        tShowBar.setGuideNum(imageViews.size());
        
        // Selection 0 is requested only when there are pictures; with none the gallery stays
        // empty.
        if (imageViews.size() > 0) {
            tShowBar.setSelection(0);
        }
    }

    /**
     * Reads the launch intent into the fields; subclasses decide what makes it valid and return
     * false otherwise.
     */
    protected abstract boolean initParam(Intent intent);

    /**
     * Subclasses start the loading sequence for the product here.
     */
    protected abstract void initGoodsInfo();

    /**
     * 商品小图列表 Gallery 的 Adapter.
     *
     */
    public class ImageAdapter extends BaseAdapter {
        /**
         * The adapter has no list of its own; its count and views come from imageViews at the
         * moment the gallery asks.
         */
        @Override
        public int getCount() {
            return imageViews.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the end yield a blank ImageView, so a gallery that asks for an index
            // after the list shrank gets an empty cell instead of an exception.
            return position < imageViews.size() ? imageViews.get(position) : new ImageView(context);
        }
    }

    /**
     * 商品大图列表 Gallery 的 Adapter.
     */
    public class LargeImageAdapter extends BaseAdapter {
        /**
         * Serves largeImageViews to the full-screen dialog's gallery with the same live-list
         * approach as ImageAdapter.
         */
        @Override
        public int getCount() {
            return largeImageViews.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Past the end of the list the recycled view passed in by the gallery is returned
            // unchanged.
            return largeImageViews.size() > position ? largeImageViews.get(position)
                    : convertView;
        }
    }

    /**
     * 获取商品评论好评率信息.
     */
    public class GoodsGoodRateTask extends AsyncTask<String, Integer, GoodsGoodRateJsonResult> {

        /**
         * Without a network the task cancels itself; no toast is shown, since the rating is a
         * secondary part of the page.
         */
        @Override
        protected void onPreExecute() {
            if (!SysUtil.isNetworkAvaliable(context)) {
                cancel(true);
            }
            super.onPreExecute();
        }

        protected GoodsGoodRateJsonResult doInBackground(String... params) {
            return initGoodsGoodRate();
        }

        @Override
        protected void onPostExecute(GoodsGoodRateJsonResult re) {
            if (re != null && re.isSucceed()) {
                goodsGoodRateHandler(re);
            }
        }
    }

    /**
     * Requests the rating summary with one sample comment (cmtNum=1) for the product's SPU and the
     * current SKU's cooperator. When spuPo or currentViewSkuPo is still null the dereference
     * throws, the catch returns null, and the task passes nothing on.
     */
    private GoodsGoodRateJsonResult initGoodsGoodRate() {
        GoodsGoodRateJsonResult result = null;
        String spuId, coopId;

        try {
            spuId = spuPo.getId();
            coopId = currentViewSkuPo.cooperatorId;
        } catch (Exception e) {
            return result;
        }

        StringBuilder goodsGoodRateUrl = new StringBuilder();
        // One comment is requested because the page shows only the first comment next to the
        // rating.
        int cmtNum = 1;
        goodsGoodRateUrl.append(app.getEnv().getServerUrl()).append("item/itemScore.xhtml" + "?").append("spuId=");
        goodsGoodRateUrl.append(spuId).append("&");
        goodsGoodRateUrl.append("coopId=").append(coopId).append("&");
        goodsGoodRateUrl.append("cmtNum=").append(cmtNum).append("&");
        goodsGoodRateUrl.append("uk=").append(getUk()).append("&");
        goodsGoodRateUrl.append("mk=").append(getMk()).append("&");
        goodsGoodRateUrl.append("pgid=").append(pgid).append("&");
        goodsGoodRateUrl.append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 2));

        result = new GoodsGoodRateJsonResult();
        JSONObject jsonObj = HttpUtils.downloadJsonByGet(this, goodsGoodRateUrl.toString());
        result.setJsonObj(jsonObj);
        // A reply that does not parse turns into null, which onPostExecute filters out.
        if (!result.parseJsonObj()) {
            result = null;
        }

        return result;
    }

    /**
     * 商品好评和评论回调函数.
     */
    protected void goodsGoodRateHandler(GoodsGoodRateJsonResult result) {
        // Values are stored only when the result carries a rating object; otherwise the fields
        // keep their earlier values and the labels below are refreshed from them.
        if (result != null) {
            GoodRatePo goodRatePo = result.goodRatePo;
            if (goodRatePo != null) {
                goodRate = goodRatePo.goodRate;
                totalCount = goodRatePo.totalCount;
                commentPo = goodRatePo.commentPo;
            }
        }

        // The total is formatted into the g_comment_total_count string resource, so the label
        // always reflects totalCount, including 0.
        goodsDetailsAction.setCommentLabel(String.format(getText(R.string.g_comment_total_count)
                .toString(), totalCount));
        // With no comments the rate text and marker are hidden but keep their space, while the
        // comment block is removed from the layout entirely.
        if (totalCount == 0) {
            goodsDetailsAction.findViewById(R.id.rate).setVisibility(View.INVISIBLE);
            goodsDetailsAction.findViewById(R.id.goodRatePost).setVisibility(View.INVISIBLE);
            goodsDetailsAction.findViewById(R.id.commentContentOutter).setVisibility(View.GONE);
        } else {
            goodsDetailsAction.setGoodRate(goodRate);
            goodsDetailsAction.findViewById(R.id.commentContentOutter).setVisibility(View.VISIBLE);
            goodsDetailsAction.setComment(commentPo);
        }
    }

    /**
     * 获取商品套装以及赠品信息.
     */
    public class GoodsCollocationTask extends AsyncTask<String, Integer, CollocationJsonResult> {

        /**
         * Bundle lookups need a network and a SKU with stock; without stock the bundle section is
         * hidden and the task cancels, so neither doInBackground nor onPostExecute runs.
         */
        @Override
        protected void onPreExecute() {
            if (!SysUtil.isNetworkAvaliable(context)) {
                cancel(true);
            }

            // Cancelling here means the request in initGoodsCollocation never dereferences a SKU
            // without a stock entry.
            if (!GoodConstant.existStock(currentViewSkuPo))
            {
                goodsDetailsCollocation.setVisibility(View.GONE);
                cancel(true);
            }
            super.onPreExecute();
        }

        protected CollocationJsonResult doInBackground(String... params) {
            return initGoodsCollocation();
        }

        /**
         * Any failure, including the null returned when the URL could not be built, hides the
         * bundle section rather than showing stale data.
         */
        protected void onPostExecute(CollocationJsonResult re) {
            if (re != null && re.isSucceed()) {
                goodsCollocationHandler(re);
            } else {
                goodsDetailsCollocation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the bundle request from the current SKU id, the warehouse of its first stock entry
     * and the region. A null SKU or an empty stock list throws while the URL is built, and the
     * method returns null.
     */
    private CollocationJsonResult initGoodsCollocation() {
        StringBuilder goodsCollocationUrl = new StringBuilder();
        CollocationJsonResult result = null;

        try {
            // 需要传入当前页面显示的商品SKU
            goodsCollocationUrl.append(app.getEnv().getServerUrl()).append("collocations/list.xhtml" + "?").append("sku="
                    + currentViewSkuPo.id).append("&").append("shid="
                    + currentViewSkuPo.stocks.get(0).houseId).append("&")
                    .append("rid=").append(areaId).append("&")
                    .append("uk=").append(getUk()).append("&")
                    .append("mk=").append(getMk()).append("&")
                    .append("pgid=").append(pgid).append("&")
                    .append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 4));

        } catch (Exception e) {
            return result;
        }

        // The download happens only after the URL is complete, so a failed build makes no network
        // call.
        JSONObject jsonObj = HttpUtils.downloadJsonByGet(this, goodsCollocationUrl.toString());
        result = new CollocationJsonResult();
        result.setJsonObj(jsonObj);
        if (!result.parseJsonObj()) {
            result = null;
        }

        return result;
    }

    /**
     * Called on the UI thread with a successful bundle and gift result; subclasses decide how the
     * section is shown.
     */
    protected abstract void goodsCollocationHandler(CollocationJsonResult result);

    /**
     * 商品加入购物车返回的回调函数.
     */
    private void addCartHandler(String re, CartListItem cartItem) {

        // re is null when no JSON came back, when errCode was missing or when the task had no cart
        // item; nothing is shown then.
        if (re != null) {
            if ("0".equals(re)) {

                // The global counter grows by the items plus the packages added, for example 2
                // items with 1 package add 3. The icon is then refreshed from that counter and
                // animated.
                CartCounter.count += cartItem.getNum()+cartItem.getPkgNum();

                // 刷新购物车图标上的数量
                cmdyNumView.refreshCart();
                cmdyNumView.swing();
            } else if ("2057".equals(re)) {
                showToast("购买超过限制");
            } else {
                showToast("库存不足");
            }
        }
    }

    /**
     * 商品加入购物车
     *
     */
    public class AddCartTask extends AsyncTask<String, Integer, String> {

        /**
         * The cart line to submit; doInBackground turns it into URL parameters through toHttpUrl.
         */
        protected CartListItem cartItem = null;

        public AddCartTask(CartListItem cartItem) {
            this.cartItem = cartItem;
        }

        @Override
        protected void onPreExecute() {
            // Three outcomes: no network gives a toast and cancels; a signed-in user (non-empty
            // uk) gets the fly-to-cart animation while the request runs; an anonymous user is sent
            // to login and the task cancels.
            if (!SysUtil.isNetworkAvaliable(context)) {
                showNetworkUnavailableToast(2000);
                cancel(true);
            } else if (!"".equals(getUk())) {
                loadAnimation();
            } else {
                toLogin();
                cancel(true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null when there is no cart item, no JSON reply or no errCode field, which
            // addCartHandler treats as nothing to report.
            String re = null;

            if (cartItem != null) {
                StringBuilder addCartUrl = new StringBuilder();
                addCartUrl.append(app.getEnv().getServerUrl());
                // Items with a bundle go to the activity cart endpoint; plain items go to the
                // ordinary endpoint with fa=1.
                if (cartItem.isWithCollocation()) {
                    addCartUrl.append("cart/addActCmdy.xhtml?");
                } else {
                    addCartUrl.append("cart/addCmdy.xhtml?").append("&fa=1");
                }

                // The cart item's own parameters are appended directly after the ptag value.
                addCartUrl.append("&uk=")
                        .append(getUk()).append("&")
                        .append("mk=").append(getMk()).append("&")
                        .append("pgid=").append(pgid).append("&")
                        .append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 5))
                        .append(cartItem.toHttpUrl());

                JSONObject jsonObj = HttpUtils.downloadJsonByGet(GoodsSubActivity.this, addCartUrl.toString());
                // A JSON reply without errCode leaves re null instead of failing the task.
                if (jsonObj != null) {
                    try {
                        re = jsonObj.getString("errCode");
                    } catch (JSONException e) {
                    }
                }
            }

            return re;
        }

        @Override
        public void onPostExecute(String re) {
            addCartHandler(re, cartItem);
            try {
                // dismissDialog throws when dialog 0 is not showing; the empty catch lets the task
                // finish either way.
                dismissDialog(0);
            } catch (Exception e) {
            }
        }

    }

    /**
     * 点击收藏,添加为收藏商品
     */
    public class AddFavoriteTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            // The same gate as adding to cart, except that a signed-in user sees the progress
            // dialog 0 instead of the animation.
            if (!SysUtil.isNetworkAvaliable(context)) {
                showNetworkUnavailableToast(2000);
                cancel(true);
            } else if (!"".equals(getUk())) {
                showDialog(0);
            } else {
                toLogin();
                cancel(true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // The result is null only if building the parameters throws, for example when
            // currentViewSkuPo is null; any reached request yields a code, with "-1" meaning no
            // usable reply.
            String re = null;

            String url = app.getEnv().getServerUrl() + "favorite/addFavorite.xhtml";
            List<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>(7);

            // Parameters travel as a POST form. The sale attribute is sent only when the current
            // SKU has a non-empty one.
            try {
                String uk = getUk();
                String mk = getMk();

                params2.add(new BasicNameValuePair("cid", itemCode));
                params2.add(new BasicNameValuePair("rid", areaId));

                if (!StringUtils.isEmpty(currentViewSkuPo.saleAttr)) {
                    params2.add(new BasicNameValuePair("sa", currentViewSkuPo.saleAttr));
                }

                params2.add(new BasicNameValuePair("uk", uk));
                params2.add(new BasicNameValuePair("mk", mk));
                params2.add(new BasicNameValuePair("pgid", pgid));
                params2.add(new BasicNameValuePair("ptag", PageIds.getPtag(sourcePgid, prePgid, iPgid, 7)));
            } catch (Exception e) {
                return re;
            }
            JSONObject jsonObj = HttpUtils.downloadJsonByPost(GoodsSubActivity.this, url, params2);
            // "-1" is preset so a reply lacking errCode reports failure, matching the case with no
            // JSON at all.
            if (jsonObj != null) {
                re = "-1";
                try {
                    re = jsonObj.getString("errCode");
                } catch (JSONException e) {
                }
            } else {
                re = "-1";
            }

            return re;
        }

        @Override
        public void onPostExecute(String re) {
            // "-1" asks the user to retry, "0" confirms the favorite, "7616" reports it already
            // exists, and any other code shows no toast; the dialog is dismissed in every case.
            if (re != null) {
                if ("-1".equals(re)) {
                    showToast("收藏失败, 请重试");
                } else if ("0".equals(re)) {
                    showToast("收藏成功");
                } else if ("7616".equals(re)) {
                    showToast("已经收藏");
                }
            }
            try {
                dismissDialog(0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 跳转到登陆
     */
    protected void toLogin() {
        // Used by the cart and favorite tasks when no uk is present; the task that called it has
        // already been cancelled.
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        // The login's result comes back to onActivityResult, which repeats the interrupted action.
        startActivityForResult(intent, com.qq.buy.pp.PPConstants.REQ_CODE_LOGIN);
    }

    @Override
    protected void onDestroy() {

        // A recommendation task still running is cancelled so its result is not applied to a
        // destroyed page.
        if (mGetRecomTask != null && mGetRecomTask.getStatus() != AsyncTask.Status.FINISHED) {
            mGetRecomTask.cancel(true);
            mGetRecomTask = null;
        }

        if (mGalleryAdapter != null) {
            mGalleryAdapter.destroy();
        }

        // The order is fixed: the placeholder bitmap is recycled, the view lists are emptied, then
        // the image loader and any registered resources are destroyed before the framework's own
        // teardown.
        recycleImage();
        initClear();
        recycle();
        super.onDestroy();
    }

    /**
     * 销毁图片
     */
    protected void recycleImage() {
        // The placeholder is recycled only once; the field is then cleared so initViews would
        // decode a new one.
        if (defaultDrawable != null) {
            Bitmap bitmap = defaultDrawable.getBitmap();
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            defaultDrawable = null;
        }
    }

    /**
     * 清理图片资源，清理完后，所有缓存中的图片将会被销毁
     */
    protected void recycle() {
        // The image loader is added at this point, so the loop destroys it along with every other
        // registered resource; null entries in the set are skipped.
        needRecycleResource.add(asyncImageLoader);
        for (IDestroy res : needRecycleResource) {
            if (res != null) {
                res.destroy();
            }
        }
    }

    /**
     * Shows the cached picture right away when the loader has one; otherwise the placeholder is
     * shown and the callback replaces it once the download delivers a drawable. A null drawable in
     * the callback leaves the placeholder in place.
     */
    protected void loadImage(String url, ImageView imageView) {

        Drawable cachedImage = asyncImageLoader.loadDrawable(url, imageView,
                new IImageLoadedCallBack() {
                    @Override
                    public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
                        if (imageDrawable != null) {
                            imageView.setImageDrawable(imageDrawable);
                        }
                    }
                });
        // defaultDrawable must already exist, which initViews ensures; called earlier, the view
        // would be cleared to no image until the download finishes.
        if (cachedImage == null) {
            imageView.setImageDrawable(defaultDrawable);
        } else {
            imageView.setImageDrawable(cachedImage);
        }
    }

    /**
     * Maps the user's picture quality setting to the small and large sizes in GoodConstant: 1
     * gives 60 and 320 pixels, 2 gives 120 and 320, 3 gives 200 and 400. Any other value leaves
     * the current sizes unchanged.
     */
    protected void setPicQuality() {
        int quality = Util.getPicQuality(this);
        // These are static fields, so the choice affects every page that reads GoodConstant
        // afterwards.
        switch (quality) {
            case 1:
                GoodConstant.SMALL_SIZE = "60x60";
                GoodConstant.LARGE_SIZE = "320x320";
                break;
            case 2:
                GoodConstant.SMALL_SIZE = "120x120";
                GoodConstant.LARGE_SIZE = "320x320";
                break;
            case 3:
                GoodConstant.SMALL_SIZE = "200x200";
                GoodConstant.LARGE_SIZE = "400x400";
                break;
        }
    }

    protected void initAreaId() {
        // The last region the user selected is preferred; when none is stored, the login module's
        // default region is used.
        areaId = LastSelectRegionIdStorageUtils.readFromSp(context);
        if (StringUtils.isEmpty(areaId)) {
            areaId = QQBuyLoginConstants.QQBUY_REGIONID_DEFAULT;
        }

        // Trimming keeps stray whitespace out of the query strings that use areaId.
        areaId = areaId.trim();
    }

    /**
     * Cancels a task that is pending or running; null and finished tasks are left alone.
     */
    protected void clearWorkTask(AsyncTask<?, ?, ?> workTask) {
        if (workTask == null) {
            return;
        }

        if (workTask.getStatus() != AsyncTask.Status.FINISHED) {
            workTask.cancel(true);
        }
    }

    /**
     * Created once from the view stub in setRecomList and reused on later calls.
     */
    protected LinearLayout mRecomLayout;
    /**
     * Opens the clicked recommendation; set each time a recommendation result is parsed.
     */
    protected View.OnClickListener mClickRecomListener;
    /**
     * Only the most recent recommendation task is kept here, so getRecommendation and onDestroy
     * can cancel it.
     */
    protected GetRecommendationTask mGetRecomTask;

    /**
     * Fills the horizontal recommendation strip with one card per entry. A null list changes
     * nothing, while an empty list clears an existing strip and adds no cards.
     */
    protected void setRecomList(List<RecommendationVo> recomList, View.OnClickListener listener) {
        if (recomList == null) {
            return;
        }
        // The first call inflates the view stub and shows the label. After inflation the stub
        // leaves the layout, so later calls reuse mRecomLayout and just remove the old cards.
        if (mRecomLayout == null) {
            View viewStub = findViewById(R.id.view_stub);
            View recomLabel = findViewById(R.id.recommend_label);

            // If the stub is missing on the first call, mRecomLayout stays null and the check
            // below returns without adding cards.
            if (viewStub != null) {
                ViewStub stub = (ViewStub) viewStub;
                View inflaterView = stub.inflate();

                mRecomLayout = (LinearLayout) inflaterView.findViewById(R.id.recommend_layout);

                recomLabel.setVisibility(View.VISIBLE);
            }
        } else {
            // Old cards are removed so a second result replaces the strip instead of adding to it.
            mRecomLayout.removeAllViews();
        }
        if (mRecomLayout == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (RecommendationVo recVo : recomList) {
            View view = inflater.inflate(R.layout.recommendation_cmdy_view, null);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A 30 pixel right margin separates the cards; the params are set after addView, so
            // they are the final layout params of each card.
            layoutParam.rightMargin = 30;

            TextView priceView = (TextView) view.findViewById(R.id.cmdyPriceTv);
            TextView titleView = (TextView) view.findViewById(R.id.cmdy_name);
            ImageView imgView = (ImageView) view.findViewById(R.id.cmdy_img);

            priceView.setText(Util.getCurrency(recVo.cmdyPrice));
            titleView.setText(recVo.cmdyName);

            loadImage(recVo.cmdyImageUrl, imgView);

            // The item code is stored as the tag so the shared click listener knows which product
            // to open.
            view.setTag(recVo.cmdyItemCode);

            view.setOnClickListener(listener);

            mRecomLayout.addView(view);

            view.setLayoutParams(layoutParam);

        }
        // 默认移动一个位置，表明可以滑动，并且当前默认的推荐商品数大于2个时移动
        if (recomList.size() > 2) {
            // With more than two cards the strip's parent is scrolled by the normal_mp dimension
            // plus 5 pixels, so a partly hidden card shows that the strip can scroll.
            View parentView = (View) mRecomLayout.getParent();
            final int normalMp = getResources().getDimensionPixelSize(R.dimen.normal_mp);
            parentView.scrollBy(normalMp + 5, 0);
        }
    }

    /**
     * Fetches recommendations off the UI thread and applies them in onPostExecute; the false
     * passed to the superclass is kept as given.
     */
    class GetRecommendationTask extends AsyncTaskWithProgress {

        public GetRecommendationTask() {
            super(GoodsSubActivity.this, false);
        }

        @Override
        protected Object doInBackground(Object... params) {
            JSONObject recomJson = null;

            // Exactly three parameters are required: item code, cooperator sub id and area id; any
            // other count returns null and onPostExecute adds nothing.
            if (params != null && params.length == 3) {
                StringBuilder recomUrl = new StringBuilder();
                recomUrl.append(app.getEnv().getServerUrl());
                recomUrl.append("item/listRecommends.xhtml");
                recomUrl.append("?itemCode=").append(params[0]);
                recomUrl.append("&coopSubId=").append(params[1]);
                recomUrl.append("&areaId=").append(params[2]);

                recomUrl.append("&mk=").append(getMk());
                recomUrl.append("&uk=").append(getUk());
                recomUrl.append("&pgid=").append(pgid);
                recomUrl.append("&pv=").append("0");

                recomJson = HttpUtils.downloadJsonByGet(GoodsSubActivity.this, recomUrl.toString());
            }

            return recomJson;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // The raw JSON is parsed on the UI thread; a parse failure or a missing list leaves
            // the strip as it was.
            if (result != null && result instanceof JSONObject) {
                JSONObject json = (JSONObject) result;
                RecommendationJsonResult jsonResult = new RecommendationJsonResult();
                jsonResult.setJsonObj(json);
                if (jsonResult.parseJsonObj()) {
                    List<RecommendationVo> list = jsonResult.recomVoList;
                    // A new listener is created for each parsed result and kept in
                    // mClickRecomListener before the cards are built with it.
                    mClickRecomListener = new ClickRecomListener();
                    if (list != null) {
                        setRecomList(list, mClickRecomListener);
                    }
                }
            }

        }
    }

    /**
     * Opens the detail page for a recommended product, using the item code stored in the card's
     * tag.
     */
    class ClickRecomListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Object tagObj = v.getTag();
            String itemCode = tagObj.toString();

            // A card for the product already shown does nothing, so the same page is not opened
            // again.
            if (itemCode != null && !itemCode.equals(GoodsSubActivity.this.itemCode)) {
                Intent intent = new Intent();
                intent.setClass(GoodsSubActivity.this, GoodsDetailsActivity.class);
                intent.putExtra("itemCode", itemCode);
                // keepSku false lets the new page pick a SKU with stock, and
                // FLAG_ACTIVITY_SINGLE_TOP reuses the details activity when it is already on top
                // of the stack.
                intent.putExtra("keepSku", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }

        }
    }

    /**
     * Starts a new recommendation fetch, first cancelling one that is still pending or running.
     */
    protected void getRecommendation(String itemCode, String coopSubId, String areaId) {
        if (mGetRecomTask != null && mGetRecomTask.getStatus() != AsyncTask.Status.FINISHED) {
            mGetRecomTask.cancel(true);
        }
        mGetRecomTask = new GetRecommendationTask();
        mGetRecomTask.execute(itemCode, coopSubId, areaId);
    }

    /*********************** 购物车动画 ***********************/
    protected void loadAnimation() {
        // Uses the first small picture; with no pictures there is no animation.
        if (!imageViews.isEmpty()) {
            ImageView picImageView = imageViews.get(0);

            picImageView.buildDrawingCache();
            Bitmap cacheBitmap = picImageView.getDrawingCache();

            if (cacheBitmap != null) {
                // The drawing cache is copied before destroyDrawingCache, so the animated view
                // keeps a bitmap of its own after the cache is released.
                Bitmap animBitmap = Bitmap.createBitmap(cacheBitmap);
                picImageView.destroyDrawingCache();

                itemImageView.setVisibility(View.VISIBLE);
                itemImageView.setImageBitmap(animBitmap);

                ViewGroup.LayoutParams params = itemImageView.getLayoutParams();
                // The animated copy is shown at 200 by 200 dp, changed in place on its existing
                // layout params.
                params.width = Util.dip2px(context, 200);
                params.height = Util.dip2px(context, 200);

                // The set runs a 500 ms move and then a 400 ms shrink that starts at 600 ms, about
                // one second in all, and it holds its final state through fillAfter.
                AnimationSet as = new AnimationSet(true);
                // 移动至购物车
                Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                        0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.3f,
                        Animation.RELATIVE_TO_PARENT, -0.35f);
                // The move goes from the start position to 30 percent of the parent's width right
                // and 35 percent of its height up, toward the cart icon in the header.
                translateAnimation.setDuration(500);
                translateAnimation.setInterpolator(new DecelerateInterpolator());
                translateAnimation.setFillAfter(true);
                as.addAnimation(translateAnimation);

                // 缩小至消失
                Animation scaleAnimation1 = new ScaleAnimation(1, 0, 1, 0,
                        Animation.ABSOLUTE,
                        getScreenWidth() / 2 + Util.dip2px(context, 100)
                                - Util.dip2px(context, 40),
                        Animation.ABSOLUTE, -(getScreenHeight() - Util.dip2px(context, 200))
                                + Util.dip2px(context, 50));
                // The shrink pivots at half the screen width plus 60 dp horizontally, and at minus
                // (screen height minus 200 dp) plus 50 dp vertically. Example: on an 800 pixel
                // tall screen where dip2px turns 200 into 400 and 50 into 100, the vertical pivot
                // is -(800 - 400) + 100 = -300.
                scaleAnimation1.setStartOffset(600);
                scaleAnimation1.setDuration(400);
                scaleAnimation1.setInterpolator(new AccelerateInterpolator());
                scaleAnimation1.setFillAfter(true);
                as.addAnimation(scaleAnimation1);

                // fillAfter on the set as well keeps the shrunken end state, so the image stays
                // invisible until unloadAnimation hides it and clears the animation.
                as.setFillAfter(true);

                itemImageView.startAnimation(as);
            }

        }
    }

    /**
     * Hides the flying image and drops the animation that fillAfter kept, so the next add to cart
     * starts from a clean view.
     */
    protected void unloadAnimation() {
        itemImageView.setVisibility(View.GONE);
        itemImageView.clearAnimation();
    }

    /**
     * Both sizes come from the default display's metrics in pixels, returned as float for the
     * pivot arithmetic in loadAnimation.
     */
    protected float getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    protected float getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * The first load of the page: without a network it shows a toast, cancels and closes the
     * activity; otherwise progress dialog 0 stays up until the result is handled.
     */
    public class GoodsDetailsTask extends AsyncTask<String, Integer, GoodsDetailsJsonResult> {

        @Override
        protected void onPreExecute() {
            if (!SysUtil.isNetworkAvaliable(context)) {
                showNetworkUnavailableToast(2000);
                cancel(true);
                // The page cannot show anything without details, so the activity is finished
                // rather than left empty.
                finish();
            }
            else
            {
                showDialog(0);
                super.onPreExecute();
            }
        }

        protected GoodsDetailsJsonResult doInBackground(String... params) {
            return initGoodsDetails();
        }

        @Override
        public void onPostExecute(GoodsDetailsJsonResult re) {
            // goodsDetailsHandler receives only successful results; on failure the dialog is
            // simply dismissed.
            if (null != re && re.isSucceed())
            {
                goodsDetailsHandler(re);
            }
            try {
                dismissDialog(0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reloads the same details while the page stays open and sends a success to
     * goodsDetailsRefreshHandler for a partial update.
     */
    public class GoodsDetailsRefreshTask extends AsyncTask<String, Integer, GoodsDetailsJsonResult> {

        @Override
        protected void onPreExecute() {
            // Unlike the first load, a missing network only cancels the reload with a toast and
            // leaves the current page as it is.
            super.onPreExecute();
            if (!SysUtil.isNetworkAvaliable(context)) {
                showNetworkUnavailableToast(2000);
                cancel(true);
            }
            else
            {
                showDialog(0);
            }
        }

        protected GoodsDetailsJsonResult doInBackground(String... params) {
            return initGoodsDetails();
        }

        @Override
        public void onPostExecute(GoodsDetailsJsonResult re) {
            // A failed reload leaves the shown data unchanged; dialog 0 is dismissed either way.
            if (null != re && re.isSucceed())
            {
                goodsDetailsRefreshHandler(re);
            }
            try {
                dismissDialog(0);
            } catch (Exception e) {
            }
        }
    }


}
