/*
 * Adds voice-confirmed snapping on top of SnapUpBaseActivity. A long press on the snap button
 * fills the popup layer, then shows it over a mask. The handler is given to the popup in onResume.
 * Its MSG_START_VOICE_RECOGNIZE_IN_POPUP message starts a RecordingRunnable on a new thread.
 * Recording events and the recognizer callbacks all come back as messages on VoiceSnapHandler, so
 * the result is handled on the handler's thread. If the first recognised word equals the snap's
 * tag, the flow goes to address selection or straight to PPSnapUpActivity for recharge; otherwise
 * a toast is shown.
 */
package com.qq.buy.snap_up;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.pp.snapup.PPSnapUpActivity;
import com.qq.buy.snap_up.bean.SnapUpOrder;
import com.qq.buy.voice.RecordingRunnable;
import com.qq.buy.voice.VoiceCaptureView;
import com.tencent.qqpinyin.voicerecoapi.VoiceDetectAPI;
import com.tencent.qqpinyin.voicerecoapi.VoiceRecoCallback;
import com.tencent.qqpinyin.voicerecoapi.VoiceRecoResult;
import com.tencent.qqpinyin.voicerecoapi.VoiceRecognizer;

/**
 * 抢购页面基类
 *
 */
public class VoiceSnapUpBaseActivity extends SnapUpBaseActivity implements VoiceRecoCallback{

	/**
	 * Used as the error code for a missing or unmatched voice result. It equals the generic
	 * voice-failure code -1, so both show the same toast.
	 */
	public static final int VOICE_NOT_MATCH = -1;

	protected PopUpView popView;//滑动页面
	protected ImageView maskView;
	/**
	 * Created lazily by startVoiceRecognizer and released and nulled in onPause, so the first
	 * start after a pause builds a fresh one.
	 */
	private VoiceRecognizer recognizer;
	private RecordingRunnable recoThread;
	/**
	 * Non-null marks an order waiting on the address screen. It is set when a matched voice result
	 * still needs an address, and cleared in onAddressLoaded or when the user confirms cancelling.
	 */
	private SnapUpOrder snapOrder = null;
	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so it
	 * binds to the constructing thread's Looper. Messages posted from the recording thread and the
	 * recognizer callbacks are handled there.
	 */
	private VoiceSnapHandler voiceSnapHandler = new VoiceSnapHandler();
	
    @Override
    protected void onResume() {
    	// 设置handler
    	if (popView != null){
    		// Re-attached on every resume so popup messages reach this activity. It is skipped
    		// while popView is still null.
    		popView.setSnapHandler(voiceSnapHandler);
    	}
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
        // 释放语音识别器，防止语音内存泄漏
    	if (recognizer != null) {
			recognizer.release();
			recognizer = null;
		}
    	// Closes a popup left open, so the screen never comes back with the mask showing.
    	hidePopViewAndMask();
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	// Drops pending recording and recognition messages, so none is handled after the activity
    	// is torn down.
    	if (voiceSnapHandler != null){
    		// 移除消息
    		voiceSnapHandler.removeMessages(VoiceCaptureView.RECOGNIZE_EVENT_COMPLETE);
    		voiceSnapHandler.removeMessages(VoiceCaptureView.RECORD_EVENT_INIT_ERROR);
    		voiceSnapHandler.removeMessages(VoiceCaptureView.RECORD_EVENT_IN_PROCESS);
    		voiceSnapHandler.removeMessages(VoiceCaptureView.RECORD_EVENT_COMPLETE);
    		voiceSnapHandler.removeMessages(VoiceCaptureView.RECORD_EVENT_ERROR);
    		voiceSnapHandler.removeMessages(VoiceCaptureView.RECOGNIZE_EVENT_ERROR);
    		voiceSnapHandler.removeMessages(VoiceCaptureView.RECOGNIZE_EVENT_COMPLETE);
    	}
    	
    	if (popView != null){
    		popView.onDestroy();
    	}
    	super.onDestroy();
    }
	
    
    /**
     * 初始化底部栏View显示
     */
	@Override
	protected void initBottomBar() {
		if (bottomBar != null){
			// 长按秒杀按钮监听器
			bottomBar.setOnLongClickSnapButtonListener(new OnLongClickSnapListener());
			// 触摸秒杀按钮监听器
			bottomBar.setOnTouchSnapButtonListener(new OnTouchSnapBtnListener());
		}
		super.initBottomBar();
	}

    
	/**
	 * 秒杀状态变化
	 */
	@Override
	protected void statusChanged(SnapListResult.Snap newSnapItem, long countDownTime) {
		super.statusChanged(newSnapItem, countDownTime);
		
		// Status 2 only refreshes the popup countdown. Status 3 closes a visible popup and stops
		// any recording still in progress. Other statuses get just the base handling.
		switch(newSnapItem.currentStatus){
			case 2:
				popView.setCountDownTime(countDownTime);
				break;
			case 3:
				if(isVisible(popView)){
					hidePopViewAndMask();
					// 取消语音识别
					if (recoThread != null && !recoThread.isEnd()){
						Log.d("SnapUpBaseActivity", "stop reco manually");
						recoThread.endRecording();
					}
				}
				break;
		}
	}

