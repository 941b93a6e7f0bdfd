package com.qq.buy.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;

/**
 * Shown in place of a list that has nothing to show: when it is empty (initEmptyView), when its
 * load failed (initErrorView) or when there is no network (initNetworkUnavailable). It stays hidden
 * until one of these is called.
 * <ul>
 * <li>Empty: a tip, and a "去逛逛" button when setLeftBtnListener was given one.</li>
 * <li>Error and no network: a tip and a refresh button. The button hides this view, then calls
 * ListEmptyCallback.onRefresh, which reloads the list.</li>
 * </ul>
 */
public class ListEmptyView extends LinearLayout {

	public interface ListEmptyCallback {
		public void onRefresh();
	}

	private TextView tipsView;
	private Button leftBtn;
	private Button refreshBtn;
	private ListEmptyCallback callback;
	private View.OnClickListener leftBtnListener;

	public ListEmptyView(Context context) {
		super(context);
		init(context);
	}

	public ListEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		int padding = (int) (20 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);

		tipsView = new TextView(context);
		tipsView.setGravity(Gravity.CENTER);
		addView(tipsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		LinearLayout btnRow = new LinearLayout(context);
		btnRow.setOrientation(HORIZONTAL);
		btnRow.setGravity(Gravity.CENTER);
		LayoutParams rowLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rowLp.topMargin = padding;
		addView(btnRow, rowLp);

		leftBtn = new Button(context);
		leftBtn.setText(R.string.views_a_list_go_shopping);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (leftBtnListener != null) {
					leftBtnListener.onClick(v);
				}
			}
		});
		btnRow.addView(leftBtn);

		refreshBtn = new Button(context);
		refreshBtn.setText(R.string.views_a_list_refresh);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setVisibility(View.GONE);
				if (callback != null) {
					callback.onRefresh();
				}
			}
		});
		btnRow.addView(refreshBtn);

		setVisibility(View.GONE);
	}

	public void setCallback(ListEmptyCallback callback) {
		this.callback = callback;
	}

	public void setLeftBtnListener(View.OnClickListener l) {
		this.leftBtnListener = l;
	}

	public void initEmptyView() {
		show(R.string.views_a_list_empty, leftBtnListener != null, false);
	}

	public void initErrorView() {
		show(R.string.views_a_list_error, false, true);
	}

	public void initNetworkUnavailable() {
		show(R.string.views_a_list_network_unavailable, false, true);
	}

	private void show(int tipsRes, boolean showLeft, boolean showRefresh) {
		tipsView.setText(tipsRes);
		leftBtn.setVisibility(showLeft ? View.VISIBLE : View.GONE);
		refreshBtn.setVisibility(showRefresh ? View.VISIBLE : View.GONE);
		setVisibility(View.VISIBLE);
	}
}
