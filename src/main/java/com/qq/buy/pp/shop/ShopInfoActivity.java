/*
 * Shows a screen of shop details: a header with logo, name, good-review rate and level icons,
 * basic shop facts, four ratings and an optional discount block. The data arrives either as a
 * parcelable ShopInfoResult in the intent or, when that is absent, is fetched by
 * GetShopInfoAsyncTask using the "shop_id" extra. Both paths end in handleResult, which fills the
 * views that setupViews found earlier. Tapping the favorite area runs AddFavoriteShopTask, which
 * sends a user with no key to the login screen and restarts itself once login returns OK. Tapping
 * the header or the shop entry opens ShopActivity for the same shop.
 */
package com.qq.buy.pp.shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.cond_discount.ShopDiscountHolder;
import com.qq.buy.cond_discount.ShopPromotion;
import com.qq.buy.cond_discount.discount.DiscountRule;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.PPConstants;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;
import com.tencent.tauth.Tencent;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

public class ShopInfoActivity extends SubActivity implements OnClickListener {
    /**
     * Intent extra key under which callers pass a parcelable ShopInfoResult.
     */
    public static String INTENT_SHOP_INFO = "intent_shop_info";

    private LinearLayout addFavLL;

    private View headView;
    private ImageView shopLogoView;
    private TextView shopNameView;
    private TextView shopGoodEvalRatioView;
    /**
     * Filled in setupViews from shop_level_1 to shop_level_5. addLevel makes only the first few of
     * them visible.
     */
    private ImageView[] shopLevel = new ImageView[5];

    private View basicView;
    private TextView shopIdView;
    private Button copyButton;
    private TextView shopLocView;
    private TextView shopItemsNumView;
    private TextView shopTimeView;
    private ImageView shopServiceIcon;

    private View totalEvalView;
    private View descMatchView;
    private View serviceAttiView;
    private View deliverySpeedView;
    private TextView shopEntry;
    // 商铺打折信息
    protected View mDiscountView;

    /**
     * Shop data on display. It is set from the intent in onCreate or by
     * GetShopInfoAsyncTask.onPostExecute, and stays null until one of them supplies it.
     */
    private ShopInfoResult result;

    /**
     * Set only when the intent carries no ShopInfoResult. The click handlers fall back to it while
     * result is still null.
     */
    private String shopIdFromIntent;

    private GetShopInfoAsyncTask mGetShopInfoAsyncTask;
    /**
     * Kept in a field so onDestroy can cancel the request if it is still running.
     */
    protected AsyncTask<String, Integer, String> mAddFavoriteShopTask;

    // 异步加载图标
    private AsyncImageLoader mImgLoader = new AsyncImageLoader(5, true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp_shop_more_info_layout);

        Intent intent = getIntent();
        result = (ShopInfoResult) intent.getParcelableExtra(INTENT_SHOP_INFO);

        // Views must be looked up before handleResult writes into them, so this runs first.
        setupViews();
        setupListeners();

