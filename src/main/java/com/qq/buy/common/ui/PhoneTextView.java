/*
 * Combines a phone-number field, an owner-name label and a history button that opens a
 * single-choice dialog of recharge records. Every text change goes through afterTextChanged, which
 * clears the name and passes the new text to the callback. Names are resolved by getUserName:
 * first the map filled by saveName, then the first history record with exactly the same number.
 * Picking from the dialog sets the number and then calls updateName, in that order.
 */
package com.qq.buy.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.ui.adapter.TextWatcherAdapter;
import com.qq.buy.recharge.mobile.MobileHolder.MobileRechargeRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机号码输入框：号码、机主姓名和充值历史。
 * The callback gets the number after every change of the text, whether typed, set or picked
 * from the history. The name shown belongs to the number: one given to saveName, else the
 * one in the history; a change of the text clears it until updateName.
 */
public class PhoneTextView extends LinearLayout {
	private EditText phoneInput;
	private TextView nameText;
	private View historyBtn;
	private List<MobileRechargeRecord> history;
	/**
	 * Index preselected in the history dialog. It is set by setData and updated whenever a record
	 * is picked.
	 */
	private int currentNum = 0;
	/**
	 * Numbers mapped to names by saveName. These take precedence over history names, and saving
	 * the same number again overwrites the earlier name.
	 */
	private Map<String, String> names = new HashMap<String, String>();
	private SpinnerPlusCallback callback;

	public PhoneTextView(Context context) {
		super(context);
		init(context);
	}

	public PhoneTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.views_b_phone_text, this);
		phoneInput = (EditText) findViewById(R.id.phoneTextNum);
		nameText = (TextView) findViewById(R.id.phoneTextName);
		historyBtn = findViewById(R.id.phoneTextHistory);

		phoneInput.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				// The old name may not match the new number, so it is cleared until updateName
				// runs.
				nameText.setText("");
				if (callback != null) {
					callback.handler(s.toString());
				}
			}
		});

		historyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] items = new String[history.size()];
				for (int i = 0; i < items.length; i++) {
					// The dialog labels are each record's toString.
					items[i] = history.get(i).toString();
				}
				new AlertDialog.Builder(getContext())
						.setTitle(R.string.views_b_history)
						.setSingleChoiceItems(items, currentNum, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								currentNum = which;
								dialog.dismiss();
								// setText fires the watcher, which clears the name and notifies
								// the callback. updateName must therefore come after it, or the
								// name would be blanked again.
								setPhoneNumber(history.get(which).phoneNumer);
								updateName();
							}
						}).show();
			}
		});
	}

	/**
	 * 设置充值历史，selected为弹出框中默认选中的项；没有历史时隐藏历史按钮
	 */
	public void setData(List<MobileRechargeRecord> history, int selected) {
		this.history = history;
		this.currentNum = selected;
		// The history button is hidden when the list is null or empty.
		historyBtn.setVisibility(history == null || history.isEmpty() ? View.GONE : View.VISIBLE);
	}

	public void setCallback(SpinnerPlusCallback callback) {
		this.callback = callback;
	}

	public String getPhoneNumber() {
		return phoneInput.getText().toString();
	}

	public void setPhoneNumber(String phoneNum) {
		phoneInput.setText(phoneNum);
		// Moves the cursor to the end of the new number.
		phoneInput.setSelection(phoneInput.length());
	}

	/**
	 * 当前号码的机主姓名，没有时为空串
	 */
	public String getUserName() {
		String phoneNum = getPhoneNumber();
		String name = names.get(phoneNum);
		// The history is scanned only when saveName gave no name for this number.
		if (name == null && history != null) {
			for (MobileRechargeRecord record : history) {
				if (phoneNum.equals(record.phoneNumer)) {
					name = record.userName;
					break;
				}
			}
		}
		// Returns an empty string instead of null, so it can go straight into setText.
		return name == null ? "" : name;
	}

	/**
	 * 记住号码对应的姓名（如从通讯录选择的联系人）
	 */
	public void saveName(String userName, String phoneNum) {
		names.put(phoneNum, userName);
	}

	/**
	 * 显示当前号码的机主姓名
	 */
	public void updateName() {
		nameText.setText(getUserName());
	}
}
