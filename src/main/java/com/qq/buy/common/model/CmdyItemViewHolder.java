/*
 * Holds the widgets of one commodity row as public fields that its owner fills in, as
 * CmdyItemViewModel.setUpViews does, and wraps the text of the title, price and quantity labels
 * and their captions. Every getter returns the shown text as a String, or "" when its field is
 * null, and every setter does nothing in that case, so a layout that lacks a label still works.
 * The image field has no accessor here.
 */
package com.qq.buy.common.model;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CmdyItemViewHolder {
    public ImageView cmdItemImage;
    public RelativeLayout cmdyItemLayout;
    public TextView cmdyNumTitleTv;
    public TextView cmdyNumTv;
    public TextView cmdyPriceTitleTv;
    public TextView cmdyPriceTv;
    public TextView cmdyTitleTv;

    /**
     * Shows or hides the whole row through its layout, while the separate labels keep their own
     * visibility.
     */
    public void setVisibility(int visibility) {
        if (cmdyItemLayout != null) {
            cmdyItemLayout.setVisibility(visibility);
        }
    }

    /**
     * toString turns the TextView's CharSequence, which may carry spans, into plain text.
     */
    public String getCmdyTitle() {
        String ret = "";
        if (cmdyTitleTv != null) {
            ret = cmdyTitleTv.getText().toString();
        }
        return ret;
    }

    public void setCmdyTitle(String cmdyTitle) {
        if (cmdyTitleTv != null) {
            cmdyTitleTv.setText(cmdyTitle);
        }
    }

    public String getCmdyPriceTitle() {
        String ret = "";
        if (this.cmdyPriceTitleTv != null) {
            ret = this.cmdyPriceTitleTv.getText().toString();
        }
        return ret;
    }

    public void setCmdyPriceTitle(String cmdyPriceTitle) {
        if (this.cmdyPriceTitleTv != null) {
            this.cmdyPriceTitleTv.setText(cmdyPriceTitle);
        }
    }

    public String getCmdyPrice() {
        String ret = "";
        if (this.cmdyPriceTv != null) {
            ret = this.cmdyPriceTv.getText().toString();
        }
        return ret;
    }

    public void setCmdyPrice(String cmdyPrice) {
        if (this.cmdyPriceTv != null) {
            this.cmdyPriceTv.setText(cmdyPrice);
        }
    }

    public String getCmdyNum() {
        String ret = "";
        if (this.cmdyNumTv != null) {
            ret = this.cmdyNumTv.getText().toString();
        }
        return ret;
    }

    public void setCmdyNum(String cmdyNum) {
        if (this.cmdyNumTv != null) {
            this.cmdyNumTv.setText(cmdyNum);
        }
    }

    public String getCmdyNumTitle() {
        String ret = "";
        if (this.cmdyNumTitleTv != null) {
            ret = this.cmdyNumTitleTv.getText().toString();
        }
        return ret;
    }

    public void setCmdyNumTitle(String cmdyNumTitle) {
        if (this.cmdyNumTitleTv != null) {
            this.cmdyNumTitleTv.setText(cmdyNumTitle);
        }
    }

}
