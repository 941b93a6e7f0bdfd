/*
 * Shows a paged, refreshable list of the buyer's deals in one state, chosen by the "idx" extra,
 * and merges ordinary and cash-on-delivery (COD) deals fetched from the same endpoint. initParams
 * turns the count extras into a per-page plan of how many ordinary and COD deals each page holds.
 * Each GetDealListAsyncTask reads its page index from the list view, posts up to two requests for
 * that page, and appends the results to the shared mDealList. onPostExecute then advances the page
 * index and tells the list view whether more pages exist, while DealListAdapter renders mDealList
 * and a tap opens MyPPDealDetailActivity.
 */
package com.qq.buy.pp.main.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.ListEmptyView;
import com.qq.buy.common.ui.OnRefreshListener;
import com.qq.buy.common.ui.PageInfo;
import com.qq.buy.common.ui.ScrollToRefreshListView;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 
 * @ClassName: MyPPDealListActivity
 * @Description: 我的拍拍交易列表页
 * 
 */
public class MyPPDealListActivity extends SubActivity implements
		OnRefreshListener, ListEmptyView.ListEmptyCallback {
	/**
	 * Caches a row's subviews in the row's tag, so a recycled row is rebound without calling
	 * findViewById again.
	 */
	static class ViewHolder {
		ImageView cmdyImage; // 商品图片

		TextView dealTitleTv; // 交易标题

		TextView dealCmdyNumTv; // 交易商品数量

		TextView dealStateTv; // 交易状态

		TextView totalFeeTv; // 总金额

		/**
		 * Tappable detail area; getView stores the row's deal in its tag for the click listener to
		 * read.
		 */
		ViewGroup vg;
	}

	private ScrollToRefreshListView mListview;
	private ListEmptyView mListEmptyView;
	private GetDealListAsyncTask mGetDealListAsyncTask;
	private DealListAdapter mAdapter;
	private AsyncImageLoader mImageLoader;
	/**
	 * Shown while a row image is still loading; its bitmap is recycled in onDestroy.
	 */
	private BitmapDrawable defaultDrawable;
	/**
	 * Only used to reset the list view to page 1; the page actually fetched comes from the list
	 * view's page info through curPageIndex.
	 */
	private int pageNo = 1;
	private static final int PAGE_SIZE = 10;
	/**
	 * Number of planned pages, found by initParams; it stays 0 when no plan is built, so no next
	 * page is ever offered.
	 */
	private int mTotalPageNum = 0;
	private List<QueryPPDealListResult.PPDeal> mDealList = new LinkedList<QueryPPDealListResult.PPDeal>();
	/**
	 * Index 0..5 of the deal state; it selects the title, the dealType sent to the server and
	 * whether rateState is sent.
	 */
	private int mDealStateIndex = 0;
	private int totalDealCount = 0;
	/**
	 * Count of ordinary deals; the COD count is totalDealCount minus this.
	 */
	private int nonCodDealCount = 0;
	private int[] needDownOnlineDeal = null;
	private int[] needDownCodDeal = null;
	/**
	 * Zero-based index of the first planned page holding COD deals; it is subtracted from the page
	 * number so that COD server paging starts at 1.
	 */
	private int CodDealPageStartIndex = 0;

	protected boolean isSupportMenu() {

		return false;
	}

	protected boolean isSearchSupport() {
		return true;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_deal_list);
		this.initBackButton();
		mImageLoader = new AsyncImageLoader();
		if (defaultDrawable == null) {
			defaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(
					getResources(), R.drawable.default_image));
		}
		mListview = (ScrollToRefreshListView) findViewById(R.id.listview);
		mListEmptyView = (ListEmptyView) findViewById(R.id.listEmptyView);
		mAdapter = new DealListAdapter();
		mListview.setAdapter(mAdapter);
		mListview.setOnRefreshListener(this);
		mListEmptyView.setCallback(this);
		initParams();
		// Marks page 1 as current before the first task is built, because the task's constructor
		// reads its page index from the list view.
		mListview.setHasNextPage(pageNo, true);
		startDownloadNextPage(true);
	}

	private void initParams() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mDealStateIndex = bundle.getInt("idx", 0);
			totalDealCount = bundle.getInt("count", 0);
			nonCodDealCount = bundle.getInt("non_cod_count", 0);

			// Builds a per-page plan: needDownOnlineDeal[i] and needDownCodDeal[i] are how many
			// non-COD and COD deals page i+1 fetches. Non-COD pages come first, then COD pages.
			// Without a positive count they stay null, and doInBackground then fetches nothing.
			if (totalDealCount > 0) {
				// The extra 3 entries cover a partial ordinary page and a partial COD page, and
				// still leave at least one all-zero entry, which the end-of-plan scan below relies
				// on.
				int split = totalDealCount / PAGE_SIZE + 3;
				needDownOnlineDeal = new int[split];
				needDownCodDeal = new int[split];

				int i = 0, pageNum = 0, cnt = 0, end = 0;

				pageNum = nonCodDealCount / PAGE_SIZE;

				for (i = 0; i < pageNum; i++, cnt++) {
					needDownOnlineDeal[i] = PAGE_SIZE;
				}

				if ((nonCodDealCount % PAGE_SIZE) > 0) {
					needDownOnlineDeal[cnt] = nonCodDealCount % PAGE_SIZE;
				}

				// A partial ordinary page gets a page to itself only if it holds more than 6 deals
				// when it is the only ordinary page, or more than 4 deals after full pages.
				// Otherwise the COD deals start on that same page. Example: total 23 and non-COD
				// 13 give online[0]=10 and online[1]=3; since 3 is not above 4, cnt stays 1.
				if (cnt == 0 && needDownOnlineDeal[cnt] > 6 || cnt > 0
						&& needDownOnlineDeal[cnt] > 4) {
					cnt++;
				}

				// COD full pages start at cnt; in the example cod[1]=10, so page 2 holds 3
				// ordinary deals plus 10 COD deals.
				pageNum = (totalDealCount - nonCodDealCount) / PAGE_SIZE;
				for (i = cnt, end = cnt + pageNum; i < end; i++) {
					needDownCodDeal[i] = PAGE_SIZE;
					cnt++;
				}

				if (((totalDealCount - nonCodDealCount) % PAGE_SIZE) > 0) {
					needDownCodDeal[cnt++] = (totalDealCount - nonCodDealCount)
							% PAGE_SIZE;
				}

				// The first entry with neither count set marks the end, so its index equals the
				// page count; the example gives 2.
				for (i = 0; i < split; i++) {
					if (needDownOnlineDeal[i] == 0
							&& needDownCodDeal[i] == 0) {
						mTotalPageNum = i;
						break;
					}
					Log.d("DealListDebug", needDownOnlineDeal[i] + "   "
							+ needDownCodDeal[i]);
				}

				// In the example cod[1] is the first positive entry, so CodDealPageStartIndex is
				// 1.
				for (i = 0; i < split; i++) {
					if (needDownCodDeal[i] > 0) {
						CodDealPageStartIndex = i;
						break;
					}
				}

			}

		}
		V2TopToolBar topbar = (V2TopToolBar) findViewById(R.id.topbar);
		topbar.setTitle(getTitleByIndex(mDealStateIndex));
	}

	private String getTitleByIndex(int idx) {
		String strTitle = "";
		switch (idx) {
		case 0:
			strTitle = "待付款订单";
			break;
		case 1:
			strTitle = "待发货订单";
			break;
		case 2:
			strTitle = "待收货订单";
			break;
		case 3:
			strTitle = "待评价订单";
			break;
		case 4:
			strTitle = "已完成订单";
			break;
		case 5:
			strTitle = "所有订单";
			break;
		default:
			strTitle = "所有订单";
			break;

		}
		return strTitle;
	}

	/**
	 * A new request starts only when there is no task yet or the previous one has finished, so
	 * scrolling during a load does not fetch the same page twice.
	 */
	private void startDownloadNextPage(boolean showProgress) {
		if (mGetDealListAsyncTask == null
				|| mGetDealListAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			mGetDealListAsyncTask = new GetDealListAsyncTask(showProgress);
			mGetDealListAsyncTask.execute();
		}

	}

	class DealListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDealList.size();
		}

		/**
		 * Returns the position, not the deal; row data is read from mDealList directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View v, ViewGroup p) {
			QueryPPDealListResult.PPDeal dl = mDealList.get(pos);
			ViewHolder holder = null;

			if (v == null) {
				holder = new ViewHolder();
				v = LayoutInflater.from(MyPPDealListActivity.this).inflate(
						R.layout.deal_list_item, null);
				holder.dealTitleTv = (TextView) v.findViewById(R.id.dealTitle);
				holder.cmdyImage = (ImageView) v.findViewById(R.id.cmdyImage);
				holder.dealCmdyNumTv = (TextView) v
						.findViewById(R.id.dealCmdyNums);
				holder.dealStateTv = (TextView) v
						.findViewById(R.id.dlDealState);
				holder.totalFeeTv = (TextView) v.findViewById(R.id.totalFeeTv);
				holder.vg = (ViewGroup) v.findViewById(R.id.dlDealDetail);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// States 3 and 4 also show the rating state next to the deal state.
			if (mDealStateIndex == 3 || mDealStateIndex == 4) {

				holder.dealStateTv.setText(dl.dealStateDesc + "  "
						+ dl.dealRateStateDesc);
			} else {
				holder.dealStateTv.setText(dl.dealStateDesc);
			}
			holder.totalFeeTv.setText(Util.getCurrency(dl.totalFee));

			// The title and image come from the first item, while the count adds itemDealCount
			// over all items; for example, items of 2 and 3 show 5 through the totalNum format.
			if (dl.itemList != null && dl.itemList.size() > 0) {
				QueryPPDealListResult.DealCmdy dc = dl.itemList.get(0);
				if (dc != null) {
					holder.dealTitleTv.setText(dc.itemName);
					asynloadImage(dc.itemPic80, holder.cmdyImage);
				}

				int cmdyCnt = 0;
				for (QueryPPDealListResult.DealCmdy obj : dl.itemList) {
					cmdyCnt += obj.itemDealCount;
				}
				holder.dealCmdyNumTv.setText(String.format(getText(
						R.string.totalNum).toString(), cmdyCnt));
			}

			holder.vg.setTag(dl);
			// The listener reads the deal from the clicked view's tag set just above, so it always
			// opens the deal currently bound to that row.
			holder.vg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					QueryPPDealListResult.PPDeal dl = (QueryPPDealListResult.PPDeal) v.getTag();
					if (dl != null) {
						startDetailActivity(dl);
					}
				}
			});
			return v;
		}

	}

	/**
	 * Passes the deal code and the seller uin, converted to a string, as the detail page's extras.
	 */
	private void startDetailActivity(QueryPPDealListResult.PPDeal dl) {
		if (dl != null) {
			Intent intent = new Intent();
			intent.setClass(this, MyPPDealDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("dealCode", dl.dealCode);
			bundle.putString("sellerUin", String.valueOf(dl.sellerUin));
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Maps the state index to the server dealType. The cod flag changes the value only for indexes
	 * 1 and 2, so the other indexes send the same type in both requests; index 5 and unknown
	 * indexes send an empty type.
	 */
	private String getStateByIndex(int index, boolean cod) {
		String state = "";
		switch (index) {
		case 0:
			state = "DS_WAIT_BUYER_PAY";
			break;
		case 1:
			state = cod ? "COD_WAIT_SHIP" : "DS_WAIT_SELLER_DELIVERY";
			break;
		case 2:
			state = cod ? "COD_SHIP_OK" : "DS_WAIT_BUYER_RECEIVE";
			break;
		case 3:
		case 4:
			state = "DS_DEAL_END_NORMAL";
			break;
		case 5:
			state = "";
			break;
		default:
			state = "";
			break;

		}
		return state;
	}

	/**
	 * Only appends; clearing for page 1 is done by onPostExecute before calling this.
	 */
	private void handleDealList(List<QueryPPDealListResult.PPDeal> list) {
		mDealList.addAll(list);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * On failure, an empty list is replaced by the error view, while existing rows stay and only a
	 * toast is shown.
	 */
	private void handleExecuteFail() {
		// list为空时
		if (mDealList.isEmpty()) {
			mListview.setVisibility(View.GONE);
			mListEmptyView.initErrorView();
			return;
		}
		// 其他情况：如refresh、nextpage，保留原界面
		showToast(getString(R.string.network_timeout));
	}

	protected class GetDealListAsyncTask extends AsyncTaskWithProgress {
		private boolean showProgress;
		/**
		 * One-based page this task fetches, copied from the list view's latest page info when the
		 * task is built, so each task loads exactly one page.
		 */
		private int curPageIndex = 1;

		public GetDealListAsyncTask(boolean showProgress) {
			super(MyPPDealListActivity.this, showProgress);

			curPageIndex = mListview.getLatestPageInfo().getPageIndex();
			this.showProgress = showProgress;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			// Without a network, the list is hidden and the network-unavailable view is shown. The
			// cancelled task never reaches onPostExecute, and the list only becomes visible again
			// through onRefresh.
			if (!SysUtil.isNetworkAvaliable(MyPPDealListActivity.this)) {
				mListview.setVisibility(View.GONE);
				mListEmptyView.initNetworkUnavailable();
				cancel(true);
				return;
			}
			if (showProgress) {
				showDialog(0);
			}
		}

		@Override
		protected List<QueryPPDealListResult.PPDeal> doInBackground(
				Object... params) {

			List<QueryPPDealListResult.PPDeal> list = new LinkedList<QueryPPDealListResult.PPDeal>();

			// The do/while(false) lets the break skip both requests when no plan exists, which
			// returns an empty list.
			do {
				// 普通订单
				// DS_WAIT_BUYER_PAY（买家等待付款）
				// DS_WAIT_SELLER_DELIVERY（卖家等待发货）
				// DS_DEAL_END_NORMAL（交易成功正常结束）
				if (needDownOnlineDeal == null || needDownCodDeal == null) {
					break;
				}
				// The plan is zero-based, so page N uses entry N-1. Apart from dealType and
				// pageNo, the two requests send the same parameters.
				if (needDownOnlineDeal[curPageIndex - 1] > 0) {
					String url = app.getEnv().getPpServerUrl()
							+ "deal/dealListQuery.xhtml";
					ArrayList<BasicNameValuePair> pList = new ArrayList<BasicNameValuePair>(
							5);
					pList.add(new BasicNameValuePair("uk", getUk()));
					pList.add(new BasicNameValuePair("mk", getMk()));
					pList.add(new BasicNameValuePair("pgid", pgid));
					pList.add(new BasicNameValuePair("ptag", PageIds.getPtag(
							sourcePgid, prePgid, iPgid, 0)));

					pList.add(new BasicNameValuePair("pageSize", Integer
							.toString(PAGE_SIZE)));
					// rateState 100 is sent only for index 3, which shares its dealType with index
					// 4.
					if (mDealStateIndex == 3) {
						pList.add(new BasicNameValuePair("rateState", Integer
								.toString(100)));
					}
					pList.add(new BasicNameValuePair("dealType",
							getStateByIndex(mDealStateIndex, false)));
					// Ordinary deals fill the first pages, so their server page number is
					// curPageIndex unchanged.
					pList.add(new BasicNameValuePair("pageNo", Integer
							.toString(curPageIndex)));

					QueryPPDealListResult rst = new QueryPPDealListResult(); // 解析后的结果
					JSONObject jsObj = HttpUtils.downloadJsonByPost(
							MyPPDealListActivity.this, url, pList);
					rst.setJsonObj(jsObj);
					if (!rst.parseJsonObj())
						return null;

					if (rst.dealList != null) {
						list.addAll(rst.dealList);
					} else {
						return null;
					}
				}

				// 货到付款订单
				// COD_WAIT_SHIP（卖家等待发货）
				// COD_SHIP_OK（签收成功）
				if (needDownCodDeal[curPageIndex - 1] > 0) {
					String url = app.getEnv().getPpServerUrl()
							+ "deal/dealListQuery.xhtml";

					ArrayList<BasicNameValuePair> pList = new ArrayList<BasicNameValuePair>(
							5);
					pList.add(new BasicNameValuePair("uk", getUk()));
					pList.add(new BasicNameValuePair("mk", getMk()));
					pList.add(new BasicNameValuePair("pgid", pgid));
					pList.add(new BasicNameValuePair("ptag", PageIds.getPtag(
							sourcePgid, prePgid, iPgid, 0)));

					pList.add(new BasicNameValuePair("pageSize", Integer
							.toString(PAGE_SIZE)));
					if (mDealStateIndex == 3) {
						pList.add(new BasicNameValuePair("rateState", Integer
								.toString(100)));
					}
					pList.add(new BasicNameValuePair("dealType",
							getStateByIndex(mDealStateIndex, true)));
					// In the example, page 2 minus CodDealPageStartIndex 1 requests COD page 1.
					pList.add(new BasicNameValuePair(
							"pageNo",
							Integer.toString(curPageIndex
									- CodDealPageStartIndex)));

					QueryPPDealListResult rst = new QueryPPDealListResult(); // 解析后的结果

					JSONObject jsObj = HttpUtils.downloadJsonByPost(
							MyPPDealListActivity.this, url, pList);

					rst.setJsonObj(jsObj);
					if (!rst.parseJsonObj())
						return null;

					if (rst.dealList != null) {
						list.addAll(rst.dealList);
					} else {
						// A null list makes onPostExecute treat the whole page as failed, even
						// when the ordinary part was loaded.
						list = null;
					}
				}
			} while (false);

			return list;
		}

		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object re) {
			super.onPostExecute(re);

			// On failure curPageIndex is not advanced and no rows are added, so the next attempt
			// fetches the same page again.
			if (re == null || !(re instanceof List)) {
				handleExecuteFail();
				mListview.onFinishUpdate();
				return;
			}

			List<QueryPPDealListResult.PPDeal> rst = (List<QueryPPDealListResult.PPDeal>) re;

			if (rst == null) {
				handleExecuteFail();
				mListview.onFinishUpdate();
				return;

			}

			// Page 1, from the first load or a refresh, replaces the rows only after a successful
			// fetch, so a failed refresh keeps the old rows.
			if (curPageIndex == 1) {
				mDealList.clear();
			}
			handleDealList(rst);
			curPageIndex++;
			// With mTotalPageNum 2, finishing page 2 makes curPageIndex 3, so no further page is
			// offered.
			if (curPageIndex <= mTotalPageNum) {
				mListview.setHasNextPage(curPageIndex, true);
			} else {
				mListview.setHasNextPage(curPageIndex, false);
			}

			mListview.onFinishUpdate();

		}
	}

	@Override
	public void onRefresh() {
		mListview.setVisibility(View.VISIBLE);
		pageNo = 1;
		mListview.setHasNextPage(pageNo, true);
		startDownloadNextPage(true);
	}

	@Override
	public void onRefreshing(PageInfo curPageInfo) {
		// Called by the list view when it asks for the next page; that load shows no progress
		// dialog.
		startDownloadNextPage(false);

	}

	/**
	 * A cached drawable is shown at once; otherwise the default image stays until the callback
	 * sets the loaded image, and a null result leaves the default image in place.
	 */
	private void asynloadImage(String imageHost, ImageView iv) {

		Drawable cacheImage = mImageLoader.loadDrawable(imageHost, iv,
				new IImageLoadedCallBack() {
					@Override
					public void imageLoaded(ImageView imageView,
							Drawable imageDrawable, String imageUrl) {
						if (imageDrawable != null)
							imageView.setImageDrawable(imageDrawable);
					}
				});

		if (cacheImage == null) {
			iv.setImageDrawable(defaultDrawable);
		} else {
			iv.setImageDrawable(cacheImage);
		}
	}

	private void clearWorkTask(AsyncTask<?, ?, ?> asyncTask) {
		if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			asyncTask.cancel(true);
		}
	}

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
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycleImage();
		// Cancels a pending page load so that it does not post results after the activity is
		// destroyed.
		clearWorkTask(mGetDealListAsyncTask);
		if (mImageLoader != null) {
			mImageLoader.destroy();
		}
	}

}
