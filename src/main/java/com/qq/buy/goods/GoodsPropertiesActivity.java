/*
 * Shows a product's attribute list. It reads serialized SPU and SKU objects from the launching
 * intent, splits their pipe-separated description strings, and adds one black text row per entry
 * to a vertical container. A smaller footer naming the SKU's cooperator comes last. When the SPU
 * extra is absent, only the empty layout is shown.
 */
package com.qq.buy.goods;

import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.goods.po.SkuPo;
import com.qq.buy.goods.po.SpuPo;
import com.qq.buy.main.SubActivity;

public class GoodsPropertiesActivity extends SubActivity {
	
	private LinearLayout propertiesL;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.goods_details_properties);
		init();
        initBackButton();
	}

	private void init(){
		propertiesL = (LinearLayout)findViewById(R.id.propertiesL);
		// Both extras are read through getExtras(), so the activity expects a launching bundle
		// carrying the keys detailsSpu and detailsSku.
		SpuPo spuPo = (SpuPo) getIntent().getExtras().getSerializable("detailsSpu");
		SkuPo skuPo = (SkuPo) getIntent().getExtras().getSerializable("detailsSku");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if(null != spuPo){
			// split takes a regex, so the pipe is escaped. For example "Color:red|Size:L" gives
			// two rows, shown as "Color：red" and "Size：L" once ASCII colons become full-width and
			// the text is parsed as HTML.
			String[] keyAttrDesc = spuPo.getKeyAttrDesc().split("\\|");
			for(int i=0;i<keyAttrDesc.length;i++){
				TextView tv = new TextView(this);
				tv.setLayoutParams(lp);
				tv.setTextColor(getResources().getColor(R.color.black));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
				tv.setText(Html.fromHtml(keyAttrDesc[i].replaceAll(":", "：")));
				propertiesL.addView(tv);
			}
			String[] categoryAttrDesc = skuPo.categoryAttrDesc.split("\\|");
			for(int i=0;i<categoryAttrDesc.length;i++){
				TextView tv = new TextView(this);
				tv.setLayoutParams(lp);
				tv.setTextColor(getResources().getColor(R.color.black));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
				tv.setText(Html.fromHtml(categoryAttrDesc[i].replaceAll(":", "：")));
				propertiesL.addView(tv);
			}
			TextView tv = new TextView(this);
			tv.setLayoutParams(lp);
			tv.setTextColor(getResources().getColor(R.color.black));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
			tv.setText("\n*本商品及服务由"+skuPo.cooperatorName+"提供");
			propertiesL.addView(tv);
		}
	}
}
