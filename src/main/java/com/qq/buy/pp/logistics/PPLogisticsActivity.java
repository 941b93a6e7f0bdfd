/*
 * Shows the shipping status of one deal: it reads the deal's fields from the launching Intent,
 * fills the header views, and then fetches the tracking records in the background. The records are
 * rendered as a timeline with the newest entry first. onCreate calls check, setUpViews and
 * initData, then starts GetLogisticsInfoAsyncTask; if check fails, the screen closes instead. The
 * task's onPostExecute either shows an error message or passes the parsed QueryLogisticsResult to
 * handleLogisticsResult, which sets shipId for the copy button and latestLogisticsInfo for the
 * result returned by onBackPressed. onDestroy cancels the task, destroys the image loader and
 * recycles the placeholder bitmap.
 */
package com.qq.buy.pp.logistics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.LogisticsItemView;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.AsyncImageLoader;
import com.qq.buy.util.DateFormatUtil;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.util.Collections;

import org.json.JSONObject;

public class PPLogisticsActivity extends SubActivity
{
    /**
     * Filled from the "dealCode" extra and sent as the dealId query parameter; a blank value makes
     * check fail and the screen finish.
     */
    private String dealId = "";
    private String dealFirstCmdyName = "";
    private String dealFirstCmdyImgUrl = "";
    private int dealTotalCmdyNum = 0;
    private int dealPayFeeTotal = 0;
    /**
     * Stays at its initial value until a non-blank logisticsCode arrives, and the copy button
     * copies whatever value is current at click time.
     */
    private String shipId = "";
    /**
     * Not used here except to be echoed back unchanged under "list_position" in the result of
     * onBackPressed.
     */
    private String listPos = "";
    /**
     * Set to the dest of the first record after the list is reversed; it keeps its initial value
     * when the response has no records.
     */
    private String latestLogisticsInfo = "";

    private ImageView dealCmdyImage;
    private TextView dealCmdyNameTv, dealCmdyNumTv, dealPayFeeTotalTv;
    private TextView logisticsNameTv, shipIdTv;
    private Button shipIdCopyBtn;
    private LinearLayout logisticsNameLL, shipIdLL;
    private LinearLayout infoListLL;
    private TextView logisticsInfoTv;

    private AsyncImageLoader mImageLoader;

    private GetLogisticsInfoAsyncTask workTask;

