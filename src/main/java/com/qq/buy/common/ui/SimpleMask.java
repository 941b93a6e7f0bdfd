/*
 * Translucent dark overlay that covers the part of a parent layout lying on one side of a given
 * view. show and hide switch it instantly, while slideIn and slideOut animate a TranslateAnimation
 * measured in the overlay's own size. The constructor sizes the overlay from the view's and
 * parent's current bounds, pins it to the matching parent edge and adds it to the parent. Each
 * call that changes state notifies StateChangedListeners, at once for show and hide and at
 * animation end for slides; isOn is true for SHOWN or SLIDED_IN.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.common.ui.adapter.AnimationListenerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SimpleMask extends TextView {
    public static final int STATE_SHOWN = 1;
    public static final int STATE_HIDDEN = 2;
    public static final int STATE_SLIDED_IN = 3;
    public static final int STATE_SLIDED_OUT = 4;
    public static final int DIRECTION_BELOW = 1;
    public static final int DIRECTION_ABOVE = 2;
    public static final int DIRECTION_LEFT = 3;
    public static final int DIRECTION_RIGHT = 4;
    public static final int DEFAULT_ANIM_DURATION = 300;

    private int direction = DIRECTION_BELOW;
    /**
     * 0 means the mask has never been shown or hidden; show and slideIn both treat it as off.
     */
    private int state = 0;
    private int duration = DEFAULT_ANIM_DURATION;
    private List<StateChangedListener> listeners = new ArrayList<StateChangedListener>();

    public SimpleMask(Context context, View relatedView, int direction,
            boolean isClickToHide) {
        super(context);

        this.direction = direction;
        // Sizes come from the current layout, so the related view must already be laid out inside
        // a ViewGroup parent; before layout these bounds are 0.
        ViewGroup parent = ((ViewGroup) relatedView.getParent());

        switch (direction) {
        case DIRECTION_BELOW:
            setWidth(parent.getWidth());
            // Below: a parent height of 1280 and a related-view bottom of 100 give a 1180 px mask,
            // pinned to the parent bottom so it fills the space under the view.
            setHeight(parent.getHeight() - relatedView.getBottom());
            break;
        case DIRECTION_ABOVE:
            setWidth(parent.getWidth());
            setHeight(relatedView.getTop());
            break;
        case DIRECTION_LEFT:
            setWidth(relatedView.getLeft());
            setHeight(parent.getHeight());
            break;
        case DIRECTION_RIGHT:
            setWidth(parent.getWidth() - relatedView.getRight());
            setHeight(parent.getHeight());
            break;
        }

        // Alpha 230 of 255 gives a mostly opaque dark grey.
        setBackgroundColor(Color.argb(230, 62, 62, 62));
        // Starts INVISIBLE; show sets VISIBLE, and so do the already-on branches of show and
        // slideIn.
        setVisibility(View.INVISIBLE);

        // WRAP_CONTENT plus a single parent-edge rule; the fixed width and height set above decide
        // the actual size.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        switch (direction) {
        case DIRECTION_BELOW:
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            break;
        case DIRECTION_ABOVE:
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            break;
        case DIRECTION_LEFT:
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            break;
        case DIRECTION_RIGHT:
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            break;
        }
        setLayoutParams(lp);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v instanceof SimpleMask) {
                    // A tap reverses the mask the way it was turned on: instant hide after show,
                    // slide-out after slideIn.
                    if (isClickToHide) {
                        if (getState() == STATE_SHOWN)
                            SimpleMask.this.hide();
                        else if (getState() == STATE_SLIDED_IN) {
                            SimpleMask.this.slideOut();
                        }
                    }
                }
            }
        });

        // Added last, so it comes after the related view in the parent's child order and draws
        // over earlier children.
        parent.addView(this);
    }

    public void addViewOnMask(View viewToAdd) {
        // Moves the view from its current parent into the mask's parent, after the mask, so it
        // draws above the mask; the view must already have a parent.
        if (viewToAdd != null) {
            ((ViewGroup) viewToAdd.getParent()).removeView(viewToAdd);
            ((ViewGroup) SimpleMask.this.getParent()).addView(viewToAdd);
        }
    }

    public void show() {
        // When already on, no event fires and only visibility is restored; a mask in SLIDED_IN
        // stays in SLIDED_IN.
        if (state != STATE_SHOWN && state != STATE_SLIDED_IN) {
            state = STATE_SHOWN;
            setVisibility(View.VISIBLE);
            fireStateChangeEvent(state);
        } else if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        // Same rule as show: when already off, no event fires and only visibility is forced to
        // GONE.
        if (state != STATE_HIDDEN && state != STATE_SLIDED_OUT) {
            state = STATE_HIDDEN;
            setVisibility(View.GONE);
            fireStateChangeEvent(state);
        } else if (getVisibility() != View.GONE) {
            setVisibility(View.GONE);
        }
    }

    public void slideIn() {
        slideIn(this.duration);
    }

    public void slideIn(int duration) {

        if (state != STATE_SHOWN && state != STATE_SLIDED_IN) {
            // The new duration is kept, so later slideOut and slideIn() calls use it as well.
            this.duration = duration;

            // Visibility is not changed on this path; only the already-on branch below sets
            // VISIBLE.
            state = STATE_SLIDED_IN;
            float fromXm = 0, fromYm = 0;

            // Start offsets are multiples of the mask's own size: below starts one height lower (y
            // 1.0), above one height higher, left one width to the left, right one width to the
            // right, all ending at 0.
            if (isBelow() || isAbove()) {
                fromXm = 0.0f;
            } else if (isLeft()) {
                fromXm = -1.0f;
            } else {
                fromXm = 1.0f;
            }

            float toXm = 0.0f, toYm = 0.0f;

            if (isLeft() || isRight()) {
                fromYm = 0.0f;
            } else if (isBelow()) {

                fromYm = 1.0f;
            } else {
                fromYm = -1.0f;
            }

            Animation anim = new TranslateAnimation(

                    Animation.RELATIVE_TO_SELF, // fromXType

                    fromXm, // fromXDelta

                    Animation.RELATIVE_TO_SELF,// toXType

                    toXm, // toXDelta

                    Animation.RELATIVE_TO_SELF, // fromYType

                    fromYm, // fromYDelta

                    Animation.RELATIVE_TO_SELF, // toYType

                    toYm); // toYDelta

            anim.setDuration(this.duration);
            // Keeps the end position after the animation instead of snapping back.
            anim.setFillAfter(true);
            anim.setAnimationListener(new AnimationListenerAdapter() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Reads the field when the animation ends, so it reports whatever state is
                    // current at that time.
                    fireStateChangeEvent(state);
                }
            });

            startAnimation(anim);
        } else if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    public void slideOut() {

        // Every start offset is 0 and each end offset mirrors slideIn's start offset, so the mask
        // leaves through the side it came in from.
        if (state != STATE_HIDDEN && state != STATE_SLIDED_OUT) {
            state = STATE_SLIDED_OUT;
            float toXm, fromXm, fromYm, toYm;

            if (isBelow() || isAbove()) {
                fromXm = 0.0f;
            } else if (isLeft()) {
                fromXm = 0.0f;
            } else {
                fromXm = 0.0f;
            }

            if (isLeft() || isRight()) {
                fromYm = 0.0f;
            } else if (isBelow()) {
                fromYm = 0.0f;
            } else {
                fromYm = 0.0f;
            }

            if (isBelow() || isAbove()) {
                toXm = 0.0f;
            } else if (isLeft()) {
                toXm = -1.0f;
            } else {
                toXm = 1.0f;
            }

            if (isLeft() || isRight()) {
                toYm = 0.0f;
            } else if (isBelow()) {
                toYm = 1.0f;
            } else {
                toYm = -1.0f;
            }

            Animation anim = new TranslateAnimation(

                    Animation.RELATIVE_TO_SELF, // fromXType

                    fromXm, // fromXDelta

                    Animation.RELATIVE_TO_SELF, // toXType

                    toXm, // toXDelta

                    Animation.RELATIVE_TO_SELF, // fromYType

                    fromYm, // fromYDelta

                    Animation.RELATIVE_TO_SELF, // toYType

                    toYm); // toYDelta

            anim.setDuration(duration);

            final SimpleMask tmpThis = this;
            anim.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE is set before listeners run, so when they are notified the mask is off
                    // by state and also out of the layout.
                    tmpThis.setVisibility(View.GONE);
                    fireStateChangeEvent(state);
                }
            });

            startAnimation(anim);
        } else if (getVisibility() != View.GONE) {
            setVisibility(View.GONE);
        }
    }

    public boolean isOn() {
        return state == STATE_SHOWN || state == STATE_SLIDED_IN;
    }

    private int getState() {
        return state;
    }

    public void addStateChangeListener(StateChangedListener stateChangeListener) {
        listeners.add(stateChangeListener);
    }

    private void fireStateChangeEvent(int state) {
        for (StateChangedListener listener : listeners) {
            listener.onStateChange(state);
        }
    }

    private boolean isBelow() {
        return direction == DIRECTION_BELOW;
    }

    private boolean isAbove() {
        return direction == DIRECTION_ABOVE;
    }

    private boolean isLeft() {
        return direction == DIRECTION_LEFT;
    }

    private boolean isRight() {
        return direction == DIRECTION_RIGHT;
    }

    public static interface StateChangedListener {
        public void onStateChange(int state);
    }

}
