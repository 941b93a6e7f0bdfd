/*
 * Shows the signed-in user's deals that are waiting for the buyer to receive them, loaded one page
 * at a time, and lets each deal expand to show its logistics tracking. onCreate calls
 * initDealList, which starts GetPPDealListAsyncTask; its onPostExecute appends the page to
 * dealList through handleDealList, updates paging on the list view and redraws through
 * DealListAdapter. For each row, the adapter inflates a deal view with up to five thumbnails and
 * attaches a GetPPLogisticsListener. On click, that listener starts GetPPLogisticsInfoAsyncTask,
 * which fills the row's tracking views. The shared fields getPPLogisticsAsyncTask and
 * getPPLogisticsListener let each new lookup cancel the previous unfinished one. onDestroy
 * recycles the default bitmap, destroys the image loader and cancels both tasks.
 */
package com.qq.buy.logistics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.IDestroy;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.ListEmptyView;
import com.qq.buy.common.ui.LogisticsItemView;
import com.qq.buy.common.ui.OnRefreshListener;
import com.qq.buy.common.ui.PageInfo;
import com.qq.buy.common.ui.ScrollToRefreshListView;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.logistics.QueryLogisticsResult;
import com.qq.buy.pp.main.my.QueryPPDealListResult;
import com.qq.buy.pp.main.my.QueryPPDealListResult.PPDeal;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.DateFormatUtil;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LogisticsListActivity extends SubActivity implements
		OnRefreshListener, ListEmptyView.ListEmptyCallback {
	
	/**
	 * Only one deal-list request exists at a time: goGetPPDealList replaces this task only when it
	 * is null or FINISHED, so a refresh that arrives while a page is loading is dropped.
	 */
	private GetPPDealListAsyncTask getPPDealListAsyncTask = null;
	
	private ScrollToRefreshListView dealListView = null;
	
	/**
	 * The latest logistics lookup and the listener that started it; onClick reads both so it can
	 * clear the old listener's getData when it cancels that listener's lookup.
	 */
	private GetPPLogisticsInfoAsyncTask getPPLogisticsAsyncTask = null;
	private GetPPLogisticsListener getPPLogisticsListener = null;
	
	/**
	 * Backing data for the adapter. It is cleared when page 1 arrives and appended to for later
	 * pages.
	 */
	private List<PPDeal> dealList = new LinkedList<PPDeal>();
	private DealListAdapter adapter = new DealListAdapter();
	/**
	 * Sent as pageSize with every deal-list request.
	 */
	private static final int PAGE_SIZE = 5;
	private ListEmptyView listEmptyView;

	/**
	 * pageTotal from the most recent response; the next page index is compared against it to
	 * decide whether more pages exist.
	 */
	private int ppDealTotalPageNum = 0;
	
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	/**
	 * Placeholder for thumbnails that are not cached yet; it is only created on the logged-in path
	 * of onCreate.
	 */
	private BitmapDrawable defaultDrawable;

	private Set<IDestroy> needRecycleResource = new HashSet<IDestroy>();

	/**
	 * Recycles the bitmap at most once and nulls the field, so a repeated call does nothing.
	 */
	private void recycleImage() {
		if (defaultDrawable != null) {
			Bitmap bitmap = defaultDrawable.getBitmap();
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			defaultDrawable = null;
		}
	}

	/**
	 * A null task is ignored; a task that is pending or running is cancelled with interruption
	 * allowed.
	 */
	private void clearTask(AsyncTask<?,?,?> task) {
		if(task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}

	/**
	 * Adds the image loader to the set before destroying every entry; because the set is a
	 * HashSet, adding the loader again on a later call does not duplicate it.
	 */
	private void recycle() {
		needRecycleResource.add(asyncImageLoader);
		for (IDestroy res : needRecycleResource) {
			res.destroy();
		}
	}

	 // 加载图片。
	private void asynloadImage(String imageHost, ImageView imageView) {
		// loadDrawable returns a cached drawable or null, and the callback runs when the download
		// ends. A null result is ignored, so the view keeps the placeholder.
		Drawable cachedImage = asyncImageLoader.loadDrawable(imageHost,
				imageView, new IImageLoadedCallBack() {
					@Override
					public void imageLoaded(ImageView imageView,
							Drawable imageDrawable, String imageUrl) {
						if (imageDrawable != null) {
							imageView.setImageDrawable(imageDrawable);
						}
					}
				});
		if (cachedImage == null) {
			imageView.setImageDrawable(defaultDrawable);
		} else {
			imageView.setImageDrawable(cachedImage);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logistics_list);
		// When not logged in, only login() runs, so the views and the adapter stay unbound;
		// onDestroy still works because the task fields are null and clearTask ignores null.
		if(!isLogin()) {
			login();
		} else {
			if (defaultDrawable == null) {
				defaultDrawable = new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.default_image));
			}
			initBackButton();
			dealListView = (ScrollToRefreshListView) findViewById(R.id.myDealList);
			listEmptyView = (ListEmptyView) findViewById(R.id.listEmptyView);
			initDealList();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The default bitmap and the image loader are released, then both unfinished tasks are
		// cancelled, all before super.onDestroy.
		recycleImage();
		recycle();
		clearTask(getPPDealListAsyncTask);
		clearTask(getPPLogisticsAsyncTask);
		super.onDestroy();
	}

	private void initDealList() {
		listEmptyView.setCallback(this);
		dealListView.setOnRefreshListener(this);
		dealListView.setAdapter(adapter);

		// Sets page 1 as pending before the first download; onRefresh does the same to restart
		// from the first page.
		dealListView.setHasNextPage(1, true);
		startDownloadNextPage();
	}

	private void startDownloadNextPage() {
			goGetPPDealList();
	}

	private void goGetPPDealList() {
		if(getPPDealListAsyncTask == null || getPPDealListAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			getPPDealListAsyncTask = new GetPPDealListAsyncTask(false);
			getPPDealListAsyncTask.execute();
		}
	}
	
	/**
	 * Builds one deal's detail view inside the row's container: state, item count, thumbnails in
	 * slots cmdyImg0 to cmdyImg4 (items after the fifth are only counted), and a fresh click
	 * listener. Because getView calls this on every bind, a redraw rebuilds the view and discards
	 * any expanded state or fetched tracking.
	 */
	private void addPPDealLogistics(LinearLayout ll, PPDeal ppdeal) {
		if(ppdeal != null) {
			View v = LayoutInflater.from(this).inflate(R.layout.pp_logistics_deal_item, ll, false);
			ll.addView(v);
			
			TextView dealStateTv = (TextView) v.findViewById(R.id.dealState);
			dealStateTv.setText(ppdeal.dealStateDesc);
			
			int cmdysSize = ppdeal.itemList.size();
			
			TextView dealCmdyNumsTv = (TextView) v.findViewById(R.id.dealCmdyNumsTv);
			// The totalNum format string receives the item count; for example, a deal with 3 items
			// fills it with 3.
			dealCmdyNumsTv.setText(String.format(getText(R.string.totalNum).toString(), cmdysSize));
			if (cmdysSize > 0) {
				asynloadImage(ppdeal.itemList.get(0).itemPic80,  (ImageView) v.findViewById(R.id.cmdyImg0));
			}
			if (cmdysSize > 1) {
				asynloadImage(ppdeal.itemList.get(1).itemPic80,  (ImageView) v.findViewById(R.id.cmdyImg1));
			}
			if (cmdysSize > 2) {
				asynloadImage(ppdeal.itemList.get(2).itemPic80,  (ImageView) v.findViewById(R.id.cmdyImg2));
			}
			if (cmdysSize > 3) {
				asynloadImage(ppdeal.itemList.get(3).itemPic80,  (ImageView) v.findViewById(R.id.cmdyImg3));
			}
			if (cmdysSize > 4) {
				asynloadImage(ppdeal.itemList.get(4).itemPic80,  (ImageView) v.findViewById(R.id.cmdyImg4));
			}
			
			v.setOnClickListener(new GetPPLogisticsListener(ppdeal.dealCode, v.findViewById(R.id.infoLLOutter), (ImageView) v.findViewById(R.id.getLogisImg), (LinearLayout) v.findViewById(R.id.infoListLL),
					(LinearLayout)v.findViewById(R.id.logisticsCmpyLL), (TextView) v.findViewById(R.id.logisticsCmpyTv), (LinearLayout)v.findViewById(R.id.logisticsIdLL), 
					(TextView) v.findViewById(R.id.logisticsIdTv), (TextView) v.findViewById(R.id.logisticsResultTv)));
		}
	}
	
	/**
	 * pageTotal is overwritten by each response. The empty check runs after appending, so the
	 * empty view only appears when no deal has been loaded at all; onRefresh makes the hidden list
	 * visible again.
	 */
	private void handleDealList(QueryPPDealListResult result) {
		List<PPDeal> tempPos = result.dealList;
		ppDealTotalPageNum = result.pageTotal;
		dealList.addAll(tempPos);
		if (dealList.size() == 0) {
			dealListView.setVisibility(View.GONE);
			listEmptyView.initEmptyView();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads dealList directly, so every change to it must be followed by notifyDataSetChanged, as
	 * handleDealList does.
	 */
	class DealListAdapter extends BaseAdapter {
		int count = PAGE_SIZE;

		@Override
		public int getCount() {
			return dealList.size();
		}

		@Override
		public Object getItem(int position) {
			return dealList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the row and its ViewHolder through the view tag. On each bind it empties wcmdList
		 * and rebuilds the deal view, hides the generic total-fee views and shows the pay fee
		 * formatted by Util.getCurrency.
		 */
		public View getView(int pos, View convertView, ViewGroup p) {
			PPDeal deal = dealList.get(pos);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(LogisticsListActivity.this)
						.inflate(R.layout.logistics_list_item, null);
				holder.dealId = (TextView) convertView
						.findViewById(R.id.dealIdTv);
				holder.totalFeeTv = (TextView) convertView
						.findViewById(R.id.dealPayFeeTv);
				holder.totalFeeTitleTv = (TextView) convertView
						.findViewById(R.id.dealPayFeeTitleTv);
				holder.dealItemList = (LinearLayout) convertView
						.findViewById(R.id.wcmdList);
				holder.ppdealPayLL = (LinearLayout) convertView
						.findViewById(R.id.ppdealPayLL);
				holder.ppdealPayFeeTv = (TextView) convertView
						.findViewById(R.id.ppdealPayFeeTv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			LinearLayout lLayout = holder.dealItemList;
			lLayout.removeAllViews();
			holder.dealId.setText(deal.dealCode);
			holder.totalFeeTv.setVisibility(View.GONE);
			holder.totalFeeTitleTv.setVisibility(View.GONE);
			holder.ppdealPayLL.setVisibility(View.VISIBLE);
			holder.ppdealPayFeeTv.setText(Util.getCurrency(deal.totalFee));
			addPPDealLogistics(lLayout, deal);
			return convertView;
		}
	}

	private static class ViewHolder {
		TextView dealId;
		LinearLayout dealItemList;
		TextView totalFeeTv, totalFeeTitleTv;
		
		TextView ppdealPayFeeTv;
		LinearLayout ppdealPayLL;
	}
	
	@Override
	public void onRefreshing(PageInfo curPageInfo) {
		startDownloadNextPage();
	}

	@Override
	public void onRefresh() {
		dealListView.setVisibility(View.VISIBLE);
		dealListView.setHasNextPage(1, true);
		startDownloadNextPage();
	}
	
	/**
	 * Captures the page index when it is constructed. It is built without a progress dialog
	 * because the list's own refresh indicator is used.
	 */
	protected class GetPPDealListAsyncTask extends AsyncTaskWithProgress {
		private int curPageIndex = 1;

		public GetPPDealListAsyncTask(boolean showProgress) {
			super(LogisticsListActivity.this, showProgress);
			curPageIndex = dealListView.getLatestPageInfo().getPageIndex();
		}

		@Override
		protected QueryPPDealListResult doInBackground(Object... params) {
			String url = app.getEnv().getPpServerUrl() + "deal/dealListQuery.xhtml";
			ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>(7);
			paramList.add(new BasicNameValuePair("uk", getUk()));
			paramList.add(new BasicNameValuePair("mk", getMk()));
			paramList.add(new BasicNameValuePair("pgid", pgid));
			paramList.add(new BasicNameValuePair("ptag", PageIds.getPtag(sourcePgid, prePgid, iPgid, 0)));
			// The server-side filter is fixed to deals waiting for the buyer to receive them; ptag
			// is built with 0 here and with 1 for logistics lookups.
			paramList.add(new BasicNameValuePair("dealType", "DS_WAIT_BUYER_RECEIVE"));
			paramList.add(new BasicNameValuePair("pageNo", Integer
					.toString(curPageIndex)));
			paramList.add(new BasicNameValuePair("pageSize", Integer
					.toString(PAGE_SIZE)));
			QueryPPDealListResult result = new QueryPPDealListResult();
			JSONObject jsonObj = HttpUtils.downloadJsonByPost(LogisticsListActivity.this, url, paramList);
			result.setJsonObj(jsonObj);
			// A parse failure becomes null, which onPostExecute shows as the error view.
			if (!result.parseJsonObj()) {
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object re) {
			super.onPostExecute(re);
			// A parsed but unsuccessful result changes nothing except ending the refresh. For
			// example, page 2 with pageTotal 3 moves the index to 3 and keeps more pages
			// available; page 3 moves it to 4, which is greater than 3, so paging stops.
			if (re != null && re instanceof QueryPPDealListResult) {
				QueryPPDealListResult result = (QueryPPDealListResult) re;
				if (result != null && result.isSucceed()) {
					if (curPageIndex == 1) {
						dealList.clear();
					}
					handleDealList(result);
					curPageIndex = curPageIndex + 1;
					if (curPageIndex <= ppDealTotalPageNum) {
						dealListView.setHasNextPage(curPageIndex, true);
					} else {
						dealListView.setHasNextPage(curPageIndex, false);
					}
				}
			} else {
				dealListView.setVisibility(View.GONE);
				listEmptyView.initErrorView();
			}
			// Runs on every outcome, including errors, so the refresh indicator always ends.
			dealListView.onFinishUpdate();
		}
	}
	
	/**
	 * Fetches the tracking for one deal and fills that row's views; it shows a progress dialog.
	 */
	private class GetPPLogisticsInfoAsyncTask extends AsyncTaskWithProgress {

		private TextView logisticsCmpyTv;
		private TextView logisticsIdTv;
		private TextView logisticsResultTv;
		private LinearLayout llView;
		
		private LinearLayout logisticsCmpyLL;
		private LinearLayout logisticsIdLL;
		private String dealId = "";

		protected GetPPLogisticsInfoAsyncTask(String dealId, LinearLayout llView, LinearLayout logisticsCmpyLL, TextView logisticsCmpyTv, LinearLayout logisticsIdLL, TextView logisticsIdTv, TextView logisticsResultTv) {
			super(LogisticsListActivity.this, true);
			this.dealId = dealId;
			this.llView = llView;
			this.logisticsCmpyLL = logisticsCmpyLL;
			this.logisticsCmpyTv = logisticsCmpyTv;
			this.logisticsIdLL = logisticsIdLL;
			this.logisticsIdTv = logisticsIdTv;
			this.logisticsResultTv = logisticsResultTv;
		}

		@Override
		protected Object doInBackground(Object... params) {
			StringBuilder url = new StringBuilder();
			// Built as a GET query string with the session keys, dealId and paging tags appended
			// directly.
			url.append(app.getEnv().getPpServerUrl()).append("wuliu/getWuliuInfoList.xhtml");
			url.append("?uk=").append(getUk());
			url.append("&mk=").append(getMk());
			url.append("&dealId=").append(dealId);
			url.append("&pgid=").append(pgid);
			url.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
			
			JSONObject json = HttpUtils.downloadJsonByGet(LogisticsListActivity.this, url.toString());
			
			QueryLogisticsResult logisticsResult = new QueryLogisticsResult();
			logisticsResult.setJsonObj(json);
			// The parse return value is ignored; onPostExecute relies on isSucceed instead.
			logisticsResult.parseJsonObj();
			return logisticsResult;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result != null && result instanceof QueryLogisticsResult) {
				QueryLogisticsResult logisticsDataResult = (QueryLogisticsResult) result;
				if (logisticsDataResult != null && logisticsDataResult.isSucceed()) {
					// The company and tracking-number rows are only made visible when their text
					// is non-empty; nothing here hides them again.
					if(!StringUtils.isEmpty(logisticsDataResult.companyName)) {
						logisticsCmpyLL.setVisibility(View.VISIBLE);
						logisticsCmpyTv.setText(logisticsDataResult.companyName);
					}
					
					if(!StringUtils.isEmpty(logisticsDataResult.logisticsCode)) {
						logisticsIdLL.setVisibility(View.VISIBLE);
						logisticsIdTv.setText(logisticsDataResult.logisticsCode);
					}
					
					if (logisticsDataResult.logisticsList != null) {
						int size = logisticsDataResult.logisticsList.size();
						if (size > 0) {
							// Old entries are removed only when the new list has entries. Entries
							// with a non-positive time or an empty dest are skipped, so the
							// container can still end up empty.
							llView.removeAllViews();
							for (int i = 0; i < size; i++) {
								long time = logisticsDataResult.logisticsList.get(i).time;
								String dest = logisticsDataResult.logisticsList.get(i).dest;
								if (time > 0 && StringUtils.isNotEmpty(dest)) {
									LogisticsItemView logisticsItemView = new LogisticsItemView(LogisticsListActivity.this, DateFormatUtil.getTime(time, "yyyy-MM-dd HH:mm"), dest);
									llView.addView(logisticsItemView);
								}
							}
						}
					}
				}
			}
			// The hint is chosen from the child count even after a failed lookup, so it reflects
			// whatever entries are already shown.
			CharSequence logisticsResultStr;
			if(llView.getChildCount()>0) {
				logisticsResultStr = getText(R.string.click_off_logistics_deals);
			} else {
				logisticsResultStr = getText(R.string.has_no_item_logistics_deals);
			}
			
			logisticsResultTv.setText(logisticsResultStr);
		}
	}

	/**
	 * Toggles one deal's tracking panel. flag means the panel is expanded, and getData means a
	 * lookup has been started for this deal.
	 */
	private class GetPPLogisticsListener implements View.OnClickListener {

		private LinearLayout llView;
		private ImageView imageView;
		private boolean flag = false;
		
		private TextView logisticsCmpyTv;
		private TextView logisticsIdTv;
		private View llOutterView;
		private TextView logisticsResultTv;
		
		private LinearLayout logisticsCmpyLL;
		private LinearLayout logisticsIdLL;
		private boolean getData = false;
		private String dealId = "";

		public GetPPLogisticsListener(String dealId, View llOutterView, ImageView imageView, LinearLayout llView, LinearLayout logisticsCmpyLL, TextView logisticsCmpyTv, LinearLayout logisticsIdLL, TextView logisticsIdTv, TextView logisticsResultTv) {
			flag = false;
			this.dealId = dealId;
			this.llOutterView = llOutterView;
			this.imageView = imageView;
			this.llView = llView;
			this.logisticsCmpyLL = logisticsCmpyLL;
			this.logisticsCmpyTv = logisticsCmpyTv;
			this.logisticsIdLL = logisticsIdLL;
			this.logisticsIdTv = logisticsIdTv;
			this.logisticsResultTv = logisticsResultTv;
		}

		@Override
		public void onClick(View v) {
			// Fetches once per listener; getData goes back to false only when another deal's click
			// cancels this one's lookup.
			if(!getData) {
				// Only one logistics lookup runs at a time. Clicking another deal cancels any
				// unfinished lookup, and the deal whose lookup was cancelled fetches again on its
				// next click.
				if (getPPLogisticsListener != null && getPPLogisticsAsyncTask != null && getPPLogisticsAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
					getPPLogisticsListener.getData = false;
				}
				clearTask(getPPLogisticsAsyncTask);
				getPPLogisticsAsyncTask = new GetPPLogisticsInfoAsyncTask(dealId, llView, logisticsCmpyLL, logisticsCmpyTv, logisticsIdLL, logisticsIdTv, logisticsResultTv);
				getPPLogisticsAsyncTask.execute();
				getData = true;
				// Records this listener so the next deal's click can reset its getData when it
				// cancels the lookup.
				getPPLogisticsListener = this;
			}
			
			// Expanding turns the arrow up, sets the hint from the entries already present and
			// shows the outer panel; collapsing turns the arrow down, restores the prompt and
			// hides the panel. A refetch after a cancellation can start on a click that collapses
			// the panel.
			if (flag == false) {
				imageView.setImageResource(R.drawable.array_up);
				
				String logisticsResultStr;
				if(llView.getChildCount()>0) {
					logisticsResultStr = getText(R.string.click_off_logistics_deals).toString();
				} else {
					logisticsResultStr = getText(R.string.has_no_item_logistics_deals).toString();
				}
				
				logisticsResultTv.setText(logisticsResultStr);
				llOutterView.setVisibility(View.VISIBLE);
				flag = true;
			} else {
				imageView.setImageResource(R.drawable.array_down);
				logisticsResultTv.setText(getText(R.string.click_logistics_deals).toString());
				llOutterView.setVisibility(View.GONE);
				flag = false;
			}
		}
	}

}
