/*
 * Lets a user claim a prize from the shake-tree activity. It reads the prize record from the
 * launching Intent, verifies a phone number by SMS code, and posts the claim to the server.
 * Physical prizes (awardType 3) also need a delivery address: it is picked in PPMyAddressActivity
 * and comes back through onActivityResult into setAddress, which fills name, mobile and
 * addressStr. The get-code button runs SendSmsAsyncTask, and its success starts a 60-second
 * countdown driven by handler and run. The confirm button runs CheckTask, which sends the code
 * plus the address fields. Starting either task cancels any unfinished one of the same kind, and
 * onDestroy cancels both and stops the countdown.
 */
package com.qq.buy.shaketree;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.pp.main.my.address.PPMyAddressActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.RegionManager;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 中奖记录的领取界面——实物和优惠券
 * 
 */
public class PrizeRecordDetailActivity extends SubActivity {

    /**
     * Activity id from the "actId" extra; 0, which is also the default when the extra is missing,
     * makes init call finish().
     */
    int actId;
    /**
     * joinId goes to both server requests, while awardId is sent only by CheckTask.
     */
    long joinId;

    String awardId;

    // 3为实物，需要额外的地址信息
    int awardType;
    RelativeLayout addrRL;
    Button confirmBtn;
    EditText codeInput;
    EditText valInput;
    TextView telInputError;
    TextView valInputError;
    TextView addressTv;
    TextView addressLabel = null;

    /**
     * name and mobile are sent as "na" and "mo" by CheckTask; they start from the Intent extras
     * and are replaced by setAddress. An empty mobile blocks claiming a physical prize in check().
     */
    String name;
    String mobile;
    /**
     * Sent as "adr" when the Intent has no "address" extra and no address has been picked.
     */
    String addressStr = "checked";
    PPAddressVo addressBean;

    RelativeLayout setAddr;
    Button getCodeBtn;
    /**
     * Kept so a new request or onDestroy can cancel an unfinished one.
     */
    AsyncTask<String, Integer, String> sendSmsAsyncTask = null;
    AsyncTask<String, Integer, Boolean> checkAsyncTask = null;

