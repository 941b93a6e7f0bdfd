/*
 * Shows and edits one item's evaluation in a list of buyer evaluations: a text box, plus a grid of
 * 13 bad-review reason checkboxes laid out two per row when the level is bad. Every user change is
 * written through DealEvalDataCallback, keyed by position, and is followed by checkSubmitEvalBtn.
 * setCallback must be called before setEval or any user input, because every listener dereferences
 * callback. setCallback copies the stored reason flags and applies the stored level, which renders
 * the view.
 */
package com.qq.buy.pp.dealeval;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;

public class DealEvalDetailView extends LinearLayout {

	private View.OnClickListener evalCheckListener;
	private TextView evalDescTitle;
	private TextView evalReasonTitle;
	public EditText evalEditText;
	private TextView[] evalReasonText;// 差评原因的控件
	/**
	 * Sized 13 / 2 + 1 = 7 rows. Row 6 holds only reason 12.
	 */
	private View[] includeViews;// 差评原因的包含布局 ，数量是REASON_NUM / 2 + 1
	/**
	 * The array sizes and the row loops come from this count, so resources eval_bad_reason_0..12
	 * and eval_reason_line_0..6 must exist for every index.
	 */
	public static int REASON_NUM = 13;// 差评原因的数量

	private int position;// 处于买家评价集合的第几个位置
	private DealEvalDataCallback callback;

	/**
	 * The view's own copy of the checked reasons: loaded in setCallback, flipped by the click
	 * listener and read by setEval to redraw the checkboxes.
	 */
	private boolean[] badEvalCheckState;




	/**
	 * 构造函数
	 * @param context
	 * @param attrs
	 */
	public DealEvalDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		badEvalCheckState = new boolean[REASON_NUM];
		includeViews = new View[REASON_NUM / 2 + 1];
		evalReasonText = new TextView[REASON_NUM];

