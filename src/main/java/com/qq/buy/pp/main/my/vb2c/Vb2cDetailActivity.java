/*
 * Shows the details of one vb2c order fetched from the server, and lets the user pay for it or go
 * back to recharging. onCreate continues only when the start intent carries a non-empty dealCode.
 * goWork then runs GetDealDetailAsyncTask, which fills a Vb2cDealInfo that handleDealDetial
 * renders, and a null result offers a retry. The pay button's tag holds the loaded dealState: go()
 * either runs GetTokenAsyncTask to obtain a Tenpay token and call goTenpay, or opens
 * SubChargeActivity. Payment callbacks and returning activity results call goWork again, and
 * onDestroy cancels both task fields.
 */
package com.qq.buy.pp.main.my.vb2c;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.recharge.SubChargeActivity;
import com.qq.buy.tenpay.QQTenpayActivity;
import com.qq.buy.util.DateFormatUtil;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import org.json.JSONObject;

/**
 * goTenpay, tenpayCallBack, initBackButton, the dialog helpers, app, pgid and getUk/getMk are used
 * unqualified, so they come from QQTenpayActivity or its ancestors.
 */
public class Vb2cDetailActivity extends QQTenpayActivity implements View.OnClickListener {
    private TextView dealCodeTv; //订单号
    private TextView dealGenDateTv; //下单时间
    private TextView dealStatusTv; //订单状态
    private TextView dealPayPriceTv; //支付金额
    private TextView payAccountTv; //充值帐号
    private TextView dealNameTv; //充值类型

    /**
     * For non-mobile deals this label is switched to the commodity-count text and dealPriceTv
     * shows num instead of fee.
     */
    private TextView dealPriceLabelTv;
    private TextView dealPriceTv;

    private TextView dealProviderTv; //提供商
    private TextView dealProviderPhoneTv; //服务热线
    private TextView dealProviderDealTv; //维权订单号
    private TextView vb2cPayNoticeTv;
    private Button gopayBtn;


    /**
     * Set once by initParams; it is sent as dealId in both request URLs and shown as the order
     * number.
     */
    private String dealCode = "";
    /**
     * Copied from the last rendered detail and read by go() to pick the recharge tab; it stays 0
     * until a detail load succeeds.
     */
    private long dealType = 0l;


