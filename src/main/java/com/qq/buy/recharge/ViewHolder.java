package com.qq.buy.recharge;

import android.widget.TextView;

/**
 * Views of one row of a ContactListView or GameListView, kept as the row's tag.
 */
public class ViewHolder {
	private TextView label;
	private TextView name;

	public ViewHolder(TextView label, TextView name) {
		this.label = label;
		this.name = name;
	}

	/**
	 * 分组标签
	 */
	public TextView getLabel() {
		return label;
	}

	/**
	 * 名称
	 */
	public TextView getName() {
		return name;
	}
}
