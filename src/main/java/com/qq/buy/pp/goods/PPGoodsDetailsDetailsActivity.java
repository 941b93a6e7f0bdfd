/*
 * Shows an item's detail HTML in a WebView. init reads the item code, configures the WebView,
 * reads the latest saved address and starts one task. The task GETs the detail JSON and returns
 * data.detail, or an empty string on any failure. onPostExecute wraps that fragment in a small
 * page whose style stretches every image to full width and loads it; onDestroy cancels the task.
 */
package com.qq.buy.pp.goods;

import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.main.my.address.PPAddressDownloader;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.SysUtil;

import org.json.JSONObject;

/**
 * 拍拍商品详情---图片页
 *
 */
public class PPGoodsDetailsDetailsActivity extends SubActivity
{
	/** 商品编号 */
    private String itemCode = "";
    /**
     * Filled from the latest saved address when one exists; otherwise it stays empty.
     */
    private String reginId = "";
    
    private WebView webView;
    
    /** 异步加载图片数据 */
    private AsyncTask<String, String, String> goodsPicDetailsTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_details_details);
        init();
        initBackButton();
    }
    
    private void init()
    {
    	// Expects the launching intent to carry extras with the item code.
    	Bundle bundle = getIntent().getExtras();
        itemCode = bundle.getString("itemCode");
        webView = (WebView)findViewById(R.id.detailsWebView);
        
        // Wide viewport with overview mode fits the page to the screen width; zoom controls and
        // JavaScript are enabled.
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page load errors are shown as a short toast with the WebView's description.
        webView.setWebViewClient(new WebViewClient()
        { 
        	public void onReceivedError(WebView view, int errorCode, 
        	          String description, String failingUrl)
        	{
        	    Toast.makeText(PPGoodsDetailsDetailsActivity.this, description, Toast.LENGTH_SHORT).show();
        	}
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // A null result leaves reginId empty.
        PPAddressVo vo = PPAddressDownloader.getLatestAddress(this,getUk(), getMk(), pgid, false);
       
        if (vo != null)
        {
                reginId = vo.regionId;
        }
        
        goodsPicDetailsTask = new GoodsPicDetailsTask().execute();
    }
    
    
    @Override
    public void onDestroy()
    {
        // Cancelling stops a pending load from writing into the WebView after destroy.
        if (goodsPicDetailsTask != null)
        {
            goodsPicDetailsTask.cancel(true);
        }
        super.onDestroy();
    }
    
    /**
     * 图片列表异步任务
     *
     */
    private class GoodsPicDetailsTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
        	StringBuilder goodsPicsUrl = new StringBuilder();
        	goodsPicsUrl.append(app.getEnv().getPpServerUrl()).append("item/getDetail.xhtml").append("?");
        	goodsPicsUrl.append("ic=").append(itemCode);
        	goodsPicsUrl.append("&uk=").append(getUk());
        	goodsPicsUrl.append("&mk=").append(getMk());
        	goodsPicsUrl.append("&").append("pgid=").append(pgid);
        	goodsPicsUrl.append("&").append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));

        	
        	JSONObject jsonObj = HttpUtils.downloadJsonByGet(PPGoodsDetailsDetailsActivity.this, goodsPicsUrl.toString());
            if (jsonObj != null)
            {
            	// A missing errCode counts as 0 and so as success; a missing data object falls
            	// through to the empty string.
            	int errCode = jsonObj.optInt("errCode", 0);
            	if (errCode == 0)
				{						 
					 JSONObject dataJson =jsonObj.optJSONObject("data");
					 if( dataJson != null)
					 {
						 String detail = dataJson.optString("detail");
						 return detail;
					 }
                }
            }
            return "";
        }
        
        @Override
        protected void onPreExecute()
        {
        	// Without a network, a two-second toast is shown and the task is cancelled, so no
        	// dialog appears.
        	if(!SysUtil.isNetworkAvaliable(PPGoodsDetailsDetailsActivity.this))
        	{
        		showNetworkUnavailableToast(2000);
        		this.cancel(true);
        	}
        	else
        	{
                showDialog(0);
        	}
        }
        
        @Override
        public void onPostExecute(String detail)
        {
        	    // An empty detail still produces a valid, blank page. The style removes body
        	    // margins and scales images to the screen width.
        	    String htmlStr = "<html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" />" +
                                 "<meta charset=\"utf-8\" />" +
                                  "<meta content=\"width=device-width,target-densitydpi= device-dpi\" name=\"viewport\" />" +
                                  "<style>body { padding: 0; margin: 0;}" +
                                  "img {width: 100% }" +
                                  "</style></head><body>"
                                  +detail +
                                  "</body></html>";
                // Loaded with an empty base URL and no history URL.
                webView.loadDataWithBaseURL("", htmlStr, "text/html", "utf-8", null);
            // The dialog shown in onPreExecute is removed once the page is handed to the WebView.
            removeDialog(0);
        }
    }
}
