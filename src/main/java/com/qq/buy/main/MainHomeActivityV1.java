/*
 * Runs the shop home screen: a banner pager, an operation grid and a list of topic cards. On
 * create it first paints all three from locally cached template JSON, then downloads fresh
 * templates in background tasks; each successful parse is written back to the cache and repaints
 * the screen. On resume it refreshes the cart badge, starts one startup update check and reloads
 * banners at most every five minutes of server time, which is synced by a separate task into
 * SnapManager. A MessageBean carried by the launch or a new intent is handed to a shared processor
 * that shows a dialog or jumps directly, and sends a report of the choice. onDestroy cancels
 * unfinished tasks and releases the views and the default banner bitmap.
 */
package com.qq.buy.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.qq.buy.main.po.MainTopicJsonResult;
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

/**
 * Relies on inherited members (app, pgid, page-id fields, getUk, getMk, dialogs, bottom bar, cart
 * counter view) to build requests and UI.
 */
public class MainHomeActivityV1 extends MainActivity {

	private static final String TAG = "MainHomeActivity";
	protected UpdateChecker updateCheckerAtStart = null;
	protected UpdateChecker.UpdateTask updateTaskAtStart = null;
	/**
	 * Set by checkUpdate; while it stays false, every onResume starts a new startup update check.
	 */
	protected boolean sUpdateChecked = false;

	/**
	 * Holds the last successfully parsed template JSON under the keys banner.json, moreTopic.json
	 * and activityTopic2.json; download tasks write it and the setDefaultCache methods read it.
	 */
	protected DynamicCache dynamicCache = new DynamicCache();

	protected AutoScrollViewPagerWithGuide mainScrollBanner;
	protected LinearLayout mainTopicViewOuter;

	protected MainOperationView mainOperationView;

	/**
	 * Every topic view added to the screen is kept here so onDestroy can destroy each one.
	 */
	protected List<MainTopicView> mainTopicViewList = new ArrayList<MainTopicView>();

	/**
	 * Task handles are kept so releaseAsyncTask can cancel any that are still running.
	 */
	protected AsyncTask<String, Integer, Integer> getCartListAsyncTask = null;
	protected AsyncTask<String, Integer, MainOperationJsonResult> getMainOperationAsyncTask = null;
	protected AsyncTask<String, Integer, MainTopicJsonResult> getMainTopicAsyncTask = null;
	protected AsyncTask<String, Integer, MainBannerJsonResult> getMainBannerAsyncTask = null;

	// fetches the server time for the snap-up timer
	protected GetCurrentTimeAsyncTask timeTask = null;
	/**
	 * Created with the activity, so posted runnables run on the main thread after the current
	 * lifecycle callback returns.
	 */
	protected Handler handler = new Handler();

	protected TemplateDownloader templateJsonDownloader = null;

	/**
	 * One reusable instance: setMessage replaces its message, so two intents arriving before the
	 * first post runs would both process the second message.
	 */
	private MessageBeanProcessor messageBeanProcessor = new MessageBeanProcessor(this);

