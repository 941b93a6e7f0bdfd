/*
 * Shows the account page: nickname, avatar and colour-level badge, order counters, coupon and
 * voucher labels, plus entries to other account screens. onCreate binds views and click listeners.
 * Each onResume while logged in runs sayHello, which starts WorkAsyncTask to fetch the summary
 * counts and, until an avatar has loaded, ImageLoader for the picture. The counter fields are
 * written on the background thread and then read by onPostExecute and by the click handlers on the
 * UI thread. Login and logout both go through reset, which cancels both tasks and restores every
 * label to its zero state. Most entries first start the login flow when the user is not logged in.
 */
package com.qq.buy.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.bean.UserInfo;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.CountImageView;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.main.more.SettingActivity;
import com.qq.buy.pp.PPConstants;
import com.qq.buy.pp.main.my.MyPPDealListV2Activity;
import com.qq.buy.pp.main.my.MyShopCouponActivity;
import com.qq.buy.pp.main.my.address.PPMyAddressActivity;
import com.qq.buy.pp.main.my.favorite.PPMyFavoriteActivity;
import com.qq.buy.pp.main.my.vb2c.Vb2cDealActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;
import com.qq.buy.web.WebKitActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMyActivity extends MainActivity {

	public static final String TAG = "MainMyActivity";

	private View myInfoView;
	private View needPayView;
	private View needConfirmView;
	private View needEvalView;
	private View allDealView;
	private TextView nickNameTv;
	private ImageView avatarImg;
	private TextView needPayTv;
	private TextView needConfirmTv;
	private TextView needEvalTv;
	private TextView couponTv;
	private TextView voucherTv;
	private TextView vb2cPayTv;
	private TextView favTv;
	private TextView addressTv;
	private ImageView imgBtnView;

	private int needPayNum = 0; // 待付款订单数
	private int needConfirmNum = 0; // 待确认订单数
	private int needEvalNum = 0; // 待评价订单数
	private int totalDealNum = 0; // 全部订单数目
	private int couponNum = 0; // 礼包券个数
	private int redPackageNum = 0; // 代金券个数
	
	/**
	 * Text colour for counters above zero; num_color2 is used when a counter is zero.
	 */
	private ColorStateList num_color1;
	private ColorStateList num_color2;

	/**
	 * The latest summary task; sayHello cancels any earlier one before starting a new one.
	 */
	private AsyncTask<String, Integer, Boolean> workTask;
	private ImageLoader imgLoader;
	private Bitmap userImage;
	/**
	 * Becomes true only after the avatar has loaded. Until then every sayHello refreshes the
	 * nickname, colour badge and avatar again.
	 */
	private boolean isUserInit = false;
	private TextView colorLevelTv;
	private TextView colorAreaTv;
	/**
	 * Colour-level state: level and on/off come from the cached user info, while the URL and
	 * description come from the summary response.
	 */
	private int colorLevel = 0;
	private boolean colorState = false;
	private String colorUrl = "";
	private String colorDesc = "进入彩钻专区";

	/**
	 * Cancels with interruption only a task that exists and has not finished; null or finished
	 * tasks are ignored.
	 */
	private void clearWorkTask(AsyncTask<?, ?, ?> task) {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_myinfo_layout);
		setUpViews();
		setUpListeners();
		this.num_color1 = this.getResources().getColorStateList(R.color.main_my_label_num_selector);;
		this.num_color2 = this.getResources().getColorStateList(R.color.main_my_label_num2_selector);
	}


	/** Called when the activity is entered. */
	@Override
	protected void onResume() {
		super.onResume();
		// Highlights the fourth tab (index 3) of the bottom bar.
		selectBottomBar(3);	
		// Refetches the summary on every resume while logged in, so the counts follow changes made
		// on other screens.
		if (isLogin()) {
			sayHello();
		}
	}
	
	private void setUpViews() {
		mCmdyNumView = (CountImageView) findViewById(R.id.counter);
		myInfoView = findViewById(R.id.myInfoLL);
		nickNameTv = (TextView) findViewById(R.id.nickNameTv);
		avatarImg = (ImageView) findViewById(R.id.avatarImg);
		colorLevelTv = (TextView) findViewById(R.id.colorLevelTv);
		colorAreaTv = (TextView) findViewById(R.id.colorAreaTv);
		needPayTv = (TextView) findViewById(R.id.needPayTv);
		needPayView = findViewById(R.id.needPayLL);
		needConfirmTv = (TextView) findViewById(R.id.needConfirmTv);
		needConfirmView = findViewById(R.id.needConfirmLL);
		needEvalTv = (TextView) findViewById(R.id.needEvalTv);
		needEvalView = findViewById(R.id.needEvalLL);
		allDealView = findViewById(R.id.allDealLL);
		vb2cPayTv = (TextView) findViewById(R.id.vb2cPayTv);
		couponTv = (TextView) findViewById(R.id.couponTv);
		voucherTv = (TextView) findViewById(R.id.voucherTv);
		favTv = (TextView) findViewById(R.id.favTv);
		addressTv = (TextView) findViewById(R.id.addressTv);
		V2TopToolBar toolBar = (V2TopToolBar) findViewById(R.id.topbar);
		// The settings button is looked up inside the toolbar and may be absent, which is why its
		// listener is guarded below.
		imgBtnView = (ImageView) toolBar.findViewById(R.id.v2_top_bar_img_btn);
	}

	private void setUpListeners() {
		myInfoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLogin()) {
					login();
				}
			}
		});
		
		needPayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLogin())
					login();
				else {
					// The counters stay 0 until a summary load succeeds, so before that this entry
					// only shows a toast.
					if (needPayNum > 0) {
						sendIntent(0, needPayNum);
					} else {
						Toast.makeText(MainMyActivity.this, "待付款订单数为0", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		needConfirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLogin())
					login();
				else {
					if (needConfirmNum > 0) {
						sendIntent(2, needConfirmNum);
					} else {
						Toast.makeText(MainMyActivity.this, "待收货订单数为0", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		needEvalView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLogin())
					login();
				else {
					if (needEvalNum > 0) {
						sendIntent(3, needEvalNum);
					} else {
						Toast.makeText(MainMyActivity.this, "待评价订单数为0", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		allDealView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLogin())
					login();
				else {
					if (totalDealNum > 0) {
						sendIntent(5, totalDealNum);
					} else {
						Toast.makeText(MainMyActivity.this, "订单数为0", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		vb2cPayTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLogin())
					login();
				else {
					sendIntent(Vb2cDealActivity.class);
				}
			}
		});
		couponTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLogin())
					login();
				else {
					Intent intent = new Intent();
					// The coupon entry passes type 2; the voucher entry below opens the same
					// screen with type 4.
					intent.putExtra("coupon_type", 2);
					intent.setClass(MainMyActivity.this, MyShopCouponActivity.class);
					startActivity(intent);
				}
			}
		});
		
		voucherTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!isLogin())
					login();
				else {
					Intent intent = new Intent();
					intent.putExtra("coupon_type", 4);
					intent.setClass(MainMyActivity.this, MyShopCouponActivity.class);
					startActivity(intent);
				}
			}
		});
		
		favTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLogin())
					login();
				else {
					sendIntent(PPMyFavoriteActivity.class);
				}
			}
		});
		addressTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLogin())
					login();
				else {
					sendIntent(PPMyAddressActivity.class);
				}
			}
		});
		if (imgBtnView != null) {
			imgBtnView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sendIntent(SettingActivity.class);
				}
			});
		}
        colorAreaTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isLogin())
					login();
				else if(StringUtils.isNotBlank(colorUrl) && URLUtil.isHttpUrl(colorUrl) && colorLevel > 0){
					Intent intent = new Intent(MainMyActivity.this, WebKitActivity.class);
					intent.putExtra("title", "彩钻活动");
					intent.putExtra("show_action_bar", "true");
					intent.putExtra("url", colorUrl );
					intent.putExtra("login", "true");
					intent.putExtra("webkit_append_url", "true");
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Called when an intent result is available.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Backing out of the login screen with any result other than OK closes this page; all
		// other results go to the parent class.
		if (PPConstants.REQ_CODE_LOGIN == requestCode && Activity.RESULT_OK != resultCode) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Drops the loader reference so the next sayHello creates a fresh one, then zeroes every
	 * counter and restores the default labels and an empty avatar.
	 */
	private void reset() {
		clearWorkTask(workTask);
		clearWorkTask(imgLoader);
		imgLoader = null;
		isUserInit = false;
		needPayNum = 0;
		needConfirmNum = 0;
		needEvalNum = 0;
		totalDealNum = 0;
		couponNum = 0;
		redPackageNum = 0;
		colorLevelTv.setVisibility(View.GONE);
		colorAreaTv.setVisibility(View.GONE);
		nickNameTv.setText(R.string.click_to_login);
		needPayTv.setTextColor(num_color2);
		needPayTv.setText("0");
		needConfirmTv.setTextColor(num_color2);
		needConfirmTv.setText("0");
		needEvalTv.setTextColor(num_color2);
		needEvalTv.setText("0");
		couponTv.setText(getText(R.string.shop_coupon).toString());
		voucherTv.setText(getText(R.string.my_info_voucher).toString());
		avatarImg.setImageBitmap(null);
	}

	@Override
	public void onLogin(String qq, String nick, String uk, String mk) {
		super.onLogin(qq, nick, uk, mk);
		// Resetting before sayHello clears the previous account's counts and avatar before the new
		// fetch starts.
		reset();
		sayHello();
	}

	@Override
	public void onLogout() {
		super.onLogout();
		reset();
	}

	private void sayHello() {
		if (isLogin()) {
			clearWorkTask(workTask);
			// Cancelling first means only the newest task can still write the counters.
			workTask = new WorkAsyncTask();
			workTask.execute("");
			if (!isUserInit) {
				String nick = getNickName();
				String sQQ = getQQNum();
				UserInfo userInfo = app.getUserInfo(sQQ);
				if(userInfo != null){
					colorLevel = (int) userInfo.colorLevel;
					// A colorState of 1 means on; any other value means off.
					colorState = userInfo.colorState == 1 ? true : false;
				}
				nickNameTv.setText((nick == null ? "" : nick) + "");
				setColorView();
				// A new loader starts only if there is none or the last one finished; a loader
				// that is still running is left alone.
				if (imgLoader == null || imgLoader.getStatus() == AsyncTask.Status.FINISHED) {
					imgLoader = new ImageLoader();
					imgLoader.execute(getUserImageUrl());
				}
			}
		}
	}

	private void setColorView() {
		// A level of zero or less hides both colour views. The area link appears only once the
		// server has supplied a colorUrl.
		if (colorLevel > 0) {
			if(colorState )
				colorLevelTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.color_on, 0, 0, 0);
			else
				colorLevelTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.color_off, 0, 0, 0);
			colorLevelTv.setText("彩钻" + colorLevel + "级");
			colorLevelTv.setVisibility(View.VISIBLE);
			if(StringUtils.isNotBlank(colorUrl)){
				colorAreaTv.setText(colorDesc);
				colorAreaTv.setVisibility(View.VISIBLE);
			}
		} else {
			colorLevelTv.setVisibility(View.GONE);
			colorAreaTv.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		if (imgLoader != null && imgLoader.getStatus() != AsyncTask.Status.FINISHED) {
			imgLoader.cancel(true);
		}
		
		// Recycles the raw avatar bitmap kept by ImageLoader.
		if (userImage != null && !userImage.isRecycled()) 
			userImage.recycle();

		clearWorkTask(workTask);
		super.onDestroy();
	}

	@Override
	protected boolean isSearchSupport() {
		return false;
	}

	/**
	 * Fetches the account summary in the background and, on the UI thread, writes the counts into
	 * the labels.
	 */
	private class WorkAsyncTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isGetData = false;
			String jsonStr = null;
			try {
				StringBuilder url = new StringBuilder();
				url.append(app.getEnv().getPpServerUrl()).append("my/summary.xhtml?");
				url.append("uk=").append(getUk());
				url.append("&mk=").append(getMk());
				url.append("&pgid=").append(pgid);
				url.append("&ver=").append(4);
				// The ptag is built from the page ids held by the activity, with 1 as the final
				// argument.
				url.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
				jsonStr = HttpUtils.downloadURLByGet(MainMyActivity.this, url.toString());
			} catch (Exception e) {
				Log.d(TAG, e.getMessage(), e);
			}

			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// optInt returns 0 for absent fields, so a response without these codes counts
					// as success.
					int errCode = jsonObj.optInt("errCode");
					int retCode = jsonObj.optInt("retCode");
					if (errCode == 0 && retCode == 0) {
						JSONObject data = jsonObj.optJSONObject("data");

						if (data != null) {
							JSONObject summary = data.optJSONObject("summary");

							// Only a present summary object updates the fields and returns true. A
							// network error, null body, JSON error or missing object returns false
							// and leaves the previous values in place.
							if (summary != null) {
								needPayNum = summary.optInt("waitBuyerPayCount", 0);
								needConfirmNum = summary.optInt("waitBuyerReceiveCount", 0);
								needEvalNum = summary.optInt("waitBuyerEvalCount", 0);
								
								couponNum = summary.optInt("waitUsingShopPkgCount", 0);
								redPackageNum = summary.optInt("waitUsingRedPkgCount", 0);

								totalDealNum = summary.optInt("allDealCount", 0);
								colorUrl = summary.optString("colorUrl","");
								colorDesc = summary.optString("colorDesc", "进入彩钻专区");
								// A blank description from the server falls back to the default
								// text.
								if(StringUtils.isBlank(colorDesc))
									colorDesc = "进入彩钻专区";
								isGetData = true;
							}
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "json:" + jsonStr.toString(), e);
				}
			}
			return isGetData;
		}

		protected void onPostExecute(Boolean result) {
			// On false the labels keep what they showed before.
			if (result != null && result) {
				// Example: a count of 3 shows "3" in num_color1, while 0 shows "0" in num_color2.
				if (needPayNum > 0) {
					needPayTv.setText(needPayNum + "");
					needPayTv.setTextColor(num_color1);
				} else {
					needPayTv.setTextColor(num_color2);
					needPayTv.setText("0");
				}
				if (needConfirmNum > 0) {
					needConfirmTv.setTextColor(num_color1);
					needConfirmTv.setText(needConfirmNum + "");
				} else {
					needConfirmTv.setTextColor(num_color2);
					needConfirmTv.setText("0");
				}
				if (needEvalNum > 0) {
					needEvalTv.setTextColor(num_color1);
					needEvalTv.setText(needEvalNum + "");
				} else {
					needEvalTv.setTextColor(num_color2);
					needEvalTv.setText("0");
				}
				// Example: with 2 coupons the label becomes the coupon text followed by "2张"; with
				// 0 it is the plain text.
				if (couponNum > 0)
					couponTv.setText(getText(R.string.shop_coupon).toString() + couponNum + "张");
				else
					couponTv.setText(getText(R.string.shop_coupon).toString());
				
				if(redPackageNum > 0)
					voucherTv.setText(getText(R.string.my_info_voucher).toString() + redPackageNum + "张");
				else
					voucherTv.setText(getText(R.string.my_info_voucher).toString());
				
				// Rerun because colorUrl may have just arrived, which lets the area link appear.
				setColorView();
			}
		}
	}

	class ImageLoader extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A task cancelled here never reaches onPostExecute, so with no network the avatar
			// stays empty and isUserInit stays false, and the next resume tries again.
			if (!SysUtil.isNetworkAvaliable(MainMyActivity.this)) {
				cancel(true);
			}
		}

		@Override
		protected Bitmap doInBackground(String... param) {
			// The single parameter is the avatar URL from getUserImageUrl.
			String url = param[0];
			return HttpUtils.getImage(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// The raw bitmap is kept so that onDestroy can recycle it.
				userImage = result;
				avatarImg.setBackgroundResource(R.drawable.circle_image_bg);
				avatarImg.setImageBitmap(Util.getRoundedCornerBitmap(result, 2f));
				// Marks the header as loaded, so later resumes refresh only the counts.
				isUserInit = true;
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Starts the given screen with no extras.
	 */
	private void sendIntent(Class<? extends Activity> targetActivity) {
		Intent intent = new Intent();
		intent.setClass(this, targetActivity);
		startActivity(intent);
	}
	
	/**
	 * Opens the deal list with the group index stored under "idx". Callers pass 0 for pending
	 * payment, 2 for pending receipt, 3 for pending evaluation and 5 for all orders.
	 */
	private void sendIntent(int iGroupID, int iSubID) {
		Intent intent = new Intent();
		intent.setClass(this, MyPPDealListV2Activity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("idx", iGroupID);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
