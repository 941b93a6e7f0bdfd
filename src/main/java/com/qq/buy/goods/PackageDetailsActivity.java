/*
 * Shows details for a product sold as part of a bundle. onCreate validates the intent's item code,
 * then starts background tasks for details and small pictures; the details result later starts a
 * good-rate task. The title shows both the standalone price and the bundle price passed in by the
 * caller. The inherited recommendation, refresh and collocation hooks are overridden to do
 * nothing, and onDestroy hands all three tasks to the base cleanup helper.
 */
package com.qq.buy.goods;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.qq.buy.R;
import com.qq.buy.goods.json.CollocationJsonResult;
import com.qq.buy.goods.json.GoodsDetailsJsonResult;
import com.qq.buy.goods.json.GoodsGoodRateJsonResult;
import com.qq.buy.goods.json.GoodsPicsJsonResult;
import com.qq.buy.goods.po.GoodConstant;
import com.qq.buy.util.Util;

import java.util.List;

/**
 * 搭配商品详情页面
 *
 */
public class PackageDetailsActivity extends GoodsSubActivity {

	private AsyncTask<String, Integer, GoodsDetailsJsonResult> goodsDetailsTask;

	private AsyncTask<String, Integer, GoodsPicsJsonResult> goodsSmallPicsTask;
	private AsyncTask<String, Integer, GoodsGoodRateJsonResult> goodsGoodRateTask;
	
	/**
	 * Bundle price taken from the intent extra collocationPrice, defaulting to 0 when absent.
	 */
	private long collocationPrice = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.package_details_layout);
	    context = this;
        initBackButton();
        initClear();
        // A missing bundle or invalid item code closes the activity before any task starts.
        if(false == initParam(getIntent())){
            this.finish();            
        }else{
            setPicQuality();
            initGoodsInfo();
        }
    }
	
	@Override
	protected boolean initParam(Intent intent) {
	    if(null != intent){
            Bundle bundle = intent.getExtras();
            if(null != bundle){
                itemCode = bundle.getString( "itemCode" );
                collocationPrice = bundle.getLong("collocationPrice", 0);
            }else{
                return false;
            }
        }else{
            return false;
        }
        // Once the code is validated and trimmed, prefixItemCode is its first 20 characters and
        // skuId16 its last 12. For a 32-character code these are indexes 0–19 and 20–31.
        if( Util.isItemCode( itemCode ) ){
            itemCode = itemCode.trim();
            initAreaId();
            prefixItemCode = itemCode.substring( 0, 20 );
            skuId16 = itemCode.substring( itemCode.length()-12, itemCode.length() );
        }else{
            return false;
        }
        return true;
    }

    /**
     * 商品详细信息
     */
	@Override
	protected void initGoodsInfo(){
		tShowBar = (TShowBar) findViewById(R.id.tShowBar);
		goodsDetailsTitle = (GoodsDetailsTitle) findViewById(R.id.goodsDetailsTitle);
		goodsDetailsAction = (GoodsDetailsAction) findViewById(R.id.goodsDetailsAction);
		super.initViews();
		goodsDetailsTask = new GoodsDetailsTask().execute();
		goodsSmallPicsTask = new GoodsSmallPicsTask().execute();
	}


	@Override
	protected void goodsDetailsHandler( GoodsDetailsJsonResult result ){
		// A null result leaves spuPo and currentViewSkuPo at their earlier values.
		if( null != result ){
			spuPo = result.spuPo;
			currentViewSkuPo = result.currentViewSkuPo;
		}
		if(null != currentViewSkuPo){
			String title = currentViewSkuPo.title;
			String p = null;
			// The price comes from the first stock entry only when existStock passes; otherwise
			// null is passed to getCurrency.
			if(GoodConstant.existStock(currentViewSkuPo)){
				p = currentViewSkuPo.stocks.get(0).price;
			}
			p = Util.getCurrency(p);
			// The long bundle price is narrowed to int before formatting.
			goodsDetailsTitle.setSkuInfo(title, "单卖价：", p, "搭配价：", Util.getCurrency((int)collocationPrice), false);
			
			goodsDetailsAction.setProperties(spuPo);
	
			// The good-rate task starts only after a SKU is known, so its field may still be null
			// when onDestroy runs clearTask.
			goodsGoodRateTask = new GoodsGoodRateTask().execute();
		}
	}

    @Override
	protected void setRecomList( List<RecommendationVo> recomList, View.OnClickListener listener ){
    }

    @Override
    protected void goodsDetailsRefreshHandler( GoodsDetailsJsonResult rlt ){
        //no refresh for now
    }
    
    @Override
    protected void getRecommendation(String qq_item_code, String view_sku_id, String area_id) {
    }
    
	/**
	 * 任务销毁
	 */
	@Override
	public void onDestroy(){
		clearTask();
		super.onDestroy();
	}

	private void clearTask(){
		clearWorkTask( goodsDetailsTask );
		
		clearWorkTask( goodsSmallPicsTask );
		clearWorkTask( goodsGoodRateTask );
	}


	@Override
	protected void goodsCollocationHandler(CollocationJsonResult rlt) {
		
	}
}