	/**
	 * Channel and version numbers are handed to every MainBannerJsonResult built here.
	 */
	private int channelNo;
	private int versionNo;
	/**
	 * Server time in seconds of the last successful banner download; 0 means none yet, which
	 * forces a reload.
	 */
	private long lastFreshBannerTime = 0;
	/**
	 * Must stay index-aligned with the image URL list given to the pager, because a tap looks up
	 * its banner by pager index.
	 */
	private List<MainBannerJsonResult.MainBanner> bannerList = new ArrayList<MainBannerJsonResult.MainBanner>();
	/**
	 * Shown by the pager until images load; its bitmap is recycled in onDestroy.
	 */
	private BitmapDrawable bannerDefaultDrawable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_home_layout);

		this.templateJsonDownloader = new TemplateDownloader(this);

		this.bannerDefaultDrawable = new BitmapDrawable(
				BitmapFactory.decodeResource(getResources(), R.drawable.banner_default_image));
		// The pager receives the default drawable before any URL list, so it has something to show
		// while cache and network are read.
		this.mainScrollBanner = (AutoScrollViewPagerWithGuide) findViewById(R.id.qgallery);
		this.mainScrollBanner.setDefaultDrawable(this.bannerDefaultDrawable);
		this.mCmdyNumView = (CountImageView) findViewById(R.id.counter);
		this.mainOperationView = (MainOperationView) findViewById(R.id.mainOperationView);
		this.mainTopicViewOuter = (LinearLayout) findViewById(R.id.mainTopicViewOuter);

		View view = this.findViewById(R.id.search_bar);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 触发search 搜索逻辑
				onSearchRequested();
			}
		});

		// A confirmed single tap opens the current banner's jump target; true is returned even
		// when the tap is ignored, so the pager never handles it further.
		this.mainScrollBanner.setViewPagerOnClickListener(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				int index = mainScrollBanner.getCurrentNum();
				// Guards against an empty list or a pager index that is out of step with
				// bannerList.
				if (index < 0 || index >= bannerList.size()) {
					return true;
				}
				MainBannerJsonResult.MainBanner banner = bannerList.get(index);
				if (!StringUtils.isBlank(banner.jump)) {
					V2CommonJumpUtils.goActivity(MainHomeActivityV1.this, banner.jump);
				}
				return true;
			}
		});

		// Must be parsed before setDefaultCacheBanners, which passes both numbers to the banner
		// parser.
		this.channelNo = Util.parseNum(SysUtil.getChannelId(this));
		this.versionNo = Util.parseNum(SysUtil.getVersion(this));
		// Cached content is painted first so the screen is filled while downloads run; banners are
		// downloaded later, from onResume.
		setDefaultCacheBanners();
		setDefaultCacheOperations();
		setDefaultCacheTopics();

		// finally, sent out async request;
		getMainOperationAsyncTask = new GetMainOperationAsyncTask().execute();
		// Operation and topic downloads start once per activity; banners are instead throttled in
		// refreshScrollBanner.
		getMainTopicAsyncTask = new GetMainTopicAsyncTask().execute();

		// The message service is started only when the auto-notify setting is on.
		SettingInfo setting = SettingStorageUtils.readFromSp(this);
		if (setting.auto_ntf) {
			Intent intent = new Intent(this, MessageService.class);
			startService(intent);
		}

		// 如果存在消息体的话，就进入消息处理流程， 这里是首次进来的时候的处理流程， 否则是在onNewIntent 中处理流程
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Serializable msg = bundle.getSerializable("_message_service_data_intent_key");
			if (msg instanceof MessageBean) {
				MessageBean msgBean = (MessageBean) msg;
				// A message that needs no dialog is marked for direct jump, so the processor skips
				// straight to navigation.
				msgBean.setDirectJump(!msgBean.isNeedShowDialog());
				this.messageBeanProcessor.setMessage(msgBean);
				// Posted rather than run now, so any dialog is shown after onCreate completes.
				handler.post(this.messageBeanProcessor);
			}
		}

		// sync the server time for the snap-up timer
		timeTask = new GetCurrentTimeAsyncTask();
		// Its result sets the SnapManager time, which refreshScrollBanner also uses to throttle
		// banner reloads.
		timeTask.execute();
	}

	/**
	 * Rebuilds banners from cache; bannerList and pager images change only when the JSON parses,
	 * so a blank or malformed cache leaves the default drawable in place.
	 */
	protected void setDefaultCacheBanners() {
		String jsonsString = dynamicCache.getLocalJsonStr("banner.json");
		if (!StringUtils.isBlank(jsonsString)) {
			try {
				JSONObject jsonObj = new JSONObject(jsonsString);
				MainBannerJsonResult result = new MainBannerJsonResult(this.versionNo, this.channelNo);
				result.setJsonObj(jsonObj);
				// 尝试生成主业务打包数据结构
				if (result.parseJsonObj()) {
					// bannerList and the pager URLs are replaced together to keep tap indices
					// aligned.
					this.bannerList = result.bannerList;
					mainScrollBanner.setImageUrlList(banner2ImageUrl(result.bannerList));
				}
			} catch (Exception e) {
				Log.e(TAG, "setDefaultCacheBanners error", e);
				// ignore it. so default one will be used
			}
		}
	}

	/**
	 * Rebuilds the operation grid from cache; on blank or unparsable data the grid is left
	 * unchanged.
	 */
	protected void setDefaultCacheOperations() {
		// 拿本地缓存
		String jsonString = dynamicCache.get("moreTopic.json", this);
		if (!StringUtils.isBlank(jsonString)) {
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				MainOperationJsonResult result = new MainOperationJsonResult();
				result.setJsonObj(jsonObj);
				// 尝试生成主业务打包数据结构
				if (result.parseJsonObj()) {
					this.mainOperationView.setOperationModules(result.rowsOfScreen, result.modules);
				}
			} catch (Exception e) {
				Log.e(TAG, "setDefaultCacheOperations error", e);
				// ignore it. so default one will be used
			}
		}
	}

	/**
	 * Rebuilds topic cards from cache; on blank or unparsable data the existing cards stay.
	 */
	protected void setDefaultCacheTopics() {
		String jsonString = dynamicCache.get("activityTopic2.json", this);
		if (!StringUtils.isBlank(jsonString)) {
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				MainTopicJsonResult result = new MainTopicJsonResult();
				result.setJsonObj(jsonObj);
				// 尝试生成主业务打包数据结构
				if (result.parseJsonObj()) {
					setMainTopicItems(result.topicModules);
				}
			} catch (Exception e) {
				Log.e(TAG, "setDefaultCacheTopics error", e);
				// ignore it. so default one will be used
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Marks the first bottom-bar tab as selected each time the screen returns.
		this.selectBottomBar(0);
		// refresh cart message
		getCartListAsyncTask = new GetCartListAsyncTask().execute();
		// execute ran onPreExecute synchronously, so an offline or logged-out zero is already in
		// CartCounter when this refresh shows it.
		this.mCmdyNumView.refreshCart();
		// check updates
		if (!sUpdateChecked) {
			// Skipped once checkUpdate has run; otherwise each resume starts a check, cancelling
			// any previous one.
			checkUpdateAtStart();
		}

		// autoscroll counter
		refreshScrollBanner();
		// 重新更新时间戳
		Util.lastClickTime = 0;
	}

	/**
	 * The bitmap is recycled at most once and the field cleared, so a second call does nothing.
	 */
	protected void recycleImage() {
		if (bannerDefaultDrawable != null) {
			Bitmap bitmap = bannerDefaultDrawable.getBitmap();
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			bannerDefaultDrawable = null;
		}
	}

	/**
	 * Views are released first, then unfinished tasks are cancelled so their onPostExecute does
	 * not touch a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		recycleImage();
		if (mainScrollBanner != null) {
			mainScrollBanner.destroy();
		}

		if (mainOperationView != null) {
			mainOperationView.destroy();
		}

		if (mainTopicViewList != null && mainTopicViewList.size() > 0) {
			for (MainTopicView mainTopicView : mainTopicViewList) {
				if (mainTopicView != null) {
					mainTopicView.destroy();
				}
			}
		}

		releaseAsyncTask(getCartListAsyncTask);
		releaseAsyncTask(getMainOperationAsyncTask);
		releaseAsyncTask(getMainTopicAsyncTask);
		releaseAsyncTask(getMainBannerAsyncTask);
		releaseAsyncTask(timeTask);
		releaseAsyncTask(updateTaskAtStart);

		super.onDestroy();
	}

	/**
	 * Sends one GET to itil/report.xhtml on App.sWorker with device ids, message id, type, UTF-8
	 * encoded title, isJump flag and page ids; if the worker is null nothing is sent, and any
	 * failure is swallowed so reporting never affects the UI.
	 */
	private void report(final MessageBean message, final boolean isJump) {
		if (App.sWorker != null)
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
						url.append("&msgTitle=").append(URLEncoder.encode(message.getTitle(), "utf-8"));
						url.append("&uk=").append(getUk());
						url.append("&mk=").append(getMk());
						url.append("&isJump=").append(isJump);
						url.append("&pgid=").append(pgid);
						url.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
						HttpUtils.downloadURLByGet(MainHomeActivityV1.this, url.toString());
					} catch (Exception e) {
					}
				}
			});
	}

	/**
	 * Runnable that acts on the pending message: dialog path when isDirectJump is false, immediate
	 * navigation otherwise.
	 */
	private class MessageBeanProcessor implements Runnable {

		MessageBean message;
		Context context;

		private MessageBeanProcessor(Context context) {
			this.context = context;

		}

		@Override
		public void run() {
			if (!message.isDirectJump()) {
				final String activityClsName = message.getToActivityClsName();
				// With no target there is nothing to open, so it is reported as not jumped and
				// shown as a one-button alert.
				if (StringUtils.isBlank(activityClsName)) {
					report(message, false);
					showAlertDialog(message.getTitle(), message.getContent(), "确定", null,
							null);
					return;
				}
				// Confirm reports a jump and navigates; cancel reports no jump; other buttons do
				// nothing.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							report(message, true);
							String activityParam = message.getActivityParams();
							// Names starting with "jump" go to CommonJumpUtils with the first five
							// characters removed, so such a name must be longer than four
							// characters; others go to CommonClickEventUtil unchanged.
							if (activityClsName.startsWith("jump")) {
								String newActivityClsName = activityClsName.substring(5);
								CommonJumpUtils.goActivity(
										MessageBeanProcessor.this.context, newActivityClsName,
										activityParam);
							} else {
								CommonClickEventUtil.goActivity(
										MessageBeanProcessor.this.context, activityClsName,
										message.getActivityParams());
							}
						}
						// 取消
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							Log.d("MessageBeanProcessor", "canceling dialog with negative button");
							report(message, false);
						}

					}
				};

				// Dismissing the dialog without a button, for example with back, also counts as
				// not jumped.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						Log.d("MessageBeanProcessor", "canceling dialog...");
						report(message, false);
					}

				};
				showYesNoDialog(message.getTitle(), message.getContent(), "确定", "取消", listener,
						cancelListener);
			} else {
				// Direct jumps skip the dialog and count as jumped when they have a target.
				String activityName = message.getToActivityClsName();
				// A direct message without a target opens nothing and is reported as not jumped.
				if (StringUtils.isBlank(activityName)) {
					report(message, false);
					return;
				}
				report(message, true);
				String activityParam = message.getActivityParams();
				if (activityName.startsWith("jump")) {
					activityName = activityName.substring(5);
					CommonJumpUtils.goActivity(context, activityName, activityParam);
				} else {
					// Uses the unchanged target name, since the prefix branch is not taken here.
					CommonClickEventUtil.goActivity(context, message.getToActivityClsName(),
							message.getActivityParams());
				}
			}

		}

		/**
		 * Must be called before the processor is posted; run reads this field without a null
		 * check.
		 */
		public void setMessage(MessageBean message) {
			this.message = message;
		}

	}

	/**
	 * getIntent still returns the launch intent, so a message delivered to a running instance is
	 * read from the intent passed here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Serializable msg = bundle.getSerializable("_message_service_data_intent_key");
			if (msg instanceof MessageBean) {
				MessageBean msgBean = (MessageBean) msg;
				msgBean.setDirectJump(!msgBean.isNeedShowDialog());
				this.messageBeanProcessor.setMessage(msgBean);
				this.handler.post(this.messageBeanProcessor);
			}
		}
	}

	/**
	 * Back asks for confirmation to exit the app instead of just finishing this screen.
	 */
	@Override
	public void onBackPressed() {
		this.exitAllWithConfirm(this);
	}

	/**
	 * Fetches server time in seconds and stores it in SnapManager, correcting for half the round
	 * trip.
	 */
	protected class GetCurrentTimeAsyncTask extends AsyncTask<String, Void, Long> {

		@Override
		protected void onPreExecute() {
			// Cancelling here stops doInBackground and onPostExecute, so SnapManager keeps its
			// previous time.
			if (!SysUtil.isNetworkAvaliable(MainHomeActivityV1.this)) {
				cancel(true);
			}
		}

		@Override
		protected Long doInBackground(String... ver) {
			// Client clock in seconds, used only to measure the round trip.
			long clientRequestTime = Calendar.getInstance().getTimeInMillis() / 1000;
			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getServerUrl()).append("snapup/getTime.xhtml");

			// 标准参数处理
			url.append("?mk=").append(getMk());
			url.append("&uk=").append(getUk()).append("&").append("pgid=").append(pgid)
					.append("&").append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));

			JSONObject jsonObj = HttpUtils.downloadJsonByGet(MainHomeActivityV1.this, url.toString());

			if (jsonObj == null) {
				// A failed download gives 0, as does a non-zero errCode or a parse error below.
				return 0L;
			} else {
				long time = 0;
				try {
					long clientResponesTime = Calendar.getInstance().getTimeInMillis() / 1000;
					// Example: request at 1000, response at 1004, serviceTime 2000 gives 2000 +
					// 4/2 = 2002.
					long during = clientResponesTime - clientRequestTime;
					if (jsonObj.getInt("errCode") == 0) {
						time = jsonObj.getJSONObject("data").getLong("serviceTime");
						time += during / 2; // 加上往返时间的一半，得到一个偏近似
					}
				} catch (Exception e) {
					return 0L;
				}
				return time;
			}
		}

		@Override
		protected void onPostExecute(Long time) {
			// A 0 from any failure is stored too, which makes refreshScrollBanner reload banners
			// on every resume until a real time arrives.
			SnapManager.getInstantce().setCurrentTime(time);
		}
	}

	/**
	 * Sends a home click report; when called with an empty visitkey it stores the server-issued
	 * visitkey in the com.qq.buy.user preferences.
	 */
	protected class ClickReportAsyncTask extends AsyncTask<String, Void, Long> {
		private Context context;

		public ClickReportAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(String... param) {
			// Callers must pass one argument, which may be empty; with none, param[0] throws.
			String visitkey = param[0];
			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getServerUrl()).append("home/click.xhtml?");

			// the mk must be the first;
			url.append("mk=").append(getMk());
			// The visitkey parameter is sent only when one was given.
			if (!StringUtils.isEmpty(visitkey)) {
				url.append("&visitkey=").append(visitkey);
			}

			// 标准参数处理
			url.append("&uk=").append(getUk()).append("&").append("pgid=").append(pgid)
					.append("&").append("ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 0));

			Log.v(MainActivity.class.getName(), "visitkey:" + visitkey);

			JSONObject jsonObj = HttpUtils.downloadJsonByGet(MainHomeActivityV1.this, url.toString());
			if (jsonObj == null) {
				return 0L;
			} else {
				try {
					if (jsonObj.getInt("errCode") == 0) {
						// Only an empty input visitkey with errCode 0 produces a value to store; a
						// given visitkey returns 0 so nothing is written.
						if (StringUtils.isEmpty(visitkey)) {
							visitkey = jsonObj.getJSONObject("data").getLong("visitkey") + "";
						} else {
							return 0L;
						}
					} else {
						return 0L;
					}
				} catch (Exception e) {
					return 0L;
				}
				// The server value was turned into a string above, so it parses back to the same
				// number.
				return Long.parseLong(visitkey);
			}
		}

		@Override
		protected void onPostExecute(Long visitkey) {
			// 0 means nothing to store; commit writes the preference synchronously on the main
			// thread.
			if (visitkey != 0) {
				SharedPreferences sp = context.getSharedPreferences("com.qq.buy.user",
						Context.MODE_PRIVATE);
				sp.edit().putString("qqbuy_login_visitkey_d", visitkey + "").commit();
			}

		}
	}

	/**
	 * Marks the check as done so onResume stops starting startup checks, and cancels any running
	 * startup check before the inherited check begins.
	 */
	@Override
	protected void checkUpdate() {
		sUpdateChecked = true;
		releaseAsyncTask(updateTaskAtStart);
		super.checkUpdate();
	}

	/**
	 * Cancels only a task that exists and has not finished; a finished task has already delivered
	 * its result.
	 */
	private void releaseAsyncTask(AsyncTask<?, ?, ?> asyncTask) {
		if (null == asyncTask || asyncTask.getStatus() == AsyncTask.Status.FINISHED)
			return;

		asyncTask.cancel(true);
	}

	// installed version code, or -1 if it cannot be read
	private int getCurVersion() {
		PackageManager packageManager = getPackageManager();
		String pkgName = getPackageName();
		Log.d("pkgName", pkgName);
		int curVersion;
		try {
			// Any failure reading package info, not only a missing package, yields -1.
			curVersion = packageManager.getPackageInfo(pkgName, 0).versionCode;
			Log.d("curVersion", String.valueOf(curVersion));
		} catch (Exception e) {
			curVersion = -1;
		}
		return curVersion;
	}

	/**
	 * Order is uk, mk, pgid, then a fixed "0"; UpdateChecker receives them as one array.
	 */
	private String[] getUpdateParams() {
		String uk = getUk();
		String mk = getMk();
		return new String[] { uk, mk, pgid, "0" };
	}

	/**
	 * The checker is created once and reused; the previous startup task is cancelled so at most
	 * one runs.
	 */
	private void checkUpdateAtStart() {
		if (updateCheckerAtStart == null) {
			updateCheckerAtStart = new UpdateChecker();
		}
		int curVersion = getCurVersion();
		String[] userParams = getUpdateParams();
		releaseAsyncTask(updateTaskAtStart);
		updateTaskAtStart = updateCheckerAtStart.checkUpdateAtStart(this, false, curVersion, userParams);
	}

	/**
	 * Resumes auto-scroll and reloads banners when none loaded yet, server time is unknown, or
	 * more than 300 seconds passed: last 1000, now 1301 reloads, now 1300 does not.
	 */
	protected void refreshScrollBanner() {
		if (this.mainScrollBanner != null)
			this.mainScrollBanner.setAutoScrollable(true);
		long currentTime = SnapManager.getInstantce().getCurrentTime();
		if (lastFreshBannerTime == 0 || currentTime == 0
				|| (currentTime - lastFreshBannerTime) > 5 * 60) {
			// Any banner download still running is cancelled so only one can write bannerList.
			releaseAsyncTask(getMainBannerAsyncTask);
			this.getMainBannerAsyncTask = new GetMainBannerAsyncTask().execute();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Auto-scroll is stopped while hidden and restarted by refreshScrollBanner on resume.
		if (this.mainScrollBanner != null)
			this.mainScrollBanner.setAutoScrollable(false);
	}

	/**
	 * Clears the container and adds one card per usable module with 13.33dp side and bottom
	 * margins and no top margin; null modules and modules that yield no view are skipped.
	 */
	private void setMainTopicItems(List<MainTopicJsonResult.MainTopicModule> topicModules) {
		mainTopicViewOuter.removeAllViews();
		LinearLayout.LayoutParams llayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llayoutParams.setMargins(Util.dip2px(this, 13.33f), 0, Util.dip2px(this, 13.33f),
				Util.dip2px(this, 13.33f));// 四个参数按顺序分别是左上右下
		if (topicModules != null && topicModules.size() > 0) {
			for (MainTopicJsonResult.MainTopicModule mainTopicModule : topicModules) {
				if (mainTopicModule != null) {
					MainTopicView mainTopicItemView = createMainTopicView(mainTopicModule);
					if (mainTopicItemView != null) {
						mainTopicViewOuter.addView(mainTopicItemView, llayoutParams);
						// Cards are appended to mainTopicViewList, which onDestroy walks to
						// destroy them.
						mainTopicViewList.add(mainTopicItemView);
					}
				}
			}
		}
	}

	private MainTopicView createMainTopicView(MainTopicJsonResult.MainTopicModule mainTopicModule) {
		// Only modules with exactly two sub-topics get a card; any other count returns null and is
		// skipped.
		if (mainTopicModule != null && mainTopicModule.subTopicModules != null
				&& mainTopicModule.subTopicModules.size() == 2) {
			MainTopicView mainTopicView = new MainTopicView(this);
			mainTopicView.setUpViewDatas(mainTopicModule);
			return mainTopicView;
		} else {
			return null;
		}
	}

	/**
	 * Keeps list order so pager image i belongs to bannerList entry i; the argument must not be
	 * null.
	 */
	private List<String> banner2ImageUrl(List<MainBannerJsonResult.MainBanner> bannerList) {
		List<String> imageUrlList = new ArrayList<String>();
		for (MainBannerJsonResult.MainBanner mainBanner : bannerList) {
			imageUrlList.add(mainBanner.imageUrl);
		}
		return imageUrlList;
	}

	/**
	 * Fetches the cart item count and stores it in CartCounter for the badge.
	 */
	private class GetCartListAsyncTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// Both checks run; offline or logged out sets the count to 0 and cancels, so
			// onPostExecute does not overwrite the zero.
			if (!SysUtil.isNetworkAvaliable(MainHomeActivityV1.this)) {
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
			String uk = getUk();
			String mk = getMk();
			int cmdyNum = 0;

			StringBuilder url = new StringBuilder();
			url.append(app.getEnv().getPpServerUrl());
			url.append("cart/viewCmdyNum.xhtml");
			url.append("?uk=").append(uk);
			url.append("&mk=").append(mk);
			url.append("&pgid=").append(pgid);// 标准参数处理
			url.append("&ptag=").append(PageIds.getPtag(sourcePgid, prePgid, iPgid, 1));
			url.append("&pv=0");

			JSONObject jsonObj = HttpUtils.downloadJsonByGet(MainHomeActivityV1.this, url.toString());

			if (jsonObj != null) {
				JsonResult result = new JsonResult();
				result.setJsonObj(jsonObj);
				if (result.parseJsonObj() && result.errCode == 0) {
					JSONObject data = result.getJsonObj().optJSONObject("data");
					if (data != null) {
						// A missing totalNum counts as 0.
						cmdyNum = data.optInt("totalNum", 0);
					}
				}
			}

			// Every failure path returns 0, so the badge is cleared rather than left stale.
			return cmdyNum;
		}

		@Override
		protected void onPostExecute(Integer result) {
			CartCounter.count = result;
			// The badge is refreshed after CartCounter changes so it shows the new count.
			MainHomeActivityV1.this.mCmdyNumView.refreshCart();
		}

	}

	/**
	 * Downloads the banner template, caches it on a good parse and updates pager and bannerList on
	 * success.
	 */
	protected class GetMainBannerAsyncTask extends AsyncTask<String, Integer, MainBannerJsonResult> {

		@Override
		protected void onPreExecute() {
			// Offline: cancelled before any download, so the cached banners stay.
			if (!SysUtil.isNetworkAvaliable(MainHomeActivityV1.this)) {
				cancel(true);
				return;
			}
			super.onPreExecute();
		}

		@Override
		protected MainBannerJsonResult doInBackground(String... params) {
			JSONObject jsonObj = templateJsonDownloader.download("banner_android");
			MainBannerJsonResult result = new MainBannerJsonResult(versionNo, channelNo);
			result.setJsonObj(jsonObj);

			// 尝试生成主业务打包数据结构
			if (result.parseJsonObj()) {
				// Raw JSON is cached only after it parses, so the cache never holds data the
				// parser rejects.
				dynamicCache.add("banner.json", jsonObj.toString());
			} else {
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(MainBannerJsonResult result) {
			// A result that parsed but did not report success is treated like a failure.
			if (result != null && result.isSucceed()) {
				// bannerList and pager URLs are updated together to keep tap indices aligned.
				bannerList = result.bannerList;
				mainScrollBanner.setImageUrlList(banner2ImageUrl(result.bannerList));
				// set the timer stamp
				lastFreshBannerTime = SnapManager.getInstantce().getCurrentTime();
			} else {
				// 设置缓存数据
				setDefaultCacheBanners();
			}
		}

	}

	protected class GetMainTopicAsyncTask extends AsyncTask<String, Integer, MainTopicJsonResult> {

		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(MainHomeActivityV1.this)) {
				cancel(true);
				return;
			}
			super.onPreExecute();
		}

		@Override
		protected MainTopicJsonResult doInBackground(String... params) {
			JSONObject jsonObj = templateJsonDownloader.download("activityTopic_android");
			MainTopicJsonResult result = new MainTopicJsonResult();
			result.setJsonObj(jsonObj);

			// 尝试生成主业务打包数据结构
			if (result.parseJsonObj()) {
				dynamicCache.add("activityTopic2.json", jsonObj.toString());
			} else {
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(MainTopicJsonResult result) {
			if (result != null && result.isSucceed()) {
				setMainTopicItems(result.topicModules);
			}
		}
	}

	protected class GetMainOperationAsyncTask extends
			AsyncTask<String, Integer, MainOperationJsonResult> {

		@Override
		protected void onPreExecute() {
			if (!SysUtil.isNetworkAvaliable(MainHomeActivityV1.this)) {
				cancel(true);
			} else
				super.onPreExecute();
		}

		@Override
		protected MainOperationJsonResult doInBackground(String... params) {
			JSONObject jsonObj = templateJsonDownloader
					.download("moreTopic_android_v2");
			MainOperationJsonResult result = new MainOperationJsonResult();
			result.setJsonObj(jsonObj);

			// 尝试生成主业务打包数据结构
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
			} else {
				// 设置缓存数据
				setDefaultCacheOperations();
			}
		}

	}

	/**
	 * Accessors for the flag that stops startup update checks on resume.
	 */
	public boolean issUpdateChecked() {
		return sUpdateChecked;
	}

	public void setsUpdateChecked(boolean sUpdateChecked) {
		this.sUpdateChecked = sUpdateChecked;
	}
}
