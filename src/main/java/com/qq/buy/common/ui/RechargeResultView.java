/*
 * Fills a recharge result screen. setContent sets the state, state label, account, service, sum
 * and payer rows from its arguments through formatted string resources. It also hides the tips and
 * shows the pay-again button only on failure. setStateLabel and setTips then adjust single rows.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;

/**
 * 充值结果页：支付状态、充值账号、业务、金额、付款QQ，以及“重新支付”(rechargeSubmitBtn)和
 * “继续充值”(rechargeContinueSubmitBtn)两个按钮，按钮的点击由调用方设置。
 * The pay-again button shows only after a failed payment. setContent hides the tips, so
 * setTips and setStateLabel must come after it.
 */
public class RechargeResultView extends LinearLayout {
	private TextView stateText;
	private TextView stateLabelText;
	private TextView accountText;
	private TextView serviceText;
	private TextView sumText;
	private TextView selfQqText;
	private TextView tipsText;
	/**
	 * Only the pay-again button is held and toggled here. The continue button keeps its visibility
	 * from the layout.
	 */
	private View paySubmitBtn;

	public RechargeResultView(Context context) {
		super(context);
		init(context);
	}

	public RechargeResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		int padding = (int) (15 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		LayoutInflater.from(context).inflate(R.layout.views_b_recharge_result, this);
		stateText = (TextView) findViewById(R.id.rechargeResultState);
		stateLabelText = (TextView) findViewById(R.id.rechargeResultStateLabel);
		accountText = (TextView) findViewById(R.id.rechargeResultAccount);
		serviceText = (TextView) findViewById(R.id.rechargeResultService);
		sumText = (TextView) findViewById(R.id.rechargeResultSum);
		selfQqText = (TextView) findViewById(R.id.rechargeResultSelfQq);
		tipsText = (TextView) findViewById(R.id.rechargeResultTips);
		paySubmitBtn = findViewById(R.id.rechargeSubmitBtn);
	}

	/**
	 * @param succ 是否支付成功
	 * @param account 充值的手机号、QQ号或游戏账号
	 * @param service 充值业务
	 * @param sum 充值金额
	 * @param selfQq 付款的QQ号
	 * @param type "mobile"、"qqservice"或"game"，决定账号一行的标签
	 */
	public void setContent(boolean succ, String account, String service, String sum, String selfQq, String type) {
		Context c = getContext();
		stateText.setText(succ ? R.string.views_b_recharge_succ : R.string.views_b_recharge_fail);
		stateLabelText.setText(succ ? R.string.views_b_recharge_succ_label : R.string.views_b_recharge_fail_label);
		// The game label is the default, so any other type, including null, gets the game account
		// label.
		int accountRes = R.string.views_b_recharge_game_account;
		if ("mobile".equals(type)) {
			accountRes = R.string.views_b_recharge_mobile_account;
		} else if ("qqservice".equals(type)) {
			accountRes = R.string.views_b_recharge_qq_account;
		}
		// getString with an argument formats the account into the chosen resource's placeholder.
		accountText.setText(c.getString(accountRes, account));
		serviceText.setText(c.getString(R.string.views_b_recharge_service, service));
		sumText.setText(c.getString(R.string.views_b_recharge_sum, sum));
		selfQqText.setText(c.getString(R.string.views_b_recharge_self_qq, selfQq));
		// Hidden on each call, so tips from an earlier result do not remain.
		tipsText.setVisibility(View.GONE);
		paySubmitBtn.setVisibility(succ ? View.GONE : View.VISIBLE);
	}

	public void setStateLabel(String label) {
		// Replaces the label that setContent chose from succ.
		stateLabelText.setText(label);
	}

	public void setTips(String tips) {
		tipsText.setText(tips);
		// Made visible again because setContent hides it.
		tipsText.setVisibility(View.VISIBLE);
	}
}
