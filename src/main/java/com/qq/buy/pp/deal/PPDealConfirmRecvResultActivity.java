/*
 * Shows the result of confirming that a deal was received. onCreate reads the deal and a payment
 * token from the launching intent, joins the sub-deal codes, and starts a background request to
 * the server. If the parameters are invalid or the reply is not the string "0", the screen
 * switches to the failure state. checkIntentParam fills dealPo, token and subDealCodes, and
 * ConfirmRecvTask later reads them, so the check must run before the task starts. From here the
 * user can go on to the evaluation screen with the same deal, or close the screen.
 */
package com.qq.buy.pp.deal;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.base.AsyncTaskWithProgress;
import com.qq.buy.common.PageIds;
import com.qq.buy.main.SubActivity;
import com.qq.buy.pp.dealeval.DealEvalActivity;
import com.qq.buy.pp.main.my.DealPo;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * 确认收货结果Activity
 * 
 */
public class PPDealConfirmRecvResultActivity extends SubActivity
		implements View.OnClickListener {
	private ImageView cfmRecvRstImg;
	private TextView cfmRecvRstTv;
	private TextView goEvalTv;
	private Button goEvalBtn;
	private Button goBackBtn;
	private DealPo dealPo = null;
	private String token = "";
	private String subDealCodes = "";
	
	private ConfirmRecvTask confirmRecvTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.deal_cfmrecv_result_layout);
		cfmRecvRstImg = (ImageView)findViewById(R.id.cfmrecv_result_icon);
		cfmRecvRstTv = (TextView)findViewById(R.id.cfmrecv_result_txt);
		goEvalTv = (TextView)findViewById(R.id.go_eval_tip_txt);
		goEvalBtn = (Button)findViewById(R.id.go_eval_btn);
		goBackBtn = (Button)findViewById(R.id.to_back);
		
		goEvalBtn.setOnClickListener(this);
		goBackBtn.setOnClickListener(this);
		
		// 参数有效时发起确认收货，否则显示失败界面
		Intent intent = getIntent();
		// checkIntentParam is called for its side effects as well as its result, because the task
		// reads the fields it sets.
		if (checkIntentParam(intent)) {
		    confirmRecvTask = new ConfirmRecvTask();
		    confirmRecvTask.execute();
		} else {
		    handleCfmRecvFail();
		}
	}
	
	/**
	 * Returns true only when the deal exists, its dealCode is not blank, it has at least one
	 * sub-deal, the token is not blank and the joined code string is not blank. The fields are
	 * assigned even when the check fails.
	 */
	private boolean checkIntentParam(Intent intent) {
	    if (intent != null) {
	        dealPo = (DealPo)intent.getSerializableExtra("dealEval");
	        token = intent.getStringExtra("tenpay_token");
	        if (dealPo != null && StringUtils.isNotBlank(dealPo.dealCode) && 
	                dealPo.subDeals != null && dealPo.subDeals.size() > 0 && 
	                checkToken()) {
	            // Two sub-deals with codes A1 and B2 give "A1|B2". If every entry in the list is
	            // null, the result is empty and the check fails.
	            subDealCodes = createSubDealCodes(dealPo.subDeals);
	            if (StringUtils.isNotBlank(subDealCodes)) {
	                return true;
	            }
	        }
	    }
	    
	    return false;
	}
	
	private boolean checkToken() {
	    return StringUtils.isNotBlank(token);
	}
	
	/**
	 * 创建子订单编号字符串
	 */
	private String createSubDealCodes(List<DealPo.SubDealPo> subDealList) {
        // Null entries are skipped. Each code is followed by '|', and the trailing separator is
        // then cut off.
        String subDealCodeStr = "";
        if (subDealList != null && subDealList.size() != 0) {
            for (DealPo.SubDealPo subDealPo : subDealList) {
                if (subDealPo != null) {
                    subDealCodeStr += subDealPo.dealSubCode + "|";
                }
            }
            
            // Without this guard, substring on an empty string would be called with an end index
            // of -1 and throw.
            if (StringUtils.isNotEmpty(subDealCodeStr)) {
                // 去掉最后的|字符
                subDealCodeStr = subDealCodeStr.substring(0, subDealCodeStr.length() - 1);
            }
        }
        
        return subDealCodeStr;
    }
	
	// 显示确认收货失败界面
	private void handleCfmRecvFail() {
	    // Hides both evaluation controls, so the back button is the only way out of the failure
	    // state.
	    cfmRecvRstImg.setImageResource(R.drawable.deal_eval_fail);
        cfmRecvRstTv.setText(R.string.cfmrecv_fail_tip);
        goEvalTv.setVisibility(View.GONE);
        goEvalBtn.setVisibility(View.GONE);
        goBackBtn.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.go_eval_btn:
				goPublishEvals();
				break;
			case R.id.to_back: {
				finish();
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * The deal is forwarded under the same "dealEval" key it arrived with. This screen finishes,
	 * so going back from the evaluation screen does not return here.
	 */
	private void goPublishEvals() {
		// 跳到发布评价界面
        if (dealPo != null) {
            Intent intent = new Intent(this, DealEvalActivity.class);
            intent.putExtra("dealEval", dealPo);
            startActivity(intent);
            finish();
        }
	}
	
	/**
	 * 确认收货异步任务, 用于获取确认收货结果
	 * 
	 */
	class ConfirmRecvTask extends AsyncTaskWithProgress {

		public ConfirmRecvTask() {
			super(PPDealConfirmRecvResultActivity.this, true);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getPpServerUrl());
			url.append("deal/cfmRecv.xhtml");
			url.append("?uk=").append(getUk());
			url.append("&mk=").append(getMk());
			url.append("&dealCode=").append(dealPo.dealCode);
			// '|' is not a legal URL character, so the list goes encoded.
			url.append("&subDealCodeList=").append(URLEncoder.encode(subDealCodes));
			url.append("&token=").append(token);
			url.append("&pgid=").append(pgid);
			url.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
			
			// 从服务器获取确认收货的返回结果
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(
			        PPDealConfirmRecvResultActivity.this, url.toString());
			if (jsonObj != null) {
			    try {
			        // A reply with no errCode counts as success, because the default is 0.
			        int errCode = jsonObj.optInt("errCode", 0);
			        if (errCode == 0) {
			            // If "data" is missing, optJSONObject returns null and the chained call
			            // throws. The catch below handles it, and the method then returns null.
			            return jsonObj.optJSONObject("data").optString("result", "");
			        }
			    } catch(Exception e) {
			        Log.d("PPDealConfirmRecvResultActivity", "parse cfmRecvDealJson result error");
			    }
			}
			
			// Null covers three cases: no reply, a non-zero errCode, or a parse error.
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// 根据收货结果初始化界面
			if (result == null || !(result instanceof String) || !"0".equals(result)) {
			    handleCfmRecvFail();
			}
		}
	}
}
