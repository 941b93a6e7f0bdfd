/*
 * Shows an item's picture-and-text details in a WebView. onCreate reads itemCode from the intent,
 * configures the WebView, takes the region of the latest saved address and starts
 * GoodsPicDetailsTask. The task requests JSON in the background and builds an HTML fragment with
 * one heading per detail section; onPostExecute rewrites every href so a tap raises a JavaScript
 * alert carrying the link, then loads the page. The chrome client intercepts those alerts and
 * linkToNative opens GoodsDetailsActivity for item links. onDestroy cancels the task.
 */
package com.qq.buy.goods;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.main.my.address.PPAddressDownloader;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.util.JsonResultVo;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * 商品详情图文详情页. <br> 
 *      
 */ 
public class GoodsDetailsDetailsActivity extends SubActivity {
    //webView
    private WebView webView;

    /**
     * Kept so onDestroy can cancel a request still in flight.
     */
    private AsyncTask<String, String, String> goodsPicDetailsTask;
    
    /**
     * Read in init with no null check on the extras, so the launching intent must carry an extras
     * bundle.
     */
    private String itemCode = "";
    
    /**
     * Region of the latest saved address, or empty when none exists; passed on as areaId when
     * opening a linked item.
     */
    private String reginId = "";
    
    /************************************************************************************************************************************************** 
     ********************************************************* public method. ************************************************************************* 
     **************************************************************************************************************************************************/
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_details_details);
        init();
        initBackButton();
    }
    
    /************************************************************************************************************************************************** 
     ********************************************************* private method. ************************************************************************* 
     **************************************************************************************************************************************************/
    
    /** 
     *  初始化页面数据. <br> 
     *      
     */ 
    private void init() {
        itemCode = getIntent().getExtras().getString("itemCode");
        webView = (WebView) findViewById(R.id.detailsWebView);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);  
        webView.getSettings().setSupportMultipleWindows(true);      
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        // Needed because the rewritten links run alert from their onclick handlers.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // Load errors are reported only as a short toast of the error description.
                Toast.makeText(GoodsDetailsDetailsActivity.this, description, Toast.LENGTH_SHORT).show();
            }
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        PPAddressVo mLatestAddresVo = PPAddressDownloader.getLatestAddress(this, getUk(), getMk(), pgid, false);
        reginId = mLatestAddresVo == null ? "" : mLatestAddresVo.regionId;
        // 拦截页面alert，把链接交给原生商品详情页打开
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    JsResult result) {
                
                // The alert message is the tapped link's href; a null message is confirmed without
                // navigating.
                if (message != null) {
                    try {
                        linkToNative(message);
                    } catch (Throwable e) {
                        // Confirming first releases the page's pending alert before the error
                        // propagates.
                        result.confirm();
                        throw e;
                    }

                }                
                result.confirm();
                // Returning true marks the alert handled, so the WebView shows no dialog of its
                // own.
                return true;
            }
        });
        
        goodsPicDetailsTask = new GoodsPicDetailsTask().execute();
    }
    
    private void linkToNative(String url) {
        // Whitespace is trimmed so prefix matching and the derived itemCode are not affected by
        // it.
        url = url.trim();

        // Only links containing the fixed item prefix open natively; the itemCode is what remains
        // after removing that prefix and ".html", e.g. prefix + "123.html" gives "123". Other
        // links do nothing.
        if (url.contains("http://item.buy.qq.com/item/")) {
            Intent intent = new Intent(GoodsDetailsDetailsActivity.this, GoodsDetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("itemCode", url.replace("http://item.buy.qq.com/item/", "").replace(".html", ""));// 商品ID
            bundle.putString("areaId", reginId);// 区域ID
            intent.putExtras(bundle);
            startActivity(intent);

        }
    }
    
    
    
    @Override
    public void onDestroy() {
        // cancel(true) interrupts the background request; onPostExecute then does not run.
        if (goodsPicDetailsTask != null){
            goodsPicDetailsTask.cancel(true);
        }
        super.onDestroy();
    }
    
    /** 
     *  asyncTask. <br> 
     */ 
    private class GoodsPicDetailsTask extends AsyncTask<String, String, String> {
        
        @Override
        protected String doInBackground(String... params) {
            //商品详情图请求地址
            StringBuilder goodsPicsUrl = new StringBuilder();
            // Request URL is the environment's server URL plus the item detail path, itemCode,
            // option 2, the uk and mk values, pgid and a ptag from PageIds.
            goodsPicsUrl.append(app.getEnv().getServerUrl())
                        .append("item/getItemPicDetail.xhtml")
                        .append("?itemCode=").append(itemCode)
                        .append("&option=2")
                        .append("&uk=").append(getUk())
                        .append("&mk=").append(getMk())
                        .append("&").append("pgid=").append(pgid)
                        .append("&").append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
           
            JsonResultVo resultVo = Util.returnForJson(GoodsDetailsDetailsActivity.this, goodsPicsUrl.toString());
            StringBuffer resultStr = new StringBuffer();
            // Any other result message leaves the HTML empty, giving a blank page.
            if ("success".equals(resultVo.getResultMsg())) {
                JSONObject responceObj = resultVo.getResultObj();
                JSONObject dataObj = responceObj.optJSONObject("data");
                JSONObject skuDetails = dataObj == null ? null : dataObj.optJSONObject("SkuPicDetailListPo");
                JSONArray viewSkuDetailPos = skuDetails == null ? null : skuDetails.optJSONArray("viewSkuDetailPo");
                // The loop stops at once when any level of the JSON is missing; the first seven
                // entries get a heading and later entries get none.
                for(int i=0; viewSkuDetailPos != null && i<viewSkuDetailPos.length(); i++){
                    if(i == 0){
                        resultStr.append("<h3>详情说明</h3>");
                    }else if(i == 1){
                        resultStr.append("<h3>规格参数</h3>");
                    }else if(i == 2){
                        resultStr.append("<h3>保修条款</h3>");
                    }else if(i == 3){
                        resultStr.append("<h3>包装清单</h3>");
                    }else if(i == 4){
                        resultStr.append("<h3>注意事项</h3>");
                    }else if(i == 5){
                        resultStr.append("<h3>使用方法</h3>");                        
                    }else if(i == 6){
                        resultStr.append("<h3>备注</h3>");
                    }
                    JSONObject viewSkuDetailPo = viewSkuDetailPos.optJSONObject(i);
                    String extr = "";
                    extr = viewSkuDetailPo.optString("skuDetailDesc", "");
                    // A missing or empty description is replaced by a fixed placeholder text.
                    if("".equals(extr)){
                        resultStr.append("暂无相关说明");
                    }else{                            
                        resultStr.append(extr);
                    }
                }
            }
            return resultStr.toString();
        }
       
        
        @Override
        protected void onPreExecute() {
            if (!SysUtil.isNetworkAvaliable(GoodsDetailsDetailsActivity.this)) {
                showNetworkUnavailableToast(2000);
                this.cancel(true);
            }
            else {
                showDialog(0);
            }
        }
        
        @Override
        public void onPostExecute(String result) {
            //webView加载需要替换所有的超连接
            String resultNew = result.replace("href", "onclick='alert(this.href);return false;' href");
            // The fragment is wrapped in html and body tags and loaded as UTF-8 HTML with an empty
            // base URL.
            webView.loadDataWithBaseURL("", "<html><body>" + resultNew + "</body></html>",
                    "text/html", "utf-8", null);
            try {
                // The exception from dismissing a dialog that is not showing is ignored.
                dismissDialog(0);
            }
            catch (Exception e) {
            }
        }
    } 
}