	class OnTouchSnapBtnListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Object obj = v.getTag();
			// The button's tag carries the snap. Views without a Snap tag are ignored.
			if (obj != null && obj instanceof SnapListResult.Snap){
				SnapListResult.Snap snap = (SnapListResult.Snap) obj;
				switch(event.getAction()){
				// Only ACTION_UP acts, and only while the popup is visible. Lifting the finger
				// hides it, ends the recording for a status-1 snap of a logged-in user, and sends
				// a logged-out user to the login screen.
				case MotionEvent.ACTION_UP:
					if (isVisible(popView)){
						hidePopViewAndMask();
						/* 已经显示滑动恢复，用户此时松开手指，即认为是取消当前秒杀动作 */
						if (snap.currentStatus == 1){
							if (isLogin()){
								if (recoThread != null && !recoThread.isEnd()){
									Log.d("SnapUpBaseActivity", "stop reco manually");
									recoThread.endRecording();
								}
							}
						}
						if (!isLogin()){
							// 未登录时隐藏遮罩并跳转登录页面
							maskView.setVisibility(View.INVISIBLE);
							Intent login = new Intent();
			        		login.setClass(VoiceSnapUpBaseActivity.this, LoginActivity.class);
			        		startActivity(login);
						}
					}
					break;
				}
			}
			// Returning false leaves the touch unconsumed, so the same button's long-click
			// listener still receives the press.
			return false;
		}
		
	}

	/**
	 * Runs when an address load finishes without an address while an order is pending.
	 * BUTTON_NEGATIVE and dismissing the dialog both reopen address selection. Only
	 * BUTTON_POSITIVE clears snapOrder, which abandons the order.
	 */
	private void confirmCancelDeal(){
		Resources res = getResources();
        String title = res.getString(R.string.snap_up_confirm_cancel_title);
        String msg = res.getString(R.string.snap_up_confirm_cancel_msg);
        String confirm = res.getString(R.string.ok);
        String cancel = res.getString(R.string.cancel);
        showYesNoDialog(title, msg, confirm, cancel, 
        		new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
							case DialogInterface.BUTTON_NEGATIVE:
								setRecvAddress();
								break;
							case DialogInterface.BUTTON_POSITIVE:
								snapOrder = null;
								break;
							}
						}
					}
					,
					new  DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							setRecvAddress();
						}
					});
	}
	
	/**
	 * The recognizer is configured once and then reused. Each call creates a new RecordingRunnable
	 * on its own thread and replaces recoThread, and that runnable posts its events to
	 * voiceSnapHandler.
	 */
	protected void startVoiceRecognizer(){
		//初始化语音API
		if(recognizer == null){
			recognizer = new VoiceRecognizer(this);

			recognizer.setSource("YOUR_VOICE_SOURCE");
			recognizer.setSecret("YOUR_VOICE_SECRET");
			recognizer.setURL("http://voice.example/cloud/app_mobile/speech_stream/");

			//设置识别回调
			recognizer.setOnRecognizerListener(this);
		}
		recoThread = new RecordingRunnable(recognizer, voiceSnapHandler);
		new Thread(recoThread).start();
		
	}
	
	/**
	 * 地址选择完成
	 */
	@Override
	protected void onAddressLoaded(){
		// After the base handling, a pending order resumes. With no address the user is asked
		// whether to cancel. With an address the order is cleared and recharge starts.
		super.onAddressLoaded();
		//触发创建交易
		if (snapOrder != null) {
			if (address == null) {
				confirmCancelDeal();
			} else {
				snapOrder = null;
				toRecharge();
			}
		}
	}
	
	// 识别结束，菊花框消失
	protected void onRecognizeFinished(){
		// Every terminal path of the handler calls this, which clears the SnapManager snapping
		// flag: init error, record error, match, mismatch and server error.
		removeDialog(0);
		maskView.setVisibility(View.INVISIBLE);
		SnapManager.getInstantce().setSnaping(false);
	}

	protected void onRecognizeError(int errno){
		// Only -1 and 4 or 5 map to a message. Any other code, for example 7, leaves msg_res at -1
		// and no toast appears.
		int msg_res = -1;
		switch(errno){
		case -1:
			// 语音识别失败
			msg_res = R.string.snap_up_voice_fail;
			break;
		case 4:
		case 5:
			// 网络断开
			msg_res = R.string.network_unavailable_toast_tips;
			break;
		}
		
		// 错误消息提示
		if(msg_res > 0){
			Toast.makeText(this, msg_res, 2000).show();
		}
	}
	
	/**
	 * 解析语音识别结果
	 */
	protected String parseVoiceRecoResult(Object obj){
		// Reads only the first word of the first group of the first sentence. It returns null for
		// a non-VoiceRecoResult argument or for any null or empty level.
		String voiceWords = null;
		if(obj == null || !(obj instanceof VoiceRecoResult))
			return voiceWords;
		
		VoiceRecoResult vresult = (VoiceRecoResult)obj;
		if(vresult.sentences != null && !vresult.sentences.isEmpty()){
			VoiceRecoResult.Sentence sen = vresult.sentences.get(0);
			if(sen != null && sen.groups != null && !sen.groups.isEmpty()){
				VoiceRecoResult.WordGroup wg = sen.groups.get(0);
				if(wg != null && wg.words != null && !wg.words.isEmpty()){
					VoiceRecoResult.Word word = wg.words.get(0);
					if(word != null && word.text != null){
						voiceWords = word.text;
						Log.d("SnapUpBaseActivity", "voice reco result " + voiceWords);
					}
				}
			}
		}
		
		return voiceWords;
	}

	//-------------------
	//实现接口VoiceRecoCallback
	//语音识别出错
	@Override
	public void onRecoError(int errorCode, String msg) {
		Log.d("SnapUpBaseActivity", "onRecoError, ERROR CODE = " + errorCode + ", msg = [" + msg + "]");
		// The error code is boxed into obj and parsed back in the RECOGNIZE_EVENT_ERROR branch.
		voiceSnapHandler.sendMessage(voiceSnapHandler.obtainMessage(
				VoiceCaptureView.RECOGNIZE_EVENT_ERROR, errorCode));
	}


	//语音识别结果
	@Override
	public void onRecoResult(VoiceRecoResult voiceRecoResult) {
		// Recording is stopped as soon as a result arrives, before the result is posted.
		if (recoThread != null && !recoThread.isEnd()){
			Log.d("SnapUpBaseActivity", "stop reco manually");
			recoThread.endRecording();
		}
		voiceSnapHandler.sendMessage(voiceSnapHandler.obtainMessage(
				VoiceCaptureView.RECOGNIZE_EVENT_COMPLETE, voiceRecoResult));
	}
	
	class VoiceSnapHandler extends Handler {
		/**
		 * Set when a result or server error arrives, and cleared when a new recognition starts.
		 * RECORD_EVENT_COMPLETE checks it, so a result that arrives before recording ends never
		 * opens the progress dialog.
		 */
		protected boolean recogFinished = false;
		/**
		 * The snap being confirmed, taken from the start message. Its tag is the phrase the user
		 * must say.
		 */
		protected SnapListResult.Snap snap;
		
		/**
		 * 处理来自识别线程的消息
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case VoiceCaptureView.RECORD_EVENT_START:
				Log.d("SnapUpBaseActivity", "start voice recognize: " + snap.toString());
				break;
			case VoiceCaptureView.RECORD_EVENT_INIT_ERROR:
				Toast.makeText(VoiceSnapUpBaseActivity.this, R.string.snap_up_init_record_error, 2000).show();
				Log.d("SnapUpBaseActivity", "handleRecordInitError");
				onRecognizeFinished();
				break;
			case VoiceCaptureView.RECORD_EVENT_COMPLETE:// 录音结束
				Log.d("SnapUpBaseActivity", "handleRecordComplete");
				if (!recogFinished){// 已经识别完则不显示菊花框
					onRecognizing();
				}
				break;
			case VoiceCaptureView.RECORD_EVENT_ERROR:// 录音出现语音环境异常
				Log.d("SnapUpBaseActivity", "handleRecordError");
				onRecognizeError(-1);
				onRecognizeFinished();
				break;
			case VoiceCaptureView.RECOGNIZE_EVENT_COMPLETE:// 识别结果返回
				String words = parseVoiceRecoResult(msg.obj);
				Log.d("SnapUpBaseActivity", "words = " + (words != null ? words : "null") + ", tag = " + snap.tag);
				recogFinished = true;
				if(words != null){
					// After trimming, the comparison is an exact, case-sensitive equals. For
					// example, " go " matches the tag "go", but "Go" does not.
					words = words.trim();// 头尾删除空格字符串
					// 不匹配则认为语音识别失败
					if(words.equals(snap.tag)){
						onRecognizeFinished();
						
						// 语音匹配通过时，如果有地址信息，则不做提示
						if(address == null && addressObliged){//地址是不是必填
							snapOrder = new SnapUpOrder();// 待下单，地址选好后继续
							setRecvAddress();//填写地址
						}else{
							// 直接进入充值环节
							toRecharge();
						}
					}else{
						onRecognizeFinished();
						onRecognizeError(VOICE_NOT_MATCH);
					}
				}else{
					onRecognizeFinished();
					onRecognizeError(VOICE_NOT_MATCH);
				}
				
				break;
			case VoiceCaptureView.RECOGNIZE_EVENT_ERROR:// 识别服务器错误
				Log.d("SnapUpBaseActivity", "handleRecognizeError");
				onRecognizeFinished();
				// Stays -1 when obj is null or not an integer string, because the toString or
				// parse exception is caught. The generic voice-failure toast then shows.
				int errCode = -1;
				recogFinished = true;
				try{
					errCode = Integer.parseInt(msg.obj.toString());
				}catch(Exception ex){
					Log.e("SnapUpBaseActivity", ex.getMessage(), ex);
				}

				onRecognizeError(errCode);
				break;
			case VoiceCaptureView.RECORD_EVENT_IN_PROCESS:// 记录音量变化
				// 更新音量条的高度
				int volume = 0;
				if (msg.obj != null){
					VoiceDetectAPI.ProcessorResult proResult = (VoiceDetectAPI.ProcessorResult)msg.obj;
					// A null obj gives volume 0. The value is scaled by 10 for the bar, so a
					// volumn of 3 draws 30.
					volume = Integer.valueOf(proResult.volumn);
				}
				popView.updateVolumn(volume * 10);
				break;
			case PopUpView.MSG_START_VOICE_RECOGNIZE_IN_POPUP:// 开启语音识别
				// With a null obj the previous snap is kept.
				if (msg.obj != null){
					SnapListResult.Snap snapCopy = (SnapListResult.Snap) msg.obj;
					setSnap(snapCopy);
				}
				recogFinished = false;
				startVoiceRecognizer();
				break;
			default:
				//nothing
			}
		}

		public void setSnap(SnapListResult.Snap snap) {
			this.snap = snap;
		}
		
		/**
		 * 识别线程正在进行识别
		 */
		private void onRecognizing(){
			// Hides a still-visible popup, then shows a progress dialog whose cancel calls
			// recoThread.cancel().
			if(popView.getVisibility() == View.VISIBLE){// 音量视图处于显示状态
				hidePopViewAndMask();
			}
			//显示菊花框
			showProgressDialog(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					if(recoThread != null){
						recoThread.cancel();
					}
				}
			}, false);
		}
	}

	class OnLongClickSnapListener implements View.OnLongClickListener{
		@Override
		public boolean onLongClick(View v) {
			// Ignored once the bottom bar reports the snap as over. The method returns true in
			// every case, consuming the long press.
			if (!bottomBar.isSnapOver()) {
				Object obj = v.getTag();
				if (obj != null && obj instanceof SnapListResult.Snap) {
					SnapListResult.Snap snap = (SnapListResult.Snap) obj;
					String tag = snap.tag;
					// An empty tag is replaced by the default keyword and written back into the
					// snap, so the voice match compares against that keyword.
					if (tag == null || tag.length() == 0) {
						tag = getResources().getString(R.string.snap_up_default_keyword);
						snap.tag = tag;
					}
					//收货地址
					popView.setAddress(address);
					//登录
					popView.setLogin(isLogin());
					popView.setSnap(snap);
					// 显示弹出图层
					showPopViewAndMask();
					// 更新弹出图层的View样式
					popView.updateSnapState(snap.currentStatus);
				}
			}
			return true;
		}
	}

	/**
	 * 显示弹出图层
	 */
	protected void showPopViewAndMask() {
		// The mask fades over 1000 ms and the popup slides over 300 ms, started together in one
		// set.
		clearAddressTips();
		clearLongClickTips();
        AnimationSet animset = new AnimationSet(true);
        Animation mask = getAnimation(1000, ALPHA_ANIMATION, true);
        maskView.setAnimation(mask);
        animset.addAnimation(mask);
        maskView.setVisibility(View.VISIBLE);
        Animation animation_pv = getAnimation(300, TRANSLATE_ANIMATION, true);
        popView.setAnimation(animation_pv);
        popView.setVisibility(View.VISIBLE);
        animset.addAnimation(animation_pv);
        animset.start();
	}
	
	/**
	 * 隐藏弹出图层
	 */
	protected void hidePopViewAndMask(){
		// Only views that are currently visible are animated and hidden, so repeated calls, such
		// as onPause after ACTION_UP, do nothing. The popup exit slide lasts 400 ms.
		if(maskView == null && popView == null) {
			return;
		}
		Animation mask = null;
		Animation animation_pv = null;
		if(maskView != null && maskView.getVisibility() == View.VISIBLE){
			mask = getAnimation(1000, ALPHA_ANIMATION, false);
			maskView.setAnimation(mask);
		}
		// 可能未显示
		if (popView != null && popView.getVisibility() == View.VISIBLE){
			animation_pv = getAnimation(400, TRANSLATE_ANIMATION, false);
			popView.setAnimation(animation_pv);
		}
		
		if(mask != null || animation_pv != null){
			AnimationSet animset = new AnimationSet(true);

			if(animation_pv != null){
				animset.addAnimation(animation_pv);
				popView.setVisibility(View.INVISIBLE);
			}
			if(mask != null){
				animset.addAnimation(mask);
				maskView.setVisibility(View.INVISIBLE);
			}
			animset.start();
		}
		
	}
	
	/**
	 * 生成订单
	 */
	protected SnapUpOrder makeSnapOrder(SnapListResult.Snap currentSnap){
		// A null or non-numeric id makes Long.parseLong throw, and the method then returns null
		// instead of a partial order. Quantity is fixed at 1 and bdt at 0.
		SnapUpOrder snapOrder = null;
		try {
			snapOrder = new SnapUpOrder();
			snapOrder.setAid(Long.parseLong(currentSnap.pool));//抢购Id
			snapOrder.setGid(Long.parseLong(currentSnap.groupId));//组别Id
			snapOrder.setSpid(Long.parseLong(currentSnap.spuId));//货物SPUId
			snapOrder.setSkid(Long.parseLong(currentSnap.skuId));//货物SKUId
			snapOrder.setN(1l);//抢购数量

			String nick = getNickName();
			if (nick != null) {
				snapOrder.setNick(nick);
			}

			snapOrder.setBdt(0L);//客户端抢购的时间
		} catch (Exception e) {
			Log.e("SnapUpBaseActivity", e.getMessage(), e);
			snapOrder = null;
		}
		return snapOrder;
	}

	/**
	 * 充值
	 */
	@Override
	protected void toRecharge() {
		Intent intent = new Intent(context,  PPSnapUpActivity.class);
		// Nothing is started when currSnap is null.
		if(null != currSnap){
			// Rounds the price to whole fen, so "1989.9999999999998" becomes 1990. The rounded
			// string is also written back into currSnap.
			currSnap.price = String.valueOf(Math.round(Double.parseDouble(currSnap.price)));
			long itemPrice = Long.parseLong(currSnap.price);
			
			intent.putExtra("itemCode", currSnap.commodityId);
			intent.putExtra("sellerUin", currSnap.sellerUin);
			intent.putExtra("itemStockAttr", currSnap.attr);
			intent.putExtra("itemNum", 1);
			intent.putExtra("itemPrice", itemPrice);
			intent.putExtra("itemUploadTime", currSnap.uploadTime);
			intent.putExtra("backClassName", "com.qq.buy.snap_up.SnapUpActivity");
			// Can be null here when no address was required.
			intent.putExtra("itemSnapAddress", address);
			startActivity(intent);
		}
	}

}
