/*
 * Shows the user's coupons of one type and one usage state, and lets the user act on each one.
 * onCreate reads the "idx" and "coupon_type" extras and quits for any type other than 2 or 4. It
 * then builds the list, maps idx to a state code in stateIndex, and starts GetCouponListAsyncTask.
 * The task queries redpacket/query.xhtml in the background with that type and state, parses the
 * reply into ShopCouponListResult, and appends the coupons to couponList, which CouponListAdapter
 * renders. Each row's button calls back into onClick, which opens a shop, the home screen or a
 * deal detail, depending on state and type.
 */
package com.qq.buy.pp.main.my;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.main.MainHomeActivity;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.shop.ShopActivity;
import com.qq.buy.util.DateFormatUtil;
import com.qq.buy.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
* 我的优惠券
*
*/
public class MyShopCouponListActivity extends SubActivity implements View.OnClickListener{
    private ListView mListView;
    private CouponListAdapter mAdapter;
    private Context ctx;
    private Resources res;
    /**
     * Kept so onDestroy can cancel a request that is still running.
     */
    private GetCouponListAsyncTask getCouponListAsyncTask=null;
    
    /** 优惠券类型，2为店铺优惠券，4为拍拍通用代金券*/
    private int couponType;
    
    /** 优惠券的信息List*/
    private List<ShopCouponListResult.ShopCoupon> couponList = new ArrayList<ShopCouponListResult.ShopCoupon>();
    
    @Override
    protected boolean isSupportMenu() {
        return false;
    }
    
    @Override
    protected boolean isSearchSupport() {
    	return true;
    }

    /**
     * 优惠券状态（请求参数state）：100-未使用，101-使用中，102-已使用，2-已过期
     */
    private int stateIndex = 0;
    /**
     * Page index from the intent: 0 to 3 select a state code in initStateIndex; any other value
     * leaves stateIndex at 0 and gives the generic title.
     */
    private int idx = 0;
    private static final int STATE_UNUSED = 100;
    private static final int STATE_USED = 102;
    private static final int STATE_IN_USING = 101;
    private static final int STATE_EXPIRE = 2;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.ctx = this;
		this.res = this.getResources();
		this.setContentView(R.layout.my_shop_coupon_list);
		Intent intent = this.getIntent();
		this.idx = intent.getIntExtra("idx",0);
		this.couponType = intent.getIntExtra("coupon_type",0);

		// Only shop coupons (2) and general vouchers (4) are handled; anything else, including the
		// default 0 when the extra is missing, closes the screen before any view or request is set
		// up.
		if (couponType != 2 && couponType != 4){
			this.finish();
			return;
		}

