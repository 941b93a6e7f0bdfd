package com.qq.buy.pp.goods;

import android.content.Intent;
import android.os.Bundle;

import com.qq.buy.R;
import com.qq.buy.util.Util;

/**
 * 拼拼商品详情页（pgid 96）。extra "itemCode" 为商品编码，编码无效时页面直接关闭。
 * 商品信息、库存、购买等逻辑都在 PPGoodsSubActivity 中，PPSnapGoodsDetailsActivity 继承本类。
 */
public class PPGoodsDetailActivity extends PPGoodsSubActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_goods_detail_layout);
		context = this;
		initBackButton();
		initClear();
		if (!initParam(getIntent())) {
			finish();
			return;
		}
		// provinceId must be set before initGoodsInfo hands it to the sku view.
		initProvinceId();
		initGoodsInfo();
	}

	@Override
	protected boolean initParam(Intent intent) {
		if (intent == null)
			return false;
		String code = intent.getStringExtra("itemCode");
		// 验证商品编码
		if (!Util.isItemCode(code))
			return false;
		itemCode = code.trim();
		return true;
	}
}
