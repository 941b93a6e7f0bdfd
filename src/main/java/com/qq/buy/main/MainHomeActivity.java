/*
 * Drives the home screen: it fills a banner pager, an operation bar, a topic list and floor
 * sections from JSON stored in DynamicCache, then refreshes each one from the network with its own
 * AsyncTask. Each fetch writes a good reply back under the same cache key. onCreate paints the
 * cached data, starts the operation fetch and a server-time sync, and opens an update notice
 * dialog. onResume refreshes the cart count and runs the start-up update check until one is
 * recorded. It reloads topics and floors after 600 seconds or when getQQNum() changes, and reloads
 * banners when SnapManager's clock has moved more than 300. Push messages from the launch intent
 * or a new intent go to MessageBeanProcessor, and every running task is kept in a field so it can
 * be cancelled through releaseAsyncTask.
 */
package com.qq.buy.main;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.cache.DynamicCache;
import com.qq.buy.common.JsonResult;
import com.qq.buy.common.PageIds;
import com.qq.buy.common.model.CommonClickEventUtil;
import com.qq.buy.common.ui.AutoScrollViewPagerWithGuide;
import com.qq.buy.common.ui.CountImageView;
import com.qq.buy.main.po.MainBannerJsonResult;
import com.qq.buy.main.po.MainOperationJsonResult;
import com.qq.buy.message.MessageBean;
import com.qq.buy.message.MessageService;
import com.qq.buy.pp.commom.model.CommonJumpUtils;
import com.qq.buy.setting.SettingInfo;
import com.qq.buy.setting.SettingStorageUtils;
import com.qq.buy.snap_up.SnapManager;
import com.qq.buy.splash.SplashUtil;
import com.qq.buy.update.UpdateChecker;
import com.qq.buy.util.CartCounter;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.TemplateDownloader;
import com.qq.buy.util.Util;
import com.qq.buy.v2.common.model.V2CommonJumpUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the IClickReport target for topic views: each view built in createMainTopicView
 * calls report(String), which sends a click record.
 */
public class MainHomeActivity extends MainActivity implements IClickReport {
	private static final String TAG = "MainHomeActivity";
	
	/**
	 * Created on the first start-up check and reused after that; updateTaskAtStart holds the
	 * running task, which is cancelled before a new one is started.
	 */
	protected UpdateChecker updateCheckerAtStart = null;    //初始化检查更新
	protected UpdateChecker.UpdateTask updateTaskAtStart = null;		 //初始化检查更新异步任务
	
	/**
	 * Set by checkUpdate and by the setter. While it is false, every onResume starts another
	 * start-up update check.
	 */
	protected boolean sUpdateChecked = false;         //是否检测过更新
	
	/**
	 * Holds the last good JSON for banners, operations, topics and floors under file-name keys.
	 * The setDefaultCache methods read it at start, and the async tasks write it after a
	 * successful parse.
	 */
	protected DynamicCache dynamicCache = new DynamicCache();
	protected MainOperationView mainOperationView;
	protected AutoScrollViewPagerWithGuide mainScrollBanner;
	/**
	 * Every topic view that gets added is kept here so onDestroy can call destroy on each one.
	 */
	protected List<MainTopicItemViewV2> mainTopicItemViewList = new ArrayList<MainTopicItemViewV2>();
	/**
	 * Floor views currently tracked. setMainFloorItems clears and refills this list, and onDestroy
	 * destroys each entry.
	 */
	protected List<MainFloorViewV2> mainFloorViewList = new ArrayList<MainFloorViewV2>();

	//state data
	protected AsyncTask<String, Integer, Integer> getCartListAsyncTask = null;
	/**
	 * Each fetch task is kept in its field so that a repeat fetch or onDestroy can cancel it with
	 * releaseAsyncTask.
	 */
	protected AsyncTask<String, Integer, MainOperationJsonResult> getMainOperationAsyncTask = null;
	protected AsyncTask<String, Integer, MainTopicInfo> getMainTopicAsyncTask = null;
	protected AsyncTask<Object, Object, List<MainFloorInfo>> getMainFloorAsyncTask = null;
	protected AsyncTask<String, Integer, MainBannerJsonResult> getMainBannerAsyncTask = null;
	
	protected GetCurrentTimeAsyncTask timeTask = null;
	
	protected TextView topicImageView;
	protected LinearLayout topicItemsView;
	protected LinearLayout mainFloorView;
	
	/**
	 * Main-thread handler. Posting the message processor to it defers the processor until the
	 * current lifecycle callback has returned.
	 */
	protected Handler handler = new Handler();
	/**
	 * Fetches the banner and operation templates by name inside doInBackground, so it must exist
	 * before those tasks execute.
	 */
	protected TemplateDownloader templateJsonDownloader = null;
	
	/**
	 * A single processor is shared by every incoming message; setMessage swaps in the message
	 * before each post.
	 */
	private MessageBeanProcessor messageBeanProcessor = new MessageBeanProcessor(this);
	/**
	 * Both numbers are filled in onCreate and passed into every MainBannerJsonResult, the cached
	 * one and the downloaded one alike.
	 */
	private int channelNo;
	private int versionNo;
	
	
	// key: last fresh time
	private long lastFreshBannerTime = 0;
	/**
	 * Banners behind the pager images, in the same order as the URLs from banner2ImageUrl, so the
	 * pager's current index picks the banner to open.
	 */
	private List<MainBannerJsonResult.MainBanner> bannerList = new ArrayList<MainBannerJsonResult.MainBanner>();
	/**
	 * Decoded once in onCreate and used as the pager's placeholder. recycleImage recycles its
	 * bitmap.
	 */
	private BitmapDrawable bannerDefaultDrawable = null;
	
