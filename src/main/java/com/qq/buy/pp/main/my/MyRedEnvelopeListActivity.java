/*
 * Shows a list of the user's red envelopes for one state, picked by the "idx" intent extra.
 * onCreate binds an adapter over the shared redEnvelopeList, sets the toolbar title and server
 * state code from idx, and then starts one background GET to the "redpacket/query.xhtml" endpoint.
 * When the parsed result reports success, its entries are appended to redEnvelopeList on the main
 * thread and the adapter is notified, so the list fills in once the download completes.
 */
package com.qq.buy.pp.main.my;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.category.NewCategoryListActivity;
import com.qq.buy.common.PageIds;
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

import org.json.JSONObject;

public class MyRedEnvelopeListActivity extends SubActivity {

	/**
	 * Server state code sent as the "state" query parameter; initStateIndex sets it before the
	 * request URL is built, and it stays 0 when idx is outside 0–3.
	 */
	private int stateIndex = 0;
	private ListView mListview;
	private RedEnvelopeListAdapter mAdapter;
	private GetRedEnvelopeListAsyncTask getRedEnvelopeListAsyncTask = null;
	/**
	 * Backing rows for mAdapter; it only grows, through handleRedEnvelopeList, and is read by
	 * position in getView.
	 */
	private List<RedEnvelopeListResult.RedEnvelope> redEnvelopeList = new ArrayList<RedEnvelopeListResult.RedEnvelope>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_redenvelope_view);
		// The adapter must exist before the request starts, because a finished request calls
		// notifyDataSetChanged on it.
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

	private void setUpViews() {
		mListview = (ListView) findViewById(R.id.red_envelope_list);
		mAdapter = new RedEnvelopeListAdapter();
		mListview.setAdapter(mAdapter);
	}

	private void setUpListeners() {
		initBackButton();
		// Must run before initRedEnvelopeList, which reads stateIndex into the URL.
		initStateIndex();
		initRedEnvelopeList();

	}

	/**
	 * Builds the query URL from the server base, uk, mk, stateIndex, pgid and a ptag, and starts
	 * the download with a progress indicator shown.
	 */
	private void initRedEnvelopeList() {
	    //请求数据
	    getRedEnvelopeListAsyncTask = new GetRedEnvelopeListAsyncTask(true);
	        String url = app.getEnv().getPpServerUrl() + "redpacket/query.xhtml";
	        String uk=this.getUk();
	        String mk=this.getMk();
	        url += "?uk="+uk+"&mk="+mk+"&state=" + stateIndex;
	        url += "&pgid=" + pgid + "&ptag=" +PageIds.getPtag(sourcePgid, prePgid, iPgid, 1);

	        Log.d("MyRedEnvelopeList", "state = " + stateIndex);
	        getRedEnvelopeListAsyncTask.execute(url);
	    }

	private void goCategory() {
		Intent intent = new Intent();
		intent.setClass(this, NewCategoryListActivity.class);
		startActivity(intent);
	}

	private void initStateIndex() {
		int idx = 0;
		// With no extras, idx stays 0, which selects the first state.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null ) {
			idx = bundle.getInt("idx", 0);
		}
		V2TopToolBar topbar = (V2TopToolBar) findViewById(R.id.topbar);
		topbar.setTitle(getTitleByIndex(idx));
		// There is no default case, so for an idx such as 5, stateIndex keeps 0 while
		// getTitleByIndex returns its fallback title.
		switch(idx) {
		case 0:
			stateIndex = 100; //未使用
			break;
		case 1:
			stateIndex = 101; //使用中
			break;
		case 2:
			stateIndex = 102; //已使用
			break;
		case 3:
			stateIndex = 2;	//已过期
			break;
		}
	}
	
	private String getTitleByIndex(int idx) {
		switch(idx) {
		case 0:
			return "未使用";
		case 1:
			return "使用中";
		case 2:
			return "已使用";
		case 3:
			return "已过期";
		default:
			return "我的红包";
		}
	}

	private void handleRedEnvelopeList(RedEnvelopeListResult redEnvelopeListResult){
	    // Appends rather than replaces, so each successful result adds its entries after the
	    // existing rows.
	    redEnvelopeList.addAll(redEnvelopeListResult.redEnvelopes);
	    mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		// Cancelling an unfinished task keeps AsyncTask from delivering onPostExecute to this
		// destroyed activity.
		if (getRedEnvelopeListAsyncTask != null
				&& getRedEnvelopeListAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
			getRedEnvelopeListAsyncTask.cancel(true);
		super.onDestroy();
	}

	private class ViewHolder {
		TextView redEnvelopeTitle;
		TextView redEnvelopePrice;
		TextView startTime;
		TextView endTime;
	}

    class RedEnvelopeListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return redEnvelopeList.size();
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
		public View getView(int pos, View convertView, ViewGroup parent) {
			RedEnvelopeListResult.RedEnvelope redEnvelope = redEnvelopeList.get(pos);
			ViewHolder holder = null;
			// A recycled row already carries its ViewHolder in its tag, so the findViewById
			// lookups run only for newly inflated rows.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(MyRedEnvelopeListActivity.this);
				convertView = inflater.inflate(R.layout.my_redenvelope_view_item, null);
				holder.redEnvelopeTitle = (TextView) convertView
						.findViewById(R.id.couponTitle);
				holder.redEnvelopePrice = (TextView) convertView
						.findViewById(R.id.couponPrice);
				holder.startTime = (TextView) convertView
						.findViewById(R.id.startTime);
				holder.endTime = (TextView) convertView
						.findViewById(R.id.endTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.redEnvelopeTitle.setText(redEnvelope.redEnvelopeName);
			holder.redEnvelopePrice.setText(Util.getCurrency(redEnvelope.redEnvelopeValue));
			// Both timestamps pass through long2DateString, so each must be a numeric millisecond
			// string.
			holder.startTime.setText("起始 " + long2DateString(redEnvelope.startUseTime));
			holder.endTime.setText("截止 " + long2DateString(redEnvelope.endUseTime));
			return convertView;
		}

	}

	protected class GetRedEnvelopeListAsyncTask extends
			AsyncTaskWithProgress {

		public GetRedEnvelopeListAsyncTask(boolean showProgress) {
			super(MyRedEnvelopeListActivity.this, showProgress);
		}

		@Override
		protected Object doInBackground(Object... params) {
			RedEnvelopeListResult result = new RedEnvelopeListResult();
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(
					MyRedEnvelopeListActivity.this, params[0].toString());
			result.setJsonObj(jsonObj);
			result.parseJsonObj();
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Only a successful RedEnvelopeListResult changes the list; a null or failed result
			// leaves it as it was.
			if (result != null && result instanceof RedEnvelopeListResult) {
			    RedEnvelopeListResult redEnvelopeListResult = (RedEnvelopeListResult) result;
				if (redEnvelopeListResult.isSucceed()) {
					handleRedEnvelopeList(redEnvelopeListResult);
				}
			}
		}

	}
    /**
     * Parses longStr as epoch milliseconds and formats it in GMT+08:00; for example "0" gives
     * "1970-01-01 08:00", and a non-numeric string makes Long.parseLong throw
     * NumberFormatException.
     */
    public String long2DateString(String longStr) {
        final String TIME_FORMAT = "yyyy-MM-dd HH:mm";
        SimpleDateFormat mDateFormat = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA);
        //此处你传入的时区类型根据自己的处理对应
        mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        Date date = new Date(Long.parseLong(longStr));
        return  mDateFormat.format(date);
    }
}
