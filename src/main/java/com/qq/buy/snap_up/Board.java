/*
 * A gallery card for one flash-sale item: it inflates its layout into itself, fills in the title,
 * prices, discount and stock from a Snap, and runs a CountDown for that item. setSnap must be
 * called before tagToYellow, setStockNum or refresh, since they all read the stored snap. Status
 * changes flow from the CountDown into the snap, restyle the card, and are passed on to the
 * StatusChanged listener, which the owning gallery uses to update its shared status.
 */
package com.qq.buy.snap_up;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.text.DecimalFormat;

public class Board extends RelativeLayout {
    private TextView boardName;
    private TextView boardPrice;
    private TextView boardPriceLabel;
    private TextView marketPrice;
    private TextView discountTv;
    private TextView leftTv;
    private ImageView boardImg;
    private CountDown countDown;
    private LinearLayout tag;
    private Board.StatusChanged statusChanged;
    private SnapListResult.Snap snap;

    public Board(Context context) {
        super(context);
        init(context, null, 0);
    }

    public Board(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public Board(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Inflating with this view as the root makes the layout's children this card's own, so the
        // findViewById calls below resolve inside the card.
        LayoutInflater.from(context).inflate(R.layout.board_layout, this);
        countDown = (CountDown) findViewById(R.id.countDown);
        countDown.setSlo("秒");
        boardName = (TextView) findViewById(R.id.boardName);

        boardPrice = (TextView) findViewById(R.id.boardPrice);
        boardPriceLabel = (TextView) findViewById(R.id.boardPriceLabel);
        marketPrice = (TextView) findViewById(R.id.marketPrice);
        boardImg = (ImageView) findViewById(R.id.boardImg);
        discountTv = (TextView) findViewById(R.id.discountTv);
        leftTv = (TextView) findViewById(R.id.leftTv);
        tag = (LinearLayout) findViewById(R.id.tag);
    }

    public void setStatusChanged(StatusChanged statusChanged) {
        this.statusChanged = statusChanged;
    }

    public long getTime() {
        return countDown != null ? countDown.getTime() : 0;
    }

    public void setSnap(final SnapListResult.Snap snap) {
        this.snap = snap;
        // The handler is installed before the countdown starts, so any status the CountDown
        // reports after starting reaches this card.
        countDown.setCountDownHandler((new CountDown.CountDownHandler() {
            @Override
            public void handler(int status) {
                // The new status is written into the snap before the colour check reads it.
                Board.this.snap.currentStatus = status;
                tagToYellow();
                if (statusChanged != null) {
                    statusChanged.handler(Board.this.snap);
                }
            }
        }));
        countDown.setTimeAndStart(snap);
        boardName.setText(snap.title);
        boardPrice.setText(Util.getCurrency(snap.price));
        marketPrice.setText("市场价:" + Util.getCurrency(snap.marketPrice));
        if (StringUtils.isBlank(snap.ptg)) {
            boardPriceLabel.setText("秒杀价:");
        } else {
            boardPriceLabel.setText(snap.ptg + ":");
        }
        // If either price does not parse, the exception is swallowed and the discount text is
        // cleared.
        try {
            Double price = Double.parseDouble(snap.price);
            Double marketP = Double.parseDouble(snap.marketPrice);
            // The discount is in tenths: price 30 and market price 100 give 30 / 100 * 10 = 3.0,
            // shown as "折扣:3.0 折" because the pattern keeps one decimal and a trailing space.
            Double lowp = price / marketP * 10;
            DecimalFormat df=new DecimalFormat("#,##0.0 ");
            discountTv.setText("折扣:"+df.format(lowp)+"折");
        } catch (Exception e) {
            discountTv.setText("");
        }
        leftTv.setText("剩余:" + snap.inventory + "件");
        // This runs after the stock text is set, so an item already in status 3 ends up showing
        // zero stock rather than its inventory.
        tagToYellow();
    }

    public SnapListResult.Snap getSnap() {
        return snap;
    }

    public ImageView getBoardImg() {
        return boardImg;
    }

    public void tagToYellow() {
        // Status 3 is the value BottomBar names SNAP_OVER; this method only applies the ended
        // styling, and no branch restores the normal one.
        if (snap.currentStatus == 3) {
            tag.setBackgroundResource(R.drawable.tag_yellow);
            boardPriceLabel.setTextColor(getResources().getColor(R.color.label));
            boardPrice.setTextColor(getResources().getColor(R.color.label));
            leftTv.setText("剩余:0件");
        }
    }

    public void destroy() {
        if (countDown != null) {
            countDown.destroy();
        }
    }

    public void setStockNum(int currSkuItemNum) {
        // Zero stock ends the item at once: the status becomes 3, the countdown is stopped and the
        // listener is told, so a StatusChanged listener must already be set.
        if (currSkuItemNum == 0) {
            snap.currentStatus = 3;
            countDown.setEnd();
            statusChanged.handler(snap);
            tagToYellow();
        }
        leftTv.setText("剩余:" + currSkuItemNum + "件");
    }

    public void refresh() {
        // Restarts the countdown from the snap given to setSnap.
        countDown.setTimeAndStart(snap);
    }

    public void setClockPressCallBack(ClockPressCallBack clockPressCallBack) {
        countDown.setClockPressCallBack(clockPressCallBack);
    }

    public static interface StatusChanged {
        public void handler(SnapListResult.Snap snap);
    }
}
