/*
 * Extends the commodity item view model with two shipping fields, the ship-from address and the
 * ship fee. Each is read and written through null-checked accessors, which return "" or do nothing
 * until setUpViews has bound the views.
 */
package com.qq.buy.common.model;

import android.app.Activity;
import android.widget.TextView;

import com.qq.buy.R;

public class ShipFeeCmdyItemViewHolder extends CmdyItemViewModel {

	private  TextView cmdyShipFromAddreTv = null;
	private  TextView cmdyShipFeeTv = null;

	public String getCmdyShipFromAddre() {
		String ret = "";
		if (null != cmdyShipFromAddreTv) {
			ret = cmdyShipFromAddreTv.getText().toString();
		}
		return ret;
	}
	public void setCmdyShipFromAddre(String cmdyShipFromAddre) {
		if (null != cmdyShipFromAddreTv) {
			cmdyShipFromAddreTv.setText(cmdyShipFromAddre);
		}
	}
	public String getCmdyShipFee() {
		String ret = "";
		if (null != this.cmdyShipFeeTv) {
			ret = cmdyShipFeeTv.getText().toString();
		}
		return ret;
	}
	public void setCmdyShipFee(String cmdyShipFee) {
		if (null != this.cmdyShipFeeTv) {
			cmdyShipFeeTv.setText(cmdyShipFee);
		}
	}
	public ShipFeeCmdyItemViewHolder(Activity parent) {
		super(parent);
	}
	@Override
	protected void setUpViews() {
		// Calls the superclass first so its own view binding still happens before the two shipping
		// TextViews are looked up by id.
		super.setUpViews();
		
		cmdyShipFromAddreTv = (TextView) parent.findViewById(R.id.cmdyShipFromAddreTv);
		cmdyShipFeeTv = (TextView) parent.findViewById(R.id.cmdyShipFeeTv);
	}
	@Override
	protected void setUpListeners() {
		// Adds no listeners of its own beyond whatever the superclass attaches.
		super.setUpListeners();
	}

}
