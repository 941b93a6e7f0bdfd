/*
 * Hosts a flash-sale popup that shows one of three layouts, chosen by updateSnapState(): a sign-in
 * prompt, a countdown before the sale, or voice keyword entry once the sale runs. The embedded
 * CountDown is put in popup mode, and its transition callback feeds updateSnapState(), so the
 * layout follows the countdown. The layouts read the login and address flags, so setLogin() and
 * setAddress() must come before a state update. setSnap() must come before the running layout,
 * which reads the snap's tag. When the sale starts, a message carrying the snap goes to the
 * handler from setSnapHandler() to begin voice recognition.
 */
package com.qq.buy.snap_up;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.voice.AnimatedMicView;

public class PopUpView extends RelativeLayout {

	private String TAG = "PopUpView";
	
	/**
	 * Set only by setAddress(), and only when the address view exists.
	 */
	private boolean hasAddress = false;
	
	private boolean isLogin = false;
	
	private SnapListResult.Snap snap = null;
	
	private ImageView imgView;
	private LinearLayout keywordsLayout;
	private TextView tipsView;
	private AnimatedMicView micUp;
	private View micDown;
	private TextView keywordsView;
	private LinearLayout addressLayout;
	private CountDown countDown;
	private View countDownTips;
	
	/**
	 * Receives the start-recognition message; when null, starting the sale sends nothing.
	 */
	private Handler snapHandler = null;
	
	/**
	 * Message code for starting voice recognition; obj holds the snap, and onDestroy() removes
	 * undelivered ones.
	 */
	public static final int MSG_START_VOICE_RECOGNIZE_IN_POPUP = 11086;
	
	public PopUpView (Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PopUpView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.snap_popup, this);
		
