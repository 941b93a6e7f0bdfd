/*
 * Popup for trading shopping points for extra tree shakes, switching between three panels: the
 * offer, a success panel and a failure panel. The caller sets the callback, then calls
 * setConstantData to fix the points per exchange, then setMutableData to show the current points,
 * and onShowPopup before each showing to return to the offer panel. A tap on the exchange button
 * runs ExchangeAsyncTask, which fetches the URL built by the callback and picks the success or
 * failure panel from the parsed result. On every dismissal the callback reinitialises the tree,
 * and it also runs its optional reinitialisation when an exchange succeeded since the last
 * onShowPopup.
 */
package com.qq.buy.shaketree;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.category.NewCategoryListActivity;
import com.qq.buy.common.JsonResult;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;

import org.json.JSONObject;

public class ExchangePopup extends PopupWindow{
	
	private Context context;
	
	/**
	 * 记录是否用户在这一次摇动树的过程中有过成功的兑换摇树机会
	 */
	private boolean hasSuccess = false;

	/**
	 * first view
	 */
	private RelativeLayout exchangeContent = null;
	
	/**
	 * second view for success
	 */
	private RelativeLayout exchangeSuccess = null;
	
	/**
	 * twird view for failure
	 */
	private RelativeLayout exchangeFailure = null;
	
	/**
	 * description
	 */
	private TextView exchangeContentDesc = null;
	
	/**
	 * available points
	 */
	private TextView exchangeContentPoints = null;
	
	/**
	 * count of point for one pm
	 */
	private TextView exchangeActualPoints = null;
	
	/**
	 * the text view for points uses for success
	 */
	private TextView exchangeSuccessPoints = null;
	
	/**
	 * the text view for times have been use
	 */
	private TextView exchangeSuccesstimes = null;
	
	/**
	 * the failure title
	 */
	private TextView exchangeFailureTitle = null;
	
	/**
	 * the content of failure
	 */
	private TextView exchangeFailureContent = null;
	
	/**
	 * close button
	 */
	private ImageView closeImg = null;
	
	/**
	 * the point you must exchange one pm
	 */
	private int exchangeUnit = 0;
	
	/**
	 * 兑换按钮
	 */
	private Button exchangeButton = null;
	
	/**
	 * 兑换成功是的继续兑换按钮
	 */
	private Button continueExchange = null;
	
	/**
	 * 兑换成功时候的返回摇树按钮
	 */
	private Button backTreeExchange = null;
	
	/**
	 * 兑换失败时候的摇树重试按钮
	 */
	private Button exchangeRetry = null;
	
	/**
	 * Used without a null check on dismissal, in the shopping button and throughout the task, so
	 * setCallBack must run before any of these.
	 */
	private ExchangePopupCallBack callBack;

	/**
	 * The content view must hold the three panels, the text views and the buttons that init looks
	 * up.
	 */
	public ExchangePopup(View contentView, int width, int height) {
		super(contentView, width, height);
		init();
	}