    /**
     * Kept so a new start can cancel an unfinished earlier task, and so onDestroy can cancel both.
     */
    private GetDealDetailAsyncTask getDealDetailTask = null;
    private GetTokenAsyncTask getTokenTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vb2c_deal_detail_layout);

        // Without a dealCode the views are never bound, no listener is set and no request runs, so
        // the screen shows only the inflated layout.
        if(initParams()) {
            setUpViews();
            setUpListeners();
            goWork();
        }
    }

    /**
     * 设置view
     */
    private void setUpViews() {
        dealCodeTv = (TextView) findViewById(R.id.dealCode);
        dealGenDateTv = (TextView) findViewById(R.id.dealGenDate);
        dealStatusTv = (TextView) findViewById(R.id.dealStatus);
        dealPayPriceTv = (TextView) findViewById(R.id.dealPayPrice);
        payAccountTv = (TextView) findViewById(R.id.payAccount);
        dealNameTv = (TextView) findViewById(R.id.dealName);
        dealPriceLabelTv = (TextView) findViewById(R.id.dealPriceLabel);
        dealPriceTv = (TextView) findViewById(R.id.dealPrice);

        dealProviderTv = (TextView) findViewById(R.id.dealProvider);
        dealProviderPhoneTv = (TextView) findViewById(R.id.dealProviderPhone);
        dealProviderDealTv = (TextView) findViewById(R.id.dealProviderDeal);
        vb2cPayNoticeTv = (TextView) findViewById(R.id.vb2cPayNoticeTv);
        gopayBtn = (Button) findViewById(R.id.gopayBtn);
    }

    /**
     * 设置监听器
     */
    private void setUpListeners() {
        initBackButton();
        gopayBtn.setOnClickListener(this);
    }

    /**
     * 初始化参数
     */
    private boolean initParams() {
        boolean canOpen = false;

        Intent startIntent = getIntent();
        if(startIntent != null) {
            Bundle paramBundle = startIntent.getExtras();
            if(paramBundle != null) {
                dealCode = paramBundle.getString("dealCode");
                // canOpen becomes true only for a non-empty dealCode found in the extras bundle.
                if(!StringUtils.isEmpty(dealCode)) {
                    canOpen = true;
                }
            }
        }


        return canOpen;
    }

    /**
     * 启动后台任务
     */
    private void goWork() {
        // Cancels any unfinished detail request first, so a retry or a refresh after payment does
        // not leave two tasks writing to the same views.
        clearWorkTask(getDealDetailTask);
        getDealDetailTask = new GetDealDetailAsyncTask();
        // The string argument is ignored by doInBackground.
        getDealDetailTask.execute("");
    }

    /**
     * 处理结果
     */
    private void handleDealDetial(Vb2cDealInfo info) {
        if(info != null) {
            dealCodeTv.setText(dealCode);
            // dealGenTime is in seconds and is multiplied by 1000 for milliseconds, e.g.
            // 1500000000 becomes 1500000000000.
            dealGenDateTv.setText(DateFormatUtil.getTime(info.dealGenTime * 1000, "yyyy-MM-dd HH:mm:ss"));
            dealStatusTv.setText(info.dealStateDesc);

            //中文转换
            dealStatusTv.setText(getDealStateDesc(info.dealState));
            dealPayPriceTv.setText(Util.getCurrency((int) info.payFee));
            payAccountTv.setText(info.account);
            dealNameTv.setText(info.itemName);

            dealProviderTv.setText(info.sellerName);

            if(StringUtils.isNotEmpty(info.svrPhone)) {
                dealProviderPhoneTv.setText(info.svrPhone);
            } else {
                dealProviderPhoneTv.setText("无");
            }

            dealProviderDealTv.setText(info.dealPayId);
            dealType = info.dealType;
            // dealType 0 keeps the price label and shows fee; any other value relabels the row and
            // shows the item count.
            if(info.dealType == 0l) {
                vb2cPayNoticeTv.setText(getText(R.string.vb2c_pay_mobile_notice));
                dealPriceTv.setText(Util.getCurrency((int) info.fee));
            } else {
                vb2cPayNoticeTv.setText(getText(R.string.vb2c_pay_other_notice));
                dealPriceLabelTv.setText(getText(R.string.vb2c_comdy_num));
                dealPriceTv.setText(String.valueOf(info.num));
            }

            // The tag keeps dealState as an Integer for go(). Only state 1 gets the pay-now text
            // and leads to a token request; every other state leads to the recharge page.
            gopayBtn.setTag(info.dealState);
            if(info.dealState == 1) {
                gopayBtn.setText(getText(R.string.gopayImmediately));
            } else {
                gopayBtn.setText(getText(R.string.vb2c_continue_pay));
            }
        }
    }

    /**
     * 取订单状态描述
     */
    private String getDealStateDesc(int dealState) {
        // States outside 1 to 8, including the default 0, fall through the switch and return "".
        String ret = "";

        switch (dealState) {
            case 1:
                ret = "待付款";
                break;
            case 2:
                ret = "待发货";
                break;
            case 3:
                ret = "发货中";
                break;
            case 4:
                ret = "退款中";
                break;
            case 5:
                ret = "交易成功";
                break;
            case 6:
                ret = "已退款";
                break;
            case 7:
                ret = "已取消";
                break;
            case 8:
                ret = "支付中";
                break;
        }

        return ret;
    }

    /**
     * 清空任务
     */
    protected void clearWorkTask(final AsyncTask<?, ?, ?> workTask) {
        // Only tasks that are pending or running are cancelled. cancel(true) may interrupt the
        // background thread, and a cancelled AsyncTask does not get onPostExecute.
        if (null != workTask && workTask.getStatus() != AsyncTask.Status.FINISHED) {
            workTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Both tasks are cancelled before destruction so that no result callback touches views or
        // dialogs afterwards.
        clearWorkTask(getDealDetailTask);
        clearWorkTask(getTokenTask);
        super.onDestroy();
    }

    /**
     * 订单详情后台数据请求
     */
    private class GetDealDetailAsyncTask extends AsyncTask<String, Integer, Vb2cDealInfo> {
        @Override
        protected void onPreExecute() {
            // Cancelling here means onPostExecute never runs, so no progress dialog is opened or
            // dismissed and no retry prompt appears.
            if (!SysUtil.isNetworkAvaliable(Vb2cDetailActivity.this)) {
                showNetworkUnavailableToast(2000);
                cancel(true);
            } else {
                // Dialog id 0 is shared with the token task, and each task dismisses it in its own
                // onPostExecute.
                showDialog(0);
                super.onPreExecute();
            }
        }

        @Override
        protected Vb2cDealInfo doInBackground(String... arg0) {
            // A network or parse failure returns null so onPostExecute can offer a retry; missing
            // data leaves this default object, whose zero fields make isSucceed false.
            Vb2cDealInfo ret = new Vb2cDealInfo();

            try {
                StringBuilder dealDetailUrl = new StringBuilder();
                // The query carries dealId, uk, mk, pgid and ptag. The last getPtag argument is 0
                // here and 1 in the token request.
                dealDetailUrl.append(app.getEnv().getPpServerUrl())
                        .append("vb2c/getDealInfo.xhtml?")
                        .append("dealId=").append(dealCode)
                        .append("&uk=").append(getUk())
                        .append("&mk=").append(getMk()).append("&")
                        .append("pgid=").append(pgid).append("&")
                        .append("ptag=").append(PageIds.getPtag(sourcePgid,
                                prePgid, iPgid, 0));

                JSONObject jsonObj = HttpUtils.downloadJsonByGet(Vb2cDetailActivity.this,dealDetailUrl.toString());

                if (jsonObj != null) {
                    // A response without "data" keeps the default object. It fails isSucceed, and
                    // because it is not null, no retry dialog is shown.
                    JSONObject dataObj = jsonObj.optJSONObject("data");
                    if(dataObj != null) {
                        ret.account = dataObj.optString("account", "");
                        ret.dealGenTime = dataObj.optLong("dealGenTime", 0l);
                        ret.dealPayId = dataObj.optString("dealId", "");
                        ret.dealState = dataObj.optInt("dealState", 0);
                        ret.dealStateDesc = dataObj.optString("dealStateDesc", "");
                        ret.dealType = dataObj.optLong("dealType", 0l);
                        ret.fee = dataObj.optLong("fee", 0l);
                        ret.itemName = dataObj.optString("itemName", "");
                        ret.num = dataObj.optInt("num", 0);
                        ret.payFee = dataObj.optLong("payFee", 0l);
                        ret.sellerName = dataObj.optString("sellerName", "");
                        ret.svrPhone = dataObj.optString("svrPhone", "");
                    }
                } else {
                    ret = null;
                }
            } catch (Exception e) {
                ret = null;
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Vb2cDealInfo result) {
            super.onPostExecute(result);

            // Details are rendered only when every field checked by isSucceed is present, for
            // example a missing num of 0 leaves the layout's default texts.
            if(result != null && result.isSucceed()) {
                handleDealDetial(result);
            }

            try {
                // Wrapped because dismissDialog throws when no dialog with that id is currently
                // managed.
                dismissDialog(0);
            } catch (Exception e) {
            }

            // Only a download or parse failure (null) prompts a retry, and the dialog's positive
            // button calls goWork again.
            if(result == null) {
                showDetailLoadFailed();
            }
        }
    }
    /**
     * 财付通支付TOKEN后台数据请求
     */
    private class GetTokenAsyncTask extends AsyncTask<String, Integer, PayInfo> {
        @Override
        protected void onPreExecute() {
            if (!SysUtil.isNetworkAvaliable(Vb2cDetailActivity.this)) {
                showNetworkUnavailableToast(2000);
                cancel(true);
            } else {
                showDialog(0);
                super.onPreExecute();
            }
        }

        @Override
        protected PayInfo doInBackground(String... arg0) {
            // Unlike the detail task, this never returns null: failures return a PayInfo with a
            // blank token, which onPostExecute routes to needGetDataAgain.
            PayInfo ret = new PayInfo();

            try {
                StringBuilder dealDetailUrl = new StringBuilder();
                dealDetailUrl.append(app.getEnv().getPpServerUrl())
                        .append("vb2c/getToken.xhtml?")
                        .append("dealId=").append(dealCode)
                        .append("&uk=").append(getUk())
                        .append("&mk=").append(getMk()).append("&")
                        .append("pgid=").append(pgid).append("&")
                        .append("ptag=").append(PageIds.getPtag(sourcePgid,
                                prePgid, iPgid, 1));

                JSONObject jsonObj = HttpUtils.downloadJsonByGet(Vb2cDetailActivity.this,dealDetailUrl.toString());

                if (jsonObj != null) {
                    // The top-level msg is read before data, so a server error text survives even
                    // when data is absent.
                    ret.errMsg = jsonObj.optString("msg", "");
                    JSONObject dataObj = jsonObj.optJSONObject("data");
                    if(dataObj != null) {
                        ret.bargainorId = dataObj.optString("bargainorId", "");
                        // When a field is missing, the fallback values match the PayInfo defaults
                        // (pt 2, t 1, empty strings).
                        ret.pt = dataObj.optInt("pt", 2);
                        ret.callbackUrl = dataObj.optString("callbackUrl", "");
                        ret.t = dataObj.optInt("t", 1);
                        ret.h5PayUrl = dataObj.optString("h5PayUrl", "");
                        ret.token = dataObj.optString("token", "");
                    }
                }
            } catch (Exception e) {
            }

            return ret;
        }

        @Override
        protected void onPostExecute(PayInfo result) {
            super.onPostExecute(result);

            try {
                dismissDialog(0);
            } catch (Exception e) {
            }

            if(result != null) {
                if(result.isSucceed()) {
                    // t == 0 is passed as goTenpay's boolean argument, together with the user's uk
                    // and the server's pay URL, callback URL and pt.
                    goTenpay(result.token, result.bargainorId,
                            getUk(), result.t == 0 ? true
                            : false, result.h5PayUrl, result.callbackUrl, result.pt);
                } else {//去支付失败了
                    // A blank errMsg produces the generic pay-again yes/no prompt, while a
                    // non-blank one produces a single OK alert.
                    needGetDataAgain(result.errMsg);
                }
            } else {//完全不成功，手动再来
                needGetDataAgain(null);
            }
        }
    }
    /**
     * 财付通支付TOKEN信息
     */
    private class PayInfo {
        public String errMsg = "";
        public String token = "";
        public String bargainorId = "YOUR_BARGAINOR_ID";
        public String h5PayUrl = "";
        public int t = 1;
        public int pt = 2;
        public String callbackUrl = "";

        /**
         * A non-blank token is the only test for success; the other fields may keep their
         * defaults.
         */
        public boolean isSucceed() {
            return StringUtils.isNotBlank(token);
        }
    }
    /**
     * 订单详情
     */
    private class Vb2cDealInfo {
        public String account = "";
        public long dealGenTime = 0l;
        public String dealPayId = "";
        public int dealState = 0;
        public String dealStateDesc = "";
        public long dealType = 0l;
        public long fee = 0l;
        public String itemName = "";
        public int num = 0;
        public long payFee = 0l;
        public String sellerName = "";
        public String svrPhone = "";

        /**
         * Every condition must hold. For example, num 1, fee 100, payFee 100, dealState 1 and
         * non-blank account, itemName and dealStateDesc pass, but any zero amount or blank text
         * fails.
         */
        public boolean isSucceed() {
            return num > 0 && fee > 0 && payFee > 0 && dealState > 0
                    && StringUtils.isNotBlank(account)
                    && StringUtils.isNotBlank(itemName)
                    && StringUtils.isNotBlank(dealStateDesc);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.gopayBtn://继续支付
                // The tag is set only after a successful detail load, so before that it is null
                // and go() opens the recharge page.
                go(v.getTag());
                break;
        }
    }
    /**
     * 订单详情获取失败，提示重试
     */
    private void showDetailLoadFailed() {
        Resources r = getResources();
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    goWork();
                }
            }
        };
        // The negative button has no listener, so declining only closes the dialog.
        showYesNoDialog("", "获取订单详情失败，是否重试？", r.getString(R.string.yes),
                r.getString(R.string.no), l, null);
    }
    /**
     * 需再次获取网络数据
     */
    private void needGetDataAgain(String errMsg) {
        Resources r = getResources();
        String title = "";
        String msg = r.getString(R.string.goToPayAgain);
        // A non-blank server message is shown alone with an OK button that does nothing further;
        // otherwise the user may retry the token request with yes.
        boolean isSingleMsg = StringUtils.isNotBlank(errMsg);
        if (isSingleMsg) {
            msg = errMsg;
        }
        String yBtn = r.getString(R.string.yes);
        String nBtn = r.getString(R.string.no);

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    goPay();
                }
            }
        };

        if (isSingleMsg) {
            showAlertDialog(title, msg, r.getString(R.string.ok), null, null);
        } else {
            showYesNoDialog(title, msg, yBtn, nBtn, l, null);
        }
    }
    /**
     * 去支付
     */
    private void goPay() {
        clearWorkTask(getTokenTask);
        getTokenTask = new GetTokenAsyncTask();
        getTokenTask.execute("");
    }
    /**
     * 去支付
     */
    private void go(Object tag) {
        // The tag is the Integer dealState, so toString gives "1" only for the awaiting-payment
        // state.
        if(tag != null && tag.toString().equals("1")) {//去支付
            goPay();
        } else {//回去充值
            Intent intent = new Intent(this, SubChargeActivity.class);
            if(dealType != 0l) {
                // Non-mobile deals (dealType not 0) open the recharge screen with init_tab_index
                // "2"; mobile deals open it without the extra.
                intent.putExtra("init_tab_index", "2");
            }
            startActivity(intent);
        }
    }
    /**
     * 支付回调
     */
    @Override
    public boolean tenpayCallBack(String statueCode, String info, String result) {
        // Every callback reloads the details whatever statueCode reports, so the shown state
        // reflects the server after payment.
        goWork();
        return false;
    }
    /**
     * 支付返回后刷新订单详情
     */
    @Override
    protected void onActivityResult(int fromActivityCode, int resultCode, Intent data) {
        // A successful return with request code ACTIVITY_TYPE or -1 reloads the order details;
        // other results leave the screen as it is.
        if(ACTIVITY_TYPE == fromActivityCode && resultCode == RESULT_OK) {
            goWork();
        }

        if(-1 == fromActivityCode && resultCode == RESULT_OK) {
            goWork();
        }
    }
}
