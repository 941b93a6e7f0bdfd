/*
 * Base screen for a timed flash sale. It keeps three things current: the server clock, the
 * remaining stock and the user's default delivery address, and it manages two hint labels.
 * SnapHandlerHandler drives everything: delayed messages re-fetch server time every five minutes,
 * poll stock every five seconds and hide each hint after a few seconds. Three AsyncTasks do the
 * network work. They report back through hooks that subclasses override: getTimeHandler,
 * setStockNum, onAddressLoaded and statusChanged. onDestroy cancels unfinished tasks and removes
 * every pending message, which stops the polling loops.
 */
package com.qq.buy.snap_up;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.pp.goods.PPGoodsSubActivity;
import com.qq.buy.pp.main.my.address.PPAddressDownloader;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.pp.main.my.address.PPMyAddressActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.web.WebKitActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SnapUpBaseActivity extends PPGoodsSubActivity {
	public static final String TAG = "SnapUpBaseActivity";

    /** 定时重新加载，包括重新定时、重新获取库存*/
	public static final int MSG_RELOAD = 10086;
    
	/** 提示收发地址*/
	public static final int MSG_TIPS_ADDRESS = 10087;
	
	/** 提示长按*/
	public static final int MSG_TIPS_LONG_CLICK = 10088;
	
	/** 定时重新获取库存*/
	public static final int MSG_STOCK_NUM = 10089;
	
	/** 提示动画效果*/
	public static final int ALPHA_ANIMATION = 1;
	
	/** 提示动画效果*/
	public static final int TRANSLATE_ANIMATION = 2;
	
	protected BottomBar bottomBar;
	
	/**
	 * Only one time fetch is kept at a time. getCurrentTime cancels a still-running task before
	 * replacing it, and onDestroy cancels whichever task is unfinished.
	 */
	protected GetCurrentTimeAsyncTask timeTask;
	
	protected GetStockNumTask stockNumTask;
	
	protected GetDefaultAddressTask addressTask;
	
	protected String tips_needLogin;
	
	protected String tips_needAddAddress;
	
	protected String tips_needChooseDefaultAddress;
	
	/**
	 * Cleared by the first showLongClickTips call, so the long-press hint is attempted at most
	 * once per activity instance.
	 */
	private boolean show = true;
	
	protected TextView addressTips;
	
	protected TextView longClickTips;
	
	/**
	 * Null means the address is not yet known. checkAddress fetches only while it is null, and
	 * both login and a return from the address picker reset it.
	 */
	protected PPAddressVo address = null;
	
	protected boolean addressObliged = true;
	
	protected SnapHandlerHandler snapHandler = new SnapHandlerHandler();
	
	protected String guideUrl = "http://shop.example/pc/appSpread.xhtml?tid=pp_snap_up_cheats";
	
	/**
	 * Null until a subclass assigns it. The stock task cancels itself while it is null, and
	 * onResume skips the stock refresh.
	 */
	protected SnapListResult.Snap currSnap;
	
	protected int currNewNum;
	
	@Override
	protected boolean initParam(Intent intent) {
		return false;
	}
	
	@Override
	protected boolean isSearchSupport() {
		return false;
	}
	
	@Override
	protected void onResume() {
		// The strings are loaded once and kept. checkAddress runs before the hint is chosen, so a
		// logged-in user without a known address gets a fetch started.
		Resources res = getResources();
		if (tips_needLogin == null) {
			tips_needLogin = res.getString(R.string.snap_up_need_login_first);
		}

		if (tips_needAddAddress == null) {
			tips_needAddAddress = res.getString(R.string.snap_up_need_add_address_first);
		}

		if (tips_needChooseDefaultAddress == null) {
			tips_needChooseDefaultAddress = res.getString(R.string.snap_up_need_default_address_first);
		}
		
		checkAddress();

		if (!isLogin()) {
			showAddressTips(tips_needLogin);
		} else {
			showLongClickTips();
		}

		super.onResume();
		
		// Re-applies the cached stock after super.onResume, so a subclass's setStockNum refreshes
		// its display with the last known count.
		if(currSnap!=null)
			setStockNum(currSnap.inventory);
	}

	/**
	 * Starts both polling loops: reload posts MSG_RELOAD after five minutes, and getStockNum posts
	 * MSG_STOCK_NUM after five seconds. Each handler case reschedules itself, so a second call
	 * would start a second chain of each.
	 */
	protected void initBottomBar() {

		if(bottomBar != null) {
			bottomBar.setOnClickListener(new OnBottomBarClickListener());

		}
		reload();
		getStockNum();
	}

	@Override
	public void initBackButton() {
		super.initBackButton();
		// The toolbar's action button forces an immediate server-time and stock refresh.
		topToolBarv2.setDoBtnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCurrentTime();
			}
		});
	}
	
	protected void checkAddress() {
		// The guards keep at most one address fetch in flight and skip it when logged out, offline
		// or already holding an address. uk goes before mk because GetDefaultAddressTask reads
		// them in that order.
		if ( isLogin() && 
			address == null && 
				SysUtil.isNetworkAvaliable(this) &&
				(addressTask == null || addressTask.getStatus() == AsyncTask.Status.FINISHED) ) {
			addressTask = new GetDefaultAddressTask();
			
			String uk = getUk();
			String mk = getMk();
			addressTask.execute(uk,mk);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 111 is the request code used by setRecvAddress. The address is cleared first, so a
		// result without a PAY_ADDRESS extra leaves it null; onAddressLoaded runs in either case.
		if ( requestCode== 111 ) {
			address = null;
			if ( data != null ) {
				Serializable value = data.getSerializableExtra("PAY_ADDRESS");
				if ( value != null ) {
					address = (PPAddressVo)value;
				}
			}
			onAddressLoaded();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onLogin(String account, String nickName, String uk, String mk) {
		super.onLogin(account, nickName, uk, mk);
		// A new account may have a different default address, so clearing it lets the next
		// checkAddress fetch it again.
		address = null;
	}
	
	@Override
	protected void onDestroy() {
		// Unfinished tasks and pending handler messages are dropped, so no callback or polling
		// loop touches the activity after it is destroyed.
		if ( timeTask != null && timeTask.getStatus() != AsyncTask.Status.FINISHED )
			timeTask.cancel(true);
		
		if ( stockNumTask != null && stockNumTask.getStatus() != AsyncTask.Status.FINISHED )
			stockNumTask.cancel(true);
	
		if ( addressTask != null && addressTask.getStatus() != AsyncTask.Status.FINISHED )
			addressTask.cancel(true);
		
		if ( snapHandler != null ) {
			snapHandler.removeMessages(MSG_TIPS_ADDRESS);
			snapHandler.removeMessages(MSG_TIPS_LONG_CLICK);
			snapHandler.removeMessages( MSG_RELOAD);
			snapHandler.removeMessages( MSG_STOCK_NUM);
		}
		
		super.onDestroy();
	}
	
	class OnBottomBarClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			switch (v.getId()) {
				case R.id.snap_up_recv_address:
					setRecvAddress();
					break;
				case R.id.snap_up_btn:
					// Shows the long-press hint only while the sale is not over. The hint still
					// obeys its once-per-instance and three-times limits.
					if ( !bottomBar.isSnapOver()) showLongClickTips();
					break;
				case R.id.snap_up_guide:
					showSnapupGuide();
					break;
			}
		}
	}
	
	/**
	 * 获取服务器端时间
	 */
	private class GetCurrentTimeAsyncTask extends	AsyncTask<String, Void, Long> {

		@Override
		protected void onPreExecute() {
			// When offline the task cancels itself before any network work. AsyncTask then
			// delivers no onPostExecute, and the toolbar spinner is never shown.
			if(!SysUtil.isNetworkAvaliable(SnapUpBaseActivity.this)){
				showNetworkUnavailableToast(2000);
				cancel(true);
			} else {
				onReloading();
				super.onPreExecute();
			}
		}
		
		@Override
		protected Long doInBackground(String... params) {
			//获取当前的库存数量
			if(currSnap!=null){
				String url = app.getEnv().getPpServerUrl()
				+ "bargain/getStocks.xhtml";
				ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>(3);
				paramList.add(new BasicNameValuePair("mk", getMk()));
				paramList.add(new BasicNameValuePair("uk", getUk()));
				JSONObject stockJsonObj = HttpUtils.downloadJsonByPost(SnapUpBaseActivity.this,
						url, paramList);
				// Stock is refreshed only for status 1. A stock parse failure is logged and the
				// time request still runs.
				if(currSnap.currentStatus==1){
					try {
						int errCode = stockJsonObj.getInt("errCode");
						if (errCode == 0) {
							JSONArray ja	= stockJsonObj.getJSONObject("data").optJSONArray("items");
							if(ja!=null) {
								for (int i = 0; i < ja.length(); i++) {
									// Matches the sale's commodity id. The inventory is written
									// directly from the background thread, without setStockNum, so
									// nothing on screen changes until code later reads
									// currSnap.inventory.
									if((ja.getJSONObject(i).optString("comdyId", "")).equals(currSnap.commodityId)){
										currSnap.inventory	= ja.getJSONObject(i).optInt("restStock",0);
									}
								}
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "stock refresh failed", e);
					}
				}
			}
			//获取服务器时间
			
			long time = 0l;
			// Times the round trip so that half of it can be added to the server time as a latency
			// estimate.
			long clientRequestTime = Calendar.getInstance().getTimeInMillis();
			StringBuilder timeURL	= new StringBuilder();
			timeURL.append(app.getEnv().getServerUrl()).append("snapup/getTime.xhtml");
			timeURL.append("?mk=").append(getMk());
			timeURL.append("&uk=").append(getUk());
			
			//利用GET请求将返回值存到一个JSONObject
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(SnapUpBaseActivity.this, timeURL.toString());
			if (jsonObj == null) {
				return 0l;
			} else {
				try {
					//计算客户端获取服务器时间花费的时间
					long clientResponseTime = Calendar.getInstance().getTimeInMillis();
					// Milliseconds are truncated to whole seconds before halving. For example, a
					// 3500 ms round trip gives during 3 and adds 1 second.
					long during	= (clientResponseTime - clientRequestTime)/1000;
					
					//解析返回的json字串
					int errCode	= jsonObj.optInt("errCode", 1);
					if (errCode == 0) {
						// A missing serviceTime falls back to the device clock, in seconds.
						time	= jsonObj.getJSONObject("data").optLong("serviceTime", System.currentTimeMillis() / 1000);
						time += during/2;
					} else
						return 0l;
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					return 0l;
				}
			}
			// Zero signals failure. Any other value is treated as seconds, the same unit as both
			// fallbacks.
			return time;
		}

		@Override
		protected void onPostExecute(Long time) {
			// Any failure falls back to the device clock in seconds, so the countdown can still
			// start. The shared SnapManager clock is set before subclasses react in
			// getTimeHandler.
			if (time == 0l) {
				time = Calendar.getInstance().getTimeInMillis() / 1000;
			}
			
			final SnapManager snapCount	= SnapManager.getInstantce();
			snapCount.setCurrentTime(time);
			getTimeHandler(time);
		}
	}

	/**
	 * Hook that runs on the main thread once the server time, in seconds, is known. The subclass
	 * starts its countdown here.
	 */
	protected void getTimeHandler(Long time) {
		
	}
	
	protected void getCurrentTime(){
		// Only a RUNNING task is cancelled; a PENDING one stays queued while the field is
		// replaced.
		if(timeTask!=null && timeTask.getStatus()==AsyncTask.Status.RUNNING){
			timeTask.cancel(true);
		}
		
		timeTask	= new GetCurrentTimeAsyncTask();
		timeTask.execute();
	}
	
	class GetDefaultAddressTask extends AsyncTask<String, Void, PPAddressVo> {

		@Override
		protected void onPreExecute() {
			if ( !SysUtil.isNetworkAvaliable(SnapUpBaseActivity.this) ) {
				
				cancel(true);
			} else
				super.onPreExecute();
		}
		
		@Override
		protected PPAddressVo doInBackground(String... params) {
			// Expects exactly uk then mk. Any other argument count yields null, which
			// onPostExecute reports as a missing address.
			return  (params!=null && params.length == 2) ? PPAddressDownloader.getLatestAddress(SnapUpBaseActivity.this, params[0], params[1], pgid, false) : null;
		}

		@Override
		protected void onPostExecute(PPAddressVo addr) {
			// A null result prompts the user to add an address. Otherwise the address is kept, the
			// long-press hint replaces the address hint, and subclasses are notified.
			if ( !isCancelled() ) {
				if ( addr == null )
					showAddressTips(tips_needAddAddress);
				else {
					address = addr;
					showLongClickTips();
					onAddressLoaded();
				}
			}
			super.onPostExecute(addr);
		}
	}
	
	class GetStockNumTask extends AsyncTask<String, Void, Integer>{

		@Override
		protected void onPreExecute() {
			// Polling proceeds only for a sale with status 1 while online. Cancelling here means
			// onPostExecute, and therefore setStockNum, never runs.
			if(currSnap==null){
				//秒杀对象为空
				cancel(true);
			}else{
				if(currSnap!=null){
					//秒杀状态不是正在抢购趋势
					if(currSnap.currentStatus!=1){
						cancel(true);
					}
				}
				if (!SysUtil.isNetworkAvaliable(SnapUpBaseActivity.this)){
					//没有网络
					cancel(true);
				}
				super.onPreExecute();
			}
		}
		
		/**
		 * 返回当前库存数量 返回-1标示运行异常
		 */
		@Override
		protected Integer doInBackground(String... params) {
			String url = app.getEnv().getPpServerUrl()
				+ "bargain/getStocks.xhtml";
			ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>(3);
			paramList.add(new BasicNameValuePair("mk", getMk()));
			paramList.add(new BasicNameValuePair("uk", getUk()));
			JSONObject jsonObj = HttpUtils.downloadJsonByPost(SnapUpBaseActivity.this,
					url, paramList);
			// -1 covers a null response, a non-zero errCode, an exception, and no item matching
			// commodityId. A match returns its restStock, which defaults to 0.
			if (jsonObj == null) {
				return -1;
			} else {
				try {
					int errCode = jsonObj.optInt("errCode", 1);
					if (errCode == 0) {
						JSONArray ja	= jsonObj.optJSONObject("data").optJSONArray("items");
						if(ja!=null) {
							for (int i = 0; i < ja.length(); i++) {
								if((ja.getJSONObject(i).optString("comdyId", "")).equals(currSnap.commodityId)){
									return ja.getJSONObject(i).optInt("restStock",0);
								}
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					return -1;
				}
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer currSkuItemNum) {
			// Skipping -1 keeps the last known stock, so a failed poll never ends the sale. A real
			// 0 does end it, through setStockNum.
			if(currSkuItemNum!=-1){
				setStockNum(currSkuItemNum);
			}
		}
	}
	

	
	/**
	 * Hook called after the address has been fetched or picked; it is empty here.
	 */
	protected void onAddressLoaded() {
		
	}
	
	class SnapHandlerHandler extends Handler {
		@Override
		public void handleMessage(Message m) {
			// MSG_RELOAD and MSG_STOCK_NUM reschedule themselves after starting their fetch. This
			// gives a five-minute time resync and a five-second stock poll until onDestroy removes
			// the messages.
			switch ( m.what ) {
				case MSG_RELOAD:
					getCurrentTime();
					reload();
					break;
				case MSG_TIPS_ADDRESS:
					// 清除显示抢购的tips
					clearAddressTips();
					break;
				case MSG_TIPS_LONG_CLICK:
					// 清除长按的tips
					clearLongClickTips();
					break;
				case MSG_STOCK_NUM:
					//获取当前的库存数量
					getCurrentStockNum();
					getStockNum();
					break;	
			}
		}	
	}
	
	protected void writeShowTimes() {
		// Increments the persisted count of long-press hints shown. commit writes synchronously.
		int times = readShowTimes();
		times++;
		SharedPreferences sp = getSharedPreferences("snap_tips", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("long_press_times", times);
		spe.commit();
	}
	
	protected int readShowTimes() {
		SharedPreferences sp = getSharedPreferences("snap_tips", Context.MODE_PRIVATE);
		return sp.getInt("long_press_times", 0);
	}
	
	public void showAddressTips(String tips) {
		clearLongClickTips();
		// A hint that is already visible is left as it is, so its existing five-second hide
		// message is still the one that clears it.
		if(addressTips == null || addressTips.getVisibility() == View.VISIBLE )
			return;
		
		Animation animation = getAnimation( 2000, ALPHA_ANIMATION, true);
		addressTips.setAnimation(animation);
		animation.start();
		addressTips.setText(tips);
		addressTips.setVisibility(View.VISIBLE);
		
		Message m = Message.obtain( snapHandler, MSG_TIPS_ADDRESS);
		snapHandler.sendMessageDelayed(m, 5*1000);  
	}
	
	public void showLongClickTips() {
		clearAddressTips();
		
		
		// Two limits apply. The show flag allows one attempt per instance, and the stored counter
		// allows three in total: counts 0, 1 and 2 pass, 3 stops. Both advance even when the view
		// is missing or already visible.
		if ( !show ) return;
		if ( readShowTimes() >= 3 ) return;
		
		writeShowTimes();
		if(longClickTips != null && longClickTips.getVisibility() != View.VISIBLE ) {
			Animation animation = getAnimation(2000, ALPHA_ANIMATION, true);
			longClickTips.setAnimation(animation);
			animation.start();
			longClickTips.setVisibility(View.VISIBLE);
			
			Message m = Message.obtain(snapHandler, MSG_TIPS_LONG_CLICK);
			snapHandler.sendMessageDelayed(m, 3*1000);  
		}
		
		show = false; //每次运行只展示一次
	}
	
	protected void clearAddressTips() {
		if ( addressTips != null && addressTips.getVisibility() == View.VISIBLE ) {
			Animation animation = getAnimation( 400, ALPHA_ANIMATION, false);
			addressTips.setAnimation(animation);
			animation.start();
			addressTips.setVisibility(View.INVISIBLE);
		}
	}

	protected void clearLongClickTips() {
		if ( longClickTips != null && longClickTips.getVisibility() == View.VISIBLE ) {
			Animation animation = getAnimation( 400, ALPHA_ANIMATION, false);;
			longClickTips.setAnimation(animation);
			animation.start();
			longClickTips.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * in chooses the direction. Alpha fades 0 to 1 or 1 to 0; translate slides up from one
	 * own-height below into place, or back down. Both decelerate.
	 */
	protected Animation getAnimation(int duration, int animationType, boolean in) {
		Animation animation = null;
		switch(animationType) {
			case ALPHA_ANIMATION:
				animation = new AlphaAnimation(in ? 0f : 1f, in ? 1f : 0f);
				break;
			case TRANSLATE_ANIMATION:
				animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,  
			            Animation.RELATIVE_TO_SELF, 0.0f,  
			            Animation.RELATIVE_TO_SELF, in ? 1.0f : 0.0f,  
			            Animation.RELATIVE_TO_SELF, in ? 0.0f : 1.0f
			    );
				break;
		}
		
		animation.setDuration(duration);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}
	
	protected void setRecvAddress() {
		Intent intent = new Intent(this, PPMyAddressActivity.class );
		if ( address != null ) {
			// Preselects the current address in the picker. The choice returns through
			// onActivityResult with request code 111.
			intent.putExtra( "default_selected_id", Integer.toString(address.addrId));
		}
		intent.putExtra( "need_result", "true");
		startActivityForResult(intent, 111);
	}
	
	protected void showSnapupGuide() {
		if ( guideUrl != null ) {
			Intent intent = new Intent(this, WebKitActivity.class);
			intent.putExtra("title", getResources().getString(R.string.snap_up_guide_title));
			intent.putExtra("url", guideUrl);
			intent.putExtra("webkit_append_url", "false");
			startActivity(intent);
		}
	}
	
	protected void getStockNum() {
		Message m = Message.obtain(snapHandler, MSG_STOCK_NUM);
		snapHandler.sendMessageDelayed(m, 5 * 1000);
	}
	
	/**
	 * 获取当前的库存量
	 */
	protected void getCurrentStockNum(){
		// Same replacement rule as getCurrentTime: only a RUNNING task is cancelled.
		if(stockNumTask!=null && stockNumTask.getStatus()==AsyncTask.Status.RUNNING){
			stockNumTask.cancel(true);
		}
		stockNumTask	= new GetStockNumTask();
		stockNumTask.execute();
	}
	
	protected void setStockNum(int currSkuItemNum){
		Log.d("currSkuItemNum", currSkuItemNum+"");
		// Requires currSnap to be set. A count of 0 marks the sale ended (status 3).
		currSnap.inventory = currSkuItemNum;
		if(currSkuItemNum == 0){
			currSnap.currentStatus = 3;
		}
	}
	/**
	 * 状态改变
	 * @param currSnap
	 * @param currentTiem
	 */
	protected void statusChanged(SnapListResult.Snap currSnap,long currentTiem){
		// Shows the long-press hint only when the bar reports the sale over while the status is
		// not 3 and neither hint is on screen. It then refreshes the snap button from the status.
		if(bottomBar.isSnapOver() && currSnap.currentStatus != 3 && !isVisible(addressTips) && !isVisible(longClickTips)){
			showLongClickTips();
		}
		bottomBar.updateSnapButton(currSnap);
		
	}
	
	protected boolean isVisible(View v){
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	public void onReloading(){
		// Swaps the toolbar action button for a spinner while the time fetch runs. onReloaded
		// reverses this and is called by the subclass once the countdown starts.
		if (topToolBarv2 != null){
			topToolBarv2.hideDoBtn();
			topToolBarv2.showProgressBar();
		}
	}
	
	public void onReloaded() {
		if(topToolBarv2 != null){
			topToolBarv2.hideProgressBar();
			topToolBarv2.showDoBtn();
		}
	}
	
	protected void reload() {
		Message m = Message.obtain(snapHandler, MSG_RELOAD);
		snapHandler.sendMessageDelayed(m, 5 * 60 * 1000);
	}
}