    /**
     * Placeholder shown until the product image is loaded; its bitmap is recycled in onDestroy.
     */
    private BitmapDrawable defaultDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logistics);
        initBackButton();

        mImageLoader = new AsyncImageLoader();

        if (defaultDrawable == null)
        {
            defaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.default_image));
        }

        // check has to run first because it fills the fields that initData and the task's URL
        // read.
        if (check())
        {
            setUpViews();
            initData();
            workTask = new GetLogisticsInfoAsyncTask();
            // The argument is ignored; doInBackground builds its request only from activity
            // fields.
            workTask.execute("");
        }
        else
        {
            // Finishes without calling setResult, so the caller gets no position or latest-status
            // data.
            goBack();
        }

    }

    /**
     * 重写返回键事件
     */
    @Override
    public void onBackPressed()
    {
        // The result is RESULT_OK even when the fetch failed; latest_logistic then carries the
        // field's initial value.
        Intent it = new Intent();
        it.putExtra("list_position", listPos);
        it.putExtra("latest_logistic", latestLogisticsInfo);
        setResult(RESULT_OK, it);
        super.onBackPressed();
    }

    public boolean check()
    {
        boolean ret = false;
        try
        {
            final Intent intent = getIntent();
            if (intent != null)
            {
                dealId = intent.getStringExtra("dealCode");
                dealFirstCmdyName = intent.getStringExtra("itemName");
                dealFirstCmdyImgUrl = intent.getStringExtra("itemPicUrl");
                // parseInt throws on a null or non-numeric extra, and the catch below turns that
                // into false, so a missing itemNum or itemPrice closes the screen even when
                // dealCode is present.
                dealTotalCmdyNum = Integer.parseInt(intent.getStringExtra("itemNum"));
                dealPayFeeTotal = Integer.parseInt(intent.getStringExtra("itemPrice"));
                listPos = intent.getStringExtra("list_position");

                if (!StringUtils.isBlank(dealId))
                {
                    ret = true;
                }
            }

        }
        catch (Exception e)
        {
            ret = false;
        }

        return ret;
    }

    /**
     * 初始化
     */
    private void setUpViews()
    {
        dealCmdyImage = (ImageView) findViewById(R.id.cmdyImage);
        dealCmdyNameTv = (TextView) findViewById(R.id.dealTitle);
        dealCmdyNumTv = (TextView) findViewById(R.id.dealCmdyNums);
        dealPayFeeTotalTv = (TextView) findViewById(R.id.totalFeeTv);
        logisticsNameTv = (TextView) findViewById(R.id.logisticsNameTv);
        shipIdTv = (TextView) findViewById(R.id.shipIdTv);
        shipIdCopyBtn = (Button) findViewById(R.id.shipIdCopy);
        logisticsNameLL = (LinearLayout) findViewById(R.id.logisticsNameLL);
        shipIdLL = (LinearLayout) findViewById(R.id.shipIdLL);
        infoListLL = (LinearLayout) findViewById(R.id.infoListLL);
        logisticsInfoTv = (TextView) findViewById(R.id.logisticsInfoTv);
    }

    /**
     * 设置数据
     */
    private void initData()
    {
        shipIdCopyBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    // Uses the legacy android.text.ClipboardManager; any exception here shows the
                    // manual-entry toast instead of the success one.
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(shipId);
                    Toast.makeText(PPLogisticsActivity.this,
                            getResources().getString(R.string.copy_shipid_success), Toast.LENGTH_LONG).show();
                }
                catch (Exception e)
                {
                    Toast.makeText(PPLogisticsActivity.this, "复制失败，您可以选择手工输入物流单号！", Toast.LENGTH_LONG).show();
                }
            }
        });

        asynloadImage(dealFirstCmdyImgUrl, dealCmdyImage);

        dealCmdyNameTv.setText(dealFirstCmdyName);
        dealCmdyNumTv.setText(String.format(getText(R.string.totalNum).toString(), dealTotalCmdyNum));
        dealPayFeeTotalTv.setText(Util.getCurrency(dealPayFeeTotal));
    }

    private void goBack()
    {
        finish();
    }

    /**
     * 物流显示数据
     */
    private void handleLogisticsResult(final QueryLogisticsResult logisticsDataResult)
    {
        // 物流公司
        if (StringUtils.isBlank(logisticsDataResult.companyName))
        {
            // Hides the whole company row rather than showing an empty label.
            logisticsNameLL.setVisibility(View.GONE);
        }
        else
        {
            logisticsNameTv.setText(logisticsDataResult.companyName);
        }

        // 物流单号
        if (StringUtils.isBlank(logisticsDataResult.logisticsCode))
        {
            shipIdLL.setVisibility(View.GONE);
        }
        else
        {
            // Stored in the field so that the copy button's listener, created earlier in initData,
            // copies this code.
            shipId = logisticsDataResult.logisticsCode;
            shipIdTv.setText(shipId);
        }

        // Guards against the layout lacking either view.
        if (infoListLL == null || logisticsInfoTv == null)
        {
            return;
        }

        // 物流信息
        if ((logisticsDataResult.logisticsList != null) && (!logisticsDataResult.logisticsList.isEmpty()))
        {
            // Removes any earlier children so the divider logic below starts from an empty
            // container.
            infoListLL.removeAllViews();

            int recordCount = logisticsDataResult.logisticsList.size();

            // Reverses the list in place, so [A, B, C] becomes [C, B, A] and the latest
            // destination is taken from C, even if C is later skipped by the filter below.
            Collections.reverse(logisticsDataResult.logisticsList);

            // 获取最新物流信息的目的地
            boolean isNewRecord = true;
            latestLogisticsInfo = logisticsDataResult.logisticsList.get(0).dest;

            // Iterates over the reversed list, so items are appended in that reversed order.
            for (int i = 0; i < recordCount; i++)
            {
                long updateTime = logisticsDataResult.logisticsList.get(i).time;
                String stateString = logisticsDataResult.logisticsList.get(i).dest;

                // Records with a non-positive time or an empty dest are skipped entirely and get
                // no divider.
                if ((updateTime > 0) && (StringUtils.isNotEmpty(stateString)))
                {
                    // 表明已经显示了一条物流记录。
                    if (infoListLL.getChildCount() > 0)
                    {
                        isNewRecord = false;

                        ImageView lineView = new ImageView(this);
                        LinearLayout.LayoutParams lpline = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
                        lpline.setMargins(0, Util.dip2px(this, 5.0F), 0, 0);
                        lineView.setLayoutParams(lpline);
                        lineView.setBackgroundResource(R.drawable.list_line);

                        infoListLL.addView(lineView);
                    }

                    LogisticsItemView logisticsItemView = new LogisticsItemView(this,
                            DateFormatUtil.getTime(updateTime, "yyyy-MM-dd HH:mm"), stateString, isNewRecord);
                    infoListLL.addView(logisticsItemView);
                }
            }
        }
        else
        {
            // Reached when the record list is null or empty; for the one carrier name matched
            // here, a carrier-specific notice replaces the generic one.
            if ("申通快递".equals(logisticsDataResult.companyName))
            {
                logisticsInfoTv.setText("很抱歉，暂不支持申通快递物流查询，请直接访问申通快递官网！");
            }
            else
            {
                logisticsInfoTv.setText("此订单暂时没有物流信息，请稍后查询！");
            }
        }

    }

    private class GetLogisticsInfoAsyncTask extends AsyncTaskWithProgress
    {
        protected GetLogisticsInfoAsyncTask()
        {
            super(PPLogisticsActivity.this, true);
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            StringBuilder url = new StringBuilder();
            // Query string: user and machine keys, page id, pv=1, a ptag derived from the page-id
            // chain, and dealId.
            url.append(app.getEnv().getPpServerUrl()).append("wuliu/getWuliuInfoList.xhtml");
            url.append("?uk=").append(getUk());
            url.append("&mk=").append(getMk());
            url.append("&pgid=").append(pgid);
            url.append("&pv=1");
            url.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
            url.append("&dealId=").append(dealId);

            // Runs on the background thread; the JSON is handed to QueryLogisticsResult for
            // parsing.
            JSONObject json = HttpUtils.downloadJsonByGet(PPLogisticsActivity.this, url.toString());// 联网
            QueryLogisticsResult logisticsResult = new QueryLogisticsResult();
            logisticsResult.setJsonObj(json);

            // A parse failure becomes null, which onPostExecute treats like a network failure.
            if (!logisticsResult.parseJsonObj())
            {
                logisticsResult = null;
            }
            return logisticsResult;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);

            // 请求或解析失败
            if (result == null || !(result instanceof QueryLogisticsResult))
            {
                logisticsInfoTv.setText("很抱歉，此订单的物流信息暂时无法获取！");
                return;
            }

            QueryLogisticsResult logisticsDataResult = (QueryLogisticsResult) result;
            // 业务逻辑失败
            if (!logisticsDataResult.isSucceed())
            {
                if ("申通快递".equals(logisticsDataResult.companyName))
                {
                    logisticsInfoTv.setText("很抱歉，暂不支持申通快递物流查询，请直接访问申通快递官网！");
                }
                else
                {
                    logisticsInfoTv.setText("很抱歉，此订单的物流信息暂时无法获取！");
                }
                return;
            }

            handleLogisticsResult(logisticsDataResult);
        }
    }

    /**
     * 请求图片数据
     */
    private void asynloadImage(String imageHost, ImageView imageView)
    {
        // loadDrawable returns a cached drawable right away or null; in the null case the callback
        // may later set the image, and it ignores a null drawable.
        Drawable cachedImage = mImageLoader.loadDrawable(imageHost, imageView, new IImageLoadedCallBack()
        {
            public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl)
            {
                if (imageDrawable != null)
                {
                    imageView.setImageDrawable(imageDrawable);
                }
            }
        });

        // The placeholder fills the view until the callback replaces it.
        if (cachedImage == null)
        {
            imageView.setImageDrawable(defaultDrawable);
        }
        else
        {
            imageView.setImageDrawable(cachedImage);
        }

    }

    /**
     * 取消未完成的后台任务
     */
    protected void clearWorkTask(AsyncTask<?, ?, ?> workTask)
    {
        // Cancels with interruption allowed, and only when the task exists and has not already
        // finished.
        if (workTask != null && workTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            workTask.cancel(true);
        }
    }

    /**
     * 回收图片资源
     */
    private void recycleImage()
    {
        if (defaultDrawable != null)
        {
            Bitmap bitmap = defaultDrawable.getBitmap();

            // Skips recycling a bitmap that has already been recycled; nulling the field
            // afterwards makes repeated calls do nothing.
            if (!bitmap.isRecycled())
            {
                bitmap.recycle();
            }
            defaultDrawable = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels the pending fetch so its onPostExecute does not update views after the activity
        // is destroyed.
        clearWorkTask(workTask);
        if (mImageLoader != null)
        {
            mImageLoader.destroy();
        }
        recycleImage();
    }
}
