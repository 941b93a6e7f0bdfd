/*
 * Runs a shake-the-tree prize game: shaking the phone or touching the tree animates it, and when
 * the tree's animation ends in mode 2 a prize request goes to the server. onCreate fetches the
 * user's activity state, which sets currAv and rebuilds the tree with that round's gifts. A prize
 * reply goes through openGift, which makes the tree area clickable; clicking opens a gift or
 * surprise popup. Closing the popup animates the gained values, checks for a level-up against the
 * level stored in per-account preferences, and moves to popupResult.nextAct or marks the game
 * ended. The flags canSwing, canBack, alreayEnd and isShaked, shared by the callbacks and tasks,
 * decide what input is accepted at each stage.
 */
package com.qq.buy.shaketree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.common.PageIds;
import com.qq.buy.jni.CFileApi;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.main.SubActivity;
import com.qq.buy.snap_up.SnapManager;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.RegionManager;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.Util;
import com.qq.buy.web.WebKitActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.json.JSONObject;

public class ShakeTreeActivity extends SubActivity{

    /**
     * Notice icon; its frame animation runs while the latest notice images have not been opened
     * yet.
     */
    ImageView caution = null;
	TreeView mTreeView = null;
	FloatMore floatMore;
	GiftPopUp giftPopUp = null;
	/**
	 * Latest prize reply; assigned on the worker thread in GetGiftsAsyncTask and read on the UI
	 * thread by the popup callbacks, popupClose and surpriseClose.
	 */
	PopupResult popupResult;
	//新品上市的弹窗
	SurprisePopUp surprisePopUp = null;
	ShakeListener mShakeListener = null;
	SoundPool soundPool;
	int soundOpenId;
	boolean popShow;
	Vibrator vib;
	RelativeLayout root;
	TextView topBarDoBtn;
	UserInfoPanel userInfoPanel;
	RelativeLayout shakeTreeViewRL = null;//摇摇树加载至此节点
	LevelUpView levelPlus;
	/**
	 * While false, onBackPressed ignores the back key; cleared while a dropped gift waits to be
	 * opened.
	 */
	boolean canBack = true;
	/**
	 * True when there is no round left to shake: no activity, zero shakes left, or a reply without
	 * nextAct.
	 */
	boolean alreayEnd = false;
	/**
	 * Gates the touch swing; cleared by a device shake and while a gift waits to be opened, set
	 * again by AnimationEndWithNoGift and giftEnd.
	 */
	boolean canSwing = true;
	PlusNum growPlus = null;//成长值加成提示
	PlusNum accountPlus = null;//摇钱树账户加成提示
	GiftView currGift = null;
	ImageView userImageIv = null;
	//进度圈和bee的容器
	RelativeLayout progressRL;
	//摇摇树区域各种imageView
	ImageView bee;
	ImageView shareTips;
	ImageView UserInfoTips;
	// 礼物
	ArrayList<GiftView> gifts = new ArrayList<GiftView>(6);
	// 增长值和账户加成
	ArrayList<TextView> pluses = new ArrayList<TextView>(6);
	// 礼物数
	int giftNums = 2;
	// 礼物图片下标，使用前打乱
	ArrayList<Integer> randomNums = new ArrayList<Integer>();
	//六件礼物图片，使用前打乱
	int[] giftIm = new int[]{0,1,2,3,4,5};
	//桶子
	ActVo currAv;
	//地址管理器
	RegionManager mgr;
	/**
	 * Created on the UI thread, so every postDelayed runnable below runs there and may touch
	 * views.
	 */
	Handler handler = new Handler();
	//获取礼物的异步请求
	AsyncTask<String, Integer, PopupResult> getGiftsAsyncTask = null;
	//获取alarm信息的异步请求
	AsyncTask<String, Integer, AlarmResult> getAlarmAsyncTask = null;
	//获取并更新用户信息的异步任务
	AsyncTask<String,Integer,ActResult> getUserInfoAsyncTask = null;
	//用户信息
	UserInfo userInfo = new UserInfo();
	
	//摇钱树规则页面
	String regulationPage = "t/showAct.xhtml?tid=act_android_ptree";
	
	/**
	 * Tip states handled by switchTips and remembered in tipCurrState.
	 */
	public final static int INITIAL_TIP = 0;
	public final static int CHANCE_NUM_TIP = 1;
	public final static int NO_CHANCE_BUT_EXCHANGE_TIP = 2;
	public final static int NO_CHANCE_TIP = 3;
	public final static int OPEN_GIFT_TIP = 4;
	public final static int NETWORK_FAIL_TIP = 5;
	
	// 礼物弹窗类型, 0是抽奖结果,1是新品上市,2提交失败
	int giftPopStatus = 0;
	
	public static final String TAG="ShakeTreeActivity";
	
	static final float TARGET_HEAP_UTILIZATION = 0.75f;
	static final int CWJ_HEAP_SIZE = 6 * 1024 * 1024;
	
	//摇一摇提示语
	private TextView tips = null;
	//状态标志符
	private int tipCurrState = 0;
	/**
	 * Built on the first tap of the exchange tip and reused afterwards.
	 */
	private ExchangePopup exchangePopup = null;
	
	//公告弹窗
	private AlarmPopup alarmPopup = null;
	AnimationDrawable alarmAni;
	
	// 跳转code
	private static final int GIFT_POPUP_CLOSE = 10089;
	
	//分享用的临时截图文件，销毁时删除
    File tmpFile;
    
    // 奖品说明页面链接
    public final static String awardExplainPageUrl = "http://m.shop.example/t/showAct.xhtml?tid=act_android_award_explain";
    
    /**
     * Screenshot taken from root's drawing cache for sharing; recycled in onDestroy.
     */
    Bitmap bitmap;//分享
    
    //判断gift飞下来没点开就离开了
    private boolean isGiftDropButNotOpen = false;
    
