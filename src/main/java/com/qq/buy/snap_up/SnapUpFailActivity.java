/*
 * Shows the screen for a failed snap-up attempt and tailors it to optional Intent extras. onCreate
 * first calls check() to copy the "errMsg" and "snapUpType" extras into fields, and only then
 * builds the views, which read those fields. A non-empty message replaces the default tips title.
 * Type 1 changes the toolbar title and hides the snap-up buttons. goSnapupHome and goViewCheats
 * each take a View and open another screen.
 */
package com.qq.buy.snap_up;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.StringUtils;
import com.qq.buy.web.WebKitActivity;

/**
 * 秒杀活动抢失败页面
 * 
 */
public class SnapUpFailActivity extends SubActivity {
	
	private String errMsg = null;
	private int snapUpType = 0;
	
	//初始化参数，无参数时返回保持当前不变
	public boolean check(){
		// Every path returns true. A missing Intent or extras bundle leaves errMsg null and
		// snapUpType 0, the defaults declared above.
		boolean ret = true;
		
		Intent intent = getIntent();
		if(intent == null){
			ret = true;
			return ret;
		}
		
		Bundle bundle = intent.getExtras();
		if(bundle == null){
			ret = true;
			return ret;
		}
		
		errMsg = bundle.getString("errMsg");
		// A missing key yields 0, so only an explicit value of 1 switches to the special layout.
		snapUpType = bundle.getInt("snapUpType", 0);
		ret = true;

		return ret;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setUpViews, because the view setup reads the fields that check() fills.
		check();
		
		setUpViews();
		
		setUpListeners();
	}


	private void setUpViews(){
        setContentView(R.layout.snap_up_fail);
        
        if(StringUtils.isNotEmpty(errMsg)){
        	TextView errMsgTv = (TextView)findViewById(R.id.errMsgTv);
        	errMsgTv.setText(errMsg);
        	
        	// The tips title is hidden only when a message is shown, so a null or empty errMsg
        	// keeps the default text.
        	findViewById(R.id.tipsTitleTv).setVisibility(View.GONE);
        }
        
        if(snapUpType == 1){
			V2TopToolBar mTopToolbar= (V2TopToolBar)findViewById(R.id.topbar);
			mTopToolbar.setTitle(getText(R.string.special_snap_up_title).toString());
			
			View snapUpBtns = findViewById(R.id.snapUpBtns);
			snapUpBtns.setVisibility(View.GONE);
		}
	}
	
	
	private void setUpListeners(){
		initBackButton();
	}



	/**
	 * 返回秒杀页面
	 */
	public void goSnapupHome(View v){
		Intent intent = new Intent();
		// CLEAR_TOP brings an existing SnapUpActivity forward and finishes the activities above
		// it, rather than stacking a new copy. finish() then also closes this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, SnapUpActivity.class);
		startActivity(intent);
		
		finish();
	}
	
	/**
	 * 查看秒杀攻略
	 */
	public void goViewCheats(View v){
		Intent intent = new Intent(this, WebKitActivity.class);
		intent.putExtra("title", getResources().getString(R.string.snap_up_guide_title));
		intent.putExtra("url", "http://m.store.example/pc/appSpread.xhtml?tid=pp_snap_up_cheats");
		intent.putExtra("webkit_append_url", "false");
		startActivity(intent);
	}

	
	
}
