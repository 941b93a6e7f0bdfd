/*
 * Shows a three-row menu of coupon states with a count on each row, and opens MyCouponListActivity
 * for the chosen state. onCreate builds the list from couponData with zero counts. Each onResume
 * starts GetCountDataAsyncTask, and a successful result flows through handleCouponCounts into
 * setCouponCount, which writes the count into couponData and repaints the visible row. Clicks read
 * the count back from couponData, so a row opens only after a positive count has arrived.
 */
package com.qq.buy.main.my;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.ui.RoundCornerViewAdapter;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.Util;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyCouponActivity extends SubActivity {
	
	/**
	 * Row positions. They match the row order in couponData and the idx extra that
	 * MyCouponListActivity reads.
	 */
	protected static final int IDX_UNUSED = 0;
	
	protected static final int IDX_USING = 1;
	
	protected static final int IDX_CANCEL = 2;
	
	private ListView listView = null;
	private GetCountDataAsyncTask getCountTask = null;
	
	/**
	 * Three rows of {label, count}. Column 1 holds an Integer that the click listener casts back.
	 */
	private Object couponData[][] = null;
	
	@Override
	protected boolean isSearchSupport() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_coupon);
		initBackButton();
		initList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every return to this screen, not only the first, so counts are fetched again
		// after the list screen closes.
		getCouponCount();
	}

	private void initList() {
		listView = (ListView) findViewById(R.id.myDealList);

		String[] myFrom = {"label", "count"};
		int[] myTo = {R.id.label, R.id.item_count};
		int[] dimes = new int[] {3, 2};
		// Builds a 3 by 2 Object array, then replaces each row with its own label and a starting
		// count of 0.
		couponData = (Object[][]) Array.newInstance(Object.class, dimes);
		couponData[0] = new Object[]{"未使用", 0};
		couponData[1] = new Object[]{"使用中", 0};
		couponData[2] = new Object[]{"已失效", 0};
		List<Map<String, Object>> myData = Util.toMapList(couponData, myFrom);
		RoundCornerViewAdapter mAdap = new RoundCornerViewAdapter(this,
				myData, R.layout.item_view_with_label_count, myFrom, myTo, 
				new int[] {R.id.coupon_unused, R.id.coupon_using, R.id.coupon_cancel});
		listView.setAdapter(mAdap);
		
		listView.setOnItemClickListener(new CouponClickListener());
	}
	
	@Override
	protected void onDestroy() {
		// Cancels an unfinished count request so its result is not applied after the activity is
		// gone.
		if (getCountTask != null && getCountTask.getStatus() != AsyncTask.Status.FINISHED) {
			getCountTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	class CouponClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case IDX_UNUSED:
			case IDX_USING:
			case IDX_CANCEL:
				try {
					// A count of 0 or less only shows a toast. The catch swallows a bad cast or
					// index, so a click cannot throw out of here.
					int couponCount = (Integer) couponData[position][1];
					if (couponCount <= 0) {
						Toast.makeText(MyCouponActivity.this, "优惠券数量为0", Toast.LENGTH_SHORT)
								.show();
					} else {
						sendIntent(position, couponCount);
					}
				} catch (Exception e) {
				}
				break;
			}
		}
		
	}
	
	/**
	 * bundle中包含参数：
	 *    idx：所显示的二级页的索引
	 * @param idx 显示第几个item的二级页
	 */
	private void sendIntent(int idx, int itemCount) {
		Intent intent = new Intent();
		intent.setClass(this, MyCouponListActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putInt("idx", idx);
		intent.putExtras(bundle);
		
		startActivity(intent);
	}
	
	public void handleCouponCounts(QueryCouponCountResult json) {
		// Sets up the list first if that has not happened yet.
		if (listView == null) {
			initList();
		}
		
		setCouponCount(IDX_UNUSED, json.unUsedCount);
		setCouponCount(IDX_USING, json.usingCount);
		setCouponCount(IDX_CANCEL, json.outOfDate);
	}
	
	private void setCouponCount(int pos, int count) {
		try {
			couponData[pos][1] = count;
		} catch (Exception e) {
			Log.d("MyCouponActivity", e.toString(), e);
		}
		
		if (listView != null) {
			// getChildAt takes an index among the visible children, so the adapter position is
			// shifted by the first visible position. An off-screen row gives null, and then only
			// couponData changes.
			View v = listView.getChildAt(pos - listView.getFirstVisiblePosition());
			
			if (v != null) {
				TextView countTv = (TextView) v.findViewById(R.id.item_count);
				
				if (count > 0) {
					countTv.setTextColor(getResources()
							.getColorStateList(R.color.red_selector));
				} else {
					countTv.setTextColor(getResources()
							.getColorStateList(R.color.listitem_light_textcolor));
				}
				countTv.setText(Integer.toString(count));
			}
		}
	}
	
	private void getCouponCount() {
		// Starts a request only when none exists or the previous one finished, so repeated resumes
		// never run two at once.
		if (getCountTask == null || getCountTask.getStatus() == AsyncTask.Status.FINISHED) {
			getCountTask = new GetCountDataAsyncTask();
			String url = app.getEnv().getServerUrl()
					+ "/coupon/findCouponCountByUser.xhtml";
			String uk = getUk();
			String mk = getMk();
			url = url + "?uk=" + uk + "&mk=" + mk;
			getCountTask.execute(url);
		}
	}
	
	/**
     * 拉取优惠券数目
     * 
     * 参数：
     *     uk String：登录uk
     *     mk String：登录mk
     */
    private class GetCountDataAsyncTask extends AsyncTaskWithProgress {
    	
    	public GetCountDataAsyncTask() {
			super(MyCouponActivity.this, false);
		}

		@Override
		protected Object doInBackground(Object... params) {
			QueryCouponCountResult json = new QueryCouponCountResult();
			
			JSONObject jobj = HttpUtils.downloadJsonByGet(MyCouponActivity.this, params[0].toString());
			json.setJsonObj(jobj);
			
			json.parseJsonObj();
			
			return json;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			if (result != null && result instanceof QueryCouponCountResult) {
				QueryCouponCountResult json = (QueryCouponCountResult)result;
				
				// Only a successful parse updates the counts. A failed request leaves the previous
				// values in place.
				if (json.isSucceed()) {
					handleCouponCounts(json);
				}
			}
		}
    }

}
