/*
 * Shows the snap-up detail screen on top of the regular goods detail page. It reads the sale
 * status, start and end times and prices from the intent, and re-derives the status from the times
 * when both are set. After the base details load, it hides add-to-cart, sets the buy button for
 * that status and starts a background request that replaces the stock list with snap-up stocks.
 * Status 1 lets the buy button open PPSnapUpActivity, or the login flow when there is no uk.
 * Status 2 means not started, and any other value shows sold out.
 */
package com.qq.buy.pp.goods;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.pp.snapup.PPSnapUpActivity;
import com.qq.buy.snap_up.SnapManager;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import org.json.JSONObject;

/**
 * 拼拼抢购详情页
 */
public class PPSnapGoodsDetailsActivity extends PPGoodsDetailActivity {
   
	//抢购开始时间
	private long start = 0;
	//抢购结束时间
	private long end = 0;
	//抢购状态
	private int status = 0;
	private String uploadTime;
	//特价
	private String snapPrice = "";
	
	private String marketPrice = "";
	
	
	/**
	 * Kept in a field so onDestroy can hand it to clearWorkTask.
	 */
	private AsyncTask<String, Integer, PPSnapGoodsDetailsJsonResult> ppSnapGoodsDetailsTask;
	@Override
	public void goodsDetailsHandler(PPGoodsDetailsJsonResult result) {
		
		// The base handler runs first, so the button text and colour set here override whatever it
		// shows.
		super.goodsDetailsHandler(result);
		
		addCart.setVisibility(View.GONE);
		
		switch(status) {
			case 1 : 
				imBuy.setText("马上去抢");
				imBuy.setBackgroundResource(R.drawable.red_button);
				break;
			case 2 :
				imBuy.setText("即将开抢");
				imBuy.setBackgroundResource(R.drawable.orange_btn);
				break;
			default:
				imBuy.setText("抢光了");
				imBuy.setBackgroundResource(R.drawable.add_cart_disable);
				break;
		}
		imBuy.setVisibility(View.VISIBLE);
		
		// A new stock request starts every time the details handler runs.
		ppSnapGoodsDetailsTask = new PPSnapGoodsDetailsTask().execute();
	}
	
