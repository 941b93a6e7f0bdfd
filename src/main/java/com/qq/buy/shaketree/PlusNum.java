/*
 * A TextView subtype that adds only a constructor taking a Context.
 */
package com.qq.buy.shaketree;

import android.content.Context;
import android.widget.TextView;

/**
 * 加成提示（如成长值、摇钱树账户的"+N"）
 */
public class PlusNum extends TextView {

	public PlusNum(Context context) {
		super(context);
	}
}
