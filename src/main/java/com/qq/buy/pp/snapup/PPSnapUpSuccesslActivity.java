/*
 * Shows the result screen after a successful flash-sale order. It reads the seller, deal code and
 * return target from the intent extras, then fetches the deal's details in a background task and
 * fills in the receiver's address, a deal card and a row for each item. One button moves through
 * three states: it asks the user to wait before the data arrives, starts payment through the
 * inherited pay flow once details load, and after paySuccess returns to the activity named in
 * backClassName. goShare builds a plain-text share message from the loaded item name and pay
 * total.
 */
package com.qq.buy.pp.snapup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.IRemoteWorkerCallBack;
import com.qq.buy.common.IDestroy;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.model.CommonClickEventUtil;
import com.qq.buy.pp.main.my.QueryPPDealDetailResult;
import com.qq.buy.tenpay.C2CQQTenpayActivity;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class PPSnapUpSuccesslActivity extends C2CQQTenpayActivity implements IRemoteWorkerCallBack
{
    private GetDealDetailAsyncTask getDealDetailTask = null;
    private TextView addrNameTv;
    private TextView addrPhoneTv;
    private TextView addrInfoTv;
    private TextView tipsPayTv;
    private TextView failTitleTv;
    private LinearLayout cmdList;
    private Button goPayBtn;
    /**
     * 0 means details not loaded yet, 1 means details shown and payment allowed, 2 means paid and
     * the button returns to backClassName; goPay dispatches on this value.
     */
    private int buttonState = 0;

    private String dealCode = "";
    private long sellerUin = 0;
    /**
     * Item names joined with no separator and passed to the payment call as its description, e.g.
     * items "A" and "B" give "AB".
     */
    private String payDesc = "";
    private String backClassName = "";
    /**
     * Set by addDealCmdyView for every item, so it ends up holding the last item's name; used only
     * in the share text.
     */
    private String title = "";
    private String payTotal = "";
    private String content = "";
    private String downLoadUrl = "http://url.cn/4xdT71";
    private BitmapDrawable defaultDrawable;
    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
    /**
     * Objects destroyed in onDestroy; a set, so adding the image loader again on each recycle call
     * does not duplicate it.
     */
    private Set<IDestroy> needRecycleResource = new HashSet<IDestroy>();

    @Override
    protected boolean isSearchSupport() {
    	return false;
    }
    
    private ExecutorService executorService;
    
    /**
     * Stops any running executor work with shutdownNow; does nothing while executorService is
     * null.
     */
    private void clear(){
    	if(executorService != null)
    		executorService.shutdownNow();
    }

    private void recycleImage()
    {
        if (defaultDrawable != null)
        {
            Bitmap bitmap = defaultDrawable.getBitmap();
            // Skips bitmaps already recycled, then drops the reference so a later call does
            // nothing.
            if (bitmap.isRecycled() == false)
                bitmap.recycle();
            defaultDrawable = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Teardown order: the detail task, the default bitmap, the registered destroyables, the
        // executor, then the superclass.
        clearWorkTask(getDealDetailTask);
        recycleImage();
        recycle();
        clear();

        super.onDestroy();
    }

    private void recycle()
    {
        // The image loader is registered here so its destroy runs together with every other
        // registered resource.
        needRecycleResource.add(asyncImageLoader);
        for (IDestroy res : needRecycleResource)
        {
            res.destroy();
        }
    }

    private void asynloadImage(String imageHost, ImageView imageView)
    {
        // loadDrawable returns a cached drawable at once or null; in the second case the callback
        // sets the image later when it arrives, and ignores a null drawable.
        Drawable cachedImage = asyncImageLoader.loadDrawable(imageHost, imageView, new IImageLoadedCallBack()
        {
            @Override
            public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl)
            {
                if (imageDrawable != null)
                    imageView.setImageDrawable(imageDrawable);
            }
        });


        // Until the download finishes, the placeholder (defaultDrawable) is shown instead of the
        // cached image.
        if (cachedImage == null)
            imageView.setImageDrawable(defaultDrawable);
        else
            imageView.setImageDrawable(cachedImage);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Invalid extras close the activity before any view is created or request is made.
        if (!check())
        {
            finish();
        }
        else
        {
            setUpViews();
            setUpListeners();
            goWork();
        }
    }

    private void goWork()
    {
        // Clears any previous task and item rows so a rerun does not stack duplicate deal cards;
        // the "" argument is not read by doInBackground.
        clearWorkTask(getDealDetailTask);

        if (cmdList != null)
            cmdList.removeAllViews();

        getDealDetailTask = new GetDealDetailAsyncTask();
        getDealDetailTask.execute("");
    }

    public boolean check()
    {
        boolean ret = false;

        Intent intent = getIntent();
        if(intent != null){
        	Bundle bundle = intent.getExtras();
        	if(bundle!=null){
        		sellerUin = bundle.getLong("sellerUin", 0);
            	dealCode = bundle.getString("dealCode");
            	backClassName = bundle.getString("backClassName");            	
            	// All three must hold: seller above 10000 (10000 fails, 10001 passes), non-blank
            	// dealCode, and a backClassName that CommonClickEventUtil.isActivity accepts.
            	if(sellerUin > 10000 && StringUtils.isNotBlank(dealCode) && CommonClickEventUtil.isActivity(backClassName)){
            		ret = true;
            	}
        	}
        }
        return ret;
    }

    private void setUpViews()
    {
        setContentView(R.layout.snap_up_success);
        
        cmdList = (LinearLayout)findViewById(R.id.cmdyList);
        addrNameTv = (TextView)findViewById(R.id.addrNameTv);
        addrPhoneTv = (TextView)findViewById(R.id.addrPhoneTv);
        addrInfoTv = (TextView)findViewById(R.id.addrInfoTv);
        tipsPayTv = (TextView)findViewById(R.id.tipsPayTv);
        failTitleTv = (TextView)findViewById(R.id.failTitleTv);
        goPayBtn = (Button)findViewById(R.id.goPayBtn);
        // Stays hidden until handleDealDetial has shown the deal details.
        goPayBtn.setVisibility(View.INVISIBLE);
    }

    private void setUpListeners()
    {
        initBackButton();
    }
    
	public void goPay(View v){
		if(buttonState == 2){
			CommonClickEventUtil.goActivity(this, backClassName, "");
			this.finish();			
		}else if(buttonState ==1){
			// Calls the inherited three-argument pay overload; its result arrives later through
			// paySuccess.
			goPay(sellerUin, dealCode, payDesc);
		}else{
			errTips("请稍候，数据正在初使化！");
		}
	}

	public void goShare(View v){        
        //构建分享意图
		content = "我在拍拍安卓版仅用"+payTotal+"就秒杀到了 "+title+"，大家也可以来试试哦，下载地址: " + downLoadUrl;
		// payTotal and title are filled only once details load, so sharing earlier sends their
		// initial values.
		Intent intent=new Intent(android.content.Intent.ACTION_SEND); 
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(Intent.createChooser(intent, "分享到"));
	}
    
    /**
     * A null detail leaves buttonState at 0 and the pay button hidden.
     */
    private void handleDealDetial(QueryPPDealDetailResult.DealDetailInfo dealDetailInfo)
    {
        if (dealDetailInfo != null)
        {
            addrNameTv.setText(dealDetailInfo.receiverName);
            addrPhoneTv.setText(dealDetailInfo.receiverMobile);
            addrInfoTv.setText(dealDetailInfo.receiverAddress);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The negative 1dp top margin is applied to each item row, so each row overlaps the
            // one above by 1dp.
            lp.setMargins(0, Util.dip2px(this, -1), 0, 0);

            // Inflated against cmdList so it gets that parent's layout params, but not attached
            // until the explicit addView below.
            LinearLayout dealInfo = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.deal_list_item_snap, cmdList, false);
            dealInfo.setOrientation(LinearLayout.VERTICAL);
            dealInfo.findViewById(R.id.imageGo).setVisibility(View.GONE);

                ((TextView) dealInfo.findViewById(R.id.dlDealId)).setText("订单号 : " + dealDetailInfo.dealCode);
                ((TextView) dealInfo.findViewById(R.id.totalFeeTv)).setText(Util.getCurrency(dealDetailInfo.dealPayFeeTotal));
                ((TextView) dealInfo.findViewById(R.id.dlDealGenTime)).setText(dealDetailInfo.createTime + " 下单");
                LinearLayout ll = (LinearLayout) dealInfo.findViewById(R.id.dlItemList);
                cmdList.addView(dealInfo);
            
            int dealCmdyNum = dealDetailInfo.itemList.size();
            for(int i = 0; i < dealCmdyNum; i++)
            {
                QueryPPDealDetailResult.DealCmdyInfo dealCmdyInfo = dealDetailInfo.itemList.get(i);
                if(dealCmdyInfo != null)
                {
                	// Adds a 1px separator before each item except the first, assuming the item
                	// list starts empty; three items give two separators.
                	if (ll.getChildCount() > 0) {
        				ImageView iv = new ImageView(this);
        				LinearLayout.LayoutParams lpline = new LinearLayout.LayoutParams(
        						LinearLayout.LayoutParams.FILL_PARENT, 1);
        				lpline.setMargins(0, 0, 0, 0);
        				iv.setLayoutParams(lpline);
        				iv.setBackgroundColor(getResources().getColor(R.color.act_bg));
        				ll.addView(iv);
        			}
                    RelativeLayout cmdyView = addDealCmdyView(dealCmdyInfo);
                    ll.addView(cmdyView, lp);
                }
            }

            // HTML markup shows the amount and the time tip in red; the surrounding text comes
            // from string resources.
            String source = getText(R.string.snap_up_success_pre_tips).toString()+"金额:<font color='#ff0000'><strong>"+
            								Util.getCurrency(dealDetailInfo.dealPayFeeTotal)+"</strong></font>，<font color='#ff0000'>"+
            								getText(R.string.snap_up_success_time_tips).toString()+"</font>"+
            								getText(R.string.snap_up_success_suf_tips).toString();
			
			tipsPayTv.setText(Html.fromHtml(source));
			// Stored for the share message built in goShare.
			payTotal = Util.getCurrency(dealDetailInfo.dealPayFeeTotal);
			
			// Payment is enabled only after the details have rendered.
			buttonState = 1;
			goPayBtn.setVisibility(View.VISIBLE);
        }
    }

    RelativeLayout addDealCmdyView(QueryPPDealDetailResult.DealCmdyInfo dealCmdyInfo)
    {

        // Inflated with no parent; its layout params come from the lp passed to addView in
        // handleDealDetial.
        RelativeLayout dealCmdyView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.deal_detail_trade, null);
        ImageView cmdyImage = (ImageView) dealCmdyView.findViewById(R.id.dlTradeImg);
        TextView cmdyTitleTv = (TextView) dealCmdyView.findViewById(R.id.dlTradeTitle);
		TextView cmdyAttrDescTv = (TextView) dealCmdyView.findViewById(R.id.cmdy_desc);
        TextView cmdyNumTv = (TextView) dealCmdyView.findViewById(R.id.dlTradeNum);
        TextView cmdyPriceTv = (TextView) dealCmdyView.findViewById(R.id.dlTradePrice);

        dealCmdyView.findViewById(R.id.arrayImgBtn).setVisibility(View.GONE);

        asynloadImage(dealCmdyInfo.itemPic80, cmdyImage);

		if (!StringUtils.isEmpty(dealCmdyInfo.stockAttr))
			cmdyAttrDescTv.setText(dealCmdyInfo.stockAttr);
		else
			cmdyAttrDescTv.setText(R.string.stock_attr_empty);            
		// Concatenates rather than replaces, unlike title, so payDesc covers every item while
		// title keeps only the last one.
		payDesc += dealCmdyInfo.itemName;
		title = dealCmdyInfo.itemName;
        cmdyTitleTv.setText(dealCmdyInfo.itemName);
        // Appending "" turns the int into text; passing the bare int would call the setText
        // overload that takes a resource id.
        cmdyNumTv.setText(dealCmdyInfo.itemDealCount+"");
        cmdyPriceTv.setText(Util.getCurrency(dealCmdyInfo.itemDealPrice));

        return dealCmdyView;
    }
    
	/**
	 * Callback from the pay flow: shows the success message and title, and switches the button to
	 * its return mode (state 2). It always reports true.
	 */
	@Override
	public boolean paySuccess(String statueCode, String info, String result) {
		String source = "<font color='#ff0000'>"+
						getText(R.string.snap_up_success_msg).toString()+
						"</font>";		
		
		tipsPayTv.setText(Html.fromHtml(source));
		
		failTitleTv.setText(getText(R.string.paySuccessTitle));
		
		buttonState = 2;
		goPayBtn.setText(getText(R.string.snap_up_main_btn));
		
		return true;
	}
    
    private class GetDealDetailAsyncTask extends AsyncTask<String, Integer, QueryPPDealDetailResult>
    {
        @Override
        protected void onPreExecute()
        {
            // Without a network it shows a 2000 ms toast and cancels. A cancelled task does not
            // run onPostExecute, so the progress dialog is neither shown nor dismissed.
            if (!SysUtil.isNetworkAvaliable(PPSnapUpSuccesslActivity.this))
            {
                showNetworkUnavailableToast(2000);
                cancel(true);
            }
            else
            {
                // Dialog id 0 is dismissed in onPostExecute.
                showDialog(0);
                super.onPreExecute();
            }
        }

        @Override
        protected QueryPPDealDetailResult doInBackground(String... params)
        {
            StringBuilder dealDetailUrl = new StringBuilder();
            // The query values are appended as they are, without URL encoding; the uk, mk and
            // page-tracking values come from the base activity.
            dealDetailUrl.append(app.getEnv().getPpServerUrl())
            	.append("deal/dealInfoQuery.xhtml")
                .append("?sellerUin=").append(sellerUin)
                .append("&dealCode=").append(dealCode)
                .append("&listItem=").append("1")
                .append("&uk=").append(getUk())
                .append("&mk=").append(getMk())
				.append("&").append("pgid=").append(pgid)
				.append("&").append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));  	

            QueryPPDealDetailResult result = new QueryPPDealDetailResult();
            JSONObject jsonObj = HttpUtils.downloadJsonByGet(PPSnapUpSuccesslActivity.this, dealDetailUrl.toString());
            result.setJsonObj(jsonObj);
            // A response that fails to parse becomes null, so onPostExecute skips rendering.
            if (!result.parseJsonObj())
                result = null;
            return result;
        }

        @Override
        protected void onPostExecute(QueryPPDealDetailResult result)
        {
            super.onPostExecute(result);
            // A null or unsuccessful result leaves the screen in state 0 with the pay button
            // hidden.
            if (result != null)
            {
                if (result.isSucceed())
                    handleDealDetial(result.dealDetailInfo);
            }

            // dismissDialog throws if no dialog with that id was shown; the exception is swallowed
            // so a missing dialog cannot crash the screen.
            try
            {
                dismissDialog(0);
            }
            catch(Exception e)
            {
            }
        }
    }
}
