/*
 * Holds the option spinner and the list of options behind it, with index lookups by option value
 * and by position.
 */
package com.qq.buy.recharge.mobile;

import com.qq.buy.common.ui.SpinnerPlus;
import com.qq.buy.recharge.KeyValuePair;

import java.util.List;

public class OptionHolder {
	/**
	 * 选项选择框
	 */
	public SpinnerPlus selector;
	
	private List<KeyValuePair> options;
	
	public void setOptions(List<KeyValuePair> newOptions) {
		options = newOptions;
	}
	
	public int indexOfOption(String optionValue) {
		if( options == null || options.size()==0 ) {
			return -1;
		}
		// The probe carries the value as its key and a null second part, so whether it matches
		// depends on how KeyValuePair.equals compares pairs.
		KeyValuePair pair = new KeyValuePair(optionValue, null);
		return options.indexOf( pair );
	}
	
	public KeyValuePair getOptionByIndex(int index) {
		// Negative or out-of-range indexes, or no list, give null instead of throwing.
		if( options == null || index<0 || index>=options.size() ) {
			return null;
		}
		return options.get(index);
	}
}
