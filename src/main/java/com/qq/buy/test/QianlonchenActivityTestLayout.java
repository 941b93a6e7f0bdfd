/*
 * Builds a test order-confirmation screen: a list with an adapter and two rounds of headers and
 * footers, after which it requests dialog 0. View clicks are matched by id against the four
 * make-order buttons and shown as toasts. The dialog callback and the PPMakeOrderOnClickListener
 * callbacks have empty bodies.
 */
package com.qq.buy.test;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.pp.dealfromcart.PPMakeOrderOnClickListener;

public class QianlonchenActivityTestLayout extends Activity implements
		View.OnClickListener, DialogInterface.OnClickListener, PPMakeOrderOnClickListener {

	private View mMakeOrderBtn_wx;
	private View mMakeOrderBtn_online;
	private View mMakeOrderBtn_bankcard;
	private View mMakeOrderBtn_cod;
	ListView mListView;
	/**
	 * These hold only the most recently added header and footer, because each call to
	 * addListViewHeaderFooter replaces them.
	 */
	View header, footer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qianlonchentest3_layout);

		TextView controlView = (TextView) findViewById(R.id.make_order_wx);

		mListView = (ListView) findViewById(R.id.listview);
		// 增加header和footer
		addListViewHeaderFooter(1);
		// before setAdapter, which systems before 4.4 require of header views
		addListViewHeaderFooter(2);
		//设置item
		QianlonchenListviewAdapter mOrderAdapter = new QianlonchenListviewAdapter(
				this);
		// The adapter is set after both calls, so the two headers and two footers sit around the
		// adapter's rows.
		mListView.setAdapter(mOrderAdapter);
		
		showDialog(0);

	}

	private ListView addListViewHeaderFooter(int type) {
		// Type 1 adds blank TextViews, and any other type inflates the confirm-list header and
		// uses a QianlonchenTestControl as the footer.
		if(type == 1){
			header = new TextView(this);
			footer = new TextView(this);
		}else{
			//footer and header for dealConfirm page.
			int layoutId = R.layout.pp_cart_deal_confirm_list_header;
			View footerView;
			
			header = LayoutInflater.from(this).inflate(layoutId,null);	
			footerView = new QianlonchenTestControl(this, null);
			
			footer = footerView;
		}
		// Only the footer gets these full-width, wrap-content params.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		footer.setLayoutParams(params);
		mListView.addHeaderView(header);
		mListView.addFooterView(footer);
		// Returned to the caller, though onCreate ignores the value.
		return mListView;
	}
	private void setButtonEnable(boolean enabled) {
		mMakeOrderBtn_online.setEnabled(enabled);
		mMakeOrderBtn_wx.setEnabled(enabled);
		mMakeOrderBtn_bankcard.setEnabled(enabled);
		if (!enabled) {
			mMakeOrderBtn_cod.setEnabled(enabled);
		} else {
			mMakeOrderBtn_cod.setEnabled(true);
		}
	}
	@Override
	public void onClickShip(View v) {
		
	}
	@Override
	public void onClickRedPackage(View v) {
		
	}
	@Override
	public void onClickCashCoupon(View v) {
		
	}
	@Override
	public void onClickShopCoupon(View v) {
		
	}
	@Override
	public void onClickShopPromotion(View v) {
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}

	@Override
	public void onClick(View v) {
		// Every click first shows its id in a toast; the four make-order ids then add a second
		// toast naming the button, and other ids fall to default.
		Toast.makeText(QianlonchenActivityTestLayout.this, "onClick[" + v.getId()+"]", 2000)
		.show();
		switch (v.getId()) {
		case R.id.make_order_wx:
			Toast.makeText(QianlonchenActivityTestLayout.this, "make_order_wx", 2000)
			.show();
			break;
		case R.id.make_order_online:
			Toast.makeText(QianlonchenActivityTestLayout.this, "make_order_online", 2000)
			.show();
			break;
		case R.id.make_order_bankcard:
			Toast.makeText(QianlonchenActivityTestLayout.this, "make_order_bankcard", 2000)
			.show();
			break;
		case R.id.make_order_cod:
			Toast.makeText(QianlonchenActivityTestLayout.this, "make_order_cod", 2000)
			.show();
			break;
		default:
			break;
		}
	}
}
