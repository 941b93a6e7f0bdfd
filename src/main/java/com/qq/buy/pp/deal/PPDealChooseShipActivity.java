/*
 * Screen for picking a delivery method, started for a result. The launching intent supplies the
 * current shipType (1 mail, 2 express, 3 EMS) and the price of each method. A row is shown for
 * every method priced above 0, with the current one checked. Tapping a row returns shipType and
 * shipFee with RESULT_OK and closes the screen.
 */
package com.qq.buy.pp.deal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.Util;

/**
 * 选择配送方式页面
 */
public class PPDealChooseShipActivity extends SubActivity {
	private LinearLayout shipOutterLL;

	private int shipType;
	private int expressPrice; //快递价格
	private int emsPrice; //ems价格
	private int mailPrice; //平邮价格

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_deal_choose_ship);
		// An intent without a shipType from 1 to 3 closes the screen before any view is built; no
		// result is set, so the caller receives RESULT_CANCELED.
		if (!check()) {
			finish();
			return;
		}
		initBackButton();
		setUpViews();
	}

	@Override
	protected boolean isSupportMenu() {
		return false;
	}

	private boolean check() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// A missing price defaults to 0, which hides that option in setUpViews.
				shipType = bundle.getInt("shipType", 0);
                expressPrice = bundle.getInt("expressPrice", 0);
                emsPrice = bundle.getInt("emsPrice", 0);
                mailPrice = bundle.getInt("mailPrice", 0);
				if (shipType >= 1 && shipType <= 3) {
					return true;
				}
			}
		}
		return false;
	}
	
	private String getShipTypeByIndex(int index) {
		String ret = "";
		switch (index) {
		case 1:
			ret = "平邮";
			break;
		case 2:
			ret = "快递";
			break;
		case 3:
			ret = "EMS";
			break;
		default:
			ret = "";
			break;
		}
		return ret;
	}

	private void setUpViews() {
		// Rows are added in mail, express, EMS order. For example, mailPrice 500, expressPrice
		// 1000, emsPrice 0 with shipType 2 shows two rows with express checked, and tapping mail
		// returns shipType 1 and shipFee 500.
		shipOutterLL = (LinearLayout) findViewById(R.id.shipOutterLL);
		//平邮价格大于0，待选
		if(mailPrice > 0)
			shipOutterLL.addView(addItemView(1, mailPrice));
		//快递价格大于0，待选
		if(expressPrice > 0)
			shipOutterLL.addView(addItemView(2, expressPrice));
		//ems价格大于0，待选
		if(emsPrice > 0)
			shipOutterLL.addView(addItemView(3, emsPrice));
	}

	/**
	 * The shipType parameter shadows the field. this.shipType is the caller's current choice and
	 * decides which row is checked.
	 */
	private View addItemView(int shipType, int shipPrice) {
		View shipItemView = LayoutInflater.from(this).inflate(R.layout.pp_deal_choose_ship_item, null);
		RelativeLayout chooseShipOprRL = (RelativeLayout)shipItemView.findViewById(R.id.chooseShipOpt);
		TextView shipNameTv = (TextView)shipItemView.findViewById(R.id.shipName);
		TextView shipFeeTv = (TextView)shipItemView.findViewById(R.id.shipFee);
		Button chooseShipBtn = (Button)shipItemView.findViewById(R.id.chooseShipBtn);
		shipNameTv.setText(getShipTypeByIndex(shipType));
		shipFeeTv.setText(Util.getCurrency(shipPrice));
		if (this.shipType == shipType) { // 当前
			chooseShipBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.address_checkbox_on));
		}
		chooseShipOprRL.setOnClickListener(new ChooseShipClickListener(shipType, shipPrice));
		return shipItemView;
	}

	private class ChooseShipClickListener implements View.OnClickListener {
		/**
		 * Captured per row, independent of the activity's shipType field, and sent back as the
		 * result when the row is tapped.
		 */
		private int shipType;
		private int shipFee;
		
		public ChooseShipClickListener(int shipType, int shipFee) {
			this.shipType = shipType;
			this.shipFee = shipFee;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("shipType", shipType);
			intent.putExtra("shipFee", shipFee);
			setResult(RESULT_OK, intent);
			finish();
		}
		
	}

	@Override
	protected boolean isSearchSupport() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
