/*
 * Binds the pay-type section of the parent Activity's layout to a view model. setUpViews looks up
 * three TextViews, a clickable view and an arrow ImageView by id, and the accessors then read and
 * write their text. Every accessor checks its view for null first. Calls made before the views are
 * bound are ignored by setters, and getters answer them with an empty string.
 */
package com.qq.buy.common.model;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;

public class PayTypeViewModel extends BaseViewModel {

	private TextView payTypeTitleTv = null;
	private TextView payTypeInfoTv = null;
	private TextView payTypeInfoDescTv = null;
	private View payTypeOprTv = null;
	private ImageView imageArrow = null;

	public PayTypeViewModel(Activity parent) {
		super(parent);
	}

	public PayTypeViewModel(Activity parent, String payTypeTitle, String payTypeInfo, String payTypeInfoDesc) {
		super(parent);
		setPayTypeTitle(payTypeTitle);
		setPayTypeInfo(payTypeInfo);
		setPayTypeInfoDesc(payTypeInfoDesc);
	}

	/**
	 * Leaves the title untouched. Like the other constructor, its setters only take effect if the
	 * views are already bound.
	 */
	public PayTypeViewModel(Activity parent, String payTypeInfo, String payTypeInfoDesc) {
		super(parent);
		setPayTypeInfo(payTypeInfo);
		setPayTypeInfoDesc(payTypeInfoDesc);
	}

	/**
	 * Returns the title TextView's current text, or "" when that view is not bound. The other
	 * getters follow the same rule.
	 */
	public String getPayTypeTitle() {
		String ret = "";
		if (null != payTypeTitleTv) {
			ret = payTypeTitleTv.getText().toString();
		}
		return ret;
	}

	public void setPayTypeTitle(String payTypeTitle) {
		if (null != payTypeTitleTv) {
			payTypeTitleTv.setText(payTypeTitle);
		}
	}

	public String getPayTypeInfo() {
		String ret = "";
		if (null != payTypeInfoTv) {
			ret = payTypeInfoTv.getText().toString();
		}
		return ret;
	}

	public void setPayTypeInfo(String payTypeInfo) {
		if (null != payTypeInfoTv) {
			payTypeInfoTv.setText(payTypeInfo);
		}
	}

	public String getPayTypeInfoDesc() {
		String ret = "";
		if (null != payTypeInfoDescTv) {
			ret = payTypeInfoDescTv.getText().toString();
		}
		return ret;
	}

	public void setPayTypeInfoDesc(String payTypeInfoDesc) {
		if (null != payTypeInfoDescTv) {
			payTypeInfoDescTv.setText(payTypeInfoDesc);
		}
	}
	
	/**
	 * Despite its name, this toggles only the arrow image, taking a View visibility constant such
	 * as View.VISIBLE or View.GONE. The clickable operation view keeps its own visibility.
	 */
	public void setOprVisibility(int visibility){
		if(null != imageArrow){
			imageArrow.setVisibility(visibility);
		}
	}
	/**
	 * Attaches the listener to the operation view, not the arrow; passing null clears any earlier
	 * listener.
	 */
	public void setOprClickLister(View.OnClickListener l){
		if(null != payTypeOprTv){
			payTypeOprTv.setOnClickListener(l);
		}
	}

	@Override
	protected void setUpViews() {
		payTypeInfoDescTv = (TextView) parent.findViewById(R.id.payTypeInfoDescTv);
		payTypeInfoTv = (TextView) parent.findViewById(R.id.payTypeInfoTv);
		payTypeTitleTv = (TextView) parent.findViewById(R.id.payTypeTitleTv);
		// Kept as a plain View rather than a TextView because only its click listener is used.
		payTypeOprTv = parent.findViewById(R.id.payTypeOprTv);
		imageArrow = (ImageView) parent.findViewById(R.id.imageArrow);
	}

	/**
	 * No listeners are set here; callers attach the operation click handler through
	 * setOprClickLister.
	 */
	@Override
	protected void setUpListeners() {

	}

}
