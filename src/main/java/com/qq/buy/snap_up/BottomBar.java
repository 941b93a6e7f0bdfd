/*
 * A bottom bar with a snap button, an address button and a guide button, where the snap button is
 * drawn from the status of the current Snap. updateSnapButton records the item and redraws the
 * button. An internal touch listener swaps between pressed and unpressed looks while the item is
 * active and swallows touches once it is over. Outside listeners for clicks, long clicks and
 * touches go to the child buttons, and the internal touch listener is chained ahead of any outside
 * one.
 */
package com.qq.buy.snap_up;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;

public class BottomBar extends LinearLayout {
    public static final int SNAP_READY = 1;
    public static final int SNAP_SHOPPING = 2;
    public static final int SNAP_OVER = 3;

    // visible to subclasses
    protected View.OnTouchListener curListener = null;
    protected int snapBtnReadyTextId = R.string.snap_up_long_click;
    protected int snapBtnClickedTextId = R.string.snap_up_release;
    protected int snapBtnUnstartTextId = R.string.snap_up_ready;
    protected int snapBtnOverTextId = R.string.snap_up_over;

    private TextView snapButton;
    private TextView addressButton;
    private TextView guideButton;

    private SnapListResult.Snap snap;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setGravity(Gravity.BOTTOM);
        this.setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.snap_up_bottombar_layout, this);

        snapButton = (TextView) findViewById(R.id.snap_up_btn);
        addressButton = (TextView) findViewById(R.id.snap_up_recv_address);
        guideButton = (TextView) findViewById(R.id.snap_up_guide);

        // create dummy snapitem to init button style
        SnapListResult.Snap tSnap = new SnapListResult.Snap();
        tSnap.currentStatus = SNAP_OVER;
        // This also stores the dummy as the current snap, so snap is non-null from here on and the
        // button starts disabled.
        updateSnapButton(tSnap);

        curListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consume = false;
                // Returning true once the item is over stops the button's click and long-click
                // handling; otherwise false lets them run after the look is updated.
                if (snap == null || snap.currentStatus == SNAP_OVER) {
                    consume = true;
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            onClickStateChanged(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            onClickStateChanged(false);
                            break;
                    }
                }
                return consume;
            }
        };
        snapButton.setOnTouchListener(curListener);
    }

    public void setBtnTextId(int unstart, int ready, int clicked, int over) {
        // A value of 0 or less keeps the current id, so setBtnTextId(0, id, 0, 0) replaces only
        // the ready text.
        if (unstart > 0) {
            snapBtnUnstartTextId = unstart;
        }
        if (ready > 0) {
            snapBtnReadyTextId = ready;
        }
        if (clicked > 0) {
            snapBtnClickedTextId = clicked;
        }
        if (over > 0) {
            snapBtnOverTextId = over;
        }
        updateSnapButton(snap); // re-draw according to state
    }

    // onClickStateChanged: update background and text based on current status
    private void onClickStateChanged(final boolean btnClicked) {
        int nextStateLabel = snapBtnUnstartTextId;
        int nextStateBg = R.drawable.snap_up_btn;
        // Status 1 shows the ready text; any other status, such as 2, falls back to the unstart
        // text. Pressing overrides both.
        if (snap != null && snap.currentStatus == SNAP_READY) {
            nextStateLabel = snapBtnReadyTextId;
        }
        if (btnClicked) {
            nextStateLabel = snapBtnClickedTextId;
            nextStateBg = R.drawable.snap_up_btn_pressed;
        }
        snapButton.setBackgroundResource(nextStateBg);
        snapButton.setText(nextStateLabel);
    }

    public void setOnLongClickSnapButtonListener(OnLongClickListener listener) {
        snapButton.setOnLongClickListener(listener);
    }

    /**
     * Overrides the layout's own method: the listener goes to the three buttons and not to the
     * bar, so it must tell them apart by view.
     */
    public void setOnClickListener(OnClickListener listener) {
        snapButton.setOnClickListener(listener);
        addressButton.setOnClickListener(listener);
        guideButton.setOnClickListener(listener);
    }

    // chain onTouchListener to make sure we will process it firstly
    public void setOnTouchSnapButtonListener(final OnTouchListener listener) {
        if (listener != null) {
            OnTouchListener newListener = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // The internal listener runs first, so the button look is updated before
                    // outside code sees the event; the outside listener is skipped when it is the
                    // internal one, so no listener runs twice.
                    if (curListener != null) {
                        curListener.onTouch(v, event);
                    }
                    if (curListener != listener) {
                        listener.onTouch(v, event);
                    }
                    // Both results are dropped and false is returned, so click and long-click
                    // handling still runs.
                    return false;
                }
            };
            snapButton.setOnTouchListener(newListener);
        }
    }

    public void setSnapButtonText(String str) {
        if (snapButton != null && str != null && str.length() > 0) {
            snapButton.setText(str);
        }
    }

    public void setGuideButtonText(String str) {
        if (guideButton != null && str != null && str.length() > 0) {
            guideButton.setText(str);
        }
    }

    public boolean isSnapOver() {
        return snap == null || snap.currentStatus == SNAP_OVER;
    }

    public void updateSnapButton(SnapListResult.Snap curSnapItem) {
        snap = curSnapItem;
        // The argument must not be null. Statuses 1 and 2 enable the button in its unpressed look;
        // any value other than 1, 2 or 3 leaves the button as it was, though the snap and tag are
        // still updated.
        switch (snap.currentStatus) {
            case SNAP_READY: // fall through
            case SNAP_SHOPPING:
                snapButton.setEnabled(true);
                onClickStateChanged(false);
                break;
            case SNAP_OVER:
                snapButton.setBackgroundResource(R.drawable.snap_up_btn_unable);
                snapButton.setText(snapBtnOverTextId);
                snapButton.setEnabled(false);
                break;
            default:
                break;
        }
        // Storing the snap as the button's tag lets click listeners read it from the view.
        snapButton.setTag(snap);
    }
}