		imgView = (ImageView) findViewById(R.id.snap_up_pic);
		keywordsLayout = (LinearLayout) findViewById(R.id.snap_up_words_area);
		tipsView = (TextView) findViewById(R.id.snap_up_tips);
		micUp = (AnimatedMicView) findViewById(R.id.snap_up_mic);
		micUp.init(R.drawable.snap_up_mic, R.drawable.snap_up_mic_full);
		micDown = findViewById(R.id.snap_up_mic2);
		keywordsView = (TextView) keywordsLayout.findViewById(R.id.snap_up_words);
		addressLayout = (LinearLayout) findViewById(R.id.snap_up_user_info);
		countDown = (CountDown) findViewById(R.id.snap_up_count_down);
		// Popup mode and suffix must be set before any count starts, since every tick styles the
		// view by them.
		countDown.setSlo("秒");
		countDown.setInsidePopview(true);
		countDownTips = findViewById(R.id.snap_up_count_down_tips);
		// Countdown transitions (1 on start, 3 on end) go straight into the layout switch; 3
		// matches no branch and leaves the layout as is.
		countDown.setCountDownHandler(new CountDown.CountDownHandler() {
			
			@Override
			public void handler(int currentStatus) {
				Log.d("test", "CountDownHandler  status = "+currentStatus);
				updateSnapState(currentStatus);
			}
		});
	}
	
	/**
	 * 根据秒杀的状态更新UI 
	 * @param snapState 2: 未开始, 1: 进行中
	 */
	public void updateSnapState(int snapState) {
		// Login is checked first, so a signed-out user sees the sign-in layout in any state;
		// states other than 1 and 2 change nothing.
		Log.d("test", "updateSnapState "+SnapManager.getInstantce().isSnaping());
		Log.d("test", "updateSnapState is called " + snapState);
		if (!isLogin) {
			needLogin();
		} else if (snapState == 2) {
			waitForStart();
		} else if (snapState == 1) {
			snaping();
		} 
	}
	
	/**
	 * 更新是否登录
	 */
	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	
	/**
	 * 更新秒杀信息
	 */
	public void setSnap(SnapListResult.Snap snap) {
		this.snap = snap;
	}
	
	/**
	 * 显示收货地址
	 */
	public void setAddress(PPAddressVo address) {
		// If the address view is absent, hasAddress keeps its old value. A null address clears the
		// flag but leaves the previous text. Otherwise the text is the address followed by the
		// name and mobile number in parentheses.
		View view = addressLayout.findViewById(R.id.snap_up_user_address);
		if (view != null) {
			TextView addressView = (TextView)view;
			
			if(address == null) {
				hasAddress = false;
			} else {
				StringBuilder builder = new StringBuilder();
				builder.append(address.addrStr);
				builder.append("( ").append(address.name).append(" ").append(address.mobile).append(" )");
				addressView.setText(builder.toString());
				hasAddress = true;
			}
			
		}
	}
	
	/**
	 * 更新麦克风的动画效果
	 */
	public void updateVolumn(int volumn) {
		micUp.updateVolume(volumn);
	}
	
	public void setSnapHandler(Handler handler) {
		this.snapHandler = handler;
	}

	/**
	 * 更新倒计时时间
	 */
	public void setCountDownTime(long time) {
		// Only positive counts start the countdown; zero or less leaves any current count running.
		if (time > 0) {
			countDown.setTimeAndStart(time);
		}
	}
	
	/**
	 * 关闭popup
	 */
	public void onDestroy() {
		// Stops the countdown ticker and drops any start message not yet delivered, so recognition
		// does not begin after the popup closes.
		countDown.destroy();
		if (snapHandler != null) {
			snapHandler.removeMessages(MSG_START_VOICE_RECOGNIZE_IN_POPUP);
		}
	}
	
	/**
	 * 未登录
	 */
	private void needLogin() {
		// Hides the countdown, keywords, mic and address row; setTipsType(1) then sets the sign-in
		// text and picture.
		countDown.setVisibility(View.GONE);
		countDownTips.setVisibility(View.GONE);
		keywordsLayout.setVisibility(View.GONE);
		micUp.setVisibility(View.GONE);
		micDown.setVisibility(View.GONE);
		addressLayout.setVisibility(View.GONE);
		tipsView.setVisibility(View.VISIBLE);
		setTipsType(1);
		imgView.setImageResource(R.drawable.snap_up_login_pic);
	}
	
	/**
	 * 秒没开始
	 */
	private void waitForStart() {
		countDown.setVisibility(View.VISIBLE);
		countDownTips.setVisibility(View.VISIBLE);
		keywordsLayout.setVisibility(View.GONE);
		micUp.setVisibility(View.GONE);
		micDown.setVisibility(View.GONE);
		// With an address, the address row replaces the tip; without one, the tip asks for an
		// address.
		if (hasAddress) {
			addressLayout.setVisibility(View.VISIBLE);
			tipsView.setVisibility(View.GONE);
			imgView.setImageResource(R.drawable.snap_up_shopping);
		} else {
			setTipsType(2);
			addressLayout.setVisibility(View.GONE);
			tipsView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 秒杀开始
	 */
	private synchronized void snaping() {
		//避免一直调用
		if(SnapManager.getInstantce().isSnaping()) {
			// The guard flag lives in SnapManager and is shared beyond this view; once it is set,
			// later calls return here until the flag is cleared.
			return;
		}
		SnapManager.getInstantce().setSnaping(true);
		Log.d("test", "snaping... ...");
		countDown.setVisibility(View.GONE);
		countDownTips.setVisibility(View.GONE);
		keywordsLayout.setVisibility(View.VISIBLE);
		// Needs setSnap() first, because snap.tag is shown in quotes as the keyword to say.
		keywordsView.setText("\""+snap.tag+"\"");
		micUp.setVisibility(View.VISIBLE);
		micDown.setVisibility(View.VISIBLE);
		if (hasAddress) {
			addressLayout.setVisibility(View.VISIBLE);
			tipsView.setVisibility(View.GONE);
			imgView.setImageResource(R.drawable.snap_up_shopping);
		} else {
			setTipsType(2);
			addressLayout.setVisibility(View.GONE);
			tipsView.setVisibility(View.VISIBLE);
		}
		//通知开始语音识别
		if (snapHandler != null) {
			// Message.obtain binds the message to snapHandler with the start code, and the snap
			// travels as obj.
			Message msg = Message.obtain(snapHandler, MSG_START_VOICE_RECOGNIZE_IN_POPUP);
			msg.obj = snap;
			snapHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 1 selects the sign-in tip and picture, and 2 the address tip and picture. Any other value
	 * hides the tip and leaves text and picture unchanged.
	 */
	private void setTipsType(int returnType) {
		String tips = null;
		int picId = 0;
		Resources res = getContext().getResources();
		
		switch (returnType) {
		case 1:
			tips = res.getString(R.string.snap_up_need_login);
			picId = R.drawable.snap_up_login_pic;
			break;
		case 2:
			tips = res.getString(R.string.snap_up_need_address);
			picId = R.drawable.snap_up_address_pic;
			break;
		default:
			tipsView.setVisibility(View.GONE);
		}
		
		if (tips != null) {
			tipsView.setText(tips);
		} 
		if (picId > 0) {
			imgView.setImageResource(picId);
		}
	}
	
}
