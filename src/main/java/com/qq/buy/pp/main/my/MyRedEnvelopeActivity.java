/*
 * Shows four red-envelope categories (unused, in use, used, expired) with their counts, and opens
 * a list screen for a category that has any. initList fills redEnvelopeData with zero counts and
 * binds the rows to the list. Each onResume requests fresh counts through GetCountDataAsyncTask,
 * whose successful result goes through handleCouponCounts into setCouponCount. The click listener
 * reads the same array, so a row opens only after a count above zero has been stored.
 */
package com.qq.buy.pp.main.my;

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

public class MyRedEnvelopeActivity extends SubActivity {

    private ListView listView;

	/**
	 * Row positions, which are also the first index into redEnvelopeData; the click listener and
	 * handleCouponCounts rely on the list showing the rows in this order.
	 */
	protected static final int IDX_UNUSED = 0;
	protected static final int IDX_USING = 1;
	protected static final int IDX_USED = 2;
	protected static final int IDX_EXPIRED = 3;
	
	/**
	 * Rows of {label, count}; setCouponCount writes the count slot and the click listener reads
	 * it.
	 */
	private Object [][] redEnvelopeData;
	
    private GetCountDataAsyncTask getCountTask = null;
    
    @Override
    protected boolean isSearchSupport() {
        return true;
    }
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_coupon);
        initBackButton();
        topToolBarv2.setTitle("我的红包");
        initList();
        
    }
    
    @Override 
    protected void onResume() {
        super.onResume();
        // Counts are requested whenever the screen returns to the foreground, not only on first
        // creation.
        getCouponCount();
    }
    
    private void initList() {
        listView = (ListView) findViewById(R.id.myDealList);
        String [] fromKeys = {"label", "count"};
        int [] toIds = { R.id.label, R.id.item_count };
        
        redEnvelopeData = new Object[4][];
        redEnvelopeData[0] = new Object[]{"未使用", 0};
        redEnvelopeData[1] = new Object[]{"使用中", 0};
        redEnvelopeData[2] = new Object[]{"已使用", 0};
        redEnvelopeData[3] = new Object[]{"已过期", 0};
        
        List<Map<String, Object>> displayData = Util.toMapList(redEnvelopeData, fromKeys);
        
        RoundCornerViewAdapter adapter = new RoundCornerViewAdapter(this, displayData, R.layout.item_view_with_label_count, 
                fromKeys, toIds, new int[]{R.id.red_envelope_unused,
                        R.id.red_envelope_using,
                        R.id.red_envelope_used,
                        R.id.red_envelope_expired });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new CouponClickListener());
    }
    
    /**
     * Stores the count and repaints the matching row directly. getChildAt takes a position
     * relative to the first visible row, so index 3 with first visible row 1 is child 2; a row
     * that is off screen gives null, and then only the array changes. Counts above zero get the
     * red colour.
     */
    private void setCouponCount(int index, int count) {
        try {
            redEnvelopeData[index][1] = count;
        } catch (Exception e) {
            Log.d("Birch", e.toString(), e);
        }
        if (listView != null) {
            View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
            if (v != null) {
                TextView label = (TextView) v .findViewById(R.id.item_count);
                if (count > 0) {
                    label.setTextColor(getResources().getColorStateList(R.color.red_selector));
                } else {
                    label.setTextColor(getResources().getColorStateList(R.color.listitem_light_textcolor));
                }
                label.setText(Integer.toString(count));
            }
        }
    }
    
    private void getCouponCount() 
    {
        // A new request starts only when none is running, so repeated resumes do not stack
        // requests.
        if (getCountTask == null || getCountTask.getStatus() == AsyncTask.Status.FINISHED) {
            getCountTask = new GetCountDataAsyncTask();
            String url = app.getEnv().getPpServerUrl() + "redpacket/count.xhtml";
            String uk = getUk();
            String mk = getMk();
            url = url + "?uk=" + uk + "&mk=" + mk;
            url += "&pgid=" + pgid;
            url += "&ptag=" + PageIds.getPtag(sourcePgid, prePgid, iPgid, 1);
            getCountTask.execute(url);
        }
    }

    private class GetCountDataAsyncTask extends AsyncTaskWithProgress {
        public GetCountDataAsyncTask() {
            super(MyRedEnvelopeActivity.this, false);
        }

        @Override
        protected Object doInBackground(Object... params) {
            QueryRedEnvelopeCountResult result = new  QueryRedEnvelopeCountResult();
            JSONObject jsonObj = HttpUtils.downloadJsonByGet(MyRedEnvelopeActivity.this, params[0].toString());
            result.setJsonObj(jsonObj);
            // The parse outcome is not checked here; onPostExecute acts only on isSucceed, so a
            // failed reply leaves the previous counts in place.
            result.parseJsonObj();
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result != null && result instanceof  QueryRedEnvelopeCountResult) {
            	QueryRedEnvelopeCountResult qresult =  (QueryRedEnvelopeCountResult) result;
                if (qresult.isSucceed()) {
                    handleCouponCounts(qresult);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling an unfinished request keeps its result from reaching the destroyed views.
        if (getCountTask != null && getCountTask.getStatus() != AsyncTask.Status.FINISHED) {
            getCountTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Passes the category position as "idx" to the list screen.
     */
    private void sendIntent(int idx, int total) {
        final Intent intent = new Intent();
        intent.setClass(this, MyRedEnvelopeListActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("idx", idx); 
        
        intent.putExtras(bundle);
        startActivity(intent);
    }
    
    class CouponClickListener implements AdapterView.OnItemClickListener {

        /**
         * Only the four known positions are handled. A zero count shows a toast instead of opening
         * the list, and any exception while reading the count is ignored.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
            case IDX_UNUSED:
            case IDX_USING:
            case IDX_USED:
            case IDX_EXPIRED:
                try {
                    int total = (Integer) redEnvelopeData[position][1];
                    if (total > 0) {
                        sendIntent(position, total);
                    } else {
                        Toast.makeText(MyRedEnvelopeActivity.this, "红包数量为0", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
                break;
            }
        }
    }
    
    public void handleCouponCounts(QueryRedEnvelopeCountResult result) {
        // Builds the list first if it is missing, so setCouponCount has both data and rows to
        // update.
        if (listView == null) {
            initList();
        }
        
        setCouponCount(IDX_UNUSED, result.unUsedCount); 
        setCouponCount(IDX_USING, result.usingCount);
        setCouponCount(IDX_USED, result.usedCount);
        setCouponCount(IDX_EXPIRED, result.expiredCount);
        
    }
    
}
