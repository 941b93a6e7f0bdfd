/*
 * Full-network recharge screen that hosts three tabs (mobile, service and game) in a TabPager and
 * builds each RechargeView subclass the first time the adapter instantiates its page. currentTabId
 * starts from the init_tab_index extra and is then updated by onPageSelected. It sends activity
 * results, login retries and the back key to the visible tab's view. A payment page result becomes
 * a successful returnBack, a contact pick fills the mobile phone number, and a login result
 * triggers rerecharge. Dialog 0 is a spinner and dialog 1 a network alert whose positive button
 * finishes the activity.
 */
package com.qq.buy.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.ui.CustomAlertDialog;
import com.qq.buy.common.ui.CustomDialogListener;
import com.qq.buy.common.ui.TabPager;
import com.qq.buy.main.SubActivity;
import com.qq.buy.tenpay.QQTenpayActivity;
import com.qq.buy.util.Constant;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

/**
 * 全网充值界面
 *
 */
public class SubChargeActivity extends SubActivity implements ViewPager.OnPageChangeListener {

	final static String TAG = "SubChargeActivity";
	
	/**
	 * 手机充值
	 */
	private MobileRechargeView mobileRechargeView;
	
	/**
	 * QQ服务充值
	 */
	private QqServiceRechargeView qqServiceRechargeView;
	
	/**
	 * 网游充值
	 */
	private GameRechargeView gameRechargeView;
	
	/**
	 * Tab控制类
	 * 
	 */
	protected TabPager mTabPager;
	
	/**
	 * 当前显示的Tab项
	 */
	protected int currentTabId = 0;
	
	/**
	 * initParam runs before the pager is set up so that currentTabId is known when the starting
	 * page is chosen.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sub_charge_layout);
		//顶部标题按钮
		initBackButton();
		//初始化传递的参数
		initParam();
		//Tab控制类
		mTabPager = (TabPager) findViewById(R.id.tab_pager);
		
		// Titles and layouts are paired by index, and that index is the position used by
		// instantiateItem and currentTabId: 0 mobile, 1 service, 2 game.
		RechargeTabAdapter mTabAdapter = new RechargeTabAdapter();
		String[] tabTitles = { getText(R.string.recharge_mobile).toString(),
				getText(R.string.recharge_qq_service).toString(),
				getText(R.string.recharge_game).toString()};
		int[] layouts = { R.layout.recharge_mobile_layout,
				R.layout.recharge_qq_service_layout,
				R.layout.recharge_game_layout};

		mTabAdapter.setTabPages(tabTitles, layouts);
		mTabPager.setAdapter(mTabAdapter);
		
		mTabPager.setOnPageChangeListener(this);

		// Index 0 skips setCurrentItem and keeps the pager's starting page.
		if (currentTabId != 0){
			mTabPager.setCurrentItem(currentTabId);
		}
	}
	
	/**
	 * 初始化跳转过来的参数，根据参数，打开指定的Tab界面
	 *
	 */
	private void initParam(){
    	Intent intent = getIntent();
    	if(intent != null){
    		Bundle bundle = intent.getExtras();
    		if(bundle != null){
    			//index
    			String initTabStr = bundle.getString("init_tab_index");
    			if (!StringUtils.isEmpty(initTabStr)) {
					// parseInt throws NumberFormatException for non-numeric text; a number outside
					// 0 to 2 is stored as is and matches no case in the switches below.
					currentTabId = Integer.parseInt(initTabStr);
    			}
    		}
    	}
    }
	
	@Override
    protected boolean isSearchSupport() {
    	return false;
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A payment page success is reported to the tab that is current now, and a view not yet
        // created is skipped; "pay_result=0" makes returnBack take its success branch.
        if(QQTenpayActivity.ACTIVITY_TYPE==requestCode  && resultCode == Activity.RESULT_OK){
            switch (currentTabId) {
                case 0:
                    if (mobileRechargeView != null) {
                        mobileRechargeView.returnBack("0",
                                "pay_result=0");
                    }
                    break;
                case 1:
                    if (qqServiceRechargeView != null) {
                        qqServiceRechargeView.returnBack("0",
                                "pay_result=0");
                    }
                    break;
                case 2:
                    if (gameRechargeView != null) {
                        gameRechargeView.returnBack("0",
                                "pay_result=0");
                    }
                    break;
            }
    	} else if(2 == requestCode && 2 == resultCode){
    		//从通讯录中读取联系人信息
            String userName = data.getStringExtra("contact_name");
            // Request and result code 2 carry the picked contact's name and number, which go to
            // the mobile view.
            String phoneNum = data.getStringExtra("telNum");
            mobileRechargeView.setPhoneNum(userName, phoneNum); 
    	} else if(com.qq.buy.pp.PPConstants.REQ_CODE_LOGIN == requestCode && Activity.RESULT_OK == resultCode){
    		//登录后重新充值
    		switch (currentTabId) {
			case 0:
				// The current tab's view must already have been created by the adapter, since
				// these calls are not null-checked.
				mobileRechargeView.rerecharge();
				break;
			case 1:
				qqServiceRechargeView.rerecharge();
				break;
			case 2:
				gameRechargeView.rerecharge();
				break;
            }
    	}
    }
    