	@Override
	protected void initGoodsInfo(){
		
		try {
			
			Intent intent = getIntent();
			if (intent.hasExtra("ppGoodsSnapStatus"))
			{
				// A malformed number throws into the catch below, which skips the remaining extras
				// and leaves their fields at earlier values.
				status = Integer.parseInt(intent.getStringExtra("ppGoodsSnapStatus"));
			}
			
			if (intent.hasExtra("ppGoodsSnapStart"))
			{
				start = Long.parseLong(intent.getStringExtra("ppGoodsSnapStart"));
			}
			
			if (intent.hasExtra("ppGoodsSnapEnd"))
			{
				end = Long.parseLong(intent.getStringExtra("ppGoodsSnapEnd"));
			}
			
			if (intent.hasExtra("ppGoodsSnapPrice"))
			{
				snapPrice = intent.getStringExtra("ppGoodsSnapPrice");
			}
			
			if (intent.hasExtra("ppGoodsMarketPrice"))
			{
				marketPrice = intent.getStringExtra("ppGoodsMarketPrice");
			}
			
		} catch (Exception ex)
		{
			Log.d("PPSnapGoodsDetailsActivity", "error");
		}
		
		// Times from the intent override the status passed in. Before start gives 2, from start
		// up to but not including end gives 1, and anything else gives 3. With start 100 and end
		// 200, time 100 gives 1 and time 200 gives 3.
		if (start > 0 && end > 0)
		{
			long currentTime=SnapManager.getInstantce().getCurrentTime();
			if (currentTime < start)
			{
				status = 2;
			}
			else if ((currentTime >= start  && currentTime < end))
			{
				status = 1;
			}
			else
			{
				status = 3;
			}
		}
		
		// The click listener is attached after the base setup, so it replaces any listener the
		// base put on imBuy.
		super.initGoodsInfo();
		
		imBuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Clicks do nothing when the selected stock count is 0 or the status is not 1.
				if (itemBO.stocks.get(stockIndex).stockCount == 0 || status != 1) return;
				
				// A non-empty uk counts as logged in.
				if (!"".equals(getUk()))
				{
					toRecharge();
				}
				else
				{
					im2Login();
				}
			}
		});
	}
	
	@Override
	protected void toRecharge(){
		
		Intent intent = new Intent(context,PPSnapUpActivity.class);
		if (null != itemBO) {
			intent.putExtra("itemCode", itemCode);
			intent.putExtra("sellerUin", itemBO.sellerUin);
			
			intent.putExtra("itemNum", 1);
			// The price is sent as a long parsed from snapPrice, which refreshSku or the stock
			// task fill in beforehand.
			intent.putExtra("itemPrice", Long.parseLong(snapPrice));
			
			intent.putExtra("itemUploadTime", uploadTime);
			
			// The stock attribute is sent only when at least one stock exists.
			if (itemBO.stocks.size() > 0) {
				intent.putExtra("itemStockAttr", itemBO.stocks.get(stockIndex).stockAttr);
			}
			startActivity(intent);
		}
	}
	
	/**
	 * 刷出sku
	 */
	@Override
	protected void refreshSku(){
		// Each refresh takes the special price from the selected stock. The market price falls
		// back to the item's value only when the intent gave none and the item's value is
		// non-zero.
		snapPrice=""+itemBO.stocks.get(stockIndex).stockPrice;
		if (StringUtils.isBlank(marketPrice) && itemBO.marketPrice!=0) {
			marketPrice=""+itemBO.marketPrice;
		}
		goodsDetailsTitle.setSkuInfo( 
				itemBO.itemName, 
				"特价:", 
				Util.getCurrency(snapPrice), 
				"原价:",
				StringUtils.isBlank(marketPrice)?"":Util.getCurrency(marketPrice),		
				false);
		setStockStatus(itemBO.stocks.get(stockIndex).stockCount);
		// The quantity picker is capped at 1.
		goodsDetailsSku.getPlusAndMinus().setMaxNum(1);
	}
	
	public class PPSnapGoodsDetailsTask extends AsyncTask<String, Integer ,PPSnapGoodsDetailsJsonResult> {

		@Override
		protected PPSnapGoodsDetailsJsonResult doInBackground(String... arg0) {
			
			StringBuilder url = new StringBuilder();
			// The query carries uk, mk, the item code, this page id and a ptag derived from the
			// source, previous and current page ids.
			url.append(app.getEnv().getPpServerUrl()).append("snapup/getStocksApi.xhtml");
			url.append("?uk=").append(getUk());
			url.append("&mk=").append(getMk());
			url.append("&itemCodes="+itemCode);
			url.append("&").append("pgid=").append(pgid);
			url.append("&").append("ptag=").append(
					PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
			PPSnapGoodsDetailsJsonResult result = new PPSnapGoodsDetailsJsonResult();
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(PPSnapGoodsDetailsActivity.this, url.toString());
			result.setJsonObj(jsonObj);
			if (!result.parseJsonObj()) {
				
				// A failed parse returns null, so onPostExecute skips the update.
				result = null;
			}
		    return result;
		}
		
		@Override
		public void onPostExecute(PPSnapGoodsDetailsJsonResult result){
			
			if (result != null && result.isSucceed()) {
				// The parsed snap-up stocks replace the item's stocks outright. The snap price
				// comes from the result only if nothing set it earlier.
				itemBO.stocks = result.stocks;
				uploadTime = result.uploadTime;
				if (StringUtils.isBlank(snapPrice))
					snapPrice = "" + result.price;
				
				setStock();
				goodsDetailsSku.getPlusAndMinus().setMaxNum(1);
				
			}
			// The dialog is removed whether or not the request succeeded.
			removeDialog(0);
		}

	}
	
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		clearWorkTask(ppSnapGoodsDetailsTask);
	}
	
	@Override
	protected void setStockStatus(int stockNum)
	{
		// In status 1 the picker max follows stock, capped at stockNum or 0 when empty. Status 2
		// changes only the button and leaves the picker max as it was.
		switch(status) {
			case 1 : 
				if (stockNum > 0) {
					goodsDetailsSku.setMaxNum(stockNum);
					imBuy.setText("马上去抢");
					imBuy.setBackgroundResource(R.drawable.red_button);
				} else {
					goodsDetailsSku.setMaxNum(0);
					imBuy.setText("抢光了");
					imBuy.setBackgroundResource(R.drawable.add_cart_disable);
				}
				break;
			case 2 :
				imBuy.setText("即将开抢");
				imBuy.setBackgroundResource(R.drawable.orange_btn);
				break;
			default:
				goodsDetailsSku.setMaxNum(0);
				imBuy.setText("抢光了");
				imBuy.setBackgroundResource(R.drawable.add_cart_disable);
				break;
		}
	}
	
}
