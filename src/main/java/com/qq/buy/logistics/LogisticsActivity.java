/*
 * Shows a package's delivery tracking. onCreate checks the launching intent's extras, copies them
 * into the string fields, and starts a background request. That request's JSON reply is parsed on
 * the UI thread into a company name, a tracking number and a list of tracking rows. check must run
 * first, because initData, the request URL and the fallback branches all read the fields it sets.
 * A failed download or an unparsable reply leads to a yes/no prompt that can restart the request,
 * and workTask holds the most recently started task so that it can be cancelled.
 */
package com.qq.buy.logistics;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.ui.LogisticsItemView;
import com.qq.buy.main.SubActivity;
import com.qq.buy.main.my.MyDealConstants;
import com.qq.buy.util.HttpUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogisticsActivity extends SubActivity {

	private String logisticsCompanyName = "";
	private String logisticsId = "";
	private String packageId = "";
	private String addressInfo = "";
	private String shipID = "";
	/**
	 * Holds the display text from MyDealConstants.getState, not the raw state number.
	 */
	private String logisticsState="";
	/**
	 * Stays empty unless the state passed in is a send state.
	 */
	private String logisticsInfo = "";
	
	private TextView packageStateTv;
	private TextView packageIdTv;
	private TextView addressInfoTv;
	private TextView logisticsNameTv;
	private TextView shipIdTv;
	private TextView packageInfoTv;
	private TextView logisticsInfoTv;
	private LinearLayout infoListLL;
	/**
	 * Replaced on each retry and cancelled in onDestroy.
	 */
	private AsyncTask<String, Integer, String> workTask;

	private void goBack() {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		// An AsyncTask that is cancelled before it finishes skips onPostExecute, so a late reply
		// is not applied to the views of a destroyed activity.
		clearWorkTask(workTask);
		super.onDestroy();
	}

	/**
	 * Returns true only when logisticsId, shipID and packageId are all non-null and non-empty,
	 * while the company name and address may stay null. A missing intent returns false, and a
	 * missing state extra counts as 0.
	 */
	public boolean check() {
		boolean ret =false;
		Intent intent = getIntent();
		if (intent != null) {
			logisticsCompanyName = intent.getStringExtra("logisticsName");
			logisticsId = intent.getStringExtra("logisticsId");
			shipID = intent.getStringExtra("shipId");
			packageId = intent.getStringExtra("packageId");
			addressInfo = intent.getStringExtra("addresInfo");
			int state =  intent.getIntExtra("logisticsState",0);
			if(MyDealConstants.isSendState(state)) {
				logisticsInfo = intent.getStringExtra("logisticsInfo");
			}else {
				logisticsInfo = "";
			}
			logisticsState=MyDealConstants.getState(state);
			if (logisticsId!=null&&logisticsId.length()>0&&shipID!=null&&shipID.length()>0&&packageId!=null&&packageId.length()>0){
				ret = true;
			}
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logistics);
		initBackButton();
		// If the check fails, the activity finishes without looking up views or starting the
		// request.
		if (check()) {
			setUpViews();
			// The task starts before initData, but its onPostExecute runs later on the UI thread.
			// The intent values are therefore shown first, and the reply fills the other views
			// afterwards.
			workTask = new WorkAsyncTask().execute("");
			initData();
		} else {
			goBack();
		}

	}
	
	/**
	 * Each setter is guarded because findViewById returns null when the layout lacks that id.
	 */
	private void initData(){
		if (packageIdTv != null) {
			packageIdTv.setText(packageId);
		}
		
		if (addressInfoTv != null) {
			addressInfoTv.setText(addressInfo);
		}
		
		if (packageIdTv != null) {
			packageIdTv.setText(packageId);
		}
		if (packageStateTv != null) {
			packageStateTv.setText(logisticsState);
		}
		if (packageInfoTv != null) {
			packageInfoTv.setText(logisticsInfo);
		}
		
	}

	private void setUpViews() {
		packageStateTv = (TextView) findViewById(R.id.packageStateTv);
		packageIdTv = (TextView) findViewById(R.id.packageIdTv);
		addressInfoTv = (TextView) findViewById(R.id.addressInfoTv);
		packageInfoTv = (TextView) findViewById(R.id.packageInfoTv);
		logisticsNameTv = (TextView) findViewById(R.id.logisticsNameTv);
		shipIdTv = (TextView) findViewById(R.id.shipIdTv);
		logisticsInfoTv = (TextView) findViewById(R.id.logisticsInfoTv);
		infoListLL = (LinearLayout) findViewById(R.id.infoListLL);

	}

	private class WorkAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			showDialog(0);
		}

		@Override
		protected String doInBackground(String... params) {
			String jsonObj = null;
			try {
				// The company name is URL-encoded as UTF-8, with null sent as empty, while both
				// ids are appended unencoded.
				String jsonUrl = app.getEnv().getServerUrl() + "logistic/getLogisticDealById.xhtml?&pgid=" + pgid + "&uk="
						+ getUk() + "&mk=" + getMk() + "&cn=" + URLEncoder.encode(logisticsCompanyName == null ? "" : logisticsCompanyName, "utf-8") + 
						"&cid=" + logisticsId + "&lid=" + shipID;
				// user keys are masked before logging
				Log.d("LogisticsActivity-WorkAsyncTask", jsonUrl.replaceAll("([?&](uk|mk)=)[^&]*", "$1***"));
				  jsonObj = HttpUtils.downloadURLByGet(LogisticsActivity.this,
						  jsonUrl);
			} catch (Exception e) {
				// Any failure here leaves jsonObj null, and onPostExecute then shows the retry
				// prompt.
				Log.d("LogisticsActivity", e.getMessage(), e);
			}
			if (jsonObj != null) {
				Log.d("LogisticsActivity", jsonObj.toString());
			}
			Log.d("LogisticsActivity-WorkAsyncTask", "result:"+jsonObj);
			return jsonObj;
		}

		@Override
		protected void onPostExecute(String json) {
			try {
				// Any exception from dismissing the dialog is swallowed, so the reply is still
				// handled.
				dismissDialog(0);
			} catch (Exception e) {

			}

			if (json == null) {
				needGetDataAgain();
			} else {
				parseJson(json);
			}

		}
	}

	/**
	 * The parameter shadows the field. A finished task is left alone, and any other task is
	 * cancelled with interruption of its running thread.
	 */
	private void clearWorkTask(AsyncTask<String, Integer, String> workTask) {
		if (workTask != null) {
			if (workTask.getStatus() == AsyncTask.Status.FINISHED) {
			} else {
				workTask.cancel(true);
			}
		}
	}

	private void needGetDataAgain() {
		Resources res = getResources();
		String title = "";
		String msg = res.getString(R.string.http_network_need_retry);
		String yesText = res.getString(R.string.yes);
		String noText = res.getString(R.string.no);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Yes cancels any request still running before starting a new one and storing it
				// in workTask.
				case DialogInterface.BUTTON1:
					clearWorkTask(workTask);
					workTask = new WorkAsyncTask().execute("");
					break;
				// No gives up and shows a fixed message in logisticsInfoTv in place of the
				// tracking rows.
				case DialogInterface.BUTTON2:
					dialog.cancel();
					logisticsInfoTv.setText("\u5f88\u62b1\u6b49\uff0c\u6b64\u5305\u88f9\u7684\u7269\u6d41\u4fe1\u606f\u6682\u65f6\u65e0\u6cd5\u83b7\u53d6\uff01");
					break;
				default:
					break;
				}

			}
		};

		showYesNoDialog(title, msg, yesText, noText, listener, null);
	}

	/**
	 * A null or empty array leaves the current rows and logisticsInfoTv unchanged. Otherwise the
	 * old rows are removed and logisticsInfoTv is hidden before the list is rebuilt.
	 */
	private void addPackageInfo(JSONArray jsonAarry) {
		if(jsonAarry!=null&&jsonAarry.length()>0){
			int lenth = jsonAarry.length();
			infoListLL.removeAllViews();
			logisticsInfoTv.setVisibility(View.GONE);
			for(int i=0;i<lenth;i++){
				String item =jsonAarry.optJSONObject(i).optString("item", "");
				if(item!=null){
					String tmp = item.trim();
					// Each trimmed item is split at index 19, and each part is trimmed again. A
					// 30-character item gives a 19-character head and an 11-character tail, while
					// an item of 19 characters or fewer adds no row.
					if(tmp.length()>19){
						LogisticsItemView logisticsItemView= new LogisticsItemView(this,tmp.substring(0, 19).trim(),tmp.substring(19).trim());
						infoListLL.addView(logisticsItemView);
					}
				}
			}
			infoListLL.requestLayout();
			infoListLL.invalidate();
		}
	}
	
	private void parseJson(String json) {
		boolean isOk = false;
		if (json != null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				// optInt returns 0 for a missing key, so a reply that lacks both codes is treated
				// as success.
				if (jsonObj.optInt("errCode") == 0
						&& jsonObj.optInt("retCode") == 0) {
					JSONObject data = jsonObj.optJSONObject("data");
					// With no data object nothing is updated, yet isOk still becomes true, so no
					// retry prompt appears.
					if (data != null) {
						logisticsNameTv.setText(data.optString("companyName", ""));
						shipIdTv.setText(data.optString("logisDealId", ""));
						addPackageInfo(data.optJSONArray("logisDetail"));
					}
				}else{
					// For non-zero codes the intent's own company name and tracking number are
					// shown, together with a fixed message.
					logisticsNameTv.setText(logisticsCompanyName);
					shipIdTv.setText(shipID);
					logisticsInfoTv.setText("\u5f88\u62b1\u6b49\uff0c\u6b64\u5305\u88f9\u7684\u7269\u6d41\u4fe1\u606f\u6682\u65f6\u65e0\u6cd5\u83b7\u53d6\uff01");
				}
				// A malformed reply skips this and falls through to the retry prompt.
				isOk = true;
			} catch (JSONException e) {
				Log.e("Logistics-parseJson", "json:" + json.toString(), e);
			}
		}
		if (!isOk) {
			needGetDataAgain();
		}

	}

}
