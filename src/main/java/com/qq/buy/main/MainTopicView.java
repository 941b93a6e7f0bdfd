/*
 * Shows one main topic beside two sub-topics, each with a title, a subtitle, optional text colors,
 * an image and an optional jump on tap. setUpViews inflates main_topic_item_layout and builds
 * three holders, one per block. setUpViewDatas fills the main block from the module itself and the
 * two sub blocks from the first two entries of subTopicModules. Further entries are ignored, and
 * blocks with no data keep whatever they showed before. An http image URL is loaded
 * asynchronously; any other value is read from assets/home.
 */
package com.qq.buy.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.IDestroy;
import com.qq.buy.main.po.MainTopicJsonResult;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;
import com.qq.buy.v2.common.model.V2CommonJumpListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * 首页专题控件，方便首页外呼，放在这里
 */
public class MainTopicView extends LinearLayout implements IDestroy{
 
    /**
     * Owned by this view and released in destroy.
     */
    protected AsyncImageLoader asyncImageLoader = new AsyncImageLoader(true);
    
    private Context            context;
    private TopicViewHolder    mainTopicViewHolder;
    private TopicViewHolder    subTopicOneViewHolder;
    private TopicViewHolder    subTopicTwoViewHolder;

    public MainTopicView(Context context) {
        this(context, null);
    }

    public MainTopicView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        setUpViews(context);

    }
    
    /**
     * Holds one topic block's outer view, which receives the jump click, plus its two texts and
     * its image.
     */
    protected class TopicViewHolder {
        public View      topicOuterView;
        public TextView  topicTitleTv;
        public TextView  topicSubTitleTv;
        public ImageView topicImageView;
    }
    private void setUpViews(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.main_topic_item_layout, this);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.search_bar_bg);
        // Children of the inflated layout share a total weight of 440 in the horizontal row.
        setWeightSum(440.0f);
        
        mainTopicViewHolder = new TopicViewHolder();
        mainTopicViewHolder.topicOuterView = view.findViewById(R.id.mainTopicOuter);
        mainTopicViewHolder.topicTitleTv = (TextView) view.findViewById(R.id.topicTitleTv);
        mainTopicViewHolder.topicSubTitleTv = (TextView) view.findViewById(R.id.topicSubTitleTv);
        mainTopicViewHolder.topicImageView = (ImageView) view.findViewById(R.id.topicImage);


        // Both sub blocks use the same child ids, so each lookup is scoped to its own outer view
        // to reach the right copy.
        View subTopicView = view.findViewById(R.id.subTopicOneOuter);
        subTopicOneViewHolder = new TopicViewHolder();
        subTopicOneViewHolder.topicOuterView = subTopicView;
        subTopicOneViewHolder.topicTitleTv = (TextView) subTopicView.findViewById(R.id.subTopicTitleTv);
        subTopicOneViewHolder.topicSubTitleTv = (TextView) subTopicView.findViewById(R.id.subTopicSubTitleTv);
        subTopicOneViewHolder.topicImageView = (ImageView) subTopicView.findViewById(R.id.subTopicImage);

        subTopicView = view.findViewById(R.id.subTopicTwoOuter);
        subTopicTwoViewHolder = new TopicViewHolder();
        subTopicTwoViewHolder.topicOuterView = subTopicView;
        subTopicTwoViewHolder.topicTitleTv = (TextView) subTopicView.findViewById(R.id.subTopicTitleTv);
        subTopicTwoViewHolder.topicSubTitleTv = (TextView) subTopicView.findViewById(R.id.subTopicSubTitleTv);
        subTopicTwoViewHolder.topicImageView = (ImageView) subTopicView.findViewById(R.id.subTopicImage);
    }

    public void setUpViewDatas(MainTopicJsonResult.MainTopicModule topicModule) {

        // A null module leaves every block as it was.
        if (topicModule != null) {

            // 初始化主专题
            setUpTopicItemView(mainTopicViewHolder, topicModule.title, topicModule.titleColor, topicModule.subTitle, topicModule.subTitleColor,
                    topicModule.imageUrl, topicModule.jump);

            // 初始化子专题
            if (topicModule.subTopicModules != null && topicModule.subTopicModules.size() > 0) {
                // Entry 0 fills the first sub block; a null entry leaves that block untouched.
                MainTopicJsonResult.MainSubTopicModule subTopicModule = topicModule.subTopicModules.get(0);

                if (subTopicModule != null) {
                    setUpTopicItemView(subTopicOneViewHolder, subTopicModule.title, subTopicModule.titleColor, subTopicModule.subTitle,
                            subTopicModule.subTitleColor, subTopicModule.imageUrl, subTopicModule.jump);

                }
            }

            // 初始化子专题
            if (topicModule.subTopicModules != null && topicModule.subTopicModules.size() > 1) {
                // Entry 1 fills the second sub block, and only when the list has at least two
                // entries.
                MainTopicJsonResult.MainSubTopicModule subTopicModule = topicModule.subTopicModules.get(1);

                if (subTopicModule != null) {
                    setUpTopicItemView(subTopicTwoViewHolder, subTopicModule.title, subTopicModule.titleColor, subTopicModule.subTitle,
                            subTopicModule.subTitleColor, subTopicModule.imageUrl, subTopicModule.jump);
                }
            }
        }
    }

    private void setUpTopicItemView(TopicViewHolder topicViewHolder, String title, String titleColor, String subTitle, String subTitleColor, String imageUrl, String jump){
        // 标题
        topicViewHolder.topicTitleTv.setText(title);
        setTextViewColor(topicViewHolder.topicTitleTv, titleColor);

        // 副标题
        topicViewHolder.topicSubTitleTv.setText(subTitle);
        setTextViewColor(topicViewHolder.topicSubTitleTv, subTitleColor);

        // 设置图片
        setImage(imageUrl, topicViewHolder.topicImageView);

        // A blank jump sets no listener, so any listener set by an earlier call stays in place.
        if (!StringUtils.isBlank(jump)) {
            topicViewHolder.topicOuterView.setOnClickListener(new V2CommonJumpListener(context, jump));
        }
    }

    private void setTextViewColor(TextView textView, String colorStr) {
        // The raw string goes through Util.parseColorString. A blank result leaves the TextView's
        // current color unchanged.
        String formatColorStr = Util.parseColorString(colorStr);
        if (!StringUtils.isBlank(formatColorStr)) {
            textView.setTextColor(Color.parseColor(formatColorStr));
        }
    }

    protected void setImage(String url, ImageView imageView) {

        // Only a non-blank value starting with "http" goes to the async loader; anything else is
        // opened as a file under assets/home.
        if (!StringUtils.isBlank(url) && url.startsWith("http")) {
            loadImage(url, imageView);
        } else {
            // 非网络地址从assets/home目录读取
            InputStream is = null;
            try {
                is = getContext().getAssets().open("home/" + url);
                Drawable d = Drawable.createFromStream(is, "");
                imageView.setImageDrawable(d);
            } catch (IOException e1) {
                // A missing asset is printed and the image is left as it was.
                e1.printStackTrace();
            } finally {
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
        // A non-null return is set at once; a drawable delivered later is set in the callback.
        // Unlike the item view, no resizing follows.
        Drawable drawable = asyncImageLoader.loadDrawable(imageUrl, imageView, new IImageLoadedCallBack() {

            @Override
            public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {

                if (imageDrawable != null) {
                    imageView.setImageDrawable(imageDrawable);
                }
            }
        });

        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    @Override
    public void destroy() {
        if (asyncImageLoader != null) {
            asyncImageLoader.destroy();
        }
    }

}