		initView();
	}

	private void initView() {
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.deal_eval_detail_layout, this);
		evalDescTitle = (TextView) rootView.findViewById(R.id.eval_desc_title);
		evalReasonTitle = (TextView) rootView.findViewById(R.id.eval_reason_title);

		evalCheckListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Counts the reasons already checked before this click toggles anything.
				int num = 0;
				for (int i = 0; i < REASON_NUM; i++) {
					if (badEvalCheckState[i]) {
						num++;
					}
				}
				// The tag is the reason index assigned in initView.
				int tag = (Integer) v.getTag();
				if (badEvalCheckState[tag]) {
					evalReasonText[tag].setCompoundDrawablesWithIntrinsicBounds(R.drawable.cart_child_checkbox_off, 0, 0, 0);
				} else {
					// At most two reasons may be checked. For example, with reasons 0 and 3 on,
					// clicking 5 returns with nothing changed, while unchecking a reason is always
					// allowed.
					if (num >= 2) {
						return;
					}
					evalReasonText[tag].setCompoundDrawablesWithIntrinsicBounds(R.drawable.cart_group_checkbox_on, 0, 0, 0);
				}
				badEvalCheckState[tag] = !badEvalCheckState[tag];
				// The callback receives the state after the flip.
				callback.writeComdyReasonData(position, tag, badEvalCheckState[tag]);
				callback.checkSubmitEvalBtn();
			}
		};

		// Row i holds reasons 2i and 2i+1. With 13 reasons, i runs from 0 to 6, and row 6's second
		// slot (index 13) is hidden.
		for (int i = 0; i < REASON_NUM / 2 + 1; i++) {
			View view = rootView.findViewById(DealEvalUtils.getResId("id", "eval_reason_line_" + i));
			includeViews[i] = view;
			// 偶数
			evalReasonText[i * 2] = (TextView) view.findViewById(R.id.eval_bad_reason_1);
			// The string resource id is found by name through reflection, so reason i shows
			// eval_bad_reason_i.
			evalReasonText[i * 2].setText(DealEvalUtils.getResId("string", "eval_bad_reason_" + i * 2));
			evalReasonText[i * 2].setTag(i * 2);
			evalReasonText[i * 2].setOnClickListener(evalCheckListener);

			// 奇数
			TextView tmpText = (TextView) view.findViewById(R.id.eval_bad_reason_2);
			if (i * 2 + 1 < REASON_NUM) {
				tmpText.setText(DealEvalUtils.getResId("string", "eval_bad_reason_" + (i * 2 + 1)));
				evalReasonText[i * 2 + 1] = tmpText;
				evalReasonText[i * 2 + 1].setTag(i * 2 + 1);
				evalReasonText[i * 2 + 1].setOnClickListener(evalCheckListener);
			} else {
				tmpText.setVisibility(View.GONE);
			}
		}

		evalEditText = (EditText) rootView.findViewById(R.id.eval_edit_text);
		evalEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This also fires for the setText calls in setEval, so restoring a saved text
				// writes the same text back through the callback.
				callback.writeEvalEditText(position, s.toString());
				callback.checkSubmitEvalBtn();
			}
		});

	}

	/**
	 * 设置评价
	 * 
	 * @param evalIndex
	 *            评价的索引 好评:0 中评:1 差评:2
	 */
	public void setEval(int evalIndex) {
		// The level is recorded and the submit button rechecked before any view changes.
		callback.writeComdyEvalLevel(position, evalIndex);
		callback.checkSubmitEvalBtn();

		// Any evalIndex outside 0..2 only records the level and leaves the views as they were.
		switch (evalIndex) {
		case 0:
			evalDescTitle.setVisibility(View.GONE);
			evalReasonTitle.setVisibility(View.GONE);
			for (int i = 0; i < REASON_NUM / 2 + 1; i++) {
				includeViews[i].setVisibility(View.GONE);
			}

			// 设置hint
			evalEditText.setHint(R.string.eval_good_default_edit_text);
			// 设置EditText的text
			evalEditText.setText(callback.getData().comdyDataList.get(position).evalRditText.get(0));
			break;
		case 1:
			evalDescTitle.setVisibility(View.VISIBLE);
			evalDescTitle.setText(R.string.eval_comdy_medium_title);
			evalReasonTitle.setVisibility(View.GONE);
			for (int i = 0; i < REASON_NUM / 2 + 1; i++) {
				includeViews[i].setVisibility(View.GONE);
			}

			evalEditText.setHint(R.string.eval_medium_default_edit_text);
			evalEditText.setText(callback.getData().comdyDataList.get(position).evalRditText.get(1));
			break;
		case 2:
			evalDescTitle.setVisibility(View.VISIBLE);
			evalDescTitle.setText(R.string.eval_comdy_bad_title);
			evalReasonTitle.setVisibility(View.VISIBLE);
			evalReasonTitle.setText(R.string.eval_bad_reason_title);
			for (int i = 0; i < REASON_NUM / 2 + 1; i++) {
				includeViews[i].setVisibility(View.VISIBLE);
			}

			// 设置选中与未选中状态
			for (int i = 0; i < REASON_NUM; i++) {
				if (badEvalCheckState[i]) {
					evalReasonText[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.cart_group_checkbox_on, 0, 0, 0);
				} else {
					evalReasonText[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.cart_child_checkbox_off, 0, 0, 0);
				}
			}

			// 设置hint
			evalEditText.setHint(R.string.eval_bad_default_edit_text);
			// 设置EditText的text
			evalEditText.setText(callback.getData().comdyDataList.get(position).evalRditText.get(2));
			break;
		}
	}

	public String getEvalEditText() {
		return evalEditText.getText().toString();
	}

	public void setCallback(DealEvalDataCallback callback, int position) {
		this.callback = callback;
		this.position = position;
		DealEvalData.ComdyEvalData comdyEvalData = callback.getData().comdyDataList.get(position);
		// 初始化badEvalCheckState
		for (int i = 0; i < REASON_NUM; i++) {
			// Copies element by element, so toggles reach the stored data only through
			// writeComdyReasonData.
			badEvalCheckState[i] = comdyEvalData.badEvalReason[i];
		}

		setEval(comdyEvalData.evalLevel);
	}

}
