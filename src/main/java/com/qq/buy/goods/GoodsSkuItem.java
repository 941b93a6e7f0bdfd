/*
 * Builds one SKU attribute row: a title plus a wrapping set of option buttons, of which the user
 * picks one value, reported through an optional callback. initValues puts every button into a
 * primary wrap group. When that group reports an overflow index, the remaining buttons move into a
 * second group that starts hidden. The overflow also posts a message that reveals the arrow and
 * installs a row click listener that toggles the hidden group. The buttons list follows the
 * primary group's add order, so the overflow index applies to it directly.
 */
package com.qq.buy.goods;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.ui.ImageButton;
import com.qq.buy.common.ui.WrapViewGroup;
import com.qq.buy.goods.po.SkuItemPo;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.List;

public class GoodsSkuItem extends LinearLayout {

    private TextView skuItemTitle;
    private LinearLayout skuItemContent;
    public LinearLayout skuItemLL;
    /**
     * Text of the last selected option. It stays null until a button is clicked or setSelected
     * finds a match.
     */
    private String currentValue;

    /**
     * All option buttons in creation order, whichever wrap group currently holds them.
     */
    private List<ImageButton> buttons = new ArrayList<ImageButton>();

    private GoodsDetailsSkuCallBack callback;

    public ImageView arrowImg;

    /**
     * Holds overflowed buttons. It is created here but attached to the row only by initValues.
     */
    private WrapViewGroup wrapExtraViewGroup;

    public GoodsSkuItem(Context context) {
        super(context);
        init(context, null);
    }

    public GoodsSkuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        skuItemLL = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.goods_details_sku_item, this);
        skuItemTitle = (TextView) skuItemLL.findViewById(R.id.skuItemTitle);
        skuItemContent = (LinearLayout) skuItemLL.findViewById(R.id.skuItemContent);
        arrowImg = (ImageView) skuItemLL.findViewById(R.id.arrowImg);
        wrapExtraViewGroup = new WrapViewGroup(getContext());
        wrapExtraViewGroup.setVisibility(View.GONE);
    }

    public void initValues(String title, List<SkuItemPo> values) {
        skuItemTitle.setText(title);
        final WrapViewGroup wrapTwoViewGroup = new WrapViewGroup(getContext());
        skuItemContent.addView(wrapTwoViewGroup);
        skuItemContent.addView(wrapExtraViewGroup);
        wrapTwoViewGroup.setCallback(new WrapViewGroup.WrapViewGroupCallback() {

            @Override
            public void addExtentView(int beginIndex) {
                // Every button from beginIndex to the end moves to the extra group. With 5 buttons
                // and beginIndex 3, buttons 3 and 4 move; beginIndex 5 moves nothing and leaves
                // the arrow hidden.
                int size = buttons.size();
                if (beginIndex < size) {
                    for (int i = beginIndex; i < size; i++) {
                        ImageButton container = buttons.get(i);
                        wrapTwoViewGroup.removeView(container);
                        // A view that still has a parent cannot be added elsewhere (addView throws
                        // IllegalStateException), so any remaining parent is detached before the
                        // move.
                        if (container.getParent() != null) {
                            ViewParent viewParent = container.getParent();
                            if (viewParent instanceof ViewGroup) {
                                ((ViewGroup) viewParent).removeView(container);
                            }
                        }
                        wrapExtraViewGroup.addView(container);
                    }
                    handler.sendEmptyMessage(1);// 向主线程发送消息
                    // Installed on each overflow, replacing any earlier listener. The arrow points
                    // down while the extra group is collapsed and up while it is expanded.
                    skuItemLL.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (wrapExtraViewGroup.getVisibility() == View.VISIBLE) {
                                wrapExtraViewGroup.setVisibility(View.GONE);
                                arrowImg.setImageResource(R.drawable.sku_arrow_down);
                            } else if (wrapExtraViewGroup.getVisibility() == View.GONE) {
                                wrapExtraViewGroup.setVisibility(View.VISIBLE);
                                arrowImg.setImageResource(R.drawable.sku_arrow_up);
                            }
                        }
                    });
                }
            }
        });
        for (SkuItemPo sku : values) {
            ImageButton imageButton = new ImageButton(getContext());
            imageButton.setStateCount(3);
            imageButton.setImageResId(R.drawable.sku_prop);
            imageButton.setDownImageResId(R.drawable.sku_prop);
            imageButton.setSelectImageResId(R.drawable.sku_prop_select);

            imageButton.setText(sku.getDesc());
            imageButton.setMinimumWidth(Util.dip2px(getContext(), 40));

            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Util.dip2px(getContext(), 40));
            blp.setMargins(Util.dip2px(getContext(), 15), Util.dip2px(getContext(), 13), Util.dip2px(getContext(), 13), Util.dip2px(getContext(), 15));
            imageButton.setLayoutParams(blp);
            imageButton.setPadding(Util.dip2px(getContext(), 3), 0, Util.dip2px(getContext(), 3), 0);

            ((TextView) imageButton.findViewById(R.id.imagebuttonText)).setTextColor(getResources().getColor(R.color.edit_plus_label));
            imageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    final ImageButton b = (ImageButton) view;
                    // Clearing every button before selecting the clicked one keeps the choice
                    // single. currentValue is set before the callback runs, so the callback can
                    // read it through getSelectedInfo.
                    for (ImageButton button : buttons) {
                        button.select(false);
                    }
                    b.select(true);
                    currentValue = b.getText();
                    if (callback != null) {
                        callback.handler();
                    }
                }
            });

            buttons.add(imageButton);
            wrapTwoViewGroup.addView(imageButton);
        }
    }

    /**
     * Created without a Looper, so it is bound to the thread that constructs this view. Field
     * initializers run before the constructor body, so the handler exists before any overflow
     * posts to it.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            arrowImg.setVisibility(View.VISIBLE);
        }
    };

    public String getTitle() {
        return skuItemTitle.getText().toString();
    }

    public String getSelectedInfo() {
        // Produces "title:value", e.g. "Color:Red"; before any selection the value part reads
        // "null".
        return skuItemTitle.getText() + ":" + currentValue;
    }

    /**
     * Deselects all buttons, then reselects each button whose text equals value. With emulate
     * true, every non-matching button is hidden. If nothing matches, currentValue keeps its
     * previous value.
     */
    public void setSelected(String value, boolean emulate) {
        for (ImageButton button : buttons) {
            button.select(false);
            if (button.getText().equals(value)) {
                button.select(true);
                currentValue = value;
            } else {
                if (emulate) {
                    button.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setCallback(GoodsDetailsSkuCallBack callback) {
        this.callback = callback;
    }

}
