/*
 * Wraps the shipping-method row of an order form. It holds the info text, the fee text, the arrow
 * image and the tappable area, all found in the parent activity's layout. While the views are
 * unset, each getter returns "" and each setter does nothing. The views are looked up in
 * setUpListeners, not in setUpViews.
 */
package com.qq.buy.pp.deal;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.model.BaseViewModel;

/**
 * 配送方式
 */
public class PPShipTypeViewModel extends BaseViewModel {
	private TextView shipTypeInfoTv;

	private TextView shipTypeFeeTv;

	private ImageView imageArrow;

	private View shipTypeOprTv;

    public PPShipTypeViewModel(Activity parent) {
        super(parent);
    }

    /**
     * These setters only take effect if the base constructor has already run setUpListeners.
     * Otherwise the view fields are still null and the values are dropped.
     */
    public PPShipTypeViewModel(Activity parent, String shipTypeInfo,
            String shipTypeFee) {
        super(parent);
		
		setShipTypeInfo(shipTypeInfo);
		setShipTypeFee(shipTypeFee);
    }

    /**
	 * 获取配送方式
	 */
	public String getShipTypeInfo() {
		String ret = "";
		if(shipTypeInfoTv != null) {
			ret = shipTypeInfoTv.getText().toString();
		}
		
		return ret;
	}

	/**
	 * 设置配送方式
	 */
	public void setShipTypeInfo(String shipTypeInfo) {
		if(shipTypeInfoTv != null) {
			shipTypeInfoTv.setText(shipTypeInfo);
		}
	}

	/**
	 * 获取运费
	 */
	public String getShipTypeFee() {
		String ret = "";
		if(shipTypeFeeTv != null) {
			ret = shipTypeFeeTv.getText().toString();
		}
		
		return ret;
	}

	/**
	 * 设置运费
	 */
	public void setShipTypeFee(String shipTypeFee) {
		if(shipTypeFeeTv != null) {
			shipTypeFeeTv.setText(shipTypeFee);
		}
	}
	
	/**
	 * 设置操作区是否可见
	 */
	public void setOprVisibility(int visibility) {
		if(imageArrow != null) {
			imageArrow.setVisibility(visibility);
		}
	}
	
	/**
	 * 设置操作区点击侦听器
	 */
	public void setOprClickLister(View.OnClickListener l) {
		if(shipTypeOprTv != null) {
			shipTypeOprTv.setOnClickListener(l);
		}
	}

    @Override
    protected void setUpViews() {
    }

    /**
     * The IDs are looked up in the parent's current content view. Any ID not found leaves its
     * field null, and the null checks in the accessors allow for that.
     */
    @Override
    protected void setUpListeners() {
        // 获取各个组件对象
        shipTypeInfoTv = (TextView) parent.findViewById(R.id.shipTypeInfoTv);
        shipTypeFeeTv = (TextView) parent.findViewById(R.id.shipTypeFeeTv);
        imageArrow =(ImageView)parent.findViewById(R.id.imageArrow);
        shipTypeOprTv =parent.findViewById(R.id.shipTypeOprTv);
    }
}
