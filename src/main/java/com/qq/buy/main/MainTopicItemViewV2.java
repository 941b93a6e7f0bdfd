/*
 * Shows one home-page topic item: image, description, product name, price and comment count, all
 * inflated from main_topic_item2 into this view. SetData stores the item that the click handlers
 * read, so it must run before any click. Taps on the image or name open a search jump for asset
 * items and the goods detail screen otherwise. Taps on the comment area open a search jump or the
 * comments screen. An http image URL is loaded asynchronously and resizes the layout once it
 * arrives; any other value is read from assets/home.
 */
package com.qq.buy.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.common.IDestroy;
import com.qq.buy.pp.commom.model.CommonJumpUtils;
import com.qq.buy.pp.goods.PPGoodsDetailsCommentsActivity;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * 首页专辑控件，方便首页外呼，放在这里
 */
public class MainTopicItemViewV2 extends LinearLayout implements IDestroy, View.OnClickListener {
    /**
     * Owned by this view and released in destroy.
     */
    protected AsyncImageLoader asyncImageLoader = new AsyncImageLoader(true);
    private Context             context;
    TopicViewHolder             holder;
    MainTopicInfo.MainTopicItemInfo topic;
    /**
     * Optional; only the goods-detail path in onClick reports through it.
     */
    IClickReport                clickReportListener;

    public MainTopicItemViewV2(Context context) {
        this(context, null);
    }

