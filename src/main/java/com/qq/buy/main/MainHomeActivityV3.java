/*
 * Drives the home screen: it shows the cached banner and operation-module JSON straight away, then
 * refreshes both from templates in background tasks that write the new JSON back to the shared
 * DynamicCache. On each resume it reloads the cart count and runs the start-up update check until
 * checkUpdate has run. It also refreshes the banner when it has never loaded or the SnapManager
 * clock has moved more than 300 since the last load; a separate task sets that clock from the
 * server time. Push messages carried in the launch or new intent are posted to one reusable
 * processor that either jumps to a target page or asks first with a dialog, then reports the
 * choice to the server. onDestroy cancels every unfinished task and recycles the default banner
 * bitmap.
 */
package com.qq.buy.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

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
import com.qq.buy.update.UpdateChecker;
import com.qq.buy.util.CartCounter;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.TemplateDownloader;
import com.qq.buy.util.Util;
import com.qq.buy.v2.common.model.V2CommonJumpUtils;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class MainHomeActivityV3 extends MainActivity {
	private static final String TAG = "MainHomeActivity";
	protected UpdateChecker updateCheckerAtStart = null;
	protected UpdateChecker.UpdateTask updateTaskAtStart = null;
	/**
	 * Set to true only by checkUpdate; while it is false, every onResume starts the start-up
	 * update check again.
	 */
	protected boolean sUpdateChecked = false;
	/**
	 * Holds the banner.json and moreTopic.json strings; the background tasks write them and
	 * onCreate reads them back, so the page has content before the network answers.
	 */
	protected DynamicCache dynamicCache = new DynamicCache();// 初始化缓存
	/**
	 * The task handles are kept so that releaseAsyncTask can cancel any that are still running
	 * when they are replaced or when the activity is destroyed.
	 */
	protected AsyncTask<String, Integer, Integer> getCartListAsyncTask = null;
	protected AsyncTask<String, Integer, MainOperationJsonResult> getMainOperationAsyncTask = null;
	protected AsyncTask<String, Integer, MainBannerJsonResult> getMainBannerAsyncTask = null;
	protected GetCurrentTimeAsyncTask timeTask = null;

	/**
	 * Created while the activity is built, so the posted message processing runs on that same
	 * thread, where dialogs can be shown.
	 */
	protected Handler handler = new Handler();
	protected TemplateDownloader templateJsonDownloader = null;

	protected AutoScrollViewPagerWithGuide mainScrollBanner;
	protected MainOperationView mainOperationView;
	protected LinearLayout mainTopicViewOuter;

	/**
	 * 当前渠道号
	 */
	private int channelNo;
	/**
	 * 当前版本号
	 */
	private int versionNo;
	/**
	 * 消息弹出解析
	 */
	private MessageBeanProcessor messageBeanProcessor = new MessageBeanProcessor(this);

	/**
	 * banner最后更新时间
	 */
	private long lastFreshBannerTime = 0;
	/**
	 * banner图片
	 */
	private List<MainBannerJsonResult.MainBanner> bannerList = new ArrayList<MainBannerJsonResult.MainBanner>();
	/**
	 * 默认轮播图片
	 */
	private BitmapDrawable bannerDefaultDrawable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_home_layoutv2);

		templateJsonDownloader = new TemplateDownloader(this);

		// Decoded once and shared with the pager as its placeholder; recycleImage frees the bitmap
		// in onDestroy.
		bannerDefaultDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.banner_default_image));

		mainScrollBanner = (AutoScrollViewPagerWithGuide) findViewById(R.id.qgallery);
		mainScrollBanner.setDefaultDrawable(bannerDefaultDrawable);

		mCmdyNumView = (CountImageView) findViewById(R.id.counter);

		mainOperationView = (MainOperationView) findViewById(R.id.mainOperationView);
		mainTopicViewOuter = (LinearLayout) findViewById(R.id.mainTopicViewOuter);

		View searchbar = findViewById(R.id.search_bar);
		searchbar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSearchRequested();
			}

		});

		mainScrollBanner.setViewPagerOnClickListener(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A tap is always consumed; with three banners, an index of -1 or 3 jumps nowhere,
				// and a banner with a blank jump string also does nothing.
				int index = mainScrollBanner.getCurrentNum();
				if (index < 0 || index >= bannerList.size()) {
					return true;
				}
				MainBannerJsonResult.MainBanner mainBanner = bannerList.get(index);
				if (!StringUtils.isBlank(mainBanner.jump)) {
					V2CommonJumpUtils.goActivity(MainHomeActivityV3.this, mainBanner.jump);

				}
				return true;
			}
		});

		// Both numbers are passed to every MainBannerJsonResult built in this class.
		channelNo = Util.parseNum(SysUtil.getChannelId(this));
		versionNo = Util.parseNum(SysUtil.getVersion(this));

		// The cached data is drawn first, so the page is filled before the operation request below
		// returns.
		setDefaultCacheBanners();
		setDefaultCacheOperations();

		// 添加运营楼层
		getMainOperationAsyncTask = new GetMainOperationAsyncTask().execute();

		SettingInfo info = SettingStorageUtils.readFromSp(this);
		if (info.auto_ntf) {
			// 如果 消息推送功能已开启 ，启动消息服务主动
			startService(new Intent(this, MessageService.class));
		}

		// 处理传递消息
		Intent mainIntent = getIntent();
		// Launch extras are handled in the same way as in onNewIntent.
		Bundle data = mainIntent.getExtras();
		if (data != null) {
			Serializable s = data.getSerializable("_message_service_data_intent_key");
			if (s instanceof MessageBean) {
				MessageBean message = (MessageBean) s;
				// 自动跳转
				message.setDirectJump(!message.isNeedShowDialog());
				// There is one shared processor, so a second message set before the posted run
				// executes replaces this one.
				messageBeanProcessor.setMessage(message);
				// Posting instead of calling run directly delays the jump or dialog until the
				// current lifecycle call has returned.
				handler.post(messageBeanProcessor);
			}
		}
		// Fetches the server time into SnapManager; refreshScrollBanner compares against that
		// clock.
		timeTask = new GetCurrentTimeAsyncTask();
		timeTask.execute();
	}

	/**
	 * 设置默认的轮播图片缓存
	 */
	protected void setDefaultCacheBanners() {
		String jsonsString = dynamicCache.getLocalJsonStr("banner.json");
		if (!StringUtils.isBlank(jsonsString)) {
			try {
				JSONObject jsonObj = new JSONObject(jsonsString);
				MainBannerJsonResult result = new MainBannerJsonResult(versionNo, channelNo);
				result.setJsonObj(jsonObj);
				// bannerList and the pager images change only together and only on a successful
				// parse, so a tap index always refers to the list the pager shows; on any failure
				// both keep their previous values.
				if (result.parseJsonObj()) {
					// 设置轮播图片数据
					bannerList = result.bannerList;
					mainScrollBanner.setImageUrlList(banner2ImageUrl(result.bannerList));
				}
			} catch (Exception e) {
				Log.e(TAG, "setDefaultCacheBanners error", e);
			}
		}
	}

	/**
	 * 设置默认的运营模块显示缓存
	 */
	protected void setDefaultCacheOperations() {
		String jsonString = dynamicCache.get("moreTopic.json", this);
		if (!StringUtils.isBlank(jsonString)) {
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				MainOperationJsonResult result = new MainOperationJsonResult();
				result.setJsonObj(jsonObj);
				// On a failed parse the operation view keeps whatever it showed before.
				if (result.parseJsonObj()) {
					// 有数据则加载
					mainOperationView.setOperationModules(result.rowsOfScreen, result.modules);
				}
			} catch (Exception e) {
				Log.e(TAG, "setDefaultCacheOperations error", e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		selectBottomBar(0);

		// A new cart task is started on every resume, and its result overwrites CartCounter.count.
		getCartListAsyncTask = new GetCartListAsyncTask().execute();

		// Shows the count currently stored right away; the task refreshes the view again when it
		// finishes.
		mCmdyNumView.refreshCart();
		/**
		 * 启动时检查更新
		 */
		if (!sUpdateChecked) {
			checkUpdateAtStart();
		}

		refreshScrollBanner();
		Util.lastClickTime = 0;
	}

	private void releaseFloors() {
	}

	/**
	 * 刷新后台banner图片
	 */
	protected void refreshScrollBanner() {
		// 刷新广告图片
		if (mainScrollBanner != null) {
			mainScrollBanner.setAutoScrollable(true);
		}
		long currentTime = SnapManager.getInstantce().getCurrentTime();
		// A zero clock or a zero last-refresh time forces a reload. For example, a last refresh at
		// 1000 and a clock of 1301 gives a difference of 301, which is more than 300, so the
		// banner reloads; a clock of 1200 keeps the current banner.
		if (lastFreshBannerTime == 0 || currentTime == 0 || (currentTime - lastFreshBannerTime) > 300L) {
			// 如果无数据缓存时 或 超过最大缓存时间 则刷新广告数据
			releaseAsyncTask(getMainBannerAsyncTask);
			// Any earlier banner task that has not finished is cancelled first, so only one banner
			// task remains active.
			getMainBannerAsyncTask = new GetMainBannerAsyncTask().execute();
		}
	}

	/**
	 * 运营模块异步加载
	 */
	protected class GetMainOperationAsyncTask extends AsyncTask<String, Integer, MainOperationJsonResult> {

		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(MainHomeActivityV3.this)) {
				// Cancelling before the task starts means onPostExecute is not called, so the
				// cached modules stay on screen.
				cancel(true);
			} else {
				super.onPreExecute();
			}
		}

		@Override
		protected MainOperationJsonResult doInBackground(String... params) {
			JSONObject jsonObj = templateJsonDownloader.download("moreTopic_android_v2");
			MainOperationJsonResult result = new MainOperationJsonResult();
			result.setJsonObj(jsonObj);
			// Only JSON that parses is cached. A failed parse returns null, which onPostExecute
			// ignores.
			if (result.parseJsonObj()) {
				dynamicCache.add("moreTopic.json", jsonObj.toString());
			} else {
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(MainOperationJsonResult result) {
			if (result != null && result.isSucceed()) {
				mainOperationView.setOperationModules(result.rowsOfScreen, result.modules);
			}
		}
	}

	/**
	 * banner轮播图片异步加载
	 */
	protected class GetMainBannerAsyncTask extends AsyncTask<String, Integer, MainBannerJsonResult> {

		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(MainHomeActivityV3.this)) {
				cancel(true);
			} else {
				super.onPreExecute();
			}
		}

		@Override
		protected MainBannerJsonResult doInBackground(String... params) {
			JSONObject jsonObj = templateJsonDownloader.download("banner_android");
			MainBannerJsonResult result = new MainBannerJsonResult(versionNo, channelNo);
			result.setJsonObj(jsonObj);
			if (result.parseJsonObj()) {
				// 模板返回成功数据
				dynamicCache.add("banner.json", jsonObj.toString());
			} else {
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(MainBannerJsonResult result) {
			if (result != null && result.isSucceed()) {
				// 设置轮播图片数据
				bannerList = result.bannerList;
				// These two assignments stay paired, as in setDefaultCacheBanners.
				mainScrollBanner.setImageUrlList(banner2ImageUrl(result.bannerList));
				// If the clock is still 0 because the time task failed or has not finished, this
				// stores 0, and the next resume reloads the banner again.
				lastFreshBannerTime = SnapManager.getInstantce().getCurrentTime();
			}
		}
	}

	/**
	 * 获得购物车商品数量
	 */
	private class GetCartListAsyncTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			// Both checks can apply; either one resets the count to 0, and the cancelled task
			// never reaches onPostExecute.
			if (!SysUtil.isNetworkAvaliable(MainHomeActivityV3.this)) {
				cancel(true);
				CartCounter.count = 0;
			}
			if (!isLogin()) {
				CartCounter.count = 0;
				cancel(true);
			}
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			// The query carries the user keys, the page id and a ptag built from the page chain,
			// with pv fixed at 0.
			String uk = MainHomeActivityV3.this.getUk();
			String mk = MainHomeActivityV3.this.getMk();

			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getPpServerUrl());
			url.append("cart/viewCmdyNum.xhtml");
			url.append("?uk=").append(uk);
			url.append("&mk=").append(mk);
			url.append("&pgid=").append(pgid);
			url.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
			url.append("&pv=0");
			int cmdyNum = 0;
			// cmdyNum stays 0 for a failed download, a parse failure, a non-zero errCode or a
			// missing data object.
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(MainHomeActivityV3.this, url.toString());
			if (jsonObj != null) {
				JsonResult result = new JsonResult();
				result.setJsonObj(jsonObj);
				if (result.parseJsonObj() && result.errCode == 0) {
					// 成功返回有效数据
					JSONObject data = result.getJsonObj().optJSONObject("data");
					if (data != null) {
						cmdyNum = data.optInt("totalNum", 0);
					}
				}
			}
			return cmdyNum;
		}

		@Override
		protected void onPostExecute(Integer result) {
			CartCounter.count = result;
			mCmdyNumView.refreshCart();
		}
	}

	protected void recycleImage() {
		// 释放默认轮播图片资源
		if (bannerDefaultDrawable != null) {
			// The check avoids recycling the bitmap twice. Setting the field to null afterwards
			// makes a second call do nothing.
			Bitmap bitmap = bannerDefaultDrawable.getBitmap();
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			bannerDefaultDrawable = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The views and the bitmap are released before the tasks are cancelled and before the
		// superclass teardown runs.
		recycleImage();
		if (mainScrollBanner != null) {
			mainScrollBanner.destroy();
		}
		if (mainOperationView != null) {
			mainOperationView.destroy();
		}
		releaseFloors();

		releaseAsyncTask(getCartListAsyncTask);
		releaseAsyncTask(getMainOperationAsyncTask);
		releaseAsyncTask(getMainBannerAsyncTask);
		releaseAsyncTask(timeTask);
		releaseAsyncTask(updateTaskAtStart);

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		/**
		 * 取消轮播图片自动滚动
		 */
		if (mainScrollBanner != null) {
			// Scrolling stops while the screen is hidden; refreshScrollBanner turns it back on in
			// onResume.
			mainScrollBanner.setAutoScrollable(false);
		}
	}

	/**
	 * Sends a report of a message and whether the user jumped. It runs on App.sWorker and is
	 * skipped if that worker is null. Any exception, including an encoding failure, is swallowed,
	 * so a report never affects navigation.
	 */
	private void report(final MessageBean message, final boolean isJump) {
		if (App.sWorker != null) {
			App.sWorker.post(new Runnable() {
				@Override
				public void run() {
					try {
						StringBuilder url = new StringBuilder();
						url.append(app.getEnv().getPpServerUrl()).append("itil/report.xhtml?t=2");
						url.append("&qua=").append(app.getQUA());
						url.append("&uuid=").append(app.getUUID());
						url.append("&msgId=").append(message.getId());
						url.append("&msgType=").append(message.getType());
						// The title is the only free-text value, so it is the only one URL-encoded
						// here.
						url.append("&msgTitle=").append(URLEncoder.encode(message.getTitle(), "utf-8"));
						url.append("&uk=").append(getUk());
						url.append("&mk=").append(getMk());
						url.append("&isJump=").append(isJump);
						url.append("&pgid=").append(pgid);
						url.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
						HttpUtils.downloadURLByGet(MainHomeActivityV3.this, url.toString());
					} catch (Exception e) {
						// do nothing
					}
				}
			});
		}
	}

	/**
	 * Runnable posted to the handler. It reads the message set by setMessage at run time, so
	 * setMessage must be called before each post.
	 */
	private class MessageBeanProcessor implements Runnable {
		MessageBean message;
		Context context;

		private MessageBeanProcessor(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			// A message that needs a dialog with no target gets an OK-only alert and is reported
			// as not jumped. With a target, it gets a yes/no dialog whose choice is reported.
			if (!message.isDirectJump()) {
				final String activityClsName = message.getToActivityClsName();
				if (StringUtils.isBlank(activityClsName)) {
					report(message, false);
					showAlertDialog(message.getTitle(), message.getContent(), "确定", null, null);
				} else {
					DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {// 确定
								report(message, true);
								String activityParam = message.getActivityParams();
								// Targets that start with jump go through CommonJumpUtils after
								// five characters are dropped, for example "jump:home" becomes
								// "home". All others go to CommonClickEventUtil with the full
								// name.
								if (activityClsName.startsWith("jump")) {// 按新老模板机制分发
									String newActivityClsName = activityClsName.substring(5);// 去掉前缀jump及分隔符
									CommonJumpUtils.goActivity(context, newActivityClsName, activityParam);
								} else {
									CommonClickEventUtil.goActivity(context, activityClsName, message.getActivityParams());
								}

							}
							if (which == DialogInterface.BUTTON_NEGATIVE) {
								Log.d("MessageBeanProcessor", "canceling dialog with negative button");
								report(message, false);
							}
						}
					};

					// Dismissing the dialog without a button counts the same as declining.
					DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Log.d("MessageBeanProcessor", "canceling dialog...");
							report(message, false);
						}
					};

					showYesNoDialog(message.getTitle(), message.getContent(), "确定", "取消", onOkListener, onCancelListener);
				}
			} else {
				// Only a null target ends the run here, and in that case nothing is reported. Any
				// other target is reported as jumped before the page starts.
				if (message.getToActivityClsName() == null) {
					return;
				}
				report(message, true);
				String activityName = message.getToActivityClsName();
				String activityParam = message.getActivityParams();
				// Uses the same dispatch rule as the dialog's OK branch.
				if (activityName.startsWith("jump")) {// 按新老模板机制分发
					activityName = activityName.substring(5);// 去掉前缀jump及分隔符
					CommonJumpUtils.goActivity(context, activityName, activityParam);
				} else {
					CommonClickEventUtil.goActivity(context, message.getToActivityClsName(), message.getActivityParams());
				}

			}
		}

		public void setMessage(MessageBean message) {
			this.message = message;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reuses the same shared processor as onCreate, so a message that arrives while the
		// activity is running is handled in the same way.
		Bundle data = intent.getExtras();
		if (data != null) {
			Serializable s = data.getSerializable("_message_service_data_intent_key");
			if (s instanceof MessageBean) {
				MessageBean message = (MessageBean) s;
				// 自动跳转
				message.setDirectJump(!message.isNeedShowDialog());
				messageBeanProcessor.setMessage(message);
				handler.post(messageBeanProcessor);
			}
		}
	}

	@Override
	public void onBackPressed() {
		exitAllWithConfirm(this);
	}

	@Override
	protected void checkUpdate() {
		// Marking the check done and cancelling the start-up task means that only the check
		// started by the superclass stays active.
		sUpdateChecked = true;
		releaseAsyncTask(updateTaskAtStart);
		super.checkUpdate();
	}

	private void releaseAsyncTask(AsyncTask<?, ?, ?> task) {
		// Finished or null tasks are left alone; pending or running tasks are cancelled with
		// interruption allowed.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}

	protected class GetCurrentTimeAsyncTask extends AsyncTask<String, Void, Long> {
		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(MainHomeActivityV3.this)) {
				cancel(true);
			}
		}

		@Override
		protected Long doInBackground(String... params) {
			// c1 and c2 are local times in seconds that bracket the request.
			long c1 = Calendar.getInstance().getTimeInMillis() / 1000;
			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getServerUrl()).append("snapup/getTime.xhtml");
			url.append("?mk=").append(getMk());
			url.append("&uk=").append(getUk()).append("&").append("pgid=").append(pgid).append("&").append("ptag=")
					.append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));
			JSONObject jsonObj = HttpUtils.downloadJsonByGet(MainHomeActivityV3.this, url.toString());
			if (jsonObj == null) {
				// A failed request returns 0, and onPostExecute stores 0 in SnapManager.
				return 0l;
			}
			long serviceTime = 0l;
			try {
				long c2 = Calendar.getInstance().getTimeInMillis() / 1000;
				long delta = c2 - c1;
				if (jsonObj.getInt("errCode") == 0) {
					// 服务器时间加上单程网络耗时
					serviceTime = jsonObj.getJSONObject("data").getLong("serviceTime");
					// Half the round trip is added to the server time. For example, c1 = 100 and
					// c2 = 104 give a delta of 4, so 2 is added.
					serviceTime += delta / 2;
				}
			} catch (Exception e) {
				return 0l;
			}
			return serviceTime;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Stores even a 0 result, which refreshScrollBanner treats as an unknown time.
			SnapManager.getInstantce().setCurrentTime(result);
		}
	}

	private int getCurVersion() {
		PackageManager pm = getPackageManager();
		String pkgName = getPackageName();
		Log.d("pkgName", pkgName);
		// -1 is returned when the package info lookup fails.
		int versionCode = -1;
		try {
			PackageInfo pi = pm.getPackageInfo(pkgName, 0);
			versionCode = pi.versionCode;
			Log.d("curVersion", String.valueOf(versionCode));
		} catch (Exception e) {
			// do nothing here
		}
		return versionCode;
	}

	private String[] getUpdateParams() {
		String uk = getUk();
		String mk = getMk();
		// The order of the values is uk, mk, pgid, then "0", as UpdateChecker receives them.
		return new String[] { uk, mk, pgid, "0" };
	}

	private void checkUpdateAtStart() {
		if (updateCheckerAtStart == null) {
			updateCheckerAtStart = new UpdateChecker();
		}
		int curVersion = getCurVersion();
		String[] userParams = getUpdateParams();
		// Any earlier start-up check that has not finished is cancelled before a new one replaces
		// it, because onResume can call this method many times.
		releaseAsyncTask(updateTaskAtStart);
		updateTaskAtStart = updateCheckerAtStart.checkUpdateAtStart(this, false, curVersion, userParams);
	}

	/**
	 * 转化成图片地址列表
	 */
	private List<String> banner2ImageUrl(List<MainBannerJsonResult.MainBanner> bannerList) {
		// Keeps the banner order, so the pager position i matches bannerList position i.
		List<String> imageUrlList = new ArrayList<String>();
		for (MainBannerJsonResult.MainBanner mainBanner : bannerList) {
			imageUrlList.add(mainBanner.imageUrl);
		}
		return imageUrlList;
	}

	/**
	 * 创建控件
	 * 
	 * @param mainTopic
	 */
	private MainTopicItemViewV2 createMainTopicView(MainTopicInfo.MainTopicItemInfo mainTopic) {
		MainTopicItemViewV2 view = null;
		// A null topic gives a null view.
		if (mainTopic != null) {
			view = new MainTopicItemViewV2(this);
			view.SetData(mainTopic);
		}
		return view;
	}

	public boolean issUpdateChecked() {
		return sUpdateChecked;
	}

	public void setsUpdateChecked(boolean sUpdateChecked) {
		this.sUpdateChecked = sUpdateChecked;
	}
}
