/*
 * Shows the outcome of placing a cart order, driven entirely by Intent extras. The "pp_make_order"
 * extra decides whether a partial-failure notice appears and where the back button leads; that
 * choice is stored in the button's tag and read back in onClick. A "tenpay_result" extra picks a
 * promotion heading and a payment toast. A non-empty "pp_make_order_presents" list is appended to
 * the tips text. Clicking back restarts the chosen screen with FLAG_ACTIVITY_CLEAR_TOP and closes
 * this one.
 */
package com.qq.buy.pp.dealfromcart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.main.MainMyActivity;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.cart.PPCartActivity;
import com.qq.buy.util.Util;

import java.util.ArrayList;
import java.util.Map;

public class PPCartMakeOrderResultActivity extends SubActivity implements View.OnClickListener{
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp_cart_deal_result);
        Button btn = (Button)findViewById(R.id.to_back);
        btn.setOnClickListener(this);
        
        Intent intent = getIntent();
        if (intent != null) {
            String tenpayResult = intent.getStringExtra("tenpay_result");
            
            String makeOrderResult = intent.getStringExtra("pp_make_order");
            if("order_partly_fail".equals(makeOrderResult)){
            	View view = findViewById(R.id.make_order_partly_fail);
            	view.setVisibility(View.VISIBLE);
            	// The tag is the only state onClick uses: any non-null tag returns to the cart,
            	// while null returns to the "my" home page.
            	btn.setTag(Boolean.FALSE);//Boolean.FALSE标示返回到购物车
            	btn.setText("回购物车");
            }else{
            	btn.setTag(null);
            	btn.setText("返回");
            }
            ArrayList<String> giftList = intent.getStringArrayListExtra("pp_make_order_presents");
            String dealFinaltTitle = "";
            // With no "tenpay_result" extra the heading stays empty, so no toast is shown and any
            // gift text goes under the unchanged title.
            if (tenpayResult != null) {
                // Only "1" counts as paid. It is re-encoded as "pay_result=0", which
                // tenpayCallback reads as success; any other value becomes "pay_result=1" and
                // shows the failure toast.
                if ("1".equals(tenpayResult)) {
                    dealFinaltTitle = "\n\n    恭喜您已成功参与以下促销活动";
                    tenpayCallback("0", "pay_result=0");
                }else{
                    dealFinaltTitle = "\n\n    机会有限，现在支付即可成功参与以下促销活动";
                    tenpayCallback("0", "pay_result=1");
                }
            }
            // The gift text is added only for a non-empty list. Each gift is named on its own
            // line, followed by a blank line and the tip.
            if (giftList != null && giftList.size() > 0) {
                TextView finalTitle = (TextView) findViewById(R.id.dealTipsTitle);
                finalTitle.setText(finalTitle.getText() + dealFinaltTitle);
                TextView finalGiftTip = (TextView)findViewById(R.id.dealFinalTips);
                StringBuilder sb = new StringBuilder();
                for (String gift : giftList) {
                    sb.append("    ").append(gift).append("\n");
                }
                // Example: gifts ["A","B"] with existing tip text T gives "    A\n    B\n\nT".
                sb.append("\n").append(finalGiftTip.getText());
                finalGiftTip.setText(sb.toString());
            }
        }
    }

    @Override
    protected boolean isSupportMenu() {
        return false;
    }

    @Override
    protected boolean isSearchSupport() {
        return false;
    }

    public void onClick (View view) {
    	Intent intent = null;
        switch(view.getId()) {
            case R.id.to_back: {
            	 Object tag = view.getTag();
            	 if(tag == null){//null标示到"我的拍拍"主页
            		 intent = new Intent(this, MainMyActivity.class);
            	 }else{
            		 intent = new Intent(this, PPCartActivity.class);
            	 }
                // CLEAR_TOP drops any activities stacked above an existing instance of the target,
                // so returning does not pile new screens on the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * Shows a toast only when msg is "0". Result is parsed as key=value text, and only pay_result
     * equal to "0" counts as success. Example: "pay_result=1" yields "1", so the failure toast is
     * shown.
     */
    private void tenpayCallback(String msg, String result) {
        if ("0".equals(msg)) {
            Map<String, String> params = Util.decodeKeyValue(result);
            if ("0".equals(params.get("pay_result"))) {
                showToast("支付成功");
            } else {
                showToast("支付失败");
            }
        }
    }
}
