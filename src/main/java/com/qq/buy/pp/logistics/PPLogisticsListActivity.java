/*
 * Shows a paged list of the user's deals that are waiting for the buyer to receive them, each with
 * its latest logistics status. After login, GetPPDealListAsyncTask fetches one page, and
 * handleDealList appends its deals to dealLogisticsList. handleDealList also starts one
 * GetPPLogisticsInfoAsyncTask per deal, which later fills in that row's status by list index.
 * DealListAdapter renders dealLogisticsList. Refresh callbacks restart or continue paging, and
 * tapping a row opens PPLogisticsActivity, whose result can overwrite that row's status. onDestroy
 * cancels unfinished tasks and releases the default bitmap and the image loader.
 */
package com.qq.buy.pp.logistics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.IDestroy;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.ListEmptyView;
import com.qq.buy.common.ui.OnRefreshListener;
import com.qq.buy.common.ui.PageInfo;
import com.qq.buy.common.ui.ScrollToRefreshListView;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.PPConstants;
import com.qq.buy.pp.main.my.QueryPPDealListResult;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @desc 拍拍物流（物流列表）
 */
public class PPLogisticsListActivity extends SubActivity implements OnRefreshListener,
		ListEmptyView.ListEmptyCallback, AdapterView.OnItemClickListener {

	/**
	 * Sent as pageSize in every deal-list request.
	 */
	private static final int PAGE_SIZE = 10;															// 分页加载的页面大小

	private ScrollToRefreshListView dealListView ;
	/**
	 * Page total from the last successful page; compared with the next page index to decide
	 * whether more pages exist.
	 */
	private int ppDealTotalPageNum = 0;
	/**
	 * Shared by the adapter, the per-deal tasks (which address entries by index), item clicks and
	 * activity results; entries are only appended or cleared all at once.
	 */
	private List<DealLogistics> dealLogisticsList = new ArrayList<PPLogisticsListActivity.DealLogistics>();
	private DealListAdapter adapter = new DealListAdapter();
	/**
	 * A new page task starts only when this is null or finished, so at most one page request runs
	 * at a time.
	 */
	private GetPPDealListAsyncTask getPPDealLisTask;
	private BitmapDrawable defaultDrawable;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private ListEmptyView listEmptyView;
	
	/**
	 * Destroyed in onDestroy; recycle() adds the image loader to it just before iterating.
	 */
	private Set<IDestroy> needRecycleResource = new HashSet<IDestroy>(); // 需要在onDestory事件中释放的资源

	static class ViewHolder {
		ImageView dealCmdyImage;
		TextView dealTitleTv;
		TextView dealCmdyNumTv;
		TextView dealLogisticsTv;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_logistics_list);
		initBackButton();
		
		// Shown for rows whose image is not yet loaded; its bitmap is recycled in onDestroy.
		if (defaultDrawable == null) {
			defaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
					R.drawable.default_image));
		}

		dealListView = (ScrollToRefreshListView) findViewById(R.id.myDealList);
		listEmptyView = (ListEmptyView) findViewById(R.id.listEmptyView);
		listEmptyView.setCallback(this);
		dealListView.setOnRefreshListener(this);
		dealListView.setOnItemClickListener(this);
		dealListView.setAdapter(adapter);

		// Loading waits for login: onLogin starts the list, and onLoginCancel closes the screen.
		if (!isLogin()) {
			login();
		} else {
			initDealList();
		}
	}
	
	/**
	 * 初始化列表
	 */
	private void initDealList() {
		// Resets paging to page 1; the task created next reads its page number from the list
		// view's latest page info, so this must come first.
		dealListView.setHasNextPage(1, true);
		startDownloadNextPage();
	}

	/**
	 * 开始加载下一页
	 */
	private void startDownloadNextPage() {
		goGetPPDealList();
	}

	@Override
	protected void onLoginCancel() {
		finish();
	}

	@Override
	public void onLogin(String token, String nickName, String uk, String mk) {
		super.onLogin(token, nickName, uk, mk);
		initDealList();
	}

	private void goGetPPDealList() {
		// Refresh or scroll triggers that arrive while a page is still loading are ignored.
		if (getPPDealLisTask == null || getPPDealLisTask.getStatus() == AsyncTask.Status.FINISHED) {
			getPPDealLisTask = new GetPPDealListAsyncTask(false);
			getPPDealLisTask.execute();
		}
	}

	/**
	 * 获取交易列表的查询任务
	 */
	protected class GetPPDealListAsyncTask extends AsyncTaskWithProgress {
		private int curPageIndex = 1;

		/**
		 * The page number is captured from the list view when the task is built, not when it runs.
		 */
		public GetPPDealListAsyncTask(boolean canCancel) {
			super(PPLogisticsListActivity.this, canCancel);
			// 初始化为最后一页的编号
			curPageIndex = dealListView.getLatestPageInfo().getPageIndex();
		}

		@Override
		protected QueryPPDealListResult doInBackground(Object... params) {
			// The request asks for DS_WAIT_BUYER_RECEIVE deals, one page of PAGE_SIZE at a time,
			// using the logged-in uk and mk.
			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getPpServerUrl()).append("deal/dealListQuery.xhtml")
					.append("?uk=").append(getUk()).append("&mk=").append(getMk()).append("&pageNo=")
					.append(curPageIndex).append("&pageSize=").append(PAGE_SIZE).append("&dealType=")
					.append("DS_WAIT_BUYER_RECEIVE")// 查询等待买家收货的交易
					.append("&").append("pgid=").append(pgid).append("&").append("ptag=")
					.append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
			QueryPPDealListResult result = new QueryPPDealListResult();
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(PPLogisticsListActivity.this, url.toString());
			result.setJsonObj(jsonObj);
			// A parse failure becomes null, which onPostExecute shows as the error view.
			boolean isRight = result.parseJsonObj();
			if (!isRight) {
				result = null;
			}
			return result;
		}
	
		@Override
		protected void onPostExecute(Object re) {
			super.onPostExecute(re);
			// A result that parses but is not isSucceed leaves the list unchanged; only null shows
			// the error view.
			if (re == null || !(re instanceof QueryPPDealListResult)) {
				dealListView.setVisibility(View.GONE);
				listEmptyView.initErrorView();
			}else {
				QueryPPDealListResult result = (QueryPPDealListResult) re;
				if (result != null && result.isSucceed()) {
					handleDealList(result);
					// Example: after page 2 of 3, curPageIndex becomes 3, and 3 <= 3 signals
					// another page; after page 3 it becomes 4 and paging stops.
					curPageIndex++;
					if (curPageIndex <= ppDealTotalPageNum) {
						dealListView.setHasNextPage(curPageIndex, true);
					} else {
						dealListView.setHasNextPage(curPageIndex, false);
					}
				} 
			}
			// Runs on every outcome so the list view's loading state always ends.
			dealListView.onFinishUpdate();
		}
	}
	
	/**
	 * 处理列表
	 * 
	 * @param result
	 */
	private void handleDealList(QueryPPDealListResult result) {
		List<QueryPPDealListResult.PPDeal> tempPos = result.dealList;
		// The page total is stored even when this page has no deals.
		ppDealTotalPageNum = result.pageTotal;
		if (tempPos != null && tempPos.size() > 0) {
			for (QueryPPDealListResult.PPDeal ppDeal : tempPos) {
				if (ppDeal != null) {
					DealLogistics dealLogistics = new DealLogistics();
					int num = 0;
					// The row shows the first item's picture and title, while num sums
					// itemDealCount over all items, e.g. counts 2 and 3 give 5.
					int cmdySize = ppDeal.itemList.size();
					if (cmdySize > 0) {
						dealLogistics.picUrl = ppDeal.itemList.get(0).itemPic80;
						dealLogistics.title = ppDeal.itemList.get(0).itemName;
						for (int i = 0; i < cmdySize; i++) {
							num = (int) (num + ppDeal.itemList.get(i).itemDealCount);
						}
					}
					dealLogistics.dealId = ppDeal.dealCode;
					dealLogistics.payFeeTotal = ppDeal.totalFee;
					dealLogistics.num = num;
					dealLogistics.doneLoad = false;
					// The index is taken before the add, so it equals the position this entry will
					// occupy; the task uses it to find its row.
					dealLogistics.getLogisticsInfoTask = new GetPPLogisticsInfoAsyncTask(dealLogisticsList.size());
					dealLogistics.getLogisticsInfoTask.execute(ppDeal.dealCode);
					dealLogisticsList.add(dealLogistics);
				}
			}
		} 
		// The empty view appears only when no deals have accumulated across all pages loaded so
		// far.
		if (dealLogisticsList.size() == 0) {
			dealListView.setVisibility(View.GONE);
			listEmptyView.initEmptyView();
		}else {
			adapter.notifyDataSetChanged();
		}
	}
	
	private class GetPPLogisticsInfoAsyncTask extends AsyncTaskWithProgress {
		
		/**
		 * Position in dealLogisticsList of the row this lookup updates.
		 */
		private int index = 0;

		public GetPPLogisticsInfoAsyncTask(int index) {
			super(PPLogisticsListActivity.this, false);
			this.index = index;
		}

		@Override
		protected Object doInBackground(Object... params) {
			String re = null;
			// params[0] is the deal code passed by handleDealList.
			if (params != null && params.length >= 1) {
				StringBuilder url = new StringBuilder();
				url.append(app.getEnv().getPpServerUrl()).append("wuliu/getWuliuInfoList.xhtml");
				url.append("?uk=").append(getUk());
				url.append("&mk=").append(getMk());
				url.append("&dealId=").append(params[0]);
				url.append("&pgid=").append(pgid);
				url.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
				JSONObject jsonObj = HttpUtils.downloadJsonByGet(PPLogisticsListActivity.this, url.toString());
				if (jsonObj != null) {
					try {
						// A missing errCode defaults to 0 and counts as success.
						int errCode = jsonObj.optInt("errCode", 0);
						JSONObject dataObject = jsonObj.optJSONObject("data");
						if (errCode == 0 && dataObject != null) {
							JSONObject jsonWuliuList = dataObject.optJSONObject("wuliuList");
							JSONArray logisticsInfos = jsonWuliuList.optJSONArray("wuliuLog");
							// Any exception while reading the response, such as a missing
							// wuliuList, is swallowed, leaving re null.
							if (logisticsInfos != null && logisticsInfos.length() > 0) {
								//最后一条是最新的物流记录
								JSONObject infoObject = logisticsInfos.getJSONObject(logisticsInfos.length()-1);
								// A missing description gives an empty string, which the adapter
								// shows as the no-information text.
								re = infoObject.optString("wlStateDesc", "").trim();
							}
						}
					} catch (Exception e) {

					}
				}
			}
			return re;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Only a String result overwrites the status, but doneLoad is set either way so the
			// row stops being blank.
			if (result != null && result instanceof String) {
				dealLogisticsList.get(index).logisticsInfo = "" + result;
			}
			dealLogisticsList.get(index).doneLoad = true;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * One row's data; doneLoad stays false until its logistics lookup finishes.
	 */
	private class DealLogistics {
		String dealId = "";
		String picUrl = "";
		String title = "";
		/**
		 * Taken from the deal's totalFee and passed to the detail screen as itemPrice.
		 */
		int payFeeTotal = 0;
		int num = 0;
		boolean doneLoad = false;
		String logisticsInfo = "";
		GetPPLogisticsInfoAsyncTask getLogisticsInfoTask = null;
	}

	protected class DealListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dealLogisticsList.size();
		}

		@Override
		public Object getItem(int position) {
			return dealLogisticsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			DealLogistics dealLogistics = dealLogisticsList.get(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(PPLogisticsListActivity.this).inflate(R.layout.pp_logistics_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.dealCmdyImage = (ImageView) convertView.findViewById(R.id.cmdyImage);
				viewHolder.dealTitleTv = (TextView) convertView.findViewById(R.id.dealTitle);
				viewHolder.dealCmdyNumTv = (TextView) convertView.findViewById(R.id.dealCmdyNums);
				viewHolder.dealLogisticsTv = (TextView) convertView.findViewById(R.id.dealLogisticsInfo);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Tagging the view with its URL lets the image callback skip views that a recycled row
			// has since reassigned.
			viewHolder.dealCmdyImage.setTag(dealLogistics.picUrl);
			asynloadImage(dealLogistics.picUrl, viewHolder.dealCmdyImage);
			viewHolder.dealTitleTv.setText(dealLogistics.title);
			// The totalNum format string receives the summed item count.
			viewHolder.dealCmdyNumTv.setText(String.format(getText(R.string.totalNum).toString(), dealLogistics.num));
			
			// Until the lookup finishes, the logistics text view is left empty.
			if (dealLogistics.doneLoad) {
				// A finished lookup with a blank status shows "暂无物流信息" (no logistics information).
				if (StringUtils.isBlank(dealLogistics.logisticsInfo)) {
					viewHolder.dealLogisticsTv.setText("暂无物流信息");
				}else {
					viewHolder.dealLogisticsTv.setText(dealLogistics.logisticsInfo);
				}
			} else {
				viewHolder.dealLogisticsTv.setText("");
			}
			return convertView;
		}
	}

	/**
	 * 异步载入图片
	 */
	private void asynloadImage(String imageHost, final ImageView imageView) {
		// loadDrawable returns a ready drawable or null; in the null case the callback may set the
		// image later.
		Drawable b = asyncImageLoader.loadDrawable(imageHost, imageView, new IImageLoadedCallBack() {
			@Override
			public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
				if (imageDrawable != null && imageView != null) {
			        // Only applies the image if the view still shows the same URL.
			        String url = (String) imageView.getTag();
					if (url != null && url.equals(imageUrl)) {
						imageView.setImageDrawable(imageDrawable);
					}
				}
			}
		});

		if (b == null) {
			//载入默认图片
			imageView.setImageDrawable(defaultDrawable);	
		} else {
			imageView.setImageDrawable(b);
		}
	}
	
	/**
	 * 回收默认图片
	 */
	private void recycleImage() {
		if (defaultDrawable != null) {
			Bitmap bitmap = defaultDrawable.getBitmap();
			// defaultDrawable is nulled afterwards, so a second call does nothing.
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			defaultDrawable = null;
		}
	}
	
	/**
	 * 回收各种资源
	 */
	private void recycle() {
		needRecycleResource.add(asyncImageLoader);
		for (IDestroy res : needRecycleResource) {
			res.destroy();
		}
	}
	
	/**
	 * 取消某异步任务
	 * @param task
	 */
	private void clearTask(AsyncTask<?, ?, ?> task) {
		// Only unfinished tasks are cancelled; cancel(true) may interrupt the background thread.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}

	@Override
	protected void onDestroy() {
		recycleImage();
		recycle();
		clearTask(getPPDealLisTask);
		// Each row's logistics lookup is cancelled as well as the page task.
		for (DealLogistics dealLogistics : dealLogisticsList) {
			clearTask(dealLogistics.getLogisticsInfoTask);
		}
		super.onDestroy();
	}

	@Override
	public void onRefreshing(PageInfo curPageInfo) {
		startDownloadNextPage();
	}

	@Override
	public void onRefresh() {
		// Full reload: re-show the list if an error or empty view hid it, reset paging, cancel
		// pending lookups, clear the rows, then fetch page 1.
		dealListView.setVisibility(View.VISIBLE);
		dealListView.setHasNextPage(1, true);
		for (DealLogistics dealLogistics : dealLogisticsList) {
			clearTask(dealLogistics.getLogisticsInfoTask);
		}
		dealLogisticsList.clear();
		adapter.notifyDataSetChanged();
		startDownloadNextPage();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Guards against positions outside dealLogisticsList.
		if (position >= 0 && position < dealLogisticsList.size()) {
			DealLogistics dealLogistics = dealLogisticsList.get(position);
			if (dealLogistics != null) {
				Intent intent = new Intent(this, PPLogisticsActivity.class);
				intent.putExtra("dealCode", dealLogistics.dealId);
				intent.putExtra("itemName", dealLogistics.title);
				intent.putExtra("itemPicUrl", dealLogistics.picUrl);
				// Numbers travel as strings; list_position comes back in onActivityResult to
				// identify the row.
				intent.putExtra("itemNum", ""+dealLogistics.num);
				intent.putExtra("itemPrice", ""+dealLogistics.payFeeTotal);
				intent.putExtra("list_position", ""+position);
				startActivityForResult(intent, PPConstants.REQ_CODE_QUERY_LOGISTIC);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PPConstants.REQ_CODE_QUERY_LOGISTIC && resultCode == RESULT_OK && data != null) {
			// The position sent in onItemClick selects the row to update; a blank status leaves
			// the row unchanged.
			int pos = Integer.valueOf(data.getStringExtra("list_position"));
			String latestLogisticInfo = data.getStringExtra("latest_logistic");
			if (pos >= 0 && pos < dealLogisticsList.size() && !StringUtils.isBlank(latestLogisticInfo)) {
				dealLogisticsList.get(pos).logisticsInfo = latestLogisticInfo;
				adapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
