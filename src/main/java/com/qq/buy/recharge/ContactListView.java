package com.qq.buy.recharge;

import android.content.ContentValues;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.listener.ContactLabelHandler;

import java.util.List;

/**
 * 按字母分组的列表，列表控件的id为mobileListView。
 * Rows keep the order of the list given to setAdapter, so a row position is an index into that
 * list. A row shows its group label above the name when its label differs from the row
 * before; the label comes from the ContactLabelHandler given the row's sort_key, or is the
 * sort_key itself without a handler.
 */
public class ContactListView extends FrameLayout {
	private ListView listView;
	private ContactLabelHandler labelHandler;

	public ContactListView(Context context, AttributeSet attrs) {
		this(context, attrs, R.id.mobileListView);
	}

	protected ContactListView(Context context, AttributeSet attrs, int listViewId) {
		super(context, attrs);
		listView = new ListView(context);
		listView.setId(listViewId);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContactLabelHanlder(ContactLabelHandler handler) {
		this.labelHandler = handler;
	}

	/**
	 * @param contacts 每项含name和sort_key
	 */
	public void setAdapter(List<ContentValues> contacts) {
		listView.setAdapter(new ContactAdapter(contacts));
	}

	private String getLabel(int position, List<ContentValues> contacts) {
		String sortKey = contacts.get(position).getAsString("sort_key");
		return labelHandler != null ? labelHandler.getContactLabel(sortKey) : sortKey;
	}

	private class ContactAdapter extends BaseAdapter {
		private List<ContentValues> contacts;

		ContactAdapter(List<ContentValues> contacts) {
			this.contacts = contacts;
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.views_b_contact_list_item, parent, false);
				holder = new ViewHolder((TextView) convertView.findViewById(R.id.contactListLabel),
						(TextView) convertView.findViewById(R.id.contactListName));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String label = getLabel(position, contacts);
			if (position == 0 || !label.equals(getLabel(position - 1, contacts))) {
				holder.getLabel().setText(label);
				holder.getLabel().setVisibility(View.VISIBLE);
			} else {
				holder.getLabel().setVisibility(View.GONE);
			}
			holder.getName().setText(contacts.get(position).getAsString("name"));
			return convertView;
		}
	}
}