	/**
	 * Epoch seconds of the last successful topic and floor loads. They stay zero until then, so
	 * the first onResume always fetches both.
	 */
	static class AsyncStatusHolder{
		long topicLoadTime;
		long floorLoadTime;
	}
	AsyncStatusHolder asyncStatusHolder = new AsyncStatusHolder();
	/**
	 * The getQQNum value (empty when that is null or empty) at the last successful floor or topic
	 * load. A different value on resume forces a reload.
	 */
	String currentFloorQQ = "";
	String currentTopicQQ = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_home_layoutv2);
		// Must be created before GetMainOperationAsyncTask executes below and before any banner
		// fetch.
		templateJsonDownloader = new TemplateDownloader(this);

		bannerDefaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.banner_default_image));
		mainScrollBanner = (AutoScrollViewPagerWithGuide)findViewById(R.id.qgallery);
		mainScrollBanner.setDefaultDrawable(bannerDefaultDrawable);
		// Cart badge, refreshed in onResume and again by GetCartListAsyncTask when the count
		// arrives.
		mCmdyNumView = (CountImageView)findViewById(R.id.counter);

		mainOperationView = (MainOperationView)findViewById(R.id.mainOperationView);
		topicImageView = (TextView)findViewById(R.id.topicImage);
		topicItemsView = (LinearLayout)findViewById(R.id.topicItems);
		mainFloorView = (LinearLayout)findViewById(R.id.mainfloor);
		
		// bind the search box event
		View searchBar = findViewById(R.id.search_bar);
		View searchTextView = searchBar.findViewById(R.id.searchText);
		View searchLogoView = searchBar.findViewById(R.id.searchLogo);
		
		searchTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		searchLogoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		
		
		// add the view pager OnTouchListener with cancelPending tap event.
		mainScrollBanner.setViewPagerOnClickListener(new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// With no banners the pager shows its default image, which has nothing to open.
				if (mainScrollBanner.getCurrentNum() >= bannerList.size())
					return true;
				// The index is in range at this point. A blank jump target turns the tap into a
				// no-op that is still consumed.
				MainBannerJsonResult.MainBanner banner = bannerList.get(mainScrollBanner.getCurrentNum());
				if(StringUtils.isBlank(banner.jump))
					return true;
				// 去跳转   
				V2CommonJumpUtils.goActivity(MainHomeActivity.this, banner.jump);
				return true;
			}
		});
		
		// 加载版本信息
		channelNo = Util.parseNum(SysUtil.getChannelId(this));
		// Both numbers must be set before setDefaultCacheBanners runs, because it builds a
		// MainBannerJsonResult from them.
		versionNo = Util.parseNum(SysUtil.getVersion(this));
		
		// 设置默认缓存数据
		setDefaultCacheBanners();
		// Operations, topics and floors are also painted from cache first, so the page has content
		// before any network reply, or without one.
		setDefaultCacheOperations();
		setDefaultCacheTopics();
		setDefaultCacheFloors();
		
		// 加载数据
		getMainOperationAsyncTask = new GetMainOperationAsyncTask().execute();			
		
		// 开启消息推送服务
		SettingInfo setting = SettingStorageUtils.readFromSp(this);// 读取用户消息设置
		// The push service starts only when the stored user setting asks for automatic
		// notifications.
		if(setting.auto_ntf){
			Intent msgservice = new Intent(this, MessageService.class);
			startService(msgservice);
		}	
		
		// 处理消息对话框
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras != null){
			Serializable msg = extras.getSerializable("_message_service_data_intent_key");
			if (msg instanceof MessageBean) {
				MessageBean msgBean = (MessageBean) msg;
				// A message that needs no dialog is marked for a direct jump;
				// MessageBeanProcessor.run reads this flag to choose its path.
				msgBean.setDirectJump(!msgBean.isNeedShowDialog());
				messageBeanProcessor.setMessage(msgBean);
				// Posted rather than run here, so the dialog or jump happens only after onCreate
				// has finished setting up the screen.
				handler.post(messageBeanProcessor);
			}
		}
		
		// 获取服务器时间同步
		timeTask = new GetCurrentTimeAsyncTask();
		// Its result is stored in SnapManager, whose clock refreshScrollBanner compares against. A
		// failed sync stores 0.
		timeTask.execute();
		
		// Runs on every creation. The dialog opens once the force-update flag has been fetched,
		// whatever its value.
		showNewAppUpdateNotice();
	}

	private Button download_new_app_btn;
	private LinearLayout dialog_layout;
	private RelativeLayout root_view;
	private Dialog dialog;
	
	/**
	 * Read by the dialog listeners. When true, outside taps and the button no longer dismiss the
	 * dialog, and Back closes the dialog and broadcasts an exit.
	 */
	private boolean forceUpdate = false;      //是否强制升级，false否，true是
	/**
	 * Set in showDialog when the other package is found. It switches the button from opening a
	 * download to launching that app.
	 */
	private boolean newAppIsInstalled = false;
	/**
	 * Written on the background thread by the update check. If it stays empty, the button falls
	 * back to a fixed page.
	 */
	private String downloadAppUrl = "";
	private AsyncTask<Integer, String, String> updateNoticeTask;
	/**
	 * Fetches two things off the main thread: the download URL from the update API, kept only when
	 * errCode is 0, and a force-update JSON whose boolean tip field becomes forceUpdate. JSON and
	 * URL failures are swallowed, so the dialog still opens, possibly with no download URL.
	 */
	private void showNewAppUpdateNotice(){
		updateNoticeTask = new AsyncTask<Integer, String, String>() {
			@Override
			protected String doInBackground(Integer... params) {
				try {
					String checkUpdateUrl = "https://app.market.example/api/versionApp/checkAppUpdate.xhtml?mt=android&versionCode=301&longitude=0&latitude=0&mk=MK_PLACEHOLDER&channel=%7B%22market%22%3A%22old_june_version%22%2C%22pprd_p%22%3A%22%22%2C%22jd_pop%22%3A%22%22%2C%22wid%22%3A%22%22%2C%22gdt_vid%22%3A%22%22%2C%22pps%22%3A%22%22%2C%22qz_express%22%3A%22%22%2C%22qz_gdt%22%3A%22%22%7D&appID=1";
					JSONObject checkUpdateJson = HttpUtils.downloadJsonByGet(MainHomeActivity.this, checkUpdateUrl);
					// A null reply or a non-zero errCode leaves downloadAppUrl as it was.
					if(checkUpdateJson != null && checkUpdateJson.getInt("errCode") == 0){
						JSONObject dataJson = checkUpdateJson.getJSONObject("data");
						downloadAppUrl = dataJson.getString("url");
						Log.d("downloadAppUrl", downloadAppUrl);
					}
				} catch (JSONException e) {
				}
				String forceUpdateJsonStr = "";
				String forceUpdateUrl = "https://www.market.example/sinclude/app_old_forceupdate.json";
				try {
					forceUpdateJsonStr = HttpUtils.downloadURLByGet(MainHomeActivity.this, forceUpdateUrl);
				} catch (MalformedURLException e) {
				}
				// A null or empty string makes onPostExecute skip parsing and leave forceUpdate
				// unchanged.
				return forceUpdateJsonStr;
			}

			@Override
			protected void onPostExecute(String jsonStr) {
				super.onPostExecute(jsonStr);
				try {
					if(!TextUtils.isEmpty(jsonStr)){
						JSONObject failureTipJson = new JSONObject(jsonStr);
						if (failureTipJson != null) {
							// getBoolean throws when tip is missing or can't be read as a boolean.
							// That lands in the catch, which resets forceUpdate to false.
							forceUpdate = failureTipJson.getBoolean("tip");
						}
					}
				} catch (JSONException e) {
					forceUpdate = false;
				}
				// Reached on every outcome, so the notice appears even when neither fetch worked.
				showDialog();
			}
		}.execute(0);
	
	}
		
	/**
	 * Builds the full-screen dialog and its listeners only on the first call; later calls just
	 * show it again if it is hidden.
	 */
	private void showDialog(){
		if(dialog == null){
			dialog = new Dialog(this, R.style.UpdateAppDialog);
			View rootview = LayoutInflater.from(this).inflate(R.layout.dialog_update_new_app_layout, null);
			dialog.setContentView(rootview);
			
			root_view = (RelativeLayout) rootview.findViewById(R.id.root_view);
			dialog_layout = (LinearLayout) rootview.findViewById(R.id.dialog_layout);
			download_new_app_btn = (Button) rootview.findViewById(R.id.download_new_app_btn);
			
			PackageInfo info = null;
			try {
				// Looks up the other package. NameNotFoundException leaves info null, so
				// newAppIsInstalled stays false and the default background is kept.
				info = getPackageManager().getPackageInfo("com.jd.paipai", 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			if(info != null){
				newAppIsInstalled = true;
				dialog_layout.setBackgroundResource(R.drawable.goto_new_app_dialog_bg);
			}
			
			// Tapping the area around the panel closes the dialog unless an update is forced.
			root_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialog != null & dialog.isShowing() && !forceUpdate){
						dialog.dismiss();
					}
				}
			});
			
			// The empty listener makes the panel itself clickable, so taps on it are consumed and
			// never reach root_view's dismiss handler.
			dialog_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			download_new_app_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//跳转到新的应用市场
					if(newAppIsInstalled){
						Intent intent = new Intent();    
			            ComponentName cn = new ComponentName("com.jd.paipai", "com.jd.paipai.launch.WelcomeActivity");   
			            intent.setComponent(cn);    
			            intent.setAction(Intent.ACTION_MAIN);
			            startActivity(intent);
					}else{
						Uri uri = null;
						if(!TextUtils.isEmpty(downloadAppUrl)){
							uri = Uri.parse(downloadAppUrl);
						}else{
							uri = Uri.parse("https://app.market.example/h5/checkDownApp/h5CllApp.xhtml?union_type=marketh5");
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
					// With a forced update the dialog stays up after the button is used.
					if(dialog != null & dialog.isShowing() && !forceUpdate){
						dialog.dismiss();
					}
				}
			});
	
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean result = false;
					// Back is taken over only when the update is forced: the dialog closes, the
					// APK download thread is stopped, stored splashes are checked on the worker
					// thread, and an exit broadcast limited to holders of the login permission is
					// sent. Otherwise the listener returns false and the dialog handles Back
					// normally.
					if(keyCode == KeyEvent.KEYCODE_BACK && MainHomeActivity.this.dialog != null && MainHomeActivity.this.dialog.isShowing() && forceUpdate){
						MainHomeActivity.this.dialog.dismiss();
						result = true;
						UpdateChecker.destroyApkDownloadThread();
						
						if(App.sWorker != null){
							App.sWorker.post(new Runnable() {
								@Override
								public void run() {
									SplashUtil.validateStoredSplashes(MainHomeActivity.this);
								}
							});
						}
						
						Intent intent = new Intent("com.qq.buy.exit");
				        sendBroadcast(intent, "com.qq.buy.permission.login");
					}
					return result;
				}
			});
		}
		// Window attributes are applied after show so the dialog spans the display's full width
		// and height.
		if(!dialog.isShowing()){
			dialog.show();
			//设置全屏
			WindowManager m = MainHomeActivity.this.getWindowManager();
			Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
			android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
			p.width = d.getWidth();   
			p.height = d.getHeight();   
			dialog.getWindow().setAttributes(p);     //设置生效
		}
	}
	
	/**
	 * 默认使用缓存
	 */
	private void setDefaultCacheFloors(){
		// Reads the same key that GetMainFloorAsyncTask writes. A blank value means nothing is
		// cached yet, and the floor area stays as laid out.
		String jsonStr = dynamicCache.get("activityFloor.json", this);
		if (!StringUtils.isBlank(jsonStr)) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jsonStr);
				MainFloorInfo floor = new MainFloorInfo();
				floor.setJsonObj(jsonObj);
		
				// Only a reply that parses and reports success is shown. Any exception, including
				// malformed JSON, is logged and ignored.
				if (floor.parseJsonObj() && floor.isSucceed()) {
					setMainFloorItems(floor.fromJson(jsonObj));
				}
			} catch (Exception e) {
				Log.e(TAG, "setDefaultCacheFloors error", e);
			}
		}
	}
	
	/**
	 * Restores the last downloaded banners. bannerList is replaced together with the pager's URL
	 * list so that tap indices stay aligned.
	 */
	protected void setDefaultCacheBanners() {
		String jsonsStr = dynamicCache.get("banner.json", this);
		if (!StringUtils.isBlank(jsonsStr)) {
			try {
				JSONObject jsonsObj = new JSONObject(jsonsStr);
				MainBannerJsonResult banners = new MainBannerJsonResult(versionNo, channelNo);
				banners.setJsonObj(jsonsObj);
				if (banners.parseJsonObj()) {
					// save the banner list to local field
					bannerList = banners.bannerList;
					mainScrollBanner.setImageUrlList(banner2ImageUrl(banners.bannerList));
				}
			} catch (Exception e) {
				Log.e(TAG, "setDefaultCacheBanners error", e);
			}
		}
	}

	/**
	 * Restores the operation bar from moreTopic.json, passing rows per screen and the modules just
	 * as the network path does.
	 */
	protected void setDefaultCacheOperations() {
		String jsonStr = dynamicCache.get("moreTopic.json", this);
		if (!StringUtils.isBlank(jsonStr)) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				MainOperationJsonResult topics = new MainOperationJsonResult();
				topics.setJsonObj(jsonObj);
				if (topics.parseJsonObj()) {
					mainOperationView.setOperationModules(topics.rowsOfScreen, topics.modules);
				}
			} catch (Exception e) {
				Log.e(TAG, "setDefaultCacheOperations error", e);
			}
		}
	}

	protected void setDefaultCacheTopics() {
		String jsonStr = dynamicCache.get("activityTopic2.json", this);

		if (!StringUtils.isBlank(jsonStr)) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				MainTopicInfo topic = new MainTopicInfo();
				topic.setJsonObj(jsonObj);

				// Only a non-empty item list replaces the topic area, matching the check in
				// GetMainTopicAsyncTask.
				if (topic.parseJsonObj() && topic.Items != null && topic.Items.size() > 0) {
					setMainTopicItems(topic.Items);
				}
			} catch (Exception e) {
				Log.e(TAG, "setDefaultCacheTopics error", e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		selectBottomBar(0);// 首页索引为0

		// Starts a fresh cart fetch on each resume. refreshCart right after it shows the current
		// CartCounter value until the task updates it.
		getCartListAsyncTask = new GetCartListAsyncTask().execute();
		mCmdyNumView.refreshCart();

		if (!sUpdateChecked) {		// 决定是否更新版本
			checkUpdateAtStart();
		}
		
		final String qq = StringUtils.defaultIfEmpty(getQQNum(), "");
		// Epoch seconds. Example: topics last loaded at 1000 under the same number; a resume at
		// 1500 skips the fetch (500 is not over 600), and one at 1601 reloads.
		final long timeNow = Calendar.getInstance().getTimeInMillis() / 1000;
		// 刷新话题数据
		if(timeNow - asyncStatusHolder.topicLoadTime > 600 || ! currentTopicQQ.equals(qq)){
			// Any topic fetch still running is cancelled before a new one replaces it; the floor
			// fetch below follows the same rule.
			releaseAsyncTask(getMainTopicAsyncTask);
			getMainTopicAsyncTask = new GetMainTopicAsyncTask().execute();		
		}
		
		// 刷新楼层数据
		if(timeNow - asyncStatusHolder.floorLoadTime > 600 || ! currentFloorQQ.equals(qq)){
			releaseAsyncTask(getMainFloorAsyncTask);
			getMainFloorAsyncTask = new GetMainFloorAsyncTask().execute();
		}
		
		// 刷新活动图片
		refreshScrollBanner();
		
		Util.lastClickTime = 0;
	}
	
	/**
	 * 释放Bitmap资源
	 */
	protected void recycleImage() {
		// The field is nulled after recycling, so a second call does nothing.
		if (bannerDefaultDrawable != null) {
			Bitmap bitmap = bannerDefaultDrawable.getBitmap();
			if(!bitmap.isRecycled()){
				bitmap.recycle();
			}
			bannerDefaultDrawable = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Views and tasks are released before super.onDestroy. Cancelling each task keeps its
		// onPostExecute from touching views that have just been destroyed.
		recycleImage();
		
		if(mainScrollBanner != null)
			mainScrollBanner.destroy();
		
		if(mainOperationView != null)
			mainOperationView.destroy();
		
		releaseTopicItems();
		releaseFloors();
		
		releaseAsyncTask(getCartListAsyncTask);		 //未执行 结束执行
		releaseAsyncTask(getMainOperationAsyncTask); //未执行 结束执行
		releaseAsyncTask(getMainTopicAsyncTask);	 //未执行 结束执行
		releaseAsyncTask(getMainBannerAsyncTask);	 //未执行 结束执行
		releaseAsyncTask(timeTask);	 				 //未执行 结束执行
		releaseAsyncTask(updateTaskAtStart);
		releaseAsyncTask(getMainFloorAsyncTask);
		releaseAsyncTask(updateNoticeTask);
		
		super.onDestroy();
	}
	

	/**
	 * 释放 话题栏 所有话题资源
	 */
	private void releaseTopicItems() {
		// Each view's destroy is wrapped in a try block, so one failure doesn't stop the rest from
		// being released; releaseFloors does the same for floors.
		if (mainTopicItemViewList != null && mainTopicItemViewList.size() > 0) {
			for (MainTopicItemViewV2 mainTopicView : mainTopicItemViewList) {
				if (mainTopicView != null) {
					try{
						mainTopicView.destroy();
					}catch(Exception e){
					}
				}
			}
		}
	}
	
	/**
	 * 释放 所有楼层资源
	 */
	private void releaseFloors() {
		for(MainFloorViewV2 floorview : mainFloorViewList){
			try{
				floorview.destroy();
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * Sends the push-message outcome on App.sWorker. Nothing is sent when that worker is null, and
	 * any failure, including encoding, is swallowed. isJump records whether the user went on to
	 * the message's target.
	 */
	private void report(final MessageBean message, final boolean isJump){		
		if (App.sWorker != null) {
			App.sWorker.post(new Runnable() {
				@Override
				public void run() {
					try{
						
						StringBuilder url = new StringBuilder();
						url.append(app.getEnv().getPpServerUrl())
								.append("itil/report.xhtml?t=2");

						url.append("&qua=").append(app.getQUA());
						url.append("&uuid=").append(app.getUUID());
						url.append("&msgId=").append(message.getId());
						url.append("&msgType=").append(message.getType());
						url.append("&msgTitle=").append(URLEncoder.encode(message.getTitle(), "utf-8"));
						url.append("&uk=").append(getUk());
						url.append("&mk=").append(getMk());
						url.append("&isJump=").append(isJump);
						url.append("&pgid=").append(pgid);
						url.append("&ptag=").append(PageIds.getPtag(
								sourcePgid, prePgid, iPgid, 1));
						HttpUtils.downloadURLByGet(MainHomeActivity.this, url.toString());
					}catch(Exception e){
						
					}
				}
			});
		}
	}
	
	/**
	 * 页面跳转
	 */
	private class MessageBeanProcessor implements Runnable{
		/**
		 * Replaced by setMessage before each post; run uses whichever message was set last.
		 */
		MessageBean message;
		Context context;
		private MessageBeanProcessor(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
			// Dialog path. With no target class, only an OK alert is shown and the message is
			// reported as not jumped. With a target, OK reports a jump and opens the target, while
			// the cancel button or cancelling the dialog reports no jump.
			if(!message.isDirectJump()) {
				final String activityClsNameNew = message.getToActivityClsName();
				if(StringUtils.isBlank(activityClsNameNew)) {
					report(message, false);
					showAlertDialog(message.getTitle(), message.getContent(), "确定", null, null);
				} else {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE){
								report(message, true);
								String activityParam = message.getActivityParams();
								if (activityClsNameNew.startsWith("jump")) {
									// Targets that start with jump go through CommonJumpUtils with
									// their first five characters cut off, so jump:detail becomes
									// detail. Any other target is a class name for
									// CommonClickEventUtil.
									String newActivityClsName = activityClsNameNew.substring(5);
									CommonJumpUtils.goActivity(context, newActivityClsName, activityParam);
								} else {									
									CommonClickEventUtil.goActivity(context, activityClsNameNew, message.getActivityParams());
								}
							}else if(which == DialogInterface.BUTTON_NEGATIVE){
								Log.d("MessageBeanProcessor", "canceling dialog with negative button");
								report(message, false);
							}
						}
					};
					
					DialogInterface.OnCancelListener cancelListener =  new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Log.d("MessageBeanProcessor", "canceling dialog...");
							report(message, false);
						}
					};
					
					showYesNoDialog(message.getTitle(), message.getContent(), "确定", "取消", listener, cancelListener);   
				}
			} else {
				// Direct path. A blank target is reported as not jumped and dropped; otherwise the
				// message is reported and the target opened at once, using the same prefix rule.
				String activityClsName1 = message.getToActivityClsName();
				if (StringUtils.isBlank(activityClsName1)) {
					report(message, false);
					return;
				}
				report(message, true);
				String activityParam = message.getActivityParams();
				if (activityClsName1.startsWith("jump")) {
					String newActivityClsName = activityClsName1.substring(5);
					CommonJumpUtils.goActivity(context, newActivityClsName, activityParam);
				} else {
					CommonClickEventUtil.goActivity(context, message.getToActivityClsName(), message.getActivityParams());
				}
			}
		}
		
		public void setMessage(MessageBean message){
			this.message = message;
		}
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		
		// Same handling as in onCreate, for messages that arrive while this activity already
		// exists.
		Bundle extras = newIntent.getExtras();
		if(extras != null){
			Serializable msg = extras.getSerializable("_message_service_data_intent_key");
			if (msg instanceof MessageBean) {
				MessageBean msgBean = (MessageBean) msg;
				msgBean.setDirectJump(!msgBean.isNeedShowDialog());
				messageBeanProcessor.setMessage(msgBean);
				handler.post(messageBeanProcessor);
			}
		}
	}

	public void onBackPressed() {
		// Back on the home screen goes through the exit confirmation instead of just finishing the
		// activity.
		exitAllWithConfirm(this);
	}
	
	/**
	 * 设置检测更新。
	 */
	protected void checkUpdate() {
		// Marks the check as done so later resumes skip checkUpdateAtStart, and cancels any
		// start-up check still running before the parent's own check begins.
		sUpdateChecked = true;
		releaseAsyncTask(updateTaskAtStart);	
		super.checkUpdate();
	}
	
	/**
	 * 回收异步任务
	 * @param task
	 */
	private void releaseAsyncTask(@SuppressWarnings("rawtypes") AsyncTask task /* 不指定范型，父类太麻烦*/) {
		// Null is ignored and finished tasks are left alone. cancel(true) may interrupt
		// doInBackground, and in AsyncTask a cancelled task never has onPostExecute called.
		if (task != null) {
			if(task.getStatus() != AsyncTask.Status.FINISHED){
				task.cancel(true);
			}
		}
	}
	
	/**
	 * 获取当前版本
	 * @return integer 版本号
	 */
	private int getCurVersion() {
		PackageManager pm = this.getPackageManager();
		String pkgName = this.getPackageName();
		Log.d("pkgName", pkgName);
		int curVersion = -1;
		try {
			curVersion = pm.getPackageInfo(pkgName, 0).versionCode; // 版本号
			Log.d("curVersion", String.valueOf(curVersion));
		} catch (Exception e) {
			// -1 when the package info can't be read; it is passed on to UpdateChecker as the
			// current version.
			curVersion = -1;
		}
		return curVersion;
	}
	
	/**
	 * 获取更新参数
	 * @return
	 */
	private String[] getUpdateParams() {
		final String uk = getUk();
		final String mk = getMk();
		// Passed positionally to UpdateChecker as uk, mk, page id and a fixed "0".
		return new String[] { uk, mk, pgid,"0"};
	}

	/**
	 * 每次进入前台都检测版本更新
	 */
	private void checkUpdateAtStart() {
		if (updateCheckerAtStart == null) {
			updateCheckerAtStart = new UpdateChecker();	
		}
	
		int curVersion = getCurVersion();
		
		final String[] userParams = getUpdateParams();
		// Cancels any earlier start-up task before starting a new one. The false argument keeps
		// error dialogs from appearing.
		releaseAsyncTask(updateTaskAtStart);
		updateTaskAtStart = updateCheckerAtStart.checkUpdateAtStart(	//参数：上下文,是否弹出错误提示对话框,当前版本,用户参数
				this, false, curVersion, userParams);
	}

	/**
	 * 刷新活动图片
	 */
	protected void refreshScrollBanner() {
		if(mainScrollBanner != null){
			// Restarts the auto-scroll that onPause stopped.
			mainScrollBanner.setAutoScrollable(true);
		}
		
		// 距上次刷新超过300后重刷
		final long currentTime = SnapManager.getInstantce().getCurrentTime();
		// A zero on either side forces a fetch, as on the first resume or when SnapManager reports
		// 0. Otherwise the fetch waits until the clock has moved more than 300: a last refresh at
		// 5000 skips a resume at 5200 and fetches at 5301.
		if(lastFreshBannerTime == 0 || currentTime == 0 || currentTime - lastFreshBannerTime > 300){
			releaseAsyncTask(getMainBannerAsyncTask);
			getMainBannerAsyncTask = new GetMainBannerAsyncTask().execute();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(mainScrollBanner != null){
			mainScrollBanner.setAutoScrollable(false);
		}
	}
	
	/**
	 * set View.
	 */
	private void setMainTopicItems(List<MainTopicInfo.MainTopicItemInfo> Items) {
		topicItemsView.removeAllViews();
		
		//屏幕宽度
		int screenHeight = this.getResources().getDisplayMetrics().widthPixels;
		// Item height is taken from widthPixels: half the screen width plus 30 px, so a 1080 px
		// wide screen gives 570 px items.
		LinearLayout.LayoutParams itemlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, screenHeight/2 + 30);
		
		itemlp.setMargins(Util.dip2px(this, 0), 0, Util.dip2px(this, 0), Util.dip2px(this, 0));
		
		if (Items != null && Items.size() > 0) {
			for (MainTopicInfo.MainTopicItemInfo topic : Items) {
				if(topic == null)
					continue;
				
				MainTopicItemViewV2 mainTopicItemView = createMainTopicView(topic);
				if (mainTopicItemView != null) {
					topicItemsView.addView(mainTopicItemView, itemlp);
					mainTopicItemViewList.add(mainTopicItemView); //保存每一个话题的资源
					mainTopicItemView.setImageHeight();
				}
			}
		}
	}

	/**
	 * Rebuilds the floor sections. A null or empty list empties the tracking list but leaves the
	 * layout's current floor views in place.
	 */
	public void setMainFloorItems(List<MainFloorInfo> Items) {
		mainFloorViewList.clear();
		
		if (Items != null && Items.size() > 0) {
			mainFloorView.removeAllViews();
			for (MainFloorInfo floor : Items) {
				if(floor == null)
					continue;
				
				MainFloorViewV2 v = new MainFloorViewV2(this);
				v.SetData(floor);
				mainFloorView.addView(v);
				mainFloorViewList.add(v);
			}
		}
	}	
	
	/**
	 * Returns null only for a null topic. Each view reports clicks back through this activity's
	 * report(String).
	 */
	private MainTopicItemViewV2 createMainTopicView(MainTopicInfo.MainTopicItemInfo topic) {
		MainTopicItemViewV2 v = null;
		if(topic != null){
			v = new MainTopicItemViewV2(this);			
			v.SetData(topic);
			v.setReportListener(this);
		}
		return v;
	}
	
	private class GetCartListAsyncTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// When offline or logged out, the badge count is zeroed here, because a cancelled task
			// never reaches onPostExecute.
			if (!SysUtil.isNetworkAvaliable(MainHomeActivity.this)) {
				cancel(true);
				CartCounter.count = 0;
			}
			if (!isLogin()) {
				CartCounter.count = 0;
				cancel(true);
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			final String uk = getUk();
			final String mk = getMk();

			final StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getPpServerUrl());
			url.append("cart/viewCmdyNum.xhtml");
			url.append("?uk=").append(uk);
			url.append("&mk=").append(mk);
			url.append("&pgid=").append(pgid);
			url.append("&ptag=").append(PageIds.getPtag(
					sourcePgid, prePgid, iPgid, 1));
			url.append("&pv=").append(0);
			
			final JSONObject jsonObj = HttpUtils.downloadJsonByGet(
					MainHomeActivity.this, url.toString());
			// Stays 0 on a null reply, a parse failure, a non-zero errCode or a missing data
			// object.
			int cmdyNum = 0;
			if (jsonObj != null) {
				JsonResult res = new JsonResult();
				res.setJsonObj(jsonObj);
				
				if (res.parseJsonObj() && res.errCode == 0) {
					JSONObject dataObj = res.getJsonObj().optJSONObject("data");
					if (dataObj != null) {
						cmdyNum = dataObj.optInt("totalNum", 0);
					}
				}
			}
			
			return cmdyNum;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Publishes the count through the shared CartCounter before refreshing the badge.
			CartCounter.count = result;
			mCmdyNumView.refreshCart();
		}
	}
	
	/**
	 * 获取服务器时间
	 *
	 */
	protected class GetCurrentTimeAsyncTask extends AsyncTask<String, Void, Long> {

		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(MainHomeActivity.this)) 
				cancel(true);									 
		}

		@Override
		protected Long doInBackground(String... params) {
			
			long time = 0L;
			// Epoch seconds taken just before the request; paired with the response time to
			// measure the round trip.
			long clientRequestTime = Calendar.getInstance().getTimeInMillis() / 1000;
			
			final StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getServerUrl())
					.append("snapup/getTime.xhtml");

			url.append("?mk=").append(getMk());
			url.append("&uk=").append(getUk());
			url.append("&").append("pgid=").append(pgid);
			url.append("&").append("ptag=")
					.append(PageIds.getPtag(sourcePgid,
							prePgid, iPgid, 0));

			final JSONObject jsonObj = HttpUtils.downloadJsonByGet(MainHomeActivity.this, url.toString());

			if(jsonObj == null)
				return 0L;
			
			try{
				long clientResponseTime = Calendar.getInstance().getTimeInMillis() / 1000;
				
				// Half the round trip is added to the server time to estimate the moment the reply
				// arrived. Example: request at 100, response at 104 and serviceTime 5000 give
				// 5002.
				long during = clientResponseTime - clientRequestTime;
				
				int errCode = jsonObj.getInt("errCode");
				if(errCode == 0){
					JSONObject data = jsonObj.getJSONObject("data");
					time = data.getLong("serviceTime");
					// 最小纠正
					time += (during / 2);
				}
			}catch (Exception e) {
				// Any parse error yields 0, the same value returned when there is no reply.
				time = 0L;
			}
			
			return time;
		}

		/**
		 * Runs only when the task was not cancelled. A 0 from a failed fetch is stored too, which
		 * makes refreshScrollBanner fetch banners on every resume.
		 */
		@Override
		protected void onPostExecute(Long time) {
			// 快照统一单例控制
			SnapManager.getInstantce().setCurrentTime(time);
		}
	}
	

	
	/**
	 * 获取活动图片数据
	 * 
	 *
	 */
	protected class GetMainBannerAsyncTask extends AsyncTask<String, Integer, MainBannerJsonResult> {
		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(MainHomeActivity.this))
				cancel(true);
			else
				super.onPreExecute();
		}

		@Override
		protected MainBannerJsonResult doInBackground(String... params) {
			// Runs on the background thread. The JSON is cached only when it parses, so a bad
			// reply never overwrites the last good copy; on failure null goes to onPostExecute.
			JSONObject jsonObj = templateJsonDownloader.download("banner_android");
			MainBannerJsonResult banners = new MainBannerJsonResult(versionNo, channelNo);
			banners.setJsonObj(jsonObj);
			if(banners.parseJsonObj()){
				dynamicCache.add("banner.json", jsonObj.toString());
			}else {
				banners = null;
			}
			return banners;
		}

		@Override
		protected void onPostExecute(MainBannerJsonResult result) {
			// bannerList and the pager URLs are swapped together. The refresh time is read from
			// SnapManager, the same clock refreshScrollBanner compares against.
			if (result != null && result.isSucceed()) {
				// save the banner list to local field
				bannerList = result.bannerList;
				mainScrollBanner.setImageUrlList(banner2ImageUrl(result.bannerList));
				// update the last fresh time
				lastFreshBannerTime = SnapManager.getInstantce().getCurrentTime();
			}
		}
	}
	
	// 将促销列表转化成图片资源列表
	private List<String> banner2ImageUrl(List<MainBannerJsonResult.MainBanner> bannerList) {
		// Keeps the list's order and size, so pager index i maps to bannerList.get(i). A null
		// imageUrl is still added.
		List<String> l = new ArrayList<String>();
		for (MainBannerJsonResult.MainBanner item : bannerList) {
			l.add(item.imageUrl);
		}
		return l;
	}
	
	/**
	 * 获取操作栏
	 */
	protected class GetMainOperationAsyncTask extends
			AsyncTask<String, Integer, MainOperationJsonResult> {
		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(MainHomeActivity.this))
				cancel(true);
			else
				super.onPreExecute();
		}

		@Override
		protected MainOperationJsonResult doInBackground(String... params) {
			// Fetched only from onCreate, never on resume. A good parse updates moreTopic.json for
			// the next start.
			JSONObject jsonObj = templateJsonDownloader.download("moreTopic_android_v2");
			
			MainOperationJsonResult topics = new MainOperationJsonResult();
			topics.setJsonObj(jsonObj);
			
			if(topics.parseJsonObj()){
				dynamicCache.add("moreTopic.json", jsonObj.toString());
			}else {
				topics = null;
			}
			
			return topics;
		}

		@Override
		protected void onPostExecute(MainOperationJsonResult result) {
			if (result != null && result.isSucceed()) {
				mainOperationView.setOperationModules(result.rowsOfScreen, result.modules);
			}
		}
	}

	/**
	 * 获取热门推荐数据
	 * 
	 *
	 */
	protected class GetMainTopicAsyncTask extends AsyncTask<String, Integer, MainTopicInfo> {

		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(MainHomeActivity.this)) 
				cancel(true);									 
			else
				super.onPreExecute();
		}

		@Override
		protected MainTopicInfo doInBackground(String... params) {
			// Reads the visitkey that ClickReportAsyncTask stores; it is empty when none has been
			// saved yet.
			String visitkey = getSharedPreferences("com.qq.buy.user", 0).getString("qqbuy_login_visitkey_d", "");
			final String url = app.getEnv().getPpServerUrl() + "home/favor.xhtml?" + 
					"uin=" + getQQNum() + 
					"&visitkey=" + visitkey;
			
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(MainHomeActivity.this, url);
			MainTopicInfo topic = new MainTopicInfo();
			topic.setJsonObj(jsonObj);
			
			if(topic.parseJsonObj()){
				dynamicCache.add("activityTopic2.json", jsonObj.toString());
			}else{
				topic = null;
			}
			
			return topic;
		}

		@Override
		protected void onPostExecute(MainTopicInfo result) {
			// Only a successful, non-empty list updates the screen, the load time and the number,
			// so a failed fetch is retried on the next resume.
			if (result != null && result.isSucceed() && result.Items != null && result.Items.size() > 0) {
				setMainTopicItems(result.Items);
				
				asyncStatusHolder.topicLoadTime = Calendar.getInstance().getTimeInMillis() / 1000;
				currentTopicQQ = StringUtils.defaultIfEmpty(getQQNum(), "");
			}
		}
	}
	
	/**
	 * 获取楼层
	 * 
	 *
	 */
	protected class GetMainFloorAsyncTask extends AsyncTask<Object, Object, List<MainFloorInfo>> {

		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(MainHomeActivity.this)) {
				// Of these fetches, only this one warns the user with a toast when the network is
				// unavailable.
				showNetworkUnavailableToast(2000);
				cancel(true);
			} else
				super.onPreExecute();
		}

		@Override
		protected List<MainFloorInfo> doInBackground(Object... arg0) {
			final String ppServerUrl = app.getEnv().getPpServerUrl();
			final String url = ppServerUrl + "home/martc.xhtml";
			
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(MainHomeActivity.this, url);
			MainFloorInfo floor = new MainFloorInfo();
			floor.setJsonObj(jsonObj);

			List<MainFloorInfo> list = null;
			// The reply must both parse and report success before it is cached and split into
			// floors by fromJson. Otherwise null is returned and the screen is left unchanged.
			if (floor.parseJsonObj() && floor.isSucceed()) {
				dynamicCache.add("activityFloor.json", jsonObj.toString());
				list = floor.fromJson(jsonObj);
			} 
			
			return list;
		}

		@Override
		protected void onPostExecute(List<MainFloorInfo> result) {
			if (result != null && result.size() > 0) {
				setMainFloorItems(result);
				// The load time and number are recorded only after floors are shown, so an empty
				// or failed result is retried on the next resume.
				asyncStatusHolder.floorLoadTime = Calendar.getInstance().getTimeInMillis() / 1000;
				currentFloorQQ = StringUtils.defaultIfEmpty(getQQNum(), "");
			}
		}
	}

	public boolean issUpdateChecked() {
		return sUpdateChecked;
	}

	/**
	 * Setting it to true stops onResume from starting start-up update checks.
	 */
	public void setsUpdateChecked(boolean sUpdateChecked) {
		this.sUpdateChecked = sUpdateChecked;
	}

	@Override
	public void report(String dap) {
		// Called by topic views with a click tag. The stored visitkey goes along with it, empty
		// when none exists yet.
		ClickReportAsyncTask clickReportAsyncTask = new ClickReportAsyncTask(this);
		
		String visitkey = getSharedPreferences("com.qq.buy.user", 0).getString("qqbuy_login_visitkey_d", "");
		clickReportAsyncTask.execute(visitkey,dap);
	}

	protected class ClickReportAsyncTask extends AsyncTask<String, Void, Long> {
		private Context context;
		/**
		 * The context is used only to reach SharedPreferences when a new visitkey comes back.
		 */
		public ClickReportAsyncTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(String... params) {
			// The params arrive as visitkey then dap, in the order report(String) passes them.
			String visitkey = params[0];
			String dap = params[1];
			
			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getPpServerUrl()).append("home/click.xhtml?");
			url.append("mk=").append(getMk());

			// Empty values are left out of the query.
			if (!StringUtils.isEmpty(visitkey))
				url.append("&visitkey=").append(visitkey);

			if (!StringUtils.isEmpty(dap))
				url.append("&dap=").append(dap);

			url.append("&uk=").append(getUk()).append("&")
					.append("pgid=").append(pgid).append("&")
					.append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));

			Log.v(MainActivity.class.getName(), "visitkey:" + visitkey);
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(MainHomeActivity.this, url.toString());
			
			if(jsonObj == null)
				return 0L;
			
			try {
				int errCode = jsonObj.getInt("errCode");
				if (errCode == 0) {
					if(StringUtils.isEmpty(visitkey))//如果没有传值,则接收服务器生成的visitkey
						return jsonObj.getLong("visitkey");
				}
			} catch (Exception e) {
				return 0L;
			}
			
			// A 0 result means nothing to save: no reply, a non-zero errCode, a parse failure, or
			// a visitkey was already sent.
			return 0L;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Stores the server-made visitkey as a string under the key that the topic fetch and
			// report(String) read.
			if(result != 0L){
				// if ok, save the visitkey in the Preferences
				SharedPreferences sp = context.getSharedPreferences("com.qq.buy.user", 0);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("qqbuy_login_visitkey_d", result + "");
				edit.commit();
			}
		}
	}
}
