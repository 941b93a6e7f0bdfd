/*
 * Wraps an invoice section. setUpViews finds a checkbox, an edit area, two labels and an input
 * box, then setUpListeners, which the base constructor calls second, ties the checkbox to the edit
 * area. Checking the box shows the area and moves focus into the input, and unchecking hides it
 * with GONE. isNeedInvoice and the getters read the widgets, giving false or "" when one is
 * missing.
 */
package com.qq.buy.common.model;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;

public class InvoiceViewModel extends BaseViewModel {

    private CheckBox needInoviceChb;
    private LinearLayout invoiceEditLL;
    private TextView invoiceContentTv;
    private TextView invoiceTitleTv;
    public EditText invoiceEdt;

    public InvoiceViewModel(Activity parent) {
        super(parent);
    }

    public InvoiceViewModel(Activity parent, String invoiceTitle) {
        super(parent);
        setInvoiceTitle(invoiceTitle);
    }

    public boolean isNeedInvoice() {
        if (this.needInoviceChb != null) {
            return this.needInoviceChb.isChecked();
        } else {
            return false;
        }
    }

    public CheckBox getNeedInoviceChb() {
        return needInoviceChb;
    }

    /**
     * The listener was attached to the first checkbox at construction and tests the event source
     * against this field. After a replacement, neither box toggles the edit area, though
     * isNeedInvoice reads the new one.
     */
    public void setNeedInoviceChb(CheckBox needInoviceChb) {
        this.needInoviceChb = needInoviceChb;
    }

    public LinearLayout getInvoiceEditLL() {
        return invoiceEditLL;
    }

    /**
     * The listener reads this field when it fires, so a replacement area is the one shown or
     * hidden.
     */
    public void setInvoiceEditLL(LinearLayout invoiceEditLL) {
        this.invoiceEditLL = invoiceEditLL;
    }

    public String getInvoiceContent() {
        String ret = "";
        if (this.invoiceContentTv != null) {
            ret = this.invoiceContentTv.getText().toString();
        }
        return ret;
    }

    public void setInvoiceContentTv(String invoiceContent) {
        if (this.invoiceContentTv != null) {
            this.invoiceContentTv.setText(invoiceContent);
        }
    }

    public String getInvoiceTitle() {
        String ret = "";
        if (this.invoiceTitleTv != null) {
            ret = this.invoiceTitleTv.getText().toString();
        }
        return ret;
    }

    public void setInvoiceTitle(String invoiceTitle) {
        if (this.invoiceTitleTv != null) {
            this.invoiceTitleTv.setText(invoiceTitle);
        }
    }

    public String getInvoice() {
        String ret = "";
        if (this.invoiceEdt != null) {
            ret = this.invoiceEdt.getText().toString();
        }
        return ret;
    }

    /**
     * The listener and getInvoice both read this field at call time, so the new box is the one
     * that receives focus and supplies the text.
     */
    public void setInvoiceEdt(EditText invoiceEdt) {
        this.invoiceEdt = invoiceEdt;
    }

    @Override
    protected void setUpViews() {
        this.needInoviceChb = (CheckBox) parent.findViewById(R.id.needInoviceChb);
        this.invoiceEditLL = (LinearLayout) parent.findViewById(R.id.invoiceEditLL);
        this.invoiceContentTv = (TextView) parent.findViewById(R.id.invoiceContentTv);
        this.invoiceTitleTv = (TextView) parent.findViewById(R.id.invoiceTitleTv);
        this.invoiceEdt = (EditText) parent.findViewById(R.id.invoiceEdt);
    }

    @Override
    protected void setUpListeners() {
        // Requires needInoviceChb, invoiceEditLL and invoiceEdt in the layout: the checkbox is
        // used here and the other two when it changes, with no null guard.
        this.needInoviceChb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton button, boolean flag) {
                if (button == needInoviceChb) {
                    if (needInoviceChb.isChecked()) {
                        invoiceEditLL.setVisibility(View.VISIBLE);
                        // setFocusable comes before requestFocus, which does nothing on a view
                        // that cannot take focus.
                        invoiceEdt.setFocusable(true);
                        invoiceEdt.requestFocus();
                        invoiceEdt.setFocusableInTouchMode(true);
                    } else {
                        invoiceEditLL.setVisibility(View.GONE);
                    }
                    invoiceEditLL.invalidate();
                }
            }
        });
    }
}