        if (result != null) {
            handleResult();
        } else {
            shopIdFromIntent = intent.getStringExtra("shop_id");
            // With neither a result nor a shop id there is nothing to load, so the screen closes.
            if (StringUtils.isBlank(shopIdFromIntent)) {
                finish();
            } else {
                mGetShopInfoAsyncTask = new GetShopInfoAsyncTask();
                mGetShopInfoAsyncTask.execute(shopIdFromIntent);
            }
        }
    }

    /**
     * Requires result to be non-null, because the three handle methods read its fields without
     * checking.
     */
    private void handleResult() {
        handleHeadInfo();
        handleBasicInfo();
        handleEvalInfo();

        if (this.result != null) {
            ShopPromotion prom = this.result.shopProm;
            // The discount block is shown only when a promotion with a rule list exists. Otherwise
            // its ViewStub is never inflated.
            if (prom != null && prom.ruleList != null) {
                showDiscount(prom.ruleList, prom.activeTimeStr, prom.desc);
            }
        }
    }

    @Override
    protected boolean isSupportMenu() {
        return false;
    }

    private void setupViews() {
        initBackButton();

        headView = findViewById(R.id.head_info);
        shopLogoView = (ImageView) headView.findViewById(R.id.shop_logo);
        shopNameView = (TextView) headView.findViewById(R.id.shop_name);
        shopGoodEvalRatioView = (TextView) headView.findViewById(R.id.shop_good_eval_ratio);
        shopLevel[0] = (ImageView) headView.findViewById(R.id.shop_level_1);
        shopLevel[1] = (ImageView) headView.findViewById(R.id.shop_level_2);
        shopLevel[2] = (ImageView) headView.findViewById(R.id.shop_level_3);
        shopLevel[3] = (ImageView) headView.findViewById(R.id.shop_level_4);
        shopLevel[4] = (ImageView) headView.findViewById(R.id.shop_level_5);

        basicView = findViewById(R.id.basic_info);
        shopIdView = (TextView) basicView.findViewById(R.id.shop_id);
        copyButton = (Button) basicView.findViewById(R.id.shop_id_copy);
        shopLocView = (TextView) basicView.findViewById(R.id.shop_location);
        shopTimeView = (TextView) basicView.findViewById(R.id.shop_time);
        shopItemsNumView = (TextView) basicView.findViewById(R.id.shop_items_num);
        shopServiceIcon = (ImageView) basicView.findViewById(R.id.shop_service_icon);

        totalEvalView = findViewById(R.id.total_eval_img);
        descMatchView = findViewById(R.id.good_desc_match_img);
        serviceAttiView = findViewById(R.id.attitude_of_service_img);
        deliverySpeedView = findViewById(R.id.speed_of_delivery_img);
        addFavLL = (LinearLayout) findViewById(R.id.favoriteFun);
        shopEntry = (TextView) findViewById(R.id.shop_entry);
    }

    private void setupListeners() {
        addFavLL.setOnClickListener(this);
        headView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShopInfoActivity.this, ShopActivity.class);
                intent.putExtra("shop_id",
                        result != null ? result.shopId : shopIdFromIntent);
                // FLAG_ACTIVITY_CLEAR_TOP reuses a ShopActivity already in the task and finishes
                // the activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        shopEntry.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShopInfoActivity.this, ShopActivity.class);
                intent.putExtra("shop_id",
                        result != null ? result.shopId : shopIdFromIntent);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.favoriteFun:
                addFavShop();
                break;
            default:
                break;
        }
    }

    private void addFavShop() {
        if (!Util.isFastDoubleClick(1000)) {
            mAddFavoriteShopTask = new AddFavoriteShopTask().execute();
        }
    }

    @Override
    protected void onDestroy() {
        // Only a favorite request that has not finished is cancelled.
        if (null != mAddFavoriteShopTask
                && mAddFavoriteShopTask.getStatus() != Status.FINISHED) {
            mAddFavoriteShopTask.cancel(true);
            mAddFavoriteShopTask = null;
        }
        super.onDestroy();
    }

    class AddFavoriteShopTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            // Cancelling inside onPreExecute stops the task before doInBackground does useful
            // work, and AsyncTask then calls onCancelled instead of onPostExecute, so no dialog or
            // toast appears.
            if (!SysUtil.isNetworkAvaliable(ShopInfoActivity.this)) {
                showNetworkUnavailableToast(2000);
                this.cancel(true);
            } else {
                // An empty user key means the user is not logged in. The login screen is opened,
                // and onActivityResult starts a new task after a successful login.
                if (!"".equals(getUk())) {
                    showDialog(0);
                    super.onPreExecute();
                } else {
                    fav2Login();
                    this.cancel(true);
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // rstRet stays null when there is no shop id, and onPostExecute shows the failure
            // toast for that. Before the request it becomes "-1", so a failed download also counts
            // as a failure.
            String rstRet = null;
            String ret = "-1";
            if (null != result && !StringUtils.isEmpty(result.shopId)) {
                StringBuilder url = new StringBuilder();
                url.append(app.getEnv().getPpServerUrl()).append("fav/addFavShopApi.xhtml?");
                url.append("uk=").append(getUk());
                url.append("&mk=").append(getMk());
                url.append("&shopId=").append(result.shopId);
                url.append("&").append("pgid=").append(pgid);
                url.append("&pv=1");
                url.append("&").append("ptag=")
                        .append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));

                rstRet = ret;
                JSONObject jsonObj = HttpUtils.downloadJsonByGet(ShopInfoActivity.this,
                        url.toString());
                if (null != jsonObj) {
                    try {
                        JSONObject data = jsonObj.optJSONObject("data");
                        // Only the value "1" counts as success in onPostExecute.
                        ret = data.optString("ret", "-1");
                        rstRet = ret;
                    } catch (Exception e) {
                        // no "data" object: keep "-1"
                    }
                }
            }
            return rstRet;
        }

        @Override
        protected void onPostExecute(String ret) {
            // The progress dialog is removed on both success and failure.
            removeDialog(0);
            if (ret != null && "1".equals(ret)) {
                Util.showToastInCenter(ShopInfoActivity.this, getString(R.string.add_fav_shop_succ));
            } else {
                Util.showToastInCenter(ShopInfoActivity.this, getString(R.string.add_fav_fail));
            }
        }

    }

    private void handleHeadInfo() {
        // The logo loads asynchronously and a placeholder shows in the meantime; see
        // asyncLoadImage.
        asyncLoadImage(shopLogoView, result.shopLogoUrl);

        shopNameView.getPaint().setFakeBoldText(true);
        shopNameView.setText(result.shopName);
        shopGoodEvalRatioView.setText("好评率：" + result.goodEvalRate);

        addLevel(result.sellerLevelCount);
    }

    private void addServiceIcon(ImageView icon, String shopProperty) {
        // The icon changes only when the property string is longer than 58 characters and its
        // character at index 58 is '1'. Otherwise the layout's icon is kept.
        if (shopProperty.length() > 58 && shopProperty.charAt(58) == '1') {
            icon.setImageResource(R.drawable.pp_shop_info_mall2);
        }
    }

    private void addLevel(int levelCount) {
        int level = -1;
        int len = PPConstants.SHOP_LEVEL.length;
        // level is the index of the first SHOP_LEVEL threshold that is greater than levelCount, or
        // the array length when no threshold is greater.
        for (int i = 0; i < len; i++) {
            if (levelCount < PPConstants.SHOP_LEVEL[i]) {
                level = i;
                break;
            }
        }
        if (level == -1) {
            level = len;
        }

        // num picks the icon tier, one per five levels, and start is how many icons of that tier
        // to show, from 1 to 5. For example, level 7 gives num 2 and start 2, which is two
        // diamonds. Level 10 gives num 2 and start 0, which becomes 5, so five diamonds show.
        // Level 0 gives num 0, and no icon shows.
        int num = (level + 4) / 5;
        int start = level % 5;
        if (num > 0 && start == 0) {
            start = 5;
        }
        int imgResId = 0;
        switch (num) {
            case 1:
                imgResId = R.drawable.pp_shop_level_star;
                break;
            case 2:
                imgResId = R.drawable.pp_shop_level_diamond;
                break;
            case 3:
                imgResId = R.drawable.pp_shop_level_silvery_crown;
                break;
            case 4:
                imgResId = R.drawable.pp_shop_level_golden_crown;
                break;
            default:
                break;
        }
        // A num outside 1 to 4 leaves imgResId at 0, so no level icon is made visible.
        if (imgResId != 0) {
            for (int i = 0; i < start; i++) {
                shopLevel[i].setVisibility(View.VISIBLE);
                shopLevel[i].setImageResource(imgResId);
            }
        }
    }

    private void handleBasicInfo() {
        shopIdView.setText(result.shopId);
        // The button appears only for a non-blank shop id. A click starts a Tencent WPA
        // conversation with that id.
        if (!StringUtils.isBlank(result.shopId)) {
            copyButton.setVisibility(View.VISIBLE);
            copyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isNotBlank(result.shopId)) {
                        Tencent.startWPAConversation(ShopInfoActivity.this, result.shopId, "");
                    }
                }
            });
        }

        App app = (App) getApplicationContext();
        // The stored location code is turned into readable text by the app's address manager. A
        // blank result leaves the location view untouched.
        String loc = app.getPPAddrMgr().getAddressInChinese(result.sellerLocation);
        if (!StringUtils.isBlank(loc)) {
            shopLocView.setText("所在地: " + loc);
        }
        if (!StringUtils.isBlank(result.regTime)) {
            // Only the text before the first space is shown. When the string has no space, it is
            // shown whole.
            int index = result.regTime.indexOf(" ");
            if (index > -1 && index < result.regTime.length()) {
                shopTimeView.setText("创店时间: " + result.regTime.substring(0, index));
            } else {
                shopTimeView.setText("创店时间: " + result.regTime);
            }
        }

        shopItemsNumView.setText("商品数量: " + result.itemCountOnSale);
        // shopProperty is passed on as received, and addServiceIcon reads its length directly.
        addServiceIcon(shopServiceIcon, result.shopProperty);
    }

    private void handleEvalInfo() {
        handleFiveStarsRating(totalEvalView, result.totalEval);
        handleFiveStarsRating(descMatchView, result.goodDescriptionMatch);
        handleFiveStarsRating(serviceAttiView, result.attitudeOfService);
        handleFiveStarsRating(deliverySpeedView, result.speedOfDelivery);
    }

    /**
     * @param root
     * @param fiveStars
     *            格式XY实际评分为X(Y/10)
     */
    private void handleFiveStarsRating(View root, int fiveStars) {
        // For input XY, the first X stars are full, star X+1 shows a partial image for Y, and the
        // rest are empty. For example, 43 gives four full stars, a bar_3 fifth star and the text
        // "4.3". 40 gives four full stars, an empty fifth star and "4.0". 50 gives five full
        // stars. A negative value leaves the whole block untouched.
        if (null != root && fiveStars >= 0) {
            int stars = fiveStars / 10;
            int rest = fiveStars % 10;

            ImageView[] imgStar = new ImageView[] {
                    (ImageView) root.findViewById(R.id.star_1),
                    (ImageView) root.findViewById(R.id.star_2),
                    (ImageView) root.findViewById(R.id.star_3),
                    (ImageView) root.findViewById(R.id.star_4),
                    (ImageView) root.findViewById(R.id.star_5)
            };
            int i = 0;
            for (; i < stars; i++) {
                imgStar[i].setVisibility(View.VISIBLE);
                imgStar[i].setImageResource(R.drawable.pp_shop_rating_bar_10);
            }
            int imgResId = 0;
            switch (rest) {
                case 1:
                    imgResId = R.drawable.pp_shop_rating_bar_1;
                    break;
                case 2:
                    imgResId = R.drawable.pp_shop_rating_bar_2;
                    break;
                case 3:
                    imgResId = R.drawable.pp_shop_rating_bar_3;
                    break;
                case 4:
                    imgResId = R.drawable.pp_shop_rating_bar_4;
                    break;
                case 5:
                    imgResId = R.drawable.pp_shop_rating_bar_5;
                    break;
                case 6:
                    imgResId = R.drawable.pp_shop_rating_bar_6;
                    break;
                case 7:
                    imgResId = R.drawable.pp_shop_rating_bar_7;
                    break;
                case 8:
                    imgResId = R.drawable.pp_shop_rating_bar_8;
                    break;
                case 9:
                    imgResId = R.drawable.pp_shop_rating_bar_9;
                    break;
                default:
                    break;
            }
            // The partial image is placed only while a slot is left and Y is non-zero. The index
            // then moves past it so the empty-star loop starts after it.
            if (stars < 5 && imgResId != 0) {
                imgStar[i].setVisibility(View.VISIBLE);
                imgStar[i++].setImageResource(imgResId);
            }
            for (; i < 5; i++) {
                imgStar[i].setVisibility(View.VISIBLE);
                imgStar[i].setImageResource(R.drawable.pp_shop_rating_bar_0);
            }
            TextView poniView = (TextView) root.findViewById(R.id.eval_point);
            DecimalFormat df = new DecimalFormat("0.0");
            // The pattern "0.0" always shows one decimal, so 45 appears as "4.5".
            poniView.setText(df.format(fiveStars / 10.0));
        }
    }

    private class GetShopInfoAsyncTask extends AsyncTask<String, Void, ShopInfoResult> {
        @Override
        protected void onPreExecute() {
            // Without a network there is nothing to show, so the task is cancelled and the screen
            // closes.
            if (!SysUtil.isNetworkAvaliable(ShopInfoActivity.this)) {
                showNetworkUnavailableToast(2000);
                this.cancel(true);
                finish();
            } else {
                showDialog(0);
                super.onPreExecute();
            }
        }

        @Override
        protected ShopInfoResult doInBackground(String... params) {
            String sellerUin = params[0];
            ShopInfoResult result = new ShopInfoResult();
            String strParams = "shop/getShopInfo.xhtml?shopId=" + sellerUin
                    + "&uk=" + getUk() + "&mk=" + getMk() + "&pgid=" + pgid + "&pv=1&ptag="
                    + PageIds.getPtag(sourcePgid, prePgid, iPgid, 0);
            strParams += "&opt=1";
            String url = app.getEnv().getPpServerUrl() + strParams;

            JSONObject jsonObj = HttpUtils.downloadJsonByGet(ShopInfoActivity.this, url);
            result.setJsonObj(jsonObj);
            // A failed parse returns null, which sends onPostExecute to the error toast.
            if (!result.parseJsonObj()) {
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ShopInfoResult result) {
            // Both a parsed result and a successful status from isSucceed are needed before the
            // views are filled.
            if (result != null && result.isSucceed()) {
                ShopInfoActivity.this.result = result;
                if (ShopInfoActivity.this.result != null) {
                    handleResult();
                }
            } else {
                Toast.makeText(ShopInfoActivity.this, "网络异常，请重试！", 2000).show();
            }

            // The loading dialog is removed on both outcomes.
            removeDialog(0);
        }
    }

    protected void asyncLoadImage(ImageView imgView, String imgUrl) {
        // A drawable the loader already has is shown at once. Otherwise the loading placeholder is
        // shown, and the callback replaces it when the download finishes.
        Drawable drawableSmall = mImgLoader.loadDrawable(imgUrl,
                imgView, new IImageLoadedCallBack() {
                    @Override
                    public void imageLoaded(ImageView imgView, Drawable imgDrawable, String url) {
                        if (null != imgView && null != imgDrawable) {
                            imgView.setImageDrawable(imgDrawable);
                        }
                    }
                });
        if (null != drawableSmall) {
            imgView.setImageDrawable(drawableSmall);
        } else {
            imgView.setImageResource(R.drawable.loading100);
        }
    }

    /**
     * 显示打折信息
     */
    private void showDiscount(List<DiscountRule> list, String timeStr,
            String memoStr) {
        // The ViewStub is inflated only on the first call. The holder is stored as the view's tag
        // so later calls reuse it.
        if (mDiscountView == null) {
            ViewStub view = (ViewStub) findViewById(R.id.shop_discount_layout);
            mDiscountView = view.inflate();
            ShopDiscountHolder holder = new ShopDiscountHolder(mDiscountView);
            mDiscountView.setTag(holder);
        }

        ShopDiscountHolder holder = (ShopDiscountHolder) mDiscountView
                .getTag();
        holder.setRules(list, timeStr, memoStr);
    }

    /**
     * 当用户未登陆的时跳转至登陆界面
     */
    protected void fav2Login() {
        Intent loginIntent = new Intent();
        loginIntent.setClass(ShopInfoActivity.this, LoginActivity.class);
        // The same request code is checked in onActivityResult to resume adding the favorite.
        startActivityForResult(loginIntent, PPConstants.REQ_CODE_ADD_FAV_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 当为登陆页面返回，且returnCode==Activity.RESULT_OK时，表示登陆成功。
        if (resultCode == Activity.RESULT_OK && requestCode == PPConstants.REQ_CODE_ADD_FAV_LOGIN) {// 注意requestCode与之前值一致。
            // A new task instance is needed because an AsyncTask can be executed only once.
            mAddFavoriteShopTask = new AddFavoriteShopTask().execute();
        }
    }
}