	/**
	 * Joined image URLs of the current notice; written by the notice task and saved as the seen
	 * value when the icon is tapped.
	 */
	private String alarmUrl = "";
	/**
	 * A Vector because the notice task adds to it on a worker thread while the click handler reads
	 * it on the UI thread.
	 */
	private List<AlarmResult.AlarmImg> imgList = new Vector<AlarmResult.AlarmImg>();
	
	
	/**
	 * initTips must run before initUserInfo, because the user-info task calls loading() on
	 * progressRL and bee in its onPreExecute. That task's result arrives only after onCreate
	 * returns, by which time the tree, popups and root view exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake_tree_main);
		//初始化头部
		initBackButton();
		initTips();
		//获取、更新用户信息
		initUserInfo();
		//摇摇树相关
		initTree();
		//弹窗
		initPopUp();
		//地址管理器
		mgr = ((App)getApplicationContext()).getAddrMgr();	
		
		initAlarm();
	}
	
	/**
	 * 获取公告
	 */
	private void initAlarm() {
		// The splash animation drawable becomes the icon background; tapping stops it, swaps in a
		// still image and records the current notice as seen.
		caution = (ImageView) findViewById(R.id.caution);
		caution.setBackgroundResource(R.anim.splash);
		alarmAni = (AnimationDrawable) caution.getBackground();
		caution.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarmAni.stop();
				caution.setBackgroundResource(R.drawable.alarm1);
				writeAlarm(alarmUrl);
				// The popup is built once; the empty BitmapDrawable background lets a PopupWindow
				// dismiss on outside touches.
				if (alarmPopup == null) {
					// popview
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.shake_tree_alarm_popup, null);
					alarmPopup = new AlarmPopup(view, Util.dip2px(ShakeTreeActivity.this, 290), LayoutParams.WRAP_CONTENT);
					alarmPopup.setFocusable(true);
					alarmPopup.setBackgroundDrawable(new BitmapDrawable()); 
					alarmPopup.setAnimationStyle(R.style.AnimationPopwindow);// 设置动画
				} 
				// Dismissing, whether by this icon or by an outside touch, brings back the tip and
				// re-enables shaking.
				alarmPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						tips.setVisibility(View.VISIBLE);
						enableShake();
					}
				});
				
				if (alarmPopup.isShowing()) {
					alarmPopup.dismiss();
				} else {
					tips.setVisibility(View.INVISIBLE);
					// Shaking is paused so a shake cannot start a round behind the open notice.
					disableShake();
					alarmPopup.setData(imgList);
					alarmPopup.showAtLocation(root, Gravity.CENTER,0, Util.dip2px(ShakeTreeActivity.this,30));
				}
			}
		});
		
		// Any earlier notice request is cancelled so only one result updates the icon.
		if (getAlarmAsyncTask != null) {
			getAlarmAsyncTask.cancel(true);
		}
		getAlarmAsyncTask = new GetAlarmAsyncTask().execute();
	}
	//不需要菜单栏了
	protected boolean isSupportMenu() {
		return false;
	}
	
	@Override
	protected void initBackButton() {
		super.initBackButton();
		floatMore = (FloatMore) findViewById(R.id.floatMore);
		floatMore.setCallback(new FloatMoreCallback() {
			@Override
			public void rules() {
				Intent intent = new Intent();
		    	intent.setClass(ShakeTreeActivity.this, WebKitActivity.class);
		    	intent.putExtra("title", "摇钱树规则");
		    	// The rules page URL is the server URL plus regulationPage, with every "api"
		    	// substring removed.
		    	String url = (app.getEnv().getServerUrl()+regulationPage).replace("api", "");
		    	url = url.replace("api", "");
		    	intent.putExtra("url", url);
		    	intent.putExtra("webkit_append_url", "false");
		    	startActivity(intent);
			}

			@Override
			public void record() {
				Intent intent = new Intent();
				intent.setClass(ShakeTreeActivity.this, PrizeRecordActivity.class);
				startActivity(intent);
			}

			@Override
			public void explain() {
				Intent intent = new Intent();
		    	intent.setClass(ShakeTreeActivity.this, WebKitActivity.class);
		    	intent.putExtra("title", "奖品说明");
		    	intent.putExtra("url", awardExplainPageUrl);
		    	intent.putExtra("webkit_append_url", "false");
		    	startActivity(intent);
			}

			@Override
			public void share() {
				// Captures the whole screen and writes it as tree.jpg at JPEG quality 100, into
				// the app's sdcard folder or, if that is null, the cache folder. If no folder is
				// writable, tmpFile keeps its earlier value, which may be null, and that value is
				// what gets shared.
				root.setDrawingCacheEnabled(true);
				bitmap = root.getDrawingCache(true);
				
				OutputStream out = null;
				try {
					File directory = SysUtil.getQQBuyDirectoryOnSdcard();
					if (directory == null) {
						directory = getCacheDir();
					}
					
					if (directory != null && directory.canWrite()) {
						tmpFile = new File(directory.getAbsolutePath() + File.separator + "tree.jpg");
						out = new FileOutputStream(tmpFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					if (out != null) {
						try {
							out.flush();
							out.close();
						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}
				String waitingShareText = getResources().getString(R.string.share_shake_tree1);
				
				// nextInt(2) yields 0 or 1, picking share text 1 or 2 with equal chance.
				Random random = new Random();
				int shareTextIndex = random.nextInt(2);
				if (shareTextIndex == 0) {
					waitingShareText = getResources().getString(R.string.share_shake_tree1);
				} else {
					waitingShareText = getResources().getString(R.string.share_shake_tree2);
				}
				
				SysUtil.shareImageWithText(ShakeTreeActivity.this,tmpFile, waitingShareText);
			}
		});

		// The top-bar button, shown as three dots, toggles the floating menu; the menu starts
		// hidden.
		topBarDoBtn = (TextView) findViewById(R.id.v2_top_bar_do_btn);
		topBarDoBtn.setText("···");
		topBarDoBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		floatMore.setVisibility(View.GONE);
		topBarDoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (floatMore.getVisibility() == View.GONE) {
					floatMore.setVisibility(View.VISIBLE);
				} else {
					floatMore.setVisibility(View.GONE);
				}
			}
		});
	}
	
	//获取用户信息
	private void getUserInfo() {
		// Fills the panel at once from local data: the level stored in preferences, the nickname,
		// and the account number, which becomes 0 if it does not parse as a long. The server query
		// then refreshes everything.
		userInfoPanel.setVisibility(View.VISIBLE);
        //更新等级
        userInfo.level = readLevel();//为了首次初始化页面不出问题
        //更新昵称
        userInfo.name = getNickName();
        try{
        	userInfo.qqNum = Long.parseLong(getQQNum());
        } catch(Exception e){
        	userInfo.qqNum = 0;
        	Log.e(TAG, e.getMessage(), e);
        }
        userInfoPanel.setData(userInfo);
        if(getUserInfoAsyncTask != null){
    		getUserInfoAsyncTask.cancel(true);
    	}
        getUserInfoAsyncTask = new GetUserInfoAsyncTask().execute();
        
	}
	
	/**
	 * An empty uk means not logged in; the panel is hidden and no query runs, so currAv stays null
	 * and startGetGifts sends the user to login.
	 */
	private void initUserInfo() {
		long start = System.currentTimeMillis();
		userInfoPanel = (UserInfoPanel) findViewById(R.id.userInfoPanel);
		userImageIv = (ImageView) findViewById(R.id.userImageIv);
		String uk = super.getUk();
		if(!"".equals(uk)){
			getUserInfo();
		}else{
			userInfoPanel.setVisibility(View.GONE);
		}
		long end = System.currentTimeMillis();
		Log.d(TAG,"initUserInfo cost time:"+(end-start));
	}
	
	//跳转登陆页面
	private void toLogin() {
		// Clears isShaked before login so the returning screen does not count the earlier shake
		// again.
		mShakeListener.isShaked = false;//防止自动摇动，造成两次摇动
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
		startActivityForResult(intent, 1);
	}
	
	//登陆完成后，重新获取当前页面的信息；礼物详情页返回后关闭礼物弹窗
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the login screen; whatever its result, the user info is loaded again.
		// GIFT_POPUP_CLOSE returns from the prize detail page and closes the gift popup.
		switch(requestCode){
			case 1 :
				initUserInfo();
				break;
			case GIFT_POPUP_CLOSE:
				popupClose();
				break;
		}
	}
	
	//弹窗显示，准备音频
	private void initPopUp() {
		// A pool of one stream on the ring stream, so each open sound cuts off the one before;
		// playSound uses the ring volume to match.
		soundPool=new SoundPool(1, AudioManager.STREAM_RING,100);
        soundOpenId=soundPool.load(this,R.raw.open,1);
        
        root = (RelativeLayout) findViewById(R.id.root);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewFlipper view = (ViewFlipper) inflater.inflate(R.layout.popup_view, null);
		
		giftPopUp = new GiftPopUp(view, Util.dip2px(this,300), LayoutParams.WRAP_CONTENT);
		giftPopUp.setFocusable(true);
		giftPopUp.setAnimationStyle(R.style.AnimationPopwindow);// 设置动画
		
		giftPopUp.setCallback(new PopUpCallback() {
			
			@Override
			public void confirm() {
				// Opens the detail page for the first gift whose type is neither 7 nor 9; if every
				// gift has one of those types, no awardId or awardType is sent. The page reports
				// back through GIFT_POPUP_CLOSE.
				Intent intent = new Intent();
				intent.setClass(ShakeTreeActivity.this, PrizeRecordDetailActivity.class);
				intent.putExtra("joinId", popupResult.joinId);
				intent.putExtra("actId", currAv.actId);
				for (int i = 0; i < popupResult.popupGifts.size(); i++) {
					PopupResultVo prv = popupResult.popupGifts.get(i);
					if (prv.type != 7 && prv.type != 9) {
						intent.putExtra("awardId", prv.id);
						intent.putExtra("awardType", prv.type);
						break;
					}
				}
				startActivityForResult(intent, GIFT_POPUP_CLOSE);
			}
			
			@Override
			public void cancel() {
				popupClose();
			}
		});
		
		LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		RelativeLayout surpriseView = (RelativeLayout)inflater2.inflate(R.layout.surprise_view, null);

		// The surprise popup is 320 by 246 dp; only confirm does anything, closing it through
		// surpriseClose.
		surprisePopUp = new SurprisePopUp(surpriseView, Util.dip2px(this,320), Util.dip2px(this,246));
		surprisePopUp.setFocusable(true);
		surprisePopUp.setAnimationStyle(R.style.AnimationPopwindow);// 设置动画
		
		surprisePopUp.setCallback(new PopUpCallback() {
			public void cancel(){
			}
			public void confirm() {
				surpriseClose();
			}
		});

	}
	
	//弹窗消失，控制弹出消息，引导用户逻辑
	private void popupClose(){
		// Adds one bold label per gift marked show. Tags count only the labels made, but the
		// colour follows the gift's index in the full list: gifts [shown, hidden, shown] give tags
		// plus0 and plus1, both in the grow colour, since i is 0 and 2.
		popShow = false;
		if (giftPopUp != null) {
			if (giftPopUp.isShowing()) {
				giftPopUp.dismiss();
			}
		}
		int j = 0;
		int length = 0;
		if(popupResult != null && popupResult.popupGifts!=null){
			length = popupResult.popupGifts.size();
		}
		for (int i = 0; i< length;i++) {
			PopupResultVo popupResultVo = popupResult.popupGifts.get(i);
			if (popupResultVo == null || !popupResultVo.show) {
				continue;
			}
			TextView plus = new TextView(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			plus.setLayoutParams(layoutParams);
			plus.getPaint().setFakeBoldText(true);
			if (i % 2 == 0) {
				plus.setTextColor(getResources().getColor(R.color.grow));
			} else {
				plus.setTextColor(getResources().getColor(R.color.red));
			}
			plus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
			plus.setText(popupResultVo.showName + " +" + popupResultVo.per);
			plus.setTag("plus" + j);
			j++;
			pluses.add(plus);
			shakeTreeViewRL.addView(plus);
		}
		showGrowAccount();
		// initTree removes every child of the tree area, labels included, so with labels present
		// the next round waits 2000 ms, the length of their animation.
		if(popupResult != null && popupResult.nextAct != null){
			//进入下一轮摇树
			currAv = popupResult.nextAct;
			if (pluses.size() > 0) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startNewTree();
					}
				}, 2000L);
			} else {
				startNewTree();
			}
		}else{
			//摇树结束
			alreayEnd = true;
		}
		// A level above the stored one is a level-up: it is saved, shown, and hidden after 2500
		// ms. Without a level-up the round ends after 2500 ms if labels were shown, or after 500
		// ms if not.
		if (userInfo.level > readLevel()) {
			//升级
			writeLevel(userInfo.level);
			levelPlus.setLevel(userInfo.level);
			slowShow(levelPlus);
			//2.5秒后隐藏提示，按钮恢复可点击状态
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					slowHide(levelPlus);
					giftEnd();
				}
			}, 2500);
		}else if(pluses.size() > 0){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					giftEnd();
				}
			}, 2500);
		}else{
			//按钮恢复可点击状态
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					giftEnd();
				}
			}, 500);
		}
	}
	
	//初始化页面，摇摇树相关
	private void initTree() {
		// Rebuilds the tree area for a round: it clears old views and lists, adds a paused tree in
		// mode 0, then hangs giftNums gifts with shuffled images. It also makes a new shake
		// listener and sets the touch and animation callbacks.
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		shakeTreeViewRL = (RelativeLayout) findViewById(R.id.shakeTreeViewRL);
		shakeTreeViewRL.removeAllViews();
		// Shuffle first, since the gift loop takes images by the first giftNums shuffled indices.
		initRandomNums();
		gifts.clear();
		pluses.clear();
		mTreeView = new TreeView(this);
		mTreeView.setDo(0);
		mTreeView.setPause(true);
		mTreeView.setTag("tree");
		shakeTreeViewRL.addView(mTreeView);
		for (int i = 0; i < giftNums; i++) {
			GiftView gv = new GiftView(this);
			gv.setTag("gift" + i);
			gv.setImage(giftIm[randomNums.get(i)]);
			gifts.add(gv);
			shakeTreeViewRL.addView(gv);
		}
		
		mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			@Override
			public void onShake() {
				// A shake is ignored while paused by a popup or onPause; otherwise it starts the
				// tree's shake with vibration and blocks touch swings until the round ends.
				if(!mShakeListener.pause){
					canSwing = false;
					mTreeView.reset();
					mTreeView.shake(vib);
					userInfoPanel.closeUserCard();
					mTreeView.setPause(false);
					for (GiftView gv : gifts) {
						gv.blurHo();
					}
					//防止摇一摇乱跑
					mShakeListener.isShaked = true;
				}
			}
			public void onShakeStoped(){
			}
		});
		
		//触摸的摇一摇
		mTreeView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only a finger-down while swinging is allowed starts a swing; returning false
				// lets the event go on to other handlers such as the open-gift click.
				if (event.getAction() == MotionEvent.ACTION_DOWN&& canSwing) {// 手指按下
					if(floatMore.getVisibility() == View.VISIBLE){
						floatMore.setVisibility(View.GONE);							
					}
					for (GiftView gv : gifts) {
						gv.noBlur();
						gv.swing();
					}
					mTreeView.reset();
					mTreeView.swing();
					mTreeView.setPause(false);
				}
				return false;
			}
		});
		
		mTreeView.getTreeAn().setCallback(new AnimationCallback() {
			@Override
			public void finished() {
				Log.d("MainActivity", "shakeFinished");
				for (GiftView gv : gifts) {
					gv.noBlur();
				}
				// The mode is read before resetting it to 0; only mode 2 asks the server for a
				// prize.
				int saveMDo = mTreeView.getDo();
				mTreeView.setDo(0);
				mTreeView.setPause(true);

				if (saveMDo == 2) {
					// -1 means not logged in or no current activity, so the tree just becomes
					// swingable again.
					if(startGetGifts() == -1) {
						AnimationEndWithNoGift();
					} else {
						//一定命中一件礼物
						Random r = new Random();
						// Picks the gift to drop from [0, giftNums); with 2 gifts it is 0 or 1.
						currGift = gifts.get(r.nextInt(giftNums));
						// With no round left, the task started above was already cancelled in its
						// own onPreExecute; here the matching no-chance tip is chosen and input is
						// freed.
						if (alreayEnd) {
							//没有可摇的桶子，摇到礼盒后
							if (userInfo.maxExchangeTimes > 0) {
								switchTips(NO_CHANCE_BUT_EXCHANGE_TIP);
							} else {
								switchTips(NO_CHANCE_TIP);
							}
							getGiftsAsyncTask.cancel(true);
							AnimationEndWithNoGift();
						} else {
							// The gift starts falling; 700 ms later the phone vibrates for 4000 ms
							// and the thud sound plays.
							currGift.dropDown();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									vib.vibrate(4000);
									mTreeView.playDongSound();	
								}
							}, 700L);
						}
					}
				}
			}
		});
	}	
	
	//隐藏弹窗，正常走
	private void surpriseClose(){
		// Acts only while the surprise popup shows; it mirrors popupClose without gain labels, so
		// the next round starts at once and needs no delay.
		if (surprisePopUp.isShowing()) {
			surprisePopUp.close();
			popShow = false;
			surprisePopUp.dismiss();
			if(popupResult.nextAct==null){
				//摇树结束
				alreayEnd = true;
			}else{
				//下一轮摇树
				currAv = popupResult.nextAct;
				startNewTree();
			}
			showGrowAccount();
			if(userInfo.level > readLevel()){
				writeLevel(userInfo.level);
				levelPlus.setLevel(userInfo.level);
				slowShow(levelPlus);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						slowHide(levelPlus);
						giftEnd();
					}
				}, 2500);
			}else{
				giftEnd();
			}
		}
	}

	//恢复到初始状态
	protected void onResume() {
		// Unless a popup has disabled shaking, the tree is reset to mode 0 and redrawn. Input is
		// reset too, except while a dropped gift is still unopened, so that gift can still be
		// clicked.
		if(floatMore !=null){
			floatMore.setVisibility(View.GONE);
		}
		if(!isDisableShake){
			mShakeListener.pause=false;
			mTreeView.setPause(false);
			mTreeView.setDo(0);
			mTreeView.invalidate();
			if (!isGiftDropButNotOpen)
				AnimationEndWithNoGift();
			mTreeView.setPause(true);
		}
		super.onResume();
	}	
	
	//暂停摇一摇和摇摇树
	protected void onPause() {
		// Stops shake handling and tree animation while the screen is not in front.
		mShakeListener.pause = true;
		mTreeView.setPause(true);
		mTreeView.setDo(0);
		super.onPause();
	}
	
	/**
	 * 此方法用于请求获取摇树礼物
	 * @return 0：已发起请求；-1：未登陆或没有可摇的桶子
	 */
	protected int startGetGifts() {
		// Returns 0 once the request is started; a running request is cancelled first so only one
		// reply opens a gift.
		int flag = -1;
		if("".equals(super.getUk())){
			toLogin();
		}else if(currAv != null){
			if (getGiftsAsyncTask != null) {
				getGiftsAsyncTask.cancel(true);
			}
			getGiftsAsyncTask = new GetGiftsAsyncTask().execute();
			flag = 0;
		}
		return flag;
	}	
	
	//初始化提示相关的控件
	private void initTips() {
		tips = (TextView) findViewById(R.id.tips);
		levelPlus = (LevelUpView) findViewById(R.id.levelPlus);
		progressRL = (RelativeLayout)findViewById(R.id.progressRL);
		bee = (ImageView) findViewById(R.id.bee);
		shareTips = (ImageView) findViewById(R.id.shareTips);
		UserInfoTips = (ImageView) findViewById(R.id.userInfoTips);
	}
	
	/**
	 * Each case records the state, sets the background and text and shows the tip. Only the
	 * exchange tip is clickable; the other cases turn clicking off so the exchange listener left
	 * on the view does not fire.
	 */
	private void switchTips(int tipType) {
		switch(tipType){
		case INITIAL_TIP:
			tipCurrState = INITIAL_TIP;
			tips.setBackgroundResource(R.drawable.shake_tip_initial);
			tips.setText("");
			if(tips.isClickable()){
				tips.setClickable(false);
			}
			if(tips.getVisibility() == View.INVISIBLE || tips.getVisibility() == View.GONE){
				tips.setVisibility(View.VISIBLE);
			}
			break;
		case CHANCE_NUM_TIP:
			tipCurrState = CHANCE_NUM_TIP;
			tips.setBackgroundResource(R.drawable.shake_tip_bg_with_icon);
			// Needs a non-null currAv; the remaining shake count is shown in red through
			// Html.fromHtml.
			String chanceNumStr = "主人：今天还有<font color='red'>"+currAv.shakeTimes+"</font>次摇树机会哦";
			tips.setText(Html.fromHtml(chanceNumStr));
			if(tips.isClickable()){
				tips.setClickable(false);
			}
			if(tips.getVisibility() == View.INVISIBLE || tips.getVisibility() == View.GONE){
				tips.setVisibility(View.VISIBLE);
			}
			break;
		case NO_CHANCE_BUT_EXCHANGE_TIP:
			tipCurrState = NO_CHANCE_BUT_EXCHANGE_TIP;
			tips.setBackgroundResource(R.drawable.shake_tip_bg_with_arrow);
			String noChanceButExchangeStr = "主人,今天的摇树机会已经用光了！<br><font color='red'>"+userInfo.exchangePointsUnit+"</font>个积分可以兑换一次摇树机会哦";
			tips.setText(Html.fromHtml(noChanceButExchangeStr));
			tips.setClickable(true);
			tips.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Built on the first tap; the constant data is set once here, while the
					// changing data is refreshed on every show.
					if(exchangePopup == null){
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = inflater.inflate(R.layout.shake_tree_exchange_popup, null);
						exchangePopup = new ExchangePopup(view,
								Util.dip2px(ShakeTreeActivity.this,290), LayoutParams.WRAP_CONTENT);
						exchangePopup.setFocusable(true);
						exchangePopup.setBackgroundDrawable(new BitmapDrawable()); 
						exchangePopup.setAnimationStyle(R.style.AnimationPopwindow);// 设置动画
						exchangePopup.setConstantData(userInfo);
						exchangePopup.setCallBack(new ExchangePopupCallBack() {
							@Override
							public void showNetworkErrDialog() {
								showAlertDialog(getString(R.string.network_not_available),
										getString(R.string.network_check_tips),
										getString(R.string.qgo_ok), null, null);
							}
							@Override
							public String generateUrl(int points) {
								// Exchange URL carrying the chosen points plus the same uk, mk,
								// channel and page tags used by the other requests.
								String url = app.getEnv().getServerUrl()+"tree/doGrade.xhtml?grade="
										+ points + "&uk=" + getUk()
										+ "&mk=" + getMk()+"&source=1&channelId="+SysUtil.getChannelId(ShakeTreeActivity.this)+"&pgid="+pgid+"&ptag="+PageIds.getPtag(sourcePgid,prePgid,iPgid,1);
								return url;
							}
							@Override
							public void essentialReinitialTree() {
								tips.setVisibility(View.VISIBLE);
								enableShake();
							}
							@Override
							public void optionalReinitialTree() {
								initUserInfo();
								initTree();
							}
							@Override
							public void minusAlreadyExchange(int AlreadyExchange) {
								// Subtracts the spent points locally so the popup shows the new
								// balance without a server round trip.
								userInfo.userPoints -= AlreadyExchange;
								exchangePopup.setMutableData(userInfo);
							}
							@Override
							public void finishShakeTreeActivity() {
								finish();
							}
						});
					}
					// A second tap while showing closes it; its dismiss handling is left to the
					// popup's own callbacks.
					if(exchangePopup.isShowing()){
						exchangePopup.dismiss();
					}else{
						tips.setVisibility(View.INVISIBLE);
						disableShake();
						exchangePopup.onShowPopup();
						exchangePopup.setMutableData(userInfo);
						exchangePopup.showAtLocation(root, Gravity.CENTER,0, Util.dip2px(ShakeTreeActivity.this,30));
					}
				}
			});
			if(tips.getVisibility() == View.INVISIBLE || tips.getVisibility() == View.GONE){
				tips.setVisibility(View.VISIBLE);
			}
			break;
		case NO_CHANCE_TIP:
			tipCurrState = NO_CHANCE_TIP;
			tips.setBackgroundResource(R.drawable.shake_tip_bg);
			String noChanceStr = "我已经被摇晕了，呜呜！<br>主人你明天再来摇一摇吧！";
			tips.setText(Html.fromHtml(noChanceStr));
			if(tips.isClickable()){
				tips.setClickable(false);
			}
			if(tips.getVisibility() == View.INVISIBLE || tips.getVisibility() == View.GONE){
				tips.setVisibility(View.VISIBLE);
			}
			break;
		case OPEN_GIFT_TIP:
			tipCurrState = OPEN_GIFT_TIP;
			tips.setBackgroundResource(R.drawable.shake_tip_open_gift);
			tips.setText("");
			if(tips.isClickable()){
				tips.setClickable(false);
			}
			if(tips.getVisibility() == View.INVISIBLE || tips.getVisibility() == View.GONE){
				tips.setVisibility(View.VISIBLE);
			}
			break;
		case NETWORK_FAIL_TIP:
			tipCurrState = NETWORK_FAIL_TIP;
			tips.setBackgroundResource(R.drawable.shake_tip_bg);
			String netWorkStr = "主人，有害虫，我先消灭它们！<br>等会儿再来找我玩吧";
			tips.setText(Html.fromHtml(netWorkStr));
			if(tips.isClickable()){
				tips.setClickable(false);
			}
			if(tips.getVisibility() == View.INVISIBLE || tips.getVisibility() == View.GONE){
				tips.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	//摇树后没有礼物，恢复可摇状态
	private void AnimationEndWithNoGift() {
		// Returns to the swingable state after a round with no gift: flags set, gift animations
		// and blur cleared, open-gift click removed, and isShaked cleared so the next shake
		// counts.
		canSwing = true;
		canBack  = true;
		for (GiftView gv : gifts) {
			gv.clearAnimation();
			gv.noBlur();
		}
		shakeTreeViewRL.setOnClickListener(null);
		mShakeListener.isShaked = false;
	}
	
	//结束后可继续摇树，或者返回
	private void giftEnd(){
		// Ends a round and picks the next tip: below level 2 the initial tip, else shakes left,
		// else the exchange tip when maxExchangeTimes > 0, else the no-chance tip. A visible
		// network-failure tip stays for 2000 ms first, and isShaked is cleared only after that.
		canSwing = true;
		canBack  = true;
		for (GiftView gv : gifts) {
			gv.clearAnimation();
			gv.unGlow();
		}
		shakeTreeViewRL.setOnClickListener(null);
		//显示网络失败提示时，2秒后再恢复提示
		if(tipCurrState == NETWORK_FAIL_TIP && tips.getVisibility() == View.VISIBLE){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (userInfo.level < 2) {
						switchTips(INITIAL_TIP);
					} else if (!alreayEnd) {
						switchTips(CHANCE_NUM_TIP);
					} else {//没有可摇的桶子
						if (userInfo.maxExchangeTimes > 0) {
							// 可兑换，显示兑换提示
							switchTips(NO_CHANCE_BUT_EXCHANGE_TIP);
						} else {
							switchTips(NO_CHANCE_TIP);
						}
					}
					mShakeListener.isShaked = false;
				}
			}, 2000L);
		}else{
			if (userInfo.level < 2) {
				switchTips(INITIAL_TIP);
			} else if (!alreayEnd) {
				switchTips(CHANCE_NUM_TIP);
			} else {//没有可摇的桶子
				if (userInfo.maxExchangeTimes > 0) {
					// 可兑换，显示兑换提示
					switchTips(NO_CHANCE_BUT_EXCHANGE_TIP);
				} else {
					switchTips(NO_CHANCE_TIP);
				}
			}
			mShakeListener.isShaked = false;
		}
	}
	
	//恢复摇一摇
	public void enableShake(){
		// isDisableShake tells onResume to leave the tree alone while a popup has paused shaking.
		isDisableShake = false;
		mShakeListener.pause = false;
		mTreeView.setPause(false);
	}
	
	//禁止摇一摇
	public void disableShake(){
		isDisableShake = true;
		mShakeListener.pause = true;
		mTreeView.setPause(true);
	}	
	
	//打乱礼物次序
	private void initRandomNums() {
		// Fills 0 to giftIm.length - 1 and shuffles it; with 6 images this gives a permutation of
		// 0 to 5.
		randomNums.clear();
		for (int i = 0; i < giftIm.length; i++) {
			randomNums.add(i);
		}
		Collections.shuffle(randomNums);
	}

	private boolean isDisableShake = false;
	
	//显示用户等级和账户
	private void showGrowAccount() {
        // One shared animation set moves each label up a third of the screen width, scales it from
        // 0.1 to 0.8 about its centre and fades it in and out over 2000 ms. On a 1080-pixel-wide
        // screen the rise is 360 pixels.
        userInfoPanel.setData(userInfo);
		
		int screenWidth = Util.getScreenWidth(getWindowManager());
		Animation alphaAni = new AlphaAnimation(0.1f, 1);
		Animation transAni = new TranslateAnimation(0, 0, 0, 0 - screenWidth * 1 / 3);
		Animation scaleAni = new ScaleAnimation(0.1f, 0.8f, 0.1f, 0.8f,Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		Animation hideAn = new AlphaAnimation(1, 0);
		hideAn.setStartOffset(1500);
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(transAni);
		as.addAnimation(scaleAni);
		as.addAnimation(alphaAni);
		as.addAnimation(hideAn);
		as.setDuration(2000);
		as.setFillAfter(true);

		for (TextView view : pluses) {
			view.startAnimation(as);
		}
	}
	
	//显示可以开礼物tips
	private void showOpenGiftTips(){
		// Blocks swing and back, marks the gift as dropped but unopened, and makes the tree area
		// clickable. One click plays the sound, shows the gift popup (status 0) or the surprise
		// popup (status 1 or 2), then removes the listener so taps do not reach the tree again.
		canSwing = false;
		canBack  = false;
		switchTips(OPEN_GIFT_TIP);
		View.OnClickListener openGiftListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound();
				if (giftPopStatus == 0) {// 有礼物
					giftPopUp.showAtLocation(root, Gravity.CENTER, 0, 50);
				} else {
					surprisePopUp.showAtLocation(root, Gravity.CENTER, 0, 0);
				}
				popShow = true;
				tips.setVisibility(View.INVISIBLE);//把开宝箱提示隐藏
				canBack = false;
				// 打开宝箱
				isGiftDropButNotOpen = false;
				shakeTreeViewRL.setOnClickListener(null);//防止上层点击时穿透到下层
			}
		};
		isGiftDropButNotOpen = true;
		shakeTreeViewRL.setOnClickListener(openGiftListener);
	}
	
	protected void onDestroy() {
		// Cancels running requests, clears the tree cache, deletes the shared screenshot, and
		// frees the bitmap, the sounds and the shake listener.
		if (userInfoPanel != null) {
			userInfoPanel.close();
		}
		if (getGiftsAsyncTask != null && getGiftsAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            getGiftsAsyncTask.cancel(true);
        }
		if (getUserInfoAsyncTask != null && getUserInfoAsyncTask.getStatus() != AsyncTask.Status.FINISHED){
			getUserInfoAsyncTask.cancel(true);			
		}
		TreeCache.getInstantce().clear();
		if (tmpFile != null && tmpFile.exists()) {
			tmpFile.delete();
		}
		if(bitmap != null){
			bitmap.recycle();
		}
		if(giftPopUp != null){
			giftPopUp.close();
		}
		if (soundPool != null) {
			soundPool.release();
		}
		mShakeListener.stop();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back is swallowed while a gift waits to be opened or a popup result is showing.
		if(canBack){
			super.onBackPressed();
		}
	}
	
	//层叠动画，以及层叠动画结束功能
	public void slowShow(View view){
		// Shows the view and fades it in over 500 ms.
		view.setVisibility(View.VISIBLE);
		Animation alphaAni = new AlphaAnimation(0.1f, 1);
		alphaAni.setDuration(500);
		view.startAnimation(alphaAni);
	}
	
	public void imHide(View view){
		view.setVisibility(View.GONE);
	}
	
	public void slowHide(View view){
		// Fades out over 500 ms and keeps it transparent through fill-after; visibility stays
		// unchanged, so slowShow can bring it back.
		Animation undispearAni = new AlphaAnimation(1,0);
		undispearAni.setDuration(500);
		undispearAni.setFillAfter(true);
		view.startAnimation(undispearAni);
	}
	
	//服务器返回数据后，打开礼物
	private void openGift() {
		// The open-gift tip is set first; then the popup is chosen. An empty list shows the
		// failure view (status 2). The first type-9 gift decides: a desc containing "http" uses
		// the gift popup with the whole list, anything else the surprise popup with that gift.
		// Without a type-9 gift the gift popup is used.
		showOpenGiftTips();
		if (popupResult.popupGifts.size() != 0) {
			giftPopStatus = 0;// 有礼物的状态

			//判断是新品上市还是优惠券大礼包
			for (PopupResultVo prv : popupResult.popupGifts) {
				if (prv.type == 9) {
					if(prv.desc.contains("http")){
						giftPopStatus = 0;// 有礼物的状态
						giftPopUp.setData(popupResult.popupGifts);
						return;
					} else {
						//新品上市
						giftPopStatus = 1;// 新品上市的状态
						surprisePopUp.setData(prv);
						return;
					}
				}
			}
			giftPopUp.setData(popupResult.popupGifts);

		} else {
			giftPopStatus = 2;// 没有获得礼物的状态
			surprisePopUp.showFailure();
		}
	}

	//读取本地记录的等级
	private int readLevel() {
		// Preferences are kept in a file named by getQQNum(), so each account has its own level; 0
		// when none is stored.
		SharedPreferences itemPreferences = getSharedPreferences(getQQNum(),
				MODE_PRIVATE);
		return itemPreferences.getInt("level", 0);
	}
	
	//下一轮摇树，设置下轮礼物数量与种类
	public void startNewTree(){
		// Takes the round's images and gift count from currAv, which must be non-null, then
		// rebuilds the tree.
		giftIm = currAv.giftImgs;
		giftNums = currAv.giftNums;
		initTree();
	}
	
	//记录当前等级，这样才能区分有没有升级
	private void writeLevel(int level) {
		SharedPreferences itemPreferences = getSharedPreferences(getQQNum(), MODE_PRIVATE);
		SharedPreferences.Editor editor = itemPreferences.edit();// 获取编辑器
		editor.putInt("level", level);
		editor.commit();
	}
	
	//记录已查看的公告图片地址
	private void writeAlarm(String urls) {
		SharedPreferences itemPreferences = getSharedPreferences(getQQNum(), MODE_PRIVATE);
		SharedPreferences.Editor editor = itemPreferences.edit();// 获取编辑器
		// readAlarm reads the same "alram" key, and the notice task compares it with the current
		// URLs.
		editor.putString("alram", urls);
		editor.commit();
	}
	
	private String readAlarm() {
		SharedPreferences itemPreferences = getSharedPreferences(getQQNum(),MODE_PRIVATE);
		return itemPreferences.getString("alram", "");
	}
	 //首次分享消息标志位
	 private void writeFirst(int flag){
		// Set to 1 after the share hint is first shown, so readFirst returns 1 from then on.
		SharedPreferences itemPreferences = getSharedPreferences(getQQNum(),
		MODE_PRIVATE);
		SharedPreferences.Editor editor = itemPreferences.edit();// 获取编辑器
		editor.putInt("flag", flag);
		editor.commit();
	 }
	//首次查看用户信息的消息标志位
	private int readUserInfoTipFirst(){
		SharedPreferences itemPreferences = getSharedPreferences(getQQNum(),
		MODE_PRIVATE);
		return itemPreferences.getInt("userInfoTipFlag", 0);
	}
	
	/**
	 * Set to 1 after the user-info hint is first shown, so readUserInfoTipFirst returns 1 from
	 * then on.
	 */
	private void writeUserInfoTipFirst(int flag){
		SharedPreferences itemPreferences = getSharedPreferences(getQQNum(),
		MODE_PRIVATE);
		SharedPreferences.Editor editor = itemPreferences.edit();// 获取编辑器
		editor.putInt("userInfoTipFlag", flag);
		editor.commit();
	}
	
	private int readFirst() {
		SharedPreferences itemPreferences = getSharedPreferences(getQQNum(),
				MODE_PRIVATE);
		return itemPreferences.getInt("flag", 0);
	}
	
	//显示进度圈
	private void loading(){
		progressRL.setVisibility(View.VISIBLE);
		// The pivot is the centre of a 150 dp square, half of dip2px(150) on each axis, so the bee
		// circles that point.
		float centerX = Util.dip2px(ShakeTreeActivity.this,150)/2.0f;
		float centerY = Util.dip2px(ShakeTreeActivity.this,150)/2.0f;  
		RotateAnimation rotateAnimation = new RotateAnimation(0,360,centerX, centerY);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(1500);
		// 1500 ms per turn over 10000 repeats keeps it spinning until unloading clears it.
		rotateAnimation.setRepeatCount(10000);
		rotateAnimation.setFillAfter(true);
		bee.startAnimation(rotateAnimation);
	}
	
	//回调后，进度圈消失
	private void unloading(){
		progressRL.setVisibility(View.GONE);
		bee.clearAnimation();
	}
	
	//开礼物的音效
	private void playSound() {
		AudioManager mgr=(AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent=(float)mgr.getStreamVolume(AudioManager.STREAM_RING);//当前音量
        float streamVolumeMax=(float)mgr.getStreamMaxVolume(AudioManager.STREAM_RING);//最大音量
        // Volume is the ring stream's share of its maximum; at level 5 of 7 it plays at about
        // 0.71.
        float volume=streamVolumeCurrent/streamVolumeMax;//计算出的音量
        soundPool.play(soundOpenId, volume, volume, 0, 0, 1);
	}
	
	/**
	 * Asks the server for this round's prize; its reply opens a gift or ends the round with a tip.
	 */
	protected class GetGiftsAsyncTask extends AsyncTask<String, Integer, PopupResult> {
		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(ShakeTreeActivity.this)) {
				// 手机网络不可用
				showNetworkUnavailableToast(2000);				
				// A task cancelled in onPreExecute never runs doInBackground or onPostExecute, so
				// the failure tip is shown and the round is ended here.
				cancel(true);
				switchTips(NETWORK_FAIL_TIP);
				giftEnd();
			}else if(alreayEnd){
				cancel(true);
			}else{
				//关闭下方提示
				tips.setVisibility(View.INVISIBLE);
				// The tip is hidden and the spinner shown while waiting.
				loading();
			}
		}

		@Override
		protected PopupResult doInBackground(String... params) {
			long startTime = System.currentTimeMillis();
			// Joins the current activity with the session values, channel, page tags, app version
			// and device UUID.
			String url = app.getEnv().getServerUrl() + "tree/joinActivity.xhtml?actId="
					+ currAv.actId + "&uk=" + getUk() + "&mk=" + getMk()+"&source=1&channelId="+SysUtil.getChannelId(ShakeTreeActivity.this) +
								"&pgid="+pgid+"&ptag="+PageIds.getPtag(sourcePgid,prePgid,iPgid,2) +
								"&version="+SysUtil.getVersion(ShakeTreeActivity.this)+"&uuid="+app.UUID;
			String signStr = "";
			try {
				// The signature input is the current time written in base 24 together with the
				// URL; if the native library cannot be linked the request goes out unsigned.
				signStr = CFileApi.sign(Long.toString((SnapManager.getInstantce().getCurrentTime()), 24), url);
			} catch(UnsatisfiedLinkError e) {
				// SO库出现问题，继续使用无签名请求
			}
			JSONObject jsonObj = HttpUtils.GetsForAutoSign(ShakeTreeActivity.this, url, signStr);
			popupResult = new PopupResult();
			popupResult.setJsonObj(jsonObj);
			PopupResult result = null;
			// A reply that fails to parse returns null, which onPostExecute treats as a network
			// failure.
			if(!popupResult.parseJsonObj(userInfo)){
				result = null;
			}else{
				// Keeps the spinner up at least about a second: a 300 ms request sleeps 700 ms,
				// while a 1200 ms request gives -200 and does not sleep.
				long during = 1000 - (System.currentTimeMillis()-startTime);
				Log.d(TAG, "during" + during);
				if(during > 0){
					try {
						Thread.sleep(during);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					result = popupResult;
				}else{
					result = popupResult;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(PopupResult result) {
			unloading();
			if (result != null) {
				// alreadyGet ends the round with no popup.
				if(result.alreadyGet){
					giftEnd();
				}else{
					popupResult = result;
					openGift();
				}
			}else{
				// 请求失败，中断摇树
				switchTips(NETWORK_FAIL_TIP);
				giftEnd();
			}
		}

	}
	
	/**
	 * Loads the user's current activity and game state, sets up tips and hints, and starts the
	 * round.
	 */
	protected class GetUserInfoAsyncTask extends AsyncTask<String,Integer,ActResult>{

		@Override
		protected void onPreExecute() {
			// Without network the task is cancelled before running, so onPostExecute never runs
			// and the screen stays as it is.
			if(!SysUtil.isNetworkAvaliable(ShakeTreeActivity.this)){
				showNetworkUnavailableToast(2000);
				cancel(true);
			}else{
				loading();
			}
		}

		@Override
		protected ActResult doInBackground(String... arg0) {
			
			ActResult result = new ActResult();
			String url = app.getEnv().getServerUrl() + "tree/queryActivity.xhtml?uk=" + getUk() + "&mk=" + getMk()
					+"&source=1&channelId="+SysUtil.getChannelId(ShakeTreeActivity.this)+"&pgid="+pgid
					+"&ptag="+PageIds.getPtag(sourcePgid,prePgid,iPgid,1);
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(ShakeTreeActivity.this, url);
			result.setJsonObj(jsonObj);
			if(!result.parseJsonObj(userInfo)){
				result = null;		
			}
			return result;
		}

		@Override
		protected void onPostExecute(ActResult result) {
			unloading();
			if(result != null){
				// The game counts as ended when no activity comes back or it has zero shakes left.
				currAv = result.act;
				if(result.act == null){
					alreayEnd = true;
				}else{
					if(currAv.shakeTimes == 0){
						alreayEnd = true;
					}else{
						alreayEnd = false;
					}
				}
				if (userInfo.level < 2) {
					switchTips(INITIAL_TIP);
				} else if (!alreayEnd) {
					switchTips(CHANCE_NUM_TIP);
				} else {//没有可摇的桶子
					if (userInfo.maxExchangeTimes > 0) {
						// 可兑换，显示兑换提示
						switchTips(NO_CHANCE_BUT_EXCHANGE_TIP);
					} else {
						switchTips(NO_CHANCE_TIP);
					}
				}
				userInfoPanel.setData(userInfo);
				userInfoPanel.setVisibility(View.VISIBLE);
				// The server level becomes the stored baseline, so later level-ups are measured
				// from it.
				writeLevel(userInfo.level);
				//首次使用的提示，查看个人信息部分
				if (readUserInfoTipFirst() == 0) {
					// First-time hints show for 5000 ms and then fade; the flags are written
					// either way, so each hint shows once per account.
					UserInfoTips.setVisibility(View.VISIBLE);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							slowHide(UserInfoTips);
						}
					}, 5000);
				}
				writeUserInfoTipFirst(1);//表示首次查看个人信息部分的提示已经显示过，下次不会再显示
				
				//首次使用的提示，分享部分
				if (readFirst() == 0) {
					shareTips.setVisibility(View.VISIBLE);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							slowHide(shareTips);
						}
					}, 5000);
				}
				writeFirst(1);//表示首次分享消息已经显示过，下次不会再显示
				// A returned activity rebuilds the tree with that round's gift count and images.
				if (currAv != null) {
					startNewTree();
				}
			}else{
				// A failed query ends the screen after a short toast.
				Toast.makeText(ShakeTreeActivity.this, "网络不给力，等下再试", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		
	}
	
	/**
	 * 获取公告
	 */
	class GetAlarmAsyncTask extends AsyncTask<String, Integer, AlarmResult> {
		@Override
		protected AlarmResult doInBackground(String... params) {
			// Returns null on a parse or server failure; otherwise it marks whether there is
			// anything to show and whether it differs from the notice last opened.
			AlarmResult result = new AlarmResult();
			String url = (app.getEnv().getServerUrl() + "t/showAct.xhtml?tid=tree_alarm").replace("api", "");
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(ShakeTreeActivity.this, url);
			result.setJsonObj(jsonObj);
			if(!result.parseJsonObj() || !result.isSucceed()) {
				result = null;
			} else {
				if (result.imgList.size() > 0) {
					// alarmUrl is set on the worker thread and read later by the click handler on
					// the UI thread.
					alarmUrl = new String(result.AllImgUrls);
					String localUrl = readAlarm();
					if (localUrl.equals(alarmUrl)) {
						// 已经点击过了
						result.isChanged = false;
					} else {
						// 未点击过
						result.isChanged = true;
					}
					// The images are appended to the shared list handed to the notice popup.
					imgList.addAll(result.imgList);
					result.isVisible = true;
				} else {
					result.isVisible = false;
				} 
			}
				
			return result;
		}

		@Override
		protected void onPostExecute(AlarmResult result) {
			// Unseen notices make the icon animate, seen ones show a still icon, and no notice or
			// a failure hides it.
			if (result != null && result.isVisible) {
				if (result.isChanged) {
					alarmAni.start();
				} else {
					alarmAni.stop();
					caution.setBackgroundResource(R.drawable.alarm1);
				}
				caution.setVisibility(View.VISIBLE);
			} else {
				// 未请求通信或者获取数据失败
				caution.setVisibility(View.GONE);
			}
		}
	}
}
