/*
 * Detail screen for one flash-sale item, looked up by itemCode in SnapManager's map. onCreate
 * binds the views, starts the base polling loops and then requests server time. Once the time
 * arrives, getTimeHandler starts the countdown, whose status changes flow through statusChanged
 * into setSnapStatus. Stock updates pass through setStockNum, which caps the quantity picker and
 * ends the sale at zero. Price and status text are redrawn from currSnap each time.
 */
package com.qq.buy.snap_up;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.pp.goods.PPGoodsDetailsJsonResult;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.util.Util;

public class SnapUpDetailActivity extends VoiceSnapUpBaseActivity {
	private CountDown countDown;
	private TextView mishu;
	private int lower_limit;
	private final Handler handler	= new Handler();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snap_goods_details);
		context	= this;
		maskView = (ImageView) findViewById(R.id.snap_up_mask);
		popView = (PopUpView) findViewById(R.id.snap_up_popup);
		bottomBar = (BottomBar) findViewById(R.id.bottombar);
		addressTips = (TextView) findViewById(R.id.snap_up_tips_recv_address);
		longClickTips = (TextView) findViewById(R.id.snap_up_tips_long_click);
		countDown = (CountDown)findViewById(R.id.countDown);
		mishu	=(TextView)findViewById(R.id.mishu);
		countDown.setSlo("秒");
		initBackButton();
		// Starts the polling loops before initParam sets currSnap; the stock task cancels itself
		// while currSnap is null.
		initBottomBar();
		initClear();
		// Without its sale in SnapManager's map there is nothing to show.
		if (!initParam(getIntent())) {
			finish();
			return;
		}
		initGoodsInfo();
		// onResume also calls getCurrentTime, and that later call cancels this one if it is still
		// running.
		getCurrentTime();
	}
	
	@Override
	protected boolean initParam(Intent intent) {
		if ( intent == null )
			return false;
		Bundle bundle = intent.getExtras();
		if ( bundle == null )
			return false;

		itemCode=bundle.getString("itemCode");

		// Looks up the sale with the untrimmed code; the code is trimmed only after validation.
		currSnap=SnapManager.getInstantce().getSnapMap().get(itemCode);
		address = (PPAddressVo) bundle.getSerializable("address");

		if (currSnap==null) return false ;
		// 验证产品Id
		if (!Util.isItemCode(itemCode))
			return false;

		lower_limit=currSnap.lowerLimit;
		// The minimum purchase is clamped to at least one; a lowerLimit of 0 displays as 1.
		if(lower_limit<1){
			lower_limit=1;
		}
		
		this.itemCode = itemCode.trim();

		initProvinceId();
		
		
		return true;
	}
	
	@Override
	protected void getTimeHandler(Long time){
		goodsDetailsSku.forVoiceSnap();
		
		super.getTimeHandler(time);
		
		countDown.setVisibility(View.VISIBLE);
		countDown.setClockPressCallBack(new ClockPressCallBack() {
			@Override
			public void showMishu(String str) {
				showMainMishu(str);
			}
		});
		countDown.setCountDownHandler(new CountDown.CountDownHandler() {
			@Override
			public void handler(int status) {
				// Each countdown status change is stored on the sale and redrawn through
				// statusChanged.
				currSnap.currentStatus = status;
				statusChanged(currSnap, 0l);
			}
		});
		countDown.setTimeAndStart(currSnap);
		statusChanged(currSnap, countDown.getTime());
		
		// Fetches stock once immediately, besides the five-second polling, then restores the
		// toolbar button.
		getCurrentStockNum();
		onReloaded();

	}
	
	
	@Override
	protected void statusChanged(SnapListResult.Snap currSnap,long currentTiem){
		if(currSnap!=null){
			super.statusChanged(currSnap, currentTiem);
			setSnapStatus(currSnap);
		}
	}
	/**
	 * 商品信息获取
	 */
	@Override
	protected void goodsDetailsHandler(PPGoodsDetailsJsonResult resp){
		super.goodsDetailsHandler(resp);
		if(itemBO!=null){
			//获取抢购时需要用的商品属性
			if(itemBO.stocks.size()>stockIndex){
				currSnap.attr=itemBO.stocks.get(stockIndex).stockAttr;
			}
		}
	}
	
	/**
	 * 设置剩余库存数量
	 */
	protected void setStockNum(int currSkuItemNum){
		// Caps the quantity picker at the remaining stock. Zero ends the sale and redraws it
		// before the base class stores the count.
		goodsDetailsSku.setMaxNumForSnap(currSkuItemNum);
		if(currSkuItemNum==0){
			currSnap.currentStatus=3;
			statusChanged(currSnap, 0);
		}
		super.setStockNum(currSkuItemNum);
		setSnapStatus(currSnap);
	}
	
	private void setSnapStatus(SnapListResult.Snap currSnap){
		int status = currSnap.currentStatus;
		// 设置价格
		goodsDetailsTitle.setPriceForSnap(Util.getCurrency(this.currSnap.price),
				Util.getCurrency(this.currSnap.marketPrice));

		// Status 1 shows the remaining stock and the minimum: inventory 5 with lower_limit 2 shows
		// 5 left, from 2 up. Other statuses leave the text unchanged.
		switch(status){
		case 1://正在进行
			goodsDetailsSku.setSkuResult("剩余" + currSnap.inventory + "件,秒杀"
					+ lower_limit + "件起");
			break;
		case 2://未开始
			goodsDetailsSku.setSkuResult("秒杀未开始");
			break;
		case 3://已结束
			countDown.setEnd();
			goodsDetailsSku.setSkuResult("秒杀已经结束");
			break;
		}
	}
	/**
	 * 主页秘书
	 */
	private void showMainMishu(String str){
		mishu	= (TextView)findViewById(R.id.mishu);
		mishu.setVisibility(View.VISIBLE);
		mishu.setText(str);
		
		// Removing the pending hide first restarts the 2.5-second timer, so repeated calls keep
		// the text visible until 2.5 s after the last call.
		handler.removeCallbacks(run);
		handler.postDelayed(run, 2500);
	}
	private final Runnable run = new Runnable() { //Runnable匿名类
		public void run() {
			mishu.setVisibility(View.GONE);
		}
	};
	
	@Override
	protected void onResume(){
		getCurrentTime();
		super.onResume();
	}
	

}
