/*
 * Shows an order's totals section in the parent Activity. setUpViews binds the price, ship fee,
 * coupon, activity coupon, grand total and item count TextViews, plus a package-discount row, and
 * the setters copy strings into them. Most accessors skip null views, with getters returning "".
 * setPkgCoupon instead writes to its row and text view directly, so it expects setUpViews to have
 * run.
 */
package com.qq.buy.common.model;

import android.app.Activity;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.util.StringUtils;

public class TotalInfoViewModel extends BaseViewModel {
	
	private  TextView totalPriceTv = null;
	private  TextView totalShipFeeTv = null;
	private  TextView couponTv = null;
	private  TextView dealActivtyCouponTv = null;
	private  TextView allTotalPriceTv = null;
	private  TextView totalNumTv = null;
	private  TableRow pkgTabRow = null;
	private  TextView dealPkgCouponTv = null;

	public TotalInfoViewModel(Activity parent) {
		super(parent);
	}
	/**
	 * Sets five of the fields; the activity coupon and package discount are left to
	 * setActivtyCouponTv and setPkgCoupon.
	 */
	public TotalInfoViewModel(Activity parent, String totalPrice,
			String totalShipFee, String coupon, String allTotalPrice, String totalNum) {
		super(parent);
		setTotalPrice(totalPrice);
		setTotalNum(totalNum);
		setAllTotalPrice(allTotalPrice);
		setCoupon(coupon);
		setTotalShipFee(totalShipFee);
	}
	/**
	 * Returns the shown text, or "" if the view was never bound; the other getters here work the
	 * same way.
	 */
	public String getTotalPrice() {
		String ret = "";
		if (null != totalPriceTv) {
			ret = totalPriceTv.getText().toString();
		}
		return ret;
	}
	public void setTotalPrice(String totalPrice) {
		if (null != totalPriceTv) {
			totalPriceTv.setText(totalPrice);
		}
	}
	public String getTotalShipFee() {
		String ret = "";
		if (null != totalShipFeeTv) {
			ret = totalShipFeeTv.getText().toString();
		}
		return ret;
	}
	public void setTotalShipFee(String totalShipFee) {
		if (null != totalShipFeeTv) {
			totalShipFeeTv.setText(totalShipFee);
		}
	}
	public String getCoupon() {
		String ret = "";
		if (null != couponTv) {
			ret = couponTv.getText().toString();
		}
		return ret;
	}
	public void setCoupon(String coupon) {
		if (null != couponTv) {
			couponTv.setText(coupon);
		}
	}
	/**
	 * Write-only: no getter reads the activity coupon back.
	 */
	public void setActivtyCouponTv(String coupon){
		if (null != dealActivtyCouponTv) {
			dealActivtyCouponTv.setText(coupon);
		}
	}
	public String getAllTotalPrice() {
		String ret = "";
		if (null != allTotalPriceTv) {
			ret = allTotalPriceTv.getText().toString();
		}
		return ret;
	}
	public void setAllTotalPrice(String allTotalPrice) {
		if (null != allTotalPriceTv) {
			allTotalPriceTv.setText(allTotalPrice);
		}
	}
	public String getTotalNum() {
		String ret = "";
		if (null != this.totalNumTv) {
			ret = totalNumTv.getText().toString();
		}
		return ret;
	}
	public void setTotalNum(String totalNum) {
		if (null != totalNumTv) {
			totalNumTv.setText(totalNum);
		}
	}
	/**
	 * A non-blank fee shows the package row and puts the fee in its text view. A blank one hides
	 * the row with GONE so it takes no layout space, and leaves the old text in place.
	 */
	public void setPkgCoupon(String pkgCouponFee) {
		if (!StringUtils.isBlank(pkgCouponFee)) {
			pkgTabRow.setVisibility(View.VISIBLE);
			dealPkgCouponTv.setText(pkgCouponFee);
		}else{
			pkgTabRow.setVisibility(View.GONE);
		}
	}
	@Override
	protected void setUpViews() {
		totalPriceTv = (TextView) parent.findViewById(R.id.totalPriceTv);
		totalShipFeeTv = (TextView) parent.findViewById(R.id.totalShipFeeTv);
		couponTv = (TextView) parent.findViewById(R.id.couponTv);
		dealActivtyCouponTv = (TextView) parent.findViewById(R.id.dealActivtyCouponTv);
		allTotalPriceTv = (TextView) parent.findViewById(R.id.allTotalPriceTv);
		totalNumTv = (TextView) parent.findViewById(R.id.totalNumTv);
		pkgTabRow = (TableRow) parent.findViewById(R.id.pkgTabRow);
		// The package discount text is looked up by the id cmdy_pkg_discount_deal, whose name does
		// not match the field.
		dealPkgCouponTv = (TextView) parent.findViewById(R.id.cmdy_pkg_discount_deal);
	}

	/**
	 * Nothing in this section is made clickable, so no listeners are attached.
	 */
	@Override
	protected void setUpListeners() {

	}

}
