/*
 * Final screen after an order is placed. It reads the item name, item count and order result from
 * the intent extras, then shows the order number and one item line. For any pay type other than
 * "OFF_LINE", it starts the inherited goPay flow straight away. When the inherited payment flow
 * calls paySuccess, the title and tip text change to the success wording. The two buttons lead to
 * the home screen or to the order detail screen, and both close this screen.
 */
package com.qq.buy.pp.deal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.main.MainHomeActivity;
import com.qq.buy.pp.main.my.MyPPDealDetailActivity;
import com.qq.buy.tenpay.C2CQQTenpayActivity;

/**
 * 支付操作完成后，最终确认界面
 * 
 */
public class PPDealFinalConfirmActivity extends C2CQQTenpayActivity implements View.OnClickListener {

    private TextView dealTitleTv;
    private LinearLayout dealCmdysLL;
    private TextView payFinalTips;
    private TextView dealTipsTitle;

    private Button goHomeBtn;
    private Button goDealDetailBtn;
    private String itemName = "";
    private int itemNum;
    private MakePPDealResult.PPDealResult result;
    private long sellerUin;
    private String dealCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_final_confirm);
        initBackButton();
        // If the extras are missing, the layout stays empty and no payment starts, but the back
        // button still works.
        if (check()) {
            sellerUin = result.sellerUin;
            dealCode = result.dealCode;
            setUpViews();
            addDealView(result);
            // The order views are filled before payment starts. Offline-pay orders stay on this
            // screen and never call goPay.
            if (!result.dealPayType.equals("OFF_LINE")) {
                goPay(sellerUin, dealCode, itemName); // 去财付通支付
                ActivityStack.getInstance().finish();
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

    /**
     * Succeeds only when the extras hold a PPDealResult under "PAY_FINAL_DEAL". itemName may be
     * null, and itemNum defaults to 0.
     */
    private boolean check() {
        boolean ret = false;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                this.itemName = bundle.getString("itemName");
                this.itemNum = bundle.getInt("itemNum", 0);
                this.result = (MakePPDealResult.PPDealResult) bundle.getSerializable("PAY_FINAL_DEAL");
                if (result != null)
                    ret = true;
            }
        }
        return ret;
    }

    private void setUpViews() {
        dealTitleTv = (TextView) findViewById(R.id.dealTitleTv);
        dealCmdysLL = (LinearLayout) findViewById(R.id.dealCmdysLL);
        payFinalTips = (TextView) findViewById(R.id.dealFinalTips);
        dealTipsTitle = (TextView) findViewById(R.id.dealTipsTitle);
        goHomeBtn = (Button) findViewById(R.id.goHomeBtn);
        goDealDetailBtn = (Button) findViewById(R.id.goDealDetailBtn);
        payFinalTips.setText(R.string.thanksYouTips);
        goHomeBtn.setOnClickListener(this);
        goDealDetailBtn.setOnClickListener(this);
    }

    private void addDealView(MakePPDealResult.PPDealResult deal) {
        dealTitleTv.setText("订单号: " + deal.dealCode);
        addDealCmdyView(dealCmdysLL, this.itemName, itemNum);
    }

    private void addDealCmdyView(LinearLayout view, String itemName, int itemNum) {
        // The view is inflated with a null root, so layout parameters from the XML root are
        // ignored and addView applies the container's defaults.
        TextView cmdyTitleTv = (TextView) LayoutInflater.from(this).inflate(R.layout.deal_item_title_text, null,
                false);
        cmdyTitleTv.setText(itemName);
        view.addView(cmdyTitleTv);
        View v = LayoutInflater.from(this).inflate(R.layout.deal_item_shipinfo, null, false);
        TextView cmdyNumTv = (TextView) v.findViewById(R.id.cmdyNumTv);
        // The totalNum resource is used as a format string with itemNum as its only argument.
        cmdyNumTv.setText(String.format(getText(R.string.totalNum).toString(), itemNum));
        TextView cmdyShipTv = (TextView) v.findViewById(R.id.cmdyShipTv);
        // The shipping line in this row is hidden, so only the item count is shown.
        cmdyShipTv.setVisibility(View.GONE);
        view.addView(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean paySuccess(String statueCode, String info, String result) {
        dealTipsTitle.setText(getText(R.string.paySuccessTitle));
        payFinalTips.setText(getText(R.string.paySuccessTips));
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goHomeBtn:
                goHome();
                break;
            case R.id.goDealDetailBtn:
                goDealDetail();
                break;
        }
    }

    private void goHome() {
        Intent intent = new Intent();
        intent.setClass(this, MainHomeActivity.class);
        // CLEAR_TOP removes any activities above an existing home activity in the task, rather
        // than adding a new home activity on top of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        finish();
    }

    private void goDealDetail() {
        if (result != null) {
            Intent intent = new Intent();
            intent.setClass(this, MyPPDealDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("dealCode", result.dealCode);
            // sellerUin is a long here, but it is passed as a string extra, so the detail screen
            // must read it as a string.
            bundle.putString("sellerUin", String.valueOf(result.sellerUin));
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }
}