	private void init() {
		context = getContentView().getContext();
		exchangeContent = (RelativeLayout) getContentView().findViewById(R.id.exchange_content);
		exchangeSuccess = (RelativeLayout) getContentView().findViewById(R.id.exchange_success);
		exchangeFailure = (RelativeLayout) getContentView().findViewById(R.id.exchange_failure);
		
		//default is first view
		exchangeContent.setVisibility(View.VISIBLE);
		exchangeSuccess.setVisibility(View.GONE);
		exchangeFailure.setVisibility(View.GONE);
		
		exchangeContentDesc = (TextView) getContentView().findViewById(R.id.exchange_content_desc);
		exchangeContentPoints = (TextView) getContentView().findViewById(R.id.exchange_content_points);
		exchangeActualPoints = (TextView) getContentView().findViewById(R.id.exchange_content_exchange_actual_point);
		exchangeSuccessPoints = (TextView) getContentView().findViewById(R.id.gradeLabel);
		exchangeSuccesstimes = (TextView) getContentView().findViewById(R.id.timesLabel);
		exchangeFailureTitle = (TextView) getContentView().findViewById(R.id.failureTitle);
		exchangeFailureContent = (TextView) getContentView().findViewById(R.id.failureContent);
		
		closeImg = (ImageView) getContentView().findViewById(R.id.exchange_close);
		closeImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ExchangePopup.this.dismiss();				
			}
		});
		
		exchangeButton = (Button) getContentView().findViewById(R.id.exchange_content_exchange_button);
		exchangeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled before the task starts so repeated taps don't send a second exchange.
				// setMutableData, the retry button or a no-network cancel enables it again.
				exchangeButton.setClickable(false);
				new ExchangeAsyncTask().execute();
			}
		});
		
		//兑换成功时的继续兑换按钮，回到初始显示兑换提示的时候的样子
		continueExchange = (Button) getContentView().findViewById(R.id.continueExchange);
		//这个是点击摇树返回按钮后，关闭popup的东西
		backTreeExchange = (Button) getContentView().findViewById(R.id.backTree);
		//兑换失败时的重试按钮
		exchangeRetry = (Button) getContentView().findViewById(R.id.exchangeRetry);
		
		// Fires on every dismissal, including those from the close icon and the back-to-tree
		// button.
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				callBack.essentialReinitialTree();
				if(hasSuccess){
					callBack.optionalReinitialTree();
				}
			}
		});
	}
	
	/**
	 * Clearing hasSuccess here limits the optional reinitialisation on dismiss to exchanges made
	 * during this showing.
	 */
	public void onShowPopup(){
		//每次显示popup，都需要默认显示的是兑换提示的兑换按钮，而不是只有第一次
		exchangeContent.setVisibility(View.VISIBLE);
		exchangeSuccess.setVisibility(View.GONE);
		exchangeFailure.setVisibility(View.GONE);
		
		hasSuccess  = false;
	}
	
	public void setCallBack(ExchangePopupCallBack callBack){
		this.callBack = callBack;
	}
	
	/**
	 * Must run before setMutableData, which compares the user's points against the exchangeUnit
	 * stored here. The description shows the daily limit maxExchangeTimes in red.
	 */
	public void setConstantData(UserInfo userInfo) {
		String exchangeContentDescStr = "<font color='red'>兑换的摇树机会仅在当天有效且上限"+userInfo.maxExchangeTimes+"次</font>";
		exchangeContentDesc.setText(Html.fromHtml(exchangeContentDescStr));
		this.exchangeUnit = userInfo.exchangePointsUnit;
	}

	/**
	 * Resets the button label and clickability, then shows the available points and the points
	 * needed per exchange.
	 */
	public void setMutableData(UserInfo userInfo) {
		exchangeButton.setText("立即兑换");
		exchangeButton.setClickable(true);
		
		String exchangeContentPointsStr = "<font color='#666666'>可用积分</font>：<font color='red'>"+userInfo.userPoints+"</font>";
		// With fewer points than one exchange costs, such as 80 against a unit of 100, the
		// listener set in init is replaced. A tap then opens the category list and asks the
		// callback to finish the activity.
		if(userInfo.userPoints < exchangeUnit){	//当前没有足够的积分，则显示跳转到购物去挣积分的东西
			exchangeButton.setBackgroundResource(R.drawable.shake_tree_exchange_orange_bg);
			exchangeButton.setText("购物送积分");
			exchangeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(context, NewCategoryListActivity.class);
					context.startActivity(intent);
					callBack.finishShakeTreeActivity();
				}
			});
		}
		
		exchangeContentPoints.setText(Html.fromHtml(exchangeContentPointsStr));
		exchangeActualPoints.setText(userInfo.exchangePointsUnit+"个网购积分可以兑换一次摇树机会哦");
	}
	
	/**
	 * 兑换摇树机会的异步任务
	 */
	protected class ExchangeAsyncTask extends AsyncTask<String, String, JsonResult> {

		@Override
		protected void onPreExecute() {
			
			// Without a network the task is cancelled and the button is made clickable again. A
			// cancelled AsyncTask does not reach onPostExecute, so the panels stay as they are.
			if(!SysUtil.isNetworkAvaliable(context)){
				callBack.showNetworkErrDialog();
				exchangeButton.setClickable(true);
				cancel(true);
			}else{
				exchangeButton.setText("正在兑换...");
			}
		}

		@Override
		protected JsonResult doInBackground(String... params) {

			JsonResult result = new JsonResult();
			
			// generateUrl is called on the background thread, not the UI thread.
			String url = callBack.generateUrl(exchangeUnit);
			
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(context, url);
			result.setJsonObj(jsonObj);
			// A failed base parse becomes null, which onPostExecute treats as a failure.
			if(!result.parseJsonObj()){
				result = null;
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(JsonResult result) {
			// Success needs both errCode and retCode to be 0. Anything else, including a null
			// result, shows the failure panel.
			if(result != null && result.errCode==0 && result.retCode == 0){
				exchangeSuccess.setVisibility(View.VISIBLE);
				exchangeContent.setVisibility(View.GONE);
				exchangeFailure.setVisibility(View.GONE);
				
				String exchangeSuccessPointsStr = "您使用<font color='red'>"+exchangeUnit+"</font>个网购积分";
				String exchangeSuccesstimesStr = "兑换了<font color='red'>1</font>次摇树机会";
				exchangeSuccessPoints.setText(Html.fromHtml(exchangeSuccessPointsStr));
				exchangeSuccesstimes.setText(Html.fromHtml(exchangeSuccesstimesStr));
				
				hasSuccess = true;
				// The callback is told the points spent, which is one exchangeUnit per successful
				// exchange.
				callBack.minusAlreadyExchange(exchangeUnit);
				
				// Button listeners are set anew on each success. Continue returns to the offer
				// panel without clearing hasSuccess, so the later dismissal still runs the
				// optional reinitialisation.
				backTreeExchange.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						ExchangePopup.this.dismiss();
					}
				});
				
				continueExchange.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						//回到初始显示兑换提示的时候的样子
						exchangeContent.setVisibility(View.VISIBLE);
						exchangeFailure.setVisibility(View.GONE);
						exchangeSuccess.setVisibility(View.GONE);
					}
				});
				
			}else{
				exchangeSuccess.setVisibility(View.GONE);
				exchangeContent.setVisibility(View.GONE);
				exchangeFailure.setVisibility(View.VISIBLE);
				
				String exchangeFailureTitleStr;
				// The server's errMsg2, trimmed, becomes the title when present. A null result or
				// a blank message gives the generic failure title.
				if(result == null || StringUtils.isBlank(result.errMsg2)){
					exchangeFailureTitleStr = "兑换失败";
				}else{
					exchangeFailureTitleStr = result.errMsg2.trim();
				}
				exchangeFailureTitle.setText(exchangeFailureTitleStr);
				exchangeFailureContent.setText("主人，有太多人在兑，请稍后再试试吧");
				
				exchangeRetry.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//点击失败时候的重试键，回到初始显示兑换提示的时候的样子
						exchangeContent.setVisibility(View.VISIBLE);
						// Retry restores the label and clickability that the exchange tap and
						// onPreExecute changed.
						exchangeButton.setText("立即兑换");
						exchangeButton.setClickable(true);
						exchangeFailure.setVisibility(View.GONE);
						exchangeSuccess.setVisibility(View.GONE);
					}
				});
			}
		}
	}
}
