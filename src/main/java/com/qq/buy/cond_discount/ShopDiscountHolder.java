/*
 * Drives a collapsible block that shows a shop's discount rules. The constructor finds the detail,
 * memo and arrow views inside the given view and makes that view toggle the block when tapped.
 * setRules stores the rules, time and memo and redraws the block collapsed. Each tap then switches
 * between collapsed and expanded through toggle, which keeps the open flag in step with what is
 * drawn.
 */
package com.qq.buy.cond_discount;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.cond_discount.discount.DiscountRule;
import com.qq.buy.util.StringUtils;

import java.util.List;

public class ShopDiscountHolder implements View.OnClickListener {	
	public ShopDiscountHolder(View expandView) {
		TextView detailView = (TextView) expandView.findViewById(R.id.shop_discount_detail);
		TextView memoView = (TextView) expandView.findViewById(R.id.shop_discount_memo);
		ImageView arrowView = (ImageView) expandView.findViewById(R.id.shop_discount_arrow);

		this.detailView = detailView;
		this.memoView = memoView;
		this.arrowView = arrowView;
		this.open = false;
		
		expandView.setOnClickListener(this);
		// Needed so clickable spans in rule descriptions respond to taps.
		detailView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public void setRules(List<DiscountRule> rules, String timeStr, String memoStr) {
		// A null or empty list leaves the previous rules and views as they were.
		if (rules == null || rules.size() == 0) {
			return ;
		}
		this.rules = rules;
		this.timeStr = timeStr;
		this.memoStr = memoStr;
		this.open = false;
		
		//单条规则且没有活动时间和说明时无须展开
		if (StringUtils.isBlank(timeStr) && StringUtils.isBlank(memoStr) && rules.size() == 1) {
			// The arrow is hidden here and shown again for any other set of rules.
			arrowView.setVisibility(View.INVISIBLE);
		} else {
			arrowView.setVisibility(View.VISIBLE);
		}
		toggle(this.open);
	}
	
	/**
	 * Redraws for the requested state, then records it. It reads rules.get(0), so setRules must
	 * have stored a non-empty list before the first tap.
	 */
	private void toggle(boolean openNew) {
		if (StringUtils.isBlank(timeStr) && StringUtils.isBlank(memoStr) && rules.size() == 1) {
			arrowView.setVisibility(View.INVISIBLE);
		}
		//有多条规则时，默认仅显示第一条，展开时详细列出所有条目
		if (!openNew) {
			//close
			arrowView.setImageResource(R.drawable.round_arrow_down);
			detailView.setSingleLine(true);
			
			detailView.setEllipsize(TextUtils.TruncateAt.END);
            // Collapsed shows only the first rule, on one line, cut off with an ellipsis if too
            // long, and hides the memo.
            DiscountRule rule = rules.get(0);
            detailView.setText(rule.getDescription());
            memoView.setVisibility(View.GONE);
		} else {
			//open
			arrowView.setImageResource(R.drawable.round_arrow_up);
			detailView.setSingleLine(false);
			
			SpannableStringBuilder discountSsb = new SpannableStringBuilder();
			for (int i = 0, cnt = rules.size(); i < cnt; i++) {
				DiscountRule rule = rules.get(i);
				discountSsb.append(rule.getDescription());
				// The newline goes only between rules, so there is no trailing blank line.
				if (i + 1 != cnt) {
					discountSsb.append("\n");
				}
			}
			detailView.setText(discountSsb);
            memoView.setVisibility(View.VISIBLE);
            SpannableStringBuilder memoSsb = new SpannableStringBuilder();
            if (!StringUtils.isBlank(timeStr)) {
            	// Example: time "x" and memo "y" give "活动时间x", a newline, then "y". With only one
            	// of the two there is no newline.
            	memoSsb.append("活动时间").append(timeStr);
            	if (!StringUtils.isBlank(memoStr)) {
            		memoSsb.append("\n");
            	}
            }
            if (!StringUtils.isBlank(memoStr)) {
            	memoSsb.append(memoStr);
            }
            memoView.setText(memoSsb);
		}
		this.open = openNew;
	}

	@Override
	public void onClick(View view) {
		toggle(!open);
	}
	
	public TextView detailView;
	public TextView memoView;
	public ImageView arrowView;
	
	private List<DiscountRule> rules;
	private boolean open;
	private String timeStr;
	private String memoStr;

}
