/*
 * Lets the user pick a phone number from the device contacts. onCreate reads every phone row
 * (name, number and primary sort key), ordered by that sort key, into contacts. It hands that list
 * to ContactListView, which groups rows using this class's getContactLabel. A row tap looks up the
 * same list by position and returns the name and a digits-only number to the caller.
 */
package com.qq.buy.recharge;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qq.buy.R;
import com.qq.buy.common.listener.ContactLabelHandler;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 通讯录：列出手机联系人的号码，按姓名排序并按首字母分组。选中一行后以结果码 2 返回，
 * extra "contact_name" 为姓名，"telNum" 为只含数字的号码；返回键则不带结果。
 */
public class ContactActivity extends SubActivity implements AdapterView.OnItemClickListener, ContactLabelHandler {

	protected static final String OTHER_LABEL = "#";

	/**
	 * Filled once in onCreate. The adapter keeps this same list, so row positions index straight
	 * into it.
	 */
	List<ContentValues> contacts = new ArrayList<ContentValues>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recharge_contact_list_layout);

		initBackButton();
		topToolBarv2.setTitle("选择联系人");

		ContactListView contactList = (ContactListView) findViewById(R.id.contactListView);
		ListView listView = (ListView) contactList.findViewById(R.id.mobileListView);

		contactList.setContactLabelHanlder(this);
		listView.setOnItemClickListener(this);

		// onItemClick indexes this list by row position, so its order must match the adapter's.
		String[] projection = {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY };
		// Ordering by SORT_KEY_PRIMARY puts rows with the same first letter next to each other.
		// ContactListView needs that order, because it shows a label only where the label changes
		// from the row above.
		Cursor cursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
				null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
		// A null cursor leaves contacts empty, and the list shows no rows.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ContentValues value = new ContentValues();
				// Column indexes 0, 1 and 2 follow the order of projection. The keys name, telNum
				// and sort_key are the ones ContactListView and onItemClick read.
				value.put("name", cursor.getString(0));
				value.put("telNum", cursor.getString(1));
				value.put("sort_key", cursor.getString(2));
				contacts.add(value);
			}
			cursor.close();
		}

		contactList.setAdapter(contacts);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		ContentValues contact = contacts.get(position);

		Intent it = new Intent();
		it.putExtra("contact_name", contact.getAsString("name"));
		// Removing every non-digit turns, for example, "138 0013-8000" into "13800138000".
		it.putExtra("telNum", contact.getAsString("telNum").replaceAll("\\D", ""));
		// The caller matches request 2 with result code 2 in onActivityResult.
		setResult(2, it);
		finish();
	}

	@Override
	public String getContactLabel(String contactKey) {
		// Keys that do not start with a Latin letter are grouped under "#".
		String resultLabel = OTHER_LABEL;
		if (!StringUtils.isBlank(contactKey)) {
			char c = contactKey.charAt(0);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
				// Example: key "zhang san" gives "Z". Locale.CHINA is fixed so the upper-casing
				// does not depend on the device locale.
				resultLabel = String.valueOf(c).toUpperCase(Locale.CHINA);
			}
		}
		return resultLabel;
	}

}