    Handler handler = new Handler();
    /**
     * Seconds left on the resend countdown; shared by setGetCodeBtn and run, which lowers it by
     * one each second.
     */
    int countdown = 0;
    RegionManager mgr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prize_record_detail);
        initBackButton();
        init();
    }

    /**
     * 当界面销毁时，取消未完成的异步任务
     */
    @Override
    protected void onDestroy() {
        if (sendSmsAsyncTask != null && sendSmsAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            sendSmsAsyncTask.cancel(true);
        }
        if (checkAsyncTask != null && checkAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            checkAsyncTask.cancel(true);
        }
        handler.removeCallbacks(run);
        super.onDestroy();
    }

    /**
     * Reads the record from the Intent, binds the views, puts the code button in its idle state,
     * then shows the address row only for awardType 3. The address-row and confirm listeners are
     * attached only when awardType is not 0; awardType 0 finishes the activity.
     */
    private void init() {
        mgr = ((App) this.getApplicationContext()).getAddrMgr();
        Intent i = this.getIntent();
        actId = i.getIntExtra("actId", 0);
        if (actId == 0) {
            finish();
        }
        joinId = i.getLongExtra("joinId", 0);
        awardId = i.getStringExtra("awardId");
        awardType = i.getIntExtra("awardType", 0);
        name = i.getStringExtra("name");
        mobile = i.getStringExtra("mobile");
        // The "checked" default survives only when the extra is missing entirely; a present extra,
        // even a null one, replaces it.
        addressStr = i.hasExtra("address") ? i.getStringExtra("address") : addressStr;


        setAddr = (RelativeLayout) findViewById(R.id.setAddr);
        telInputError = addressTv = (TextView) findViewById(R.id.telInputError);
        valInputError = addressTv = (TextView) findViewById(R.id.valInputError);
        codeInput = (EditText) findViewById(R.id.codeInput);
        valInput = (EditText) findViewById(R.id.valInput);
        addressTv = (TextView) findViewById(R.id.addressTv);
        addressLabel = (TextView) findViewById(R.id.addressLabel);
        confirmBtn = (Button) findViewById(R.id.confirmBtn);
        addrRL = (RelativeLayout) findViewById(R.id.addrRL);

        // 验证
        getCodeBtn = (Button) findViewById(R.id.getCodeBtn);
        // 0 puts the button in its idle state, with the label "获取验证码" and a listener that calls
        // getVal.
        setGetCodeBtn(0);


        //判断要隐藏的模块
        //3为实物，需要额外的地址信息
        if (awardType == 0) {
            finish();
        } else {
            if (awardType == 3) {
                addrRL.setVisibility(View.VISIBLE);
            } else {
                addrRL.setVisibility(View.GONE);
            }

            // name comes from the record's extras or from setAddress; without one the label asks to
            // set an address.
            if (StringUtils.isBlank(name)) {
                addressLabel.setText("设置收货地址");
            } else {
                addressLabel.setText("修改收货地址");
                addressTv.setText(addressStr + "（" + name + " " + mobile + "）");
            }

            setAddr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(PrizeRecordDetailActivity.this, PPMyAddressActivity.class);
                    intent.putExtra("need_result", "true");
                    // onActivityResult handles only request code 111 and reads the chosen address
                    // from the "PAY_ADDRESS" extra.
                    startActivityForResult(intent, 111);
                }
            });

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    check();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (111):
                if (null != data) {
                    Object obj = data.getSerializableExtra("PAY_ADDRESS");
                    if (obj != null) {
                        setAddress((PPAddressVo) obj);
                    }
                }
                break;
        }
    }

    /**
     * Validates the number in codeInput locally with Util.isUserMoNumber. An invalid number only
     * shows telInputError; a valid one hides it and replaces any unfinished SMS request with a new
     * SendSmsAsyncTask.
     */
    protected void getVal() {
        // 本地校验手机号格式
        if (!Util.isUserMoNumber(codeInput.getText().toString())) {
            telInputError.setVisibility(View.VISIBLE);
        } else {
            telInputError.setVisibility(View.GONE);
            if (sendSmsAsyncTask != null && sendSmsAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                sendSmsAsyncTask.cancel(true);
            }
            sendSmsAsyncTask = new SendSmsAsyncTask().execute();
        }
    }

    /**
     * Gates the claim. The SMS code in valInput must pass StringUtils.isPostNumber, and a physical
     * prize (awardType 3) needs a non-empty mobile, which only the extras or setAddress supply.
     * Passing both hides the code error and starts CheckTask, cancelling any unfinished one.
     */
    protected void check() {
        if (!StringUtils.isPostNumber(valInput.getText().toString())) {
            valInputError.setVisibility(View.VISIBLE);
        } else if (awardType == 3 && StringUtils.isEmpty(mobile)) {
            Toast toast = Toast.makeText(this, "实物请填写收货地址", 1);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            valInputError.setVisibility(View.GONE);
            if (checkAsyncTask != null && checkAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                checkAsyncTask.cancel(true);
            }
            checkAsyncTask = new CheckTask().execute();
        }
    }


    /**
     * Drives the resend countdown. A positive second shows "重新发送(n)", removes the click listener
     * and schedules run one second later, and run calls back with countdown minus one. Starting at
     * 60 the button shows 60, 59 … 1; at 0 it removes pending callbacks and restores the idle
     * label and the getVal listener.
     */
    public void setGetCodeBtn(int second) {
        countdown = second;
        if (second <= 0) {
            handler.removeCallbacks(run);
            getCodeBtn.setText("获取验证码");
            getCodeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    getVal();
                }
            });
        } else {
            getCodeBtn.setText("重新发送" + "(" + second + ")");
            getCodeBtn.setOnClickListener(null);
            handler.postDelayed(run, 1000);
        }
    }


    /**
     * Posted by setGetCodeBtn; it pre-decrements countdown so each tick shows one second less.
     */
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            setGetCodeBtn(--countdown);
        }
    };

    /**
     * Copies a picked address into addressStr, name and mobile, which CheckTask sends, and updates
     * the label. It also sets this activity's own result to the same address under "PAY_ADDRESS".
     * A null address only changes the label.
     */
    public void setAddress(PPAddressVo pAddr) {
        addressBean = pAddr;
        if (pAddr != null) {
            addressStr = pAddr.addrStr;
            name = pAddr.name;
            mobile = pAddr.mobile;
            addressTv.setText(addressStr + "（" + name + " " + mobile + "）");
            addressLabel.setText("修改收货地址");
            setResult(RESULT_OK, new Intent().putExtra("PAY_ADDRESS", pAddr));
        } else {
            addressLabel.setText("选择收货地址");
        }
    }

    // 发送短信
    class SendSmsAsyncTask extends AsyncTask<String, Integer, String> {

        /**
         * Without a network the task cancels itself before doInBackground, so onPostExecute never
         * runs and no dialog appears. Otherwise dialog 0 stays up until onPostExecute removes it.
         */
        @Override
        protected void onPreExecute() {

            if (!SysUtil.isNetworkAvaliable(PrizeRecordDetailActivity.this)) {
                showNetworkUnavailableToast(2000);
                cancel(true);
            } else {
                showDialog(0);
                super.onPreExecute();
            }

        }

        @Override
        protected String doInBackground(String... params) {

            // Posts actId, joinId, the session keys and the number from codeInput to the SMS
            // endpoint.
            final String url = app.getEnv().getServerUrl() + "activity/smsAct.xhtml";

            ArrayList<BasicNameValuePair> valuePairs = new ArrayList<BasicNameValuePair>();
            valuePairs.add(new BasicNameValuePair("actId", actId + ""));
            valuePairs.add(new BasicNameValuePair("joinId", joinId + ""));
            valuePairs.add(new BasicNameValuePair("uk", getUk()));
            valuePairs.add(new BasicNameValuePair("mk", getMk()));
            valuePairs.add(new BasicNameValuePair("source", "1"));
            valuePairs.add(new BasicNameValuePair("channelId", SysUtil.getChannelId(PrizeRecordDetailActivity.this)));
            valuePairs.add(new BasicNameValuePair("mo", codeInput.getText().toString()));
            JSONObject json = HttpUtils.downloadJsonByPost(PrizeRecordDetailActivity.this, url, valuePairs);
            String errCode = null;
            // Any failure to read errCode, including a null json, becomes "-1" and falls into the
            // generic failure branch.
            try {
                errCode = json.getString("errCode");
            } catch (Exception e) {
                e.printStackTrace();
                errCode = "-1";
            }
            return errCode;
        }

        @Override
        protected void onPostExecute(String result) {
            removeDialog(0);
            // Only errCode "0" counts as sent and starts the 60-second resend lock. "-14" reports
            // that the number's verification limit is reached, and every other code gets the
            // generic retry message.
            if (StringUtils.isNotBlank(result) && "0".equals(result)) {
                Toast toast = Toast.makeText(PrizeRecordDetailActivity.this, "短信发送成功", 1);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                setGetCodeBtn(60);
            } else if (StringUtils.isNotBlank(result) && "-14".equals(result)) {
                Toast toast = Toast.makeText(PrizeRecordDetailActivity.this, "该手机号验证次数超过限制", 1);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Toast toast = Toast.makeText(PrizeRecordDetailActivity.this, "短信发送失败，请稍后重试", 1);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }


    // 领取奖品请求
    class CheckTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Same network gate and dialog handling as SendSmsAsyncTask.
         */
        @Override
        protected void onPreExecute() {

            if (!SysUtil.isNetworkAvaliable(PrizeRecordDetailActivity.this)) {
                showNetworkUnavailableToast(2000);
                cancel(true);
            } else {
                showDialog(0);
                super.onPreExecute();
            }

        }

        @Override
        protected Boolean doInBackground(String... params) {

            final String url = app.getEnv().getServerUrl() + "activity/checkTreeAct.xhtml";

            ArrayList<BasicNameValuePair> valuePairs = new ArrayList<BasicNameValuePair>();
            valuePairs.add(new BasicNameValuePair("actId", actId + ""));
            //活动参与id
            valuePairs.add(new BasicNameValuePair("joinId", joinId + ""));
            //奖品id
            valuePairs.add(new BasicNameValuePair("awardId", awardId + ""));
            //登记的手机号
            valuePairs.add(new BasicNameValuePair("checkMoblie", codeInput.getText().toString()));
            //这个是手机收到的随机校验码
            valuePairs.add(new BasicNameValuePair("code", valInput.getText().toString()));
            valuePairs.add(new BasicNameValuePair("uk", getUk()));
            valuePairs.add(new BasicNameValuePair("mk", getMk()));
            valuePairs.add(new BasicNameValuePair("source", "1"));
            valuePairs.add(new BasicNameValuePair("channelId", SysUtil.getChannelId(PrizeRecordDetailActivity.this)));

            //	这个是收货名称
            valuePairs.add(new BasicNameValuePair("na", name));
            //收货手机
            valuePairs.add(new BasicNameValuePair("mo", mobile));
            //收货人地址
            valuePairs.add(new BasicNameValuePair("adr", addressStr));
            // Success means errCode exactly 0. A missing or non-integer errCode, or a null json,
            // leaves isSucc false.
            JSONObject json = HttpUtils.downloadJsonByPost(PrizeRecordDetailActivity.this, url, valuePairs);

            boolean isSucc = false;
            try {
                int errCode = json.getInt("errCode");
                if (errCode == 0) {
                    isSucc = true;
                } else {
                    isSucc = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isSucc;
        }


        @Override
        protected void onPostExecute(Boolean isSucc) {
            removeDialog(0);
            // On success, FLAG_ACTIVITY_CLEAR_TOP returns to ShakeTreeActivity, closing the
            // activities above it, this one included, when it is already in the task.
            if (isSucc) {
                Util.hideKeyboard(PrizeRecordDetailActivity.this);
                Toast toast = Toast.makeText(PrizeRecordDetailActivity.this, "领取奖品成功", 1);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(PrizeRecordDetailActivity.this, ShakeTreeActivity.class);
                startActivity(intent);
            } else {
                Toast toast = Toast.makeText(PrizeRecordDetailActivity.this, "领取奖品失败，请稍后重试", 1);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

    }
}
