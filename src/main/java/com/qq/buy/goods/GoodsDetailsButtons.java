/*
 * Custom RelativeLayout for a goods detail page that inflates a bar of action buttons and routes
 * their clicks. Callers push the item's data in through setters (share info, price, seller uin,
 * phone), and the click handlers later read it from fields. A phone tap opens the dialer with the
 * cleaned number. A uin tap starts a Tencent WPA conversation carrying a greeting, the title and
 * an item link. The favorite area gets its handler from setAddFavoriteListener, and the share area
 * is handed out by getShareButton; setters must run before the taps they feed, since fields start
 * empty, zero or null.
 */
package com.qq.buy.goods;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qq.buy.R;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;
import com.tencent.tauth.Tencent;

public class GoodsDetailsButtons extends RelativeLayout implements View.OnClickListener{

    public static final String CRLF = "\r\n";
    /**
     * Greeting that opens the message built in copyUin; it ends with CRLF so the title that
     * follows starts on its own line.
     */
    public static final String WPA_PRE_TIPS =
            "亲，你好，我正在看这个宝贝~~" + CRLF;

    /**
     * Ends with a slash because the item code is appended to it directly to form the shared link.
     */
    private static final String PP_URL = "http://auction1.paipai.com/";

    private RelativeLayout shareFun;
    private RelativeLayout favoriteFun;
    private RelativeLayout dialMobileFun;
    private RelativeLayout copyUinFun;

    private ImageView favoriteBtn;

    private String title = "";
    private String itemCode = "";
    private String imgUrl = "";
    private int price = 0;
    private String uin;
    private String mobilePhone;
    private String content;
    private Context context;

    public GoodsDetailsButtons(Context context) {
        super(context);
        init(context, null, null);
    }

    public GoodsDetailsButtons(Context context, AttributeSet attr) {
        super(context, attr);
        init(context, attr, null);
    }

    public GoodsDetailsButtons(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context, attr, defStyle);
    }

    /**
     * Shared by all constructors; attr and defStyle are accepted but not read. The layout is
     * inflated with this view as root, so the findViewById calls below search the inflated
     * buttons. Only the share, dial and copy-uin areas get this class as listener; the favorite
     * area gets its listener through setAddFavoriteListener.
     */
    private void init(Context context, Object attr, Object defStyle) {
        this.context = context;

        LayoutInflater mInflater = LayoutInflater.from(context);

        View v = mInflater.inflate(R.layout.goods_details_buttons, this);

        shareFun = (RelativeLayout) this.findViewById(R.id.shareFun);
        favoriteFun = (RelativeLayout) this.findViewById(R.id.favoriteFun);
        dialMobileFun = (RelativeLayout) this.findViewById(R.id.dialMobileFun);
        copyUinFun = (RelativeLayout) this.findViewById(R.id.copyUinFun);

        favoriteBtn = (ImageView) findViewById(R.id.favoriteBtn);

        shareFun.setOnClickListener(this);

        dialMobileFun.setOnClickListener(this);
        copyUinFun.setOnClickListener(this);
    }

    /**
     * 设置分享信息
     *
     * @param title
     * 宝贝名称
     * @param itemCode
     * 宝贝ID
     * @param imgUrl
     * 宝贝图片
     */
    public void setPPShareInfo(String title, String itemCode, String imgUrl) {
        this.title = title;
        this.itemCode = itemCode;
        this.imgUrl = imgUrl;
        // Share text is the quoted title line, a newline, then the prefix joined with the item
        // code; e.g. item code 123 makes the text end with the prefix followed by 123.
        StringBuilder shareContent = new StringBuilder();
        shareContent.append("拍拍卖的“"+title+"”不错").append("\n");
        shareContent.append(PP_URL).append(itemCode);

        content = shareContent.toString();
    }

    /**
     * Same as the three-argument form but leaves imgUrl untouched, so it keeps an earlier value or
     * the initial empty string.
     */
    public void setPPShareInfo(String title, String itemCode) {
        this.title = title;
        this.itemCode = itemCode;
        StringBuilder shareContent = new StringBuilder();
        shareContent.append("拍拍卖的“"+title+"”不错").append("\n");
        shareContent.append(PP_URL).append(itemCode);

        content = shareContent.toString();
    }

    /**
     * False when the item code or title is blank or the price is still 0, which it stays until
     * setPPSharePrice is called.
     */
    public boolean validParams() {
        if (StringUtils.isBlank(itemCode) ||StringUtils.isBlank(title) || price == 0) {
            return false;
        }
        return true;

    }

    public void setPPSharePrice(int price) {
        this.price = price;
    }

    public int getPrice() {
        return this.price;
    }

    public String getTitle() {
        return title;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setUin(String uin) {
        this.uin = uin;
    }

    public void setFavoriteBtnImage(int resId) {
        this.favoriteBtn.setImageResource(resId);
    }

    /**
     * Normalises the number and toggles the dial area: a null or empty input, or one that is empty
     * after cleaning, clears the field and hides the area; e.g. " 12-34 " becomes "1234" and the
     * area is shown.
     */
    public void setMobilePhone(String mobilePhone) {

        if (StringUtils.isEmpty(mobilePhone)) {
            // 隐藏
            this.mobilePhone = null;
            dialMobileFun.setVisibility(View.GONE);
            return;
        }

        // Only outer whitespace and dashes are removed; spaces inside the number remain.
        String tMobilePhone = mobilePhone.trim().replaceAll("-", "");
        if (StringUtils.isEmpty(tMobilePhone)) {
            this.mobilePhone = null;
            dialMobileFun.setVisibility(View.GONE);
        } else {
            this.mobilePhone = tMobilePhone;
            dialMobileFun.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the dial and copy-uin ids are handled; any other id does nothing here.
        switch(v.getId()) {
            case R.id.dialMobileFun:
                dialPhone();
                break;
            case R.id.copyUinFun:
                copyUin();
                break;
        }
    }

    private void goShare() {
        if (Util.isFastDoubleClick(1000L)) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        getContext().startActivity(Intent.createChooser(intent, "分享到")); // 选择分享
    }

    private void dialPhone() {
        // mobilePhone holds the cleaned number from setMobilePhone; the new-task flag allows
        // starting the dialer from a context that need not be an Activity.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobilePhone));
        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(dialIntent);
    }

    private void copyUin() {
        // Returns early when Util.isFastDoubleClick(1000L) reports a repeat tap, so one tap opens
        // one conversation.
        if (Util.isFastDoubleClick(1000L)) {
            return;
        }

        // Nothing happens without both a seller uin and an item code; the title is not checked.
        if (StringUtils.isNotBlank(uin) && StringUtils.isNotBlank(itemCode)) {

            StringBuilder msgSb = new StringBuilder();
            msgSb.append(WPA_PRE_TIPS);
            msgSb.append(title).append(CRLF);
            msgSb.append("http://item.wanggou.com/").append(itemCode);

            // The message is the greeting, the title on its own line, then the item link, handed
            // to the Tencent SDK with the stored context.
            Tencent.startWPAConversation(context, uin, msgSb.toString());
        }
    }

    /**
     * 设置收藏点击回调接口
     *
     * @param listener
     */
    public void setAddFavoriteListener(OnClickListener listener) {
        // A null listener is ignored, so this cannot clear a listener already set.
        if(favoriteFun != null && listener != null ) {
            favoriteFun.setOnClickListener(listener);
        }
    }

    /**
     * Lets the caller attach its own share handling to the share area.
     */
    public RelativeLayout getShareButton() {
        return shareFun;
    }
}
