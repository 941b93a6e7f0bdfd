/*
 * Binds one commodity row in the parent Activity's layout. setUpViews, run from the base
 * constructor, creates a CmdyItemViewHolder and fills its seven fields by id, and the accessors
 * then read and write those labels. Each accessor repeats the holder's null guard on the widget
 * field instead of calling the holder's method, so both behave the same: getters give "" and
 * setters do nothing when a widget is missing. No listeners are attached.
 */
package com.qq.buy.common.model;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;

public class CmdyItemViewModel extends BaseViewModel {
    // created in setUpViews, which the super constructor calls before field initializers run
    protected CmdyItemViewHolder cmdyItemViewHolder;

    /**
     * The holder already exists when this returns, because super ran setUpViews.
     */
    public CmdyItemViewModel(Activity parent) {
        super(parent);
    }

    @Override
    protected void setUpViews() {
        // Reuses an existing holder, so another setUpViews call rebinds the same object. An
        // initializer on the field would run after super() and discard the holder made here.
        if (cmdyItemViewHolder == null) {
            cmdyItemViewHolder = new CmdyItemViewHolder();
        }
        // Lookups search the whole Activity content, so this model binds to whichever views carry
        // these ids there; an id that is not present leaves its field null.
        this.cmdyItemViewHolder.cmdItemImage = (ImageView) parent.findViewById(R.id.cmdyImage);
        this.cmdyItemViewHolder.cmdyItemLayout = (RelativeLayout) parent.findViewById(R.id.cmdyItemLayout);
        this.cmdyItemViewHolder.cmdyNumTitleTv = (TextView) parent.findViewById(R.id.cmdyNumTitleTv);
        this.cmdyItemViewHolder.cmdyNumTv = (TextView) parent.findViewById(R.id.cmdyNumTv);
        this.cmdyItemViewHolder.cmdyPriceTitleTv = (TextView) parent.findViewById(R.id.cmdyPriceTitleTv);
        this.cmdyItemViewHolder.cmdyPriceTv = (TextView) parent.findViewById(R.id.cmdyPriceTv);
        this.cmdyItemViewHolder.cmdyTitleTv = (TextView) parent.findViewById(R.id.cmdyTitleTv);
    }

    @Override
    protected void setUpListeners() {
    }

    /**
     * Overrides View.setVisibility without calling super, so it shows or hides the row layout
     * while this model's own View state stays unchanged.
     */
    public void setVisibility(int visibility) {
        if (this.cmdyItemViewHolder.cmdyItemLayout != null) {
            this.cmdyItemViewHolder.cmdyItemLayout.setVisibility(visibility);
        }
    }

    public String getCmdyTitle() {
        String ret = "";
        if (this.cmdyItemViewHolder.cmdyTitleTv != null) {
            ret = this.cmdyItemViewHolder.cmdyTitleTv.getText().toString();
        }
        return ret;
    }

    public void setCmdyTitle(String cmdyTitle) {
        if (this.cmdyItemViewHolder.cmdyTitleTv != null) {
            this.cmdyItemViewHolder.cmdyTitleTv.setText(cmdyTitle);
        }
    }

    public String getCmdyPriceTitle() {
        String ret = "";
        if (this.cmdyItemViewHolder.cmdyPriceTitleTv != null) {
            ret = this.cmdyItemViewHolder.cmdyPriceTitleTv.getText().toString();
        }
        return ret;
    }

    public void setCmdyPriceTitle(String cmdyPriceTitle) {
        if (this.cmdyItemViewHolder.cmdyPriceTitleTv != null) {
            this.cmdyItemViewHolder.cmdyPriceTitleTv.setText(cmdyPriceTitle);
        }
    }

    public String getCmdyPrice() {
        String ret = "";
        if (this.cmdyItemViewHolder.cmdyPriceTv != null) {
            ret = this.cmdyItemViewHolder.cmdyPriceTv.getText().toString();
        }
        return ret;
    }

    public void setCmdyPrice(String cmdyPrice) {
        if (this.cmdyItemViewHolder.cmdyPriceTv != null) {
            this.cmdyItemViewHolder.cmdyPriceTv.setText(cmdyPrice);
        }
    }

    public String getCmdyNum() {
        String ret = "";
        if (this.cmdyItemViewHolder.cmdyNumTv != null) {
            ret = this.cmdyItemViewHolder.cmdyNumTv.getText().toString();
        }
        return ret;
    }

    public void setCmdyNum(String cmdyNum) {
        if (this.cmdyItemViewHolder.cmdyNumTv != null) {
            this.cmdyItemViewHolder.cmdyNumTv.setText(cmdyNum);
        }
    }

    public String getCmdyNumTitle() {
        String ret = "";
        if (this.cmdyItemViewHolder.cmdyNumTitleTv != null) {
            ret = this.cmdyItemViewHolder.cmdyNumTitleTv.getText().toString();
        }
        return ret;
    }

    public void setCmdyNumTitle(String cmdyNumTitle) {
        if (this.cmdyItemViewHolder.cmdyNumTitleTv != null) {
            this.cmdyItemViewHolder.cmdyNumTitleTv.setText(cmdyNumTitle);
        }
    }

}
