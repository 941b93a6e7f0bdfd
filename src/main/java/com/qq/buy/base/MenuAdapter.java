/*
 * Feeds a fixed six-entry menu grid, pairing a drawable resource with a string resource for each
 * slot. The constructor fills both arrays. The two update methods change single slots and notify
 * attached views so they redraw. getView renders each entry as a TextView with the icon above the
 * label.
 */
package com.qq.buy.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qq.buy.R;

public class MenuAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Positions are fixed and shared with labels: 0 login, 1 help, 2 settings, 3 about, 4 update,
	 * 5 exit.
	 */
	private int[] icons = new int[6];

	private int[] labels = new int[6];

	public MenuAdapter(Context context, boolean hasLogin, boolean hasUpdate) {
		super();
		this.mContext = context;
		icons[0] = R.drawable.mi_login;
		icons[1] = R.drawable.mi_help;
		icons[2] = R.drawable.mi_setting;
		icons[3] = R.drawable.mi_about;
		icons[4] = hasUpdate ? R.drawable.mi_update_active : R.drawable.mi_update;
		icons[5] = R.drawable.mi_exit;
		labels[0] = hasLogin ? R.string.menu_switch : R.string.menu_login;
		labels[1] = R.string.menu_help;
		labels[2] = R.string.menu_settings;
		labels[3] = R.string.menu_about;
		labels[4] = R.string.menu_update;
		labels[5] = R.string.menu_exit;
	}

	/**
	 * Only the label of slot 0 changes; its icon stays mi_login in both states.
	 */
	public void updateLogin(boolean isLogin) {
		labels[0] = isLogin ? R.string.menu_switch : R.string.menu_login;
		this.notifyDataSetChanged();
	}

	public void updateVersion(boolean hasUpdate) {
		icons[4] = hasUpdate ? R.drawable.mi_update_active : R.drawable.mi_update;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return icons == null ? 0 : icons.length;
	}

	@Override
	public Object getItem(int index) {
		// Returns the drawable resource id boxed as an Integer, not the label.
		return icons[index];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Resources res = mContext.getResources();
		View view = convertView;
		TextView tv;
		// Color, padding and gravity are set only when a view is first made; reused views keep
		// them, while text and icon are reset on every call.
		if (view == null) {
			tv = new TextView(mContext);
			ColorStateList csl = res.getColorStateList(R.color.label_selector);
			tv.setTextColor(csl);
			tv.setPadding(10, 10, 10, 10);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
            view = tv;
		}
		tv = (TextView) view;
		int label = labels[position];
		int icon = icons[position];
		tv.setText(label);
		tv.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		tv.setCompoundDrawablePadding(0);
		return view;
	}
}