    public MainTopicItemViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setUpViews(context);
        // Image and name share onClick(this); the comment area has its own handler below.
        holder.topicImageView.setOnClickListener(this);
        holder.itemNameView.setOnClickListener(this);
        holder.commentLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Util.isFastDoubleClick(1000)) {
                    // Asset items with a non-empty itemCode go to the "search" jump with that
                    // code. This reads topic, so SetData must have been called.
                    if (MainTopicItemViewV2.this.topic.isAsset == 1 && MainTopicItemViewV2.this.topic.itemCode != null
                            && MainTopicItemViewV2.this.topic.itemCode.length() > 0) {
                        CommonJumpUtils.goActivity(MainTopicItemViewV2.this.context, "search",
                                MainTopicItemViewV2.this.topic.itemCode);
                    }else if (!StringUtils.isBlank(MainTopicItemViewV2.this.topic.itemCode)){
                        Intent intent = new Intent();
                        intent.setClass(MainTopicItemViewV2.this.context, PPGoodsDetailsCommentsActivity.class);
                        intent.putExtra("itemCode", MainTopicItemViewV2.this.topic.itemCode);
                        intent.putExtra("sellerUin", ""+MainTopicItemViewV2.this.topic.sellerUin);
                        ((BaseActivity) context).startActivity(intent);

                    }
                }
               
            }
        });
    }

    /**
     * Fills every text and the image from value. The price goes through Util.getCurrency, and the
     * comment count is shown as its decimal string.
     */
    public void SetData(MainTopicInfo.MainTopicItemInfo value) {
        this.topic = value;

        holder.favorTitleView.setText(topic.favorTitle);
        holder.itemNameView.setText(topic.itemName);
        holder.priceView.setText(Util.getCurrency(topic.price));
        holder.commentCountView.setText("" + topic.commentCount);
        setImage(topic.imgsrc, holder.topicImageView);

        // Asset items hide the price, the comment area and the divider line.
        if (this.topic.isAsset == 1) {
            holder.priceView.setVisibility(View.GONE);
            holder.commentLayout.setVisibility(View.GONE);
            holder.line.setVisibility(View.GONE);
        } 
    }

    protected class TopicViewHolder {
        public TextView  favorTitleView;
        public TextView  itemNameView;
        public TextView  priceView;
        public TextView  commentCountView;
        public ImageView topicImageView;
        public View      commentLayout;
        // 横向细线
        public View      line;
    }

    private void setUpViews(Context context) {
        // Inflating with this as root attaches the layout to this view, so v is this view.
        View v = LayoutInflater.from(context).inflate(R.layout.main_topic_item2, this);

        holder = new TopicViewHolder();
        holder.topicImageView = (ImageView) v.findViewById(R.id.topicImage);
        holder.favorTitleView = (TextView) v.findViewById(R.id.favorTitle);
        holder.itemNameView = (TextView) v.findViewById(R.id.itemName);
        holder.priceView = (TextView) v.findViewById(R.id.price);
        holder.commentCountView = (TextView) v.findViewById(R.id.commentCount);
        holder.commentLayout = v.findViewById(R.id.commentLayout);
        holder.line = v.findViewById(R.id.line);
    }

    /**
     * Makes the image a square half the screen width and matches the description block and its
     * parent to that height. For example, a 1080px-wide screen gives a 540×540 image and 540px
     * heights. The parent of topicDes must be a LinearLayout, or the cast fails.
     */
    public void setImageHeight() {
        ViewGroup.LayoutParams para = holder.topicImageView.getLayoutParams();
        int width = context.getResources().getDisplayMetrics().widthPixels;
        para.height = width / 2;
        para.width = width / 2;
        holder.topicImageView.setLayoutParams(para);

        RelativeLayout topicDes = (RelativeLayout) findViewById(R.id.topicDes);
        ViewGroup.LayoutParams para1 = topicDes.getLayoutParams();
        para1.height = para.height;
        topicDes.setLayoutParams(para1);

        LinearLayout parent = (LinearLayout) topicDes.getParent();
        ViewGroup.LayoutParams para2 = parent.getLayoutParams();
        para2.height = para1.height;
        parent.setLayoutParams(para2);

    }

    @Override
    public void onClick(View arg0) {

        if (!Util.isFastDoubleClick(1000)) {// 防止点击过快，进入多页
            // A blank itemCode makes the tap do nothing.
            if (!StringUtils.isBlank(topic.itemCode)) {

                if (this.topic.isAsset == 1 && this.topic.itemCode != null && this.topic.itemCode.length() > 0) {
                    CommonJumpUtils.goActivity(this.context, "search", this.topic.itemCode);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(context, V2GoodsDetailActivity.class);
                    intent.putExtra("itemCode", this.topic.itemCode);

                    // The dap click data is reported before the detail screen starts.
                    if (clickReportListener != null) {
                        clickReportListener.report(this.topic.dap);
                    }

                    ((BaseActivity) context).startActivity(intent);
                }

            }
        }
    }

    protected void setImage(String url, ImageView imageView) {

        // Only a non-blank value starting with "http" is fetched over the network; anything else
        // is treated as a file name under assets/home.
        if (!StringUtils.isBlank(url) && url.startsWith("http")) {
            loadImage(url, imageView);
        } else {
            // 非网络地址从assets/home目录读取
            InputStream is = null;
            try {
                is = getContext().getAssets().open("home/" + url);
                // A failed open throws IOException, which is printed; the ImageView is then left
                // unchanged.
                Drawable d = Drawable.createFromStream(is, "");
                imageView.setImageDrawable(d);
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                // Errors while closing the stream are ignored.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e2) {

                }
            }

        }
    }

    protected void loadImage(String imageUrl, ImageView imageView) {
        // A non-null return is applied at once below; a drawable delivered later arrives through
        // the callback. Both paths resize the layout after setting the image.
        Drawable drawable = asyncImageLoader.loadDrawable(imageUrl, imageView, new IImageLoadedCallBack() {

            @Override
            public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {

                if (imageDrawable != null) {
                    imageView.setImageDrawable(imageDrawable);
                    MainTopicItemViewV2.this.setImageHeight();

                }
            }
        });

        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            MainTopicItemViewV2.this.setImageHeight();
        }
    }

    @Override
    public void destroy() {
        if (asyncImageLoader != null) {
            asyncImageLoader.destroy();
        }
    }

    public void setReportListener(IClickReport listener) {
        clickReportListener = listener;
    }

}