		// Order matters: setUpViews sets stateIndex, and the task puts it into the query URL, so
		// loading first would request state 0.
		setUpViews();
		initShopCouponList();
	}
	private void setUpViews(){
		this.initBackButton();
		mListView = (ListView)findViewById(R.id.listview);
		mAdapter = new CouponListAdapter();
		mListView.setAdapter(mAdapter);
		initStateIndex();
	}

	private void initShopCouponList(){
		// true is passed as showProgress to AsyncTaskWithProgress; the task runs once and its
		// results are appended to couponList, never replacing it.
		getCouponListAsyncTask = new GetCouponListAsyncTask(true);
        getCouponListAsyncTask.execute();
	}

	private void initStateIndex(){
		
		V2TopToolBar topbarv2 = (V2TopToolBar)findViewById(R.id.topbar);
		topbarv2.setTitle(getTitleByIndex(this.idx));

		// Example: idx 2 becomes state 102 (used) and idx 3 becomes 2 (expired); the default
		// leaves stateIndex at 0, which matches none of the state branches in getView and onClick.
		switch(this.idx){
		case 0:
			this.stateIndex = MyShopCouponListActivity.STATE_UNUSED;
			break;
		case 1:
			this.stateIndex = MyShopCouponListActivity.STATE_IN_USING;
			break;
		case 2:
			this.stateIndex = MyShopCouponListActivity.STATE_USED;
			break;
		case 3:
			this.stateIndex = MyShopCouponListActivity.STATE_EXPIRE;
			break;
		default:
			break;
		}
	}
	private String getTitleByIndex(int idx) {
		String str;
		switch (idx) {
		case 0:
		    str = "未使用";
			break;
		case 1:
		    str = "使用中";
			break;
		case 2:
		    str = "已使用";
			break;
		case 3:
		    str = "已过期";
			break;
		default:
		    // couponType has already been read in onCreate, so the fallback title follows the
		    // coupon type.
		    str = couponType == 2 ? "我的店铺优惠券" : "我的代金券";
			break;
		}
		return str;
	}

	@Override
	protected void onDestroy() {
		// Cancelling an unfinished task stops its onPostExecute from running, so it never updates
		// the adapter of a destroyed activity.
		if (getCouponListAsyncTask != null && getCouponListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			getCouponListAsyncTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.goBtn://去使用，或者详情
			// The tag's type depends on state: getView stores the shopId string for unused coupons
			// and the whole ShopCoupon for in-use or used ones, and expired rows never get this
			// listener, so the casts below match.
			Object obj = v.getTag();
			if (obj != null){
				if (this.stateIndex == MyShopCouponListActivity.STATE_UNUSED){
					if (couponType == 2){
						goShop((String)obj);
					}
					else if(couponType == 4){
						goHome();
					}
				}
				else{
					this.goDealDetail((ShopCouponListResult.ShopCoupon)obj);
				}
			}
			break;
		}
	}
	private void goHome(){
		Intent intent = new Intent();
		intent.setClass(this,MainHomeActivity.class);
		// CLEAR_TOP reuses an existing home activity and drops the activities above it; this
		// screen also finishes itself.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}
	private void goShop(String shopId){
		Intent intent = new Intent();
		intent.setClass(this,ShopActivity.class);
		Bundle data = new Bundle();
		data.putString("shop_id",shopId);
		intent.putExtras(data);
		startActivity(intent);
	}
	private void goDealDetail(ShopCouponListResult.ShopCoupon coupon){
		Intent intent = new Intent();
		intent.setClass(this,MyPPDealDetailActivity.class);
		Bundle b = new Bundle();
		b.putString("dealCode", coupon.dealCode);
		// Concatenating with "" turns sellerUin into a string whatever its declared type.
		b.putString("sellerUin",coupon.sellerUin+"");
		intent.putExtras(b);
		startActivity(intent);
	}
	class ViewHolder{
		TextView couponValueTv;
		TextView couponNameTv;
		TextView shopNameTv;
		TextView shopNameLableTv;
		TextView startUseTimeTv;
		TextView endUseTimeTv;
		TextView miniCostTv;
		Button goBtn;
	}
	/**
	 * Reads couponList directly, so a change to the list shows only after notifyDataSetChanged;
	 * item ids are always 0.
	 */
	class CouponListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return couponList.size();
        }

        @Override
        public Object getItem(int position) {
            return couponList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	ShopCouponListResult.ShopCoupon item = couponList.get(position);

            // Button text, amount colour and scope label are set only when a row is first
            // inflated, and recycled rows keep them; this is correct only while stateIndex and
            // couponType stay fixed, and nothing here changes them after onCreate.
            if (convertView == null) {
            	holder= new ViewHolder();

                convertView = LayoutInflater.from(ctx).inflate(R.layout.my_shop_coupon_list_item,null);

                holder.couponValueTv = (TextView) convertView.findViewById(R.id.couponValue);
                holder.couponNameTv = (TextView) convertView.findViewById(R.id.couponName);
                holder.shopNameLableTv = (TextView) convertView.findViewById(R.id.shopNameLabel);
                holder.shopNameTv = (TextView) convertView.findViewById(R.id.shopName);
                holder.startUseTimeTv = (TextView) convertView.findViewById(R.id.startUseTime);
                holder.endUseTimeTv = (TextView) convertView.findViewById(R.id.endUseTime);
                holder.miniCostTv = (TextView) convertView.findViewById(R.id.couponMinCost);
                holder.goBtn = (Button) convertView.findViewById(R.id.goBtn);
                
                //按状态设置按钮文字和金额颜色
                if (stateIndex == MyShopCouponListActivity.STATE_UNUSED){
                	holder.goBtn.setText(res.getText(R.string.go_use_immediate));
                	holder.couponValueTv.setTextColor(res.getColor(R.color.lightorange));
                }
                else if (stateIndex == MyShopCouponListActivity.STATE_IN_USING || stateIndex == MyShopCouponListActivity.STATE_USED){
                	holder.goBtn.setText(res.getText(R.string.goDealDetail));
                	holder.couponValueTv.setTextColor(res.getColor(R.color.lightblue));
                }
                else if (stateIndex == MyShopCouponListActivity.STATE_EXPIRE){
                	holder.goBtn.setVisibility(View.INVISIBLE);
                	holder.couponValueTv.setTextColor(res.getColor(R.color.label_light_light));
                }

                if (couponType == 2){
                	holder.shopNameLableTv.setText(R.string.shop_coupon_applicaton_scope);
                	holder.shopNameTv.setVisibility(View.VISIBLE);
                }
                else if (couponType == 4){
                	holder.shopNameLableTv.setText("拍拍通用");
                	holder.shopNameTv.setVisibility(View.GONE);
                }

                convertView.setTag(holder);
            }
            else {
            	holder = (ViewHolder) convertView.getTag();
            }

            // Amounts are stored in hundredths of a yuan, so the value is divided by 100 before
            // the 元 suffix is added; the minimum cost below is scaled the same way.
            String couponValue = item.couponValue / 100 + "元";
            SpannableString spannableString = new SpannableString(couponValue);

            holder.couponNameTv.setText(item.couponName);
            if (couponType == 2){
            	holder.shopNameTv.setText(item.shopName);
            }
            holder.startUseTimeTv.setText("起始"+DateFormatUtil.getTime(item.startUseTime, "yyyy-MM-dd HH:mm"));
            holder.endUseTimeTv.setText("截至"+DateFormatUtil.getTime(item.endUseTime, "yyyy-MM-dd HH:mm"));
            holder.miniCostTv.setText("每笔订单满"+item.couponMinCost/100+"元即可使用本券");
            
            TextAppearanceSpan span = null;
            if (stateIndex == MyShopCouponListActivity.STATE_UNUSED || stateIndex == MyShopCouponListActivity.STATE_IN_USING 
            		 || stateIndex == MyShopCouponListActivity.STATE_USED){
            	if (stateIndex == MyShopCouponListActivity.STATE_UNUSED){
            		// Unused coupons only need the shop id to open the shop; other states pass the
            		// full coupon, which goDealDetail needs for dealCode and sellerUin.
            		holder.goBtn.setTag(item.shopId);
            		span = new TextAppearanceSpan(ctx, R.style.MBigLightOrangeText);
            	}
            	else{
            		holder.goBtn.setTag(item);
            		span = new TextAppearanceSpan(ctx, R.style.MBigLightBlueText);
            	}
            	// The listener is set on every bind, but only for states that have a usable
            	// button.
            	holder.goBtn.setOnClickListener(MyShopCouponListActivity.this);
            }
            else if (stateIndex == MyShopCouponListActivity.STATE_EXPIRE){
            	span = new TextAppearanceSpan(ctx, R.style.MBigLightLightLabelText);
            }
            // The span covers only the last character, the 元 suffix; for "5元" (length 2) it spans
            // index 1 to 2 and styles the unit in the state's appearance.
            spannableString.setSpan(span,couponValue.length() - 1,couponValue.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            holder.couponValueTv.setText(spannableString);

            return convertView;
        }
    
	}

	class GetCouponListAsyncTask extends AsyncTaskWithProgress {
		
		public GetCouponListAsyncTask(boolean showProgress) {
			super(MyShopCouponListActivity.this, showProgress);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			
			StringBuilder url = new StringBuilder();
			// The query carries ver=2, the coupon type, the state code from initStateIndex, the
			// uk/mk values, and page-tracking pgid and ptag built from the inherited page ids.
			url.append(app.getEnv().getPpServerUrl()).append("redpacket/query.xhtml")
				.append("?ver=2&type=").append(couponType).append("&state=").append(stateIndex)
				.append("&uk=").append(getUk()).append("&mk=").append(getMk()).append("&")
				.append("pgid=").append(pgid).append("&")
				.append("ptag=").append(PageIds.getPtag(sourcePgid,prePgid,iPgid,0));
			ShopCouponListResult result = new ShopCouponListResult();
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(MyShopCouponListActivity.this,url.toString());
			result.setJsonObj(jsonObj);
			// A reply that fails to parse becomes null, and onPostExecute ignores it.
			if (!result.parseJsonObj()) {
				result = null;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Only a successful reply with at least one coupon changes the list; otherwise the
			// list stays as it was.
			if (result != null && result instanceof ShopCouponListResult) {
				ShopCouponListResult ret = (ShopCouponListResult) result;
				if (ret.isSucceed()) {
					List<ShopCouponListResult.ShopCoupon> tempPos = ret.shopCouponList;
					if (tempPos != null && tempPos.size() > 0) {
						couponList.addAll(tempPos);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
            // Removes managed dialog 0 whatever the outcome of the request.
            removeDialog(0);
		}
	}
}
