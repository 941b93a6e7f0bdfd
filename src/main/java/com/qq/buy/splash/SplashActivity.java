/*
 * Shows a launch screen, starts background work, and after three seconds hands off to the home
 * screen and, when needed, the guide screen. onCreate stops early with a warning when the package
 * check fails. Otherwise it sets up statistics, location and the splash image, then calls
 * startWork, which schedules MSG_START_HOME, starts AutoLoginTask for the single remembered
 * account and starts GetSplashInfoTask. Login results arrive through LoginCallback and are
 * reported to the server by ReportLoginTask, whose reply fills user level data on App. Splash
 * entries fetched now are stored and read back by displaySplash on a later launch.
 */
package com.qq.buy.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.bean.QQBuyUserSession;
import com.qq.buy.bean.UserInfo;
import com.qq.buy.common.model.UserLevel;
import com.qq.buy.lbs.LbsLocation;
import com.qq.buy.lbs.LbsManagerV2;
import com.qq.buy.lbs.LbsStorageUtils;
import com.qq.buy.login.LoginRecord;
import com.qq.buy.login.QQBuyLoginCallback;
import com.qq.buy.login.QQBuyLoginHelper;
import com.qq.buy.login.util.QQBuyLoginUtil;
import com.qq.buy.main.MainGuideActivity;
import com.qq.buy.main.MainHomeActivity;
import com.qq.buy.setting.GuideInfo;
import com.qq.buy.setting.GuideStorageUtils;
import com.qq.buy.util.CheckSignBugUtil;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.IImageLoadedCallBack;
import com.qq.buy.util.ImageCacheLoader;
import com.qq.buy.util.JsonCacheDownloader;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.id.UUIDCreator;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.tools.ErrMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页
 */
public class SplashActivity extends Activity implements Handler.Callback{
    public static final String TAG = "SplashActivity";
    /**
     * Message codes told apart in handleMessage: MSG_START_HOME opens the next screens after the
     * splash delay, and MSG_STOP_LOGIN cancels a running login request.
     */
    public static final int MSG_START_HOME = 123;
    public static final int MSG_STOP_LOGIN = 124;
    protected Context ctx = null;
    protected App app;
    /**
     * Source of the splash list, fetched by GetSplashInfoTask only on WiFi or 3G.
     */
    private static final String SPLASH_URL = "http://splash.example/app/splash.json";
    protected Handler mUIHandler;
    /**
     * Network type read once in onCreate; GetSplashInfoTask checks it for "WIFI" or a "3g"
     * substring.
     */
    private String netType = "";
    
    protected QQBuyLoginHelper mLoginHelper;
    protected LoginCallback mLoginCallback;
    
    private JsonCacheDownloader jsonDownloader = new JsonCacheDownloader();
    protected AsyncTask<String, Integer, SplashInfoJsonResult> getSplashInfoTask;
    