    @Override
	protected Dialog onCreateDialog(int id){
		Dialog result = null;
		switch (id) {
		case 0:
			// Dialog 0 cannot be cancelled by the user, so it stays up until the code dismisses
			// it.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			String waiting = getResources().getString(R.string.waiting);
			progressDialog.setMessage(waiting);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			result = progressDialog;
			break;

		case 1: {
			// Dialog 1 is the one RechargeView shows for serviceUnavaliable; it reuses the base
			// DIALOG_INFO dialog as a CustomAlertDialog, and its positive button finishes with
			// RESULT_OK.
			result = super.onCreateDialog(Constant.DIALOG_INFO);
			String msg = getString(R.string.network_check_tips);
			((CustomAlertDialog)result).setTitle(R.string.network_not_available);
			((CustomAlertDialog)result).setMessage(msg);
			CustomDialogListener listener = new CustomDialogListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						setResult(Activity.RESULT_OK);
						SubChargeActivity.this.finish();
					}
				}
			};
			((CustomAlertDialog)result).setListener(listener);
			break;
		}
			
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}
    
    @Override
    public void onDestroy(){
    	// Each created view's cancel runs before the base teardown, and views never built are
    	// skipped.
    	if (mobileRechargeView != null)
    		mobileRechargeView.cancel();
    	if (qqServiceRechargeView != null)
    		qqServiceRechargeView.cancel();
    	if (gameRechargeView != null)
    		gameRechargeView.cancel();
    	super.onDestroy();
    }
    
    @Override
	public void onBackPressed() {
		// Back is handed to the current tab's backReturn; super.onBackPressed is not called here,
		// so any exit is left to backReturn.
		switch (currentTabId) {
		case 0:
			mobileRechargeView.backReturn();
			break;
		case 1:
			qqServiceRechargeView.backReturn();
			break;
		case 2:
			gameRechargeView.backReturn();
			break;
		}
        Util.hideKeyboard(this);
	}

	/**
	 * 充值的TAB事件处理类
	 * 
	 */
	protected class RechargeTabAdapter extends TabPager.TabPagerAdapter {

		public RechargeTabAdapter() {
			// 3 is the page count, matching the three titles and layouts.
			super(SubChargeActivity.this, 3);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// If a position is instantiated again, the new page view is returned but the existing
			// RechargeView stays bound to the view it was built with.
			View view = (View) super.instantiateItem(container, position);
			switch (position) {
			case 0:
				if (mobileRechargeView == null) {
					view.setId(R.id.mobileTab);
					// getPtag receives the source, previous and current page ids plus this tab's
					// index.
					String ptag = PageIds.getPtag(sourcePgid, prePgid, iPgid, 0);
					mobileRechargeView = new MobileRechargeView(SubChargeActivity.this, view, iPgid, ptag);
					mobileRechargeView.initMobileRecharge();
					mobileRechargeView.showInitPage();
				}
				break;
			case 1:
				if (qqServiceRechargeView == null) {
					view.setId(R.id.qqServiceTab);
					String ptag = PageIds.getPtag(sourcePgid, prePgid, iPgid, 1);
					qqServiceRechargeView = new QqServiceRechargeView(SubChargeActivity.this, view, iPgid,ptag);
					qqServiceRechargeView.initQqServiceRecharge();
					qqServiceRechargeView.showInitPage();
					// The service tab is the only one that also calls initData after showInitPage.
					qqServiceRechargeView.initData();
				}
				break;
			case 2:
				if (gameRechargeView == null) {
					view.setId(R.id.gameTab);
					String ptag = PageIds.getPtag(sourcePgid, prePgid, iPgid, 2);
					gameRechargeView = new GameRechargeView(SubChargeActivity.this, view, iPgid, ptag);
					gameRechargeView.initGameRecharge();
					gameRechargeView.showInitPage();
				}
				break;
			default:
				break;
			}
			return view;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int id) {
		// Keeps currentTabId in step with the visible page so results and the back key reach the
		// right view.
		currentTabId = id;
	}
}
