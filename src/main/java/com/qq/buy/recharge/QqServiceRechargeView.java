/*
 * Drives the QQ service recharge screen: it fills a service-type spinner and a count spinner from
 * cached JSON, shows the price, and fills in the QQ number from saved history.
 * initQqServiceRecharge must run first, because it binds the views and listeners that later steps
 * use. initData then starts InitDataQqServiceTask, whose onPreExecute fills the screen from
 * whatever the cache holds while doInBackground fetches fresh JSON into the same cache. Picking a
 * type runs cascadeSpinner, and picking a count runs cascadeSum and setSum, which set the shared
 * amount, countNew, sum and oldSum fields. rerecharge reads those fields when it places the order.
 */
package com.qq.buy.recharge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qq.buy.R;
import com.qq.buy.base.BaseActivity;
import com.qq.buy.bean.qqservice.QqServiceBean;
import com.qq.buy.bean.qqservice.QqServiceOptionBean;
import com.qq.buy.cache.DynamicCache;
import com.qq.buy.common.ui.EditTextPlus;
import com.qq.buy.common.ui.RechargeResultView;
import com.qq.buy.common.ui.SpinnerPlus;
import com.qq.buy.common.ui.SpinnerPlusCallback;
import com.qq.buy.recharge.contentprovider.RechargeContentProvider;
import com.qq.buy.util.JsonResultVo;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QqServiceRechargeView extends RechargeView {
    /**
     * Cache key for the service list JSON: setTypeContent reads it and doInBackground writes it
     * after a successful fetch.
     */
    private final static String DYNAMIC_URL = "qq_service_type.json";

    /**
     * 默认选项映射表
     */
    private Map<String, Integer> defaultSelectMap = new HashMap<String, Integer>();

    /** 充值类型spinner视图 */
    private SpinnerPlus rechargeQqServiceTypeSpinner = null;

    /** 充值数量spinner视图 */
    private SpinnerPlus rechargeQqServiceCountSpinner = null;

    /** QQ号码输入框 */
    private EditTextPlus qqNumTxt = null;

    /** 充值按钮 */
    private View rechargeQqServiceSubmitBtn = null;

    /** 总价显示框 */
    private TextView rechargeQQServiceSum = null;

    /** 充值提示信息 */
    private TextView rechargeQqServiceTips = null;

    /** 充值结果 */
    private RechargeResultView rechargeResultQqService = null;

    /** 扭曲视图（用于在充值结果页和初始录入页间切换） */
    private ViewFlipper qqServiceViewFlipper = null;

    /** 获取数据异步任务 */
    private AsyncTask<String, String, String> initDataQqServiceTask;

    /**
     * qq服务 信息映射
     */
    private Map<String, QqServiceBean> qqServiceMap = new HashMap<String, QqServiceBean>();

    /**
     * qq Name
     */
    private List<String> qqServiceNameList = new ArrayList<String>();

    /**
     * qq服务 选择之前存储在内存中的历史记录
     */
    private List<String> historyList = new ArrayList<String>();

    /**
     * Maps each QQ number from history to its saved service type and count. getHistory fills it,
     * and the qqNumTxt callback uses it to reselect both spinners; unlike historyList it is never
     * cleared.
     */
    private Map<String,ContentValues> historyMap = new HashMap<String,ContentValues>();

    /**
     * 按面额计算的原总额
     */
    private String oldSum;

    /**
     * 提交的面额和数量
     */
    private int amount;
    /**
     * The option picked in setSum: its amount is sent as "amount" and countNew as "bc" by
     * rerecharge; both keep their last value if no option matched.
     */
    private int countNew;

    /**
     * 提交的充值QQ号码
     */
    private String acount;

    /**
     * 充值类型更新对象
     */
    protected DynamicCache dynamicCache = new DynamicCache();
    /**
     * 提交的充值类型
     */
    private String service;

    /**
     * 提交的充值数量
     */
    private String count;

    /**
     * 提交的充值总额
     */
    private String sum;

    /**
     * Only hands the arguments to RechargeView; no views are bound until initQqServiceRecharge
     * runs.
     */
    public QqServiceRechargeView(BaseActivity activity, View contentView,
                                 int ipgid, String ptag) {
        super(activity, contentView, ipgid, ptag);
    }

    /**
     * Must run before initData, because setTypeContent and getHistory use the spinners and the
     * number input bound here and would fail on null fields otherwise.
     */
    public void initQqServiceRecharge() {
        rechargeQqServiceTypeSpinner = (SpinnerPlus) mContentView
                .findViewById(R.id.rechargeQqServiceType);
        rechargeQqServiceCountSpinner = (SpinnerPlus) mContentView
                .findViewById(R.id.rechargeQqServiceCount);
        rechargeQqServiceSubmitBtn = mContentView
                .findViewById(R.id.rechargeQqServiceSubmitBtn);
        rechargeQqServiceTips = (TextView) mContentView
                .findViewById(R.id.rechargeQqServiceTips);
        rechargeQQServiceSum = (TextView) mContentView
                .findViewById(R.id.rechargeQQServiceSum);
        qqNumTxt = (EditTextPlus) mContentView.findViewById(R.id.qqNumTxt);
        rechargeResultQqService = (RechargeResultView) mContentView
                .findViewById(R.id.rechargeResultQqService);

        // The content view itself is the flipper: child 0 is the input page and child 1 is the
        // result page shown by showResult.
        qqServiceViewFlipper = (ViewFlipper) mContentView;

        rechargeQqServiceTypeSpinner.setTitle("请选择需要充值的服务");

        // 充值类型选择器联动
        rechargeQqServiceTypeSpinner.setCallback(new SpinnerPlusCallback() {

            // A new service type replaces the count options, the prefix and the tips.
            public void handler(String currentItemValue) {
                cascadeSpinner(currentItemValue);

            }
        });
        // 选择数量选择器联动
        rechargeQqServiceCountSpinner.setCallback(new SpinnerPlusCallback() {

            // A new count or denomination recomputes the totals that the next submission will
            // send.
            public void handler(String currentItemValue) {
                cascadeSum(currentItemValue);
            }

        });

        rechargeQqServiceSubmitBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Checks the number and places the order with the current spinner choices.
                rerecharge();

            }
        });

        rechargeResultQqService.findViewById(R.id.rechargeSubmitBtn).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View arg0) {
                        toPay();
                    }
                });

        rechargeResultQqService.findViewById(R.id.rechargeContinueSubmitBtn)
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View arg0) {
                        // Returns from the result page to the input page for another recharge.
                        qqServiceViewFlipper.setDisplayedChild(0);
                        addTopbarListener();
                    }
                });


        qqNumTxt.setCallback(new SpinnerPlusCallback() {


            public void handler(String currentItemValue) {

                // Only numbers found in history restore a type and count; a new number leaves the
                // spinners as they are.
                if(historyMap.get(currentItemValue)!=null){
                    rechargeQqServiceTypeSpinner.setItemSelected(historyMap.get(currentItemValue).getAsString("Fqq_service_type"));
                    rechargeQqServiceCountSpinner.setItemSelected(historyMap.get(currentItemValue).getAsString("Fqq_service_count"));

                }


            }
        });
        // Starts on the input page and registers the top bar listener.
        showInitPage();
    }


    public void initData() {
        // The task starts only while no service name is loaded, so once names are parsed, later
        // calls do nothing; if the cache was empty, a later call tries again.
        if (qqServiceNameList.size() == 0) {
            initDataQqServiceTask = new InitDataQqServiceTask().execute();
        }

    }

    /**
     * 设置充值类型，充值数量，充值QQ
     */
    private void setTypeContent() {

        // If the cache has nothing usable, parsing fails into the catch below and the spinners
        // stay empty.
        String jsonText = dynamicCache.get(DYNAMIC_URL, activity);

        try {
            JSONObject result = new JSONObject(jsonText);
            JSONObject data = result.getJSONObject("data");
            JSONArray options = data.getJSONArray("qqserviceList");
            if (options != null) {
                for (int i = 0; i < options.length(); i++) {
                    JSONObject qqObj = options.getJSONObject(i);
                    QqServiceBean qqServiceBean = new QqServiceBean();
                    qqServiceBean.setId(qqObj.getString("gid"));
                    qqServiceBean.setName(qqObj.getString("name"));
                    qqServiceBean.setUnit(qqObj.getString("uint"));// 单位（Q币||月)
                    qqServiceBean.setTips(qqObj.getString("tips"));
                    qqServiceBean.setMinCount(qqObj.getString("minCount")); // 最小充值个数
                    qqServiceBean.setMaxCount(qqObj.getString("maxCount")); // 最大充值个数

                    JSONArray qqSerOption = qqObj.getJSONArray("options");
                    List<QqServiceOptionBean> qqSerArray = new ArrayList<QqServiceOptionBean>();
                    List<String> qqSerOptionArray = new ArrayList<String>();
                    for (int j = 0; j < qqSerOption.length(); j++) {
                        QqServiceOptionBean qqServiceOptionbean = new QqServiceOptionBean();
                        qqServiceOptionbean.setAmount(qqSerOption
                                .getJSONObject(j).getInt("amount"));
                        qqServiceOptionbean.setCount(qqSerOption
                                .getJSONObject(j).getInt("count"));
                        qqServiceOptionbean.setPrice(qqSerOption
                                .getJSONObject(j).getInt("price"));
                        qqSerArray.add(qqServiceOptionbean);
                        // Label text depends on the unit: an option with amount 10 under "Q币"
                        // reads "10Q币", while one with count 3 reads "3月". setSum later splits on
                        // the unit to get the number back.
                        if (RechargeConstants.UNIT_QB
                                .equals(qqServiceBean.getUnit())) {
                            qqSerOptionArray.add(qqSerOption.getJSONObject(j)
                                    .getString("amount")
                                    + RechargeConstants.UNIT_QB);
                        } else {
                            qqSerOptionArray.add(qqSerOption.getJSONObject(j)
                                    .getString("count")
                                    + RechargeConstants.UNIT_MONTH);
                        }
                    }
                    // Sized from qqSerArray, which has the same length as qqSerOptionArray because
                    // each option adds one entry to each.
                    String[] spinnerOptionsArray = new String[qqSerArray.size()];
                    qqSerOptionArray.toArray(spinnerOptionsArray);
                    qqServiceBean.setSpinnerOptions(spinnerOptionsArray);
                    qqServiceBean.setOptions(qqSerArray);
                    qqServiceMap.put(qqObj.getString("name"), qqServiceBean);
                    // Listed only once fully read, so every listed name has its entry.
                    qqServiceNameList.add(qqObj.getString("name"));
                    // Records the default count index for this service, which cascadeSpinner uses
                    // and the first-service setup below also uses.
                    initDefaultSelectMap(qqObj.getString("name"));

                }
            }

        } catch (JSONException e) {
            // A parse error keeps the services read before it, so the screen can show a partial
            // list.
            Log.e("resultCode", "error", e);
        }
        // The first service is preselected, and its count spinner opens at that service's default
        // index with its tips shown.
        if (qqServiceNameList.size() > 0) {

            String[] qqServiceNames = new String[qqServiceNameList.size()];
            rechargeQqServiceTypeSpinner.setData(
                    qqServiceNameList.toArray(qqServiceNames), 0, false);
            rechargeQqServiceCountSpinner.setData(qqServiceMap.get(qqServiceNames[0]).getSpinnerOptions(),
                    defaultSelectMap.get(qqServiceNames[0]), false);
            rechargeQqServiceTips.setText(qqServiceMap.get(qqServiceNameList
                    .get(0)).getTips());
        }

        // The number field keeps any text already typed; otherwise it takes the most recent
        // history number (the query sorts newest first), and failing that the user's own QQ
        // number.
        getHistory();
        if (qqNumTxt.getText().length() == 0) {
            if (historyList.size() > 0) {
                String recent = historyList.get(0);
                qqNumTxt.setText(recent);
            }
        }
        if (qqNumTxt.getText().length() == 0) {
            qqNumTxt.setText(qQBuyUserSession.getUserQQNum());
        }
    }

    /**
     * 设置充值金额
     * 
     * @param type
     *            月｜币
     * @param qqServiceOptionList
     *            选项列表
     * @param currentItemValue
     *            当前选中项
     */
    private void setSum(String type,
                        List<QqServiceOptionBean> qqServiceOptionList,
                        String currentItemValue) {
        // Matches the selected label to an option by the number before the unit: "10Q币" split on
        // "Q币" gives "10", compared to the amount, and "3月" split on "月" gives "3", compared to
        // the count.
        for (QqServiceOptionBean qqServiceOption : qqServiceOptionList) {
            String value;
            if (RechargeConstants.UNIT_QB.equals(type)) {
                value = qqServiceOption.getAmount() + "";
            } else {
                value = qqServiceOption.getCount() + "";
            }
            // Nothing matching leaves the total text and the submitted fields as they were.
            if (currentItemValue.split(type)[0].equals(value)) {
                /**
                 * 实际支付金额
                 */
                BigDecimal money = new BigDecimal(
                        qqServiceOption.getPrice()
                                * qqServiceOption.getCount()* 0.01);
                DecimalFormat df = new DecimalFormat("0.00");
                sum = df.format(money) + "元";
                rechargeQQServiceSum.setText(sum);

                /**
                 * 按面额计算的原总额，以及提交到服务器的面额和数量
                 */
                BigDecimal oldMoney=new BigDecimal(qqServiceOption.getAmount()*qqServiceOption.getCount());
                oldSum=df.format(oldMoney) + "元";
                amount=qqServiceOption.getAmount();
                countNew=qqServiceOption.getCount();
            }
        }
    }



    /**
     * Shows the result page with the number, service and undiscounted total stored by the last
     * rerecharge and setSum.
     */
    protected void showResult(boolean succ) {
        qqServiceViewFlipper.setDisplayedChild(1);
        addTopbarListener();
        rechargeResultQqService.setContent(succ,acount, service, oldSum, selfQqNum, "qqservice");

    }

    protected void showInitPage() {
        qqServiceViewFlipper.setDisplayedChild(0);
        addTopbarListener();
    }


    /**
     * Deletes earlier rows for the same target number and own number before inserting, so this
     * method leaves one row per pair. delete returns a row count of zero or more, so the insert
     * follows whenever delete does not throw; any failure is only logged.
     */
    protected void saveInfoToDB() {
        ContentValues contentvalues = new ContentValues();
        ContentResolver contentresolver = activity.getContentResolver();
        contentvalues.put("Fqq_num", acount);
        contentvalues.put("Fqq_service_type",service
                );
        contentvalues.put("Fqq_service_count", count);
        contentvalues.put("Fself_qq_num", selfQqNum);
        contentvalues.put("Fqq_service_modify_time", new Date()
                .getTime());
        try {
            if (contentresolver
                    .delete(RechargeContentProvider.RechargeColumns.CONTENT_URI_QQ_SERVICE, "Fqq_num"
                            + " = ? AND "+"Fself_qq_num"+" = ?", new String[] { acount,selfQqNum }) > -1) {
                contentresolver.insert(RechargeContentProvider.RechargeColumns.CONTENT_URI_QQ_SERVICE,
                        contentvalues);
            }
        } catch (Exception e) {
            Log.e("sql", "sql error");
        }
    }

    /**
     * 获取历史记录
     */
    protected void getHistory() {
        // The number list is rebuilt on each call, but historyMap only gains or overwrites
        // entries.
        historyList.clear();
        ContentResolver contentresolver = activity.getContentResolver();
        // With a null projection, columns are read by position: 0 number, 1 type, 2 count. The
        // reads depend on the provider keeping that column order.
        Cursor cursor = contentresolver.query(RechargeContentProvider.RechargeColumns.CONTENT_URI_QQ_SERVICE,
                null, "Fself_qq_num"+"=?", new String[]{selfQqNum} , "Fqq_service_modify_time"
                + " DESC");

        while (cursor.moveToNext()) {
            historyList.add(cursor.getString(0));

            ContentValues cv = new ContentValues();
            cv.put("Fqq_service_type", cursor.getString(1));
            cv.put("Fqq_service_count",cursor.getString(2));
            historyMap.put(cursor.getString(0),cv);
        }
        cursor.close();

        // Gives the input field its dropdown history, newest number first.
        qqNumTxt.setHistoryData(Util.arrayList2Aarry(historyList), 0);
    }

    /**
     * qq服务类型 对 Spinner 联动
     * 
     * @param currentItemValue
     */
    private void cascadeSpinner(String currentItemValue) {

        // 根据充值类型，选择填充充值数量内容，如果充值类型为QB,则是选择面额；否则为选择充值的时间
        QqServiceBean currentQqservice = qqServiceMap.get(currentItemValue);
        // The count spinner's wording follows the unit: denominations for Q币 services, durations
        // otherwise.
        if (RechargeConstants.UNIT_QB.equals(currentQqservice.getUnit())) {
            rechargeQqServiceCountSpinner.setPrefix("充值数量：");
            rechargeQqServiceCountSpinner.setTitle("请选择充值的数量");
        } else {
            rechargeQqServiceCountSpinner.setPrefix("充值时间：");
            rechargeQqServiceCountSpinner.setTitle("请选择充值的时间");
        }
        // The default index comes from defaultSelectMap; every parsed name has an entry, so the
        // lookup does not miss for services from setTypeContent.
        rechargeQqServiceCountSpinner.setData(currentQqservice
                .getSpinnerOptions(), defaultSelectMap.get(currentItemValue), false);
        rechargeQqServiceTips.setText(currentQqservice.getTips());
    }

    /**
     * qq服务充值数量 对 总额 联动
     * 
     * @param currentItemValue
     */
    private void cascadeSum(String currentItemValue) {

        // The options come from the type spinner's current selection, not from the callback
        // argument, which is the count label.
        QqServiceBean qqServiceBean = qqServiceMap.get(rechargeQqServiceTypeSpinner
                .getSelectedItem());
        List<QqServiceOptionBean> qqServiceOptionList = qqServiceBean.getOptions();
        if (RechargeConstants.UNIT_QB.equals(qqServiceBean.getUnit())) {
            setSum(RechargeConstants.UNIT_QB, qqServiceOptionList, currentItemValue);
        } else {
            setSum(RechargeConstants.UNIT_MONTH, qqServiceOptionList, currentItemValue);
        }
    }



    /**
     * 标题栏返回效应
     */
    @Override
    public void backReturn() {
        // Back closes the activity from the input page and otherwise returns to the input page.
        Util.hideKeyboard(this.activity);
        View currentView = qqServiceViewFlipper.getCurrentView();
        // 如果当前页面为初始页
        if (currentView.getId() == R.id.qqServiceMain) {
            activity.finish();
        } else {
            qqServiceViewFlipper.setDisplayedChild(0);
        }
    }


    /**
     * 服务器端获取默认选项(默认充值时长，或充值数量)
     * @param name 充值名称
     */
    private void initDefaultSelectMap(String name) {
        // Compares the service name, not its unit: a service named exactly "Q币" gets index 2, and
        // every other name gets 1.
        if (RechargeConstants.UNIT_QB.equals(name)) {
            defaultSelectMap.put(RechargeConstants.UNIT_QB,2);
        } else {
            defaultSelectMap.put(name, 1);
        }

    }

    /**
     * 提交充值事件
     */
    public void rerecharge() {
        // Numbers shorter than five characters are rejected with a toast, and no order is sent.
        String qn = qqNumTxt.getText();
        if (qn.length() < 5) {
            showToast("请输入正确的QQ号码");
        } else {
            StringBuffer url = new StringBuffer();
            String rechargeType=rechargeQqServiceTypeSpinner.getSelectedItem();
            // The type's gid, with amount and countNew from the last setSum, the number, a fixed s
            // value, pgid and ptag form the order URL.
            String gid=qqServiceMap.get(rechargeType).getId();
            url.append(app.getEnv().getServerUrl()).append(RechargeConstants.URL_MAKE_QQSERVICE_RECHARGE_ORDER).append(
                    "?gid=").append(gid).append(
                    "&amount=").append(amount).append("&bc=").append(countNew).append("&cuin=").append(
                    qn).append("&s=4_10_102_12352_7").append("&pgid=").append(pgId).append("&ptag=")
                    .append(pTag);
            // Stored before the task starts, so showResult and saveInfoToDB see this submission's
            // number, type and count label.
            acount=qn;
            service=rechargeType;
            count=rechargeQqServiceCountSpinner.getSelectedItem();
            new RechargeTask().execute(url.toString());

        }

    }


    /**
     * 取消充值事件
     */
    public void cancel() {

        // Cancels only the data loading task, and only while it has not finished; an order task
        // started by rerecharge is left running.
        if (initDataQqServiceTask != null
                && initDataQqServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            initDataQqServiceTask.cancel(true);
        }
        Util.hideKeyboard(this.activity);

    }


    /**
     * 获取服务器数据的异步任务
     */
    private class InitDataQqServiceTask extends AsyncTask<String, String, String> {


        /**
         * Builds the options URL from the login token, mobile key, pgid and ptag. Only a "success"
         * reply replaces the cached JSON, and the result message is returned either way.
         */
        @Override
        public String doInBackground(String... params) {
            StringBuilder url = new StringBuilder();
            url.append(app.getEnv().getServerUrl()).append(
                    RechargeConstants.URL_LIST_QQSERVICE_OPTIONS);
            url
                    .append("?uk=").append(
                    qQBuyUserSession.getLoginToken(activity));
            url.append("&mk=").append(qQBuyUserSession.getMoblieKey());
            url.append("&pgid=").append(pgId);
            url.append("&ptag=").append(pTag);

            JsonResultVo resultVo = Util.returnForJson(activity,url.toString());
            if ("success".equals(resultVo.getResultMsg())) {
                dynamicCache.add(DYNAMIC_URL, resultVo.getData());
            }
            return resultVo.getResultMsg();
        }

        /*
         * 任务启动前检查网络，并用缓存数据填充界面
         */
        @Override
        protected void onPreExecute() {
            // Without a network it shows a toast and cancels the fetch, but setTypeContent still
            // runs, so cached services appear offline.
            if (!SysUtil.isNetworkAvaliable(activity)) { // 判断是否有网络
                activity.showNetworkUnavailableToast(2000);
                cancel(true);
            }
            setTypeContent();

        }
    }


}
