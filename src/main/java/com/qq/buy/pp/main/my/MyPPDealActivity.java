/*
 * Shows a six-row list of deal categories with a count on each row, and fetches the counts from
 * the server each time the screen resumes. getCountData builds the query URL and runs
 * GetCountDataAsyncTask, which downloads and parses the JSON off the UI thread. Its onPostExecute
 * passes the result to handleDealCounts, which writes each count into dealData through
 * setDealCount and keeps the online part of two categories in nonCodCounts. Tapping a row with a
 * nonzero count opens MyPPDealListActivity through sendIntent; a zero count shows a toast instead.
 * dealData is the state shared by the count updates and the click handler.
 */
package com.qq.buy.pp.main.my;

import static com.qq.buy.pp.main.my.MyPPDealConstants.IDX_ALL_DEAL;
import static com.qq.buy.pp.main.my.MyPPDealConstants.IDX_FINISHED_DEAL;
import static com.qq.buy.pp.main.my.MyPPDealConstants.IDX_WAIT_FOR_DELIVERY_DEAL;
import static com.qq.buy.pp.main.my.MyPPDealConstants.IDX_WAIT_FOR_EVAL_DEAL;
import static com.qq.buy.pp.main.my.MyPPDealConstants.IDX_WAIT_FOR_PAY_DEAL;
import static com.qq.buy.pp.main.my.MyPPDealConstants.IDX_WAIT_FOR_RECEIVE_DEAL;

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
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.RoundCornerViewAdapter;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.Util;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyPPDealActivity extends SubActivity {
	/**
	 * Row table indexed by the IDX_ constants: column 0 is the label and column 1 is the boxed
	 * Integer count that onItemClick reads back on a tap.
	 */
	private Object[][] dealData;
	/** The online (non-COD) part of each row's count; the sub-list fetches those pages first. */
	private int[] nonCodCounts = new int[6];
	private ListView listView;
	/**
	 * Kept so that onResume does not start a second fetch while one is running, and so that
	 * onDestroy can cancel it.
	 */
	private GetCountDataAsyncTask getCountTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_deal);
		initBackButton();
		initList();
	}
	
	@Override
	protected boolean isSearchSupport() {
		return true;
	}
	
	/**
	 * 初始化列表
	 */
	private void initList() {
		listView = (ListView) findViewById(R.id.myDealList);
		String[] from = { "label", "count"};
		int[] to = { R.id.label, R.id.item_count };
		// Every row starts at count 0 until the first count response arrives.
		dealData = new Object[6][2];
		dealData[IDX_ALL_DEAL] = new Object[] { "所有订单", 0 };
		dealData[IDX_WAIT_FOR_PAY_DEAL] = new Object[] { "待付款订单", 0 };
		dealData[IDX_WAIT_FOR_RECEIVE_DEAL] =  new Object[] { "待确认收货订单", 0 };
		dealData[IDX_WAIT_FOR_DELIVERY_DEAL] =  new Object[] { "待发货订单", 0 };
		dealData[IDX_WAIT_FOR_EVAL_DEAL] =  new Object[] { "待评价订单", 0 };
		dealData[IDX_FINISHED_DEAL] =  new Object[] { "已完成订单", 0 };
		final List<Map<String, Object>> list = Util.toMapList(dealData, from);
		final RoundCornerViewAdapter adapter = new RoundCornerViewAdapter(this, list, R.layout.item_view_with_label_count, from, to, 
				new int[]{R.id.deal_all, R.id.deal_wait_for_pay, R.id.deal_wait_for_receive, R.id.deal_wait_for_delivery, R.id.deal_wait_for_eval, R.id.deal_finished});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new DealItemClickListener());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The counts are fetched again each time the screen comes back to the foreground;
		// getCountData skips the call if a fetch is still pending or running.
		getCountData();
	}
	
	@Override
	protected void onDestroy() {
  	// Under standard AsyncTask rules a cancelled task does not call onPostExecute, so
  	// handleDealCounts does not run on a destroyed activity.
  	if (getCountTask != null && getCountTask.getStatus() != AsyncTask.Status.FINISHED) {
  		getCountTask.cancel(true);
    }
    super.onDestroy();
	}
	
	/**
	 * 设置项的计数
	 * @param idx
	 * @param count
	 */
	private void setDealCount(int idx, int count) {
		try {
			// An out-of-range idx is logged, not thrown, and the visible-row update below still
			// runs.
			dealData[idx][1] = count;
		} catch(Exception e) {
			Log.d("MyPPDealActivity", e.toString(),e);
		}
		if(listView != null) {
			// getChildAt counts only views currently on screen. A row scrolled out of view returns
			// null, and shows the count from dealData when it is bound again.
			View listItemView = listView.getChildAt(idx - listView.getFirstVisiblePosition());
			// For example, with first visible position 2, idx 4 maps to child 2; idx 1 gives child
			// -1, and getChildAt returns null for it, so that row is skipped.
			if(listItemView != null) {
				TextView listItemTextView = (TextView) listItemView.findViewById(R.id.item_count);
				if(count>0)
					listItemTextView.setTextColor(getResources().getColorStateList(R.color.red_selector)); 
				else
					listItemTextView.setTextColor(getResources().getColorStateList(R.color.listitem_light_textcolor));
				listItemTextView.setText(Integer.toString(count));			
			}
		}

	}
	
	/**
	 * 页面跳转到二级列表
	 * @param idx
	 * @param count
	 */
	private void sendIntent(int idx, int count) {
		// Called only from onItemClick, and only when count > 0.
		Intent intent = new Intent();
		intent.setClass(this, MyPPDealListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("idx", idx);
		bundle.putInt("count", count);
		// nonCodCounts is set only for the receive and delivery rows, so every other row passes 0
		// here.
		bundle.putInt("non_cod_count", nonCodCounts[idx]);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * 处理QueryPPDealCountResult对象，显示在控件上
	 * @param queryPPDealCountResult
	 */
	public void handleDealCounts(QueryPPDealCountResult queryPPDealCountResult) {
		// Builds the list first if it is missing, so that setDealCount has rows to update.
		if(listView == null) {
			initList();
		}
		setDealCount(IDX_ALL_DEAL, queryPPDealCountResult.totalCount);
		setDealCount(IDX_WAIT_FOR_PAY_DEAL, queryPPDealCountResult.waitBuyerPayCount);
		// The receive and delivery rows show online plus cod counts. For example,
		// waitBuyerReceiveCount 3 and codWaitBuyerReceiveCount 2 show 5 on the row, while
		// nonCodCounts keeps 3 for the sub-list.
		setDealCount(IDX_WAIT_FOR_RECEIVE_DEAL, ( queryPPDealCountResult.waitBuyerReceiveCount + queryPPDealCountResult.codWaitBuyerReceiveCount ));
		setDealCount(IDX_WAIT_FOR_DELIVERY_DEAL, ( queryPPDealCountResult.waitSellerDeliveryCount + queryPPDealCountResult.codWaitSellerDeliveryCount ) );
		nonCodCounts[IDX_WAIT_FOR_RECEIVE_DEAL] = queryPPDealCountResult.waitBuyerReceiveCount;
		nonCodCounts[IDX_WAIT_FOR_DELIVERY_DEAL] = queryPPDealCountResult.waitSellerDeliveryCount;
		setDealCount(IDX_WAIT_FOR_EVAL_DEAL, queryPPDealCountResult.waitBuyerEvalCount);
		setDealCount(IDX_FINISHED_DEAL, queryPPDealCountResult.endNormalCount);
		
	}

	/*******************************************************
	 * 网络操作
	 *******************************************************/

	/**
	 * 获取计数数据
	 */
	private void getCountData() {
  	// An AsyncTask instance can execute only once, so a new one is made when there is none or the
  	// old one has finished; while one is pending or running, the call does nothing.
  	if(getCountTask == null || getCountTask.getStatus() == AsyncTask.Status.FINISHED ) {
			getCountTask = new GetCountDataAsyncTask();
			final StringBuilder sb = new StringBuilder();
			sb.append(app.getEnv().getPpServerUrl());
			sb.append("deal/statesListQuery.xhtml?");
			sb.append("uk=").append(getUk());
			sb.append("&mk=").append(getMk());
			sb.append("&").append("pgid=").append(pgid);
			sb.append("&").append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
			sb.append("&statVer=2");
			// The URL is the task's single parameter; doInBackground ignores calls with any other
			// number of parameters.
			getCountTask.execute(sb.toString());
  	}
	}
	
	/**
	 * 异步不转圈刷新计数数据
	 *
	 */
	class GetCountDataAsyncTask extends AsyncTaskWithProgress {
		public GetCountDataAsyncTask() {
			super(MyPPDealActivity.this, false);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// Stays null when the parameter count is not one, when the download yields no JSON, or
			// when parseJsonObj returns false; onPostExecute then leaves the counts unchanged.
			QueryPPDealCountResult r = null;
			if (params != null && params.length == 1) {
				// call json interface and parse data
				final JSONObject jsonObj = HttpUtils.downloadJsonByGet(MyPPDealActivity.this, params[0].toString());
				if (jsonObj != null) {
					r = new QueryPPDealCountResult();
					r.setJsonObj(jsonObj);
					if (!r.parseJsonObj()) {
						r = null;
					}
				}
			}
			return r;
		}

		@Override
		protected void onPostExecute(Object objResult) {
			super.onPostExecute(objResult);
			if (objResult != null && objResult instanceof QueryPPDealCountResult) {
				final QueryPPDealCountResult r = (QueryPPDealCountResult) objResult;
				handleDealCounts(r);
			}
		}
	}
	
	/**
	 * 事件类
	 */
	class DealItemClickListener implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Each position equals its row index because the rows are built in IDX_ order; any
			// other position falls through and is ignored.
			switch (position) {
			case IDX_WAIT_FOR_PAY_DEAL:
			case IDX_WAIT_FOR_DELIVERY_DEAL:
			case IDX_WAIT_FOR_RECEIVE_DEAL:
			case IDX_WAIT_FOR_EVAL_DEAL:
			case IDX_FINISHED_DEAL:
			case IDX_ALL_DEAL:
				try {
					// Reads the count last written by setDealCount, so a tap before the first
					// response sees 0 and shows the toast.
					final int count = (Integer) dealData[position][1];
					if (count > 0) {
						sendIntent(position, count);
					} else {
						Toast.makeText(MyPPDealActivity.this, "订单数为0", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {;}
				break;
			}
		}
	}
	
}
