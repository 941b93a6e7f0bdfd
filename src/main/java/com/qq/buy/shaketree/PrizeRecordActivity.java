/*
 * Shows the user's prize records from the server as a paged list. onCreate builds the list with a
 * footer and starts GetPrizeListAsyncTask for page 1. A finger lift with the list at its bottom
 * advances pageNo, startPage and adapter.count, then starts another task. onPostExecute appends
 * each page to packageList and marks the list finished on a short page. On a failed later page it
 * rolls the counters back. Rows with a claimable gift open PrizeRecordDetailActivity through
 * jumpAddress, and the address it returns is written back into the record at the saved pos.
 */
package com.qq.buy.shaketree;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.commom.model.CommonJumpUtils;
import com.qq.buy.pp.commom.model.PPUrlParam;
import com.qq.buy.pp.main.my.MyRedEnvelopeActivity;
import com.qq.buy.pp.main.my.MyShopCouponActivity;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PrizeRecordActivity extends SubActivity {
	// 从网络初始化数据
	private AsyncTask<String,Integer,PackageResult> getPrizeListAsyncTask = null;

	/**
	 * Records from every loaded page, in order; adapter positions index straight into this list.
	 */
	private List<PackageResult.PackageResultVo> packageList = 
		new ArrayList<PackageResult.PackageResultVo>();
	/**
	 * Record offset kept in step with pageNo; onPreExecute reads it to tell the first load from
	 * later ones.
	 */
	private int startPage = 0;
	
	/**
	 * Sent as ps; a page returning fewer records than this ends paging.
	 */
	private final static int PAGE_SIZE = 5;
	
	/**
	 * Built row views keyed by list position; soft references let the collector reclaim them, and
	 * getView rebuilds a row whose view is gone.
	 */
	private Map<Integer, SoftReference<View>> map = new ConcurrentHashMap<Integer, SoftReference<View>>();
	private PrizeListAdapter adapter = new PrizeListAdapter();
	private ListView prizeListView = null;
	private LinearLayout emptyLL;
	private LinearLayout listViewOutter;
	/**
	 * Index of the last visible row, footer included; the touch handler compares it with
	 * adapter.count.
	 */
	private int lastItem = 0;
	private LinearLayout loadingLayout;
	/**
	 * Page number sent as pn, starting at 1.
	 */
	private int pageNo = 1;
	/**
	 * Set once a short page arrives; after that no further loads start and the footer shows the
	 * end label.
	 */
	private boolean isFinish = false;
	/**
	 * Row click handlers return early while this is true.
	 */
	private boolean isLoading = false;
	private TextView bottomTv;
	private ProgressBar progressBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prize_record);
		initBackButton();
		initPrizeList();
	}
	
	@Override
	protected void onDestroy(){
		// Cancelling the running task keeps its onPostExecute from touching views after the
		// activity is gone.
		clearTask();
		super.onDestroy();
	}
	
	private void initPrizeList(){
		emptyLL = (LinearLayout)findViewById(R.id.emptyLL);
		listViewOutter = (LinearLayout)findViewById(R.id.listViewOutter);

		prizeListView = (ListView) findViewById(R.id.prizeList);

		// The footer is built in code: a spinner beside a text label, centred.
		LinearLayout outterLayout = new LinearLayout(this);
		outterLayout.setOrientation(LinearLayout.HORIZONTAL);
		progressBar = new ProgressBar(this);
		progressBar.setPadding(0, 0, 15, 0);
		
		outterLayout.addView(progressBar,new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
		
		bottomTv = new TextView(this);
		bottomTv.setText("加载中...");
		bottomTv.setTextColor(getResources().getColor(R.color.lightgray));
		bottomTv.setGravity(Gravity.CENTER_VERTICAL);
		
		outterLayout.addView(bottomTv,new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		outterLayout.setGravity(Gravity.CENTER);
		
		loadingLayout = new LinearLayout(this);
		loadingLayout.addView(outterLayout,new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingLayout.setGravity(Gravity.CENTER);
		// The footer is added here, before setAdapter runs in onPostExecute; older platform
		// versions require footers to be added before the adapter is set.
		prizeListView.addFooterView(loadingLayout);
		
		// Both footer parts stay hidden until a load starts or the end is reached.
		bottomTv.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		
		prizeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override  
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount , int totalItemCount) {
				//用于计算是否到了底部 
	            lastItem = firstVisibleItem +  visibleItemCount - 1;  
	            if (isFinish){
	            	bottomTv.setText(R.string.pull_to_refresh_over_label);
	            	bottomTv.setVisibility(View.VISIBLE);
	            	progressBar.setVisibility(View.GONE);
	            }
			}
	        @Override  
	        public void onScrollStateChanged(AbsListView view, int scrollState) {  
	              
	        }
	    });
		prizeListView.setOnTouchListener(new View.OnTouchListener() {
            int mLastY=0;
            @Override
    		public boolean onTouch(View v, MotionEvent event) {
            	// Loading is decided only when the finger lifts, not during the drag.
            	if(event.getAction() == MotionEvent.ACTION_UP) {
        			if (!isFinish){
        				mLastY = prizeListView.getScrollY();
            			// The list must be scrolled to the bottom and the footer's index must
            			// equal adapter.count. After one extra page, count is 10, so the footer
            			// must sit at index 10 behind 10 records.
            			if (mLastY == listViewOutter.getHeight() - prizeListView.getHeight()
            					&& lastItem == adapter.count) {  
        					loadingLayout.setVisibility(View.VISIBLE);
        					// Counters advance before the task starts because doInBackground reads
        					// pageNo; onPostExecute undoes them if the load fails.
        					adapter.count += PAGE_SIZE;
        					++pageNo;
        					startPage += PAGE_SIZE;
        					clearTask();
        					getPrizeListAsyncTask = new GetPrizeListAsyncTask().execute();
        					bottomTv.setVisibility(View.GONE);
        					progressBar.setVisibility(View.VISIBLE);
        				}
            			
            			if (mLastY == listViewOutter.getHeight() - prizeListView.getHeight()
            					&& pageNo == 0) {  
        					loadingLayout.setVisibility(View.VISIBLE);
        					bottomTv.setVisibility(View.VISIBLE);
        					bottomTv.setText(R.string.pull_to_refresh_over_label);
        					progressBar.setVisibility(View.GONE);
        				} 
        			}
        					
        		}	
        		// Returning false leaves the touch to the ListView, so scrolling and row clicks
        		// still work.
        		return false;
	        }  
        });
		// Loads page 1 when the screen is created.
		clearTask();
		getPrizeListAsyncTask = new GetPrizeListAsyncTask().execute();
	}	

	// 加载数据的异步任务
	private class GetPrizeListAsyncTask extends AsyncTask<String, Integer, PackageResult> {

		/**
		 * The blocking dialog appears only for the first page; later pages use the footer spinner.
		 */
		protected void onPreExecute() {
			if (startPage == 0) {
				showProgressDialog(null, true);
			}
		}

		@Override
		protected PackageResult doInBackground(String... params) {
			PackageResult result = new PackageResult();

			// The query carries uk, mk, the app version, actId 0, pn=pageNo, ps=PAGE_SIZE, pgid
			// and a ptag built from the page ids.
			String url = app.getEnv().getServerUrl()
					+ "tree/queryGiftRecords.xhtml?uk=" + getUk() + "&mk="
					+ getMk() + "&ver=" + SysUtil.getVersion(PrizeRecordActivity.this) + "&actId=0&pn=" + pageNo + "&ps=" + PAGE_SIZE + "&pgid=" + pgid
					+ "&ptag=" + PageIds.getPtag(sourcePgid, prePgid, iPgid, 1);
			// 只记录不含用户凭据的地址部分
			Log.d("Dana", "url = " + url.substring(0, url.indexOf('?')));
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(PrizeRecordActivity.this, url);

			result.setJsonObj(jsonObj);
			// A response that fails to parse becomes null, which onPostExecute handles as a failed
			// load.
			if (!result.parseJsonObj()) {
				result = null;
			}
			return result;
		}

		protected void onPostExecute(PackageResult result) {
			if (result != null) {
				packageList.addAll(result.packages);
				// For example, 3 records on a page of 5 means the server has no more.
				if (result.packages.size() < PAGE_SIZE){
					isFinish = true;
				}
				// The adapter is attached only after the first page arrives.
				if (pageNo == 1)
					prizeListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else if (pageNo > 1) {
				adapter.count -= PAGE_SIZE;
				--pageNo;
				startPage -= PAGE_SIZE;
				progressBar.setVisibility(View.GONE);
			}
			// The empty view appears when nothing has loaded, whether the load succeeded or
			// failed.
			if (packageList.size() == 0){
				emptyLL.setVisibility(View.VISIBLE);
			}
			// Runs on every outcome, so managed dialog 0 is removed after each load.
			removeDialog(0);
		}
	}

	private void clearTask() {
		// Only an unfinished task is cancelled; cancel(true) also interrupts its background
		// thread.
		if (getPrizeListAsyncTask != null && getPrizeListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			getPrizeListAsyncTask.cancel(true);
		}
	}

	/**
	 * Remembers which record was opened so onActivityResult can update that same record.
	 */
	private int pos;
	// 跳转到配置地址
	protected void jumpAddress(int pos) {
		this.pos = pos;
		PackageResult.PackageResultVo prv = packageList.get(pos);
		Intent intent = new Intent();
		intent.setClass(this, PrizeRecordDetailActivity.class);
		intent.putExtra("name", prv.name);
		intent.putExtra("mobile", prv.mobile);
		intent.putExtra("address", prv.addr);
		intent.putExtra("joinId", prv.joinId);
		intent.putExtra("actId", prv.actId);
		
		// The first gift whose type is neither 7 nor 9 supplies the award extras. If there is no
		// such gift, the extras are left out.
		for (PopupResultVo gift : prv.gifts){
			if (gift.type == 7 || gift.type == 9){
				continue;
			}
			intent.putExtra("awardId", gift.id);
			intent.putExtra("awardType", gift.type);
			break;
		}
		
		// 10086 is the request code that onActivityResult matches.
		startActivityForResult(intent, 10086);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
	        case 10086 : 
	        	if (data == null)
	        		return;
	        	// The detail screen may return the chosen address under PAY_ADDRESS; its name,
	        	// address string and mobile replace the values in the remembered record.
	        	Serializable value = data.getSerializableExtra("PAY_ADDRESS");
	        	if (value != null) {
	        		PPAddressVo addressVo = (PPAddressVo) value;
	        		if(addressVo != null) {
	        			PackageResult.PackageResultVo prv = packageList.get(pos);
	        			prv.name = addressVo.name;
	    				prv.addr = addressVo.addrStr;
	    				prv.mobile = addressVo.mobile;
	        		} 
	        	}
	        	break;
		}

		// super runs for every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void toast(String msg){
		// An empty message shows nothing, so a gift with an empty desc gives no toast.
		if (!StringUtils.isEmpty(msg)){
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	/**
	 * 奖品记录的adapter
	 */
	class PrizeListAdapter extends BaseAdapter {

		/**
		 * Row count the touch handler expects before it loads more; it starts at PAGE_SIZE, grows
		 * by PAGE_SIZE per request and shrinks on a failed later page. getCount does not use it.
		 */
		int count = PAGE_SIZE;
		
		@Override
		public int getCount() {
			return packageList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			// 放到最前面 实现缓存
			if (map.containsKey(pos)) {
				// 先取出对面静态资源的软引用，再获取软引用里存放的对象
				SoftReference<View> softReference = map.get(pos);
				if (softReference.get() != null) {
					return softReference.get();
				}
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// ListView的每一个item
			View binnerLayout = LayoutInflater.from(PrizeRecordActivity.this).inflate(R.layout.prize_list_item, null);

			LinearLayout prizeLL = (LinearLayout)binnerLayout.findViewById(R.id.prizeLL);
			TextView prizeDateTv = (TextView)binnerLayout.findViewById(R.id.prizeDate);
			
			PackageResult.PackageResultVo prv = packageList.get(pos);
			// A record without gifts shows a single "no prize" line with no arrow or status.
			if (prv.gifts.size() == 0){
				PrizeListItemInner itemLayout = new PrizeListItemInner(PrizeRecordActivity.this);
				TextView giftNameTv =(TextView)itemLayout.findViewById(R.id.giftShowNameTv);
				itemLayout.setBackgroundResource(R.drawable.item_background_last);
				ImageView arrowIv = (ImageView)itemLayout.findViewById(R.id.arrowIv);
				arrowIv.setVisibility(View.GONE);
				TextView checkedTv =(TextView)itemLayout.findViewById(R.id.checkedTv);
				checkedTv.setVisibility(View.GONE);
				giftNameTv.setText("未中奖");
				prizeLL.addView(itemLayout,lp);
			}
			
			//对于一个红包记录，要删除这个红包的多个type:9的记录
			List<Integer> indexArr = new ArrayList<Integer>();
			for (int i = 0; i < prv.gifts.size(); ++ i) {
				PopupResultVo gift = prv.gifts.get(i);
				if (gift.type == 9 && gift.subName.contains(",")){
					indexArr.add(i);
				}
			}
			// 从后往前删除，避免下标错位
			for (int i = indexArr.size() - 1; i >= 0; -- i){
				// intValue() selects remove(int index) rather than remove(Object).
				prv.gifts.remove(indexArr.get(i).intValue());
			}
			
			for (int i = 0; i < prv.gifts.size(); ++ i) {
				PopupResultVo gift = prv.gifts.get(i);
				// 对于一个红包记录，要删除这个红包的多个type:9的记录
				if (gift.type == 9 && gift.subName.contains(",")){
					continue;
				}
				PrizeListItemInner itemLayout = new PrizeListItemInner(PrizeRecordActivity.this);
				TextView giftNameTv =(TextView)itemLayout.findViewById(R.id.giftShowNameTv);
				ImageView arrowIv = (ImageView)itemLayout.findViewById(R.id.arrowIv);
				TextView checkedTv =(TextView)itemLayout.findViewById(R.id.checkedTv);
				// The last gift gets the closing background and the others the middle one, using
				// indices after removal.
				if (i == (prv.gifts.size() - 1)) {
					itemLayout.setBackgroundResource(R.drawable.item_background_last);
				} else {
					itemLayout.setBackgroundResource(R.drawable.item_background_middle);
				}
				if (gift.type == 5){
					String s = "";
					if (StringUtils.isBlank(gift.subName)){
						s = gift.showName;
					} else {
						// The text is cut to 10 characters plus "...)". For example, showName
						// "ABCDEFG" and subName "12345" give "ABCDEFG(12345)", 14 characters,
						// shown as "ABCDEFG(12...)".
						s = gift.showName + "(" + gift.subName + ")";
						if (s.length() > 10){
							s = s.substring(0, 10);
							s += "...)";
						}
					}
					giftNameTv.setText(s);
				} else {
					// Other types show the name and the per count in red through HTML.
					String s  = gift.showName + " x <font color='#ff0000'>" + gift.per + "</font>";
					giftNameTv.setText(Html.fromHtml(s));
				}
				
				// All gifts share the record's time, so each pass writes the same date into the
				// one date view.
				prizeDateTv.setText(Util.getShowDate(prv.recordTime));
				prizeLL.addView(itemLayout,lp);
				
				// Types 7 and 9 get an empty status and no arrow.
				if (gift.type == 7 || gift.type == 9){
					checkedTv.setText("");
					itemLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isLoading)
								return;
							if (!Util.isFastDoubleClick(500)){
								return;
							}
						}
					});
				
					arrowIv.setVisibility(View.GONE);
				} else {
					// State 2 reads "claim prize"; a tap opens the detail screen for this row's
					// record unless a load is running or the tap repeats within 500 ms.
					if (gift.state == 2){
						checkedTv.setText("领取奖品");
						itemLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (isLoading)
									return;
								if (Util.isFastDoubleClick(500)){
									return;
								}
								jumpAddress(pos);
							}
						});
						
					} else if (gift.state == 1){
						checkedTv.setText("已领取");
						// State 1 reads "claimed"; only types 1, 3, 5 and 8 show the arrow.
						if (gift.type == 1 || gift.type == 3 || 
								gift.type == 5 || gift.type == 8){
							arrowIv.setVisibility(View.VISIBLE);
						} else {
							arrowIv.setVisibility(View.GONE);
						}
						
						itemLayout.setOnClickListener(new View.OnClickListener() {
							// One Intent per row, reused on every tap of that row.
							Intent intent = new Intent();
							@Override
							public void onClick(View v) {
								if (isLoading)
									return;
								if (Util.isFastDoubleClick(500)){
									return;
								}
								switch (gift.type){
									case 1:// 优惠券
										toast(gift.desc);
										intent.setClass(PrizeRecordActivity.this, MyShopCouponActivity.class);
										intent.putExtra("coupon_type", 2);
										startActivity(intent);
										break;
									case 3:
										toast(gift.desc);
										break;
									case 5:
										// Type 5 copies subName to the clipboard and then opens
										// the link in desc.
										ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									    // 将文本内容放到系统剪贴板里。
									    cm.setText(gift.subName);
										toast("序列号已复制到剪贴板");
										String url = new String(gift.desc);
										// For a desc starting with "html?", subName is appended as
										// cdKey, with & if the URL in the parameters already has a
										// query and ? otherwise. Any other desc is opened as it
										// is.
										if (gift.desc.startsWith("html?")){
											int index = gift.desc.indexOf("?");
											String params = gift.desc.substring(index + 1, gift.desc.length());
											if (new PPUrlParam(params).getUrl().contains("?")){
												url += "&cdKey=" + gift.subName;
											} else {
												url += "?cdKey=" + gift.subName;
											}
										}
										CommonJumpUtils.goActivity(PrizeRecordActivity.this, url);
										break;
									case 6:
										toast(gift.desc);
										intent.setClass(PrizeRecordActivity.this, MyRedEnvelopeActivity.class);
										startActivity(intent);
										break;
									default:
										toast(gift.desc);
										break;
								}
							}
						});
					} else{
						// Any other state reads "expired" and gets no click handler.
						checkedTv.setText("已过期");
					}
				}
			}
			
			// The finished row is cached under its position for later getView calls.
			map.put(pos, new SoftReference<View>(binnerLayout));
			return binnerLayout;
		}
	}

}
