/*
 * Shows coupon counts by state for one coupon type, taken from the "coupon_type" extra, and opens
 * the per-state list when the user taps a row. Only types 2 and 4 are accepted; any other value
 * finishes the activity. initList builds four rows from couponData, and each onResume starts a
 * count request unless one is still running. On success, handleCouponCounts writes the four counts
 * into couponData and repaints any visible row. Taps read couponData and either show a toast for
 * an empty state or start MyShopCouponListActivity with idx and coupon_type. Type 2 also shows an
 * extra red-envelope entry.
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
import com.qq.buy.main.my.QueryCouponCountResult;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.Util;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyShopCouponActivity extends SubActivity {

    protected static final int IDX_UNUSED = 0;
    protected static final int IDX_USING = 1;
    protected static final int IDX_USED = 2;
    protected static final int IDX_EXPIRED = 3;
    private ListView listView;
    /**
     * Four rows of {label, Integer count}; row index equals both the IDX_ constant and the list
     * position, which the click listener and setCouponCount both depend on.
     */
    private Object[][] couponData;
    private int couponType;

    @Override
    protected boolean isSearchSupport() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_shop_coupon);
        initBackButton();
        couponType = getIntent().getIntExtra("coupon_type", 0);
        // Any type other than 2 or 4, including the default 0 when the extra is missing, closes
        // the screen without building the list.
        if (couponType != 2
            && couponType != 4)
            finish();
        else {
            if (couponType == 2)
                topToolBarv2.setTitle(R.string.my_shop_coupon);
            else
                topToolBarv2.setTitle(R.string.my_voucher_coupon);
            initList();
            //添加红包
            if(couponType == 2){
                initItem(R.id.myRedView, "红包", R.drawable.item_background_single);
            }
        }
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// Counts are requested on every resume, so they refresh after the user returns from a list
    	// screen.
    	getCouponCount();
    }

    /**
     * Makes the view visible, sets its label, background and 20px padding, and attaches a click
     * that opens MyRedEnvelopeActivity; a missing view is returned as null and left alone.
     */
    private View initItem(int id, String label, int resBgId) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            TextView labelView = (TextView) view.findViewById(R.id.label);
            if (labelView != null)
                labelView.setText(label);
            view.setBackgroundResource(resBgId);
            view.setPadding(20, 20, 20, 20);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(MyShopCouponActivity.this, MyRedEnvelopeActivity.class);
                    MyShopCouponActivity.this.startActivity(intent);
                }
            });
        }
        return view;
    }

    private void initList() {
        listView = (ListView) findViewById(R.id.myShopCouponList);
        String keys[] = {"label", "count" };
        int layoutResid = R.layout.item_view_with_label_count;
        int resids[] = {R.id.label, R.id.item_count };
        int viewBgDrawables[] = {R.id.coupon_unused, R.id.coupon_using, R.id.coupon_used, R.id.coupon_expired };
        // Counts start at 0, so taps before the first successful count query show the empty-state
        // toast.
        couponData = new Object[ 4 ][ 2 ];
        couponData[ 0 ] = new Object[] { "未使用", 0 };
        couponData[ 1 ] = new Object[] { "使用中", 0 };
        couponData[ 2 ] = new Object[] { "已使用", 0 };
        couponData[ 3 ] = new Object[] { "已过期", 0 };
        List<Map<String, Object>> data = Util.toMapList(couponData, keys);
        RoundCornerViewAdapter adapter = new RoundCornerViewAdapter(this, data,
            layoutResid, keys, resids, viewBgDrawables);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new CouponClickListener());
    }

    @Override
    protected void onDestroy() {
        if (getCountTask != null
            && getCountTask.getStatus() != AsyncTask.Status.FINISHED)
            getCountTask.cancel(true);
        super.onDestroy();
    }

    class CouponClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
            // Positions outside 0–3 fall through the switch and do nothing.
            switch (position) {
            case IDX_UNUSED:
            case IDX_USING:
            case IDX_USED:
            case IDX_EXPIRED:
                try {
                    // Reads the count stored by setCouponCount; any exception here is dropped, so
                    // the tap has no effect.
                    int count = ( (Integer) couponData[ position ][ 1 ] )
                        .intValue();
                    if (count <= 0) {
                        Toast.makeText(
                            MyShopCouponActivity.this,
                            couponType == 2 ? R.string.no_shop_coupon
                                : R.string.no_voucher_coupon,
                            Toast.LENGTH_SHORT).show();
                    } else
                        sendIntent(position);
                } catch (Exception e) {
                }
            }
        }

    }

    private void sendIntent(int idx) {
        Intent intent = new Intent();
        intent.setClass(MyShopCouponActivity.this,
            MyShopCouponListActivity.class);
        intent.putExtra("idx", idx);
        intent.putExtra("coupon_type", couponType);
        startActivity(intent);
    }

    private GetCountDataAsyncTask getCountTask = null;

    private class GetCountDataAsyncTask extends AsyncTaskWithProgress {
        public GetCountDataAsyncTask() {
            super(MyShopCouponActivity.this, false);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Without a URL argument no request is made, and the null result is ignored in
            // onPostExecute.
            if (params.length < 1) return null;
            QueryCouponCountResult result = new QueryCouponCountResult();
            JSONObject jsonObj = HttpUtils.downloadJsonByGet(
                MyShopCouponActivity.this, params[ 0 ].toString());
            result.setJsonObj(jsonObj);
            result.parseJsonObj4ShopCoupon();
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result != null && result instanceof QueryCouponCountResult) {
            	QueryCouponCountResult queryResult = (QueryCouponCountResult)result;
                if (queryResult.isSucceed()) {
                    handleCouponCounts(queryResult);
                }
            }
        }
    }

    public void handleCouponCounts(QueryCouponCountResult queryCouponCountResult) {
        // Builds the list first if it is missing, so couponData exists before the writes below.
        if (listView == null) initList();
        setCouponCount(IDX_UNUSED, queryCouponCountResult.unUsedCount);
        setCouponCount(IDX_USING, queryCouponCountResult.usingCount);
        setCouponCount(IDX_USED, queryCouponCountResult.usedCount);
        setCouponCount(IDX_EXPIRED, queryCouponCountResult.outOfDate);
    }

    /**
     * Stores the count in couponData and, when that row is on screen, updates its text and colour
     * in place: red for a count above 0 and the light list colour for 0.
     */
    private void setCouponCount(int idx, int count) {
        try {
            couponData[ idx ][ 1 ] = Integer.valueOf(count);
        } catch (Exception e) {
            Log.d("MyShopCouponActivity", e.toString(), e);
        }
        if (listView != null) {
            // getChildAt counts visible children, so row idx is offset by the first visible row. A
            // row that is not on screen shows the count from couponData when it is bound.
            View view = listView.getChildAt(idx - listView.getFirstVisiblePosition());
            // If idx is above the first visible row the index is negative, getChildAt returns
            // null, and only couponData is updated.
            if (view != null) {
                TextView textView = (TextView) view
                    .findViewById(R.id.item_count);
                if (count > 0) {
                    textView.setTextColor(getResources().getColorStateList(R.color.red_selector));
                } else {
                    textView
                        .setTextColor(getResources().getColorStateList(R.color.listitem_light_textcolor));
                }
                textView.setText(Integer.toString(count));
            }
        }

    }

    /**
     * Skips the request while an earlier one is still running, so quickly repeated resumes do not
     * stack tasks.
     */
    private void getCouponCount() {
        if (getCountTask == null
            || getCountTask.getStatus() == AsyncTask.Status.FINISHED) {
            getCountTask = new GetCountDataAsyncTask();
            String url = app.getEnv().getPpServerUrl()
                + "redpacket/count.xhtml?ver=2&type=" + couponType;
            String uk=this.getUk();
            String mk=this.getMk();
            // The ptag is built with 0 as its last argument, whereas the red-envelope list request
            // uses 1.
            url += "&uk="+uk+"&mk="+mk + "&pgid=" + pgid +"&ptag="+PageIds.getPtag(sourcePgid, prePgid, iPgid, 0);
            getCountTask.execute(url);
        }
    }
}