    private ImageCacheLoader imageCacheLoader = new ImageCacheLoader();
    /**
     * Bundled image shown when no cached splash image is available; its bitmap is recycled in
     * onDestroy.
     */
    private BitmapDrawable defaultDrawable = null;
    private ImageView splashImageView;
    private LinearLayout splashLL;
    /**
     * Layout params of splashImageView, taken in displaySplash and changed in place by
     * initLayoutParams, so displaySplash must set it before any setDynamicSplashImage call.
     */
    private ViewGroup.LayoutParams params;
    /**
     * Screen size in pixels from initPixels; in initLayoutParams the ratio of the two decides
     * which side of the image fills the screen.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    
    protected AutoLoginTask loginTask;
    protected boolean mHasLogin = false;
    protected ReportLoginTask mReportTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flag are set before setContentView, since Android
        // rejects requestWindowFeature once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window myWindow = this.getWindow();
        myWindow.setFlags(flag,flag);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.splash_layout);
		// When the check returns true, the user is warned and the activity ends before any
		// handler, task or callback below is created, so later lifecycle methods must tolerate
		// those being null.
		boolean checkResult = CheckSignBugUtil.checkLeak(getPackageResourcePath());
		if (checkResult) {
			Toast.makeText(this, "您的拍拍应用非官方版本，为了您的账户安全，建议卸载后安装官方版本！", Toast.LENGTH_LONG).show();
			finish();
		} else {
			app = (App) getApplication();
	        ctx = this;
	        mLoginCallback = new LoginCallback();
	        // The handler uses this activity as its Callback, so delayed messages end in
	        // handleMessage on the main thread.
	        mUIHandler = new Handler(this);
	        
	        initMTA();//mta埋点
	        
	        // Decoded up front so displaySplash can fall back to it synchronously.
	        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sp);
	        defaultDrawable = new BitmapDrawable(bitmap);
	        
	        initPixels();//初始化获取分辨率
	        
	        splashLL = (LinearLayout) findViewById(R.id.splashLL);
	        splashImageView = (ImageView) findViewById(R.id.splashImage);
	        GuideStorageUtils.checkAndinitial(ctx);
	        
	        QQBuyLoginUtil.setMkey(ctx, SysUtil.generateMkey(ctx));
	        netType = SysUtil.getNetType(this);
	        
	        LbsManagerV2 instance = LbsManagerV2.getInstance();
	        if(null!=instance){
	        	instance.init(getApplicationContext());
	        	instance.start(10);
	        }
	        
	        displaySplash();
	        startWork();
		}
	}
	
	private void initMTA() {
        String appKey = SysUtil.getMTAKey(this);
        StatConfig.setAppKey(this, appKey);//设置AppKey
        StatConfig.setDebugEnable(isDebuggable());//是否debuggable版本，true为debuggable，false为非debuggable
        
        StatConfig.setEnableSmartReporting(true);//设置是否开启智能上报，开启了智能上报，将按智能上报策略上报
        StatConfig.setEnableStatService(true);//是否允许数据上报，true则上报，false则缓存不上报
        StatConfig.setMaxDaySessionNumbers(3);//每天上报的最大session个数
        StatConfig.setSessionTimoutMillis(3 * 60 * 1000);//session最大时间，用户退后台后再回到前台时比较是否在这个时间内
        StatConfig.setAutoExceptionCaught(true);//是否自动捕获异常，true表示错误堆栈通过TeStat上报，false表示忽略错误
        
        // A failure here is only logged, so the splash flow continues without statistics.
        try {
			StatService.startStatService(this, appKey, "1.3.0");
			long curTime = System.currentTimeMillis();
			String curTimeStr = Long.toString(curTime);
			Properties launchProps = new Properties();
			launchProps.put("startTime", curTimeStr);
			StatService.trackCustomKVEvent(this, "onLaunch1", launchProps);
		} catch (Exception e) {
			Log.e(TAG, "fail to start MTA. ", e);
		}
	}

	@Override
	protected void onResume() {
        super.onResume();
        // The listener is set again on every resume. The helper is fetched lazily here, in
        // AutoLoginTask and in handleLoginResult, whichever runs first.
        if (mLoginHelper == null) {
            mLoginHelper = App.getLoginHelper(false);
        }
        mLoginHelper.SetListener(mLoginCallback);
	}
	
	
	private void initPixels() {
        // 初始化获取屏幕分辨率
        WindowManager wm = this.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();

        display.getMetrics(metrics);
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
    }
	
	/**
     * 初始化启动页闪屏图片
     */
    private void displaySplash() {
        // Captured even when the image step below is skipped.
        params = splashImageView.getLayoutParams();
        if (!GuideStorageUtils.checkHighVer(this)) { //版本升级需要展示用户指引、则不需加载启动页图片
            Drawable cacheImage = null;
            SplashInfo info = SplashStorageUtils.readValid(ctx);
            if (info != null) {
                String ipath = SplashUtil.genImageFullPath(info.imgName);
                // loadDrawable hands back a drawable at once when it has one. Otherwise it returns
                // null, and this callback may later replace the default image set below.
                cacheImage = imageCacheLoader.loadDrawable(splashImageView, ipath,
                        new IImageLoadedCallBack() {
                            @Override
                            public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imagePath) {
                                if (imageDrawable != null) {
                                    // 设置图片, 调整LayoutParams
                                    setDynamicSplashImage(imageDrawable, imageView);
                                }
                            }
                        });
            }
            if (cacheImage == null) {
                // 如果有缓存，用缓存，否则直接加载默认的drawable
                setDynamicSplashImage(defaultDrawable, splashImageView);
            } else {
                setDynamicSplashImage(cacheImage, splashImageView);
            }
        }
    }
	
	/**
	 * MSG_START_HOME is queued first, so the screen leaves after three seconds whether or not
	 * login or the splash fetch has finished; clear() then cancels any earlier tasks before new
	 * ones start.
	 */
	private void startWork() {
        // 延时加载主页面
        mUIHandler.sendEmptyMessageDelayed(MSG_START_HOME, 3000);
        // 自动登录
        clear();
        // History is asked for one record. Auto-login runs only when exactly one comes back, and
        // its account is also stored on the callback so OnException can report it.
        List<LoginRecord> list = QQBuyLoginUtil.getAccountHistory(ctx,1);
        if (list != null && list.size() == 1) {
        	LoginRecord lr = list.get(0);
        	Log.d("QQBuyLogin", "GET history account [" + lr.account + "]");
        	mLoginCallback.mAccount = lr.account;
            loginTask = new AutoLoginTask(lr.account);
            loginTask.execute();
        } else {
        	Log.d("QQBuyLogin", "NO history account!");
        }
        String url = SPLASH_URL;
        getSplashInfoTask = new GetSplashInfoTask();
        getSplashInfoTask.execute(new String[] { url });
    }
	
	/**
	 * An unfinished earlier report is cancelled before the new one starts, so the latest result
	 * replaces one still pending. The code is passed as a string, and ReportLoginTask reads both
	 * parameters with toString.
	 */
	protected void reportLoginResult(String QQnumber,int returnCode) {
        if (mReportTask != null && mReportTask.getStatus() != AsyncTask.Status.FINISHED) {
            mReportTask.cancel(true);
            mReportTask = null;
        }
        String retCodeStr = Integer.toString(returnCode);
        mReportTask = new ReportLoginTask();
        mReportTask.execute(QQnumber, retCodeStr);
    }
	
	@Override
    protected void onDestroy() {
        // Cancelling here can run AutoLoginTask.onCancelled, which reports -1 and posts
        // MSG_STOP_LOGIN.
        clear();
        recyle();
        if (mUIHandler != null) {
            // Removing the pending MSG_START_HOME keeps the home screen from opening after this
            // activity is gone; MSG_STOP_LOGIN is not removed.
            mUIHandler.removeMessages(MSG_START_HOME);
        }
        if (imageCacheLoader != null) {
            imageCacheLoader.destroy();
        }
        if (mLoginHelper != null) {
            mLoginHelper = null;
        }
        super.onDestroy();
    }
	
	 private void clear() {
        // Each task is cancelled and dropped only while unfinished; a finished task stays
        // referenced.
        if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED) {
            loginTask.cancel(true);
            loginTask = null;
        }
        if (getSplashInfoTask != null && getSplashInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            getSplashInfoTask.cancel(true);
            getSplashInfoTask = null;
        }
    }
	 
	 /**
     * 释放默认图片资源
     */
    private void recyle() {
        if (defaultDrawable != null) {
            Bitmap b = defaultDrawable.getBitmap();
            // The isRecycled check keeps the bitmap from being recycled twice.
            if (!b.isRecycled()) {
                b.recycle();
            }
            defaultDrawable = null;
        }
    }
    
    /**
     * 动态调整启动页图片
     */
    private void initLayoutParams(int width, int height) {
        // Both ratios are height over width. On a 1080x1920 screen (about 1.78), a 720x1280 image
        // (1.78) gets height 1080/720*1280 = 1920, and a 1000x1000 image (1.0) gets height 1080. A
        // 500x1500 image (3.0) is taller than the screen, so its width becomes 1920/1500*500 =
        // 640. Only one side is written; the other keeps its layout value.
        float mScale = (float) mHeight / (float) mWidth;
        float imageScale = (float) height / (float) width;
        if (imageScale <= mScale) {
            params.height = (int) ((float) (mWidth) / (float) (width) * (float) height);
        } else {
            params.width = (int) ((float) mHeight / (float) height * (float) width);
        }
    }
    

    /**
     * 设置动态启动页图片
     * 
     * @param imageDrawable
     *            背景图片
     * @param splashImageView
     *            ImageView
     */
    private void setDynamicSplashImage(Drawable imageDrawable, ImageView splashImageView) {
        try {
            BitmapDrawable bd = (BitmapDrawable) imageDrawable;
            Bitmap b = bd.getBitmap();
            // The top-left pixel colour fills the area around the image, so margins left by
            // scaling match the image edge.
            splashLL.setBackgroundColor(b.getPixel(0, 0));
            initLayoutParams(b.getWidth(), b.getHeight());
            splashImageView.setImageDrawable(imageDrawable);
        } catch (Exception e) {
            splashImageView.setImageDrawable(imageDrawable);
        }
    }
    
    @Override
	public boolean handleMessage(Message msg) {
        // Home is started first, so it sits under the guide screen when one is opened.
        if (msg.what == MSG_START_HOME) { //延时
        	Intent intent = new Intent(ctx, MainHomeActivity.class);
            startActivity(intent);
            
			GuideInfo guideInfo = GuideStorageUtils.read(this);
			int state = 0;
			int verCode = 0;
			try {
				PackageManager packageManager = ctx.getPackageManager();
				// verCode stays 0 when the package lookup throws or returns null.
				PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 1);
				verCode = (packageInfo != null ? packageInfo.versionCode : 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "an error occured when collect package info", e);
			}

			// 1: 首次安装, 2: 版本升级且有指引
			if (guideInfo == null || (!guideInfo.checkHasTips())) {
				state = 1;
			} else if (guideInfo.checkHigherVer(verCode)) {
				// State 2 needs guide info with tips whose checkHigherVer accepts the installed
				// version code. Otherwise state stays 0 and only home opens.
				state = 2;
			}

			if (state == 1 || state == 2) {
				Intent intent1 = new Intent(ctx, MainGuideActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("state", state);
				bundle.putInt("ver_Code", verCode);
				bundle.putString("from_which_activity", TAG);
				intent1.putExtra("bundle", bundle);
				// The bundle carries the state, the version code and this activity's tag under the
				// key "bundle".
				intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent1);
			}
            
            // The splash always finishes here, whether or not the guide was opened.
            finish();
        } else if (msg.what == MSG_STOP_LOGIN) {
            if (mLoginHelper != null){
                // 取消登录
                mLoginHelper.CancelRequest();
                // After the cancel, the helper is requested from App again with true; the field
                // here keeps the old reference.
                App.getLoginHelper(true);
            }
        }
        // Returning true marks every message as handled, including unknown codes.
        return true;
    }
    
    protected boolean isDebuggable() {
        ApplicationInfo info = getApplicationInfo();
        // True only when the FLAG_DEBUGGABLE bit is set; initMTA passes it to the statistics debug
        // switch.
        return (info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0) ? true : false;
    }
	
   private class LoginCallback extends QQBuyLoginCallback {
        /**
         * Account set in startWork. OnException uses it because its signature carries no account.
         */
        String mAccount = "";

        public LoginCallback() {
            super(ctx);
        }

        @Override
        public void OnGetStWithoutPasswd(String Account, long dwSrcAppid, long dwDstAppid, int dwMainSigMap,
                long dwSubDstAppid, WUserSigInfo wusersiginfo, int errCode) {
            // The base class handles the callback first; this class then stores the session and
            // reports.
            super.OnGetStWithoutPasswd(Account, dwSrcAppid, dwDstAppid, dwMainSigMap, dwSubDstAppid, wusersiginfo,
                    errCode);

            handleLoginResult(Account, errCode, wusersiginfo);
        }

        @Override
        public void OnGetStWithPasswd(String Account, long g_msrc, int lctype, long dwdstap, String UserPwd,
                WUserSigInfo userSigInfo, int errCode) {
            super.OnGetStWithPasswd(Account, g_msrc, lctype, dwdstap, UserPwd, userSigInfo, errCode);
            handleLoginResult(Account, errCode, userSigInfo);
        }

        @Override
        public void OnException(Exception e, int cmd) {
            super.OnException(e, cmd);
            Log.d("QQBuyLogin", "OnException " + cmd);
            reportLoginResult(mAccount, -1);

            // Any queued stop message is removed before sending, so only one stop request is
            // pending.
            mUIHandler.removeMessages(MSG_STOP_LOGIN);
            mUIHandler.sendEmptyMessage(MSG_STOP_LOGIN);
        }

        /**
         * Success needs errCode 0, a non-blank account and a signature. Only then is the session
         * refreshed and broadcast and deleteAccountFromDB called for the account. Every path,
         * failures included, ends in reportLoginResult with the received code.
         */
        private void handleLoginResult(String userAccount, int errCode, WUserSigInfo sigInfo) {
            if (mLoginHelper == null) {
                mLoginHelper = App.getLoginHelper(false);
            }
            if (errCode == 0) {
                if (!StringUtils.isBlank(userAccount) && sigInfo != null) {
                    Log.d("QQBuyLogin", "登录完成（成功）");
                    QQBuyUserSession us = refreshLocalUserSession(ctx, mLoginHelper, userAccount, sigInfo);
                    sendLoginBroadcast(ctx, us);
                    QQBuyLoginUtil.deleteAccountFromDB(ctx, userAccount);
                } else {
                    Log.d("QQBuyLogin", "登录完成参数异常（userAccount=" + userAccount + ", sigInfo=" + sigInfo + "）");
                }
            } else {
                ErrMsg err;
                err = mLoginHelper.GetLastErrMsg();
                Log.d("QQBuyLogin", "auto login failed. retCode=" + errCode + ", msg="
                        + (err == null ? "未知错误" : err.getMessage()));
            }
            // Reported after the session is stored, so a success goes out with the new uk.
            reportLoginResult(userAccount, errCode);
        }

        @Override
        public void onNeedReloginWithPasswd(String userAccount, int errCode) {
            // An expired credential is only logged and reported with its code; no password prompt
            // is raised here.
            Log.d("QQBuyLogin", "auto login failed. msg= A2 out of date");
            reportLoginResult(userAccount, errCode);
        }

    }
   
   protected class ReportLoginTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Without network the task is cancelled before doInBackground runs, so no report is
            // sent.
            if (!SysUtil.isNetworkAvaliable(ctx)) {
                this.cancel(true);
            } else {
                super.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Object... params) {

            // Expects exactly the account and code passed by reportLoginResult; any other count
            // sends nothing.
            if (params != null && params.length == 2) {
                String qqNum = params[0].toString();
                String returnCode = params[1].toString();
                String url = getUrl(qqNum, returnCode);
                
                JSONObject jsonObj = HttpUtils.downloadJsonByGet(ctx, url);
                // Runs on the background thread, so App is updated off the main thread.
                handleReportResult(jsonObj, qqNum);//返回数据中包含用户颜钻信息
            }
            return null;
        }

        private String getUrl(String qqNum,String loginReturn) {
            // The query carries the mobile key and login token from the stored session, Q-UA and
            // Q-UUID set by AutoLoginTask.initMachineInfo, the stored location, and qq with
            // retCode when an account is given. Q-UA, Q-UUID, loc and qq are URL-encoded, while
            // mk, uk and retCode are appended as they are.
            StringBuffer url = new StringBuffer(app.getEnv().getPpServerUrl() + "user/getUserInfo.xhtml?a=1");

            QQBuyUserSession us = new QQBuyUserSession(SplashActivity.this);
            if (us != null) {
                url.append("&mk=").append(us.getMoblieKey());
                String uk = us.getLoginToken(ctx);
                url.append("&uk=").append(uk);
            }
            if (app.getQUA() != null) {
                url.append("&Q-UA=").append(URLEncoder.encode(app.getQUA()));    
            }
            if (app.getUUID() != null) {
                url.append("&Q-UUID=").append(URLEncoder.encode(app.getUUID()));    
            }
            LbsLocation location = LbsStorageUtils.readFromSp(ctx);
            if (location != null) {
            	String locationStr = location.toUrlString();
            	url.append("&loc=").append(URLEncoder.encode(locationStr));
            }
            
            if(qqNum != null){
                url.append("&qq=");
                url.append(URLEncoder.encode(qqNum));
                url.append("&retCode=");
                url.append(loginReturn);
            }
            return url.toString();
        }

        /**
         * User levels are stored only when data.user exists and the account is not blank, with
         * missing fields read as 0 and the level cast to int. funProperty is set whenever data
         * exists, even without a user object, and is "" when absent.
         */
        private void handleReportResult(JSONObject json, String userName) {
            if (json != null) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    JSONObject user = data.optJSONObject("user");
                    if(user != null) {
                        if(StringUtils.isNotBlank(userName)) {
                            UserInfo userInfo = new UserInfo();
                            userInfo.colorLevel = user.optLong("colorDiamondLevel",0);
                            userInfo.colorState = user.optInt("colorDiamondState",0);
                            userInfo.qqLevel = user.optLong("level", 0);
                            UserLevel.setUserLever(userName, (int)userInfo.qqLevel);
                            app.setUserInfo(userName, userInfo);
                        }
                    }
                    app.setFunProperty(data.optString("funProperty", ""));
                }
            }
        }
    }
    
    private class AutoLoginTask extends AsyncTask<Void, Void, Boolean> {

        protected String mAccount;

        public AutoLoginTask(String account) {
            mAccount = account;
        }

        @Override
        protected void onPreExecute() {
            // Without network the task is cancelled, so onCancelled reports -1 and posts
            // MSG_STOP_LOGIN instead of onPostExecute running.
            if (!SysUtil.isNetworkAvaliable(ctx)) {
                this.cancel(true);
            } else {
                super.onPreExecute();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // start auto login in background
            initMachineInfo();

            boolean LoginStart = false;
            if (StringUtils.isNotBlank(mAccount)) {
                QQBuyLoginHelper helper = mLoginHelper;
                if (helper == null) {
                    helper = App.getLoginHelper(false);
                    mLoginHelper = helper;
                }
                LoginStart = helper.autoLogin(mAccount);
            }
            // A false result from autoLogin, or a blank account, sets mHasLogin and leads
            // onPostExecute to report code 0.
            if (!LoginStart) {
                mHasLogin = true;
            }
            return LoginStart;
        }

        private void initMachineInfo() {
            if (app.getQUA() == null) {
                SysUtil.initQ_UA(SplashActivity.this);
                app.setQUA(SysUtil.QUA);
            }
            if (app.getUUID() == null) {
                SysUtil.UUID = UUIDCreator.getDeviceUuid(ctx);
                app.setUUID(SysUtil.UUID);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                reportLoginResult(mAccount, 0);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            reportLoginResult(mAccount, -1);
            mUIHandler.sendEmptyMessage(MSG_STOP_LOGIN);
        }
    }

    private class GetSplashInfoTask extends AsyncTask<String, Integer, SplashInfoJsonResult> {

        @Override
        protected void onPreExecute() {
            // The fetch runs only with network and a type of "WIFI" or one containing "3g";
            // otherwise it is cancelled before doInBackground.
            if (SysUtil.isNetworkAvaliable(ctx) && (netType.equals("WIFI") || netType.contains("3g"))) {
                super.onPreExecute();
            } else {
                this.cancel(true);
            }
        }

        @Override
        protected SplashInfoJsonResult doInBackground(String... params) {
            SplashInfoJsonResult result = null;
            if (params != null && params.length > 0) {
                String url = params[0];
                if (!StringUtils.isEmpty(url)) {
                    String jsonStr = null;
                    try {
                        // The URL is passed as both of the first two arguments, and a failed
                        // download clears the downloader's cache for that URL.
                        long freshTime = 40L;
                        jsonStr = jsonDownloader.download(url, url, freshTime);
                    } catch (Exception e) {
                        jsonDownloader.clearCache(url);
                        Log.d(TAG, e.getMessage(), e);
                    }
                    Log.d(TAG, "Splash jsonStr[" + jsonStr + "]");
                    // A result object comes back for any non-empty URL. When the text is missing
                    // or is not JSON, splashInfoList stays null and onPostExecute stores nothing.
                    result = new SplashInfoJsonResult();
                    JSONObject jsonObj = null;
                    if (jsonStr != null) {
                        try {
                            jsonObj = new JSONObject(jsonStr);
                        } catch (JSONException e) {
                            Log.d(TAG, e.getMessage(), e);
                        }
                        result.setJsonObj(jsonObj);
                        result.parseJsonObj();
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(SplashInfoJsonResult result) {
            // Saving runs on App.sWorker, off the main thread. The list becomes a map for
            // SplashStorageUtils, which displaySplash reads on a later launch, and SplashUtil
            // saves the images.
            if (result.splashInfoList != null) {
                final List<SplashInfo> splashInfos = result.splashInfoList;
                if (App.sWorker != null && splashInfos != null && splashInfos.size() > 0) {
                    App.sWorker.post(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> splashMap = SplashUtil.genSplashInfoMap(splashInfos);
                            SplashStorageUtils.write(ctx, splashMap);
                            SplashUtil.saveSplashImages(splashInfos);
                        }
                    });
                }
            }
        }
    }

}
