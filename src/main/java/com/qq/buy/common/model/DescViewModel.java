/*
 * Wraps a description block: the base constructor's setUpViews finds the title label and the input
 * box, and the second constructor sets the title. getDesc returns what was typed, or "" when no
 * box is bound.
 */
package com.qq.buy.common.model;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.qq.buy.R;

public class DescViewModel extends BaseViewModel {
	
	// descTitleTv 描述标题
	private TextView descTitleTv;
	// descEdt 描述输入框
	private EditText descEdt;
	
	public DescViewModel(Activity parent) {
		super(parent);
	}

	public DescViewModel(Activity parent, String desc) {
		super(parent);
		this.setDescTitle(desc);
	}

	public String getDescTitle() {
		String ret = "";
		if (this.descTitleTv != null) {
			ret = this.descTitleTv.getText().toString();
		}
		return ret;
	}

	public void setDescTitle(String descTitle) {
		if (this.descTitleTv != null) {
			this.descTitleTv.setText(descTitle);
		}
	}
	
	public String getDesc() {
		String ret = "";
		if (this.descEdt != null) {
			ret = this.descEdt.getText().toString();
		}
		return ret;
	}

	/**
	 * Swaps the bound input box, so getDesc reads this one from then on; null makes it return "".
	 */
	public void setDescEdt(EditText descEdt) {
		this.descEdt = descEdt;
	}

	@Override
	protected void setUpViews() {
		this.descTitleTv = (TextView)parent.findViewById(R.id.descTitleTv);
		this.descEdt = (EditText)parent.findViewById(R.id.descEdt);
	}

	@Override
	protected void setUpListeners() {
	}

}
