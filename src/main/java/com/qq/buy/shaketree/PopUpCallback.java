/*
 * Receives the confirm and cancel actions from GiftPopUp's buttons.
 */
package com.qq.buy.shaketree;

public interface PopUpCallback {
	abstract public void confirm();

	abstract public void cancel();
}
