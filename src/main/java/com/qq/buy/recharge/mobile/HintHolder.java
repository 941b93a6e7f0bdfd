/*
 * Drives the location line, the price line and the pay button of the mobile recharge form. Each
 * view's tag remembers what was last shown: the location view holds the phone number and the price
 * view holds a number/option pair. needCheckLocation and needCheckStock compare against those
 * tags, so a lookup is only needed when the input differs from what was last displayed.
 */
package com.qq.buy.recharge.mobile;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.model.KeyValuePair;

public class HintHolder {
	
	private TextView locationView;
	private TextView priceView;
	private View goPayBtn;
	
	public HintHolder(TextView locationView, TextView priceView, View goPayBtn) {
		this.locationView = locationView;
		this.priceView = priceView;
		this.goPayBtn = goPayBtn;
	}
	
	public void showPrice(String price) {
		goPayBtn.setEnabled(true);
		priceView.setVisibility(View.VISIBLE);
		
		StringBuffer sb = new StringBuffer();
		sb.append( "支付金额：" ).append( price );
		String content = sb.toString();
    		
		// Medium grey, which also restores the color after showStockTips has set it to red.
		int color = Color.rgb(0x66, 0x66, 0x66);
		priceView.setTextColor(color);
		priceView.setText( content );
	}
	
	public void showStockTips(String mobileNum, String optionValue, boolean hasStock) {
		priceView.setVisibility(View.VISIBLE);
		if (hasStock) {
			goPayBtn.setEnabled(true);
			
			KeyValuePair<String> selectStock = new KeyValuePair<String>(mobileNum, optionValue);
			// Stored so needCheckStock can tell that this number and option were already checked;
			// the price text itself is left as it was.
			priceView.setTag(selectStock );
		} else {
			// No stock disables payment and shows a red warning; a later showPrice re-enables the
			// button and resets the color.
			goPayBtn.setEnabled( false );
			priceView.setTextColor( Color.RED );
			priceView.setText( R.string.mobile_recharge_no_stock );
		}
	}
	
	public void showLocation(String phoneNumber, String location) {
		String loc = (location == null) ? "暂无" : location;
		
		locationView.setVisibility( View.VISIBLE );
		StringBuffer sb = new StringBuffer();
		sb.append( "号码归属：" );
		sb.append( loc );
		String strLocationTips = sb.toString();
		// Tag records which number this text belongs to, read back by needCheckLocation.
		locationView.setTag( phoneNumber );
		locationView.setText( strLocationTips );
	}
	
	public boolean needCheckLocation(String phoneNumber) {
		if( phoneNumber != null ) {
			Object locationTag = locationView.getTag();
			// True whenever the number differs from the tag, including on first use when no tag is
			// set yet.
			return !phoneNumber.equals( locationTag );
		}
		return false;
	}
	
	public boolean needCheckStock(String phoneNumber, String optionValue) {
		if( optionValue != null ) {
			Object stockTag = priceView.getTag();
			if (stockTag != null) {
				@SuppressWarnings("unchecked")
				KeyValuePair<String> selectStock = (KeyValuePair<String>) stockTag;
				// Either part changing forces a recheck, e.g. tag ("A", "50") with input ("A",
				// "100") returns true.
				return  !selectStock.key.equals(phoneNumber) || !selectStock.value.equals(optionValue);
			}
			// No tag means no stock check has been shown yet.
			return true;
		}
		return false;
	}
}
