/*
 * RelativeLayout that keeps the screen on and places its children by their tags rather than by
 * layout rules. The child tagged "tree" fills the view, and its measured height becomes
 * contentHeight. Every fruit and plus sign is placed relative to the base row contentHeight * 484
 * / 687, with sizes and offsets in fractions of the screen width. Fruits are squares of
 * screenWidth / 6 and get an extra int tag under R.id.giftIV.
 */
package com.qq.buy.shaketree;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.qq.buy.R;
import com.qq.buy.util.Util;

public class ShakeTreeView extends RelativeLayout {

    // 屏幕宽度
    private int screenWidth;

    // 摇钱树的内容区域的高度（值图片等比自适应后的位图高度）
    private int contentHeight;

    public ShakeTreeView(Context context) {
        super(context);
        init();
    }

    public ShakeTreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setKeepScreenOn(true);
        this.screenWidth = Util.getScreenWidth(((Activity)this.getContext()).getWindowManager());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        for (int i = 0; i < this.getChildCount(); i++) {
            View view = this.getChildAt(i);

            Object tagObj = view.getTag();

            // Stops at the first untagged child, so any children after it are not laid out here.
            if (tagObj == null) {
                break;
            }

            String tag = tagObj.toString();

            // 整个摇钱树的背景
            if ("tree".equals(tag)) {
                view.layout(0, 0, r, b);
                contentHeight = view.getMeasuredHeight();
            }

            // 果实，各自按位置排列
            else if (tag.contains("gift")) {
                if (tag.contains("gift0")) {
                    //水平方向上的中点，向左边移动果实宽度的一半
                    int lStart = screenWidth / 2 - screenWidth / 12;
                    // Example with screenWidth 720 and contentHeight 1374: the base row is 968, so
                    // gift0 spans left 300 to 420 and top 428 to 548.
                    int tStart = (contentHeight * 484/ 687) - screenWidth * 3 / 4;
                    view.layout(lStart, tStart, lStart + screenWidth / 6, tStart + screenWidth / 6);
                    // The R.id.giftIV tag equals, up to integer rounding, the distance from the
                    // fruit's vertical centre down to the base row: 540 - 60 = 480, which matches
                    // centre 488 against row 968.
                    view.setTag(R.id.giftIV,(screenWidth * 3 / 4-screenWidth / 12));
                }

                else if (tag.contains("gift1")) {
                    //水平方向上移动
                    int lStart = screenWidth / 4;
                    // The second row sits one fruit height (screenWidth / 6) lower, so its tag
                    // drops to screenWidth / 2.
                    int tStart = (contentHeight * 484 / 687) - screenWidth * 3 / 4 + screenWidth / 6;;
                    view.layout(lStart, tStart, lStart + screenWidth / 6, tStart + screenWidth / 6);
                    view.setTag(R.id.giftIV,(screenWidth * 1 / 2 ));
                }
                else if (tag.contains("gift2")) {
                    //水平方向上移动
                    int lStart = screenWidth / 4 + screenWidth / 3;
                    int tStart = (contentHeight * 484/ 687) - screenWidth * 3 / 4 + screenWidth / 6;;
                    view.layout(lStart, tStart, lStart + screenWidth / 6, tStart + screenWidth / 6);
                    view.setTag(R.id.giftIV, (screenWidth * 1 / 2 ));
                }
                else if (tag.contains("gift3")) {
                    int lStart = screenWidth / 4-screenWidth / 12;
                    // Third row, screenWidth / 3 below the first, with tag screenWidth / 3.
                    int tStart = (contentHeight * 484 / 687) - screenWidth * 3 / 4 + screenWidth / 3;
                    view.layout(lStart, tStart, lStart + screenWidth / 6, tStart + screenWidth / 6);
                    view.setTag(R.id.giftIV, (screenWidth / 3 ));
                }
                else if (tag.contains("gift4")) {
                    int lStart = screenWidth / 2-screenWidth / 12;
                    int tStart = ((contentHeight * 484/ 687) - screenWidth * 3 / 4 + screenWidth / 3);;
                    view.layout(lStart, tStart, lStart + screenWidth / 6, tStart + screenWidth / 6);
                    view.setTag(R.id.giftIV, screenWidth / 3);
                }
                else if (tag.contains("gift5")) {
                    // Right-aligned with a screenWidth / 8 margin: 720 - 90 - 120 = 510 on a
                    // 720-pixel screen.
                    int lStart = screenWidth - screenWidth / 8 - screenWidth / 6;
                    int tStart = ((contentHeight * 484/ 687) - screenWidth * 3 / 4 + screenWidth / 3);
                    view.layout(lStart, tStart, lStart + screenWidth / 6, tStart + screenWidth / 6);
                    view.setTag(R.id.giftIV, (screenWidth / 3 ));
                }
            }
            // 加号
            else if ("plus0".equals(tag)) {
                //水平方向上的中点，向左边移动
                int lStart = screenWidth / 2 - screenWidth / 12;
                //是相对于contentHeight那个位置。
                int tStart = (contentHeight * 484 / 687) ;
                // Plus signs keep their measured size. plus0 tops the base row, while plus1 sits
                // screenWidth / 10 below it and screenWidth / 10 left of centre.
                view.layout(lStart, tStart, lStart + view.getMeasuredWidth() , tStart + view.getMeasuredHeight());
            }

            // 加号
            else if ("plus1".equals(tag)) {
                //水平方向上的中点，向左边移动
                int lStart = screenWidth / 2 - screenWidth / 10;
                //是相对于contentHeight那个位置。
                int tStart = (contentHeight * 484 / 687)+screenWidth/10;

                view.layout(lStart, tStart, lStart + view.getMeasuredWidth() , tStart + view.getMeasuredHeight());
            }
        }
    }

}
