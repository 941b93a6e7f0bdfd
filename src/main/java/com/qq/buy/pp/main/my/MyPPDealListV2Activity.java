/*
 * Shows a paged, pull-to-refresh list of the buyer's deals and opens a detail screen when a row is
 * tapped; the "idx" intent extra chooses which deal state is listed. onCreate wires the list,
 * adapter and listeners, and initParams picks the filter before the first download. Every fetch
 * goes through startDownloadNextPage, which cancels any unfinished GetDealListAsyncTask and starts
 * a new one. That task builds the query URL from pageNo and the state indexes, and its reply is
 * appended by handleDealList, which either advances pageNo or, for the waiting-for-receipt filter,
 * moves on to the next sub-state. onRefresh resets the paging state and starts over.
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

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class MyPPDealListV2Activity extends SubActivity implements OnRefreshListener, ListEmptyView.ListEmptyCallback {

    /**
     * Number of deals requested per page; handleDealList treats a reply shorter than this as the
     * end of the current state's records.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * One-based page number sent in the query. It is reset to 1 on refresh and whenever the
     * waiting-for-receipt filter moves to another sub-state, and it is incremented only after a
     * full page.
     */
    private int pageNo = 1;
    private ScrollToRefreshListView mListview;
    private DealListAdapter mAdapter;
    private AsyncImageLoader mImageLoader;
    private BitmapDrawable defaultDrawable;

    /**
     * Deals accumulated across pages and sub-states; the adapter reads its rows from here, and
     * only onRefresh clears it.
     */
    private List<QueryPPDealListResult.PPDeal> mDealList = new LinkedList<QueryPPDealListResult.PPDeal>();
    private int mDealStateIndex = 0;//initParams()根据Activity.getIntent()进行初始化 
    private int mDealWaitReceiveStateIndex = 0;//wait receive包含了4个状态,初始时从DS_WAIT_SELLER_DELIVERY开始,如果返回的记录数小于PAGE_SIZE,继续追加其余的状态
    private ListEmptyView mListEmptyView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_deal_list);
        
        initBackButton();

        mImageLoader = new AsyncImageLoader();
        if (defaultDrawable == null) {
			// Placeholder shown for rows without items and while product images load; onDestroy
			// recycles its bitmap.
			defaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(
					getResources(), R.drawable.default_image));
		}
        
        mListview = (ScrollToRefreshListView) findViewById(R.id.listview);
        mListEmptyView = (ListEmptyView) findViewById(R.id.listEmptyView);
        mAdapter = new DealListAdapter();
        mListview.setAdapter(mAdapter);
        mListview.setOnRefreshListener(this);
        mListEmptyView.setCallback(this);  
        
        // Must run before the first download, because getQueryDealListUrl reads mDealStateIndex
        // and mDealWaitReceiveStateIndex.
        initParams();
        
        //update list view pageinfo and start the first network access
        mListview.setHasNextPage(pageNo, true);
        startDownloadNextPage(true);
    }

    @Override
    protected boolean isSupportMenu() {
    	return false;
    }
    
    @Override
    protected boolean isSearchSupport() {
    	return true;
    }
    
    
    private void initParams()
    {
        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
    	if( bundle != null )
    	{
    		// Missing extras or a missing key leave index 0, the awaiting-payment filter.
    		this.mDealStateIndex = bundle.getInt("idx", 0);
    	}    
    	// Value 1 maps to DS_WAIT_SELLER_DELIVERY in getStateByWaitReceiveIndex, whereas the
    	// field's initial 0 would map to an empty state.
    	this.mDealWaitReceiveStateIndex = 1;//从DS_WAIT_SELLER_DELIVERY开始查询
    	
        V2TopToolBar topbar = (V2TopToolBar) findViewById(R.id.topbar);
        topbar.setTitle(getTitleByIndex(this.mDealStateIndex));
    }
    
    /**
     * Title for the filter index, following the same cases as getStateByIndex; any index other
     * than 0, 2 or 3 is shown as all deals.
     */
    private String getTitleByIndex(int idx)
    {
    	String title="";
        switch (idx) {
        case 0:
        	title = "待付款订单";
        	break;	        
        case 2:
        	title = "待收货订单";
        	break;
        case 3:
        	title = "待评价订单";
        	break;
        case 5:
        	title = "所有订单";
        	break;
        default :
        	title = "所有订单";;
        	break;        	
        }
    	return title;
    }

    /**
     * @param showProgress 是否需要显示进度条，在用户手动刷新、切换列表时为TRUE，自动下一页显示的时候为防止页面一直被进度条挡住将showProgress设为FALSE
     */
    private void startDownloadNextPage(boolean showProgress) {
        // Only one list request runs at a time: an unfinished task is cancelled before its
        // replacement starts, so the cancelled request never reaches onPostExecute and cannot
        // append a stale page.
        if (null != mGetDealListAsyncTask
                && mGetDealListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
        	mGetDealListAsyncTask.cancel(true);
        }

        mGetDealListAsyncTask = new GetDealListAsyncTask(showProgress);
        mGetDealListAsyncTask.execute();

    }

    private GetDealListAsyncTask mGetDealListAsyncTask;

    /**
     * Passes dealCode and the seller number (as a string) to the detail screen; a null deal does
     * nothing.
     */
    private void startDetailActivity(QueryPPDealListResult.PPDeal lastSelItem) {
    	if (lastSelItem != null) {

            final Intent intent = new Intent();
            intent.setClass(this, MyPPDealDetailActivity.class);
            Bundle bundle = new Bundle();

            bundle.putString("dealCode", lastSelItem.dealCode);
            bundle.putString("sellerUin", String.valueOf(lastSelItem.sellerUin));
            intent.putExtras(bundle);

            startActivity(intent);

        }

    }

    protected class DealListAdapter extends BaseAdapter {
        public int getCount() {
            return mDealList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int pos, View convertView, ViewGroup parent) {
        	QueryPPDealListResult.PPDeal dealLI = mDealList.get(pos);

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(MyPPDealListV2Activity.this).inflate(
                        R.layout.deal_list_item, null);

                holder.dealTitleTv = (TextView) convertView.findViewById(R.id.dealTitle);
                holder.cmdyImage = (ImageView) convertView.findViewById(R.id.cmdyImage);
                holder.dealCmdyNumTv = (TextView) convertView.findViewById(R.id.dealCmdyNums);
                holder.dealStateTv = (TextView) convertView.findViewById(R.id.dlDealState);
                holder.totalFeeTv = (TextView) convertView.findViewById(R.id.totalFeeTv);
                holder.vg = (ViewGroup) convertView.findViewById(R.id.dlDealDetail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // Under the awaiting-rating filter (index 3), the rating-state text is appended after
            // the deal state.
            if (mDealStateIndex == 3)
            {
            	holder.dealStateTv.setText(dealLI.dealStateDesc+"  " + dealLI.dealRateStateDesc );
            }
            else
            {
            	holder.dealStateTv.setText(dealLI.dealStateDesc);	 	
            }

            
            holder.totalFeeTv.setText(Util.getCurrency(dealLI.totalFee));

            // The title and image come from the first item only, while the count line sums
            // itemDealCount over all items; for example, items with counts 2 and 3 show a total of
            // 5.
            if (dealLI.itemList != null && dealLI.itemList.size() > 0) {
            	QueryPPDealListResult.DealCmdy dealCmdy = dealLI.itemList
                        .get(0);
                if (dealCmdy != null) {
                    holder.dealTitleTv.setText(dealCmdy.itemName);

                    asynloadImage(dealCmdy.itemPic80, holder.cmdyImage);
                }

                int totalDealCmdyNum = 0;
                for ( QueryPPDealListResult.DealCmdy item : dealLI.itemList) {
                    totalDealCmdyNum += item.itemDealCount;
                }
                holder.dealCmdyNumTv.setText(String.format(getText(R.string.totalNum).toString(), totalDealCmdyNum));
            } else {
                // With no items the row is blanked, since a recycled view would otherwise keep the
                // previous deal's text and image.
                holder.dealTitleTv.setText("");
                holder.cmdyImage.setImageDrawable(defaultDrawable);
                holder.dealCmdyNumTv.setText("");
            }
            // The deal is stored as the tag so the shared click handler can tell which row was
            // tapped.
            holder.vg.setTag(dealLI);
            holder.vg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	QueryPPDealListResult.PPDeal lastSel = (QueryPPDealListResult.PPDeal) v.getTag();
                    if (lastSel != null) {
                        startDetailActivity(lastSel);
                    }
                }
            });

            return convertView;
        }
    }

    static class ViewHolder {
        TextView dealTitleTv;
        ImageView cmdyImage;
        TextView dealCmdyNumTv;
        TextView dealStateTv;
        TextView totalFeeTv;
        ViewGroup vg;
    }

    /**
     * Loads one page for the current filter; showProgress goes to the base class and also decides
     * whether the dialog opens.
     */
    protected class GetDealListAsyncTask extends AsyncTaskWithProgress {
        private boolean showProgress = false;

        public GetDealListAsyncTask(boolean showProgress) {
            super(MyPPDealListV2Activity.this, showProgress);
            this.showProgress = showProgress;
        }

        protected void onProgressUpdate(Object... values) {
            super.onPreExecute();
            // Without a network the list is hidden, the empty view shows the network message, and
            // the task cancels itself so no result is handled.
            if (!SysUtil.isNetworkAvaliable(MyPPDealListV2Activity.this)) {
                mListview.setVisibility(View.GONE);
                mListEmptyView.initNetworkUnavailable();
                cancel(true);
            } else if (showProgress) {
                showDialog(0);
            }
        }

        /**
         * Runs off the main thread and returns null when parsing fails, which onPostExecute treats
         * like an unsuccessful reply.
         */
        protected QueryPPDealListResult doInBackground(Object... params) {

            final String url = getQueryDealListUrl();

            QueryPPDealListResult result = new  QueryPPDealListResult();
            final JSONObject jsonObj = HttpUtils.downloadJsonByGet(MyPPDealListV2Activity.this, url);
            result.setJsonObj(jsonObj);

            if (!result.parseJsonObj()) {
                result = null;
            }
            return result;
        }

        protected void onPostExecute(Object re) {
            super.onPostExecute(re);
            QueryPPDealListResult result;
            if (re != null && re instanceof QueryPPDealListResult) {
                result = (QueryPPDealListResult) re;
                if (null != result && result.isSucceed()) {
                    handleDealList(result);
                } else {
                    handleQueryDealListFail();
                }
            } else {
                handleQueryDealListFail();
            }

            // Called after success and failure alike, so the list always leaves its loading state.
            mListview.onFinishUpdate();
        }

    }
    
    /**
     * Maps the filter index to the dealType parameter. For index 2 the value depends on the
     * current waiting-for-receipt sub-state; for all deals an empty value is sent.
     */
    private String getStateByIndex(int idx)
    {
        String dealState = "";
        
        switch (idx) {
        case 0:
        	dealState = "DS_WAIT_BUYER_PAY";
        	break;	        
        case 2:
        	dealState = getStateByWaitReceiveIndex(mDealWaitReceiveStateIndex);
        	break;
        case 3:
        	dealState = "DS_DEAL_END_NORMAL";
        	break;
        case 5:
        	dealState = "";
        	break;
        default :
        	dealState = "";;
        	break;        	
        }
        return dealState;
    }
    
    /**
     * Sub-states use the powers of two 1, 2, 4 and 8 so handleDealList can step through them by
     * doubling; any other value gives an empty state.
     */
    private String getStateByWaitReceiveIndex(int waitReceiveIdx)
    {
        String dealState = "";
        
        switch (waitReceiveIdx) {
        case 1:
        	dealState = "DS_WAIT_SELLER_DELIVERY";
        	break;	        
        case 2:
        	dealState = "COD_WAIT_SHIP";
        	break;
        case 4:
        	dealState = "DS_WAIT_BUYER_RECEIVE";
        	break;
        case 8:
        	dealState = "COD_SHIP_OK";
        	break;
        default :
        	dealState = "";;
        	break;        	
        }
        return dealState;
    }
    
    /**
     * Builds the GET query. For example, index 3 with pageNo 2 asks for dealType
     * DS_DEAL_END_NORMAL, rateState 100, pageNo 2 and pageSize 10.
     */
    private String getQueryDealListUrl() {
        final StringBuilder url = new StringBuilder();
        url.append(app.getEnv().getPpServerUrl()).append("deal/dealListQuery.xhtml");
        url.append("?uk=").append(getUk()).append("&mk=").append(getMk());
        url.append("&pgid=").append(this.pgid).append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
        url.append("&dealType=").append(getStateByIndex(this.mDealStateIndex));
        if( this.mDealStateIndex == 3)//待评价
        {
        	url.append("&rateState=").append(100);
        }

        url.append("&pageNo=").append(pageNo).append("&pageSize=").append(PAGE_SIZE);
        
        return url.toString();
    }

    /**
     * Appends a page and decides what comes next. A full page of 10 advances pageNo. A short page
     * normally ends paging, but under index 2 it switches to the next sub-state, with pageNo back
     * at 1, until sub-state 8 has been read.
     */
    private void handleDealList(QueryPPDealListResult result) {
    	    	
        List<QueryPPDealListResult.PPDeal> tempPos = result.dealList;
        if ( tempPos != null) {
            mDealList.addAll(tempPos);

            if (tempPos.size() < PAGE_SIZE) {
            	
            	if( this.mDealStateIndex == 2           //待收货
            		&& this.mDealWaitReceiveStateIndex != 8 )//还没有查询到最后一个状态
            	{
            		this.mDealWaitReceiveStateIndex *= 2;//1--2--4--8
            		//下一次request加入新状态时,将页码重新设为第一页
            		pageNo = 1;
            		
            		mListview.setHasNextPage(pageNo, true);//请求新状态前,先显示"自动加载下一页"

            		//如果当前的状态记录比较少（<5)在userview里隐藏"自动加载下一页" 直接请求下一页
            		if( tempPos.size() < 5)
            		{
                        Log.d("Alder", "have chance to start down next page...");
            			// For example, 3 deals from DS_WAIT_SELLER_DELIVERY switch to
            			// COD_WAIT_SHIP and fetch at once, without a progress dialog. A reply of 7
            			// deals also switches sub-state, but the next request waits for the list
            			// to call onRefreshing.
            			startDownloadNextPage(false);
            		}
            	}
            	else
            	{
            		// Either the filter is not index 2 or its last sub-state is done, so no
            		// further page is offered.
            		mListview.setHasNextPage(pageNo, false);
            	}
            	
            } else {
                pageNo++;
                mListview.setHasNextPage(pageNo, true);
            }
            mAdapter.notifyDataSetChanged();
        }
        

        
        if (mDealList.size() == 0) {
        }
    }

    /**
     * A failure with nothing shown replaces the list with the error view; when rows are present
     * they stay, and only a timeout toast appears.
     */
    private void handleQueryDealListFail() {
        if (mDealList.isEmpty()) {
            mListview.setVisibility(View.GONE);
            mListEmptyView.initErrorView();
        } else {
            showToast(getString(R.string.network_timeout));
        }
    }

    /**
     * Called when the list wants the next page; no progress dialog is used, so the rows stay
     * visible.
     */
    public void onRefreshing(PageInfo curPageInfo) {
        startDownloadNextPage(false);
    }

    /**
     * Full reload: paging, sub-state and rows are reset before the first page is requested with a
     * dialog. Under index 2 the reload therefore restarts at page 1 of DS_WAIT_SELLER_DELIVERY.
     */
    public void onRefresh() {
        mListview.setVisibility(View.VISIBLE);
        pageNo = 1;
        mDealWaitReceiveStateIndex = 1;
        mDealList.clear();
        mAdapter.notifyDataSetChanged();
        mListview.setHasNextPage(pageNo, true);
        startDownloadNextPage(true);
    }

    /**
     * Shows the loader's cached image at once if it has one, otherwise the placeholder. When the
     * loader later delivers the image, the callback sets it on the view; a null delivery leaves
     * the current drawable.
     */
    private void asynloadImage(String imageHost,final ImageView imageView) {
        final Drawable cacheDrawable = mImageLoader.loadDrawable(imageHost, imageView,
                new IImageLoadedCallBack() {
                    public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
                        if (imageDrawable != null)
                            imageView.setImageDrawable(imageDrawable);
                    }
                });
        if (cacheDrawable == null) {
            imageView.setImageDrawable(defaultDrawable);
        } else {
            imageView.setImageDrawable(cacheDrawable);
        }
    }

    private void clearWorkTask(AsyncTask<?, ?, ?> workTask) {
        if (null != workTask && workTask.getStatus() != AsyncTask.Status.FINISHED) {
            workTask.cancel(true);
        }
    }

    /**
     * Frees the placeholder bitmap; called from onDestroy, once no more rows will be drawn.
     */
    private void recycleImage() {
        if (defaultDrawable != null) {
            Bitmap bm = defaultDrawable.getBitmap();
            if (!bm.isRecycled()) {
                bm.recycle();
            }
            defaultDrawable = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        recycleImage();
        // Cancelling the pending request keeps its result from reaching the destroyed views.
        clearWorkTask(mGetDealListAsyncTask);
        if (mImageLoader != null)
            mImageLoader.destroy();
    }

}
