/*
 * Gives each row view built by SimpleAdapter a pressable background chosen by its position, and
 * can replace the row's id from rowIds. The constructor works out the corner radius and border
 * width once from screen density. getView then calls rowBackground twice per row: once for the
 * pressed colour and once for the normal one.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose rows together form one round-cornered box: the first row rounds its top
 * corners, the last its bottom ones, a single row all four. rowIds, when given, become the ids
 * of the row views in order.
 */
public class RoundCornerViewAdapter extends SimpleAdapter {
	private static final int BG_COLOR = 0xffffffff;
	private static final int PRESSED_COLOR = 0xffe5e5e5;
	private static final int BORDER_COLOR = 0xffcccccc;

	private int[] rowIds;
	private float radius;
	private int border;

	public RoundCornerViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, int[] rowIds) {
		super(context, data, resource, from, to);
		this.rowIds = rowIds;
		float density = context.getResources().getDisplayMetrics().density;
		radius = 8 * density;
		// These are dp converted to pixels. At density 2 the radius is 16 px and the border 2 px;
		// at density 0.75 the cast gives 0, so the border is raised to 1 px.
		border = Math.max(1, (int) density);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		boolean first = position == 0;
		boolean last = position == getCount() - 1;
		StateListDrawable bg = new StateListDrawable();
		// The pressed state must be added first, because the empty state set matches any state and
		// would win if it came earlier.
		bg.addState(new int[] { android.R.attr.state_pressed }, rowBackground(PRESSED_COLOR, first, last));
		bg.addState(new int[0], rowBackground(BG_COLOR, first, last));
		view.setBackgroundDrawable(bg);
		// Positions past the end of rowIds keep whatever id the view already had.
		if (rowIds != null && position < rowIds.length) {
			view.setId(rowIds[position]);
		}
		return view;
	}

	private Drawable rowBackground(int color, boolean first, boolean last) {
		float top = first ? radius : 0;
		float bottom = last ? radius : 0;
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setStroke(border, BORDER_COLOR);
		// The values are x and y radius pairs for top-left, top-right, bottom-right and
		// bottom-left, so the first four round only the top.
		d.setCornerRadii(new float[] { top, top, top, top, bottom, bottom, bottom, bottom });
		return d;
	}
}
