/*
 * Fills an address block already laid out in the parent Activity. The base constructor runs
 * setUpViews to find the name, detail, option-area and arrow views, and only after that does each
 * constructor call initAddressView to write the text. The clickable area and the arrow are
 * controlled separately, so hiding the arrow leaves the area clickable.
 */
package com.qq.buy.common.model;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;

public class AddressViewModel extends BaseViewModel {

    // nameView 收货人信息
    private TextView nameView;
    // detailAddrView 收货人详细地址
    private TextView detailAddrView;
    // optionLayout 地址修改按钮区域
    private RelativeLayout optionLayout;

    private ImageView arrowImage;

    public AddressViewModel(Activity parent) {
        super(parent);
        initAddressView(null, null, null);
    }

    public AddressViewModel(Activity parent, String addrName, String addrPhone, String addrInfo) {
        super(parent);
        initAddressView(addrName, addrPhone, addrInfo);
    }

    /**
     * A null name shows 暂无 in red_selector; otherwise the name and phone are joined by four spaces
     * in label_light_selector, e.g. A and 1 give "A    1". A null info hides the detail line with
     * GONE rather than INVISIBLE, so it frees its space.
     */
    public void initAddressView(String name, String phone, String info) {
        if (name != null) {
            nameView.setText(name + "    " + phone);
            ColorStateList colorList = this.getContext().getResources().getColorStateList(R.color.label_light_selector);
            nameView.setTextColor(colorList);
        } else {
            nameView.setText("暂无");
            ColorStateList colorList = this.getContext().getResources().getColorStateList(R.color.red_selector);
            nameView.setTextColor(colorList);
        }
        if (info != null) {
            detailAddrView.setVisibility(View.VISIBLE);
            detailAddrView.setText(info);
        } else {
            detailAddrView.setVisibility(View.GONE);
        }

    }

    /**
     * Acts on the arrow image only, and does nothing if the arrow was not found.
     */
    public void setOprVisibility(int visiblity) {
        if (arrowImage != null) {
            arrowImage.setVisibility(visiblity);
        }
    }

    public void setOprClickLister(OnClickListener l) {
        if (optionLayout != null) {
            optionLayout.setOnClickListener(l);
        }
    }

    @Override
    protected void setUpViews() {
        this.nameView = (TextView) parent.findViewById(R.id.addrNameTv);
        this.detailAddrView = (TextView) parent.findViewById(R.id.addrInfoTv);
        this.optionLayout = (RelativeLayout) parent.findViewById(R.id.addressOprTv);
        this.arrowImage = (ImageView) parent.findViewById(R.id.addrImageArrow);
    }

    @Override
    protected void setUpListeners() {

    }
}
