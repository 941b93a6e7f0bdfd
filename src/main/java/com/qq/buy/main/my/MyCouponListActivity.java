/*
 * Shows one state's coupons as a paged list that grows as the user scrolls. The idx extra picks
 * the title and the st code sent to the server. GetCouponListAsyncTask posts uk, mk, st, the page
 * number and the page size. On success it updates the list view's page info and appends the page's
 * coupons to couponList, which backs CouponListAdapter. The list view calls onRefreshing for
 * further pages, and each call replaces any running task with a new one. The top bar button opens
 * the category screen.
 */
package com.qq.buy.main.my;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.category.NewCategoryListActivity;
import com.qq.buy.common.ui.OnRefreshListener;
import com.qq.buy.common.ui.PageInfo;
import com.qq.buy.common.ui.ScrollToRefreshListView;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MyCouponListActivity extends SubActivity implements OnRefreshListener {
	private GetCouponListAsyncTask getCouponListAsyncTask = null;
	private ScrollToRefreshListView mListview;
	private CouponListAdapter mAdapter;
	private TextView doBtn;
	/**
	 * Each loaded page is appended here and nothing removes entries, so the adapter shows every
	 * page fetched so far.
	 */
	private List<CouponListResult.Coupon> couponList = new ArrayList<CouponListResult.Coupon>();
	/**
	 * Server code for the coupon state. initStateIndex sets it before the first request, and the
	 * request sends it as st.
	 */
	private int stateIndex = 0;
	private String couponType = "";
	
	/**
	 * Coupons per page. It is sent as ps and is used to turn totalCouponNum into a page count.
	 */
	private static final int PAGE_SIZE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_coupon_view);
		setUpViews();
		setUpListeners();
	}
	
	@Override
	protected boolean isSearchSupport() {
		return true;
	}
	
	@Override
	protected boolean isSupportMenu() {
		return false;
	}

	/**
	 * 设置控件
	 */
	private void setUpViews() {
		mListview = (ScrollToRefreshListView) findViewById(R.id.listview);
		mAdapter = new CouponListAdapter();
		mListview.setAdapter(mAdapter);
		mListview.setOnRefreshListener(this);
		doBtn = (TextView) findViewById(R.id.topbar).findViewById(
				R.id.v2_top_bar_do_btn);
		// Prefix placed before each coupon's categoryList text.
		couponType = getText(R.string.couponType).toString();
	}

	/**
	 * 设置控件监听
	 */
	private void setUpListeners() {
		initBackButton();

		doBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goCategory();
			}
		});
		initStateIndex();
		// initStateIndex must run first, because the task started here reads stateIndex in the
		// background.
		initCouponList();	
	}
	
	/**
	 * 初始化 List列表
	 */
	private void initCouponList() {
        getCouponListAsyncTask = new GetCouponListAsyncTask(true);
		getCouponListAsyncTask.execute();
	}
	
	private void goCategory() {
		Intent i = new Intent();
		i.setClass(this, NewCategoryListActivity.class);
		startActivity(i);
	}
	
	/**
	 * 初始化显示的列表类型
	 * 私有属性 stateIndex为指定类型
	 */
	private void initStateIndex() {
		int itemIndex;	
		int idx = 0;
		// With no extras or no idx key, the index is 0, the unused-coupon state.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			idx = b.getInt("idx", 0);
		}
		itemIndex = idx;
		
		V2TopToolBar topbar = (V2TopToolBar) findViewById(R.id.topbar);
		topbar.setTitle(getTitleByIndex(itemIndex));
		
		// Indexes 0, 1 and 2 map to st codes 32, 8 and 80. Any other index leaves stateIndex at 0,
		// and the title falls back to the generic one.
		switch(itemIndex) {
		case 0: 
			stateIndex = 32;
			break;
		case 1: 
			stateIndex = 8;
			break;
		case 2: 
			stateIndex = 80;
			break;
		}
	}
	
	/**
	 * 获取不同优惠券的标题
	 * @param i 优惠券类型
	 * @return 对应优惠券类型的标题
	 */
	private String getTitleByIndex(int i) {
		switch (i) {
		case 0:
			return "未使用";
		case 1:
			return "使用中";
		case 2:
			return "已失效";
		default:
			return "我的优惠券";
		}
	}
	
	 private class ViewHolder {
	        TextView couponTitle;
	        TextView categoryList;
	        TextView couponPrice;
	        TextView startTime;
	        TextView endTime;
	        TextView minCost;
	 }
	
	class CouponListAdapter extends BaseAdapter {

        int count = PAGE_SIZE;
        
        @Override
        public int getCount() {
            return couponList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the coupon. getView reads couponList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View view, ViewGroup arg2) {
            CouponListResult.Coupon coupon = couponList.get(pos);
            ViewHolder viewHolder;

            // A row view is inflated only when no recycled one is passed in. Its six TextViews are
            // looked up once and kept in the tag for later reuse.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(MyCouponListActivity.this).inflate(R.layout.my_coupon_view_item, null);

                viewHolder.couponTitle = (TextView)view.findViewById(R.id.couponTitle);
                viewHolder.categoryList = (TextView)view.findViewById(R.id.categoryList);
                viewHolder.couponPrice = (TextView)view.findViewById(R.id.couponPrice);
                viewHolder.startTime = (TextView)view.findViewById(R.id.startTime);
                viewHolder.endTime = (TextView)view.findViewById(R.id.endTime);
                viewHolder.minCost = (TextView)view.findViewById(R.id.minCost);
                view.setTag(viewHolder);
            }

            else {
                viewHolder = (ViewHolder)view.getTag();
            }

            viewHolder.couponTitle.setText(coupon.couponName);
            // Money fields go through Util.getCurrency and times go through long2DateString. The
            // text around them is fixed labels.
            viewHolder.categoryList.setText(couponType + coupon.categoryList);
            viewHolder.couponPrice.setText(Util.getCurrency(coupon.couponValue));
            viewHolder.startTime.setText("起始 " + long2DateString(coupon.startUseTime));
            viewHolder.endTime.setText("截止 " + long2DateString(coupon.endUseTime));
            viewHolder.minCost.setText("消费金额满" + Util.getCurrency(coupon.couponMinCost) + "元即可使用");

            return view;
        }
    }
	
	protected class GetCouponListAsyncTask extends AsyncTaskWithProgress {
        private int curPage = 0;
        
        public GetCouponListAsyncTask(boolean emptyClickable) {
            super(MyCouponListActivity.this, emptyClickable);
            // The page index is captured when the task is built, from the list view's latest page
            // info. The list view must therefore be set up before any task is constructed.
            curPage = mListview.getLatestPageInfo().getPageIndex();
        }

        @Override
        protected Object doInBackground(Object... params) {
            String url;
            url = app.getEnv().getServerUrl() + "coupon/findAllCouponByUser.xhtml";
            ArrayList<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>(PAGE_SIZE);
            param.add(new BasicNameValuePair("uk", getUk()));
            param.add(new BasicNameValuePair("mk", getMk()));
            param.add(new BasicNameValuePair("st", Integer.toString(stateIndex)));
            param.add(new BasicNameValuePair("pn", Integer.toString(curPage)));
            param.add(new BasicNameValuePair("ps", Integer.toString(PAGE_SIZE)));

            CouponListResult json = new CouponListResult();
            JSONObject jobj = HttpUtils.downloadJsonByPost(
                    MyCouponListActivity.this, url, param);

            json.setJsonObj(jobj);
            json.parseJsonObj();
            return json;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result != null && result instanceof CouponListResult) {
                CouponListResult json = (CouponListResult)result;
                if (json.isSucceed()) {
                	int mTotalPageNum;
                    int totalCouponNum = json.totalCouponNum;
                    // Ceiling division: 12 coupons at 5 per page give 2 full pages plus a
                    // remainder, so 3 pages. 10 coupons give exactly 2, and 0 gives 0.
                    mTotalPageNum = totalCouponNum / PAGE_SIZE;
                    if (0 != totalCouponNum % PAGE_SIZE) {
                        ++mTotalPageNum;
                    }
                    // Records curPage + 1 as the current page, with the total page count, before
                    // the coupons are appended.
                    mListview.updateCurPageInfo(curPage + 1, mTotalPageNum);
                    handleCouponList(json);
                }
            }
            
            // Called whether or not the request succeeded.
            mListview.onFinishUpdate();
        }
    }
	
	private void handleCouponList(CouponListResult json) {
        List<CouponListResult.Coupon> newCoupons = json.coupons;

        couponList.addAll(newCoupons);
        mAdapter.notifyDataSetChanged();
    }
	
	@Override
	public void onDestroy() {
        // Cancels an unfinished list request when the screen closes.
        if (getCouponListAsyncTask != null && getCouponListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
        	getCouponListAsyncTask.cancel(true);
        }
        
        super.onDestroy();
	}
	
	/**
	   * 将单个时间戳（s）转化为日期型字符串
	   * @param longDateStr 以秒为单位的时间戳
	   * @return 日期型字符串
	   */
  public String long2DateString(String longDateStr){
    final String TIME_FORMAT = "yyyy-MM-dd HH:mm";
    SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA);
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
    // Seconds are multiplied by 1000 for Date's milliseconds and formatted in GMT+08:00, whatever
    // the device's zone. "0" gives 1970-01-01 08:00, and "86400" gives 1970-01-02 08:00.
    Date d = new Date(Long.parseLong(longDateStr)*1000);
    return dateFormat.format(d);
  }

  @Override
  public void onRefreshing(PageInfo curPageInfo) {
      // A cancelled AsyncTask skips onPostExecute, so only the newest page request delivers
      // results. The new task reads its page index from the list view at construction.
      if (getCouponListAsyncTask != null && getCouponListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
      	getCouponListAsyncTask.cancel(true);
      }
      
      getCouponListAsyncTask = new GetCouponListAsyncTask(false);
      getCouponListAsyncTask.execute();
    }
}
