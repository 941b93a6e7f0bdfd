/*
 * Adapter with ten fixed rows, "item 0" to "item 9", each shown as a plain TextView.
 */
package com.qq.buy.test;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 测试用列表：固定的若干行文字，用来查看列表加上header和footer后的布局。
 */
public class QianlonchenListviewAdapter extends BaseAdapter {
	private static final int COUNT = 10;
	private Context context;

	public QianlonchenListviewAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return COUNT;
	}

	@Override
	public Object getItem(int position) {
		return "item " + position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is taken to be a TextView made by this adapter.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(context);
			// 12 dp of padding converted to pixels, e.g. 24 px at density 2.0. It is set only on
			// creation, since a reused view already has it.
			int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
			view.setPadding(padding, padding, padding, padding);
		}
		view.setText((String) getItem(position));
		return view;
	}
}
